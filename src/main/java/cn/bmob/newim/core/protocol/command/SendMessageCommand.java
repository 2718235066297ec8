/*
 * Wraps a BmobIMMessage as a SEND_MESSAGE frame. toByteBufferList copies the message's fields into
 * OutgoingMessageJson bytes and frames them with ImPacket using this command's sequence.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.ImPacket;
import cn.bmob.newim.core.protocol.payload.OutgoingMessageJson;
import cn.bmob.newim.listener.MessageListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * 发送消息的命令
 */
public final class SendMessageCommand extends Command {

    private BmobIMMessage bmobMessage;

    public SendMessageCommand(short sequence, BmobIMMessage bmobMessage, MessageListener listener) {
        super(sequence, CommandType.SEND_MESSAGE, listener);
        this.bmobMessage=bmobMessage;
    }
    @Override
    public final ByteBufferList toByteBufferList() {
        // A new OutgoingMessageJson is built on every call. Changes made to bmobMessage before a
        // later call appear in that later frame.
        byte[] payload = new OutgoingMessageJson(bmobMessage).toBytes();
        return new ImPacket(getSequence(), getCommandType(), payload).toByteBufferList();
    }

}
