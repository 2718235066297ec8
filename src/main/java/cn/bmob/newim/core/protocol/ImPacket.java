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
    private short seqnece;
    private int length;

    /**
     * 将packet转换成ByteBufferList
     */
    public ByteBufferList toByteBufferList() {
        //length + header + type + sequence + body，长度字段的值不含其自身的4个字节
        int bodylen = body != null ? body.length : 0;
        byte[] lenghtByte =
                BmobIMUtils.intToBytes(2 + 4 + 4 + bodylen);
        byte[] header = new byte[2];
        byte[] typePre = new byte[]{0, (byte) 1};
        for (int i = (typePre.length - 1); i >= 0; i--) {
            header[i] = typePre[i];
        }
        byte[] typeBody = BmobIMUtils.intToBytes(commandType.getCode());
        byte[] typeStep = BmobIMUtils.intToBytes(seqnece);
        byte[] self = new byte[getLength()];
        for(int i = 0; i < 4; i++){
            self[i] = lenghtByte[i];
        }
        for(int i = 0; i < header.length; i++){
            self[4 + i] = header[i];
        }
        for(int i = 0; i < 4; i++){
            self[6 + i] = typeBody[i];
        }
        for(int i = 0; i < 4; i++){
            self[10 + i] = typeStep[i];
        }
        if(body != null){
            for(int i = 0; i < bodylen; i++){
                self[14 + i] = body[i];
            }
        }
        return new ByteBufferList(self);
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    @Override
    public short getSequence() {
        return seqnece;
    }

    public ImPacket(short sequence, CommandType command, byte[] body) {
        this.seqnece = sequence;
        this.commandType = command;
        this.body = body;
    }

    public int getLength() {
        if(length == 0){
            //表示还未初始化长度
            length = 8 + (body == null ? 6 : (6+body.length));
        }
        return length;
    }
}
