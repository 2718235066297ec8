/*
 * Parses the reply to the server-address request. A transport exception is reported directly,
 * since the status code is never checked. When "ok" equals "yes", the optional "server" value is
 * delivered, and handshakeTime is saved under "handshake" in the "bmobim" store. Otherwise the
 * "msg" text becomes the error.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.SharedPrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

/**
 * 获取服务器地址回调
 */
final class ServerAddressCallback extends AsyncHttpClient.StringCallback {

    private QueryListener listener;

    ServerAddressCallback(CommandManager manager, QueryListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCompleted(Exception exception, AsyncHttpResponse response, String result) {
        if(exception != null){
            //服务器返回错误信息
            listener.internalDone(new BmobException(exception));
        }else{
            try {
                JSONObject jobj = new JSONObject(result);
                // getString throws when "ok" is absent or the body is not JSON, and the catch
                // turns that into an error.
                if(jobj.getString("ok").equals("yes")){
                    // Stays empty when the reply has no "server" key.
                    String address="";
                    if(jobj.has("server")){
                        address=jobj.optString("server");
                    }
                    // optLong returns 0 when the key is absent, and 0 is what gets stored.
                    long handshakeTime=jobj.optLong("handshakeTime");
                    //保存握手时间
                    SharedPrefsStore.getInstance("bmobim").putLong("handshake",handshakeTime);
                    listener.internalDone(address,null);
                }else{
                    String msg = jobj.getString("msg");
                    listener.internalDone(new BmobException(msg));
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.internalDone(new BmobException(e));
            }
        }
    }
}
