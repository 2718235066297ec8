/*
 * Copies a message's fields when it is built, so later edits to the message are not reflected.
 * toBytes writes toId, type, subType, content and extra as JSON, logs it and returns the bytes.
 */
package cn.bmob.newim.core.protocol.payload;

import cn.bmob.newim.bean.BmobIMMessage;
import cn.bmob.newim.core.utils.BmobIMUtils;
import cn.bmob.newim.util.IMLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息发送实体
 */
public final class OutgoingMessageJson extends SerializablePayload {
    private static final long serialVersionUID = 1L;

    private String toId;

    private String type;

    private String content;

    private String extra;

    private int subType;

    public OutgoingMessageJson(BmobIMMessage message){
        this.toId=message.getToId();
        this.type=message.getMsgType();
        this.content=message.getContent();
        this.extra=message.getExtra();
        // The conversation type is what gets sent as "subType".
        this.subType=message.getConversationType();
    }

    @Override
    public final byte[] toBytes() {
        JSONObject jobj = new JSONObject();
        try {
            // org.json drops a key when put is given a null value, so a null toId, type, content
            // or extra is left out of the JSON.
            jobj.put(KEY_TOID, toId);
            jobj.put(KEY_TYPE,type);
            jobj.put(KEY_SUBTYPE,subType);
            jobj.put(KEY_CONTENT,content);
            jobj.put(KEY_EXTRA,extra);
            IMLogger.d("send json:"+jobj.toString());
        } catch (JSONException e) {
            // The exception is only printed, and the keys added before it are still sent.
            e.printStackTrace();
        }
        return BmobIMUtils.stringToBytes(jobj.toString());
    }

}
