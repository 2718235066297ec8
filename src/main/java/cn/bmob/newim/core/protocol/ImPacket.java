/*
 * Builds one outgoing wire frame from a sequence number, command type and body. toByteBufferList
 * lays out a 4-byte length field, a 2-byte header, a 4-byte type code, a 4-byte sequence and then
 * the body. getLength sizes the array as 14 plus the body length, computing it once and caching
 * it.
 */
package cn.bmob.newim.core.protocol;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.utils.BmobIMUtils;

import com.koushikdutta.async.ByteBufferList;

/**
 * 已经序列化之后的packet
 */
public class ImPacket implements Packet {
    private byte[] body;
    private CommandType commandType;
    private short sequence;
    private int length;

    /**
     * 将packet转换成ByteBufferList
     */
    public ByteBufferList toByteBufferList() {
        //length + header + type + sequence + body，长度字段的值不含其自身的4个字节
        int bodylen = body != null ? body.length : 0;
        // The value is 10 plus the body length, which is the total frame size minus these 4 bytes.
        // For a 1-byte body it is 11, and the frame is 15 bytes.
        byte[] lengthBytes =
                BmobIMUtils.intToBytes(2 + 4 + 4 + bodylen);
        byte[] header = new byte[2];
        byte[] typePre = new byte[]{0, (byte) 1};
        // Copying index by index leaves the header as bytes 0 then 1.
        for (int i = (typePre.length - 1); i >= 0; i--) {
            header[i] = typePre[i];
        }
        // commandType must be non-null here. The loops below copy the first 4 bytes of each
        // intToBytes result.
        byte[] typeBytes = BmobIMUtils.intToBytes(commandType.getCode());
        // The short is widened to int first, so a negative sequence is sign-extended.
        byte[] sequenceBytes = BmobIMUtils.intToBytes(sequence);
        // Offsets used below: 0-3 length, 4-5 header, 6-9 type, 10-13 sequence, 14 onward body.
        byte[] bytes = new byte[getLength()];
        for(int i = 0; i < 4; i++){
            bytes[i] = lengthBytes[i];
        }
        for(int i = 0; i < header.length; i++){
            bytes[4 + i] = header[i];
        }
        for(int i = 0; i < 4; i++){
            bytes[6 + i] = typeBytes[i];
        }
        for(int i = 0; i < 4; i++){
            bytes[10 + i] = sequenceBytes[i];
        }
        if(body != null){
            for(int i = 0; i < bodylen; i++){
                bytes[14 + i] = body[i];
            }
        }
        return new ByteBufferList(bytes);
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public short getSequence() {
        return sequence;
    }

    public ImPacket(short sequence, CommandType command, byte[] body) {
        this.sequence = sequence;
        this.commandType = command;
        this.body = body;
    }

    public int getLength() {
        // A zero value means not yet computed. body is only set by the constructor, so the cached
        // size stays valid.
        if(length == 0){
            //表示还未初始化长度
            length = 8 + (body == null ? 6 : (6+body.length));
        }
        return length;
    }
}
