package com.misarex.Builder;

import com.misarex.request.RequestCall;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What every request builder carries: the url, a tag, the params and headers, and an id that the
 * callbacks get back.
 */
public abstract class OkHttpRequestBuilder
{
    protected String url;
    protected Object tag;
    protected Map<String, String> headers;
    protected Map<String, String> params;
    protected int id;

    public OkHttpRequestBuilder url(String url)
    {
        this.url = url;
        return this;
    }

    /**
     * Replaces the whole map; a later addParams writes into the map passed in here.
     */
    public OkHttpRequestBuilder params(Map<String, String> params)
    {
        this.params = params;
        return this;
    }

    public OkHttpRequestBuilder addParams(String key, String val)
    {
        // A LinkedHashMap keeps the params in the order they were added.
        if (params == null)
        {
            params = new LinkedHashMap<>();
        }
        params.put(key, val);
        return this;
    }

    public abstract RequestCall build();
}
