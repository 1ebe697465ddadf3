package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Class for making Thread that works for exclusion control.
 */
public class SchedulerThread extends Thread {
    private static final String TAG = "SemcDlnaPlayer";

    private static final String SUB_TAG = "SchedulerThread: ";

    private final ActivationQueue mQueue;

    /**
     * Set only by the scheduler thread after its loop ends; invoke then drops new requests.
     */
    private volatile boolean mStopped = false;

    /**
     * constructor
     * 
     * @param queue
     *            Blocking Queue
     */
    public SchedulerThread(final ActivationQueue queue) {
        mQueue = queue;
    }

    /**
     * invoke Active Object command.
     * 
     * @param request
     *            MethodRequest
     */
    public void invoke(final MethodRequest<?> request) {
        if (mStopped == false) {
            mQueue.putRequest(request);
        }
    }

    @Override
    public void run() {
        MethodRequest<?> request;
        // Requests run one at a time, in queue order, on this thread. The loop ends after the
        // first final request has executed.
        while (true) {
            request = mQueue.takeRequest();
            request.execute();
            if (request.mIsFinal == true) {
                break;
            }
        }
        mStopped = true;
    }
}
