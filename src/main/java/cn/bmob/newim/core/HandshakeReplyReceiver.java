/*
 * One-shot receiver for the handshake reply broadcast, registered by HandshakeTask under the
 * command's sequence number as action. It only logs whether the reply carried an exception.
 */
package cn.bmob.newim.core;

import android.content.Intent;

import cn.bmob.newim.listener.BmobListener1;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

/**
 * @hide
 */
final class HandshakeReplyReceiver extends CallbackReceiver {

    HandshakeReplyReceiver(HandshakeTask task, BmobListener1 listener) {
        super(null);
    }

    @Override
    public final void handleIntent(Intent intent) {
        if (intent.hasExtra("object")) {//发生异常
            // The presence of the object extra alone marks an error; its value is read as a
            // BmobException.
            BmobException exception = (BmobException) intent.getSerializableExtra("object");
            IMLogger.debug("handshakeReply error" + exception.getErrorCode() + "," + exception.getMessage());
        } else {
            IMLogger.debug("handshakeReply success");
        }
    }
}
