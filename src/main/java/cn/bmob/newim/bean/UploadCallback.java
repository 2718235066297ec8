/*
 * Adapts a BmobFile upload to FileUploadListener. On success the file's URL is stored on the
 * message as its remote URL and then reported. A failure reports only the error, and the upload
 * percentage is forwarded as progress.
 */
package cn.bmob.newim.bean;

import cn.bmob.newim.listener.FileUploadListener;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.exception.BmobException;

/**
 * 文件上传回调：成功后文件消息得到远程地址
 */
final class UploadCallback extends BmobFile.UploadListener {

    private BmobIMFileMessage message;
    private FileUploadListener listener;

    UploadCallback(BmobIMFileMessage message, FileUploadListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void done(BmobException e) {
        if (e == null) {
            // The URL is read from the message's BmobFile once the upload has completed.
            String url = message.getBmobFile().getFileUrl();
            // The remote URL is set before the listener runs, so the listener already sees it on
            // the message.
            message.setRemoteUrl(url);
            listener.internalDone(url, null);
        } else {
            listener.internalDone(e);
        }
    }

    @Override
    public void onProgress(int percent) {
        listener.internalProgress(percent);
    }
}
