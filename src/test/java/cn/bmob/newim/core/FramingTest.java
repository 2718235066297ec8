/*
 * Feeds raw bytes to SocketDataCallback to check how incoming frames are split. A frame cut across
 * chunks waits until it is complete, several frames in one chunk are each handled, and a body may
 * leave out subType and extra. Each frame is a RECEIVE_MESSAGE ImPacket wrapped around a JSON
 * body.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.ImPacket;
import cn.bmob.newim.core.socket.SocketDataCallback;

import com.koushikdutta.async.ByteBufferList;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class FramingTest extends IMTestBase {

    static byte[] receiveFrame(String content) throws Exception {
        return frame(new JSONObject().put("version", 7).put("fromId", "bob").put("type", "txt")
                .put("subType", 1).put("content", content).put("extra", ""));
    }

    static byte[] frame(JSONObject body) throws Exception {
        return new ImPacket((short) 0, CommandType.RECEIVE_MESSAGE, body.toString().getBytes("UTF-8")).toByteBufferList().getAllByteArray();
    }

    @Test
    public void framesSplitOrJoinedAreEachHandledAndARepeatIsStoredOnce() throws Exception {
        BmobIMClient client = init();
        connect("alice");
        collectReceivedMessages();
        // The string is 40,000 'y' characters, so its frame spans the last two chunks.
        String large = new String(new char[40_000]).replace('\0', 'y');
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(receiveFrame("hi"));
        stream.write(receiveFrame("hi"));
        stream.write(receiveFrame(large));
        byte[] bytes = stream.toByteArray();
        SocketDataCallback callback = new SocketDataCallback(app, client.socket);
        // The cuts give chunks [0,3), [3,20), [20,len-10) and [len-10,len). The first two hold
        // only part of the first frame, the third completes both "hi" frames, and the fourth
        // completes the large one, hence 0, 0, 2 and 3 received.
        int[] cuts = {0, 3, 20, bytes.length - 10, bytes.length};
        for (int i = 1; i < cuts.length; i++) {
            callback.onDataAvailable(null, new ByteBufferList(Arrays.copyOfRange(bytes, cuts[i - 1], cuts[i])));
            idle();
            assertEquals(i < 3 ? 0 : i == 3 ? 2 : 3, received.size());
        }
        assertEquals(large, received.get(2).getMessage().getContent());
        // Three messages reached the handler, but only one is stored for alice's conversation with
        // bob.
        assertEquals(1, stored("alice", "bob").size());

        // subType and extra are optional.
        callback.onDataAvailable(null, new ByteBufferList(frame(new JSONObject().put("version", 8).put("fromId", "bob")
                .put("type", "txt").put("content", "bare"))));
        idle();
        assertEquals("bare", received.get(3).getMessage().getContent());
    }
}
