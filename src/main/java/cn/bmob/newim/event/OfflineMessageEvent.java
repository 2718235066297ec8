/*
 * Pairs a count with a map from conversation id to MessageEvents. Both are stored exactly as
 * passed: count is not derived from the map, and the map is not copied.
 */
package cn.bmob.newim.event;

import java.util.List;
import java.util.Map;

/**
 * 离线消息事件：总条数及按会话id分组的消息
 */
public class OfflineMessageEvent {

    private int count;
    private Map<String, List<MessageEvent>> eventMap;

    public OfflineMessageEvent(int count, Map<String, List<MessageEvent>> eventMap) {
        this.count = count;
        this.eventMap = eventMap;
    }

    public int getCount() {
        return count;
    }

    public Map<String, List<MessageEvent>> getEventMap() {
        return eventMap;
    }
}
