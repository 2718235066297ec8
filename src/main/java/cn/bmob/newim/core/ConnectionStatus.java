/*
 * Connection states, each with a readable message from getMsg; for example, NETWORK_UNAVAILABLE
 * gives "network unavailable".
 */
package cn.bmob.newim.core;

/**
 * 与IM服务器的连接状态
 */
public enum ConnectionStatus {
    CONNECTED("connected"),
    CONNECTING("connecting"),
    DISCONNECT("disconnect"),
    NETWORK_UNAVAILABLE("network unavailable");

    private final String msg;

    ConnectionStatus(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
