/*
 * A serializable holder of the logged-in user's session values and server settings, kept as public
 * string fields with setters; only domain has a getter.
 */
package com.welvorio;

import java.io.Serializable;

/**
 * The logged-in user, as the page's login hands it over; kept in MsgCache under "user_info".
 */
public class UserInfo implements Serializable {

    /**
     * A fixed id lets stored copies deserialize after compatible changes to this class; changing
     * it makes saved copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The fields are public, so callers can set them directly as well as through the setters.
     */
    public String token;
    public String id;
    public String chatid;
    public String noticeId;
    public String icon;
    /**
     * HOST keeps its upper-case name, and its setter is setHOST.
     */
    public String HOST;
    public String chatPort;
    public String pushServerUrl;
    public String tzPoint;
    public String uploadImgUrl;
    public String domain;
    public String name;

    public void setToken(String token) {
        this.token = token;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setHOST(String HOST) {
        this.HOST = HOST;
    }

    public void setChatPort(String chatPort) {
        this.chatPort = chatPort;
    }

    public void setPushServerUrl(String pushServerUrl) {
        this.pushServerUrl = pushServerUrl;
    }

    public void setTzPoint(String tzPoint) {
        this.tzPoint = tzPoint;
    }

    public void setUploadImgUrl(String uploadImgUrl) {
        this.uploadImgUrl = uploadImgUrl;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }
}
