/*
 * Base type for commands sent to the server. The sequence, type and listener are fixed at
 * construction, and a Packet can be attached later through setPacket. Subclasses override
 * toByteBufferList to produce frames and execute to handle replies.
 */
package cn.bmob.newim.core.protocol.command;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.Packet;
import cn.bmob.newim.listener.IListener;

import android.content.Context;

import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;

/**发送到服务器的命令
 */
public class Command extends CommandBase{

    private short sequence;//序列号

    private CommandType commandType;//命令码

    private IListener listener;
    
    private Packet packet;
    
    /**
     * Leaves the sequence at 0 and the type and listener null.
     */
    public Command() {}
    
    /**
     * 创建一个器具Command实体对象
     * @param sequence 序列号
     * @param type      命令类型
     * @param listener  消息监听器
     */
    public Command(short sequence,CommandType type,IListener listener){
        this.sequence=sequence;
        this.commandType=type;
        this.listener=listener;
    }
    
    public final Packet getPacket() {
		return packet;
	}
    
    public final void setPacket(Packet packet) {
		this.packet = packet;
	}
    
    /**
     * 获取当前命令的消息监听器
     * @return  {@link IListener}
     */
    public final IListener getListener(){
        return this.listener;
    }

    /**
     * 获取命令码
     * @return {@link CommandType}
     */
    public final CommandType getCommandType(){
        return this.commandType;
    }

    /**
     * 获取序列号
     */
    public final short getSequence(){
        return this.sequence;
    }

    /**
     * The base version returns null. AuthCommand, HandshakeCommand and SendMessageCommand override
     * it to return an ImPacket frame.
     */
    public ByteBufferList toByteBufferList() {
    	return null;
    };

    /**
     * 处理服务器发来的数据包，由回复命令实现
     */
    public void execute(Context context, AsyncSocket socket) {
    }
    
}
