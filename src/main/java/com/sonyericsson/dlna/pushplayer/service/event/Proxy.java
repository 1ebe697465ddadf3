/*
 * Turns each ActiveObject call into a MethodRequest that holds the servant and the call's
 * arguments, and hands it to the SchedulerThread. The scheduler puts it in its ActivationQueue and
 * runs it later on its own thread, in FIFO order. The caller returns once the request is queued,
 * or waits while the queue is full. After a TerminateRequest has run, the scheduler's invoke drops
 * every later call without any error.
 */
package com.sonyericsson.dlna.pushplayer.service.event;

import android.os.Bundle;

/**
 * Active Object interface receptionist This interface implement ActiveObject interface
 */
class Proxy implements ActiveObject {
    private final SchedulerThread mScheduler;

    private final Servant mServant;

    /**
     * constructor
     * 
     * @param scheduler
     *            SchedulerThread instance
     * @param servant
     *            Servant instance
     */
    public Proxy(final SchedulerThread scheduler, final Servant servant) {
        // Every request built here uses this same scheduler and servant.
        this.mScheduler = scheduler;
        this.mServant = servant;
    }

    /*
     * Control
     */
    @Override
    public void setup(final Bundle request) {
        // SetupRequest keeps this Bundle reference and reads it only when the scheduler runs it,
        // so changes made to the Bundle before then are seen by the servant.
        mScheduler.invoke(new SetupRequest(mServant, request));
    }

    @Override
    public void play() {
        mScheduler.invoke(new PlayRequest(mServant));
    }

    @Override
    public void pause() {
        mScheduler.invoke(new PauseRequest(mServant));
    }

    @Override
    public void terminate(final boolean isDestroy) {
        // TerminateRequest is the only request shown that sets mIsFinal, so the scheduler's loop
        // ends after running it.
        mScheduler.invoke(new TerminateRequest(mServant, isDestroy));
    }

    @Override
    public void endOfMedia() {
        mScheduler.invoke(new EndOfMediaRequest(mServant));
    }

    /*
     * UPnP
     */
    @Override
    public void started() {
        mScheduler.invoke(new StartedRequest(mServant));
    }

    @Override
    public void stopped() {
        mScheduler.invoke(new StoppedRequest(mServant));
    }

    @Override
    public void skip(final int track) {
        mScheduler.invoke(new SkipRequest(mServant, track));
    }

    @Override
    public void seek(final int position) {
        mScheduler.invoke(new SeekRequest(mServant, position));
    }

    /*
     * Internal
     */
    @Override
    public void trackChanged(final int listNo) {
        mScheduler.invoke(new TrackChangedRequest(mServant, listNo));
    }

    @Override
    public void transitionComplete(final int state, final int listNo) {
        mScheduler.invoke(new TransitionCompleteRequest(mServant, state, listNo));
    }

    @Override
    public void noticeError(final int errorCode, final int errorLevel, final int listNo) {
        mScheduler.invoke(new NoticeErrorRequest(mServant, errorCode, errorLevel, listNo));
    }
}
