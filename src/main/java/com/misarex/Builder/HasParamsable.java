/*
 * Declares query-parameter setters that return the request builder for chaining.
 */
package com.misarex.Builder;

import java.util.Map;

public interface HasParamsable
{
    OkHttpRequestBuilder params(Map<String, String> params);

    OkHttpRequestBuilder addParams(String key, String val);
}
