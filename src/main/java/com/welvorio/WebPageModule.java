/*
 * Hosts the app's HTML5 pages and answers their native requests. onHtml5AccessRequest picks a
 * branch by request name and starts a picker, camera, scanner, voice recorder, location fix,
 * upload, download or overlay video player; each result goes back to the page as a named event
 * through sendEventToHtml5, always from a fresh worker thread. Work done in other activities
 * returns through onActivityResult, keyed by the RESULT_ codes, which double as permission request
 * codes so onRequestPermissionsResult can resume a flow that had to ask first. Fields carry state
 * between these steps: crop, outputImage and mediaIntent for picking, list and progress for a
 * batch upload, the STS strings for video upload, and geometry, position and seek flags for the
 * player.
 */
package com.welvorio;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.vod.upload.VODSVideoUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClient;
import com.alibaba.sdk.android.vod.upload.VODSVideoUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;
import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.VcPlayerLog;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.dorrobex.CommonScanActivity;
import com.dorrobex.code.utils.Constant;
import com.cjt2325.cameralibrary.CameraActivity;
import com.misarex.callbacks.StringCallback;
import com.misarex.utils.OkHttpUtils;
import com.welvorio.activity.AliVideoPlayActivity;
import com.welvorio.activity.ClipPictureActivity;
import com.welvorio.activity.LiveChatRoomActivity;
import com.welvorio.activity.WebGalleryActivity;
import com.welvorio.activity.WebMediaActivity;
import com.welvorio.activity.WebPassWordManagerActivity;
import com.welvorio.image.ImageModel;
import com.welvorio.manager.LoadingManager;
import com.welvorio.utils.CommonUtil;
import com.welvorio.utils.FileSizeUtil;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.GlideLoader;
import com.welvorio.utils.LogUtil;
import com.welvorio.utils.MsgCache;
import com.welvorio.utils.NetWatchdog;
import com.welvorio.utils.PermissionUtils;
import com.welvorio.utils.SharedPreferencesUtils;
import com.welvorio.utils.ToastUtils;
import com.welvorio.view.ProgressView;
import com.welvorio.view.VoiceRecorderView;
import com.uzmap.pkg.openapi.ExternalActivity;
import com.uzmap.pkg.openapi.WebViewProvider;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.tls.OkHostnameVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the AMap location source and location listener, so the map it builds on demand
 * calls activate and deactivate here, and location fixes arrive in onLocationChanged.
 */
public class WebPageModule extends ExternalActivity implements LocationSource, AMapLocationListener {
    private static final String TAG = "WebPageModule";
    /**
     * Message codes for the recording handler: WHAT_START begins a recording and schedules
     * WHAT_STOP, which ends it.
     */
    private static final int WHAT_START = 1;
    private static final int WHAT_STOP = 2;
    private static final int WHAT_TIME = 3;

    /**
     * Request codes shared by startActivityForResult and, for gallery, camera and media, by
     * permission requests, so both callbacks can tell which flow to resume.
     */
    private static final int RESULT_GALLERY = 100;
    private static final int RESULT_CAMERA = 200;
    private static final int RESULT_CROP = 300;
    private static final int RESULT_SCAN = 400;
    private static final int RESULT_MEDIA = 500;
    private static final int RESULT_WXCAMERA = 600;
    private static final int RESULT_PASSWORD = 700;

    /**
     * Opens a new page activity; an empty or null url adds no startUrl extra.
     */
    public static void startWebPage(Context context, String url) {
        Log.d(TAG, "startWebPage: ");
        Intent intent = new Intent(context, WebPageModule.class);
        if (!TextUtils.isEmpty(url))
            intent.putExtra("startUrl", url);
        context.startActivity(intent);
    }

    private View voiceContentView;
    private VoiceRecorderView voiceRecorderView;
    private View videoContainer;
    private TextView positionTxt, durationTxt;
    private SeekBar progressBar;
    private View videoContentView, playView, back, fullscreen;
    private ImageView videoPlay;
    private ImageView thumbnails;
    private SurfaceView mSurfaceView;
    /**
     * Player geometry in dp plus timing from setPlaySource: time is the length in seconds shown
     * before playback reports its own, againTime is the start offset in seconds, and vid is echoed
     * back to the page when playback closes.
     */
    private int x, y, width, height, time, againTime, vid;

    private String mUrl;
    private AliVcMediaPlayer mPlayer;
    /**
     * Batch upload state shared by the callbacks of uploadFiles: progress counts finished files
     * and list holds each file's path until its upload result replaces it.
     */
    private int progress = 0;
    private List<String> list;
    private MediaPlayer mediaPlayer = null;
    private MediaRecorder mediaRecorder = null;
    private boolean isRecording = false;
    private String curSoundPath = "";

