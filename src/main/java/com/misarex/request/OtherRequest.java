/*
 * Fills the abstract steps for any HTTP method named by the caller; GetBuilder uses it with
 * neither a body nor content.
 */
package com.misarex.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A request of any method: the body is requestBody, or content as text; with neither, the params go
 * into the url's query.
 */
public class OtherRequest extends OkHttpRequest
{
    private static final MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private final RequestBody requestBody;
    private final String method;
    private final String content;

    public OtherRequest(RequestBody requestBody, String content, String method, String url, Object tag,
                        Map<String, String> params, Map<String, String> headers, int id)
    {
        super(url, tag, params, headers, id);
        this.requestBody = requestBody;
        this.method = method;
        this.content = content;
    }

    @Override
    protected RequestBody buildRequestBody()
    {
        // An explicit requestBody wins over content; content alone becomes a UTF-8 plain-text
        // body.
        if (requestBody == null && content != null)
        {
            return RequestBody.create(MEDIA_TYPE_PLAIN, content);
        }
        return requestBody;
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody)
    {
        // Params go into the query only when there is no body; with a body they are left out. For
        // example, params a=1 and b=2 append ?a=1&b=2 in the map's order.
        if (requestBody == null && params != null)
        {
            // HttpUrl.get throws IllegalArgumentException for a url that okhttp can't parse.
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> param : params.entrySet())
            {
                query.addQueryParameter(param.getKey(), param.getValue());
            }
            builder.url(query.build());
        }
        // okhttp's method throws when a method that needs a body, such as POST, gets null, or when
        // GET or HEAD gets a body.
        return builder.method(method, requestBody).build();
    }
}
