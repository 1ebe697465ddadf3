package com.sonyericsson.dlna.pushplayer.service.event;

import java.util.LinkedList;
import java.util.Queue;

/**
 * BlockingQueue for Active Object.
 * <p>
 * put - Used by Proxy. take - Used by SchedulerThread.
 * 
 */
class ActivationQueue {

    /**
     * FIFO shared by callers of putRequest and the scheduler thread; every access goes through
     * this object's monitor.
     */
    private final Queue<MethodRequest> queue = new LinkedList<MethodRequest>();

    private final int maxRequestSize;

    /**
     * constructor
     * 
     * @param max_request_size
     *            size of FIFO
     */
    public ActivationQueue(final int max_request_size) {
        maxRequestSize = max_request_size;
    }

    /**
     * put Activation Request
     * 
     * @param request
     */
    public synchronized void putRequest(final MethodRequest<?> request) {
        // Blocks while the queue is full. An interrupt is swallowed and the size is checked again.
        // A maximum of zero or less blocks every put.
        while (queue.size() >= maxRequestSize) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
        queue.offer(request);
        // Wakes the thread waiting in takeRequest.
        notifyAll();
    }

    /**
     * take Activation Request
     * 
     * @return Activation Request
     */
    public synchronized MethodRequest<?> takeRequest() {
        // Waits until a request arrives; interrupts do not end the wait.
        while (queue.peek() == null) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
        final MethodRequest<?> request = queue.remove();
        notifyAll();
        return request;
    }
}
