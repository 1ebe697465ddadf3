package com.sonyericsson.dlna.common.stub;

import org.apache.http.params.HttpParams;

public abstract class HttpStubFactory {

    /**
     * Gets factory for HttpStub
     * @param className
     * @return
     */
    public static HttpStubFactory getFactory(String className) {
        // Returns null when the class cannot be found or instantiated. A class that is not an
        // HttpStubFactory throws an uncaught ClassCastException.
        HttpStubFactory factory = null;
        try {
            factory =
                    (HttpStubFactory) Class.forName(className).newInstance();
        } catch (IllegalAccessException e) {
        } catch (InstantiationException e) {
        } catch (ClassNotFoundException e) {
        }
        return factory;
    }

    /**
     * Create HttpGetEx
     * @param url URL
     * @return HttpGetEx
     */
    public abstract HttpGetEx createHttpGetEx(String url);

    /**
     * Create HttpClientEx
     * @param httpParams parameter
     * @return HttpClientEx
     */
    public abstract HttpClientEx createHttpClientEx(HttpParams httpParams);

    /**
     * Create HttpClientEx
     * @param httpParamsEx parameter
     * @return HttpClientEx
     */
    public HttpClientEx createHttpClientEx(HttpParamsEx httpParamsEx) {
        return httpParamsEx == null ? null : createHttpClientEx(httpParamsEx.getHttpParams());
    }

    /**
     * Create HttpParamsEx
     * @return HttpParamsEx
     */
    public abstract HttpParamsEx createHttpParamsEx();
}
