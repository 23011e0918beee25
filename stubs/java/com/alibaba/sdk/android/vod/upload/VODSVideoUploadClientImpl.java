/*
 * Stand-in for the Aliyun short-video upload SDK's VODSVideoUploadClientImpl (the SDK and its
 * service are not served): a plain client whose service is a local store, a folder "vod" under the
 * app's files dir. On its own thread, and calling back from there, it checks the session's STS
 * token and files, copies the video and the image into a new folder named by the video id it makes,
 * part by part (partSize bytes), reports the progress after each part and answers the id and the
 * stored image's file:// URL. A part that fails is tried again up to the config's retry count.
 * pause holds the parts until resume; an expired token holds them, once told, until
 * refreshSTSToken; release ends the upload.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.net.Uri;

import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.model.SvideoInfo;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class VODSVideoUploadClientImpl implements VODSVideoUploadClient {

    private static final long DEFAULT_PART_SIZE = 1024 * 1024;

    private final File mStore;
    private final Object mLock = new Object();
    // the upload under way; release moves it on, which ends that upload
    private int mJob;
    private boolean mPaused;
    private String mAccessKeyId;
    private String mAccessKeySecret;
    private String mSecurityToken;
    private String mExpriedTime;

    public VODSVideoUploadClientImpl(Context context) {
        mStore = new File(context.getApplicationContext().getFilesDir(), "vod");
    }

    @Override
    public void init() {
        mStore.mkdirs();
    }

    @Override
    public void uploadWithVideoAndImg(final VodSessionCreateInfo info, final VODSVideoUploadCallback callback) {
        final int job;
        synchronized (mLock) {
            job = ++mJob;
            mAccessKeyId = info.getAccessKeyId();
            mAccessKeySecret = info.getAccessKeySecret();
            mSecurityToken = info.getSecurityToken();
            mExpriedTime = info.getExpriedTime();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(job, info, callback);
            }
        }).start();
    }

    private void upload(int job, VodSessionCreateInfo info, VODSVideoUploadCallback callback) {
        synchronized (mLock) {
            if (StringUtil.isEmpty(mAccessKeyId) || StringUtil.isEmpty(mAccessKeySecret)
                    || StringUtil.isEmpty(mSecurityToken) || StringUtil.isEmpty(mExpriedTime)) {
                callback.onUploadFailed("MissingSTSToken", "the session has no STS token");
                return;
            }
        }
        File video = info.getVideoPath() == null ? null : new File(info.getVideoPath());
        File image = info.getImagePath() == null ? null : new File(info.getImagePath());
        if (video == null || !video.isFile() || image == null || !image.isFile()) {
            callback.onUploadFailed("FileNotExist", "no file at " + (video == null || !video.isFile()
                    ? info.getVideoPath() : info.getImagePath()));
            return;
        }
        String videoId = UUID.randomUUID().toString().replace("-", "");
        File folder = new File(mStore, videoId);
        File storedVideo = new File(folder, "video_" + video.getName());
        File storedImage = new File(folder, "image_" + image.getName());
        long total = video.length() + image.length();
        try {
            if (!folder.mkdirs()) {
                throw new IOException("cannot make " + folder);
            }
            long done = copy(job, info, callback, video, storedVideo, 0, total);
            if (done < 0 || copy(job, info, callback, image, storedImage, done, total) < 0) {
                delete(folder);
                return;
            }
            writeInfo(new File(folder, "info.json"), info);
        } catch (IOException e) {
            delete(folder);
            callback.onUploadFailed("UploadFailed", e.getMessage());
            return;
        }
        callback.onUploadSucceed(videoId, Uri.fromFile(storedImage).toString());
    }

    // copies from into to part by part; returns the bytes done so far, or -1 when the upload ended
    private long copy(int job, VodSessionCreateInfo info, VODSVideoUploadCallback callback,
                      File from, File to, long done, long total) throws IOException {
        byte[] part = new byte[(int) (info.getPartSize() > 0 ? info.getPartSize() : DEFAULT_PART_SIZE)];
        int retries = info.getVodHttpClientConfig() == null ? 0 : info.getVodHttpClientConfig().getMaxRetryCount();
        InputStream in = new FileInputStream(from);
        RandomAccessFile out = new RandomAccessFile(to, "rw");
        try {
            long offset = 0;
            int n;
            while ((n = readPart(in, part)) > 0) {
                if (!proceed(job, callback)) {
                    return -1;
                }
                for (int attempt = 0; ; attempt++) {
                    try {
                        out.seek(offset);
                        out.write(part, 0, n);
                        if (attempt > 0) {
                            callback.onUploadRetryResume();
                        }
                        break;
                    } catch (IOException e) {
                        if (attempt >= retries) {
                            throw e;
                        }
                        callback.onUploadRetry("PartFailed", e.getMessage());
                    }
                }
                offset += n;
                done += n;
                callback.onUploadProgress(done, total);
            }
        } finally {
            in.close();
            out.close();
        }
        return done;
    }

    private static void delete(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    private static int readPart(InputStream in, byte[] part) throws IOException {
        int n = 0;
        int len;
        while (n < part.length && (len = in.read(part, n, part.length - n)) > 0) {
            n += len;
        }
        return n;
    }

    // waits while paused or while the token has expired (telling the callback once, not holding
    // the lock); false when the upload has ended
    private boolean proceed(int job, VODSVideoUploadCallback callback) {
        boolean told = false;
        while (true) {
            synchronized (mLock) {
                if (job != mJob) {
                    return false;
                }
                if (!mPaused && !expired(mExpriedTime)) {
                    return true;
                }
                if (mPaused || told) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                    continue;
                }
            }
            told = true;
            callback.onSTSTokenExpried();
        }
    }

    // an expiry that can't be read is taken as not expired
    private static boolean expired(String expriedTime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(expriedTime).getTime() <= System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    private static void writeInfo(File file, VodSessionCreateInfo info) throws IOException {
        SvideoInfo svideoInfo = info.getSvideoInfo();
        JSONObject json = new JSONObject();
        try {
            if (svideoInfo != null) {
                json.put("title", svideoInfo.getTitle());
                json.put("desc", svideoInfo.getDesc());
                json.put("cateId", svideoInfo.getCateId());
            }
            json.put("isTranscode", info.isTranscode());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    public void pause() {
        synchronized (mLock) {
            mPaused = true;
        }
    }

    @Override
    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            mJob++;
            mLock.notifyAll();
        }
    }

    @Override
    public void refreshSTSToken(String accessKeyId, String accessKeySecret, String securityToken, String expriedTime) {
        synchronized (mLock) {
            mAccessKeyId = accessKeyId;
            mAccessKeySecret = accessKeySecret;
            mSecurityToken = securityToken;
            mExpriedTime = expriedTime;
            mLock.notifyAll();
        }
    }
}
