/*
 * A conversation record that is both a database entity (id, title, icon, unread count, top flag,
 * draft and a lazily loaded message list) and the entry point for sending and querying its
 * messages. Sending runs checkMessage and then checkClient, fills in sender, times, target and
 * status, and builds extra metadata. Transient conversations then send at once; others first save
 * the message locally and upload any local file before processSend hands it to the client.
 * Queries, deletes and clears go to the per-uid database manager. Sending needs a bound client, as
 * set by obtain, and the DAO methods need __setDaoSession first.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.BmobIM;
import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.config.ResponseCode;
import cn.bmob.newim.db.BmobIMDBManager;
import cn.bmob.newim.db.dao.ConversationDao;
import cn.bmob.newim.db.dao.DaoSession;
import cn.bmob.newim.db.dao.MessageDao;
import cn.bmob.newim.listener.BmobListener1;
import cn.bmob.newim.listener.MessageListener;
import cn.bmob.newim.listener.MessageSendListener;
import cn.bmob.newim.listener.MessagesQueryListener;
import cn.bmob.newim.listener.OperationListener;
import cn.bmob.newim.util.IMLogger;
import cn.bmob.v3.exception.BmobException;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * 会话实体
 */
public class BmobIMConversation implements Serializable {

	private Long id;
	private String conversationId;
	private int conversationType;
	private String conversationTitle;
	private String conversationIcon;

    /** 未读消息数 */
	private transient int unreadCount;
	/**
	 * Milliseconds; the convenience constructor sets it to the creation time.
	 */
	long updateTime;
	private Boolean isTop;
	private String draft;

	/**
	 * Not kept by Java serialization, so a deserialized conversation reads as non-transient.
	 */
	protected transient boolean isTransient;//是否为暂态会话，暂态会话的消息不存本地数据库
	/**
	 * Null means not loaded yet; getMessages fills it from the database.
	 */
	private List<BmobIMMessage> messages;
	
    /**
     * Both stay null until __setDaoSession, and every DAO method throws DaoException while they
     * are null.
     */
    private transient ConversationDao myDao;
    private transient DaoSession daoSession;
    
    /**
     * Not serialized; while it is null, checkClient fails and sending is refused.
     */
    public transient BmobIMClient client;


	public BmobIMConversation() {
	}

	public BmobIMConversation(Long id) {
		this.id = id;
	}

	public BmobIMConversation(Long id, String conversationId, int conversationType, String conversationTitle, String conversationIcon, int unreadCount, long updateTime, Boolean isTop, String draft) {
		this.id = id;
		this.conversationId = conversationId;
		this.conversationType = conversationType;
		this.conversationTitle = conversationTitle;
		this.conversationIcon = conversationIcon;
		this.unreadCount = unreadCount;
		this.updateTime = updateTime;
		this.isTop = isTop;
		this.draft = draft;
		
	    this.isTransient = false;//是否为暂存会话，默认会话缓存需要存数据库
	}

