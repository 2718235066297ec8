package cn.bmob.newim.core.protocol.command;

/**命令的基类
 */
public abstract class CommandBase {
}
