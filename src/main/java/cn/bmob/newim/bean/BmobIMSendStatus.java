/*
 * Send states stored in BmobIMMessage.sendStatus: 1 sending, 2 success, 3 failed, 4 upload failed;
 * the send listeners write 2, 3 and 4.
 */
package cn.bmob.newim.bean;

/**
 * 消息发送状态
 */
public enum BmobIMSendStatus {
    SENDING(1),
    SENDSUCCESS(2),
    SENDFAILED(3),
    UPLOADAILED(4);

    private final int status;

    BmobIMSendStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
