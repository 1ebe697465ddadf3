/*
 * Implements a media player as a state machine: the codes 0, 100, 200, 300 and 400 map to
 * registered PlayerState objects, and most public calls are forwarded to the current state, which
 * either throws a MediaException or runs the abstract do* workers a subclass supplies and then
 * switches state. Unless the player is closed, realize and start are queued to a background
 * handler thread, and their failures come back as "error" events. Events pass through a second
 * handler thread that calls each listener in turn. After a "closed" event is delivered, both
 * threads are quit and the listener and state tables are cleared.
 */
package com.sonyericsson.dlna.pushplayer.media.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.sonyericsson.dlna.datasource.DataSource;
import com.sonyericsson.dlna.pushplayer.media.DlnaMediaPlayer;
import com.sonyericsson.dlna.pushplayer.media.MediaException;
import com.sonyericsson.dlna.pushplayer.media.PlayerListener;
import com.sonyericsson.dlna.pushplayer.media.util.MediaExceptionUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/* Base implementation of the DlnaMediaPlayer interface */
abstract class PlayerBase implements DlnaMediaPlayer {
    private static final String SUB_TAG = "PlayerBase :";
    private static final String TAG = "dlna-media";
    /**
     * Names of the two HandlerThreads the constructor starts: one runs queued realize and start
     * requests, the other delivers listener events.
     */
    private static final String THREAD_ASYNC_PROC = "AsyncProcThread";
    private static final String THREAD_EVENT_DISPATCHER = "EventDispatcherThread";
    /** Controls **/
    protected static final String CONTROL_ANDROIDIMAGE = "AndroidImageControl";
    protected static final String CONTROL_ANDROIDVIDEO = "AndroidVideoControl";
    protected static final String CONTROL_FRAMEPOSITIONING = "FramePositioningControl";
    protected static final String CONTROL_IMAGESLIDESHOW = "SlideShowControl";
    protected static final String CONTROL_RATE = "RateControl";
    protected static final String CONTROL_SEMCFRAMEPOSITIONING = "SEMCFramePositioningControl";
    protected static final String CONTROL_VOLUME = "VolumeControl";
    /**
     * Class-wide switch checked by every constructor; when it is false, construction throws before
     * any thread is started. It is changed only through setCreationAllowing, under the class lock.
     */
    private static Boolean sIsCreateAllowed = Boolean.TRUE;
    /**
     * This thread and its handler are created together and cleared together by
     * deleteAsyncProcThread; realize and start post their requests to the handler.
     */
    protected AsyncProcHandlerThread mAsyncProcHandlerThread;
    protected AsyncProcHandler mAsyncProcHandler;
    /**
     * Once deleteEventDispatcherThread has run, these are null and fireEvent no longer queues
     * events.
     */
    private EventDispatcherHandlerThread mEventDispatcherHandlerThread;
    private EventDispatcherHandler mEventDispatcherHandler;
    
    protected Context mContext = null;
    /**
     * Guarded by synchronizing on the list itself, both when it is changed and when the dispatcher
     * takes its snapshot.
     */
    private ArrayList<PlayerListener> mPlayerListeners = new ArrayList<PlayerListener>();
    /**
     * Maps a state code to its state object; changeState accepts only codes present here, so the
     * table must be filled before the first transition.
     */
    private Hashtable<Integer, PlayerState> mPlayerStates = 
                                    new Hashtable<Integer, PlayerState>();
    /**
     * Read and replaced both on caller threads and on the async processing thread, which run state
     * transitions.
     */
    protected volatile PlayerState mCurrent;
    
    /**
     * Passed to listeners as the source player, because inside the inner handler classes "this"
     * refers to the handler.
     */
    protected PlayerBase mThisPlayer = this;
    
    /**
     * This class only reads the current source, to look up its "playlistId" for started and error
     * events; it never assigns either field.
     */
    protected DataSource mCurrentDataSource = null;
    protected DataSource mNextDataSource = null;
    
