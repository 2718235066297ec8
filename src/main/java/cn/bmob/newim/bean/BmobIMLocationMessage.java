/*
 * Location message that holds an address and coordinates; getMsgType always returns "location".
 */
package cn.bmob.newim.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * 位置消息体：地址作为内容，经纬度放在metaData中
 */
public class BmobIMLocationMessage extends BmobIMExtraMessage {

    private String address;
    private double latitude;
    private double longitude;

    @Override
    public String getMsgType() {
        return BmobIMMessageType.LOCATION.getType();
    }

    /**
     * Leaves the address null and both coordinates at 0.0.
     */
    public BmobIMLocationMessage() {
    }

    public BmobIMLocationMessage(String address, double latitude, double longitude) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Builds a new nested map on every call, for example {"metaData": {"latitude": 31.2,
     * "longitude": 121.5}}. The coordinates are boxed as Double.
     */
    public Map<String, Object> getMetaData() {
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        Map<String, Object> map = new HashMap<>();
        map.put("metaData", location);
        return map;
    }
}
