/*
 * Stand-in for the Aliyun short-video upload SDK's VODSVideoUploadCallback (the SDK is not served):
 * what an upload tells its caller, from the upload's own thread.
 */
package com.alibaba.sdk.android.vod.upload;

public interface VODSVideoUploadCallback {

    void onUploadSucceed(String videoId, String imageUrl);

    void onUploadFailed(String code, String message);

    void onUploadProgress(long uploadedSize, long totalSize);

    void onSTSTokenExpried();

    void onUploadRetry(String code, String message);

    void onUploadRetryResume();
}
