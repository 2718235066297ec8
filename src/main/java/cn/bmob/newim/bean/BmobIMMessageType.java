/*
 * Built-in message types, each with its wire string and a number; getMessageTypeValue turns a
 * string into its number.
 */
package cn.bmob.newim.bean;

/**
 * SDK内置的消息类型，其他类型为自定义消息
 */
public enum BmobIMMessageType {
    TEXT("txt", 1),
    IMAGE("image", 2),
    VOICE("voice", 3),
    VIDEO("video", 4),
    LOCATION("location", 5);

    private final String type;
    private final int value;

    BmobIMMessageType(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * 内置类型返回其值，自定义类型返回0
     */
    public static int getMessageTypeValue(String type) {
        // Linear, case-sensitive search: "image" gives 2, while "Image", a custom "card" or null
        // each give 0, since equals(null) is false.
        for (BmobIMMessageType t : values()) {
            if (t.type.equals(type)) {
                return t.value;
            }
        }
        return 0;
    }
}
