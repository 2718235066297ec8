/*
 * Turns login parameters into UTF-style JSON bytes via BmobIMUtils. The object holds appKey, a
 * fixed "android" device type, an installation key taken from BmobIMClient's context, and userId
 * under "objectId".
 */
package cn.bmob.newim.core.protocol.payload;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.utils.BmobIMUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *登录连接命令携带的参数
 */
public final class LoginPayload extends SerializablePayload{
    private static final long serialVersionUID = 1L;

    private String appKey;

    private String userId;

    public LoginPayload() {}

    public LoginPayload(String appKey, String userId) {
        this.appKey = appKey;
        this.userId = userId;
    }

    @Override
    public final byte[] toBytes() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put(KEY_APPKEY, appKey);
            jobj.put(KEY_DEVICE_TYPE,"android");
            jobj.put(KEY_INSTALLATION_KEY,BmobIMUtils.getInstallationKey(BmobIMClient.getContext()));
            jobj.put(KEY_OBJECTID,userId);
        } catch (JSONException e) {
            // The exception is only printed, so the returned bytes hold whatever keys were added
            // before the failure.
            e.printStackTrace();
        }
        return BmobIMUtils.stringToBytes(jobj.toString());
    }

}
