/*
 * Robolectric tests for the page's video features: an in-page overlay opened with openVideoPlay,
 * reported through paseVideo and closeVideo, paused and resumed on network changes, and a separate
 * player screen started by videoBrowser. setUp writes a local file and registers a 60000 ms
 * duration for its path with the shadow metadata retriever. This gives the seek bar and time
 * labels a known length. open drives the page until the overlay is playing and stores its seek bar
 * in bar for later checks. Each expected position is the start time of 5 s plus the seconds the
 * test idled the main looper.
 */
package com.welvorio;

import static com.welvorio.TestSupport.access;
import static com.welvorio.TestSupport.await;
import static com.welvorio.TestSupport.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvorio.activity.AliVideoPlayActivity;
import com.welvorio.utils.CommonUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class VideoJobsTest {

    /**
     * The page module under test, built fresh for each test by TestSupport.page().
     */
    private WebPageModule page;
    /**
     * Path of the local file used as the url; the duration is registered under this same path, so
     * tests that pass another url get no 60 s length from it.
     */
    private String video;
    /**
     * The overlay's seek bar; it is set only by open, so shown works only after open.
     */
    private SeekBar bar;

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.mp4");
        // The bytes are zero filler; the duration the tests rely on comes from the metadata
        // registered next.
        Files.write(file.toPath(), new byte[2000]);
        video = file.getPath();
        // The key is the DataSource built from the path. The 60000 ms value is what later appears
        // as bar max 60000 and total label "01:00".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        page = TestSupport.page();
    }

    /** Opens the overlay on url at againTime 5 s; the thumbnail shows until the first frame; half a second on. */
    private void open(String url) throws Exception {
        // The place is in dp (10, 20, 160, 90), matching what assertPlace checks. vid 3 and
        // againTime 5 come back later in closeVIdeoListen events.
        TestSupport.accessPending(page, "{name: 'openVideoPlay', extra: {param: {x: 10, y: 20, width: 160, height: 90,"
                + " url: '" + url + "', time: 60, againTime: 5, vid: 3}}}");
        View thumbnails = page.findViewById(R.id.thumbnails);
        // The thumbnail must be visible at once, before any frame; the await below then waits for
        // it to go.
        assertEquals(View.VISIBLE, thumbnails.getVisibility());
        await(() -> thumbnails.getVisibility() == View.GONE);
        bar = page.findViewById(R.id.progress);
        // Moves the main looper clock 500 ms further before callers start asserting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The seek bar's position after that many seconds. */
    private int shown(int seconds) {
        idleFor(seconds);
        return bar.getProgress();
    }

    private void assertPlace(int x, int y, int width, int height) {
        RelativeLayout.LayoutParams place = (RelativeLayout.LayoutParams) page.findViewById(R.id.videoContainer).getLayoutParams();
        assertEquals(CommonUtil.dip2px(page, x), place.leftMargin);
        assertEquals(CommonUtil.dip2px(page, y), place.topMargin);
        assertEquals(CommonUtil.dip2px(page, width), place.width);
        assertEquals(CommonUtil.dip2px(page, height), place.height);
    }

    @Test
    public void openVideoPlayPlaysFromAgainTimeAndFollowsThePosition() throws Exception {
        open(video);
        assertPlace(10, 20, 160, 90);
        // 50 ms tolerance around the againTime of 5 s.
        assertEquals(5000, bar.getProgress(), 50);
        assertEquals(60000, bar.getMax());
        assertEquals("00:05", text(R.id.currentPosition));
        assertEquals("01:00", text(R.id.totalDuration));
        // One idled second moves the bar from about 5000 to about 6000 and the label to "00:06".
        assertEquals(6000, shown(1), 50);
        assertEquals("00:06", text(R.id.currentPosition));
        // Destroys the page, then idles a second so main-looper work queued after destruction
        // still runs inside this test.
        page.onDestroy();
        idleFor(1);
    }

    @Test
    public void playViewFullscreenAndBackControlTheOverlay() throws Exception {
        open(video);
        View play = page.findViewById(R.id.playView);
        // The first click pauses: the position after one more second equals the one after two
        // more.
        play.performClick();
        int paused = shown(1);
        assertEquals(paused, shown(2));
        play.performClick();
        // A second click resumes, so the bar moves again.
        assertTrue(shown(1) > paused);
        // Idling 60 s runs past the end, and progress then equals the max of 60000 exactly.
        assertEquals(60000, shown(60));
        // A click at the end starts again from againTime: progress drops below 6000 and settles
        // near 5000.
        play.performClick();
        await(() -> bar.getProgress() < 6000);
        assertEquals(5000, bar.getProgress(), 50);

        page.findViewById(R.id.fullscreen).performClick();
        // Fullscreen asks for landscape and moves the container to 0,0 with the size assertPlace
        // derives from CommonUtil's screen width and height.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertPlace(0, 0, CommonUtil.getScreenWidth(page), CommonUtil.getScreenHeight(page));
        // The first back leaves fullscreen, restoring portrait and the dp place given to
        // openVideoPlay.
        page.findViewById(R.id.back).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertPlace(10, 20, 160, 90);
        // The second back closes the overlay: a type 1 event is sent and the container leaves the
        // view tree.
        page.findViewById(R.id.back).performClick();
        assertEquals(1, event(page, "closeVIdeoListen").getInt("type"));
        assertNull(page.findViewById(R.id.videoContainer));
    }

    @Test
    public void paseVideoAndCloseVideoTellThePosition() throws Exception {
        open(video);
        // Two idled seconds after open give 5 + 2 = 7, reported as againTime with type 2 and the
        // vid 3 from open.
        idleFor(2);
        access(page, "{name: 'paseVideo', extra: {}}");
        JSONObject sent = event(page, "closeVIdeoListen");
        assertEquals(2, sent.getInt("type"));
        assertEquals(3, sent.getInt("vid"));
        assertEquals(7, sent.getInt("againTime"));
        // One more second gives 8. closeVideo reports it, and the test waits because that event
        // may arrive after the call returns.
        idleFor(1);
        access(page, "{name: 'closeVideo', extra: {}}");
        await(() -> event(page, "closeVIdeoListen").getInt("againTime") == 8);
        assertNull(page.findViewById(R.id.videoContainer));
    }

    /**
     * A negative type means no active network; otherwise a connected network of that type is set.
     * The broadcast and idle let the page's receiver run before returning.
     */
    private void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        page.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangesWhilePlayingPauseAskAndTell() throws Exception {
        // Wifi is set before open so the overlay starts on wifi.
        network(ConnectivityManager.TYPE_WIFI);
        open("http://localhost/a.mp4");
        // Switching to mobile pauses playback: the label stays the same over two idled seconds.
        network(ConnectivityManager.TYPE_MOBILE);
        idleFor(1);
        String paused = text(R.id.currentPosition);
        idleFor(2);
        assertEquals(paused, text(R.id.currentPosition));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button on the dialog shown for the switch resumes playback.
        idleFor(2);
        assertNotEquals(paused, text(R.id.currentPosition));
        // Going back to wifi and losing the network are each reported by a toast with the matching
        // string resource.
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(page.getString(R.string.net_change_to_wifi), ShadowToast.getTextOfLatestToast());
        network(-1);
        assertEquals(page.getString(R.string.net_disconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoBrowserPlaysTheUrl() throws Exception {
        // videoBrowser starts AliVideoPlayActivity with the path in the url extra; that intent is
        // then used to build the player.
        access(page, "{name: 'videoBrowser', extra: {url: '" + video + "'}}");
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(AliVideoPlayActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(video, next.getStringExtra("url"));

        AliVideoPlayActivity player = Robolectric.buildActivity(AliVideoPlayActivity.class, next).setup().get();
        TextView playView = player.findViewById(R.id.playView);
        // The play view's label serves as its state: the test waits for the first label after
        // setup, and each click swaps it.
        await(() -> "暂停".contentEquals(playView.getText()));
        playView.performClick();
        assertEquals("播放", playView.getText().toString());
        playView.performClick();
        // After resuming and idling 60 s, past the 60 s duration, the label shows the same text as
        // when paused.
        idleFor(60);
        assertEquals("播放", playView.getText().toString());
        // Clicking at the end plays again, and the label stays the same one second later.
        playView.performClick();
        await(() -> "暂停".contentEquals(playView.getText()));
        idleFor(1);
        assertEquals("暂停", playView.getText().toString());
        // Back finishes the player screen.
        player.findViewById(R.id.back).performClick();
        assertTrue(player.isFinishing());
    }
}
