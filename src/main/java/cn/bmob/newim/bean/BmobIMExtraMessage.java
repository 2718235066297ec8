/*
 * Message with extra data kept twice: as a map, and as JSON text in extra. Setting the map
 * rewrites extra.
 */
package cn.bmob.newim.bean;

import java.util.Map;

import org.json.JSONObject;

/**
 * 带附加信息的消息，自定义消息需继承此类；附加信息以JSON写入extra发送
 */
public class BmobIMExtraMessage extends BmobIMMessage {

    /**
     * Transient, so Java serialization keeps only the JSON copy that is held in extra.
     */
    private transient Map<String, Object> extraMap;

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
        // A null map clears extra instead of writing an empty JSON object.
        setExtra(extraMap == null ? null : new JSONObject(extraMap).toString());
    }
}
