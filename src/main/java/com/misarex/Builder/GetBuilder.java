/*
 * Builds a GET with no body or content, so OtherRequest moves the params into the URL's query.
 */
package com.misarex.Builder;

import com.misarex.request.OtherRequest;
import com.misarex.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder implements HasParamsable
{
    @Override
    public RequestCall build()
    {
        return new OtherRequest(null, null, "GET", url, tag, params, headers, id).build();
    }
}
