/*
 * Keeps one TCP connection to a live-room chat server for the current user and room, and bridges
 * it to the app through local broadcasts. onBind or onStartCommand read the server address, room
 * and user from the intent and connect on a background thread. connect sends the enter-room and
 * heartbeat requests, then starts a reader thread that turns length-prefixed UTF-8 JSON frames
 * into broadcasts chosen by their type field. Local broadcasts from the UI come back as chat,
 * leave and like requests, each written on a short-lived thread. A heartbeat repeats every minute
 * on mHandler, and a send or read failure queues a reconnect on handler one minute later.
 */
package com.welvorio.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.welvorio.Constants;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.ContentUtils;
import com.welvorio.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveRoomChatService extends Service {


    private static final String TAG = "LiveRoomChatService";

    /**
     * Message code for a queued reconnect; handler acts only on this code.
     */
    public static final int CONNECT_SERVIE_ACTION = 100;
    public static final int HEART_BEAT_ACTION = 200;

    /**
     * Sixty thousand milliseconds, one minute: the period between heartbeats and also the delay
     * before every queued reconnect.
     */
    private static final long HEART_BEAT_RATE = 1000 * 60;

    /**
     * Static, so the address is shared by every instance while the process lives. Both onBind and
     * onStartCommand overwrite it from the intent, and connect reads it. PORT is kept as text and
     * is parsed to an int only inside connect.
     */
    public static String HOST = "";
    public static String PORT = "";

    /**
     * User identifier passed into every request built by ContentUtils. A connect is attempted only
     * when it is not blank, and onDestroy clears it.
     */
    private String master;
    /**
     * Room identifier sent with each request; unlike master, it is not part of the check that
     * allows a connect.
     */
    private String roomId;

    /**
     * Target address, rebuilt by connect before each SocketStart call.
     */
    private InetSocketAddress isa;
    /**
     * Streams wrapped around the current socket by connect; the reader uses dis, and every sendMsg
     * call writes to dos.
     */
    private DataInputStream dis = null;
    private DataOutputStream dos = null;

    /**
     * Replaced on every connect; closing the old socket is what ends the previous reader thread.
     */
    private Socket socket;
    /**
     * Reader thread running doThread. connect joins it after closing its socket, so the old reader
     * has finished before new streams are made.
     */
    private Thread thread = null;
    private Boolean isContect = false;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Carries UI requests into sendMsg; it is registered in onCreate and unregistered in
     * onDestroy.
     */
    public ImSocketReceiver imReceiver;

    /**
     * Reads the same extras as onStartCommand and starts a connect in the background, because
     * connect can block for up to a minute in SocketStart. The binder is returned at once without
     * waiting for the connection. A bind that follows a start connects again, and that second
     * connect replaces the first socket.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.d(TAG, "onBind: ");

        if (intent != null) {
            roomId = intent.getStringExtra("roomId");
            HOST = intent.getStringExtra("HOST");
            PORT = intent.getStringExtra("PORT");
            master = intent.getStringExtra("master");

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isBlank(HOST)
                        && !CommonUtil.isBlank(PORT)
                        && !CommonUtil.isBlank(master)) {
                    connect();
                }
            }
        }).start();
        return myBinder;
    }

    /**
     * Registers the receiver for the send, leave and like actions before any command or bind
     * arrives. Until a socket exists, sendMsg returns false for these requests.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate: ");

        //初始化广播
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        imReceiver = new ImSocketReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.CHAT_SEND_MESSAGE);
        filter.addAction(Constants.USER_OUT_ROOM);
        filter.addAction(Constants.USER_LIKE);
        localBroadcastManager.registerReceiver(imReceiver, filter);

    }

    /**
     * Bound to the looper of the thread that creates the service. Reconnects queued from any
     * thread land here, and connect itself runs on a new thread because it does blocking socket
     * I/O. Since connect removes pending CONNECT_SERVIE_ACTION messages, several queued reconnects
     * collapse into the first one that fires.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONNECT_SERVIE_ACTION:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!CommonUtil.isBlank(HOST)
                                    && !CommonUtil.isBlank(PORT)
                                    && !CommonUtil.isBlank(master)) {
                                connect();
                            }
                        }
                    }).start();
                    break;
            }
        }
    };

    /**
     * START_STICKY lets the system restart the service after killing it. A restart may pass a null
     * intent; the fields then keep their current values, and the same blank check decides whether
     * to connect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        LogUtil.d(TAG, "onStartCommand: ");

        if (intent != null) {
            roomId = intent.getStringExtra("roomId");
            HOST = intent.getStringExtra("HOST");
            PORT = intent.getStringExtra("PORT");
            master = intent.getStringExtra("master");

        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isBlank(HOST)
                        && !CommonUtil.isBlank(PORT)
                        && !CommonUtil.isBlank(master)) {
                    connect();
                }
            }
        }).start();


        return Service.START_STICKY;
    }

    private MyBinder myBinder = new MyBinder();

    /**
     * Returned from onBind; getService gives in-process clients a direct reference to this service
     * instance.
     */
    public class MyBinder extends Binder {
        public LiveRoomChatService getService() {
            return LiveRoomChatService.this;

        }
    }

    /**
     * Synchronized so that connects from onBind, onStartCommand and queued reconnects run one at a
     * time. Integer.parseInt needs PORT to be decimal integer text, while callers check only that
     * it is not blank.
     */
    private synchronized void connect() {
        LogUtil.d(TAG, " connect: " + LiveRoomChatService.HOST + " " + LiveRoomChatService.PORT
                + " " + master);

        // Stopping the heartbeat first means no new heartbeat starts on the socket that is about
        // to be replaced.
        mHandler.removeCallbacks(heartBeatRunnable);
        // A new connection replaces the old one: its socket is closed, its reader has ended, and
        // the reconnects queued until now are dropped.
        if (socket != null) {
            try {
                socket.close();
                if (thread != null) {
                    thread.join();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        handler.removeMessages(CONNECT_SERVIE_ACTION);
        socket = new Socket();
        isa = new InetSocketAddress(LiveRoomChatService.HOST,
                Integer.parseInt(LiveRoomChatService.PORT));
        // On failure the streams and reader are left as they are, and a reconnect is queued.
        // Example: a timed-out attempt spends 60 s in SocketStart and then waits 60 s, so retries
        // come about every two minutes.
        if (SocketStart()) {
            if (socket.isConnected()) {
                try {
                    dis = new DataInputStream(socket.getInputStream());
                    dos = new DataOutputStream(socket.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();

                }
                // 1: 进入房间, 3: 心跳
                sendMsg(1);
                // The enter-room result is ignored; only the heartbeat result decides whether the
                // reader thread and the one-minute heartbeat start. If that write fails, neither
                // starts and this method queues no reconnect.
                boolean result = sendMsg(3);
                if (result) {
                    thread = new Thread(null, doThread, "Message");
                    thread.start();
                    mHandler.removeCallbacks(heartBeatRunnable);
                    mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    isContect = true;
                }

            }
        } else {
            LogUtil.d("LiveRoomChatService", "connect: 重新连接服务器 ");
            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);
        }

    }

    /**
     * 连接socket
     * @return 连接成功返回true
     */
    public boolean SocketStart() {
        // Uses socket and isa as connect sets them, so it must run after them; the connect timeout
        // is 60,000 ms. A socket that fails to connect is left unconnected and is not closed here.
        try {
            socket.connect(isa, 1000 * 60);
            LogUtil.d("LiveRoomChatService", "连接成功 " + socket);
            return true;

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", "连接超时 " + e.getMessage());
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", "连接失败 " + e.getMessage());
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", "连接失败 " + e.getMessage());
            return false;
        }

    }

    /**
     * Shortcut for request types that carry no text; msg is passed as null.
     */
    private boolean sendMsg(int type) {
        return sendMsg(type, null);
    }

    /**
     * 发送请求: 1 进入房间, 2 退出房间, 3 心跳, 4 发消息, 5 点赞
     */
    private boolean sendMsg(int type, String msg) {
        // Returns false for a null socket or for any write that throws. When the socket is not
        // connected, or type is outside 1 to 5, nothing is written and the method still returns
        // true, which HeartBeatThread treats as a sent heartbeat.
        if (null == socket) {
            return false;
        }
        try {

            if (socket.isConnected()) {
                if (type == 1) {
                    LogUtil.d("LiveRoomChatService", "sendMsg: 进入房间");
                    try {
                        dos.write(ContentUtils.sendInRequest(master, roomId));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "sendMsg: e type 1 " + ex.getMessage());

                        return false;
                    }

                } else if (type == 2) {
                    LogUtil.d("LiveRoomChatService", "sendMsg: 退出房间 " + master);
                    try {
                        dos.write(ContentUtils.sendOutRequest(master, roomId));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "sendMsg: e type 2 " + ex.getMessage());
                        return false;
                    }

                } else if (type == 3) {
                    LogUtil.d("LiveRoomChatService", "sendMsg: 心跳");

                    try {
                        dos.write(ContentUtils.sendConnectRequest(master, roomId));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "sendMsg: e type 3 " + ex.getMessage());
                        return false;
                    }

                } else if (type == 4) {
                    LogUtil.d("LiveRoomChatService", "sendMsg: 发消息");

                    try {
                        LogUtil.d("LiveRoomChatService", "sendMsg: ClientId " );
                        // msg is the chat text; it is null when this is reached through
                        // sendMsg(int).
                        dos.write(ContentUtils.sendChatRequest(master, roomId, msg));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "sendMsg: e type 4 " + ex.getMessage());
                        return false;
                    }

                } else if (type == 5) {
                    LogUtil.d("LiveRoomChatService", "sendMsg: 点赞");
                    try {
                        dos.write(ContentUtils.sendZanRequest(master, roomId));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "sendMsg: e type 5 " + ex.getMessage());
                        return false;
                    }

                }
                isContect = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", "sendMsg: e " + e.getMessage());
            return  false;
        }
        return true;
    }
    private Handler mainHandler =  new Handler(Looper.getMainLooper());
    /**
     * 处理返回数据
     */
    private void ReceiveMsg() {

        // The receive buffer starts at 1024 bytes and only grows, to the largest frame seen so
        // far.
        byte bs[] = new byte[1024];
        int len;
        int ping = 0;
        try {
            LogUtil.d("LiveRoomChatService", "ReceiveMsg: "+socket.isConnected());
            // Reads only after connect has set up the streams. Otherwise the method returns at
            // once, and the reader thread ends with no reconnect queued.
            if (null != socket && socket.isConnected() && null != dis) {
                DataInputStream input = dis;
                while (true) {
                    String content = null;
                    // Each frame is a 4-byte big-endian length followed by that many bytes of
                    // UTF-8 JSON. The cap is 5 × 1024 × 1024 = 5,242,880 bytes. A length of
                    // 6,000,000 throws IllegalStateException, which the last Exception catch turns
                    // into a queued reconnect and an ended reader.
                    int messageLen = input.readInt();
                    int MAX_MESSAGE_LEN = 1024 * 1024 * 5;
                    if (messageLen > MAX_MESSAGE_LEN) {
                        throw new IllegalStateException("oom");
                    }

                    // Example: a 2,000-byte frame replaces the 1,024-byte buffer with a 2,000-byte
                    // one, which later, smaller frames reuse.
                    if (bs.length < messageLen) {
                        bs = new byte[messageLen];
                    }
                    int index = 0;
                    // read may return fewer bytes than asked, so the loop continues until the
                    // whole frame is in. At end of stream the bytes read so far are decoded, and
                    // the next readInt throws EOFException, an IOException, which queues a
                    // reconnect.
                    while (index < messageLen) {
                        len = input.read(bs, index, messageLen - index);
                        if (len == -1) {
                            break;
                        }
                        index += len;
                    }
                    content = new String(bs, 0, index, "UTF-8");

                    try {
                        LogUtil.d("LiveRoomChatService", "ReceiveMsg: command " + content);

                        JSONObject jsonObject = null;
                        // A frame that is not valid JSON is skipped with continue, so the read
                        // loop stays on the same socket; a reconnect is still queued a minute
                        // later, and it replaces this socket.
                        try {
                            jsonObject = new JSONObject(content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LogUtil.d("LiveRoomChatService", "ReceiveMsg: e json "
                                    + e.getMessage());
                            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);
                            continue;
                        }

                        // getInt and getBoolean throw JSONException when type or success is
                        // missing. The outer catch then queues a reconnect, and the loop goes on
                        // to the next frame.
                        int type = jsonObject.getInt("type");

                        boolean success = jsonObject.getBoolean("success");
                        // Types match the request codes of sendMsg. Successful replies of types 1,
                        // 2, 4 and 5 become broadcasts, failed ones are only logged, and other
                        // types are ignored.
                        if (type == 1) {
                            if (success) {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 进入房间回执成功\n ");
                                ConnectResponse(jsonObject, Constants.USER_IN_ROOM);
                            } else {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 进入房间回执失败 ： ");
                            }
                        } else if (type == 2) {
                            if (success) {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 退出房间回执成功\n ");
                                ConnectResponse(jsonObject, Constants.USER_NEW_OUT_ROOM);
                            } else {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 退出房间回执失败 ： ");
                            }
                        } else if (type == 3) {
                            // Heartbeat replies are not broadcast.
                            if (success) {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 心跳\n ");
                                ping = 0;
                            } else {
                                ping += 0;
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 心跳 ： \n ping " + ping);
                            }
                            if (3 <= 0) {
                                handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);
                            }
                        } else if (type == 4) {
                            if (success) {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 新消息接受成功\n ");
                                ConnectResponse(jsonObject, Constants.CHAT_NEW_MESSAGE);
                            } else {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 新消息接受失败 ： ");
                            }
                        } else if (type == 5) {
                            if (success) {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 点赞回执成功\n ");
                                ConnectResponse(jsonObject, Constants.USER_NEW_LIKE);

                            } else {
                                LogUtil.d("LiveRoomChatService", "ReceiveMsg: 点赞回执失败 ： ");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtil.d("LiveRoomChatService", "ReceiveMsg: e json "
                                + e.getMessage());
                        handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);

                    }
                }
            }
        } catch (SocketException e) {
            // Closing the socket in connect also ends readInt here and queues a reconnect. connect
            // removes that message after it has joined this reader.
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", " ReceiveMsg: SocketException " + e.getMessage());

            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.d("LiveRoomChatService", " ReceiveMsg: IOException " + e.getMessage());
            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);

        } catch (OutOfMemoryError oom) {
            // The reconnect is queued before the error is thrown again, so a new connect still
            // runs a minute later after the reader thread dies.
            oom.printStackTrace();
            LogUtil.d("LiveRoomChatService", " ReceiveMsg: OutOfMemoryError " + oom.getMessage());
            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);

            throw new OutOfMemoryError("oom");

        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.d("LiveRoomChatService", " ReceiveMsg: Exception " + ex.getMessage());
            handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);

        }
    }
    /**
     * Copies uid, content, userName and userIcon into a local broadcast whose action is msgType.
     * optString gives an empty string for a missing key, so every extra is present.
     */
    private void ConnectResponse(JSONObject jsonObject,String msgType ) {
        Intent intent = new Intent(msgType);
        intent.putExtra("uid",jsonObject.optString("uid"));
        intent.putExtra("content",jsonObject.optString("content"));
        intent.putExtra("userName",jsonObject.optString("userName"));
        intent.putExtra("userIcon",jsonObject.optString("userIcon"));
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns the default, so no onRebind call follows a later bind. The socket stays open after
     * unbinding.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        LogUtil.d(TAG, "onUnbind: ");
        return super.onUnbind(intent);

    }

    /**
     * Tears down in order: UI requests first, then heartbeats, then streams and socket. master is
     * cleared, and the guard before each connect checks it; reconnects already queued on handler
     * are not removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy: 0");
        if (imReceiver != null){
            localBroadcastManager.unregisterReceiver(imReceiver);
        }

        master = null;
        mHandler.removeMessages(0);
        mHandler.removeCallbacks(heartBeatRunnable);
        if (socket != null) {
            try {
                LogUtil.d(TAG, "onDestroy: 1");
                // Shutting down input first makes the blocked readInt in ReceiveMsg end with an
                // exception, so the reader thread leaves its loop. A socket whose last connect
                // failed has no streams to shut and is only closed.
                if (socket.isConnected()) {
                    socket.shutdownInput();
                    socket.shutdownOutput();

                    dis.close();
                    dos.close();
                }
                socket.close();
                LogUtil.d(TAG, "onDestroy: " + socket.isConnected());
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Dropping doThread affects only readers started later; a running reader thread keeps its
        // own reference.
        doThread = null;
        LogUtil.d(TAG, "onDestroy: 2");

    }



    /**
     * Runs heartBeatRunnable on the looper of the thread that creates the service. The runnable
     * only spawns a thread, because the heartbeat write is socket I/O.
     */
    private Handler mHandler = new Handler();
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            HeartBeatThread thread = new HeartBeatThread();
            thread.start();
        }
    };

    /**
     * Sends one heartbeat. On success it schedules the next one a minute later. On failure it
     * stops the cycle and queues a reconnect, and that connect restarts heartbeats once it
     * succeeds.
     */
    public class HeartBeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            boolean result =  sendMsg(3);
            if (result) {

                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                LogUtil.d(TAG, "run: 发送心跳成功");
            } else {
                mHandler.removeCallbacks(heartBeatRunnable);
                handler.sendEmptyMessageDelayed(CONNECT_SERVIE_ACTION, HEART_BEAT_RATE);
                LogUtil.d(TAG, "run: 发送心跳失败");

            }

        }
    }


    /**
     * LocalBroadcastManager delivers on the main thread, so each request is written from a new
     * thread. A chat request needs extras; its content string, null when absent, becomes the
     * message text.
     */
    private class  ImSocketReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent){
                String action = intent.getAction();
                LogUtil.d(TAG, "onReceive: action "+action);
                if (action.equals(Constants.CHAT_SEND_MESSAGE)){
                    Bundle bundle = intent.getExtras();
                    if (null != bundle){
                        final String content = bundle.getString("content");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean result = sendMsg(4,content);
                                if (result){
                                    LogUtil.d(TAG, "run: 发送消息成功");
                                }else {
                                    LogUtil.d(TAG, "run: 发送消息失败");
                                }
                            }
                        }).start();

                    }
                }else if (action.equals(Constants.USER_OUT_ROOM)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMsg(2);
                        }
                    }).start();

                }else if (action.equals(Constants.USER_LIKE)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMsg(5);
                        }
                    }).start();

                }else if (action.equals(Constants.USER_SENT_MESSAGE)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sendMsg(4);
                        }
                    });
                }
            }
        }
    }

    /**
     * Body of the reader thread that connect starts; it blocks in ReceiveMsg until the socket
     * fails or is closed.
     */
    private Runnable doThread = new Runnable() {
        @Override
        public void run() {

            LogUtil.d(TAG, "run: running! ");
            ReceiveMsg();

        }
    };
}
