/*
 * OperationListener for file uploads whose final result is a remote URL; postDone forwards the URL
 * and any error straight to done.
 */
package cn.bmob.newim.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * 文件上传的回调：进度通过onProgress，完成时done给出文件的远程地址
 */
public abstract class FileUploadListener extends OperationListener<String> {

    public abstract void done(String remoteUrl, BmobException e);

    @Override
    protected void postDone(String remoteUrl, BmobException e) {
        done(remoteUrl, e);
    }
}
