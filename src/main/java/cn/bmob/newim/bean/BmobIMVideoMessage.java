/*
 * File message whose getMsgType always returns the VIDEO string "video", whatever value setMsgType
 * stored.
 */
package cn.bmob.newim.bean;

import java.io.File;

/**
 * 视频（文件）消息体
 */
public class BmobIMVideoMessage extends BmobIMFileMessage {

    @Override
    public String getMsgType() {
        return BmobIMMessageType.VIDEO.getType();
    }

    public BmobIMVideoMessage(String localPath) {
        super(localPath);
    }

    public BmobIMVideoMessage(File localFile) {
        super(localFile);
    }
}
