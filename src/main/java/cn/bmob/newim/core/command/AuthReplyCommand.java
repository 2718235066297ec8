/*
 * Handles the server's reply to an auth request. The reply is matched by sequence number to a
 * pending command in CommandManager, which is then removed. The reply body is read as JSON, and
 * the request's AuthListener is completed with the socket, or with an auth error that carries the
 * reason. A reply with no matching request is only logged.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncSocket;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 认证请求的回复
 */
public final class AuthReplyCommand extends Command {

    @Override
    public final void execute(Context context, AsyncSocket socket) {
        Command request = takeRequest(context, getPacket());
        // A reply whose request was already taken, such as a duplicate, is dropped here.
        if (request == null) {
            return;
        }
        String refusal = refusal(getPacket());
        // The pending request for this reply has to carry an AuthListener, because the cast fails
        // for any other listener type.
        if (refusal == null) {
            ((AuthListener) request.getListener()).internalDone(socket, null);
        } else {
            ((AuthListener) request.getListener()).internalDone(new BmobException(ResponseCode.ERROR_SDK_AUTH_ERROR.getCode(), refusal));
        }
    }

    /**
     * 取出并移除与回复序列号相同的请求命令，没有时返回null
     */
    static Command takeRequest(Context context, Packet packet) {
        CommandManager manager = CommandManager.getInstance(context);
        // Looks the request up and then removes it, so a second reply with the same sequence finds
        // nothing.
        Command request = manager.getCommandBySequence(packet.getSequence());
        if (request == null) {
            IMLogger.e("no request for sequence " + packet.getSequence());
        } else {
            manager.removeCommand(packet.getSequence());
        }
        return request;
    }

    /**
     * 回复体为{"ok":"yes"}时返回null，否则返回拒绝的原因
     */
    static String refusal(Packet packet) {
        try {
            // The body is decoded as UTF-8. For example, {"ok":"yes"} gives null,
            // {"ok":"no","msg":"bad key"} gives "bad key", {"ok":"no"} gives "refused", and
            // {"ok":true} is also refused, because optString gives "true".
            JSONObject reply = new JSONObject(new String(packet.getBody(), StandardCharsets.UTF_8));
            return "yes".equals(reply.optString("ok")) ? null : reply.optString("msg", "refused");
        } catch (Exception e) {
            // A body that cannot be parsed is refused with the exception's message; String.valueOf
            // turns a null message into "null".
            return String.valueOf(e.getMessage());
        }
    }
}
