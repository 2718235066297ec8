/*
 * Serializable user profile with an optional database id. Only id can be changed after
 * construction; the user id, name and avatar are fixed by the constructor.
 */
package cn.bmob.newim.bean;

import java.io.Serializable;

/**
 * 用户资料实体
 */
public class BmobIMUserInfo implements Serializable {

    /**
     * Null when built with the three-argument constructor. BmobIMMessage.setBmobIMUserInfo copies
     * this value into uKeyId.
     */
    private Long id;
    private String userId;
    private String name;
    private String avatar;

    public BmobIMUserInfo() {
    }

    public BmobIMUserInfo(Long id, String userId, String name, String avatar) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Delegates with a null id.
     */
    public BmobIMUserInfo(String userId, String name, String avatar) {
        this(null, userId, name, avatar);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }
}
