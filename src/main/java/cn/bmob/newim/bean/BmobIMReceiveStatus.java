/*
 * Read state as stored: 0 for unread and 1 for read.
 */
package cn.bmob.newim.bean;

/**
 * 消息接收状态：收到的消息为未读，阅读后为已读
 */
public enum BmobIMReceiveStatus {
    NOTREAD(0),
    READED(1);

    private final int status;

    BmobIMReceiveStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
