/*
 * Plays a live room's stream and shows its chat, talking to LiveRoomChatService only through local
 * broadcasts while the activity keeps the service bound. Incoming chat, like, join and leave
 * events arrive as broadcasts and each becomes one line in the list adapter; the Send and Like
 * buttons broadcast the user's own actions back. Leaving takes two steps: Back sends a leave
 * request, and the activity finishes when the server's leave event for this same uid comes back.
 * Registration and binding happen in onCreate and are undone in onDestroy.
 */
package com.welvorio.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.welvorio.Constants;
import com.welvorio.R;
import com.welvorio.service.LiveRoomChatService;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.GlideLoader;

/**
 * The live room: plays the room's url and shows its chat, which goes through LiveRoomChatService,
 * bound for as long as the room is open.
 */
public class LiveChatRoomActivity extends Activity {

    /**
     * Starts playing the "url" extra as soon as it is prepared; onDestroy stops and destroys it.
     */
    private AliVcMediaPlayer mPlayer;
    private ArrayAdapter<String> adapter;
    private EditText input;
    private LocalBroadcastManager localBroadcastManager;
    private String uid;
    /**
     * Set once the server echoes a join for this activity's own uid; it gates the two-step leave
     * in onBackPressed.
     */
    private boolean entered;
    /**
     * Set by the first Back after entering, so that the echo of this user's leave finishes the
     * activity.
     */
    private boolean leaving;

    /**
     * Both callbacks are empty because nothing is called on the binder; the binding keeps the
     * service alive and hands it the room extras.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String user = intent.getStringExtra("uid");
            // Blank covers null, empty and white-space-only names; in each case the sender's uid
            // is shown instead.
            String name = CommonUtil.isBlank(intent.getStringExtra("userName")) ? user : intent.getStringExtra("userName");
            if (Constants.CHAT_NEW_MESSAGE.equals(action)) {
                adapter.add(name + ": " + intent.getStringExtra("content"));
            } else if (Constants.USER_NEW_LIKE.equals(action)) {
                adapter.add(getString(R.string.live_new_like, name));
            } else if (Constants.USER_IN_ROOM.equals(action)) {
                // The OR keeps entered true once set: after our own join echo it is true, and a
                // later join by someone else gives true | false = true.
                entered |= uid.equals(user);
                adapter.add(getString(R.string.live_in_room, name));
            } else {
                adapter.add(getString(R.string.live_out_room, name));
                // the server has our leave: the service's socket may close now
                if (leaving && uid.equals(user)) {
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_chat_room);
        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.teacherName)).setText(intent.getStringExtra("teacherName"));
        ((TextView) findViewById(R.id.desc)).setText(intent.getStringExtra("desc"));
        GlideLoader.LoderLoadImage(this, intent.getStringExtra("teacherIcon"), (ImageView) findViewById(R.id.teacherIcon));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chatList)).setAdapter(adapter);
        input = findViewById(R.id.input);

        mPlayer = new AliVcMediaPlayer(this, (SurfaceView) findViewById(R.id.surfaceView));
        mPlayer.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                mPlayer.play();
            }
        });
        mPlayer.prepareToPlay(intent.getStringExtra("url"));

        // The receiver is registered before the service is bound, because local broadcasts reach
        // only receivers already registered and an early event would otherwise be lost.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.USER_IN_ROOM);
        filter.addAction(Constants.USER_NEW_OUT_ROOM);
        filter.addAction(Constants.CHAT_NEW_MESSAGE);
        filter.addAction(Constants.USER_NEW_LIKE);
        localBroadcastManager.registerReceiver(receiver, filter);

        Intent service = new Intent(this, LiveRoomChatService.class);
        service.putExtra("roomId", intent.getStringExtra("roomId"));
        // The extras are renamed for the service: "host" goes out as "HOST", "port" as "PORT", and
        // this user's uid as "master".
        service.putExtra("HOST", intent.getStringExtra("host"));
        service.putExtra("PORT", intent.getStringExtra("port"));
        service.putExtra("master", uid);
        bindService(service, connection, Context.BIND_AUTO_CREATE);

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBlank goes through toString, so a message of only spaces is not sent.
                if (!CommonUtil.isBlank(input.getText())) {
                    Intent message = new Intent(Constants.CHAT_SEND_MESSAGE);
                    message.putExtra("content", input.getText().toString());
                    localBroadcastManager.sendBroadcast(message);
                    input.setText("");
                }
            }
        });
        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localBroadcastManager.sendBroadcast(new Intent(Constants.USER_LIKE));
            }
        });
    }

    /**
     * The service writes the leave on its own thread, so the room closes only once the server
     * echoes it back; a second Back, or Back before entering, closes at once.
     */
    @Override
    public void onBackPressed() {
        // Not yet entered: Back closes at once. Entered and not leaving: Back sends the leave and
        // stays. Already leaving: the second Back closes.
        if (entered && !leaving) {
            leaving = true;
            localBroadcastManager.sendBroadcast(new Intent(Constants.USER_OUT_ROOM));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the receiver registration and the binding from onCreate; with BIND_AUTO_CREATE
        // the service may stop once no client is bound.
        localBroadcastManager.unregisterReceiver(receiver);
        unbindService(connection);
        mPlayer.stop();
        mPlayer.destroy();
        super.onDestroy();
    }
}
