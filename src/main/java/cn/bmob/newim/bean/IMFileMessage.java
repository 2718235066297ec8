/*
 * Abstract base for file messages. It keeps the local path, the remote URL set after an upload,
 * and the file parameters. Subclasses supply upload, and getFileMetaData describes the local file
 * under a "metaData" key.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.listener.FileUploadListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件类消息：本地路径、上传后的远程地址及文件参数
 */
public abstract class IMFileMessage extends BmobIMExtraMessage {

    protected String localPath;
    protected String remoteUrl;
    protected Map<String, Object> attr;

    public IMFileMessage() {
    }

    /**
     * Stores the absolute path, so a relative File is resolved against the working directory at
     * construction time.
     */
    public IMFileMessage(File localFile) {
        this.localPath = localFile.getAbsolutePath();
    }

    /**
     * Subclasses upload the file and report the outcome through the listener.
     */
    public abstract void upload(FileUploadListener listener);

    public String getLocalPath() {
        return localPath;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    /**
     * 本地文件的参数，放在metaData中；没有本地路径时返回null
     */
    protected Map<String, Object> getFileMetaData() {
        // A null or empty path returns null and leaves attr as it was.
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        // Each call replaces attr with a new map, so attr holds the result of the latest call.
        attr = new HashMap<>();
        attr.put("metaData", BmobIMUtils.getFileMetaData(new File(localPath)));
        return attr;
    }
}
