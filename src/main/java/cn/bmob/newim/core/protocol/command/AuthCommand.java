/*
 * Builds the login frame sent after connecting. toByteBufferList turns appKey and userId into JSON
 * bytes through LoginPayload. It then wraps those bytes in an ImPacket with this command's
 * sequence and CommandType.AUTH.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.ImPacket;
import cn.bmob.newim.core.protocol.payload.LoginPayload;
import cn.bmob.newim.listener.AuthListener;

import com.koushikdutta.async.ByteBufferList;

/**
 * 连接后的登录认证
 */
public final class AuthCommand extends Command {

    private String appKey;

    private String userId;

    public AuthCommand(short sequence,String appKey,String userId, AuthListener listener) {
        super(sequence, CommandType.AUTH, listener);
        this.appKey=appKey;
        this.userId=userId;
    }
    @Override
    public final ByteBufferList toByteBufferList() {
        // The payload is rebuilt on every call, so the installation key is read again each time a
        // frame is produced.
        byte[] payload = new LoginPayload(appKey, userId ).toBytes();
        return new ImPacket(getSequence(), getCommandType(), payload).toByteBufferList();
    }
}
