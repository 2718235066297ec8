/*
 * Adds Serializable to JsonPayload without adding any behavior.
 */
package cn.bmob.newim.core.protocol.payload;

import java.io.Serializable;

public abstract class SerializablePayload extends JsonPayload implements Serializable{
    private static final long serialVersionUID = 1L;
}
