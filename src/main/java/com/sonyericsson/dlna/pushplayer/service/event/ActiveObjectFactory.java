package com.sonyericsson.dlna.pushplayer.service.event;

/**
 * Builds an Active Object: a Proxy that queues each call as a request, and a started
 * SchedulerThread that runs the requests on the Servant one at a time.
 */
public class ActiveObjectFactory {

    /**
     * Number of requests the queue holds before putRequest blocks.
     */
    private static final int MAX_REQUEST_SIZE = 100;

    private ActiveObjectFactory() {
    }

    /**
     * create Active Object.
     * 
     * @param servant
     *            Servant that executes the requests
     * @return ActiveObject
     */
    public static ActiveObject createActiveObject(final Servant servant) {
        ActivationQueue queue = new ActivationQueue(MAX_REQUEST_SIZE);
        SchedulerThread scheduler = new SchedulerThread(queue);
        scheduler.start();
        return new Proxy(scheduler, servant);
    }
}