    /**
     * Create an instance of PlayerBase. It is UNREALIZED
     * once it is initialized.
     * If something goes wrong an MediaException is passed to the caller.
     * @throws MediaException
     */
     public PlayerBase(Context context) throws MediaException {
        // Throwing here, before any thread exists, leaves nothing to shut down when creation is
        // refused.
        if (sIsCreateAllowed == false) {
            MediaExceptionUtil.throwMediaException(20004);
        }
        mContext = context;
        // Each thread must be started before its handler is built, because the Handler takes the
        // thread's Looper and HandlerThread.getLooper returns null for a thread that has not been
        // started.
        mAsyncProcHandlerThread = new AsyncProcHandlerThread(THREAD_ASYNC_PROC);
        mAsyncProcHandlerThread.start();
        mEventDispatcherHandlerThread = new EventDispatcherHandlerThread(THREAD_EVENT_DISPATCHER);
        mEventDispatcherHandlerThread.start();
        mAsyncProcHandler = new AsyncProcHandler(mAsyncProcHandlerThread);
        mEventDispatcherHandler = new EventDispatcherHandler(mEventDispatcherHandlerThread);
        
        // The states must be registered before changeState(100), since changeState throws for any
        // code missing from mPlayerStates.
        registerPlayerStates();        
        changeState(100);
    }
     
    /**
     * Locks on the class so that concurrent changes to the shared creation flag are serialized.
     */
    protected static void setCreationAllowing(boolean isCreationAllow) {
        synchronized (PlayerBase.class) {
            sIsCreateAllowed = isCreationAllow;
        }
    }
    
    /**
     * Register all player states, default and customized.
     */
    protected void registerPlayerStates() {
        // Codes in ascending order of readiness: 0 closed, 100 unrealized, 200 realized, 300
        // prefetched, 400 started. A subclass can override this method or call registerPlayerState
        // to replace an entry.
        registerPlayerState(0, new PlayerStateClosed());
        registerPlayerState(100, new PlayerStateUnrealized());
        registerPlayerState(200, new PlayerStateRealized());
        registerPlayerState(300, new PlayerStatePrefetched());
        registerPlayerState(400, new PlayerStateStarted());
    }

    /**
     * Called after "closed" is handled. It quits both loopers, so queued requests and events are
     * not run. Clearing mPlayerStates means any later changeState call throws, while mCurrent
     * stays on the closed state.
     */
    protected void release() {
        deleteAsyncProcThread();
        deleteEventDispatcherThread();
        mPlayerListeners.clear();
        mPlayerStates.clear();
    }

    /**
     * Implementation of the public interface
     */
    @Override
    public final void close() throws MediaException {
        // Each open state first switches to 0, then runs its workers and fires "closed"; the
        // closed state throws 20002.
        mCurrent.close();
    }

    @Override
    public final void deallocate() throws MediaException {
        mCurrent.deallocate();
    }

    @Override
    public final int getCurrentTime() throws MediaException {
        // Goes straight to the worker and bypasses the state object, so it runs in every state,
        // closed included.
        return doGetCurrentTime();
    }
    
    @Override
    public final int getState() {
        // Falls back to 100 while mCurrent is still null, which can only happen during
        // construction before changeState(100) completes.
        int state = 100;
        if(mCurrent != null) {
            state = mCurrent.getState();
        }
        return state;
    }

    @Override
    public final void realize() throws MediaException {
        // With no listener registered at realize time, the dispatcher thread is removed. Later
        // events are then dropped, listeners added afterwards receive nothing, and a "closed"
        // event releases the player inline in fireEvent.
        if (mPlayerListeners.isEmpty()) {
            //delete EventDispatcher thread
            deleteEventDispatcherThread();
        }
        // A closed player calls the state directly, so the caller gets the exception at once.
        // Otherwise the request runs later on the async thread, and its failure is reported only
        // as an "error" event.
        if ( getState() != 0) {
            Message msg = new Message();
            msg.what = AsyncProcHandler.REQUEST_REALIZE;
            mAsyncProcHandler.sendMessage(msg);
        } else {
            mCurrent.realize();
        }
    }