	/** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing a null session also clears the DAO, so the entity counts as detached again.
        myDao = daoSession != null ? daoSession.getConversationDao() : null;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public int getConversationType() {
		return conversationType;
	}

	public void setConversationType(int conversationType) {
		this.conversationType = conversationType;
	}

	public String getConversationTitle() {
		return conversationTitle;
	}

	public void setConversationTitle(String conversationTitle) {
		this.conversationTitle = conversationTitle;
	}

	public String getConversationIcon() {
		return conversationIcon;
	}

	public void setConversationIcon(String conversationIcon) {
		this.conversationIcon = conversationIcon;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public Boolean getIsTop() {
		return isTop;
	}

	public void setIsTop(Boolean isTop) {
		this.isTop = isTop;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

    /** To-many relationship, resolved on first access (and after reset).Changes to to-many relations are not persisted,make changes to the target entity. */
	public List<BmobIMMessage> getMessages() {
		// The query runs outside the lock, and the lock only stores the result if the list is
		// still null, so a loader that finishes first keeps its list.
		if (messages == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MessageDao targetDao = daoSession.getMessageDao();
            List<BmobIMMessage> messagesNew = targetDao._queryBmobIMConversation_Messages(id);
            synchronized (this) {
                if(messages == null) {
                    messages = messagesNew;
                }
            }
        }
        return messages;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMessages() {
        // The next getMessages call queries the database again.
        messages = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}.Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}.Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}.Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

	/**
	 * 判断当前对话是否为暂态会话
	 * @return boolean
	 */
	public boolean isTransient() {
		return isTransient;
	}

	public void setIsTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}
    
	public BmobIMConversation(int conversationType,String conversationId,String conversationTitle,String conversationIcon,boolean isTransient) {
		this.conversationId=conversationId;
		this.conversationType=conversationType;
		this.conversationTitle=conversationTitle;
		this.conversationIcon=conversationIcon;
		// The time is set to now, so a newly made conversation sorts as the most recent one.
		this.updateTime=System.currentTimeMillis();
		this.isTransient=isTransient;
	}

	/**
	 * 根据已有会话创建一个绑定client的会话副本
	 */
	public static BmobIMConversation obtain(BmobIMClient client, BmobIMConversation conversation) {
		BmobIMConversation temp = new BmobIMConversation();
		temp.client = client;
		// Transient conversations get no id, so the messages sent in them later get a null ckeyId.
		if(!conversation.isTransient()){//暂态会话不存数据库，不设置id
			Long id = conversation.getId();
			if(id == null){
				//从本地数据库获取该会话的id
				temp.setId(client.getConversation(conversation.getConversationId()).getId());
			}else{
				temp.setId(id);
			}
		}
		// Only the id, identity, title, icon and transient flag are copied; the unread count,
		// draft, top flag and update time keep their defaults.
		temp.setConversationId(conversation.getConversationId());
		temp.setConversationType(conversation.getConversationType());
		temp.setConversationTitle(conversation.getConversationTitle());
		temp.setConversationIcon(conversation.getConversationIcon());
		temp.setIsTransient(conversation.isTransient());
		return temp;
	}

	/**
	 * 校验可用性
	 * @param listener
     */
	private boolean checkClient(final BmobListener1 listener){
		boolean valid = true;
		// A missing client is reported to the listener, or only logged when there is none; in both
		// cases the result is false.
		if(client==null){
			if(listener!=null){
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),"client disconnect"));
			}else{
				IMLogger.warn("client disconnect");
			}
			valid = false;
		}else{
			String uid = client.getCurrentUid();
			// With a client bound, validity depends only on the current uid being non-empty.
			valid =  checkUid(uid,listener);
		}
		return valid;
	}

	/**
	 * 校验uid不为空
	 * @param uid
	 * @param listener
     * @return boolean
     */
	private boolean checkUid(final String uid,final BmobListener1 listener){
		boolean valid = true;
		if(TextUtils.isEmpty(uid)){
            if(listener!=null){
                listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_PARAMS_NULL.getCode(),"uid is null,please call BmobIM.connect(uid,ConnectListener) method first in your Main Activity."));
            }else{
				IMLogger.warn("uid is null");
			}
			valid = false;
		}
		return valid;
	}

	/**
	 * 校验消息是否合法，主要是文本内容、文件、文件类型
	 * @param message
	 * @param listener
     * @return boolean
     */
	private boolean checkMessage(final BmobIMMessage message,final BmobListener1 listener){
		boolean valid = true;
		/***************文本类消息校验**************/
		if(BmobIMMessageType.getMessageTypeValue(message.getMsgType())==BmobIMMessageType.TEXT.getValue() || message.isTransient()){
			String content = message.getContent();
			if(TextUtils.isEmpty(content) || TextUtils.isEmpty(content.trim())){
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_NULL.getCode(),ResponseCode.ERROR_SDK_MESSAGE_NULL.getMessage()));
				return false;
			}
			long size = content.length();
			// The limit counts characters: 102399 characters pass, while 100*1024 = 102400
			// characters are rejected.
			if(size>=100*1024){
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_TOO_LARGET_CONTENT.getCode(),ResponseCode.ERROR_SDK_TOO_LARGET_CONTENT.getMessage()));
				return false;
			}
		}
		/***************文件类型消息校验**************/
		if(BmobIMFileMessage.class.isAssignableFrom(message.getClass())){//判断是否是BmobIMFileMessage的类或子类
			BmobIMFileMessage im = (BmobIMFileMessage)message;
			if(TextUtils.isEmpty(im.getRemoteUrl()) && TextUtils.isEmpty(im.getLocalPath())){
				listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getCode(),ResponseCode.ERROR_SDK_FILE_MESSAGE_NULL.getMessage()));
				return false;
			}else{
				/***************检验文件是否存在**************/
				if(!TextUtils.isEmpty(im.getLocalPath())){
					File file = new File(im.getLocalPath());
					if(!file.exists()){
						listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getCode(),ResponseCode.ERROR_SDK_FILE_NOT_EXIST.getMessage()));
						return false;
					}
				}
			}
		}
		/***************必须有消息类型**************/
		if(TextUtils.isEmpty(message.getMsgType())){
			listener.internalDone(new BmobException(ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getCode(),ResponseCode.ERROR_SDK_MESSAGE_TYPE_NULL.getMessage()));
			valid = false;
		}
		return valid;
	}

	/**
	 * 同步发送消息，阻塞直到发送完成
	 */
	public BmobIMMessage sendMessage(BmobIMMessage message){
		// Blocks the calling thread until the listener counts down, so it must not run on a thread
		// the send callback needs. If interrupted, the interrupt status is kept and the result may
		// still be unset.
		final CountDownLatch downLatch = new CountDownLatch(1);
		final OperationListener.Result<BmobIMMessage> result = new OperationListener.Result<>();
		sendMessage(message, new SyncSendListener(this, result, downLatch));

		try {
			downLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return  result.value;
	}

	/**
	 * 发送BmobIMMessage消息,其实是在BmobIMClient里做操作
	 * @param message
	 * @param listener
     */
	public void sendMessage(final BmobIMMessage message,MessageSendListener listener){
		// The message is checked before the client, so an invalid message is reported even when no
		// client is bound.
		if(!checkMessage(message, listener))
			return;
		if(!checkClient(listener))
			return;
		final String uid = client.getCurrentUid();
		// The sender defaults to the current uid only when none is set.
		if(TextUtils.isEmpty(message.getFromId())){
			message.setFromId(uid);
		}
		// If either time is zero, both are reset to now, which overwrites a create time that was
		// already set.
		if(message.getCreateTime()==0 || message.getUpdateTime()==0){
			message.setCreateTime(System.currentTimeMillis());
			message.setUpdateTime(System.currentTimeMillis());
		}
		//自定义消息需继承BmobIMExtraMessage，SDK会在其extra中附加是否为暂态消息的标识
		if(BmobIMMessageType.getMessageTypeValue(message.getMsgType())<=0){
			if (!BmobIMExtraMessage.class.isAssignableFrom(message.getClass())) {
				throw new IllegalArgumentException("your custom message must be extends BmobIMExtraMessage");
			}
			BmobIMExtraMessage extra = (BmobIMExtraMessage)message;
			extra.setExtraMap(createExtra(true,extra.getExtraMap(),extra));
		}

		// In this code, the conversation id also serves as the receiver id.
		message.setToId(conversationId);
		message.setConversationId(conversationId);
		message.setConversationType(conversationType);
		//暂态会话直接发送，不再走下面的保存与上传逻辑
		if(justExcuteSend(message, listener)){
			message.setSendStatus(BmobIMSendStatus.SENDING.getStatus());// 设置发送状态为正在发送中
			message.setReceiveStatus(BmobIMReceiveStatus.READED.getStatus());
			// ckeyId links the message to this conversation's local id. ukeyId comes from the
			// cached user info, and a placeholder with an empty name and avatar is passed to the
			// lookup.
			message.setCkeyId(id);
			message.setUKeyId(client.getCacheUserInfo(uid,new BmobIMUserInfo(uid,"","")).getId());
			String local = null;
			/*****************************如果是文件类型的消息，先上传文件后再发送文本信息*****************************************/
			if(BmobIMFileMessage.class.isAssignableFrom(message.getClass())){
				BmobIMFileMessage im = (BmobIMFileMessage)message;
				// The content holds the remote URL when there is one, otherwise the local path;
				// resendMessage later reads the path back from the content.
				if(TextUtils.isEmpty(im.getRemoteUrl())){//没有远程地址时使用本地路径
					local = im.getLocalPath();
					message.setContent(local);
				}else{
					message.setContent(im.getRemoteUrl());
				}
				im.setExtraMap(createExtra(false,im.getExtraMap(),im));
			}else if(BmobIMLocationMessage.class.isAssignableFrom(message.getClass())){
				BmobIMLocationMessage im = (BmobIMLocationMessage)message;
				message.setContent(im.getAddress());
				im.setExtraMap(createExtra(false,im.getExtraMap(),im));
			}
			IMLogger.debug("local:"+local);
			/****************************保存即将发送的消息到本地数据库*********************************/
			BmobIMDBManager.getInstance(uid).insertOrUpdateMessage(message);
			listener.internalStart(message);
			if(BmobIMFileMessage.class.isAssignableFrom(message.getClass())) {
				BmobIMFileMessage msg = (BmobIMFileMessage)message;
				// Only files with no remote URL are uploaded, and SendUploadListener receives the
				// local path to continue the send; the other branches send at once with no local
				// path.
				if (TextUtils.isEmpty(msg.getRemoteUrl())) {//只有本地路径，才需要上传
					// 上传文件
					msg.upload(new SendUploadListener(this, message, uid,local,listener));
				}else{
					processSend(false,uid,null,message,listener);
				}
			}else{//非文件类消息直接发送
				processSend(false,uid,null,message,listener);
			}
		}
	}

	/**
	 * 创建附加信息
	 * @param isExtra 是否是自定义消息的扩展字段
	 * @param oldExtra 原始的扩展字段
	 * @param message 消息实体
	 * @return Map<String, Object>
     */
	private Map<String, Object> createExtra(boolean isExtra, Map<String, Object> oldExtra, BmobIMMessage message) {
		// A new map leaves the caller's extra unchanged. Old entries are copied first, so the
		// metaData or isTransient key written below replaces any old value under the same key.
		Map<String, Object> extra = new HashMap<>();
		if(oldExtra!=null){//把用户原有的extra包装到新的extra中
			extra.putAll(oldExtra);
		}
		if(!isExtra){
			Map<String, Object> map = null;
			// The cast follows the type string, so a message's type must match its class.
			if (message.getMsgType().equals(BmobIMMessageType.IMAGE.getType())) {
				map = ((BmobIMImageMessage) message).getFileMetaData();
			} else if (message.getMsgType().equals(BmobIMMessageType.VOICE.getType())) {
				map = ((BmobIMAudioMessage) message).getFileMetaData();
			} else if (message.getMsgType().equals(BmobIMMessageType.VIDEO.getType())) {
				map = ((BmobIMVideoMessage) message).getFileMetaData();
			}else if(message.getMsgType().equals(BmobIMMessageType.LOCATION.getType())){
				map = ((BmobIMLocationMessage) message).getMetaData();
			}
			// Only the metaData entry is copied. A null map, such as an audio message with neither
			// a duration nor a path, adds nothing.
			if (map != null && map.containsKey("metaData")) {
				extra.put("metaData", map.get("metaData"));
			}
		}else{
			// Custom messages get only the transient flag; no file metadata is added.
			extra.put("isTransient", message.isTransient());//把是否是暂态消息的标识存入extra中
		}
		return extra;
	}

	/**
	 * 重新发送消息
	 * @param message
	 * @param listener
     */
	public void resendMessage(final BmobIMMessage message,MessageSendListener listener){
		if(!checkClient(listener))
			return;
		final String uid = client.getCurrentUid();
		// For file messages, an upload failure re-uploads from the path kept in the content, and a
		// send failure only sends again. Any other status does nothing and never calls the
		// listener.
		if (BmobIMFileMessage.class.isAssignableFrom(message.getClass())) {
			if (message.getSendStatus() == BmobIMSendStatus.UPLOADAILED.getStatus()) {
				String local = message.getContent();
				IMLogger.debug("resendMessage-->local："+local);
				// A new file message wraps the path for the upload, while the original message is
				// passed to the listener, so that is the record the listener receives.
				BmobIMFileMessage msg = new BmobIMFileMessage(local);
				msg.upload(new ResendUploadListener(this, message, uid, local, listener));
			}else if(message.getSendStatus() == BmobIMSendStatus.SENDFAILED.getStatus()){
				processSend(true,uid,null,message,listener);
			}
		}else{
			processSend(true,uid,null,message,listener);
		}
	}

	/**
	 * 尝试直接发送，适用于暂态消息
	 * @param message
	 * @param listener
	 * @return boolean
     */
	private boolean justExcuteSend(BmobIMMessage message,MessageSendListener listener){
		boolean proceed = true;
		// A transient conversation sends here through TransientSendListener, and the false result
		// tells sendMessage to stop.
		if(isTransient()){
			client.sendMessage(message, new TransientSendListener(this, listener,message));
			proceed = false;
		}
		return proceed;
	}

	/**
	 * 真正的发送方法
	 * @param resend
	 * @param uid
     * @param local
     * @param message
     * @param listener
     */
	final void processSend(boolean resend,String uid,String local,BmobIMMessage message,MessageSendListener listener){
		// Every non-transient send and resend ends here; the resend flag and local path go only to
		// ProcessSendListener.
		client.sendMessage(message,new ProcessSendListener(this, resend,message, uid, local, listener));
	}

	/**
	 * 查询会话消息：message为空或其创建时间不大于0时查询最新消息，否则从该消息的创建时间起加载更多
	 */
	public void queryMessages(final BmobIMMessage message,int limit,final MessagesQueryListener listener){
		// A null message or a creation time of zero or less loads the newest page; otherwise
		// loading continues from that message's creation time.
		if(message==null || message.getCreateTime()<=0L){//如果消息为空/创建时间为0，则进行初始化查询
			loadMessages(limit,listener);
		}else{
			loadMoreMessages(message.getCreateTime(),limit,listener);
		}
	}

	/**
	 * 加载会话消息
	 * @param listener
     */
	private void loadMessages(int limit,final MessagesQueryListener listener){
		// The uid comes from the global BmobIM instance rather than the bound client, so queries
		// also work on conversations with no client.
		final String uid = BmobIM.getInstance().getCurrentUid();
		if(!checkUid(uid,listener))
			return;
		BmobIMDBManager.getInstance(uid).loadMessages(conversationId,limit, new LoadMessagesListener(this, listener));
	}

	/**
	 * 从指定时间起加载更多的会话消息
	 * @param time message.getCreateTime()
	 * @param listener
     */
	private void loadMoreMessages(final long time,int limit,final MessagesQueryListener listener){
		final String uid = BmobIM.getInstance().getCurrentUid();
		if(!checkUid(uid,listener))
			return;
		BmobIMDBManager.getInstance(uid).loadMoreMessages(conversationId,time,limit, new LoadMoreMessagesListener(this, listener));
	}

	/**
	 * 删除会话消息
	 * @param message
     */
	public void deleteMessage(final BmobIMMessage message){
		final String uid = BmobIM.getInstance().getCurrentUid();
		// With no listener, a missing uid is only logged and the deletion is skipped.
		if(!checkUid(uid,null))
			return;
		BmobIMDBManager.getInstance(uid).deleteMessage(message);
	}

	/**
	 * 删除多条消息记录
	 * @param list
     */
	public void deleteBatchMessage(final List<BmobIMMessage> list){
		final String uid = BmobIM.getInstance().getCurrentUid();
		if(!checkUid(uid,null))
			return;
		BmobIMDBManager.getInstance(uid).deleteBatchMessages(list);
	}

	/**
	 * 清空消息，isKeep为false时同时删除该会话
	 * @param isKeep 是否保存会话
	 */
	public void clearMessage(boolean isKeep){
		clearMessage(isKeep,null);
	}
	
	/**
	 * 清空消息，保留会话
	 */
	public void clearMessage(){
		clearMessage(true);
	}
	
	/**
	 * 清空消息，isKeep为false时同时删除该会话
	 * @param isKeep 是否保存会话
	 * @param listener
     */
	public void clearMessage(boolean isKeep,final MessageListener listener){
		final String uid = BmobIM.getInstance().getCurrentUid();
		if(!checkUid(uid,listener))
			return;
		// Messages are cleared first, then the conversation row when isKeep is false; the listener
		// is told of success only after both steps.
		BmobIMDBManager.getInstance(uid).clearMessage(conversationId);
        if(!isKeep){
            //删除会话表中当前这条会话记录
    		BmobIMDBManager.getInstance(uid).deleteConversation(conversationId);
        }
		if(listener!=null){
			listener.internalDone(null);
		}
	}
	
	/**
	 * 更新本地接收状态
	 * @param message
	 */
	public void updateReceiveStatus(BmobIMMessage message){
		//只处理非暂态消息
		if(!message.isTransient()){
			//设置消息的接收状态为已阅读并保存到本地数据库
			message.setReceiveStatus(BmobIMReceiveStatus.READED.getStatus());
			// Unlike the other database calls, this uses the bound client's uid, so a client must
			// be set.
			BmobIMDBManager.getInstance(client.getCurrentUid()).insertOrUpdateMessage(message);
		}else{
			IMLogger.debug("msg is transient");
		}
	}

	/**
	 * 更新某个会话内的本地消息接收状态为已阅读
	 */
	public void updateLocalCache(){
		final String uid = BmobIM.getInstance().getCurrentUid();
		if(!checkUid(uid,null))
			return;
		// Marks every stored message in this conversation as read.
		BmobIMDBManager.getInstance(uid).updateReceiveStatus(conversationId);
	}
}
