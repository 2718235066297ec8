/*
 * Handles the reply to the offline-message request. A transport error is reported as is, and a
 * non-200 status becomes a BmobException carrying the code and body. A 200 reply with a "type" key
 * stores "version" and reports done with no list. Any other 200 reply turns each "results" item
 * into a BmobIMMessage and then a MessageEvent from BmobIMClient. It saves the last item's create
 * time as the new version and delivers the list.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.event.MessageEvent;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.SharedPrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取离线消息回调
 */
final class OfflineMessagesCallback extends AsyncHttpClient.StringCallback {

    private OfflineMessagesQueryListener listener;

    private String uid;//当前用户uid

    OfflineMessagesCallback(CommandManager manager, OfflineMessagesQueryListener listener, String uid) {
        this.listener = listener;
        this.uid=uid;
    }

    @Override
    public final void onCompleted(Exception exception, AsyncHttpResponse response, String result) {
        if(exception != null){
            //服务器返回错误信息
            listener.internalDone(new BmobException(exception));
        }else{
            try {
                int code=response.code();
                if(code==200){
                    IMLogger.e(result);
                    JSONObject jobj = new JSONObject(result);
                    // Only the presence of the "type" key chooses this branch; its value is never
                    // read.
                    if(jobj.has("type")){
                        //返回的类型是version，说明当前记录为最新记录
                        long version = jobj.getLong("version");
                        SharedPrefsStore.getInstance(uid).putLong("version",version);
                        listener.internalDone(null);
                    }else{
                        //返回的是结果
                        JSONArray jsonArray = jobj.getJSONArray("results");
                        List<MessageEvent> list = new ArrayList<MessageEvent>();
                        BmobIMMessage message = null;
                        // An empty array still delivers an empty list and leaves the stored
                        // version unchanged.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jobject = jsonArray.getJSONObject(i);
                                message = new BmobIMMessage(jobject);
                                // The version comes from the last element in array order. With 3
                                // results, index 2's create time is saved.
                                if(i == length -1){
                                    //保存最新的msgTime到本地
                                    SharedPrefsStore.getInstance(uid).putLong("version",message.getCreateTime());
                                }
                                // For the last item the version is already saved. If this call
                                // throws, the listener gets an error even though the version has
                                // moved.
                                MessageEvent messageEvent = BmobIMClient.getInstance().getOrCreateMessageEvent(uid,message);
                                list.add(messageEvent);
                            }
                        }
                        listener.internalDone(list,null);
                    }
                }else{
                    //服务器返回异常
                    listener.internalDone(new BmobException(code,result));
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.internalDone(new BmobException(e));
            }
        }
    }
}
