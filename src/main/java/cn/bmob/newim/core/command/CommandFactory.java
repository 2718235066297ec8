/*
 * Registry from CommandType to Command class. create builds a new instance of the registered class
 * through its no-argument constructor and attaches the packet. A null or unregistered type, or a
 * failed instantiation, is logged and gives null.
 */
package cn.bmob.newim.core.command;

import cn.bmob.newim.core.protocol.RawPacket;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.util.IMLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 根据服务器数据包的类型创建对应的回复命令
 */
public final class CommandFactory {

    /**
     * Concurrent map, so registering and creating can happen on different threads; registering a
     * type again replaces its class.
     */
    private static final Map<CommandType, Class<? extends Command>> commands = new ConcurrentHashMap<>();

    public static void register(CommandType type, Class<? extends Command> clazz) {
        commands.put(type, clazz);
    }

    /**
     * 创建已注册的命令并放入数据包，未注册的类型返回null
     */
    public static Command create(CommandType type, RawPacket packet) {
        // A null type is checked first, because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        Class<? extends Command> clazz = type == null ? null : commands.get(type);
        if (clazz == null) {
            IMLogger.e("unregistered command type:" + type);
            return null;
        }
        try {
            // Needs an accessible no-argument constructor; any exception from creating the
            // instance, including one thrown by the constructor, is caught below.
            Command command = clazz.newInstance();
            // Every call builds a new command, so each packet gets its own instance.
            command.setPacket(packet);
            return command;
        } catch (Exception e) {
            IMLogger.error(e);
            return null;
        }
    }
}
