/*
 * Stand-in for the Aliyun short-video upload SDK's VodHttpClientConfig (the SDK is not served): how
 * often a failed part is tried again, and the connection's timeouts.
 */
package com.alibaba.sdk.android.vod.upload.session;

public class VodHttpClientConfig {

    private int maxRetryCount;
    private int connectionTimeout;
    private int socketTimeout;

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {

        private final VodHttpClientConfig config = new VodHttpClientConfig();

        public Builder setMaxRetryCount(int maxRetryCount) {
            config.maxRetryCount = maxRetryCount;
            return this;
        }

        public Builder setConnectionTimeout(int connectionTimeout) {
            config.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder setSocketTimeout(int socketTimeout) {
            config.socketTimeout = socketTimeout;
            return this;
        }

        public VodHttpClientConfig build() {
            return config;
        }
    }
}
