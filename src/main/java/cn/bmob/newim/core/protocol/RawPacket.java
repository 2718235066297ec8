/*
 * Holds a sequence number and body bytes as a Packet without building any frame. The no-argument
 * constructor leaves the sequence at 0 and the body null.
 */
package cn.bmob.newim.core.protocol;

import cn.bmob.newim.core.command.CommandType;

/**
 * 未被序列化的packet
 */
public final class RawPacket implements Packet{
    private short sequence;
    private byte[] body;

    public RawPacket(){

    }

    public RawPacket(short sequence, CommandType command,byte[] body){
        this.sequence=sequence;
        this.body=body;
    }

    @Override
    public final byte[] getBody() {
        return this.body;
    }

    @Override
    public final short getSequence() {
        return this.sequence;
    }
}
