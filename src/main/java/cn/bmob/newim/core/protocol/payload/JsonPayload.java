/*
 * Base for payload types. It supplies shared JSON key names and a toBytes that returns null unless
 * overridden, as LoginPayload and OutgoingMessageJson do.
 */
package cn.bmob.newim.core.protocol.payload;

/**
 * 序列化seriablizable对象
 */
public abstract class JsonPayload {

     /**
      * These keys are package-private instance fields rather than static constants, so only code
      * in this package can read them.
      */
     String KEY_APPKEY = "appkey";

     String KEY_DEVICE_TYPE = "deviceType";

     String KEY_INSTALLATION_KEY = "installationKey";

     String KEY_OBJECTID ="objectId";

     String KEY_TOID="toId";

     String KEY_FROMID="fromId";

     String KEY_TYPE = "type";

     String KEY_SUBTYPE = "subType";

     String KEY_CONTENT = "content";

     String KEY_EXTRA = "extra";

     String KEY_VERSION="version";

    public byte[] toBytes(){
        return null;
    }
}
