/*
 * Holds shared string keys for like, chat and room entry or exit events, fragment tags, user info,
 * and an upload progress format.
 */
package com.welvorio;

public class Constants {
    public static final String USER_LIKE = "user_like";
    public static final String USER_SENT_MESSAGE = "user_sent_message";
    public static final String USER_IN_ROOM = "user_in_room";
    public static final String USER_OUT_ROOM = "user_out_room";
    public static final String USER_NEW_OUT_ROOM = "user_new_out_room";
    public static final String CHAT_SEND_MESSAGE = "CHAT_SEND_MESSAGE";
    public static final String CHAT_NEW_MESSAGE = "CHAT_NEW_MESSAGE";
    public static final String USER_NEW_LIKE = "USER_NEW_LIKE";

    public static final String FRAGMENT_FRIEND = "friend";
    public static final String FRAGMENT_GROUP = "group";

    /**
     * Takes two %s values, current and total: formatting with 2 and 5 yields "正在上传 2/5".
     */
    public static final String str_updata_wait = "正在上传 %s/%s";

    public static final String USER_INFO = "user_info";
}
