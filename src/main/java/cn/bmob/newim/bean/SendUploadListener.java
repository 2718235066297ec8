/*
 * Links a file upload to the send that follows it. On success the message content becomes the
 * remote URL, and conversation.processSend continues with the stored resend flag, uid and local
 * value. On failure the message is saved as UPLOADAILED in uid's database and the error goes to
 * the caller. Upload progress is passed straight through to the caller.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.v3.exception.BmobException;

/**
 * 文件上传完成后以远程地址为内容发送消息；上传失败时保存为UPLOADAILED并回调
 */
class SendUploadListener extends FileUploadListener {

    private BmobIMConversation conversation;
    private boolean resend;
    private BmobIMMessage message;
    private String uid;
    private String local;
    private MessageSendListener listener;

    /**
     * A plain send, with resend set to false.
     */
    SendUploadListener(BmobIMConversation conversation, BmobIMMessage message, String uid, String local, MessageSendListener listener) {
        this(conversation, false, message, uid, local, listener);
    }

    SendUploadListener(BmobIMConversation conversation, boolean resend, BmobIMMessage message, String uid, String local, MessageSendListener listener) {
        this.conversation = conversation;
        this.resend = resend;
        this.message = message;
        this.uid = uid;
        this.local = local;
        this.listener = listener;
    }

    @Override
    public void done(String remoteUrl, BmobException e) {
        if (e == null) {
            // The content is replaced before processSend, so the message that is sent carries the
            // URL and not the local path.
            message.setContent(remoteUrl);
            conversation.processSend(resend, uid, local, message, listener);
        } else {
            // 内容仍为本地路径，重发时据此重新上传
            message.setSendStatus(BmobIMSendStatus.UPLOADAILED.getStatus());
            BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
            listener.internalDone(message, e);
        }
    }

    @Override
    public void onProgress(int value) {
        // Passes each progress value through unchanged.
        listener.internalProgress(value);
    }
}
