/*
 * Turns a server-pushed packet into a stored message event: the body is decoded as UTF-8 JSON,
 * wrapped as a BmobIMMessage, turned into an event for the current user and handed to BmobIM's
 * message handler.
 */
package cn.bmob.newim.core.command;

import android.content.Context;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncSocket;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * 服务器推送的消息：保存后交给消息处理器
 */
public final class ReceiveMessageCommand extends Command {

    @Override
    public final void execute(Context context, AsyncSocket socket) {
        try {
            // Any failure in decoding, parsing or handling is caught below and only logged, so a
            // malformed packet is dropped without throwing into the socket callback that called
            // execute.
            BmobIMMessage message = new BmobIMMessage(new JSONObject(new String(getPacket().getBody(), StandardCharsets.UTF_8)));
            BmobIMClient client = BmobIMClient.getInstance();
            BmobIM.handerMessage(client.getOrCreateMessageEvent(client.getCurrentUid(), message));
        } catch (Exception e) {
            IMLogger.error(e);
        }
    }
}
