/*
 * Handles the outcome of opening the socket. On success it writes an AUTH command and installs the
 * data callback that parses replies. On failure it reports a connect error to the auth listener.
 * The auth reply later reaches the AuthListener given here, such as ConnectAuthListener, through
 * the command stored with the request manager. The request manager, app id and context are all
 * read from the static BmobIMClient.instance.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.core.protocol.command.AuthCommand;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.socket.SocketDataCallback;
import cn.bmob.newim.listener.AuthListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.callback.ConnectCallback;

/**
 * Socket连接成功后的接口回调
 * @hide
 */
final class ConnectCompletedCallback implements ConnectCallback {

    private String token;
    private AuthListener listener;

    ConnectCompletedCallback(BmobIMClient client, String token, AuthListener listener) {
        this.token = token;
        this.listener = listener;
    }

    @Override
    public final void onConnectCompleted(Exception ex, AsyncSocket socket) {
        //socket连接成功，发送认证请求
        if (ex == null) {
            // An AUTH command already registered with the request manager is resent as is.
            // Otherwise a new one is registered with the next sequence number, app id, token and
            // listener, so the reply can be matched back to the listener.
            Command command = BmobIMClient.instance.requestManager.getCommandByType(CommandType.AUTH);
            if (command == null) {
                command = BmobIMClient.instance.requestManager.addCommand(new AuthCommand(BmobIMClient.instance.requestManager.nextSequence(), BmobIMClient.instance.appId, token, listener));
            }
            socket.write(command.toByteBufferList());
            // The data callback is installed right after the write, and the cast requires the
            // connected socket to be an AsyncNetworkSocket.
            socket.setDataCallback(new SocketDataCallback(BmobIMClient.instance.context, (AsyncNetworkSocket) socket));
        } else {//连接失败
            IMLogger.error(ex);
            // The code comes from ResponseCode.ERROR_SDK_CONNECT_ERROR and the message from the
            // exception.
            listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_CONNECT_ERROR.getCode(), ex.getMessage()));
        }
    }
}
