/*
 * File message whose getMsgType always returns the IMAGE string "image", whatever value setMsgType
 * stored.
 */
package cn.bmob.newim.bean;

import java.io.File;

/**
 * 图片（文件）消息体
 */
public class BmobIMImageMessage extends BmobIMFileMessage {

    @Override
    public String getMsgType() {
        return BmobIMMessageType.IMAGE.getType();
    }

    public BmobIMImageMessage(String localPath) {
        super(localPath);
    }

    public BmobIMImageMessage(File localFile) {
        super(localFile);
    }
}
