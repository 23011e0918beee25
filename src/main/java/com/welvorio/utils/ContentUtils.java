/*
 * Builds the live room's request frames: each public method fixes a type code and passes its
 * fields to frame, which writes the JSON and prefixes it with its byte length.
 */
package com.welvorio.utils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The live room's requests, each one frame as LiveRoomChatService's reader reads frames: a 4-byte
 * big-endian length, then that many bytes of UTF-8 JSON {type, uid, roomId[, content]}.
 */
public class ContentUtils {

    public static byte[] sendInRequest(String master, String roomId) throws JSONException {
        // The type codes are 1 in, 2 out, 3 connect, 4 chat and 5 like; only chat adds "content".
        return frame(1, master, roomId, null);
    }

    public static byte[] sendOutRequest(String master, String roomId) throws JSONException {
        return frame(2, master, roomId, null);
    }

    public static byte[] sendConnectRequest(String master, String roomId) throws JSONException {
        return frame(3, master, roomId, null);
    }

    public static byte[] sendChatRequest(String master, String roomId, String msg) throws JSONException {
        return frame(4, master, roomId, msg);
    }

    public static byte[] sendZanRequest(String master, String roomId) throws JSONException {
        return frame(5, master, roomId, null);
    }

    private static byte[] frame(int type, String master, String roomId, String content) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("type", type);
        request.put("uid", master);
        request.put("roomId", roomId);
        if (content != null) {
            request.put("content", content);
        }
        // The length counts UTF-8 bytes, not characters, so text outside ASCII makes the prefix
        // larger than the string length.
        byte[] json = request.toString().getBytes(Charset.forName("UTF-8"));
        // Worked number: a 20-byte JSON gives a 24-byte array that starts with 00 00 00 14, then
        // the JSON.
        return ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
    }
}
