/*
 * Reassembles frames from the socket byte stream: each chunk is appended to leftover bytes, every
 * complete frame is decoded in order and executed as a command, and an incomplete tail is kept for
 * the next call.
 */
package cn.bmob.newim.core.socket;

import android.content.Context;

import cn.bmob.newim.core.command.CommandFactory;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.RawPacket;
import cn.bmob.newim.core.protocol.command.Command;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * 把socket数据流切分成数据包（4字节长度 + 2字节头 + 4字节类型 + 4字节序列号 + 包体），逐个交给对应的回复命令
 */
public final class SocketDataCallback implements DataCallback {

    private final Context context;
    private final AsyncNetworkSocket socket;
    /**
     * Holds the bytes of a partial frame between calls.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public SocketDataCallback(Context context, AsyncNetworkSocket socket) {
        this.context = context;
        this.socket = socket;
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
        byte[] data = bb.getAllByteArray();
        pending.write(data, 0, data.length);
        ByteBuffer buffer = ByteBuffer.wrap(pending.toByteArray());
        // 长度字段不含其自身的4个字节，数据不足一个完整包时留待下次
        while (buffer.remaining() >= 4 && buffer.remaining() - 4 >= buffer.getInt(buffer.position())) {
            int length = buffer.getInt();
            buffer.getShort();
            CommandType type = CommandType.fromCode(buffer.getInt());
            // Only the low 16 bits of the 4-byte sequence field are kept, so 0x00010002 becomes 2.
            short sequence = (short) buffer.getInt();
            // The length counts the 10 bytes of header, type and sequence that follow it, so the
            // body is what remains.
            byte[] body = new byte[length - 10];
            buffer.get(body);
            Command command = CommandFactory.create(type, new RawPacket(sequence, type, body));
            if (command != null) {
                command.execute(context, socket);
            }
        }
        // Unconsumed bytes move to the front of the buffer so the next chunk is appended right
        // after them.
        pending.reset();
        pending.write(buffer.array(), buffer.position(), buffer.remaining());
    }
}
