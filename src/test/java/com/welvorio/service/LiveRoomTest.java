/*
 * Tests the live chat room over loopback sockets. The first test runs a chat server in a separate
 * JVM and joins as u2 over a plain socket. It then drives LiveChatRoomActivity with its real bound
 * service as u1, checking both the list shown and the frames u2 gets. The other two bind
 * LiveRoomChatService to a local ServerSocket and write frames by hand, covering split and
 * malformed frames, the size limit and reconnect timing. Frames are a 4-byte big-endian length
 * followed by UTF-8 JSON, as reply and next build and read them.
 */
package com.welvorio.service;

import static com.welvorio.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.welvorio.Constants;
import com.welvorio.R;
import com.welvorio.activity.LiveChatRoomActivity;
import com.welvorio.utils.ContentUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    /**
     * The loopback address as text; it is used for the sockets and passed in the host extras.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Lets tearDown destroy the service a test created; it stays null in the first test, where the
     * activity owns the service.
     */
    private ServiceController<LiveRoomChatService> service;
    /**
     * Chat contents seen by connect's receiver, in arrival order.
     */
    private final List<String> chat = new ArrayList<>();

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** u1 is the real screen and service; u2 a plain socket. */
    @Test
    public void twoUsersChatInARoom() throws Exception {
        // The server's port is not fixed in the test; its first output line ends with it and is
        // read below.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/ChatServer.java", "0").redirectErrorStream(true).start();
        // Makes Robolectric bind real services so the room's binding reaches LiveRoomChatService;
        // cleared in finally so later tests don't inherit it.
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // The port is the text after the last space of that first line.
            String port = listening.substring(listening.lastIndexOf(' ') + 1);
            Socket other = new Socket(HOST, Integer.parseInt(port));
            // A 10 s read timeout makes a missing frame fail the test rather than hang it.
            other.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(other.getInputStream());
            // u2 joins r1 first; the server sends the join back as type 1 with empty content.
            other.getOutputStream().write(ContentUtils.sendInRequest("u2", "r1"));
            assertEquals("1 u2 ", next(in));

            LiveChatRoomActivity room = Robolectric.buildActivity(LiveChatRoomActivity.class, new Intent()
                    .putExtra("roomId", "r1").putExtra("host", HOST).putExtra("port", port).putExtra("uid", "u1")
                    .putExtra("url", "rtmp://localhost/live/r1")).setup().get();
            ListView list = room.findViewById(R.id.chatList);
            // u1's join shows in the list and reaches u2 as type 1.
            shown(list, "u1 进入了房间");
            assertEquals("1 u1 ", next(in));

            EditText input = room.findViewById(R.id.input);
            input.setText("hello");
            // Sending clears the input, shows "u1: hello" and reaches u2 as type 4 with the text.
            room.findViewById(R.id.send).performClick();
            assertEquals("", input.getText().toString());
            shown(list, "u1: hello");
            assertEquals("4 u1 hello", next(in));

            // Likes are type 5; u2's like reaches both u1's list and u2's socket.
            room.findViewById(R.id.like).performClick();
            shown(list, "u1 点了赞");
            assertEquals("5 u1 ", next(in));
            other.getOutputStream().write(ContentUtils.sendZanRequest("u2", "r1"));
            shown(list, "u2 点了赞");
            assertEquals("5 u2 ", next(in));

            // Back sends the leave as type 2 and finishes the screen.
            room.onBackPressed();
            shown(list, "u1 离开了房间");
            assertEquals("2 u1 ", next(in));
            assertTrue(room.isFinishing());
        } finally {
            System.clearProperty("robolectric.bindRealServices");
            // The server process is stopped even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void framesSplitOrNotJsonAreReadOn() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DataOutputStream out = connect(server);
            byte[] split = reply("split");
            // Writing 14 bytes, pausing, then the rest splits the frame inside its JSON, after the
            // 4-byte length, so the reader must wait for the remainder.
            out.write(split, 0, 14);
            Thread.sleep(200);
            out.write(split, 14, split.length - 14);
            // A frame whose 3 bytes are not valid JSON; the list asserted below shows it adds
            // nothing and reading goes on.
            out.write(new byte[] {0, 0, 0, 3, '{', 'n', 'o'});
            out.write(reply("next"));
            await(() -> chat.equals(Arrays.asList("split", "next")));
            // After 60 idled seconds the service connects again (the accept returns) with its
            // first socket closed and no connect message left pending.
            Socket first = ReflectionHelpers.getField(service.get(), "socket");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            server.accept();
            assertTrue(first.isClosed());
            assertFalse(((Handler) ReflectionHelpers.getField(service.get(), "handler")).hasMessages(LiveRoomChatService.CONNECT_SERVIE_ACTION));
        }
    }

    @Test
    public void frameOver5MiBEndsReadingAndReconnectsAMinuteLater() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DataOutputStream out = connect(server);
            Handler handler = ReflectionHelpers.getField(service.get(), "handler");
            // A length of 5 * 1024 * 1024 + 1 = 5242881 bytes makes the service stop reading and
            // queue CONNECT_SERVIE_ACTION.
            out.writeInt(5 * 1024 * 1024 + 1);
            await(() -> handler.hasMessages(LiveRoomChatService.CONNECT_SERVIE_ACTION));
            // After 59 s the reconnect is still pending; one more second runs it and the new
            // connection is accepted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            assertTrue(handler.hasMessages(LiveRoomChatService.CONNECT_SERVIE_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            server.accept().close();
        }
    }

    /** A service bound as the room binds it, to this server; chats land in chat. */
    private DataOutputStream connect(ServerSocket server) throws Exception {
        // PORT is the ServerSocket's port as a string.
        Intent bind = new Intent().putExtra("roomId", "r1").putExtra("HOST", HOST)
                .putExtra("PORT", String.valueOf(server.getLocalPort())).putExtra("master", "u1");
        // onBind is called directly with the same intent after create, so the service connects
        // without an activity.
        service = Robolectric.buildService(LiveRoomChatService.class, bind).create();
        service.get().onBind(bind);
        // Listens on the local broadcast manager for CHAT_NEW_MESSAGE and keeps each content
        // extra.
        LocalBroadcastManager.getInstance(service.get()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chat.add(intent.getStringExtra("content"));
            }
        }, new IntentFilter(Constants.CHAT_NEW_MESSAGE));
        // accept waits at most 10 s for the service to connect.
        server.setSoTimeout(10000);
        return new DataOutputStream(server.accept().getOutputStream());
    }

    /** A chat frame as the server sends it. */
    private static byte[] reply(String content) throws Exception {
        // A type 4 success frame carrying content, prefixed with its UTF-8 byte length as a
        // big-endian int.
        byte[] json = new JSONObject().put("type", 4).put("success", true).put("content", content).toString().getBytes("UTF-8");
        return ByteBuffer.allocate(4 + json.length).putInt(json.length).put(json).array();
    }

    /** The next frame the plain-socket user gets, as "type uid content". */
    private static String next(DataInputStream in) throws Exception {
        // Reads the 4-byte length and then exactly that many bytes; the socket timeout limits the
        // wait.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        JSONObject json = new JSONObject(new String(frame, "UTF-8"));
        // Fields are joined by single spaces, so empty content leaves a trailing space, as in "1
        // u2 ".
        return json.getInt("type") + " " + json.getString("uid") + " " + json.getString("content");
    }

    @SuppressWarnings("unchecked")
    private static void shown(ListView list, String line) throws Exception {
        // getPosition matches whole entries by equals, so the line must be exactly as shown.
        await(() -> ((ArrayAdapter<String>) list.getAdapter()).getPosition(line) >= 0);
    }
}
