/*
 * Turns a voice message into a copy that carries its playback duration, and builds the file
 * metadata sent with it. buildFromDB copies the common fields of a stored message through wrap. It
 * then reads the duration from the "metaData" object inside the extra JSON, rounded to a whole
 * number, and uses the content as the remote address when the copy is not local. When sending,
 * getFileMetaData fills the shared attr map with a metaData entry holding either the duration or
 * the local file's metadata plus its size.
 */
package cn.bmob.newim.bean;

import android.text.TextUtils;

import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.util.IMLogger;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 音频（文件）消息体
 */
public class BmobIMAudioMessage extends BmobIMFileMessage {
    /**
     * Zero means unset, which makes getFileMetaData fall back to the local file's metadata.
     */
    private double duration;//时长

    @Override
    public String getMsgType() {
        return BmobIMMessageType.VOICE.getType();
    }

    public BmobIMAudioMessage() {
        super();
    }

    public BmobIMAudioMessage(String localPath) {
        super(localPath);
    }

    public BmobIMAudioMessage(File localFile) {
        super(localFile);
    }

    /**
     * 根据BmobIMMessage来构造一条audio消息
     */
    private static BmobIMAudioMessage wrap(BmobIMMessage msg) {
        // Only voice messages may be wrapped; any other type throws a RuntimeException instead of
        // returning a copy.
        if (!msg.getMsgType().equals(BmobIMMessageType.VOICE.getType())) {
            throw new RuntimeException("msg type is not audio");
        }
        BmobIMAudioMessage m = new BmobIMAudioMessage();
        //公共参数
        m.setId(msg.getId());
        m.setFromId(msg.getFromId());
        m.setToId(msg.getToId());
        m.setMsgType(msg.getMsgType());
        m.setCreateTime(msg.getCreateTime());
        m.setUpdateTime(msg.getUpdateTime());
        m.setContent(msg.getContent());
        m.setExtra(msg.getExtra());
        m.setConversationId(msg.getConversationId());
        m.setConversationType(msg.getConversationType());
        m.setSendStatus(msg.getSendStatus());
        m.setReceiveStatus(msg.getReceiveStatus());
        try{
            m.setBmobIMConversation(msg.getBmobIMConversation());
            m.setBmobIMUserInfo(msg.getBmobIMUserInfo());
        }catch(Exception e){}//忽略BmobIMConversation或者BmobIMUserInfo获取失败导致的异常
        // The transient flag is not copied but forced to false, because messages rebuilt here come
        // from the local database.
        m.setIsTransient(false);//是否为暂态消息需要单独处理
        m.setCkeyId(msg.getCkeyId());
        m.setUKeyId(msg.getUKeyId());
        return m;
    }

    /**
     * 根据数据库中的消息构建一条音频消息，isLocal为false时以消息内容作为远程地址
     */
    public static BmobIMAudioMessage buildFromDB(boolean isLocal, BmobIMMessage msg) {
        BmobIMAudioMessage message = wrap(msg);
        // Any JSON error leaves duration at 0 and still returns the message; extraJson.getString
        // throws when "metaData" is absent.
        try {
            String extra = msg.getExtra();//通过extra字段获取metaData的值
            if(!TextUtils.isEmpty(extra)){
                JSONObject extraJson = new JSONObject(extra);
                String metaData = extraJson.getString("metaData");
                if(!TextUtils.isEmpty(metaData)){
                    JSONObject metaDataJson = new JSONObject(metaData);
                    double duration = metaDataJson.getDouble("duration");
                    // Rounds half up to a whole number, for example 3.5 becomes 4 and 3.49 becomes
                    // 3.
                    message.setDuration(new BigDecimal(duration).setScale(0,BigDecimal.ROUND_HALF_UP).doubleValue());
                }else{
                    IMLogger.debug("BmobIMAudioMessage的extra中metaData为空");
                }
            }else{
                IMLogger.debug("BmobIMAudioMessage的extra为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For remote copies, the message content is taken to be the file's address.
        if (!isLocal) {
            message.setRemoteUrl(msg.getContent());
        }
        return message;
    }

    protected Map<String, Object> getFileMetaData() {
        Map<String, Object> result = null;
        //文件参数
        if (getDuration() > 0) {
            if(attr==null){
                attr = new HashMap<>();
            }
            // Clearing drops keys from an earlier call; the returned map is attr itself, not a
            // copy.
            attr.clear();
            Map<String, Double> m = new HashMap<>();
            m.put("duration", duration);
            attr.put("metaData", m);
            result = attr;
        } else if(!TextUtils.isEmpty(localPath)){
            if(attr==null){
                attr = new HashMap<>();
            }
            attr.clear();
            File file = new File(localPath);
            Map<String, Object> map = BmobIMUtils.getFileMetaData(file);
            // File.length gives the size in bytes, or 0 when the file does not exist.
            map.put("size", file.length());
            attr.put("metaData", map);
            result = attr;
        }
        return result;
    }

    public double getDuration() {
        return duration;
    }


    public void setDuration(double duration) {
        this.duration = duration;
    }
}
