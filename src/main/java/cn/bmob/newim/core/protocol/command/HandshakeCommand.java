/*
 * Builds the handshake frame with type HANDSKAKE and no listener. Its fixed one-byte body "h"
 * gives a 15-byte ImPacket whose length field is 11.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.ImPacket;

import com.koushikdutta.async.ByteBufferList;

/**
 * 握手请求
 */
public final class HandshakeCommand extends Command {
    public HandshakeCommand(short sequence) {
        super(sequence, CommandType.HANDSKAKE, null);
    }

    @Override
    public final ByteBufferList toByteBufferList() {
        byte[] payload = "h".getBytes();
        return new ImPacket(getSequence(), getCommandType(), payload).toByteBufferList();
    }
}