    @Override
    public final void start() throws MediaException {
        // Same split as realize: only a closed player throws to the caller, and every other state
        // starts asynchronously.
        if (getState() != 0) {
            Message msg = new Message();
            msg.what = AsyncProcHandler.REQUEST_START;
            mAsyncProcHandler.sendMessage(msg);
        } else {
            mCurrent.start();
        }
    }

    @Override
    public final void pause() throws MediaException {
        // Unlike realize and start, pause runs synchronously on the caller's thread.
        mCurrent.pause();
    }
    
    @Override
    public void next() throws MediaException {
        mCurrent.next();
    }

    @Override
    public void setDataSource(DataSource ds) throws MediaException {
        mCurrent.setDataSource(ds);
    }
    
    @Override
    public void setNextDataSource(DataSource ds) throws MediaException {
        mCurrent.setNextDataSource(ds);
        
    }
    
    @Override
    public void seekTo(int seekTime) throws MediaException {
        mCurrent.seekTo(seekTime);
        
    }
    
    @Override
    public final void addPlayerListener(PlayerListener lis) throws MediaException {
        // Listener changes are refused once the player is closed.
        if (getState() == 0) {
            MediaExceptionUtil.throwMediaException(20002);
        }
        synchronized (mPlayerListeners) {
            // The contains check keeps each listener, compared with equals, at most once, so
            // adding the same listener twice notifies it only once.
            if (!mPlayerListeners.contains(lis)) {
                mPlayerListeners.add(lis);
            }
        }
    }

    @Override
    public final void removePlayerListener(PlayerListener lis) throws MediaException {
        if (getState() == 0) {
            MediaExceptionUtil.throwMediaException(20002);
        }
        synchronized (mPlayerListeners) {
            if (mPlayerListeners.contains(lis)) {
                mPlayerListeners.remove(lis);
            }
        }
    }

    /**
     * Helper methods
     */
    protected final void fireErrorEvent(MediaException ex) {
        // Error event data is a two-element array {exception, playlistId}. The id stays "-1" when
        // there is no current source or the source has no "playlistId" key; for example, a source
        // without that key yields {ex, "-1"}.
        Object[] eventData = new Object[2];
        String playlistId = "-1";
        eventData[0] = ex;
        eventData[1] = playlistId;
        if (mCurrentDataSource != null) {
            playlistId = mCurrentDataSource.getKeyValue("playlistId");
            if (playlistId == null) {
                playlistId = "-1";
            }
            eventData[1] = playlistId; // replace "-1"
        }
        fireEvent("error", eventData);
    }

    protected final void fireErrorEvent(int reason) {
        fireErrorEvent(MediaExceptionUtil.getMediaException(reason));
    }

    /**
     * Events are queued to the dispatcher thread, so listeners are never called on the caller's
     * thread. With the dispatcher removed, the event is dropped, but "closed" still releases the
     * player.
     */
    protected final void fireEvent(String event, Object eventData) {
        if (mEventDispatcherHandler != null) {
            Message msg = mEventDispatcherHandler.obtainMessage();
            msg.obj = new EventInfo(event, eventData);
            mEventDispatcherHandler.sendMessage(msg);
        } else if (event == "closed") {
            release();
        }
    }

    /**
     * Pairs an event name with its payload, so both travel in a single Message.obj to the
     * dispatcher thread.
     */
    protected static class EventInfo {
        private String mEvent;

        private Object mData;

        public EventInfo(String event, Object data) {
            this.mEvent = event;
            this.mData = data;
        }

        public String getEvent() {
            return mEvent;
        }

        public Object getData() {
            return mData;
        }
    }

    /**
     * Runs on the dispatcher thread, so listener callbacks never block the thread that fired the
     * event.
     */
    protected class EventDispatcherHandler extends Handler {

