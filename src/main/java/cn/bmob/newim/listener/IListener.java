package cn.bmob.newim.listener;

/**
 * 所有监听器的标识接口
 */
public interface IListener {
}
