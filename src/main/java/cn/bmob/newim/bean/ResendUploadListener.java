/*
 * SendUploadListener with resend fixed to true, so processSend receives true after a successful
 * upload.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.MessageSendListener;

/**
 * 重发时重新上传文件，完成后以新的远程地址发送原消息
 */
final class ResendUploadListener extends SendUploadListener {

    ResendUploadListener(BmobIMConversation conversation, BmobIMMessage message, String uid, String local, MessageSendListener listener) {
        super(conversation, true, message, uid, local, listener);
    }
}
