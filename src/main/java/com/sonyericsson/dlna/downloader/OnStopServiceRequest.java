package com.sonyericsson.dlna.downloader;

/**
 * The interface for a requester of stopping service.
 */
interface OnStopServiceRequest {
    /**
     * Requests the service to stop.
     *
     * @param isStopAll
     */
    public void requestStopService(final boolean isStopAll);
}