        public EventDispatcherHandler(EventDispatcherHandlerThread t) {
            super(t.getLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                EventInfo info = (EventInfo) msg.obj;
                String event = info.getEvent();
                Object data = info.getData();
                Iterator<PlayerListener> it;
                synchronized (mPlayerListeners) {
                    // The copy is taken under the lock and iterated outside it, so listeners can
                    // add or remove listeners during a callback without disturbing this loop or
                    // holding the lock.
                    it = new ArrayList<PlayerListener>(mPlayerListeners).iterator();
                }
                while (it.hasNext()) {
                    PlayerListener lis = it.next();
                    lis.playerUpdate(mThisPlayer, event, data);
                }
                // Release runs only after every listener has seen "closed". Because it quits this
                // handler's own looper, any events queued behind "closed" are never delivered.
                if (event == "closed") {
                    release();
                }
            } catch (RuntimeException ex) { // Catch-all for unpredictable exceptions.
                // A RuntimeException from one listener skips the remaining listeners for that
                // event, and the release step for "closed" as well. It is then reported as a new
                // error event on the same queue.
                fireErrorEvent(30100);
            }

        }
    }

    /**
     * Only swaps mCurrent and runs no callbacks. For an unknown code it throws 20002 and leaves
     * mCurrent as it was; for example, after release() has cleared the table, changeState(200)
     * throws.
     */
    protected final void changeState(int state) throws MediaException {
        Log.v(TAG, "changeState() enter");
        Integer stateKey = Integer.valueOf(state);
        
        
        if (mPlayerStates.containsKey(stateKey)) {
            PlayerState nextPlayerState = mPlayerStates.get(stateKey);
            if (mCurrent != null) {
                
            }
            mCurrent = nextPlayerState;
        } else {
            MediaExceptionUtil.throwMediaException(20002);
        }
        Log.v(TAG, "changeState() exit");
    }

    /**
     * Registering a code that is already present replaces the old entry; a subclass registering
     * its own 300 state, for example, supersedes PlayerStatePrefetched.
     */
    protected final void registerPlayerState(int state, PlayerState playerState) {
        Integer stateKey = Integer.valueOf(state);
        if (mPlayerStates.containsKey(stateKey) == true) {
            Log.w(TAG, "existing PlayerState will be overrided!!");
            mPlayerStates.remove(stateKey);
        }
        mPlayerStates.put(stateKey, playerState);
    }

    /**
     * States of the player
     */
    protected static class PlayerStateClosed implements PlayerState {

        /**
         * Every lifecycle and data-source operation in this state throws 20002; only getState and
         * getStateString still answer.
         */
        @Override
        public String getStateString() {
            return "Closed";
        }

        @Override
        public int getState() {
            return 0;
        }

        @Override
        public void close() throws MediaException {
            // Already closed, therefore throw exception
            MediaExceptionUtil.throwMediaException(20002);
        }

