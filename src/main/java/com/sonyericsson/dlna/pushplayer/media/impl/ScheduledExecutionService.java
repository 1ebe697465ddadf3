/*
 * Runs a listener callback again and again, at a fixed rate, on one background thread. The
 * constructor wraps the listener in a task and creates a single-thread scheduler. start schedules
 * that task, and stop cancels the schedule while keeping the scheduler, so start can be called
 * again later. shutdown ends the scheduler and clears every field, so it must be the last call on
 * an instance. The callback always runs on the scheduler thread, never on the thread that called
 * start.
 */
package com.sonyericsson.dlna.pushplayer.media.impl;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task periodically in a single thread.
 * 
 */
public class ScheduledExecutionService {

    /// DEBUG ///////////////////////////////////////////////////////////////////////////
    private static final String TAG = "dlna-media";
    private static final String SUB_TAG = "ScheduledExecutionServiceTest :";

    ///////////////////////////////////////////////////////////////////////////
    // Field
    ///////////////////////////////////////////////////////////////////////////
    private ScheduledExecutorService scheduler;
    /**
     * The same wrapper is reused by every start, so a restart schedules the same listener again.
     */
    private Runnable task;
    /**
     * Handle of the current schedule, or null when nothing is scheduled; start and stop use it to
     * cancel.
     */
    private ScheduledFuture<?> future;
    /**
     * Used as both the first delay and the period: with 1000, the first callback comes after 1 s
     * and then once every 1 s.
     */
    private int mTimeInterval;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public ScheduledExecutionService(int intervalMillis, timerListener listener)
    {
        task = new timerTask(listener);
        scheduler = Executors.newSingleThreadScheduledExecutor();
        mTimeInterval = intervalMillis ;
    }
    ///////////////////////////////////////////////////////////////////////////
    // Method
    ///////////////////////////////////////////////////////////////////////////
    public void start()
    {
        Log.i(TAG, SUB_TAG + "> start called.");
        // Without this cancel, a second start would add a second schedule, and the listener would
        // then fire twice per interval.
        if (future != null)
        {
            future.cancel(true);
            future = null;
        }
        // If a run takes longer than the interval, the next run starts late rather than running
        // alongside it. An interval of zero or less makes this call throw
        // IllegalArgumentException.
        future = scheduler.scheduleAtFixedRate(task, mTimeInterval, mTimeInterval, TimeUnit.MILLISECONDS);
    }

    public void stop()
    {
        Log.i(TAG, SUB_TAG + "> stop schedule exe service <in>");
        // A second stop finds future null and does nothing.
        if (future != null)
        {
            Log.i(TAG, SUB_TAG + "> cancel enter");
            future.cancel(true); // mayInterruptIfRunning == true.
            future = null;
            Log.i(TAG, SUB_TAG + "> cancel exit");
        }
        Log.i(TAG, SUB_TAG + "> stop schedule exe service <out>");
    }

    public void shutdown()
    {
        Log.i(TAG, SUB_TAG + "> shutdown called.");
        // Cancelling first drops the schedule. shutdownNow then interrupts the thread if a run is
        // in progress.
        stop();
        scheduler.shutdownNow();
        scheduler = null;
        task = null;
        future = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Inner Class
    ///////////////////////////////////////////////////////////////////////////
    public interface timerListener{
        /**
         * Called on the scheduler thread once per interval while a schedule is active.
         */
        public void onTimerExpired();
    }
    private class timerTask implements Runnable
    {
        private timerListener mlistener;
        timerTask(timerListener listener){
            mlistener = listener;
        }
        @Override
        public void run()
        {
            Log.i(TAG, SUB_TAG + "timerTask run");
            // Catching here keeps the timer alive, because an exception escaping a fixed-rate task
            // stops all its later runs.
            try {
                mlistener.onTimerExpired();
            } catch (Exception e) {
                Log.w(TAG, SUB_TAG + "timerTask#run throw" + " " + e.toString() + " message :" + e.getMessage());
            }
        }
    }

}
