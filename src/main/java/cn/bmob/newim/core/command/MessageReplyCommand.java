/*
 * Completes a send-message request: it finds the request matched to this reply packet and reports
 * to its MessageListener, passing null on success or a BmobException that carries the refusal
 * text.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * 发送消息的回复
 */
public final class MessageReplyCommand extends Command {

    @Override
    public final void execute(Context context, AsyncSocket socket) {
        Command request = AuthReplyCommand.takeRequest(context, getPacket());
        // Nothing is reported when no request is matched or the request has no listener.
        if (request == null || request.getListener() == null) {
            return;
        }
        // A null refusal means success, so the listener receives null instead of an exception.
        String refusal = AuthReplyCommand.refusal(getPacket());
        ((MessageListener) request.getListener()).internalDone(refusal == null ? null : new BmobException(refusal));
    }
}
