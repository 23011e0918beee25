/*
 * Stand-in for the Aliyun short-video upload SDK's VODSVideoUploadClientImpl (the SDK and its
 * service are not served): a plain client whose service is the upload server stand-in
 * (stubs/server/UploadServer.java), found at the manifest's meta-data "vod_service_url". On its own
 * thread, and calling back from there, it checks the session's STS token and files, then PUTs the
 * video as files/<videoId>.mp4 and the image as files/<videoId>_<name>, part by part (partSize bytes,
 * each with its offset), reports the progress after each part and answers the id it makes and the
 * image's http URL. A part that fails is tried again up to the config's retry count.
 * pause holds the parts until resume; an expired token holds them, once told, until
 * refreshSTSToken; release ends the upload.
 */
package com.alibaba.sdk.android.vod.upload;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.sdk.android.vod.upload.common.utils.StringUtil;
import com.alibaba.sdk.android.vod.upload.session.VodHttpClientConfig;
import com.alibaba.sdk.android.vod.upload.session.VodSessionCreateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class VODSVideoUploadClientImpl implements VODSVideoUploadClient {

    private static final long DEFAULT_PART_SIZE = 1024 * 1024;

    private final Context mContext;
    private final Object mLock = new Object();
    // the upload under way; release moves it on, which ends that upload
    private int mJob;
    private boolean mPaused;
    private String mAccessKeyId;
    private String mAccessKeySecret;
    private String mSecurityToken;
    private String mExpriedTime;

    public VODSVideoUploadClientImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    // nothing to set up: the service is looked up for each upload
    @Override
    public void init() {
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
        long total = video.length() + image.length();
        String imageUrl;
        try {
            URL files = new URL(service(), "files/");
            URL storedImage = new URL(files, videoId + "_" + Uri.encode(image.getName()));
            long done = send(job, info, callback, video, new URL(files, videoId + ".mp4"), 0, total);
            if (done < 0 || send(job, info, callback, image, storedImage, done, total) < 0) {
                return;
            }
            imageUrl = storedImage.toString();
        } catch (IOException e) {
            callback.onUploadFailed("UploadFailed", e.getMessage());
            return;
        }
        callback.onUploadSucceed(videoId, imageUrl);
    }

    private URL service() throws IOException {
        try {
            return new URL(mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("vod_service_url"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    // hands from to the service at to, part by part; returns the bytes done so far, or -1 when the
    // upload ended
    private long send(int job, VodSessionCreateInfo info, VODSVideoUploadCallback callback,
                      File from, URL to, long done, long total) throws IOException {
        byte[] part = new byte[(int) (info.getPartSize() > 0 ? info.getPartSize() : DEFAULT_PART_SIZE)];
        VodHttpClientConfig config = info.getVodHttpClientConfig();
        int retries = config == null ? 0 : config.getMaxRetryCount();
        InputStream in = new FileInputStream(from);
        try {
            long offset = 0;
            int n;
            while ((n = readPart(in, part)) > 0) {
                if (!proceed(job, callback)) {
                    return -1;
                }
                for (int attempt = 0; ; attempt++) {
                    try {
                        put(new URL(to + "?offset=" + offset), part, n, config);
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
        }
        return done;
    }

    private static void put(URL url, byte[] part, int n, VodHttpClientConfig config) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (config != null) {
                connection.setConnectTimeout(config.getConnectionTimeout());
                connection.setReadTimeout(config.getSocketTimeout());
            }
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(n);
            OutputStream out = connection.getOutputStream();
            out.write(part, 0, n);
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
        } finally {
            connection.disconnect();
        }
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
