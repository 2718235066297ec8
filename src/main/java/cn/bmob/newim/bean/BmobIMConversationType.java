/*
 * Conversation kinds with their integer values: private is 1 and group is 2.
 */
package cn.bmob.newim.bean;

/**
 * 会话类型
 */
public enum BmobIMConversationType {
    PRIVATE(1),
    GROUP(2);

    private final int value;

    BmobIMConversationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
