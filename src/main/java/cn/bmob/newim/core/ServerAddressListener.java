/*
 * Takes the server address returned by the query, splits it into host and port, and opens the
 * socket through BmobIMClient.connectSocket. A failed query, a result with too few parts, or an
 * exception while parsing or connecting each reach the auth listener as a connect error.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.v3.exception.BmobException;

/**
 * socket连接查询服务器回调
 */
final class ServerAddressListener extends QueryListener {

    private BmobIMClient client;
    private String token;
    private AuthListener listener;

    ServerAddressListener(BmobIMClient client, String token, AuthListener listener) {
        this.client = client;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public final void done(String result, BmobException e) {
        if (e == null) {
            try {
                // The result is read as host:port: h:3000 gives host h and port 3000. A result
                // with no colon gives one part and fails on the next line, and parts after the
                // port are ignored.
                String[] hostAndPort = result.split(":");
                if (hostAndPort == null || hostAndPort.length <= 1)
                    listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(), ResponseCode.ERROR_SDK_CONNECT_ERROR.getMessage()));
                else {
                    final String host = hostAndPort[0];
                    // A non-numeric port throws NumberFormatException, which the catch below
                    // reports with its message.
                    final int port = Integer.parseInt(hostAndPort[1]);
                    BmobIMClient.connectSocket(client, host, port, token, listener);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(), e1.getMessage()));
            }
        } else {//请求服务器地址失败
            // The query error's message is kept, but its code is replaced with the connect error
            // code.
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(), e.getMessage()));
        }
    }
}
