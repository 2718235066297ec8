/*
 * Enumerates SDK-side error codes 1001 to 1010, each paired with a short English message, numbered
 * contiguously in declaration order.
 */
package cn.bmob.newim.core.config;

/**
 * SDK错误码
 */
public enum ResponseCode {
    ERROR_SDK_AUTH_ERROR(1001, "auth error"),
    ERROR_SDK_CONNECT_ERROR(1002, "connect error"),
    ERROR_SDK_NO_NETWORK(1003, "no network"),
    ERROR_SDK_SOCKET_CLOSE(1004, "socket is closed"),
    ERROR_SDK_PARAMS_NULL(1005, "params is null"),
    ERROR_SDK_MESSAGE_NULL(1006, "message content is null"),
    ERROR_SDK_TOO_LARGET_CONTENT(1007, "message content is too large"),
    ERROR_SDK_FILE_MESSAGE_NULL(1008, "file message has no local path and no remote url"),
    ERROR_SDK_FILE_NOT_EXIST(1009, "file does not exist"),
    ERROR_SDK_MESSAGE_TYPE_NULL(1010, "message type is null");

    private final int code;
    private final String message;

    /**
     * Codes come from the constructor arguments rather than ordinals, so reordering constants does
     * not change their numbers.
     */
    ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
