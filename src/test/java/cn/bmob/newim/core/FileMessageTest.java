/*
 * Tests that image, audio, video and generic file messages are uploaded before they are sent and
 * reach the receiving client with usable content and metadata. It also checks that their failures
 * are reported and that a failed message can be resent. Source files are written to the app cache
 * with known text. Each upload is counted as one entry in the bmobfile folder under the files
 * directory.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.bmob.newim.bean.BmobIMAudioMessage;
import cn.bmob.newim.bean.BmobIMConversation;
import cn.bmob.newim.bean.BmobIMFileMessage;
import cn.bmob.newim.bean.BmobIMImageMessage;
import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.bean.BmobIMSendStatus;
import cn.bmob.newim.bean.BmobIMVideoMessage;
import cn.bmob.newim.core.config.ResponseCode;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class FileMessageTest extends IMTestBase {

    /**
     * Writes "content of " plus the name, so a received file can be checked byte for byte against
     * its name.
     */
    File localFile(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), ("content of " + name).getBytes());
        return file;
    }

    int uploads() {
        // list returns null when bmobfile is missing or is not a directory, and that counts as
        // zero uploads.
        String[] names = new File(app.getFilesDir(), "bmobfile").list();
        return names == null ? 0 : names.length;
    }

    static JSONObject metaData(BmobIMMessage message) throws Exception {
        // Expects extra to be JSON holding a "metaData" object; otherwise JSONObject throws and
        // the test fails.
        return new JSONObject(message.getExtra()).getJSONObject("metaData");
    }

    @Test
    public void fileMessagesAreUploadedThenSent() throws Exception {
        BmobIMConversation toBob = aliceTalksToBob();

        Sent image = send(toBob, new BmobIMImageMessage(localFile("photo.png")));
        assertNull(image.error);
        assertEquals(100, image.progress);
        BmobIMMessage got = receive(1).getMessage();
        // The received content is a URI whose file holds the original bytes, showing the upload
        // copied the file.
        assertEquals("content of photo.png", new String(Files.readAllBytes(new File(new URI(got.getContent())).toPath())));
        assertEquals("photo.png", metaData(got).getString("name"));

        BmobIMAudioMessage voice = new BmobIMAudioMessage(localFile("voice.amr"));
        voice.setDuration(2.5);
        send(toBob, voice);
        BmobIMAudioMessage heard = BmobIMAudioMessage.buildFromDB(false, receive(2).getMessage());
        // A duration of 2.5 set before sending reads back as 3.0 on the receiving side.
        assertEquals(3.0, heard.getDuration(), 0);
        assertEquals(voice.getRemoteUrl(), heard.getRemoteUrl());

        send(toBob, new BmobIMVideoMessage(localFile("clip.mp4")));
        assertEquals("clip.mp4", metaData(receive(3).getMessage()).getString("name"));

        BmobIMFileMessage file = new BmobIMFileMessage(localFile("notes.txt"));
        file.setMsgType("file");
        send(toBob, file);
        assertEquals(file.getRemoteUrl(), receive(4).getMessage().getContent());
        assertEquals(4, uploads());

        // A file message with only a remote URL and no local file is sent without an upload, so
        // the count stays at four.
        BmobIMFileMessage forwarded = new BmobIMFileMessage();
        forwarded.setMsgType("file");
        forwarded.setRemoteUrl(file.getRemoteUrl());
        assertNull(send(toBob, forwarded).error);
        assertEquals(file.getRemoteUrl(), receive(5).getMessage().getContent());
        assertEquals(4, uploads());
    }

    @Test
    public void fileFailuresAreReportedAndResent() throws Exception {
        BmobIMConversation toBob = aliceTalksToBob();
        BmobIMFileMessage empty = new BmobIMFileMessage();
        empty.setMsgType("file");
        // A file message with neither a file nor a URL fails with FILE_MESSAGE_NULL, and a path
        // that does not exist fails with FILE_NOT_EXIST.
        assertEquals(ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getCode(), send(toBob, empty).error.getErrorCode());
        assertEquals(ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getCode(),
                send(toBob, new BmobIMImageMessage(new File(app.getCacheDir(), "missing.png"))).error.getErrorCode());

        // A plain file named bmobfile occupies the upload folder's path, so the upload fails and
        // the stored message's send status becomes UPLOADAILED.
        File blocker = new File(app.getFilesDir(), "bmobfile");
        assertTrue(blocker.createNewFile());
        BmobIMImageMessage image = new BmobIMImageMessage(localFile("photo.png"));
        Sent failed = send(toBob, image);
        assertTrue(failed.error != null);
        assertEquals(BmobIMSendStatus.UPLOADAILED.getStatus(), stored("alice", "bob").get(0).getSendStatus());

        // Once the blocker is removed, the resend uploads the file and sends it; the earlier sends
        // never reached bob, so this is the first message he receives.
        assertTrue(blocker.delete());
        Sent resent = new Sent();
        toBob.resendMessage(image, resent);
        waitFor("resend after upload", () -> resent.done);
        assertNull(resent.error);
        assertTrue(receive(1).getMessage().getContent().startsWith("file:"));
        assertEquals(1, uploads());

        // With status SENDFAILED the resend skips the upload: bob's second message carries the
        // same file URL, and the upload count stays at one.
        image.setSendStatus(BmobIMSendStatus.SENDFAILED.getStatus());
        Sent again = new Sent();
        toBob.resendMessage(image, again);
        waitFor("resend without upload", () -> again.done);
        assertEquals(receive(1).getMessage().getContent(), receive(2).getMessage().getContent());
        assertEquals(1, uploads());
    }
}
