/*
 * Maps each command kind to the integer type code carried in a packet header, and turns a received
 * code back into its kind.
 */
package cn.bmob.newim.core.command;

/**
 * 命令类型，code为数据包中的类型码
 */
public enum CommandType {
    AUTH(1),
    AUTH_REPLY(2),
    HANDSKAKE(3),
    HANDSKAKE_REPLY(4),
    SEND_MESSAGE(5),
    MESSAGE_REPLY(6),
    RECEIVE_MESSAGE(7);

    private final int code;

    CommandType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * 根据类型码查找命令类型，未知类型码返回null
     */
    public static CommandType fromCode(int code) {
        // Linear scan over all constants; a code with no constant, for example 0 or 8, yields
        // null, so callers must cope with a null type.
        for (CommandType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
