/*
 * Lets the user tick up to maxstr images in a gallery grid, shrinks each one to a temporary JPEG,
 * uploads them one at a time to uploadflowUrl and returns the server URLs and local paths as JSON
 * in the activity result. onCreate reads the extras and builds the grid through init, either at
 * once or after storage permission is granted. Grid taps toggle each ImageModel's checked flag and
 * keep count and mImageListSelect in step. Confirm starts a background thread that fills sendList
 * through saveImage and then posts WHAT_START. The main-thread handler and the sendImage callback
 * then pass WHAT_START back and forth, advancing position, until every file is sent and the result
 * is built.
 */
package com.dratalin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dratalin.multicheckgallery.ImageModel;
import com.dratalin.multicheckgallery.ImageWork;
import com.dratalin.multicheckgallery.Utils;
import com.dratalin.utils.BitmapUtils;
import com.dratalin.utils.CommonUtil;
import com.dratalin.utils.FileUtils;
import com.dratalin.utils.PermissionUtils;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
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

public class ImageChoiceActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "ImageChoiceActivity";
    /**
     * Request code for the storage permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int RESULT_STORAGE = 100;
    /**
     * Each WHAT_START message either uploads the next file or, once none are left, finishes with
     * the result.
     */
    private static final int WHAT_START = 1;
    private static final int WHAT_STOP = 2;
    private GridView mGridView;
    private LayoutInflater mLayoutInflater;
    private Adapter mAdapter;
    private TextView confirm;
    private ImageWork mImageWork;
    /**
     * Every gallery image backing the grid; each ImageModel carries its own checked flag, which
     * getView reads.
     */
    private ArrayList<ImageModel> mImageList;
    /**
     * Checked images in tap order; this order becomes the upload order.
     */
    private ArrayList<ImageModel> mImageListSelect;
    private String uploadflowUrl = "";
    /**
     * Selection cap from the extras; Bundle.getInt gives 0 when the key is absent, and then every
     * tap on an unchecked image only shows the toast.
     */
    private int maxstr = 0;
    /**
     * Chooses the key pair of the result JSON: all* when true, one* when false.
     */
    private boolean typeAll = true;
    /**
     * Number of checked images, raised and lowered by the grid click handler together with
     * mImageListSelect.
     */
    int count = 0;
    /**
     * Compressed file paths, one per selected image with a non-blank path, or an empty string
     * where compression failed.
     */
    private List<String> sendList = new ArrayList<>();
    /**
     * Upload results in sendList order: the server's "ok" value, or an empty string for a blank or
     * unparsable reply.
     */
    private List<String> urlList = new ArrayList<>();
    private View progress;
    /**
     * Index of the next sendList entry to upload; it is advanced before that upload's reply
     * arrives.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layouts and view ids are looked up by name at runtime through UZResourcesIDFinder.
        int layoutId = UZResourcesIDFinder.getResLayoutID("activity_image_choice");
        setContentView(layoutId);
        // The launching intent must carry uploadflowUrl, maxstr and typeAll extras.
        Bundle bundle = getIntent().getExtras();
        uploadflowUrl = bundle.getString("uploadflowUrl");
        maxstr = bundle.getInt("maxstr");
        typeAll = bundle.getBoolean("typeAll");

        // On Android M and later, missing permission issues a request and returns false, so init
        // runs later from onRequestPermissionsResult or the screen closes.
        if (checkPermissionsAll(PermissionUtils.STORAGE, RESULT_STORAGE)) {
            init();
        }
    }

    private void init() {
        int gv_mainId = UZResourcesIDFinder.getResIdID("gv_main");
        int progressId = UZResourcesIDFinder.getResIdID("progress");
        mGridView = findViewById(gv_mainId);
        progress = findViewById(progressId);
        mImageWork = new ImageWork(this);
        mLayoutInflater = LayoutInflater.from(this);
        // The grid list is filled once here; the adapter reads it on every getView call.
        mImageList = Utils.getImages(this);
        mImageListSelect = new ArrayList<>();
        mAdapter = new Adapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused during a fling only below Honeycomb; any other scroll
                // state resumes it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        mImageWork.setPauseWork(true);
                    }
                } else {
                    mImageWork.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Four cases by whether the cap is reached and whether the tapped image is
                // checked. With maxstr 3 and count 3, an unchecked tap only shows the toast and a
                // checked tap unticks it and drops count to 2. Below the cap, a tap ticks or
                // unticks it.
                if (count >= maxstr && !mImageList.get(i).getIsChecked()) {
                    Toast.makeText(getApplication(), "图片选择完成", Toast.LENGTH_SHORT).show();
                } else if (count >= maxstr && mImageList.get(i).getIsChecked()) {
                    count--;
                    mImageList.get(i).setIsChecked(false);
                    mImageListSelect.remove(mImageList.get(i));
                } else if (count < maxstr && !mImageList.get(i).getIsChecked()) {
                    count++;
                    mImageList.get(i).setIsChecked(true);
                    mImageListSelect.add(mImageList.get(i));
                } else if (count < maxstr && mImageList.get(i).getIsChecked()) {
                    count--;
                    mImageList.get(i).setIsChecked(false);
                    mImageListSelect.remove(mImageList.get(i));
                }
                // The confirm label turns red once anything is selected and shows progress against
                // the cap, e.g. "2/3 完成".
                if (count > 0) {
                    confirm.setTextColor(Color.RED);
                } else {
                    confirm.setTextColor(Color.GRAY);
                }
                confirm.setText(count + "/" + maxstr + " 完成");
                // Redraws the grid so each cell's check icon reflects its updated flag.
                mAdapter.notifyDataSetChanged();
            }
        });
        int confirmId = UZResourcesIDFinder.getResIdID("confirm");
        confirm = findViewById(confirmId);
        confirm.setText("0/" + maxstr + " 完成");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection only shows the toast; nothing is compressed or uploaded.
                if (mImageListSelect.size() > 0) {
                    // A second tap would start a second compression and upload chain on the same
                    // lists, so the button stays off until the screen closes.
                    view.setEnabled(false);
                    // Decoding and compressing run off the main thread, and the spinner is shown
                    // through view.post because views may only be touched on the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.setVisibility(View.VISIBLE);
                                }
                            });
                            // Entries are added to sendList in selection order; a blank path adds
                            // nothing, so sendList can be shorter than the selection.
                            for (ImageModel res : mImageListSelect) {
                                saveImage(res.getPath());
                            }
                            Log.d(TAG, "run: sendList " + sendList.size());
                            // Hands control to the main-thread handler, which starts the first
                            // upload.
                            mHandler.sendEmptyMessage(WHAT_START);
                        }
                    }).start();

                } else {
                    Toast.makeText(getApplication(), "请选择图片", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, which calculateInSampleSize
     * uses to pick a downsampling factor for 1080x1920. The second decodes the reduced bitmap,
     * which is written as a JPEG into the temp directory with 600 passed to compressBmpToFile. A
     * failure records an empty string, so that image still gets a slot in sendList and urlList.
     */
    private void saveImage(String picPath) {
        if (!CommonUtil.isBlank(picPath)) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picPath, options);
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1080, 1920);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(picPath, options);
                // The file name comes from the current millisecond time.
                String fileName = "IMAGE_" + System.currentTimeMillis() + ".jpg";
                File filePic = FileUtils.createTmpFile(FileUtils.getTempPath(getApplication()), fileName);
                FileUtils.compressBmpToFile(bitmap, filePic, 600);
                sendList.add(filePic.getPath());
            } catch (Exception e) {
                e.printStackTrace();
                sendList.add("");
            }
        }

    }


    class ViewHolder {
        ImageView imageView;
        ImageView cb_imageView;
    }

    /**
     * Posts one file as the multipart field "file" with a 60 000 ms timeout and returns at once;
     * the reply arrives in onFinish. Each branch of onFinish adds exactly one urlList entry and
     * posts WHAT_START, so the next upload or the final result follows.
     */
    public void sendImage(String str) {
        try {
            File file = new File(str);
            HttpParams params = new HttpParams();
            params.addFile("file", file.getAbsolutePath());
            HttpPost post = new HttpPost(uploadflowUrl, params);
            post.setTimeout(1000 * 60);
            post.setCallback(new RequestCallback() {
                @Override
                public void onFinish(HttpResult httpResult) {
                    Log.d(TAG, "onFinish: result.data " + httpResult.data);
                    if (!CommonUtil.isBlank(httpResult.data)) {
                        try {
                            JSONObject jsonObject = new JSONObject(httpResult.data);
                            // getString throws when "ok" is missing or the reply is not JSON, and
                            // that case falls to the catch, which records an empty URL.
                            String url = jsonObject.getString("ok");
                            urlList.add(url);
                            mHandler.sendEmptyMessage(WHAT_START);
                        } catch (Exception e) {
                            e.printStackTrace();
                            urlList.add("");
                            mHandler.sendEmptyMessage(WHAT_START);
                            Log.d(TAG, "onFinish: Exception ");
                        }
                    } else {
                        urlList.add("");
                        mHandler.sendEmptyMessage(WHAT_START);
                    }
                }
            });
            APICloudHttpClient.instance().request(post);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on the main thread, so its messages and result building run there. For two files:
     * the first WHAT_START sends index 0 and sets position to 1. Its reply sends index 1 and sets
     * position to 2. The next reply finds position equal to the size and finishes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_START:
                    if (position < sendList.size()) {
                        sendImage(sendList.get(position));
                        position++;
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray jsonArray = new JSONArray();
                        JSONArray localPathArray = new JSONArray();
                        // Pairs urlList[i] with sendList[i]; both lists line up because each
                        // finished upload adds one URL in sendList order.
                        for (int i = 0; i < urlList.size(); i++) {
                            jsonArray.put(urlList.get(i));
                            localPathArray.put(sendList.get(i));
                        }
                        try {
                            // With typeAll true the result looks like
                            // {"allimgjs":["url1",""],"alllocalpath":["/tmp/a.jpg",""]}, where an
                            // empty URL marks a failed upload. Otherwise the keys are oneimgjs and
                            // onelocalpath.
                            if (typeAll) {
                                jsonObject.put("allimgjs", jsonArray);
                                jsonObject.put("alllocalpath", localPathArray);
                            } else {
                                jsonObject.put("oneimgjs", jsonArray);
                                jsonObject.put("onelocalpath", localPathArray);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progress.setVisibility(View.GONE);
                        Intent intent = new Intent();
                        intent.putExtra("result", jsonObject.toString());
                        // The caller reads the JSON string from the "result" extra with RESULT_OK.
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    break;
                case WHAT_STOP:
                    // Resets the upload index and empties the grid's backing list.
                    position = 0;
                    mImageList.clear();
                    break;
            }
        }
    };

    /**
     * Clicks from views with the back or cancel ids both close the screen without setting a
     * result, so the caller gets Activity.RESULT_CANCELED.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        int backId = UZResourcesIDFinder.getResIdID("back");
        int cancelId = UZResourcesIDFinder.getResIdID("cancel");
        if (id == backId) {
            finish();
        } else if (id == cancelId) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // progress is only assigned in init, which never runs if permission was denied, hence the
        // null check.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Grid adapter over mImageList, using the position as the item id.
     */
    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public Object getItem(int i) {
            return mImageList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ImageModel imageModel = (ImageModel) getItem(i);
            String path = imageModel.getPath();
            ViewHolder viewHolder;
            // New cells are inflated once and keep their two ImageViews in a ViewHolder tag;
            // recycled cells reuse them.
            if (view == null) {
                viewHolder = new ViewHolder();
                int LayoutId = UZResourcesIDFinder.getResLayoutID("imageview");
                int iv_imageViewId = UZResourcesIDFinder.getResIdID("iv_imageView");
                int cb_imageviewId = UZResourcesIDFinder.getResIdID("cb_imageview");
                view = mLayoutInflater.inflate(LayoutId, null);
                viewHolder.imageView = view.findViewById(iv_imageViewId);
                viewHolder.cb_imageView = view.findViewById(cb_imageviewId);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // The check icon is chosen from the model's flag on each bind, because a recycled cell
            // may still show another image's state.
            if (imageModel.getIsChecked()) {
                viewHolder.cb_imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("btn_check_dark"));
            } else {
                viewHolder.cb_imageView.setBackgroundResource(UZResourcesIDFinder.getResDrawableID("btn_check_light"));
            }
            // Thumbnail loading goes through ImageWork, which the scroll listener pauses and
            // resumes.
            mImageWork.loadImage(path, viewHolder.imageView);
            Log.i("Imagepath", "Imagepath" + path);
            return view;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);
        switch (requestCode) {
            case RESULT_STORAGE:
                boolean isPermiss = true;
                // Every permission in PermissionUtils.storage must be granted. A grantResults
                // array shorter than that list, such as an empty one from an interrupted request,
                // counts as a denial.
                for (int i = 0; i < PermissionUtils.storage.length; i++) {
                    //循环判断是否全部同意
                    if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermiss = false;
                        break;
                    }
                }
                if (isPermiss) {
                    init();
                } else {
                    // Without storage access the grid cannot be filled, so the screen closes.
                    finish();
                }
                break;
        }
    }

    /**
     * 动态权限检测
     */
    public boolean checkPermissionsAll(String permissionsClass, int callbackCode) {
        // Below Android M permissions are granted at install time, so this returns true with no
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isAllGranted = PermissionUtils.checkPermissionAllGranted(this, permissionsClass);
            if (!isAllGranted) {
                PermissionUtils.requestPermissions(this, permissionsClass, callbackCode);
                return false;
            }
        }
        return true;
    }
}
