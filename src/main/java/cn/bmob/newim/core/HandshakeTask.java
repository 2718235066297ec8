/*
 * Sends a handshake over the client's current socket and registers a one-shot receiver for the
 * reply, whose broadcast action is the command's sequence number as a string. A HANDSKAKE command
 * already held by the request manager is reused before a new one is created.
 */
package cn.bmob.newim.core;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.socket.SocketDataCallback;

/**
 * 发送握手请求
 */
final class HandshakeTask implements Runnable {

    private BmobIMClient client;

    HandshakeTask(BmobIMClient client) {
        this.client = client;
    }

    @Override
    public final void run() {
        Command command = client.requestManager.getCommandByType(CommandType.HANDSKAKE);
        if (command == null) {
            command = BmobIMClient.getInstance().requestManager.createHandshake();
        }
        //注册广播接收器，接收握手结果；先注册再发送，以免回复先于注册到达
        HandshakeReplyReceiver mReceiver = new HandshakeReplyReceiver(this, null);
        // The filter action must equal the sequence as a string, so that only this handshake's
        // reply matches.
        LocalBroadcastManager.getInstance(client.context).registerReceiver(mReceiver, new IntentFilter(String.valueOf(command.getSequence())));
        client.socket.write(command.toByteBufferList());
        // A fresh data callback is installed after the write, so replies on this socket are parsed
        // by SocketDataCallback.
        client.socket.setDataCallback(new SocketDataCallback(client.context, client.socket));
    }
}
