/*
 * Read-only view of a received packet's body bytes and sequence number.
 */
package cn.bmob.newim.core.protocol;

/**
 * 数据包
 */
public interface Packet {

    byte[] getBody();

    short getSequence();
}
