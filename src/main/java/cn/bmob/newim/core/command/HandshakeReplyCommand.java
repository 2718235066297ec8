/*
 * Handles the reply to a handshake: when a request is matched for this packet, it sends a local
 * broadcast whose action is the packet's sequence number, carrying a BmobException only if the
 * reply holds a refusal text.
 */
package cn.bmob.newim.core.command;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

/**
 * 握手请求的回复，以序列号为action的本地广播通知结果
 */
public final class HandshakeReplyCommand extends Command {

    @Override
    public final void execute(Context context, AsyncSocket socket) {
        // A reply for which takeRequest returns null produces no broadcast at all.
        if (AuthReplyCommand.takeRequest(context, getPacket()) == null) {
            return;
        }
        // Sequence 7 gives the action "7", so a receiver must register for that exact string to
        // see this result.
        Intent intent = new Intent(String.valueOf(getPacket().getSequence()));
        String refusal = AuthReplyCommand.refusal(getPacket());
        // With no refusal the "object" extra is left out, and that absence is what signals
        // success.
        if (refusal != null) {
            intent.putExtra("object", new BmobException(refusal));
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
