/*
 * Process-wide registry of pending commands, plus the sequence generator and two HTTP lookups.
 * createHandshake takes the next sequence and registers the new command. Lookups by sequence or
 * type scan the list in insertion order and return the first match, and removeCommand removes that
 * match. fetchServerAddress and fetchOfflineMessages send asynchronous GET requests to host().
 * Their results reach the caller's listener through ServerAddressCallback and
 * OfflineMessagesCallback.
 */
package cn.bmob.newim.core.protocol.command;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.listener.OfflineMessagesQueryListener;
import cn.bmob.newim.listener.QueryListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.newim.util.SharedPrefsStore;
import cn.bmob.v3.exception.BmobException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**命令管理者
 */
public final class CommandManager {

	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private static volatile CommandManager instance;
	
	private static Object lock = new Object(); 
	
	//记录发送序列号
    private AtomicInteger sequenceCounter = new AtomicInteger(0);

    /**
     * Guarded by synchronizing on the list itself. Duplicate sequences are not rejected, so
     * lookups return the earliest added match.
     */
    private final List<Command> commands = new ArrayList<Command>();
	
	private Context context;

	private CommandManager(Context context) {
		// Keeping the application context stops the singleton from holding on to a shorter-lived
		// context.
		this.context = context.getApplicationContext();
	}

    /**
     * 双重锁定
     */
	public static CommandManager getInstance(Context context){
		// Only the first caller's context is used. Once instance is set, later context arguments
		// are ignored.
		if(instance==null){
			synchronized (lock) {
				if(instance==null){
					instance = new CommandManager(context);
				}
			}
		}
		return instance;
	}

    /**
     * 添加一个命令
     */
    public final Command addCommand(Command command){
        synchronized (commands) {
            commands.add(command);
        }
        return command;
    }

    /**
     * 删除指定的Command
     */
    public final void removeCommand(int sequence){
        // The lookup and the removal each take the lock separately. If nothing matches, command is
        // null, and remove(null) removes nothing unless a null was added.
        Command command = getCommandBySequence(sequence);
        synchronized (commands){
            commands.remove(command);
        }
    }

    /**
     * 通过序列号在命令集合中查找，返回一个Command对象
     */
    public final Command getCommandBySequence(int sequence){
        Command command = null;
        synchronized (commands) {
            if (commands.size() > 0) {
                int len = commands.size();
                for (int i = 0; i < len; i++) {
                    command = commands.get(i);
                    // The short is widened to int before comparing. A wrapped sequence of -32768
                    // matches only when -32768 is passed, not 32768.
                    if (command.getSequence() == sequence) {
                        return command;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 通过命令类型在命令集合中查找，返回一个Command对象
     */
    public final Command getCommandByType(CommandType commandType){
        Command command = null;
        synchronized (commands) {
            if (commands.size() > 0) {
                int len = commands.size();
                for (int i = 0; i < len; i++) {
                    command = commands.get(i);
                    // The enum is compared by identity. With two pending handshakes this returns
                    // the older one.
                    if (command.getCommandType() == commandType) {
                        return command;
                    }
                }
            }
        }
        return null;
    }

    /**
     * c创建一个握手命令
     */
    public final Command createHandshake() {
        return addCommand(new HandshakeCommand(nextSequence()));
    }
	
	/**获取下一个序列号，从1开始*/
	public final short nextSequence(){
		// incrementAndGet makes the first value 1. The cast wraps: a counter of 32768 gives
		// -32768, and 65536 gives 0.
		return (short) sequenceCounter.incrementAndGet();
	}
	
	/**
	 * IM服务器地址，可由系统属性bmob.im.server指定
	 */
	private static String host(){
		// Used when the system property is unset.
		return System.getProperty("bmob.im.server", "http://im.bmob.cn");
	}

	/**
	 * 通过key获取服务器地址
	 */
	public final void fetchServerAddress(String key , QueryListener listener){
		String url = host()+"/getServer?key="+Uri.encode(key);
		AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url),new ServerAddressCallback(this, listener));
	}

    /**
     * 通过拉模式获取离线消息
     */
    public final void fetchOfflineMessages(String uid , OfflineMessagesQueryListener listener){
        // The checks run in this order. Each failure reports through internalDone and returns
        // before any request is sent.
        if(context==null){
            listener.internalDone(new BmobException("context is null,You must call BmobIM.init(context) before using BmobIM library."));
            return;
        }
        String appKey= BmobIMUtils.getAppKey(context);
        if(TextUtils.isEmpty(appKey)){
            listener.internalDone(new BmobException("please write Bmob_APP_KEY in AndroidManifest.xml"));
            return;
        }
        if(TextUtils.isEmpty(uid)){
            listener.internalDone(new BmobException("uid is null"));
            return;
        }
        //获取本地保存的version
        long version=SharedPrefsStore.getInstance(uid).getLong("version");
        IMLogger.d("local version:"+version);
        // uid is URL-encoded, while appKey and version are appended as they are.
        String url = host()+"/getOfflineMsg?id="+Uri.encode(uid)+"&appKey="+appKey+"&version="+version;
        AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(url),new OfflineMessagesCallback(this, listener,uid));
    }

}