        /*
         * All the resources are already released and the
         * player is closed, therefore throw exception
         */
        @Override
        public void deallocate() throws MediaException {
            Log.e(TAG, "PlayerStateClosed deallocate() failed - state is CLOSED");
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void realize() throws MediaException {
            Log.e(TAG, "PlayerStateClosed realize() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void start() throws MediaException {
            Log.e(TAG, "PlayerStateClosed start() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void pause() throws MediaException {
            Log.e(TAG, "PlayerStateClosed pause() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void next() throws MediaException {
            Log.e(TAG, "PlayerStateClosed next() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void setDataSource(DataSource ds) throws MediaException {
            Log.e(TAG, "PlayerStateClosed setDataSource() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
        
        @Override
        public void setNextDataSource(DataSource ds) throws MediaException {
            Log.e(TAG, "PlayerStateClosed setNextDataSource() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
        
        @Override
        public void seekTo(int seekTime) throws MediaException {
            Log.e(TAG, "PlayerStateClosed seekTime() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
    }

    /**
     * Initial state, code 100. Only realize, start and close are accepted; every other operation
     * throws 20002.
     */
    protected class PlayerStateUnrealized implements PlayerState {

        @Override
        public String getStateString() {
            return "Unrealized";
        }

        @Override
        public int getState() {
            return 100;
        }

        @Override
        public void realize() throws MediaException {
            // Since the state stays at 100, a second realize runs doRealize again, and a later
            // start also runs doRealize before doStart.
            doRealize();
            // the state is not changed here
        }

        @Override
        public void start() throws MediaException {
            // The workers run first, so if doRealize or doStart throws, the state remains 100 and
            // no "started" event is sent.
            doRealize();
            doStart();
            changeState(400);
            sendStartedEvent();
        }

        @Override
        public void pause() throws MediaException {
            // Stay in the state, will trigger exception
            Log.e(TAG, "PlayerStateUnrealized pause() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void deallocate() throws MediaException {
            // Stay in the state, will trigger exception
            Log.e(TAG, "PlayerStateUnrealized deallocate() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void close() throws MediaException {
            // Moving to 0 before doClose means the player counts as closed even if doClose throws;
            // in that case neither "closed" nor release follows.
            changeState(0);
            doClose();
            fireEvent("closed", null);
        }

        @Override
        public void next() throws MediaException {
            Log.e(TAG, "PlayerStateUnrealized next() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
        
        @Override
        public void setDataSource(DataSource ds) throws MediaException {
            Log.e(TAG, "PlayerStateUnrealized setDataSource() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
        
        @Override
        public void setNextDataSource(DataSource ds) throws MediaException {
            Log.e(TAG, "PlayerStateUnrealized setNextDataSource() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
        
        @Override
        public void seekTo(int seekTime) throws MediaException {
            Log.e(TAG, "PlayerStateUnrealized seekTo() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
    }

    /**
     * Code 200. Only start, close and the data-source setters are accepted.
     */
    protected class PlayerStateRealized implements PlayerState {

        @Override
        public String getStateString() {
            return "Realized";
        }

        @Override
        public int getState() {
            return 200;
        }

        /**
         * Throws 20002 without logging, unlike the other rejected calls.
         */
        @Override
        public void realize() throws MediaException {
            // Already realized, therefore throw exception
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void start() throws MediaException {
            // If doStart throws, the state stays at 200 and no "started" event is sent.
            doStart();
            changeState(400);
            sendStartedEvent();
        }

        @Override
        public void pause() throws MediaException {
            // Stay in the state, will trigger exception
            Log.e(TAG, "PlayerStateRealized pause() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void deallocate() throws MediaException {
            // Stay in the state, will trigger exception
            Log.e(TAG, "PlayerStateRealized deallocate() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void close() throws MediaException {
            // Closing from 200 or higher also runs doDeallocate before doClose, which the
            // unrealized state skips.
            changeState(0);
            doDeallocate();
            doClose();
            fireEvent("closed", null);
        }

        @Override
        public void next() throws MediaException {
            Log.e(TAG, "PlayerStateRealized next() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);        
        }

        @Override
        public void setDataSource(DataSource ds) throws MediaException {
            // Data sources are accepted only in the realized, prefetched and started states; the
            // unrealized and closed states throw.
            doSetDataSource(ds);
        }
        @Override
        public void setNextDataSource(DataSource ds) throws MediaException {
            doSetNextDataSource(ds);
        }
        
        @Override
        public void seekTo(int seekTime) throws MediaException {
            Log.e(TAG, "PlayerStateRealized seekTo() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }
    }

    /**
     * Code 300, reached by pausing or deallocating a started player.
     */
    protected class PlayerStatePrefetched implements PlayerState {

        @Override
        public String getStateString() {
            return "Prefetched";
        }

        @Override
        public int getState() {
            return 300;
        }

        @Override
        public void realize() throws MediaException {
            // Stay in the state and throw exception
            Log.e(TAG, "PlayerStatePrefetched realize() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void start() throws MediaException {
            // Same path as in the realized state: the worker runs, then the state becomes 400 and
            // "started" is sent.
            doStart();
            changeState(400);
            sendStartedEvent();
        }

        @Override
        public void pause() throws MediaException {
            // Pausing an already paused player calls doPause again and fires "paused" again, but
            // the state stays 300.
            doPause();
            fireEvent("paused", null);
        }

        @Override
        public void deallocate() throws MediaException {
            // The state drops to 200 only after doDeallocate succeeds; a throwing worker leaves it
            // at 300.
            doDeallocate();
            changeState(200);
        }

        @Override
        public void close() throws MediaException {
            changeState(0);
            doDeallocate();
            doClose();
            fireEvent("closed", null);
        }
        
        @Override
        public void next() throws MediaException {
           // Advancing with next is allowed only here and in the started state.
           doNext();
        }

        @Override
        public void setDataSource(DataSource ds) throws MediaException {
            doSetDataSource(ds);
        }
        @Override
        public void setNextDataSource(DataSource ds) throws MediaException {
            doSetNextDataSource(ds);
        }
        
        @Override
        public void seekTo(int seekTime) throws MediaException {
          // Seeking with seekTo is likewise allowed only in the prefetched and started states.
          doSeekTo(seekTime);  
        }
    }

    /**
     * Code 400, entered only after doStart succeeds.
     */
    protected class PlayerStateStarted implements PlayerState {

        @Override
        public String getStateString() {
            return "Started";
        }

        @Override
        public int getState() {
            return 400;
        }

        @Override
        public void realize() throws MediaException {
            Log.e(TAG, "PlayerStateStarted realize() failed - state is " + getState());
            MediaExceptionUtil.throwMediaException(20002);
        }

        @Override
        public void start() throws MediaException {
            // Starting again reruns doStart and resends "started"; the state stays 400.
            doStart();
            sendStartedEvent();
        }

        @Override
        public void pause() throws MediaException {
            // If doPause throws, the state stays 400 and no "paused" event is sent.
            doPause();
            changeState(300);
            fireEvent("paused", null);
        }

        @Override
        public void deallocate() throws MediaException {
            // Deallocating here only pauses: it drops to 300 without doDeallocate and fires no
            // "paused" event. A second deallocate call then reaches 200.
            doPause();
            changeState(300);
        }

        @Override
        public void close() throws MediaException {
            changeState(0);
            doDeallocate();
            doClose();
            fireEvent("closed", null);
        }
        
        @Override
        public void next() throws MediaException {
            doNext();
        }
        @Override
        public void setDataSource(DataSource ds) throws MediaException {
            doSetDataSource(ds);
        }
        @Override
        public void setNextDataSource(DataSource ds) throws MediaException {
            doSetNextDataSource(ds);
        }
        
        @Override
        public void seekTo(int seekTime) throws MediaException {
            doSeekTo(seekTime);
        }
    }

    /**
     * Worker methods. The concrete implementation needs to provide
     * these methods
     */
    protected abstract void doRealize() throws MediaException;

    /**
     * Within this class, doRealize and doStart are reached only through realize and start, so they
     * run on the async processing thread; the other workers run on the thread that called the
     * public method.
     */
    protected abstract void doNext() throws MediaException;
    
    protected abstract void doStart() throws MediaException;

    protected abstract void doPause() throws MediaException;

    protected abstract void doSetDataSource(DataSource ds) throws MediaException;
    
    protected abstract void doSetNextDataSource(DataSource ds) throws MediaException;
    
    /**
     * Called in every state, closed included, because getCurrentTime bypasses the state object.
     */
    protected abstract int doGetCurrentTime() throws MediaException;
    
    protected abstract void doSeekTo(int seekTime) throws MediaException;
    
    protected abstract void doDeallocate() throws MediaException;

    /**
     * Called after the state has already become 0, so an implementation that checks getState sees
     * the closed code.
     */
    protected abstract void doClose() throws MediaException;

    /**
     * Adds nothing to HandlerThread beyond a distinct type for each of the two threads.
     */
    protected static class AsyncProcHandlerThread extends HandlerThread {
        public AsyncProcHandlerThread(String name) {
            super(name);
        }
    }
    
    protected static class EventDispatcherHandlerThread extends HandlerThread {
        public EventDispatcherHandlerThread(String name) {
            super(name);
        }
    }
    
    /**
     * Runs realize and start requests of the player on its own thread.
     */
    protected class AsyncProcHandler extends Handler {
        /**
         * Values carried in Message.what by realize and start.
         */
        final static int REQUEST_REALIZE = 0;
        final static int REQUEST_START = 1;
        
        public AsyncProcHandler(AsyncProcHandlerThread t) {
            super(t.getLooper());
        }
        
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage(msg = [" + msg.what + "]) enter");
            switch(msg.what) {
                case REQUEST_REALIZE:
                    try {
                        // IllegalStateException is mapped to 30005, a MediaException is forwarded
                        // as it is, and any other Exception becomes 30100. All three reach
                        // listeners only as "error" events.
                        mCurrent.realize();
                    } catch (IllegalStateException ex) {
                        fireErrorEvent(MediaExceptionUtil.getMediaException(30005));
                    } catch (MediaException ex) {
                        fireErrorEvent(ex);
                    } catch(Exception ex) {
                        Log.w(TAG, "realize: Unknown error - current state = [" + mCurrent +"]");
                        fireErrorEvent(MediaExceptionUtil.getMediaException(30100));
                    }
                    break;
                case REQUEST_START:
                    try {
                        mCurrent.start();
                    } catch (IllegalStateException ex) {
                        Log.e(TAG, "current state = [" + mCurrent +"]");
                        fireErrorEvent(MediaExceptionUtil.getMediaException(30005));
                    } catch (MediaException ex) {
                        fireErrorEvent(ex);
                    } catch(Exception ex) {
                        Log.w(TAG, "start: Unknown error - current state = [" + mCurrent +"]");
                        fireErrorEvent(MediaExceptionUtil.getMediaException(30100));
                    }
                    break;
            }            
        }
    }
    
    /**
     * Quitting the looper drops any realize or start requests still queued. The handler is cleared
     * first, so that the two fields end up null together.
     */
    private void deleteAsyncProcThread() {
        Log.v(TAG, "deleteAsyncProcThread() enter");
        //mAsyncProcHandlerThread and mAsyncProcHandler exists both
        //or not exists both
        if(mAsyncProcHandler != null) {
            mAsyncProcHandler = null;
        }
        if(mAsyncProcHandlerThread != null) {
            // HandlerThread.getLooper returns null once the thread is no longer alive, hence the
            // check before quit.
            if (mAsyncProcHandlerThread.getLooper() != null) {
                mAsyncProcHandlerThread.getLooper().quit();
            }
            mAsyncProcHandlerThread = null;
        }
    }
    
    private void deleteEventDispatcherThread() {
        Log.v(TAG, "deleteEventDispatcherThread() enter");
        //mEventDispatcherHandlerThread and mEventDispatcherHandler exists both
        //or not exists both
        if(mEventDispatcherHandler != null) {
            mEventDispatcherHandler = null;
        }
        if(mEventDispatcherHandlerThread != null) {
            // Quitting discards any events still queued for listeners.
            if (mEventDispatcherHandlerThread.getLooper() != null) {
                mEventDispatcherHandlerThread.getLooper().quit();
            }
            mEventDispatcherHandlerThread = null;
        }
    }
    
    /**
     * Unlike error events, the payload is the bare playlistId string, with "-1" when there is no
     * source or the key is missing.
     */
    private void sendStartedEvent() {
        String playlistId = "-1";
        if (mCurrentDataSource != null) {
            playlistId = mCurrentDataSource.getKeyValue("playlistId");
            if (playlistId == null) {
                playlistId = "-1";
            }
        }
        fireEvent("started", playlistId);
    }
}
