/*
 * Lets web code pick or take photos through two JavaScript methods and answers the pending
 * JavaScript call with JSON. jsmethod_choice, and the gallery branch of jsmethod_Takingone, open
 * ImageChoiceActivity and pass its "result" string back unchanged. The camera branch writes the
 * photo to a temp file. onActivityResult then hands it to saveImage, which shrinks, rotates and
 * re-saves it and starts a Handler-driven upload of the queued images, one at a time. The server's
 * "ok" URLs and local paths are reported together. All of this runs on shared fields (callback,
 * upload URL, photo path, queues, position, overlay view), and each new JavaScript call overwrites
 * them.
 */
package com.dratalin.moduleDemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dratalin.ImageChoiceActivity;
import com.dratalin.multicheckgallery.ImageModel;
import com.dratalin.utils.BitmapUtils;
import com.dratalin.utils.CommonUtil;
import com.dratalin.utils.FileUtils;
import com.dratalin.utils.PermissionUtils;
import com.dratalin.utils.PhotoBitmapUtils;
import com.uzmap.pkg.openapi.APICloud;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpPost;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIModuleDemo extends UZModule {

    private static final String TAG = "APIModuleDemo";

    /**
     * Set by each JavaScript method and answered at most once; after success it is set to null, so
     * later results that find it null are dropped without a reply.
     */
    private UZModuleContext mJsCallback;// js回调
    private AlertDialog.Builder mAlert; // 图库 拍摄弹框
    private Vibrator mVibrator;

    /**
     * Filled just before the camera is launched and read back in onActivityResult, because the
     * result intent is not used to locate the photo.
     */
    private String curPhotoPath = ""; // 当前拍照路径
    /**
     * Full-screen layout params reused for each overlay inserted into the window.
     */
    private RelativeLayout.LayoutParams rlp;

    /**
     * The overlay currently in the window, which the handler removes when uploads finish or fail.
     */
    private View rootview = null;

    /**
     * Uploaded URLs in upload order; index i belongs to mImageList entry i, because uploads run
     * one after another and only a success adds a URL.
     */
    private List<String> mList = new ArrayList<String>();
    /**
     * Local images waiting to be uploaded; position indexes into it.
     */
    private ArrayList<ImageModel> mImageList = new ArrayList<ImageModel>();
    /**
     * 多图审查
     */
    public void jsmethod_choice(UZModuleContext moduleContext) {
        //多选
        typeAll = true ;
        mJsCallback = moduleContext;
        Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("uploadflowUrl", moduleContext.optString("uploadflowUrl"));
        bundle.putBoolean("typeAll", true);
        bundle.putInt("maxstr", moduleContext.optInt("maxstr"));
        intent.putExtras(bundle);
        // The picked result returns in onActivityResult under ACTIVITY_REQUEST_CODE_A, where it is
        // passed to JavaScript without any upload done by this class.
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);

        // The activity starts asynchronously, so this reset of the upload state happens before any
        // result arrives.
        position = 0 ;
        /**
         * 清空集合
         */
        mImageList.clear();
        mList.clear();
    }

    private String uploadflowUrl = "";
    private boolean typeAll = true;

    /**
     * 拍摄一张 审查
     */
    public void jsmethod_Takingone(final UZModuleContext moduleContext) {

        typeAll = false ;
        mJsCallback =  moduleContext;
        // Kept in a field because sendImage reads it later for the camera upload, long after this
        // method has returned.
        uploadflowUrl = moduleContext.optString("uploadflowUrl");

        //从相册选择  和 直接拍摄
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setItems(new String[]{"从相册选择", "拍照",}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the items array: 0 is the gallery entry, 1 the
                        // camera entry.
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(getContext(), ImageChoiceActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("uploadflowUrl",uploadflowUrl);
                                bundle.putBoolean("typeAll", false);
                                bundle.putInt("maxstr",1);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, RESULT_GALLERY);

                                /**
                                 * 清空集合
                                 */
                                try {
                                    position = 0 ;
                                    mImageList.clear();
                                    mList.clear();
                                } catch (Exception e){
                                    e.printStackTrace();
                                }

                                break;
                            case 1:
                                // If the permission is missing, a request is shown and nothing is
                                // launched, so the user has to pick "拍照" again after granting it.
                                if (checkPermissionsAll(PermissionUtils.CAMERA)) {
                                    // A millisecond timestamp names the file, keeping each capture
                                    // in its own temp file.
                                    String name = System.currentTimeMillis() + ".jpg";
                                    File cameraFile = FileUtils.createTmpFile(FileUtils.getTempPath(mContext), name);
                                    // The camera is launched only when the temp file was actually
                                    // created; otherwise the tap does nothing.
                                    if (cameraFile != null && cameraFile.exists()) {
                                        curPhotoPath = cameraFile.getPath();
                                        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            ContentValues contentValues = new ContentValues(1);
                                            contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());
                                            Uri uri = mContext.getContentResolver()
                                                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        } else {
                                            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
                                        }
                                        startActivityForResult(captureIntent, RESULT_CAMERA);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }).create();
        dialog.show();

    }

    /**
     * Sets up the APICloud runtime and creates the shared HTTP client that sendImage uses through
     * APICloudHttpClient.instance().
     */
    public APIModuleDemo(UZWebView webView) {
        super(webView);
        APICloud.initialize(mContext);
        APICloudHttpClient.createInstance(mContext);
    }


    // 跳转到多图的request code
    static final int ACTIVITY_REQUEST_CODE_A = 100;
    // 相册
    private static final int RESULT_GALLERY = 200;
    // 拍照
    private static final int RESULT_CAMERA = 300;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is ignored, and the JavaScript callback stays pending.
        if (resultCode == Activity.RESULT_OK) {

            // Fresh queues are created for every successful result, so the camera case always
            // starts with an empty upload queue.
            mImageList = new ArrayList<ImageModel>();
            /**
             * 上传成功后 回调缓存
             */
            mList = new ArrayList<String>();

            switch (requestCode) {
                // 多图
                case ACTIVITY_REQUEST_CODE_A:
                    String result2 = data.getStringExtra("result");
                    // A missing "result" extra or no pending callback means nothing is sent;
                    // invalid JSON is only printed.
                    if (null != result2 && null != mJsCallback) {
                        JSONObject tabstr;
                        try {
                            tabstr = new JSONObject(result2);
                            Log.i("jsonobjcet", tabstr.toString() + "");

                            mJsCallback.success(tabstr, true);
                            mJsCallback = null ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;

                // 相册
                case RESULT_GALLERY:
                    String result = data.getStringExtra("result");
                    if (null != result && null != mJsCallback) {
                        JSONObject tabstr;
                        try {
                            tabstr = new JSONObject(result);
                            Log.i("jsonobjcet", tabstr.toString() + "");

                            mJsCallback.success(tabstr, true);
                            mJsCallback = null ;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    break;

                // 拍照
                case RESULT_CAMERA:
                    // The camera app wrote into the file prepared in jsmethod_Takingone, so its
                    // path comes from the field.
                    saveImage(curPhotoPath);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Created with no Looper, so it runs on the thread that constructs the module; every upload
     * step goes through it, and only one upload is in progress at a time.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START:
                    // Example with one queued photo: position 0 < 1, so it is uploaded and
                    // position becomes 1. After a successful reply mList holds one URL, the next
                    // WHAT_START finds 1 < 1 false and builds the reply.
                    if (position < mImageList.size()) {
                        sendImage(mImageList.get(position).getPath());
                        /**
                         * 上传一个就自增（无论上传成功还是失败）
                         */
                        position++;
                    } else {
                        // The reply pairs each URL with the local path at the same index, and the
                        // loop runs over mList.size(), which equals the number of successful
                        // uploads.
                        if (null != mList && null != mJsCallback) {

                            JSONObject json = new JSONObject();
                            JSONArray array  = new JSONArray(); //输入js接口文本路径
                            JSONArray local = new JSONArray();  //输入本地路径
                            for (int i = 0; i < mList.size(); i++) {
                                array.put(mList.get(i));
                                local.put(mImageList.get(i).getPath());
                                Log.d(TAG, "handleMessage: " + mList.get(i) + " == "+mImageList.get(i).getPath());
                            }
                            try {
                                // typeAll picks the key names: "allimgjs"/"alllocalpath" after
                                // jsmethod_choice, "oneimgjs"/"onelocalpath" after
                                // jsmethod_Takingone.
                                if (typeAll){
                                    json.put("allimgjs", array);
                                    json.put("alllocalpath", local);
                                } else {
                                    json.put("oneimgjs", array);
                                    json.put("onelocalpath", local);
                                }

                                mJsCallback.success(json, true);
                                mJsCallback = null;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // The queues are reset even when no callback was pending, so a later
                        // upload starts from index 0.
                        position = 0;
                        mImageList.clear();
                        mList.clear();

                        removeViewFromCurWindow(rootview);


                    }
                    break;
                case  WHAT_STOP :
                    position = 0;
                    mImageList.clear();
                    mList.clear();


                    // The progress overlay is removed first, and then an error overlay, built with
                    // showProgress set to false, is shown for 1500 ms. The JS callback is kept and is
                    // not answered on this path.
                    removeViewFromCurWindow(rootview);
                    int LayoutId = UZResourcesIDFinder.getResLayoutID("view_image_progress");
                    rootview = createItemRootView(null, LayoutId, false);
                    rlp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    insertViewToCurWindow(rootview, rlp);
                    runOnUiThreadDelay(new Runnable() {
                        @Override
                        public void run() {
                            removeViewFromCurWindow(rootview);
                        }
                    }, 1500);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 保存拍摄到的图片
     *
     * @param picPath
     */
    private void saveImage(String picPath) {
        // A blank path does nothing, and the JavaScript call gets no answer.
        if (!CommonUtil.isBlank(picPath)) {
            // 压缩
            int degree = 0;
            Bitmap smallBitmap = null;
            String fileName = "";
            File saveFile = null;

            try {
                // The EXIF rotation is read from the original file, because the re-saved JPEG is
                // written from a bitmap without that tag.
                degree = PhotoBitmapUtils.readPictureDegree(picPath);
                /*
                 * 把图片转成流，准备上传到服务器
                 */
                BitmapFactory.Options op = new BitmapFactory.Options();

                // 仅仅查询图片参数，不会真正的进行解码图片文件，创建一个null的bitmap对象,因此会很快
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picPath, op);
                // The sample size is chosen from the real width and height found by the
                // bounds-only decode and the 1080×1920 target, so the full-size bitmap is never
                // decoded.
                op.inSampleSize = BitmapUtils.calculateInSampleSize(op, 1080, 1920);

                op.inJustDecodeBounds = false;
                smallBitmap = BitmapFactory.decodeFile(picPath, op);

                // The bitmap is turned by the EXIF angle, so the uploaded image comes out upright.
                smallBitmap = PhotoBitmapUtils.rotaingImageView(degree, smallBitmap);

                fileName = "IMAGE_" + System.currentTimeMillis()
                        + ".jpg";
                saveFile = FileUtils.createTmpFile(FileUtils.getTempPath(mContext), fileName);

                // The smaller image goes into a separate "IMAGE_" temp file, and the camera's
                // original file is left unchanged.
                FileUtils.compressBmpToFile(smallBitmap, saveFile, 600);

                ImageModel imageModel = new ImageModel(null, saveFile.getPath(), true);
                mImageList.add(imageModel);

                if (mImageList.size() > 0) {

                    int LayoutId = UZResourcesIDFinder.getResLayoutID("view_image_progress");
                    // The overlay is created in progress mode and stays in the window until the
                    // handler finishes or fails the upload.
                    rootview = createItemRootView(null, LayoutId, true);
                    rlp = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    insertViewToCurWindow(rootview, rlp);

                    // Starts the upload loop: WHAT_START sends the image at position, and each
                    // server reply posts the next message.
                    mHandler.sendEmptyMessage(WHAT_START);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while decoding, rotating or saving shows the error overlay through
                // WHAT_STOP.
                mHandler.sendEmptyMessage(WHAT_STOP);
            }
        }
    }

    private static final int WHAT_START = 1;
    private static final int WHAT_STOP = 2;

    /**
     * Index of the next image to upload in mImageList; it goes up as soon as an upload is sent,
     * not when it succeeds.
     */
    private int position = 0;

    public void sendImage(String path) {

        Log.d(TAG, "sendImage: path " + path);

        try {
            File file = new File(path);


            HttpParams params = new HttpParams();
            // The image is sent as a multipart file part named "file" to uploadflowUrl.
            params.addFile("file", file.getAbsolutePath());
            HttpPost post = new HttpPost(uploadflowUrl, params);

            //单位毫秒
            post.setTimeout(60000);
            post.setCallback(new RequestCallback() {

                @Override
                public void onFinish(HttpResult result) {
                    Log.d(TAG, "onFinish: result.data " + result.data);
                    // A blank response body, as a failed or timed-out request gives, posts
                    // WHAT_STOP like a reply without "ok".
                    if(!CommonUtil.isBlank(result.data)){
                       try {
                           JSONObject obj = new JSONObject(result.data);
                           // getString throws when the reply has no "ok" key or is not JSON, which
                           // lands in the catch and posts WHAT_STOP.
                           String mediaUrl = obj.getString("ok");
                           Log.d(TAG, "sendImage: mediaUrl " + mediaUrl);

                           //每上传成功一次，则增加一次  最终跟正在上传的个数相比较
                           mList.add(mediaUrl);
                           // The next WHAT_START either uploads the following image or, when
                           // position has reached the end of the queue, sends the collected URLs
                           // to JavaScript.
                           mHandler.sendEmptyMessage(WHAT_START);
                       }
                       catch (Exception e)
                       {
                           e.printStackTrace();
                           mHandler.sendEmptyMessage(WHAT_STOP);
                       }
                    } else {
                        mHandler.sendEmptyMessage(WHAT_STOP);
                    }
                }
            });
            APICloudHttpClient.instance().request(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View createItemRootView(ViewGroup rootView,
                                    int layout, boolean showProgress) {
        // With a null parent the inflated view is not attached anywhere; callers insert it with
        // insertViewToCurWindow.
        View v = View.inflate(getContext(), layout, rootView);
        LinearLayout progressLayout = v.findViewById(UZResourcesIDFinder
                .getResIdID("progress"));
        LinearLayout errorLayout = v.findViewById(UZResourcesIDFinder
                .getResIdID("error"));
        // The same layout holds both panels, so only one of "progress" and "error" is made
        // visible.
        if (showProgress) {
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            progressLayout.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);

        }

        return v;
    }

    @Override
    protected void onClean() {
        if (null != mAlert) {
            mAlert = null;
        }

        if (null != mJsCallback) {
            mJsCallback = null;
        }
    }

    public boolean checkPermissionsAll(String permissionsType) {
        boolean b = true;
        // Below Android M, permissions are granted at install time, so b stays true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b = PermissionUtils.checkPermissionAllGranted(mContext, permissionsType);
            if (!b) {
                //    申请一个（或多个）权限，并提供用于回调返回的获取码（用户定义）
                PermissionUtils.requestPermissions(mContext, permissionsType, 1);
                return false;
            }
        }
        return b;
    }


}
