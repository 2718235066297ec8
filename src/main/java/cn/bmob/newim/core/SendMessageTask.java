/*
 * Sends one chat message. It registers a SendMessageCommand under the next sequence number with
 * the request manager, writes it to the client's socket, and installs a data callback to parse the
 * reply.
 */
package cn.bmob.newim.core;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.protocol.command.SendMessageCommand;
import cn.bmob.newim.core.socket.SocketDataCallback;
import cn.bmob.newim.listener.MessageListener;

final class SendMessageTask implements Runnable {

    private BmobIMClient client;
    private BmobIMMessage message;
    private MessageListener listener;

    SendMessageTask(BmobIMClient client, BmobIMMessage message, MessageListener listener) {
        this.client = client;
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // The command is registered before the write, so a reply matched by sequence can already
        // find it and its listener.
        Command command = client.requestManager.addCommand(new SendMessageCommand(client.requestManager.nextSequence(), message, listener));
        client.socket.write(command.toByteBufferList());
        client.socket.setDataCallback(new SocketDataCallback(client.context, client.socket));
    }
}
