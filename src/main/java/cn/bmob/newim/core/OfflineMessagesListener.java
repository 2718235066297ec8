/*
 * Completes a connect once offline messages have been fetched. Any messages are grouped by
 * conversation, published as one OfflineMessageEvent carrying the total count, and followed by a
 * local broadcast. Whether the fetch succeeded or failed, the connect listener then gets the token
 * with no error, so a failed offline fetch never fails the connect.
 */
package cn.bmob.newim.core;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.event.OfflineMessageEvent;
import cn.bmob.newim.listener.ConnectListener;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import java.util.List;
import java.util.Map;

/**
 * 获取离线消息监听回调
 */
final class OfflineMessagesListener extends OfflineMessagesQueryListener {

    private BmobIMClient client;
    private ConnectListener listener;
    private String token;

    OfflineMessagesListener(BmobIMClient client, ConnectListener listener, String token) {
        this.client = client;
        this.listener = listener;
        this.token = token;
    }

    @Override
    public final void done(List<MessageEvent> events, BmobException e) {
        if (e == null) {//获取离线消息成功
            // A null or empty list counts as success with nothing to deliver; only the log
            // differs.
            if (events != null && events.size() > 0) {
                IMLogger.debug("offline size:" + events.size());
                //按会话分组
                Map<String,List<MessageEvent>> map = BmobIMUtils.groupByConversation(events);
                // The count is the total across conversations: 5 messages in 2 conversations give
                // a count of 5 and a map with 2 keys.
                BmobIM.handerMessage(new OfflineMessageEvent(events.size(),map));//发布离线消息事件
                Intent mIntent = new Intent();
                mIntent.putExtra("", "");
                LocalBroadcastManager.getInstance(client.context).sendBroadcast(mIntent);
            } else {
                IMLogger.info("no offline");
            }
        } else {
            // The error is only logged; it does not reach the listener below. The try guards the
            // logging itself.
            try {
                IMLogger.info("msg:" + e.getMessage() + ",code:" + e.getErrorCode());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        // Runs on every path, after the offline event has been handed to BmobIM.handerMessage.
        if (listener != null) {
            listener.internalDone(token, null);
        } else {
            IMLogger.debug("BmobIMClient-->connect:成功");
        }
    }
}
