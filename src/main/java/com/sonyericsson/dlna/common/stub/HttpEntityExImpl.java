/*
 * Exposes an Apache HttpEntity through HttpEntityEx, turning its content stream, length and
 * Content-Type header into plain values.
 */
package com.sonyericsson.dlna.common.stub;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * The class is a stub.
 */
class HttpEntityExImpl implements HttpEntityEx {

    HttpEntity mEntity = null;

    /**
     * The constructor.
     * 
     * @param entity
     */
    public HttpEntityExImpl(HttpEntity entity) {
        mEntity = entity;
    }

    @Override
    public InputStream getContent() {
        InputStream is = null;
        // Any exception from getContent is swallowed and null is returned, so callers must treat
        // null as no readable body.
        try {
            is = mEntity.getContent();
        } catch (Exception e) {
        }
        return is;
    }

    @Override
    public long getContentLength() {
        // Apache entities report -1 when the length is unknown, and that value is returned
        // unchanged.
        return mEntity.getContentLength();
    }

    @Override
    public String getContentType() {
        String contentType = null;
        // Only the header's value is returned; an absent header gives null.
        Header contentTypeHeader = mEntity.getContentType();
        if (contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue();
        }
        return contentType;
    }

}
