/*
 * Reads one received message from a JSON object into read-only fields. version, fromId, type and
 * content are required, and a missing one makes a JSONException escape the constructor. subType
 * falls back to 0 and extra to an empty string.
 */
package cn.bmob.newim.core.protocol.payload;

import org.json.JSONObject;

/**
 * 消息接收实体
 */
public final class IncomingMessageJson extends JsonPayload {

    private long version;//消息版本号，转换成long类型

    private String fromId;//发送方ID

    private String type;//消息类型

    private int subType;//子类型

    private String content;//消息内容

    private String extra;//扩展字段

    public IncomingMessageJson(JSONObject jobj){
        try {
            version=jobj.getLong(KEY_VERSION);
            fromId=jobj.getString(KEY_FROMID);
            type=jobj.getString(KEY_TYPE);
            subType=jobj.optInt(KEY_SUBTYPE);
            content=jobj.getString(KEY_CONTENT);
            extra=jobj.optString(KEY_EXTRA);
        } catch (Throwable e) {
            // Rethrows the caught exception unchanged, so the constructor needs no throws clause.
            throw sneakyThrow(e);
        }
    }
    /**获取版本号*/
    public final long getVersion(){
        return version;
    }
    /**获取发送方ID*/
    public final String getFromId(){
        return fromId;
    }
    /**获取消息内容*/
    public final String getContent(){
        return content;
    }
    /**获取消息类型*/
    public final String getType(){
        return type;
    }
    /**获取扩展信息*/
    public final String getExtra(){
        return extra;
    }
    /**获取消息二级类型，可选*/
    public final int getSubType(){
        return subType;
    }

    /**原样抛出异常，不需在构造方法上声明受检异常*/
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through as is. The
        // method never returns normally.
        throw (T) thrown;
    }
}
