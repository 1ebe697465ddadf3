/*
 * Adapts an Apache HttpResponse to HttpResponseEx. It wraps the entity, parses the Date header
 * into epoch milliseconds and passes the status line through unchanged.
 */
package com.sonyericsson.dlna.common.stub;

import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.cookie.DateUtils;

class HttpResponseExImpl implements HttpResponseEx {

    HttpResponse mResponse = null;

    /**
     * The constructor.
     * 
     * @param response
     */
    public HttpResponseExImpl(HttpResponse response) {
        mResponse = response;
    }

    @Override
    public HttpEntityEx getEntity() {
        HttpEntityEx entityEx = null;
        // A response without a body has a null entity and yields null instead of a wrapper.
        HttpEntity entity = mResponse.getEntity();
        if (entity != null) {
            entityEx = new HttpEntityExImpl(entity);
        }
        return entityEx;
    }

    @Override
    public long getDate() {
        long ret = 0;
        try {
            // Only the first Date header is read. A missing header, an unparseable value or any
            // exception from DateUtils all leave the result at 0, so 0 means no usable date.
            Header dateHeader = mResponse.getFirstHeader("Date");
            if (dateHeader != null) {
                String date = dateHeader.getValue();
                Date d = DateUtils.parseDate(date);
                if (d != null) {
                    ret = d.getTime();
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public StatusLine getStatusLine() {
        return mResponse.getStatusLine();
    }

}