    /**
     * Bound to the main thread's looper, since the activity builds its fields there, so recording
     * starts and stops run on the UI thread in queue order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START: {
                    int minTime = msg.arg1;
                    int maxTime = msg.arg2;
                    // The stop is queued before recording starts, so the recording ends after
                    // maxTime seconds; for example maxTime 30 gives 30000 ms, and maxTime 0 stops
                    // it right after this message.
                    handler.sendEmptyMessageDelayed(WHAT_STOP, maxTime * 1000);
                    startRecordSound();
                    break;
                }
                case WHAT_STOP: {
                    stopRecordSound();
                    break;
                }

            }
        }
    };
    private ProgressView progressView;
    /**
     * Synchronized because DownloadWidget adds and removes its URL from worker threads.
     */
    private List<String> downloadTask = Collections.synchronizedList(new ArrayList<String>());
    private DownloadBroadcast mDownloadBroadcast;
    /**
     * Set by PhotoAlertDialog and read when a gallery or camera result returns: 0 uploads the
     * image as is, any other value opens the square cropper first.
     */
    private int crop = 0;
    /**
     * Kept so the media picker can be started from onRequestPermissionsResult once storage access
     * is granted.
     */
    private Intent mediaIntent;
    /**
     * Target file handed to the camera; the RESULT_CAMERA branch reads it because the camera
     * writes there and returns no path in its result.
     */
    private File outputImage;
    /**
     * Each message refreshes the progress UI, and showVideoProgressInfo posts the next one a
     * second later, so this handler drives a repeating one-second loop until stopUpdateTimer
     * removes the pending tick.
     */
    private Handler progressUpdateTimer = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showVideoProgressInfo();
        }
    };
    /**
     * Used only to fetch upload credentials in getVodUploadInfo.
     */
    private OkHttpClient client;
    /**
     * Temporary upload credentials filled by getVodUploadInfo and read by startVodsVideoUpload or
     * passed to refreshSTSToken; returnUrl is the prefix that builds the playable video URL.
     */
    private String accessKeyId  = "";
    private String accessKeySecret = "";
    private String securityToken = "";
    private String expriedTime = "";
    private String returnUrl = "";
    private VODSVideoUploadClient vodsVideoUploadClient;
    private String videoThumbnailPath;
    private String requestID = null;
    /**
     * While true the progress UI is left alone so a user seek isn't overwritten by stale
     * positions; cleared on seek completion or when a frame is reported.
     */
    private boolean inSeek = false;
    /**
     * Set when playback ends; a seek after that leaves inSeek false so the progress loop keeps
     * redrawing.
     */
    private boolean isCompleted = false;
    private NetWatchdog netWatchdog;
    /**
     * Playback position in whole seconds, updated by each progress tick and sent to the page as
     * againTime when playback closes or pauses.
     */
    private int curPosition;
    /**
     * Held so a second network change doesn't stack another dialog while one is showing.
     */
    private AlertDialog netChangeDialog = null;

    /**
     * 声明AMapLocationClient类对象
     */
    private AMapLocationClient mlocationClient;
    /**
     * 声明AMapLocationClientOption对象
     */
    private AMapLocationClientOption mLocationOption;
    /**
     * Non-null only between activate and deactivate; onLocationChanged reports nothing outside
     * that window.
     */
    private OnLocationChangedListener mListener;
    /**
     * Built once on the first location request and reused for later ones.
     */
    private AMap mAMap;

    /**
     * Sets up objects used across the whole activity life: the recording overlay view, the HTTP
     * client for credential requests, the video upload client, which onResume, onPause and
     * onDestroy drive, and the upload progress dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        voiceContentView = getLayoutInflater().inflate(R.layout.view_voice_play, null);
        // The verifier delegates every check to OkHttp's standard hostname verifier.
        client = (new OkHttpClient.Builder()).hostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return OkHostnameVerifier.INSTANCE.verify(hostname, session);
            }
        })
                .build();
        vodsVideoUploadClient = new VODSVideoUploadClientImpl(getApplicationContext());
        vodsVideoUploadClient.init();
        progressView = new ProgressView(this, R.style.ProgressDialogTheme);
    }

    /**
     * Sends the page the video id and the last position in seconds with a type code: 1 when closed
     * from the back button or key, 2 when replaced, closed by the page, or paused by the page.
     */
    private void sendVideoTimeToHtml5(final int type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject extra = new JSONObject();
                    extra.put("type", type);
                    extra.put("vid", vid);
                    extra.put("againTime", curPosition);
                    sendEventToHtml5("closeVIdeoListen", extra);
                    LogUtil.d(TAG, "run: closeVIdeoListen " + extra.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Dispatches a page request by its name; the optional extra object carries the arguments.
     * Unknown names do nothing, and the method reports every request as handled by returning true.
     */
    @Override
    protected boolean onHtml5AccessRequest(final WebViewProvider provider, UZModuleContext moduleContext) {
        String name = moduleContext.optString("name");
        Log.e(TAG, "onHtml5AccessRequest: name " + name);
        JSONObject extra = moduleContext.optJSONObject("extra");
        // 登录参数中含有token,不写入日志
        if (!CommonUtil.isBlank(extra) && !"login".equals(name)) {
            Log.e(TAG, "onHtml5AccessRequest: extra " + extra.toString());
        }
        // Saves the login data; later uploads read uploadImgUrl from it, and video upload reads
        // domain and id to build its credential request.
        if (name.equals("login")) {//user_info存入本地
            String token = extra.optString("token");
            String id = extra.optString("id");
            String chatid = extra.optString("chatid");
            String noticeId = extra.optString("noticeId");
            String icon = extra.optString("icon");
            String chatServerUrl = extra.optString("chatServerUrl");
            String chatPort = extra.optString("chatPort");
            String pushServerUrl = extra.optString("pushServerUrl");
            String pushPort = extra.optString("pushPort");
            String uploadImgUrl = extra.optString("uploadImgUrl");
            String domain = extra.optString("domain");
            String userName = extra.optString("name");
            UserInfo userInfo = new UserInfo();
            userInfo.setToken(token);
            userInfo.setId(id);
            userInfo.setChatid(chatid);
            userInfo.setNoticeId(noticeId);
            userInfo.setIcon(icon);
            userInfo.setHOST(chatServerUrl);
            userInfo.setChatPort(chatPort);
            userInfo.setPushServerUrl(pushServerUrl);
            userInfo.setTzPoint(pushPort);
            userInfo.setUploadImgUrl(uploadImgUrl);
            userInfo.setDomain(domain);
            userInfo.setName(userName);
            setUserInfo(userInfo);
        } else if ("openVideoPlay".equals(name)) {
            JSONObject param = extra.optJSONObject("param");
            // Geometry and URL must be stored before showVideoView, whose UI-thread task reads
            // them to place the container and start playback.
            setPlaySource(param);
            showVideoView();
        } else if ("paseVideo".equals(name)) {
            sendVideoTimeToHtml5(2);
        } else if ("closeVideo".equals(name)) {
            removeVideoView(2);
        } else if (name.equals("openAlbum")) {
            int crop = extra.optInt("crop");
            PhotoAlertDialog(crop);
        } else if ("appVersions".equals(name)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject extra = new JSONObject();
                        // The half-second wait delays the reply event after the request; the
                        // version name comes from the installed package info.
                        Thread.sleep(500);
                        extra.put("Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        sendEventToHtml5("aVersions", extra);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }

            }).start();
        } else if (name.equals("hotUpdate")) {
            // Same extra object as above, read again from the module context; the zip is fetched
            // and unpacked on its own thread.
            JSONObject object = moduleContext.optJSONObject("extra");
            String url = object.optString("url");
            new Thread(new DownloadWidget(url)).start();
        } else if (name.equals("DownloadNewVersion")) {
            String url = extra.optString("url");
            downLoadApk(getApplication(), url);
        } else if (name.equals("scanning")) {
            Intent intent = new Intent(this, CommonScanActivity.class);
            intent.putExtra(Constant.REQUEST_SCAN_MODE, Constant.REQUEST_SCAN_MODE_ALL_MODE);
            // The scanner's text comes back as RESULT_SCAN and is sent to the page as the url of
            // scanningListener.
            startActivityForResult(intent, RESULT_SCAN);
        } else if (name.equals("uploadImgs")) {
            JSONArray files = extra.optJSONArray("files");
            // Each array entry is a local file path; the page later gets one URL per entry, in the
            // same order.
            uploadFiles(files);
        } else if (name.equals("uploadVideo")) {
            try {
                String cover = extra.optString("cover");
                String video = extra.optString("video");
                // Type 1 makes the credential request start the upload once credentials arrive.
                getVodUploadInfo("1", cover, video);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (name.equals("openMedia")) {
            // Offers two choices: item 0 opens the media picker with the page's limit and type,
            // item 1 opens the camera activity; both results go back to the page through
            // openMediaListener or the video upload.
            final int maxstr = extra.optInt("maxstr");
            final String type = extra.optString("type");
            android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
            dialog.setTitle("");
            dialog.setItems(R.array.media_list_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            Intent intent = new Intent(WebPageModule.this, WebMediaActivity.class);
                            intent.putExtra("maxstr", maxstr);
                            intent.putExtra("type", type);
                            // Stored before the permission check so onRequestPermissionsResult can
                            // start it if a permission prompt is needed first.
                            mediaIntent = intent;
                            if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_MEDIA)) {
                                startActivityForResult(intent, RESULT_MEDIA);
                            }
                        }
                        break;
                        case 1: {
                            // Camera result returns as RESULT_WXCAMERA, where its type extra picks
                            // photo reporting or video upload.
                            CameraActivity.startCameraActivity(WebPageModule.this, 0, 0, "#44bf19", 0x101, RESULT_WXCAMERA);
                        }
                        break;
                    }
                }
            });
            dialog.show();
        } else if (name.equals("recordVideo")) {
            int type = extra.optInt("type");
            int minTime = extra.optInt("minTime");
            int maxTime = extra.optInt("maxTime");
            // Passes the page's minimum and maximum recording times to the camera activity; the
            // result comes back as RESULT_WXCAMERA.
            CameraActivity.startCameraActivity(this, minTime, maxTime, "#44bf19", 0x102, RESULT_WXCAMERA);
        } else if (name.equals("photoBrowser")) {
            String placeholderImg = extra.optString("placeholderImg");
            JSONArray thumbnails = extra.optJSONArray("thumbnails");
            JSONArray imgs = extra.optJSONArray("imgs");
            JSONArray orgImgs = extra.optJSONArray("orgImgs");
            int activeIndex = extra.optInt("activeIndex");
            // Only imgs is used; an empty array opens nothing.
            if (imgs.length() > 0) {
                List<ImageModel> imgList = new ArrayList<>();
                for (int i = 0; i < imgs.length(); i++) {
                    ImageModel imageModel = new ImageModel.Builder().path(imgs.optString(i)).build();
                    imgList.add(imageModel);
                }
                Intent intent = new Intent(this, WebGalleryActivity.class);
                Bundle bundle = new Bundle();
                // The whole image list is placed as the single element of the bundled list under
                // data, alongside the index to show first.
                ArrayList mlist = new ArrayList();
                mlist.add(imgList);
                bundle.putParcelableArrayList("data", mlist);
                bundle.putInt("activeIndex", activeIndex);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } else if (name.equals("videoBrowser")) {
            int tag = extra.optInt("crop");
            String url = extra.optString("url");
            Intent intent = new Intent(this, AliVideoPlayActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        } else if (name.equals("passwordPage")) {
            Intent intent = new Intent(this, WebPassWordManagerActivity.class);
            startActivityForResult(intent, RESULT_PASSWORD);
        } else if (name.equals("recordSound")) {
            int minTime = extra.optInt("minTime");
            int maxTime = extra.optInt("maxTime");
            // Min and max times travel in arg1 and arg2; the handler uses arg2 to schedule the
            // automatic stop.
            Message message = handler.obtainMessage();
            message.what = WHAT_START;
            message.arg1 = minTime;
            message.arg2 = maxTime;
            handler.sendMessage(message);
        } else if (name.equals("locationInfo")) {
            // A single location fix follows, reported through locationInfoListener.
            initLocation();
        } else if (name.equals("openWin")) {
            String winName = extra.optString("name");
            // Only the liveRoom window is handled; its param fields are copied one-for-one into
            // the chat room intent.
            if (winName.equals("liveRoom")) {
                JSONObject paramJson = extra.optJSONObject("param");
                String roomId = paramJson.optString("roomId");
                String url = paramJson.optString("url");
                String host = paramJson.optString("host");
                String port = paramJson.optString("port");
                String uid = paramJson.optString("uid");
                String teacherName = paramJson.optString("teacherName");
                String teacherIcon = paramJson.optString("teacherIcon");
                String teacherId = paramJson.optString("teacherId");
                String title = paramJson.optString("title");
                String desc = paramJson.optString("desc");
                Intent intent = new Intent();
                intent.putExtra("roomId", roomId);
                intent.putExtra("url", url);
                intent.putExtra("host", host);
                intent.putExtra("port", port);
                intent.putExtra("uid", uid);
                intent.putExtra("teacherName", teacherName);
                intent.putExtra("teacherIcon", teacherIcon);
                intent.putExtra("teacherId", teacherId);
                intent.putExtra("title", title);
                intent.putExtra("desc", desc);
                intent.setClass(this, LiveChatRoomActivity.class);
                startActivity(intent);
            }
        } else if (name.equals("openMiniPage")) {
            final String url = extra.optString("url");
            Intent intent = new Intent(this, PluginsModule.class);
            intent.putExtra("startUrl", "file://" + url);
            startActivity(intent);
        } else if (name.equals("firstInstallation")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        JSONObject extra = new JSONObject();
                        extra.put("path", getExternalFilesDir(null) + File.separator);
                        sendEventToHtml5("getFirstInstallation", extra);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        return true;
    }

    /**
     * Resumes the flow that asked for permissions, using the request code it passed to
     * checkPermissionsAll; if any expected permission is missing, the user is sent to the app's
     * settings screen instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isAllGranted;
        switch (requestCode) {
            case RESULT_MEDIA:
            case RESULT_GALLERY: {
                isAllGranted = true;
                // Counts results against the expected permission list, so a shorter or empty
                // result array, as on a cancelled prompt, counts as denied.
                for (int i = 0; i < PermissionUtils.storage.length; i++) {
                    if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //只要有一个权限没有被授予, 则视为未全部授权
                        isAllGranted = false;
                        break;
                    }
                }
                // Media requests relaunch the stored picker intent; gallery requests build a fresh
                // image pick intent.
                if (isAllGranted && requestCode == RESULT_MEDIA) {
                    startActivityForResult(mediaIntent, RESULT_MEDIA);
                } else if (isAllGranted) {
                    //若所有权限都已授权
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_GALLERY);
                } else {
                    PermissionUtils.openAppDetails(this, "储存");
                }

            }
            break;
            case RESULT_CAMERA: {
                isAllGranted = true;
                // Only the first PermissionUtils.camera.length results are checked, with the same
                // missing-entry rule as above.
                for (int i = 0; i < PermissionUtils.camera.length; i++) {
                    if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        //只要有一个权限没有被授予, 则视为未全部授权
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    //若所有权限都已授权
                    openCamera();
                } else {
                    PermissionUtils.openAppDetails(this, "储存和相机");
                }
            }
            break;
        }
    }

    /**
     * Handles successful returns only; a cancel or any other result code is ignored, so the page
     * gets no event.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The type extra splits results: capture reports the photo and thumbnail paths as
                // one-element lists, record uploads the video with its cover.
                case RESULT_WXCAMERA: {
                    if (data != null) {
                        String type = data.getStringExtra("type");
                        if (type.equals("capture")) {
                            String picturePath = data.getStringExtra("picturePath");
                            String thumbnailPath = data.getStringExtra("thumbnailPath");
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONArray imgsArray = new JSONArray();
                                JSONArray thumbnailsArray = new JSONArray();
                                imgsArray.put(picturePath);
                                thumbnailsArray.put(thumbnailPath);
                                jsonObject.put("imgsList", imgsArray);
                                jsonObject.put("thumbnailsList", thumbnailsArray);
                                openMediaListener(jsonObject.toString());
                            } catch (JSONException e) {
                                String message = e.getMessage();
                            } catch (Exception e) {
                                String message = e.getMessage();
                            }
                        } else if (type.equals("record")) {
                            // Same upload path as the page's uploadVideo request, with credentials
                            // fetched first.
                            String coverPath = data.getStringExtra("coverPath");
                            String videoPath = data.getStringExtra("videoPath");
                            try {
                                getVodUploadInfo("1", coverPath, videoPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
                // The picker already returns JSON text, which is passed through to the page.
                case RESULT_MEDIA: {
                    if (data != null) {
                        String resultJson = data.getStringExtra("resultJson");
                        openMediaListener(resultJson);
                    }
                }
                break;
                // The cropped file's path is uploaded directly.
                case RESULT_CROP: {
                    if (data != null) {
                        String clipPicture = data.getStringExtra("clipPicture");
                        uploadAlbum(clipPicture);
                    }
                }
                break;
                case RESULT_GALLERY: {
                    if (data != null && data.getData() != null) {
                        // Turns the picked content URI into a file path by reading the MediaStore
                        // DATA column of its row, since the upload and cropper need a real file.
                        Uri uri = CommonUtil.getPictureUri(data, this);
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String path = cursor.getString(columnIndex);
                        cursor.close();
                        // crop from PhotoAlertDialog decides between direct upload and the
                        // cropper.
                        if (crop == 0) {
                            uploadAlbum(path);
                        } else {
                            startPhotoClip(path);
                        }
                    }
                }
                break;
                case RESULT_CAMERA: {
                    // The intent is not read here; the photo is already in outputImage.
                    if (crop == 0) {
                        uploadAlbum(outputImage.getPath());
                    } else {
                        startPhotoClip(outputImage.getPath());
                    }
                }
                break;
                case RESULT_SCAN: {
                    if (data != null) {
                        final String result = data.getStringExtra("result");
                        // Sending happens off the UI thread, as for every event to the page.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject();
                                    object.put("url", result);
                                    sendEventToHtml5("scanningListener", object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                break;
                case RESULT_PASSWORD: {
                    if (data != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject object = new JSONObject();
                                    // The entered number is read from the result intent inside the
                                    // worker before being sent.
                                    String number = data.getStringExtra("number");
                                    object.put("password", number);
                                    sendEventToHtml5("passwordPageListener", object);
                                    Log.d(TAG, "passwordPageListener : sent");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
                break;
            }
        }
    }


    /**
     * Parses the text into a JSON object on a worker thread and sends it; text that doesn't parse
     * is logged and nothing is sent.
     */
    private void openMediaListener(final String resultJson) {
        Log.d(TAG, "openMediaListener: resultJson " + resultJson);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendEventToHtml5("openMediaListener", new JSONObject(resultJson));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The map view is never shown; it exists only to obtain an AMap instance that drives the
     * location source callbacks.
     */
    private void initLocation() {
        if (mAMap == null) {
            MapView mMapView = new MapView(this);
            mAMap = mMapView.getMap();
        }
        // Runs on every request, so each call asks for a new single fix.
        setUpMap();
    }

    private void setUpMap() {
        // Registering this activity as the source and enabling the location layer lead the map to
        // call activate, which creates the client and options.
        mAMap.setLocationSource(this);// 设置定位监听
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        // 自定义系统定位蓝点
        mAMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // Relies on activate having already created mLocationOption and mlocationClient; the
        // option is set to a single fix and reapplied before starting.
        mLocationOption.setOnceLocation(true);
        mlocationClient.setLocationOption(mLocationOption);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用onDestroy()方法
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        mlocationClient.startLocation();
        // Zoom 16 is applied by first raising the minimum zoom and moving the camera, then the min
        // and max limits are reset.
        mAMap.setMinZoomLevel(Float.valueOf("16"));
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(Float.valueOf("16")));
        mAMap.resetMinMaxZoomPreference();
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        Log.d(TAG, "onLocationChanged: ");
        // Results are dropped once deactivate has cleared mListener.
        if (mListener != null && amapLocation != null) {
            // Error code 0 is success; the reported fields are province, city, district, POI name,
            // full address and coordinates.
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                locationInfoListener(amapLocation.getProvince(),
                        amapLocation.getCity(),
                        amapLocation.getDistrict(),
                        amapLocation.getPoiName(),
                        amapLocation.getAddress(),
                        amapLocation.getLongitude(),
                        amapLocation.getLatitude(), true);
            } else {
                // On failure the code and message are logged and the page gets empty strings,
                // coordinates 0,0 and success false.
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e(TAG, "AmapErr: " + errText);
                locationInfoListener("", "", "", "", "", 0, 0, false);
            }
        }
    }

    /**
     * Creates and starts the location client only on the first activation; later activations just
     * replace the listener.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        Log.d(TAG, "activate: ");
        mListener = onLocationChangedListener;
        // High accuracy mode is set here; setUpMap later switches the same option to a single fix.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
            // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
            mlocationClient.startLocation();
        }
    }

    /**
     * Stops and frees the client and clears it, so the next activate builds a new one.
     */
    @Override
    public void deactivate() {
        Log.d(TAG, "deactivate: ");
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Sends one location result to the page as locationInfoListener after a 50 ms wait on a worker
     * thread, with success telling real data from the failure placeholders.
     */
    private void locationInfoListener(final String province,
                                      final String city,
                                      final String district,
                                      final String addrName,
                                      final String detailAddr,
                                      final double longitude,
                                      final double latitude,
                                      final boolean state) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                    JSONObject object = new JSONObject();
                    object.put("province", province);
                    object.put("city", city);
                    object.put("district", district);
                    object.put("addrName", addrName);
                    object.put("detailAddr", detailAddr);
                    object.put("latitude", latitude);
                    object.put("longitude", longitude);
                    object.put("success", state);
                    sendEventToHtml5("locationInfoListener", object);
                    Log.d(TAG, "locationInfoListener: " + object.toString());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uploads every path in the array in parallel with one shared progress count; when the count
     * reaches the list size the dialog closes and the page gets the final list. An empty array
     * returns at once and sends nothing.
     */
    private void uploadFiles(JSONArray files) {
        if (files.length() == 0)
            return;
        // A new list and zero count for each batch; callbacks update entries by their own index,
        // so results keep the input order whatever order uploads finish in.
        list = new ArrayList<>();
        int i;
        for (i = 0; i < files.length(); i++) {
            try {
                list.add((String) files.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        progress = 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.show();
                // The message format takes the finished count and total, for example 0 of 3 at the
                // start.
                progressView.updateProgress(String.format(Constants.str_updata_wait, progress, list.size()));
            }
        });

        for (int index = 0; index < list.size(); index++) {
            final int fileIndex = index;
            // The form field is file and the name sent is the part after the last slash, so
            // /sdcard/pics/a.jpg is sent as a.jpg.
            OkHttpUtils.post()
                    .addFile("file", list.get(index).substring(list.get(index).lastIndexOf("/") + 1), new File(list.get(index)))
                    .url(getUserInfo().uploadImgUrl)
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onBefore(Request request, int id) {
                        }

                        @Override
                        public void onAfter(int id) {
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // a failed file counts as done and keeps its local path in the list
                            onResponse("{}", id);
                        }

                        @Override
                        public void onResponse(String response, int id) {
                            Log.d(TAG, "onResponse: " + response);
                            try {
                                progress++;
                                JSONObject jsonObject = new JSONObject(response);
                                // The ok value is the uploaded URL; if it is missing the entry
                                // keeps its local path, as for the empty {} object onError passes
                                // in.
                                String url = jsonObject.optString("ok", list.get(fileIndex));
                                list.set(fileIndex, url);
                                Log.d(TAG, "onResponse: " + progress);
                                progressView.updateProgress(String.format(Constants.str_updata_wait, progress, list.size()));
                                // Only the last finishing upload gets here; with 3 files, the
                                // third response raises progress to 3 and triggers the report.
                                if (progress == list.size()) {
                                    // The half-second delay lets the final count show before the
                                    // dialog closes and the URLs are sent.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (progressView != null) {
                                                        progressView.dismiss();
                                                    }
                                                }
                                            });
                                            uploadImgsListener(list);
                                        }
                                    }, 500);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void inProgress(float progress, long total, int id) {
                            super.inProgress(progress, total, id);
                        }
                    });
        }

    }

    /**
     * Sends the finished list as the urls array of uploadImgsListener; an empty list sends
     * nothing.
     */
    private void uploadImgsListener(final List<String> list) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (list.size() > 0) {
                        JSONObject object = new JSONObject();
                        JSONArray array = new JSONArray();
                        for (String s : list
                                ) {
                            array.put(s);
                        }
                        object.put("urls", array);
                        sendEventToHtml5("uploadImgsListener", object);
                        Log.d(TAG, "run: uploadImgsListener " + object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Time text helpers for the player's position and duration labels.
     */
    public static class Formatter {

        /**
         * 根据毫秒数来得到所对应的时间
         * @param ms 毫秒数
         * @return String XX:XX:XX 01:30:02
         */
        public static String formatTime(int ms) {

            String finalStr = "";
            // Rounds to the nearest second: 5430600 ms gives 5431 s, which is 1 h, 30 min, 31 s
            // and prints as 01:30:31.
            int second = (ms + 500) / 1000;
            int s = second % 60;
            int m = (second / 60) % 60;
            int h = (second / 60) / 60;
            // Hours appear only when non-zero, padded below 10, so 65000 ms prints as 01:05 and 0
            // prints as 00:00.
            if (h > 9) {
                finalStr += h;
                finalStr += ":";
            } else if (h > 0) {
                finalStr += "0";
                finalStr += h;
                finalStr += ":";
            }

            // Minutes and seconds are always two digits, with 00 when zero.
            if (m > 9) {
                finalStr += m;
                finalStr += ":";
            } else if (m > 0) {
                finalStr += "0";
                finalStr += m;
                finalStr += ":";
            } else {
                finalStr += "00";
                finalStr += ":";
            }

            if (s > 9) {
                finalStr += s;
            } else if (s > 0) {
                finalStr += "0";
                finalStr += s;
            } else {
                finalStr += "00";
            }
            return finalStr;

        }

        /**
         * 根据long类型型的秒数得到 时：分：秒 ，即：01：30：02
         * @param seconds 秒数
         * @return 01：30：02
         */
        public String formatDate(long seconds) {
            String finalStr = "";
            // Treats the input as epoch seconds and reads the time of day in the default time
            // zone, so 5400 gives 01:30:00 only where that zone matches UTC; the date part is
            // dropped.
            long mills = seconds * 1000;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(mills);

            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            finalStr += (hour < 10 ? "0" + hour : hour);
            finalStr += ":";

            int minute = calendar.get(Calendar.MINUTE);
            finalStr += (minute < 10 ? "0" + minute : minute);
            finalStr += ":";

            int second = calendar.get(Calendar.SECOND);
            finalStr += (second < 10 ? "0" + second : second);

            return finalStr;
        }

    }

    /**
     * Synchronized with stopRecordSound so a start and stop can't interleave on the recorder
     * field. Any playing sound and any earlier recorder are released before a new AMR recording
     * begins.
     */
    private synchronized void startRecordSound() {
        Log.d(TAG, "startRecordSound: ");
        // The player is created on first use and released and cleared when found playing.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Source, format and encoder must be set in this order before the output file and prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        //音频输出文件的路径
        String fileName = System.currentTimeMillis() + "_AMR.amr";
        // The file is named with the current millisecond time and a fixed suffix; if the temp file
        // can't be made, recording never starts.
        File file = FileUtils.createTempFile(fileName);
        if (file != null && file.exists()) {
            curSoundPath = file.getPath();
            mediaRecorder.setOutputFile(curSoundPath);
            try {
                //准备好的录音开始
                mediaRecorder.prepare();
                mediaRecorder.start();
                // isRecording goes true before the overlay is built, since its amplitude loop runs
                // only while this flag holds.
                isRecording = true;
                initVoiceRecorderView();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the recording, uploads the file when it holds data, and removes the overlay; a call
     * with no active recorder only clears the flag.
     */
    private synchronized void stopRecordSound() {
        Log.d(TAG, "stopRecordSound: ");
        // Cleared first so the overlay's amplitude loop ends.
        isRecording = false;
        if (mediaRecorder != null) {
            try {
                // Listeners and preview are cleared before stop so no callback reaches a recorder
                // being torn down.
                mediaRecorder.setOnErrorListener(null);
                mediaRecorder.setOnInfoListener(null);
                mediaRecorder.setPreviewDisplay(null);
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // a recording too short to hold any data can't be stopped; it is dropped
                    new File(curSoundPath).delete();
                }
                // Reset then release frees the recorder whether or not stop succeeded.
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                File soundFile = new File(curSoundPath);
                double size = FileSizeUtil.getFileOrFilesSize(curSoundPath, 1);
                Log.d(TAG, "stopRecordSound: size " + size);
                // A file deleted after a failed stop, or an empty one, is not uploaded.
                if (soundFile.exists() && size > 0) {
                    uploadSound(curSoundPath);
                }
                removeVoiceRecorderView();
                // Drops the pending automatic stop, so an early stop from the back key isn't
                // followed by a second stop when the timeout arrives.
                handler.removeMessages(WHAT_STOP);
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            } catch (Exception e) {
                LogUtil.e(TAG, "Exception " + Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Attaches the full-screen recording overlay on the UI thread and starts a polling thread that
     * feeds the microphone level to it until recording stops.
     */
    public void initVoiceRecorderView() {
        //添加view的动作,一定要在UI线程中去做,否则会报,该view在创建的线程中引起的错误
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //可能为null,需要判断
                if (voiceContentView == null) {
                    voiceContentView = getLayoutInflater().inflate(R.layout.view_voice_play, null);
                }

                // Removing first keeps the view from being added while it still has a parent,
                // which addContentView would reject.
                removeVoiceRecorderView();
                addContentView(voiceContentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                voiceRecorderView = voiceContentView.findViewById(R.id.voice_recorder);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls about every 100 ms; each pass posts one level update to the UI
                        // thread.
                        while (isRecording) {
                            try {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Guards the window after stop has released and cleared
                                        // the recorder but before the loop sees the cleared flag.
                                        if (voiceRecorderView == null || mediaRecorder == null) {
                                            return;
                                        }
                                        // Maps the peak amplitude since the last call, 0 to 32767,
                                        // onto levels 0 to 6: a peak of 16384 gives 16384 * 7 /
                                        // 32768 = 3.
                                        int maxAmplitude = mediaRecorder.getMaxAmplitude() * 7 / 32768;
                                        voiceRecorderView.startRecorder(maxAmplitude);
                                    }
                                });
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

            }
        });
    }

    /**
     * Posted to the UI thread and a no-op when the overlay isn't attached, so it can be called
     * repeatedly.
     */
    private void removeVoiceRecorderView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voiceContentView != null && voiceContentView.getParent() != null) {
                    Log.d(TAG, "removeVoiceRecorderView: ");
                    ((ViewGroup) voiceContentView.getParent()).removeView(voiceContentView);
                }
            }
        });
    }

    /**
     * Uploads the recording with a loading dialog around the request and sends the returned URL to
     * the page; a failed request or a response without ok sends nothing.
     */
    private void uploadSound(String curSoundPath) {
        Log.d(TAG, "uploadSound: " + curSoundPath);
        // The name after the last slash is the timestamped file name from startRecordSound.
        String filename = curSoundPath.substring(curSoundPath.lastIndexOf("/") + 1);
        OkHttpUtils.post()
                .addFile("file", filename, new File(curSoundPath))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.d(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String url = jsonObject.getString("ok");
                            recordSoundListener(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }
                });
    }

    private void recordSoundListener(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("url", url);
                    sendEventToHtml5("recordSoundListener", object);
                    Log.d(TAG, "run: recordSoundListener " + object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Queues the APK download over Wi-Fi only and registers the completion receiver on the first
     * call; later calls reuse that receiver and the file it was built with.
     */
    public void downLoadApk(Context context, String url) {
        Uri resource = Uri.parse(url);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request requestApk = new DownloadManager.Request(resource);
        requestApk.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        String fileName = "sampleapp.apk";
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        // A file left from an earlier download is removed so the new one can take its fixed name.
        if (file.exists()) {
            file.delete();
        }
        /*设置保存的路径(这个路径要同xml中配置的外部存储器路径一致: external-path name="name" path="."/>)*/
        requestApk.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
        // This later destination call is the one the request keeps, placing the APK in the public
        // Downloads folder, the same file DownloadBroadcast installs.
        requestApk.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "sampleapp.apk");
        requestApk.setVisibleInDownloadsUi(true);//在下载管理界面中显示
        requestApk.allowScanningByMediaScanner();//表示允许MediaScanner扫描到这个文件，默认不允许。
        requestApk.setTitle("示例应用更新下载");
        requestApk.setDescription("示例应用更新下载");

        manager.enqueue(requestApk);
        // Notification and view actions are registered too, but the receiver only acts on
        // completion.
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        intentFilter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Registered once per activity; onDestroy unregisters it.
        if (mDownloadBroadcast == null){
            mDownloadBroadcast = new DownloadBroadcast(file);
            registerReceiver(mDownloadBroadcast, intentFilter);
        }
    }

    /**
     * Unpacks a downloaded widget zip into outputDirectory, records the page folder path for later
     * loads, and tells the page the update succeeded. Any failure throws before the page is
     * notified.
     */
    public boolean unWidgetZip(String fileName, String outputDirectory) throws IOException {
        File dir = new File(outputDirectory);
        String h5widgetFileName = null;
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Log.d(TAG, "unWidgetZip: widgetFile " + outputDirectory + fileName);
        // Path is a plain concatenation, so outputDirectory must end with a separator.
        InputStream inputStream = new FileInputStream(outputDirectory + fileName);
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        int count = 0;
        zipEntry = zipInputStream.getNextEntry();
        FileOutputStream fileOutputStream = null;
        // One 1 MB buffer is reused for all entries.
        byte[] buffer = new byte[1024 * 1024];
        while (zipEntry != null) {
            if (!zipEntry.isDirectory()) {
                // Every entry path is checked to stay inside the target folder before anything is
                // written.
                File file = resolveZipEntry(dir, outputDirectory, zipEntry.getName());
                file.createNewFile();
                fileOutputStream = new FileOutputStream(file);
                while ((count = zipInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, count);
                }
                fileOutputStream.close();
            } else {
                // The folder name is the text before the first slash, so an entry app/css/ records
                // app; later directory entries overwrite it.
                h5widgetFileName = zipEntry.getName();
                h5widgetFileName = h5widgetFileName.substring(0,h5widgetFileName.indexOf("/"));
                Log.d(TAG, "unWidgetZip: h5widgetFileName " + h5widgetFileName);
                File file = resolveZipEntry(dir, outputDirectory, zipEntry.getName());
                file.mkdir();
            }
            zipEntry = zipInputStream.getNextEntry();
        }
        // Reached only after all entries are written.
        hotUpdateListener(true);
        // The stored path is the widget root plus the recorded folder plus a separator.
        SharedPreferencesUtils.setDownloadWidget(FileUtils.getWidgetPath() + h5widgetFileName + File.separator);
        zipInputStream.close();
        return true;
    }

    /**
     * Resolves an entry name under outputDirectory and throws IOException if its canonical path
     * leaves dir, so names such as ../x are refused.
     */
    private static File resolveZipEntry(File dir, String outputDirectory, String entryName) throws IOException {
        File file = new File(outputDirectory + File.separator + entryName);
        String basePath = dir.getCanonicalPath();
        // The trailing separator keeps a sibling like /w/app2 from passing as inside /w/app.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
        return file;
    }

    /**
     * Sends the update status to the page as hotUpdateListener on a worker thread.
     */
    private void hotUpdateListener(final boolean status) {
        Log.d(TAG, "hotUpdateListener: status " + status);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("status", status);
                    sendEventToHtml5("hotUpdateListener", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Remembers the crop choice for when the image returns, then offers gallery or camera; each
     * choice first checks its permissions and, if a prompt is needed, continues from
     * onRequestPermissionsResult.
     */
    public void PhotoAlertDialog(int crop) {
        this.crop = crop;
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        dialog.setTitle("");
        dialog.setItems(R.array.media_list_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: {
                        if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_GALLERY)) {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(intent, RESULT_GALLERY);
                        }
                    }
                    break;
                    case 1: {
                        if (checkPermissionsAll(PermissionUtils.CAMERA, RESULT_CAMERA)) {
                            openCamera();
                        }
                    }
                    break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Creates a timestamped JPEG target, remembers it in outputImage, and starts the system camera
     * writing to it; if the file can't be made, nothing starts.
     */
    private void openCamera() {
        String fileName = System.currentTimeMillis() + "_Avatar.jpg";
        File file = FileUtils.createTempFile(fileName);
        if (file != null && file.exists()) {
            outputImage = file;
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // From Android N on, a file URI handed to another app is rejected, so a MediaStore row
            // pointing at the file supplies a content URI instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                Uri uri = getApplication().getContentResolver()
                        .insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                Uri uri = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // The result comes back as RESULT_CAMERA, which reads outputImage rather than the
            // returned intent.
            startActivityForResult(intent, RESULT_CAMERA);
        }
    }

    /**
     * Opens the cropper with a fixed 1:1 ratio; its result comes back as RESULT_CROP with the
     * cropped path.
     */
    private void startPhotoClip(String path) {
        Intent intent = new Intent(this, ClipPictureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putBoolean("fixed_ratio", true);
        bundle.putFloat("width", 1.0f);
        bundle.putFloat("height", 1.0f);
        intent.putExtras(bundle);
        startActivityForResult(intent, RESULT_CROP);
    }

    /**
     * Uploads one image with a loading dialog, shows a toast on a failed request, and sends the ok
     * URL as openAlbumListener; a response without ok sends nothing.
     */
    private void uploadAlbum(String clipPicture) {
        Log.e(TAG, "uploadAlbum: " + clipPicture);
        String filename = clipPicture.substring(clipPicture.lastIndexOf("/") + 1);
        OkHttpUtils.post()
                .addFile("file", filename, new File(clipPicture))
                .url(getUserInfo().uploadImgUrl)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onBefore(Request request, int id) {
                        LoadingManager.showLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onAfter(int id) {
                        LoadingManager.hideLoadingDialog(WebPageModule.this);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.showShort(WebPageModule.this, "上传失败");
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e(TAG, "onResponse: " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String url = jsonObject.getString("ok");
                            openAlbumListener(url);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void inProgress(float progress, long total, int id) {
                        super.inProgress(progress, total, id);
                    }
                });
    }

    private void openAlbumListener(final String url) {
        Log.e(TAG, "openAlbumListener: url " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("url", url);
                    sendEventToHtml5("openAlbumListener", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches temporary upload credentials for the logged-in user. Type 1 then starts uploading
     * the given cover and video; type 2 only refreshes the running upload's token, so its paths
     * may be null.
     */
    public void getVodUploadInfo(final String type, final String coverPath, final String videoPath) throws Exception {
        Log.d(TAG, "getVodUploadInfo: ");
        LoadingManager.showLoadingDialog(this);
        // The request goes to the login domain with the user id as the session parameter.
        Request request = new Request.Builder()
                .url(getUserInfo().getDomain() + "/storage/createSecurityToken?session=" + getUserInfo().id)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d(TAG, "onFailure: ");
                LoadingManager.hideLoadingDialog(WebPageModule.this);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // On a non-success status the body is closed and the loading dialog hidden before
                // the exception ends this callback.
                if (!response.isSuccessful()) {
                    responseBody.close();
                    LoadingManager.hideLoadingDialog(WebPageModule.this);
                    throw new IOException("Unexpected code " + response);
                } else {
                    Headers responseHeaders = response.headers();
                    int size = responseHeaders.size();
                    for (int i = 0; i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }
                    // Hidden before parsing because the upload shows its own progress dialog.
                    LoadingManager.hideLoadingDialog(WebPageModule.this);
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody.string());
                        // 响应中含有STS密钥,不写入日志
                        Log.d(TAG, "onResponse: json received");
                        // Credentials are read from the data object; when it is absent the user
                        // sees a failure toast and no upload starts.
                        JSONObject object = jsonObject.optJSONObject("data");
                        if (!CommonUtil.isBlank(object)) {
                            accessKeyId = object.optString("AccessKeyId");
                            accessKeySecret = object.optString("AccessKeySecret");
                            securityToken = object.optString("SecurityToken");
                            expriedTime = object.optString("Expiration");
                            returnUrl = object.optString("returnUrl");
                            if (type.equals("1")) {
                                startVodsVideoUpload(coverPath, videoPath);
                            } else if (type.equals("2")) {
                                // Passes the new credentials to the client already uploading, as
                                // its token-expired callback requires.
                                vodsVideoUploadClient.refreshSTSToken(accessKeyId, accessKeySecret, securityToken, expriedTime);
                            }
                        } else {
                            ToastUtils.showLong(getApplication(), "上传失败");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Starts the cover and video upload with the stored credentials and reports progress in the
     * dialog; success sends the playable video URL and cover URL to the page.
     */
    private void startVodsVideoUpload(final String coverPath, final String videoPath) {
        // Any missing credential or file stops the upload with a toast and closes the loading
        // dialog.
        if (StringUtil.isEmpty(accessKeyId) ||
                StringUtil.isEmpty(accessKeySecret) ||
                StringUtil.isEmpty(securityToken) ||
                StringUtil.isEmpty(expriedTime) ||
                !new File(videoPath).exists() ||
                !new File(coverPath).exists()) {
            ToastUtils.showLong(getApplication(), "上传失败");
            LoadingManager.hideLoadingDialog(this);
            return;
        }
        // Two retries and 15-second connect and socket timeouts.
        VodHttpClientConfig vodHttpClientConfig = new VodHttpClientConfig.Builder()
                .setMaxRetryCount(2)
                .setConnectionTimeout(15 * 1000)
                .setSocketTimeout(15 * 1000).build();
        SvideoInfo svideoInfo = new SvideoInfo();
        svideoInfo.setTitle(new File(videoPath).getName());
        svideoInfo.setDesc("");
        svideoInfo.setCateId(1);
        // Parts are 512 * 1000 = 512000 bytes; the request id is the field's current value.
        VodSessionCreateInfo vodSessionCreateInfo = new VodSessionCreateInfo.Builder()
                // 必填
                .setImagePath(coverPath)
                // 必填
                .setVideoPath(videoPath)
                .setAccessKeyId(accessKeyId)
                .setAccessKeySecret(accessKeySecret)
                .setSecurityToken(securityToken)
                .setRequestID(requestID)
                .setExpriedTime(expriedTime)
                .setIsTranscode(true)
                // 必填
                .setSvideoInfo(svideoInfo)
                .setPartSize(512 * 1000L)
                .setVodHttpClientConfig(vodHttpClientConfig)
                .build();
        // Starts the dialog at 0 of 100 because progress is reported as a percentage.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressView.show();
                progressView.updateProgress(String.format(Constants.str_updata_wait, 0, 100));
            }
        });

        final VODSVideoUploadCallback vodsVideoUploadCallback = new VODSVideoUploadCallback() {
            @Override
            public void onUploadSucceed(String videoId, String imageUrl) {
                Log.d(TAG, "onUploadSucceedvideoId: " + videoId + "  imageUrl " + imageUrl);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("video", returnUrl + videoId + ".mp4");
                    jsonObject.put("cover", imageUrl);
                    Intent intent = new Intent();
                    intent.putExtra("resultJson", jsonObject.toString());
                    uploadVideoListener(jsonObject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressView != null) {
                                progressView.dismiss();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Failure only closes the dialog; the page gets no event.
            @Override
            public void onUploadFailed(String code, String message) {
                Log.d(TAG, "onUploadFailedcode" + code + "message" + message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            progressView.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onUploadProgress(long uploadedSize, long totalSize) {
                // Percent done, for example 2560000 of 10240000 bytes gives 25.
                Log.d(TAG, "onUploadProgress" + (uploadedSize * 100) / totalSize);
                progressView.updateProgress(String.format(Constants.str_updata_wait, (uploadedSize * 100) / totalSize, 100));
            }

            @Override
            public void onSTSTokenExpried() {
                // STS Token过期，需要重新获取STSToken然后调用refreshSTSToken来重置STSToken
                Log.d(TAG, "onSTSTokenExpried");
                try {
                    // Type 2 fetches fresh credentials and hands them to refreshSTSToken without
                    // starting a new upload.
                    getVodUploadInfo("2", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUploadRetry(String code, String message) {
                // 网络不稳定导致上传失败时的重试回调，SDK内部在这个回调结束后会进行重试
                Log.d(TAG, "onUploadRetrycode" + code + "message" + message);
            }

            @Override
            public void onUploadRetryResume() {
                // 由于网络不稳定导致上传失败，SDK重试续传成功
                Log.d(TAG, "onUploadRetryResume");
            }
        };
        vodsVideoUploadClient.uploadWithVideoAndImg(vodSessionCreateInfo, vodsVideoUploadCallback);
    }

    /**
     * Sends the video and cover URLs to the page on a worker thread.
     */
    private void uploadVideoListener(final JSONObject jsonObject) {
        Log.d(TAG, "uploadVideoListener: " + jsonObject.toString());
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendEventToHtml5("uploadVideoListener", jsonObject);
            }
        }).start();
    }

    /**
     * Builds the overlay player on the UI thread: any existing overlay is removed first, the
     * container is placed at the page's dp geometry, controls are wired, and a thumbnail covers
     * the surface until the first frame.
     */
    private void showVideoView() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removal reports the old video's position with type 2 before the new one replaces
                // it.
                removeVideoView(2);
                videoContentView = getLayoutInflater().inflate(R.layout.view_video_play, null);
                addContentView(videoContentView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                videoContainer = videoContentView.findViewById(R.id.videoContainer);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
                // Page coordinates are in dp and converted to pixels for the margins and size.
                layoutParams.leftMargin = CommonUtil.dip2px(WebPageModule.this, x);
                layoutParams.topMargin = CommonUtil.dip2px(WebPageModule.this, y);
                layoutParams.width = CommonUtil.dip2px(WebPageModule.this, width);
                layoutParams.height = CommonUtil.dip2px(WebPageModule.this, height);
                videoContainer.setLayoutParams(layoutParams);
                mSurfaceView = videoContentView.findViewById(R.id.surfaceView);
                positionTxt = videoContentView.findViewById(R.id.currentPosition);
                durationTxt = videoContentView.findViewById(R.id.totalDuration);
                progressBar = videoContentView.findViewById(R.id.progress);
                playView = videoContentView.findViewById(R.id.playView);
                videoPlay = videoContentView.findViewById(R.id.videoPlay);
                thumbnails = videoContentView.findViewById(R.id.thumbnails);
                back = videoContentView.findViewById(R.id.back);
                fullscreen = videoContentView.findViewById(R.id.fullscreen);
                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // State 2 pauses, 4 resumes and 3 replays from the start; any other state
                        // ignores the tap.
                        Log.d(TAG, "onClick: getPlayerState " + mPlayer.getPlayerState());
                        // 根据播放器状态暂停、继续或重播
                        if (mPlayer.getPlayerState() == 2) {
                            pause();
                        } else if (mPlayer.getPlayerState() == 4) {
                            resume();
                        } else if (mPlayer.getPlayerState() == 3) {
                            replay();
                        }
                    }
                });
                fullscreen.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleOrientation();
                    }
                });

                // In landscape, back only returns to the small player; in portrait it closes
                // playback with type 1.
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                            //横屏切换为竖屏
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            smallScreenPlayer();
                        } else {
                            removeVideoView(1);
                        }
                    }
                });
                // A 600 by 600 thumbnail is made from the video URL and stays visible until
                // onFrameInfoListener hides it.
                videoThumbnailPath = FileUtils.createVideoThumbnail(mUrl, 600, 600);
                GlideLoader.LoderLoadImage(WebPageModule.this, videoThumbnailPath, thumbnails);
                thumbnails.setVisibility(View.VISIBLE);
                init();
            }
        });
    }

    /**
     * Resets the controls, hooks seeking and the surface, creates the player and starts preparing,
     * then starts watching network changes for this overlay.
     */
    private void init() {
        progressBar.setProgress(0);

        positionTxt.setText(Formatter.formatTime(0));
        // Until the player reports its own length, the duration label shows the page-supplied time
        // in seconds, converted to milliseconds.
        durationTxt.setText(Formatter.formatTime(time * 1000));
        videoPlay.setImageResource((R.mipmap.ic_media_pause));
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null) {
                    // The bar's maximum is the duration in milliseconds, so the bar position is a
                    // seek target in milliseconds.
                    mPlayer.seekTo(seekBar.getProgress());
                    // After completion the progress loop has stopped, so inSeek stays false and
                    // the next tick won't be held back.
                    if (isCompleted) {
                        inSeek = false;
                    } else {
                        inSeek = true;
                    }
                    Log.d(TAG, "onStopTrackingTouch , inSeek= " + inSeek);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                Log.e(TAG, "surfaceCreated ");
                if (mPlayer != null) {
                    // The surface is passed on only if the player already exists.
                    mPlayer.setVideoSurface(holder.getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                Log.e(TAG, "surfaceChanged ");
                if (mPlayer != null) {
                    mPlayer.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e(TAG, "surfaceDestroyed ");
            }
        });

        // Player must exist before start, which prepares the stored URL.
        initVodPlayer();
        start();

        // A new watchdog for each overlay; removeVideoView stops it when the overlay closes.
        netWatchdog = new NetWatchdog(this);
        netWatchdog.setNetChangeListener(new MyNetChangeListener(this));
        netWatchdog.startWatch();
    }

    /**
     * Stores the page's layout and playback values; missing keys become 0 or an empty string.
     */
    private void setPlaySource(JSONObject extra) {
        Log.d(TAG, "setPlaySource: ");
        x = extra.optInt("x");
        y = extra.optInt("y");
        width = extra.optInt("width");
        height = extra.optInt("height");
        mUrl = extra.optString("url");
        time = extra.optInt("time");
        againTime = extra.optInt("againTime");
        vid = extra.optInt("vid");
    }

    /**
     * Pauses network playback when the connection switches to mobile data and asks whether to
     * continue; files that exist locally are exempt.
     */
    private void onWifiTo4G() {
        if (mUrl != null) {
            // 如果本地播放不需要提醒。
            File f = new File(mUrl);
            if (f.exists()) {
                return;
            }
        }
        if (mPlayer.isPlaying()) {
            pause();
        }
        // At most one dialog is shown at a time.
        if (netChangeDialog == null || !netChangeDialog.isShowing()) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(getString(R.string.net_change_to_4g));
            b.setMessage(getString(R.string.net_change_to_continue));
            b.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Continuing resumes a paused player; otherwise playback restarts from the bar
                    // position.
                    if (mPlayer.getPlayerState() == 4) {
                        resume();
                    } else {
                        stop();
                        mPlayer.seekTo(progressBar.getProgress());
                        start();
                    }
                }
            });
            b.setNegativeButton(getString(R.string.no), null);
            netChangeDialog = b.create();
            netChangeDialog.show();

        }
        Toast.makeText(getApplicationContext(), R.string.net_change_to_4g, Toast.LENGTH_SHORT).show();
    }

    private void on4GToWifi() {
        Toast.makeText(getApplicationContext(), R.string.net_change_to_wifi, Toast.LENGTH_SHORT).show();
    }

    private void onNetDisconnected() {
        Toast.makeText(getApplicationContext(), R.string.net_disconnect, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds the activity weakly so the watchdog doesn't keep a destroyed activity alive; events
     * after collection are dropped.
     */
    private static class MyNetChangeListener implements NetWatchdog.NetChangeListener {

        private WeakReference<WebPageModule> activityWeakReference;

        public MyNetChangeListener(WebPageModule activity) {
            activityWeakReference = new WeakReference<WebPageModule>(activity);
        }

        @Override
        public void onWifiTo4G() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onWifiTo4G();
            }
        }

        @Override
        public void on4GToWifi() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.on4GToWifi();
            }
        }

        @Override
        public void onNetDisconnected() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onNetDisconnected();
            }
        }
    }

    /**
     * Creates the player on the overlay surface with a play cache of up to 3600 s and 300 MB under
     * external storage and no looping, and wires every player event through a weak-reference
     * listener.
     */
    private void initVodPlayer() {
        mPlayer = new AliVcMediaPlayer(this, mSurfaceView);
        String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test_save_cache";
        mPlayer.setPlayingCache(true, sdDir, 60 * 60 /*时长, s */, 300L/* 大小，MB*/);
        mPlayer.setCirclePlay(false);
        mPlayer.setPreparedListener(new MyPrepareListener(this));
        mPlayer.setPcmDataListener(new MyPcmDataListener(this));
        mPlayer.setCircleStartListener(new MyCircleStartListener(this));
        mPlayer.setFrameInfoListener(new MyFrameInfoListener(this));
        mPlayer.setErrorListener(new MyErrorListener(this));
        mPlayer.setCompletedListener(new MyCompletedListener(this));
        mPlayer.setSeekCompleteListener(new MySeekCompleteListener(this));
        mPlayer.setStoppedListener(new MyPlayerStoppedListener(this));
        mPlayer.setRefer("http://aliyun.com");

        mPlayer.enableNativeLog();
        if (mPlayer != null) {
            mPlayer.setVideoScalingMode(com.alivc.player.MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        }
    }

    /**
     * Each listener class below holds the activity weakly and forwards its single event to the
     * matching private method only while the activity is alive.
     */
    private static class MyPrepareListener implements com.alivc.player.MediaPlayer.MediaPlayerPreparedListener {
        private WeakReference<WebPageModule> activityWeakReference;

        public MyPrepareListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onPrepared() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onPrepared();
            }
        }

    }

    /**
     * Starts playback once preparation finishes and jumps to the page's start offset, for example
     * againTime 90 seeks to 90000 ms.
     */
    private void onPrepared() {
        LogUtil.d(TAG, "onPrepared: ");
        //start play
        mPlayer.play();
        videoPlay.setImageResource(R.mipmap.ic_media_play);
        mPlayer.seekTo(againTime * 1000);
    }

    private static class MyPcmDataListener implements com.alivc.player.MediaPlayer.MediaPlayerPcmDataListener {

        private WeakReference<WebPageModule> activityWeakReference;

        public MyPcmDataListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onPcmData(byte[] pcmData, int size) {

            WebPageModule activity = activityWeakReference.get();

            if (activity != null) {
                activity.onPcmData(pcmData, size);
            }

        }

    }

    private void onPcmData(byte[] vals, int len) {
    }

    private static class MyCircleStartListener implements com.alivc.player.MediaPlayer.MediaPlayerCircleStartListener {

        private WeakReference<WebPageModule> activityWeakReference;

        public MyCircleStartListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onCircleStart() {

            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onCircleStart();
            }

        }

    }

    private void onCircleStart() {
        Log.d("vod0929", "MediaPlayerCircleStartListener onCircleStart  ");
    }

    private static class MyFrameInfoListener implements com.alivc.player.MediaPlayer.MediaPlayerFrameInfoListener {

        private WeakReference<WebPageModule> activityWeakReference;

        public MyFrameInfoListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onFrameInfoListener() {

            WebPageModule activity = activityWeakReference.get();

            if (activity != null) {
                activity.onFrameInfoListener();
            }

        }
    }

    /**
     * Marks playback as showing frames: any seek is over, the thumbnail is hidden, and the
     * one-second progress loop is started.
     */
    private void onFrameInfoListener() {

        inSeek = false;

        thumbnails.setVisibility(View.GONE);
        showVideoProgressInfo();
        updateLogInfo();
    }

    /**
     * Reads timing entries from the player's debug map; each is a decimal string truncated to a
     * whole number and, except the creation time, offset by it, so create 12.7 and open 30.2 give
     * 12 and 42.
     */
    private void updateLogInfo() {

        Map<String, String> debugInfo = mPlayer.getAllDebugInfo();
        long createPts = 0;
        if (debugInfo.get("create_player") != null) {
            String create = debugInfo.get("create_player");
            createPts = (long) Double.parseDouble(create);

        }

        long openPts = 0;
        if (debugInfo.get("open-url") != null) {
            String open = debugInfo.get("open-url");
            openPts = (long) Double.parseDouble(open);
            openPts += createPts;

        }

        long findPts = 0;
        if (debugInfo.get("find-stream") != null) {
            String find = debugInfo.get("find-stream");
            findPts = (long) Double.parseDouble(find);
            findPts += createPts;

        }

        long openStreamPts = 0;
        if (debugInfo.get("open-stream") != null) {
            String openStream = debugInfo.get("open-stream");
            openStreamPts = (long) Double.parseDouble(openStream);
            openStreamPts += createPts;

        }
    }

    private static class MyErrorListener implements com.alivc.player.MediaPlayer.MediaPlayerErrorListener {
        private WeakReference<WebPageModule> activityWeakReference;

        public MyErrorListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onError(int what, String msg) {

            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onError(what, msg);
            }

        }

    }

    /**
     * Refreshes labels and the bar from the player unless a user seek is pending, then schedules
     * the next tick, even when no player exists.
     */
    private void showVideoProgressInfo() {
        if (mPlayer != null) {
            int curPosition = mPlayer.getCurrentPosition();
            int duration = mPlayer.getDuration();
            int bufferPosition = mPlayer.getBufferPosition();
            // Stored in whole seconds, for example 95400 ms gives 95.
            this.curPosition = curPosition / 1000;
            if (!inSeek) {

                positionTxt.setText(Formatter.formatTime(curPosition));
                durationTxt.setText(Formatter.formatTime(duration));
                progressBar.setMax(duration);
                progressBar.setSecondaryProgress(bufferPosition);
                progressBar.setProgress(curPosition);
            }
        }

        startUpdateTimer();
    }

    /**
     * Removing the pending tick first keeps at most one in the queue, so repeated calls don't
     * speed up the loop.
     */
    private void startUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
        progressUpdateTimer.sendEmptyMessageDelayed(0, 1000);
    }

    private void stopUpdateTimer() {
        progressUpdateTimer.removeMessages(0);
    }

    /**
     * Pauses and shows the player's error message in a toast.
     */
    private void onError(int what, String msg) {
        LogUtil.d(TAG, "onError: ");
        pause();
        Toast.makeText(getApplicationContext(), getString(R.string.toast_fail_msg) + msg, Toast.LENGTH_SHORT).show();
    }

    private static class MyCompletedListener implements com.alivc.player.MediaPlayer.MediaPlayerCompletedListener {
        private WeakReference<WebPageModule> activityWeakReference;

        public MyCompletedListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onCompleted() {

            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onCompleted();
            }

        }

    }

    /**
     * Refreshes the final position, then stops the loop; the refresh schedules a tick, so the stop
     * must come after it.
     */
    private void onCompleted() {
        LogUtil.d(TAG, "onCompleted: ");
        isCompleted = true;
        showVideoProgressInfo();
        stopUpdateTimer();
        videoPlay.setImageResource(R.mipmap.ic_media_pause);
    }

    private static class MySeekCompleteListener implements com.alivc.player.MediaPlayer.MediaPlayerSeekCompleteListener {
        private WeakReference<WebPageModule> activityWeakReference;

        public MySeekCompleteListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onSeekCompleted() {
            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onSeekCompleted();
            }
        }

    }

    /**
     * Lets the progress loop redraw again once the player finishes seeking.
     */
    private void onSeekCompleted() {

        inSeek = false;
        LogUtil.d(TAG, "MediaPlayerSeekCompleteListener inSeek = " + inSeek);
    }

    private static class MyPlayerStoppedListener implements com.alivc.player.MediaPlayer.MediaPlayerStoppedListener {
        private WeakReference<WebPageModule> activityWeakReference;

        public MyPlayerStoppedListener(WebPageModule activity) {

            activityWeakReference = new WeakReference<WebPageModule>(activity);

        }

        @Override
        public void onStopped() {

            WebPageModule activity = activityWeakReference.get();
            if (activity != null) {
                activity.onStopped();
            }

        }
    }

    private void onStopped() {
        LogUtil.d(TAG, "onStopped: " + getString(R.string.log_play_stopped));
    }

    /**
     * Only prepares the URL; playback begins in onPrepared.
     */
    private void start() {

        LogUtil.e(TAG, "VodmodeAtivity start() mPlayer  =  " + mPlayer);
        if (mPlayer != null) {
            mPlayer.prepareToPlay(mUrl);
        }
    }

    private void pause() {
        if (mPlayer != null) {
            VcPlayerLog.d("vod0927", "mPlayer.pause start");
            mPlayer.pause();
            videoPlay.setImageResource(R.mipmap.ic_media_pause);
            VcPlayerLog.d("vod0927", "mPlayer.pause end");
        }
    }

    private void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    private void resume() {
        if (mPlayer != null) {
            VcPlayerLog.d("vod0927", "mPlayer.play start");
            mPlayer.play();
            videoPlay.setImageResource(R.mipmap.ic_media_play);
            VcPlayerLog.d("vod0927", "mPlayer.play end");
        }
    }

    private void destroyPlayer() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.destroy();
        }
    }

    /**
     * A full restart: preparing again also makes onPrepared seek back to againTime.
     */
    private void replay() {
        LogUtil.d(TAG, "VodmodeAtivity replay()");
        stop();
        start();
    }

    /**
     * Tears down the overlay on the UI thread if it is attached: the page gets the last position
     * with the given type, then the player, timer and watchdog are stopped and the view removed. A
     * call with no attached overlay does nothing.
     */
    private void removeVideoView(final int type) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (videoContentView != null && videoContentView.getParent() != null) {
                    sendVideoTimeToHtml5(type);
                    stop();
                    destroyPlayer();
                    stopUpdateTimer();
                    netWatchdog.stopWatch();
                    mPlayer = null;
                    ((ViewGroup) videoContentView.getParent()).removeView(videoContentView);
                    videoContentView = null;
                }
            }
        });
    }

    /**
     * Decides by the requested orientation, not the current one, and resizes the container to
     * match.
     */
    private void toggleOrientation() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            //横屏切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            smallScreenPlayer();
        } else {
            //竖屏切换为横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullScreenPlayer();
        }
    }

    /**
     * Moves the container to the top-left corner and sizes it from the screen size run through the
     * same dp conversion.
     */
    private void fullScreenPlayer() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin = CommonUtil.dip2px(this, 0);
        layoutParams.topMargin = CommonUtil.dip2px(this, 0);
        layoutParams.width = CommonUtil.dip2px(this, CommonUtil.getScreenWidth(this));
        layoutParams.height = CommonUtil.dip2px(this, CommonUtil.getScreenHeight(this));
        videoContainer.setLayoutParams(layoutParams);
    }

    /**
     * Restores the page's original dp placement.
     */
    private void smallScreenPlayer() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.leftMargin = CommonUtil.dip2px(this, x);
        layoutParams.topMargin = CommonUtil.dip2px(this, y);
        layoutParams.width = CommonUtil.dip2px(this, width);
        layoutParams.height = CommonUtil.dip2px(this, height);
        videoContainer.setLayoutParams(layoutParams);
    }


    /**
     * Downloads a widget zip to a fixed name in the widget folder and unpacks it; the URL stays
     * listed in downloadTask while this runs.
     */
    private class DownloadWidget implements Runnable {

        private String url = "";

        public DownloadWidget(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            LogUtil.i(TAG, "downloading " + url);
            downloadTask.add(url);
            InputStream is = null;
            OutputStream os = null;
            try {
                File file = FileUtils.createWidgetFile("widget.zip");
                URL httpUrl = new URL(url);
                HttpURLConnection httpURLConnection = (HttpURLConnection) httpUrl.openConnection();
                httpURLConnection.setRequestMethod("GET");
                // 15-second connect and 30-second read timeouts bound a stalled download.
                httpURLConnection.setConnectTimeout(15000);
                httpURLConnection.setReadTimeout(30000);
                is = httpURLConnection.getInputStream();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                // Unpacking reads the file written above from the same widget folder.
                unWidgetZip("widget.zip",FileUtils.getWidgetPath());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached whether or not the download succeeded, since all exceptions are caught
            // above.
            downloadTask.remove(url);
        }
    }

    /**
     * Opens the installer for the APK file given at construction whenever a download-complete
     * broadcast arrives.
     */
    private class DownloadBroadcast extends BroadcastReceiver {
        private final File file;

        public DownloadBroadcast(File file) {
            this.file = file;
            Log.d(TAG, "DownloadBroadcast: " + file.getAbsolutePath());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N on, a FileProvider URI under the package name plus .provider is
                // granted read access; earlier versions use a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkUri = FileProvider.getUriForFile(getApplication(), getPackageName() + ".provider", file);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                }
                startActivity(installIntent);
            }
        }
    }

    /**
     * Stores login data in the app cache under one fixed key, replacing any earlier value.
     */
    public void setUserInfo(UserInfo userInfo) {
        MsgCache.get(getApplication()).put(Constants.USER_INFO, userInfo);
    }

    /**
     * Never returns null: a missing or blank record becomes an empty UserInfo, so callers read
     * empty fields instead.
     */
    public UserInfo getUserInfo() {
        UserInfo mUserInfo = (UserInfo) MsgCache.get(getApplication()).getAsObject(Constants.USER_INFO);
        if (CommonUtil.isBlank(mUserInfo)) {
            mUserInfo = new UserInfo();
        }
        return mUserInfo;
    }

    /**
     * Returns true when the permission group is already granted or the device is below Android M;
     * otherwise it starts a request with the given code and returns false, and the flow continues
     * in onRequestPermissionsResult.
     */
    public boolean checkPermissionsAll(String type, int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = PermissionUtils.checkPermissionAllGranted(WebPageModule.this, type);
            // 如果没有授予该权限，就去提示用户请求
            if (!isAllGranted) {
                PermissionUtils.requestPermissions(WebPageModule.this, type, code);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The upload client follows the activity's resume and pause so a running video upload
        // pauses in the background.
        vodsVideoUploadClient.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a visible overlay is paused.
        if (videoContentView != null && videoContentView.getParent() != null) {
            pause();
        }
        vodsVideoUploadClient.pause();
    }

    /**
     * Back first leaves landscape, then closes an open overlay with type 1, and only then leaves
     * the page.
     */
    @Override
    public void onBackPressed() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            //横屏切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (videoContentView != null && videoContentView.getParent() != null) {
                smallScreenPlayer();
            }
        } else {
            if (videoContentView != null && videoContentView.getParent() != null) {
                removeVideoView(1);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stops the progress loop and player, stops the watchdog and unregisters the download receiver
     * if it was registered, then releases the upload client.
     */
    @Override
    protected void onDestroy() {
        // Pending ticks are removed before the timer reference is cleared.
        stopUpdateTimer();
        destroyPlayer();
        if (netWatchdog != null) {
            netWatchdog.stopWatch();
        }
        progressUpdateTimer = null;
        netWatchdog = null;
        if (mDownloadBroadcast != null) {
            unregisterReceiver(mDownloadBroadcast);
        }
        LogUtil.e(TAG, "onDestroy()");
        vodsVideoUploadClient.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back while the recording overlay is shown ends the recording, which uploads it, and
            // consumes the key so onBackPressed doesn't run.
            if (voiceContentView != null && voiceContentView.getParent() != null) {
                stopRecordSound();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
