/*
 * Reads the file paths of the device's images or videos from the media store, newest first, and
 * shows them in a grid that can be ticked. Each tap toggles a path in "checked", refusing new
 * ticks once "maxstr" is reached, and the counter label shows the count. Confirm makes the result
 * on a worker thread, because video thumbnails are written to files, then returns to the UI thread
 * to set the result and finish.
 */
package com.welvorio.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvorio.R;
import com.welvorio.utils.FileUtils;
import com.welvorio.utils.GlideLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the device's pictures, or its videos when "type" is "video", lets the user tick up to
 * "maxstr" of them and returns their paths and thumbnails in "resultJson".
 */
public class WebMediaActivity extends AppCompatActivity {

    /**
     * Defaults to 0 when the extra is missing; then every tap on an unticked item only shows the
     * limit toast.
     */
    private int maxstr;
    private boolean video;
    /**
     * Filled once in onCreate; grid positions index straight into it.
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Kept in tap order, which becomes the order of both result arrays.
     */
    private List<String> checked = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_media);
        maxstr = getIntent().getIntExtra("maxstr", 0);
        video = "video".equals(getIntent().getStringExtra("type"));
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The projection has only the DATA column, so getString(0) below reads each row's file
        // path.
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        confirm = (TextView) findViewById(R.id.confirm);
        confirm.setText("0/" + maxstr + " 完成");
        adapter = new MediaAdapter();
        GridView gridView = (GridView) findViewById(R.id.gv_media);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // With maxstr 2 and two paths ticked, tapping a third shows the toast, and tapping
                // a ticked one unticks it.
                if (checked.contains(path)) {
                    checked.remove(path);
                } else if (checked.size() >= maxstr) {
                    Toast.makeText(WebMediaActivity.this, "最多选择" + maxstr + "个", Toast.LENGTH_SHORT).show();
                } else {
                    checked.add(path);
                }
                confirm.setText(checked.size() + "/" + maxstr + " 完成");
                // Redraws the grid so each cell's check mark follows the new state of "checked".
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checked.isEmpty()) {
                    Toast.makeText(WebMediaActivity.this, "请选择", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabled so a second tap can't start another worker thread while the first is
                // building the result.
                confirm.setEnabled(false);
                // Video thumbnails are made from the files, off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendResult();
                    }
                }).start();
            }
        });
    }

    private void sendResult() {
        JSONArray imgs = new JSONArray();
        JSONArray thumbnails = new JSONArray();
        for (String path : checked) {
            imgs.put(path);
            // An image is its own thumbnail; a video gets a new JPEG of up to 600x600.
            String thumbnail = video ? FileUtils.createVideoThumbnail(path, 600, 600) : path;
            // A failed video thumbnail becomes "" instead of being skipped, so index i of both
            // arrays always refers to the same file.
            thumbnails.put(thumbnail == null ? "" : thumbnail);
        }
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imgsList", imgs);
            jsonObject.put("thumbnailsList", thumbnails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // setResult and finish run on the UI thread, after the JSON is complete.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("resultJson", jsonObject.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(WebMediaActivity.this).inflate(R.layout.imageview, parent, false);
            }
            ImageView imageView = view.findViewById(R.id.iv_imageView);
            ImageView check = view.findViewById(R.id.cb_imageview);
            // Cells are reused, so the check background is set on every call, not only when the
            // cell is inflated.
            check.setBackgroundResource(checked.contains(paths.get(position)) ? R.drawable.btn_check_dark : R.drawable.btn_check_light);
            GlideLoader.LoderLoadImage(WebMediaActivity.this, paths.get(position), imageView);
            return view;
        }
    }
}
