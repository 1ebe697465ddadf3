/*
 * Drives a remote renderer from the phone: it shows the shared pictures or timed items in a
 * carousel and a large main picture, and offers a play/pause icon and seek bar for items with a
 * duration. Content from the send intent saved by GatewayActivity becomes a setup request, which
 * is sent through the controller the media service hands over in setController. The service
 * answers through mHandler with playlist chunks, transport states, current times and errors, which
 * update the shared fields mPlaylist, mCurrentSelectedContentNo, mMediaType and mPlaybackStatus.
 * Main pictures are decoded on a minimum-priority handler thread and returned to the main thread,
 * while two timers move the seek bar between current-time replies. Renderer changes and errors go
 * through the device list and status feedback screens, whose results restart setup in
 * onActivityResult.
 */
package com.sonyericsson.dlna.pushplayer.gallery.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.BitmapSampleSizeCalculater;
import com.sonyericsson.dlna.common.NetworkUtil;
import com.sonyericsson.dlna.common.UpnpServiceCpUtil;
import com.sonyericsson.dlna.common.stub.NetworkStubFactory;
import com.sonyericsson.dlna.library.devicemanager.ServiceStarter;
import com.sonyericsson.dlna.library.devicemanager.util.DeviceInfoUtil;
import com.sonyericsson.dlna.pushplayer.gallery.MediaController;
import com.sonyericsson.dlna.pushplayer.gallery.MediaServiceEventReceiver;
import com.sonyericsson.dlna.pushplayer.gallery.view.CarouselAdapter;
import com.sonyericsson.dlna.pushplayer.gateway.activity.GatewayActivity;
import com.sonyericsson.dlna.pushplayer.gateway.activity.StatusFeedBackActivity;
import com.sonyericsson.dlna.pushplayer.service.MediaControllerClient;
import com.sonyericsson.dlna.pushplayer.service.MediaServiceManager;
import com.sonyericsson.dlna.pushplayer.util.DiskCache;
import com.sonyericsson.dlna.pushplayer.util.HttpImageCreater;
import com.sonyericsson.dlna.pushplayer.util.NotificationUtil;
import com.sonyericsson.dlna.pushplayer.util.PlayerBaseActivity;
import com.sonyericsson.dlna.pushplayer.util.PlayerUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GalleryControllerActivity extends PlayerBaseActivity implements MediaControllerClient {
    /**
     * Used both as the message code of the decode and update handlers and as the starting value of
     * mSFADisplayCondition, so the first onResume opens the status feedback screen.
     */
    private static final int IMAGE_DISPLAY_OPERATION_CODE = 1;
    private static final int IMAGE_DISPLAY_NO_OPERATION_CODE = -1;

    /**
     * List number that the first playlist chunk must start with, and the item number selection
     * returns to whenever setup restarts.
     */
    private static final int FIRST_MEDIA_CONTENT_NUMBER = 0;

    private static final String TAG = "SemcDlnaPlayer";
    private static final String SUB_TAG = "GalleryControllerActivity :";

    /**
     * Request codes that let onActivityResult tell the device list result from the status feedback
     * result.
     */
    private static final int REQUEST_CODE_DMR = 1;
    private static final int REQUEST_CODE_STATUS_FEEDBAK = 2;

    private static final int MENU_CLOSE = 1;

    /**
     * Seek bar timing in milliseconds: the local update task runs every second starting at once,
     * while the renderer is asked for its position first after 5 s and then every 3 s.
     */
    private static final long SEEKBAR_UPDATETASK_EXECUTE_INTERVAL = 1000;
    private static final long SEEKBAR_GETCURRENTTIMETASK_EXECUTE_INTERVAL = 3000;
    private static final long SEEKBAR_GETCURRENTTIMETASK_START_INTERVAL = 5000;
    /**
     * Seek bar range; the update task's (diffTime * 1000) / mDuration step relies on this maximum
     * of 1000, e.g. one second of a 200 000 ms item adds 5 steps.
     */
    private static final int SEEKBAR_MAX_LENGTH = 1000;

    /** The current device UDN */
    private static String mCurrentUdn;

    // Main Picture
    private ImageView mMainPictureView;
    /**
     * Bitmap currently set on mMainPictureView; it is recycled here when replaced, when an error
     * screen opens and in onDestroy.
     */
    private Bitmap mCurrentShowingMainPicture;
    private Bitmap mCachePicure;
    /**
     * Looper of the handler thread on which MainPictureBmpDecodeHandler decodes pictures; the
     * thread starts in onCreate and its looper is quit in onDestroy.
     */
    private Looper mMinPriorityThreadLooper;
    private MainPictureBmpDecodeHandler mMainPictureBmpDecodeHandler;
    private HandlerThread mMinPriorityThread =
            new HandlerThread("GalleryControllerActivity_MinPriorityThread");

    // Carousel
    private CarouselAdapter mCarouselAdapter;

    // Media Data and Controller
    private ArrayList<Bundle> mPlaylist;
    /**
     * Service-side controller, null before setController and after unsetController; results of
     * calls made through it come back as events on mHandler.
     */
    private MediaController mController;
    private ImageView mPlayIcon;
    /**
     * Duration of the selected timed item in milliseconds, parsed from the content's duration
     * string; -1 until one is read, and a value of zero or less stops the update task from moving
     * the bar.
     */
    private int mDuration = -1;

    private ImageView mRendererIcon;

    /**
     * True until the status feedback screen returns a non-cancel result; while true, onPause hides
     * the renderer and controller views.
     */
    private boolean mFirsttime = true;

    /** Condition passed to the status feedback screen; 2 means it is not opened on resume. */
    private int mSFADisplayCondition = IMAGE_DISPLAY_OPERATION_CODE;

    /**
     * Set at the end of onCreate, so onDestroy skips its cleanup when onCreate finished early for
     * a missing intent.
     */
    private boolean mIsActivityInitialized = false;

    /**
     * Status value meaning no known playback state; resetController and errorStatusUnknown put it
     * back.
     */
    private int PLAYBACK_STATUS_UNKNOWN = -1;
    // Messaging
    private MediaServiceManager mMediaServiceManager;
    private MediaServiceEventReceiver mMediaServiceEventReceiver;
    private Bundle mRequest;

    /**
     * Last playback status taken from service events: the play icon pauses while it is 1 and plays
     * while it is 3, and transport state 0 stores 0.
     */
    private int mPlaybackStatus = PLAYBACK_STATUS_UNKNOWN;
    private TextView mRenderer;
    private LinearLayout mProgressLayout;
    private LinearLayout mRendererLayout;

    private Activity mActivity = null;

    /** media type (picture, music or video) */
    private int mMediaType = 0;
    /**
     * Playlist bundle of the selected item; resetController sets it to null, so
     * setControllerVisibility(true) may only run after it has been assigned again.
     */
    private Bundle mCurrentSelectedContent = null;
    /**
     * List number of the item the renderer is expected to play; transport state and playing events
     * carrying any other list number are ignored.
     */
    private int mCurrentSelectedContentNo = -1;

    /** Bitmap which is displayed in renderer. */
    private Bitmap mDefaultDeviceIcon;
    /** whether the window has focus */
    private volatile boolean mIsActivityForeground = false;
    /**
     * True between onStart and onStop; errorHandle shows its toasts only then.
     */
    private volatile boolean mIsVisible = false;
    private View mProgressView;

    // SeekBar
    private SeekBar mSeekBar;
    /**
     * Wall clock of the last update tick truncated to int; subtracting two truncated readings
     * still gives the elapsed milliseconds because int arithmetic wraps the same way for both.
     */
    private int mSeekBarStartTime = -1;
    /**
     * Elapsed playback milliseconds shown beside the seek bar, advanced by the update task and
     * replaced by each current-time reply or seek.
     */
    private int mSeekBarElapsedTime = 0;
    /**
     * Seek bar progress on the 0 to 1000 scale, kept apart from the view so it keeps advancing
     * while the window lacks focus and setProgress is skipped.
     */
    private int mSeekBarPosition = 0;
    private Timer mSeekBarUpdateTimer;
    private SeekBarUpdateTask mSeekBarUpdateTask;

    private TextView mSeekBarCurrentTimePosition;
    private TextView mSeekBarCurrentTimePositionBig;

    /**
     * Pixel offset chosen by calculateCurrentTime according to whether the time has an hour part.
     */
    private int mSeekBarOffset = 0;

    private Timer mSeekBarGetCurrentTimeTimer;
    private SeekBarGetCurrentTimeTask mSeekBarGetCurrentTimeTask;

    /**
     * True from the start of a seek gesture or key press until seekBarFinishSeek sends the seek or
     * a stop state arrives; while set, a playing event leaves the timers and controls as they are.
     */
    private boolean mSeekBarIsSeeking = false;

    private LinearLayout mControllerLayout;
    private LinearLayout mSeekBarLayout;

    /**
     * Renderer icon currently shown, recycled when a newer one is uploaded or when the icon tasks
     * finish.
     */
    private Bitmap mLastDeviceIcon;
    /**
     * Path of the last successfully decoded main picture; a decode request for the same path is
     * dropped, and null is stored after a failure so the path is tried again.
     */
    private String mLastCreateBitmapUri;

    /**
     * Reacts to the user moving the carousel by telling the service to skip to that item and
     * refreshing the main picture.
     */
    private CarouselAdapter.CarouselListener mCarouselListener = new CarouselAdapter.CarouselListener() {
        @Override
        public boolean onPotisionChanged(int position) {
            visibleProgressBar();
            if (mPlaylist != null) {
                // The carousel position indexes mPlaylist, while the service is addressed by the
                // list number stored inside the item bundle.
                Bundle data = mPlaylist.get(position);
                int listNo = (Integer)data.get("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO");

                mController.skip(listNo);
                mCurrentSelectedContentNo = listNo;

                // resetController clears mMediaType and mCurrentSelectedContent, so both are
                // assigned again after it rather than before.
                resetController();
                setControllerVisibility(false);
                mCurrentSelectedContent = mPlaylist.get(position);
                mMediaType = PlayerUtils.getMediaType(mCurrentSelectedContent
                        .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));
                displayMainPictureWithListNo(listNo);
            }
            return true;
        }
    };

    /**
     * Receives renderer icons produced by HttpImageCreater and moves all view work onto the main
     * thread through its own handler.
     */
    private HttpImageCreater.ImageListener mHttpImageListener = new HttpImageCreater.ImageListener() {
        // Created while the activity object is constructed on the main thread, so its runnables
        // run there; it shadows the activity's event handler of the same name.
        private Handler mHandler = new Handler();
        @Override
        public void onCreated(String udn, String uri, Bitmap deviceIcon) {
            // Icons of a renderer which is no longer selected are discarded.
            if (!udn.equals(getUdn()) && deviceIcon != null && !deviceIcon.isRecycled()) {
                deviceIcon.recycle();
            } else {
                // A null icon is posted as well, and IconUpLoader then leaves the view unchanged.
                IconUpLoader icon = new IconUpLoader(deviceIcon);
                mHandler.post(icon);
            }
        }

        // Sets the new icon on mRendererIcon and recycles the previous one only after the view
        // holds the new bitmap, so the view is never left drawing a recycled bitmap.
        class IconUpLoader implements Runnable {
            private Bitmap mDeviceIcon;

            private IconUpLoader(Bitmap deviceIcon) {
                mDeviceIcon = deviceIcon;
            }

            public void run() {
                if (mDeviceIcon != null && !mDeviceIcon.isRecycled()) {
                    mRendererIcon.setImageBitmap(mDeviceIcon);

                    if (mLastDeviceIcon != null && !mLastDeviceIcon.isRecycled()) {
                        mLastDeviceIcon.recycle();
                    }
                    mLastDeviceIcon = mDeviceIcon;
                }
            }
        }

        // Clears the icon view before recycling the last icon, the same order IconUpLoader keeps.
        class IconDestroyer implements Runnable {
            public void run() {
                mRendererIcon.setImageBitmap(null);
                if (mLastDeviceIcon != null && !mLastDeviceIcon.isRecycled()) {
                    mLastDeviceIcon.recycle();
                }
            }
        }

        // Removes the shown renderer icon on the main thread once HttpImageCreater reports its
        // tasks finished.
        @Override
        public void onFinishedTask() {
            IconDestroyer icon = new IconDestroyer();
            mHandler.post(icon);
        }
    };

    /**
     * OK button of the no-content dialog: sets result 1281 for the starter of this activity,
     * closes the notification and ends the activity; onActivityResult treats 1281 from the status
     * feedback screen the same way.
     */
    private DialogInterface.OnClickListener mAppFinishClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            setResult(1281);
            NotificationUtil.close(getApplicationContext());
            finish();
        }
    };

    /**
     * Listener to receive touch event of progress layout. it does not do anything with touch
     * event.
     */
    private View.OnTouchListener mProgressTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves every touch on the progress layout unconsumed.
            return false;
        }
    };

    /** Listener to receive click event of renderer button. */
    private View.OnClickListener mRendererButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If finish() is already called, do nothing.
            if (GalleryControllerActivity.this.isFinishing()) {
                return;
            }
            // The renderer UDN before the list opens is kept in static mCurrentUdn, so
            // onActivityResult can tell whether the user picked a different renderer.
            mCurrentUdn = getUdn();
            // CLEAR_TOP with SINGLE_TOP reuses an existing device list instance, and NO_HISTORY
            // keeps it off the back stack once it is left.
            Intent i = new Intent("com.sonyericsson.dlna.pushplayer.action.DlnaDeviceList.View")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivityForResult(i, REQUEST_CODE_DMR);
        }
    };

    /**
     * Runs on the main thread and receives decoded main pictures from MainPictureBmpDecodeHandler;
     * the old bitmap is detached from the view before it is recycled.
     */
    private Handler mMainPictureUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bitmap mainPictureBitmap = (Bitmap)msg.obj;

            // remove the picture which is currently shown.
            if (mMainPictureView != null && mCurrentShowingMainPicture != null
                    && !mCurrentShowingMainPicture.isRecycled()) {

                mMainPictureView.setImageBitmap(null);
                mCurrentShowingMainPicture.recycle();
                mCurrentShowingMainPicture = null;
            }

            // bitmap is null when decoding failed.
            if (mainPictureBitmap != null) {
                mMainPictureView.setImageBitmap(mainPictureBitmap);
                mCurrentShowingMainPicture = mainPictureBitmap;
            }
        }
    };

    /**
     * Toggles playback: the controls are disabled and the progress bar shown until the service
     * reports the new state, and the icon is switched ahead of that reply.
     */
    private View.OnClickListener mPlayIconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControllerEnabled(false);
            visibleProgressBar();
            // Status 1 pauses and status 3 plays; with any other status the controls are only
            // disabled and the progress bar shown, with no request sent.
            if (mPlaybackStatus == 1) {

                mPlayIcon.setImageResource(R.drawable.push_player_play_icon);
                mController.pause();
            } else if (mPlaybackStatus == 3) {

                mPlayIcon.setImageResource(R.drawable.push_player_pause_icon);
                mController.play();
            }
        }
    };

    /**
     * Touch handling of the seek bar: dragging shows the time under the thumb in the large label,
     * and releasing sends the seek.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // Update current time position to be displayed while user seeking SeekBar.
                String videoPosText = formatCurrentTimeFromSeekPosition(progress);
                mSeekBarCurrentTimePositionBig.setText(videoPosText);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seekBarPrepareForSeek();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarFinishSeek();
        }
    };

    /**
     * Arrow keys on the focused seek bar bracket a seek the same way touch does: the first key
     * down starts it and key up finishes it.
     */
    private View.OnKeyListener mSeekBarKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Repeated key-down events are excluded so a held key does not run the preparation
                // again.
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {

                    // SeekBar seeking start with KEYCODE_DPAD_RIGHT
                    // or KEYCODE_DPAD_LEFT.
                    seekBarPrepareForSeek();

                } else if (event.getAction() == KeyEvent.ACTION_UP) {

                    // SeekBar seeking finish with KEYCODE_DPAD_RIGHT
                    // or KEYCODE_DPAD_LEFT.
                    seekBarFinishSeek();
                }
            }
            // Returning false lets the SeekBar still move its own progress for the key.
            return false;
        }
    };

    /** Receives events from the media service. */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each event bundle carries an event type and, for item-related events, the list
            // number of the item it concerns.
            Bundle result = msg.getData();
            int code = result.getInt("com.sonyericsson.dlna.pushplayer.extra.EVENT_TYPE");
            int listNo = result.getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO");

            // Transport state changed.
            if (code == 8) {
                int state = result.getInt("com.sonyericsson.dlna.pushplayer.extra.TRANSPORT_STATE");
                // Events without a list number or for another item are dropped, so a late state of
                // a previous item cannot change the current controls.
                if (listNo < 0 || mCurrentSelectedContentNo != listNo) {
                    return;
                }
                switch (state) {
                    // State 0 hides and disables the controls of timed items once, clears seeking
                    // and records status 0; a repeated state 0 returns early. After break the code
                    // is still 8, which the switch below ignores.
                    case 0:
                        if (mPlaybackStatus != 0 && mCurrentSelectedContentNo == listNo) {
                            if (mMediaType == 2 || mMediaType == 1) {
                                resetController();
                                setControllerVisibility(false);
                                setControllerEnabled(false);
                            }
                            mSeekBarIsSeeking = false;
                            mPlaybackStatus = 0;
                            goneProgressBar();
                            break;
                        }
                        return;
                    case 1:
                        // Handled as a playing event below.
                        code = 1;
                        break;
                    // State 3 is accepted only from status 1: the seek bar is frozen, both timers
                    // stop and the current time is asked for once so the label matches where the
                    // renderer stopped; from any other status the event is dropped.
                    case 3:
                        if (mPlaybackStatus == 1 && mCurrentSelectedContentNo == listNo) {
                            if (mMediaType == 2 || mMediaType == 1) {
                                mSeekBarCurrentTimePosition.setVisibility(View.VISIBLE);
                                mSeekBarCurrentTimePositionBig.setVisibility(View.INVISIBLE);
                                mPlayIcon.setVisibility(View.VISIBLE);
                                mSeekBar.setEnabled(false);
                                setPlayIconEnabled(true);
                                mPlayIcon.setImageResource(R.drawable.push_player_play_icon);
                                seekBarStopUpdateTimer();
                                seekBarStopGetCurrentTimeTimer();
                                if (mController != null) {
                                    mController.getCurrentTime();
                                }
                            }
                            mPlaybackStatus = 3;
                            goneProgressBar();
                            break;
                        }
                        return;
                    // State 6 only hides the progress bar; other states fall through with code 8,
                    // which the switch below ignores.
                    case 6:
                        goneProgressBar();
                        break;
                    default:
                        break;
                }
            }

            switch (code) {
                // Playing event, also reached from transport state 1: syncs the carousel and main
                // picture to the item, then for timed items starts the timers and enables the
                // controls unless a seek is in progress.
                case 1:
                    if (mCurrentSelectedContentNo == listNo) {
                        mCarouselAdapter.changePosition(mCurrentSelectedContentNo);
                        if (mPlaylist == null) {
                            Log.w(TAG, SUB_TAG + "mHandler$handleMessagehas not receive PLAY_LIST yet");
                        } else if (mPlaylist.size() <= mCurrentSelectedContentNo) {
                            Log.w(TAG, SUB_TAG + "mHandler$handleMessageplayList does not have index"
                                    + mCurrentSelectedContentNo);
                        } else {
                            mCurrentSelectedContent = mPlaylist.get(mCurrentSelectedContentNo);
                            mMediaType = PlayerUtils.getMediaType(mCurrentSelectedContent
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));
                            displayMainPictureWithListNo(mCurrentSelectedContentNo);
                            if (mMediaType != 2 && mMediaType != 1) {
                                resetController();
                                setControllerVisibility(false);
                                setControllerEnabled(false);
                            } else if (!mSeekBarIsSeeking) {
                                // Timers start only with a parsed duration; -1 means none was
                                // read, while 0 still starts them and the update task then returns
                                // before moving the bar.
                                if (mDuration >= 0) {
                                    seekBarStartUpdateTimer();
                                    seekBarStartGetCurrentTimeTimer();
                                }
                                setControllerVisibility(true);
                                setControllerEnabled(true);
                                mPlayIcon.setImageResource(R.drawable.push_player_pause_icon);
                            }
                            mPlaybackStatus = 1;
                            goneProgressBar();
                        }
                    }
                    break;

                case 5: {
                    // Play list received.
                    if (mPlaylist == null) {
                        // The first chunk fixes the playlist; it must start with list number 0,
                        // otherwise it is dropped and mPlaylist stays null so a later chunk can be
                        // taken as the first.
                        mPlaylist = result.getParcelableArrayList("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST");
                        // An empty first list shows a dialog whose only button ends the activity.
                        if (mPlaylist.isEmpty()) {
                            showNoContentDialog();
                            goneProgressBar();
                            break;
                        }
                        Bundle oneItem = mPlaylist.get(0);
                        if (oneItem == null) {
                            Log.w(TAG, SUB_TAG + "oneItem is null");
                            break;
                        }
                        int contentListNumber = (Integer)oneItem
                                .get("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_LIST_NO");
                        if (contentListNumber != FIRST_MEDIA_CONTENT_NUMBER) {
                            mPlaylist = null;
                            break;
                        }
                        mCurrentSelectedContent = oneItem;
                        // The first item's picture path and duration are read here by media type:
                        // type 3 uses the data path and orientation, type 2 the thumbnail and type
                        // 1 the album art, and types 1 and 2 update mDuration.
                        int orientation = 0;
                        mMediaType = PlayerUtils.getMediaType(oneItem
                                .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));
                        String contentFilePath = null;
                        if (mMediaType == 3) {
                            contentFilePath = oneItem
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA");
                            orientation = oneItem
                                    .getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_ORIENTATION");
                        } else if (mMediaType == 2) {
                            contentFilePath = oneItem
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA");
                            String duration = mCurrentSelectedContent
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
                            if (duration != null) {
                                mDuration = Integer.parseInt(duration);
                            }
                        } else if (mMediaType == 1) {
                            contentFilePath = mCurrentSelectedContent
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART");
                            String duration = mCurrentSelectedContent
                                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
                            if (duration != null) {
                                mDuration = Integer.parseInt(duration);
                            }
                        }
                        createCarousel(mPlaylist);
                        mCurrentSelectedContent = oneItem;
                        mCarouselAdapter.changePosition(0);
                        displayMainPictureWithFilePath(contentFilePath, orientation);
                        break;
                    }

                    // Additional part of the play list.
                    ArrayList<Bundle> playList =
                            result.getParcelableArrayList("com.sonyericsson.dlna.pushplayer.extra.PLAYLIST");
                    // Start number handed to the adapter is one past the current size, e.g. 20
                    // items held gives 21; the new chunk is then appended whatever list numbers it
                    // carries.
                    int updatedStartNumber = mPlaylist.size() + 1;
                    Iterator<Bundle> iterator = playList.iterator();
                    while (iterator.hasNext()) {
                        Bundle oneItem = iterator.next();
                        mPlaylist.add(oneItem);
                    }
                    mCarouselAdapter.notifyUpdateList(mPlaylist, updatedStartNumber);
                    break;
                }

                case 6: {
                    // Error occurred.
                    int errorCode = result.getInt("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE");
                    int errorLevel = result.getInt("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL");
                    // errorHandle splits the work by error level; the progress bar is hidden
                    // either way.
                    errorHandle(result, errorCode, errorLevel);
                    goneProgressBar();
                    break;
                }

                case 7: {
                    // Current playback time received.
                    if ((mPlaybackStatus != 1 && mPlaybackStatus != 3)
                            || (mMediaType != 2 && mMediaType != 1)) {
                        break;
                    }
                    int time = result.getInt("com.sonyericsson.dlna.pushplayer.extra.PROGRESS_TIME");
                    // A zero time or unknown duration leaves the bar as it was. Example: 30 000 ms
                    // of a 120 000 ms item gives 0.25, and 0.25 times 1000 rounds to position 250.
                    if (time > 0 && mDuration > 0) {
                        double percent = (double)time / mDuration;
                        mSeekBarPosition = (int)Math.round(mSeekBar.getMax() * percent);
                        if (mIsActivityForeground) {
                            mSeekBar.setProgress(mSeekBarPosition);
                        }
                        mSeekBarElapsedTime = time;
                        mSeekBarCurrentTimePosition.setText(calculateCurrentTime(mSeekBarElapsedTime));
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Level 2 errors concern the current item and end in a toast; level 1 errors concern the
        // renderer or device and raise a notification, refresh the renderer list and open the
        // status feedback screen. Other levels change nothing.
        private void errorHandle(Bundle result, int errorCode, int errorLevel) {
            String errorMessage = null;
            if (errorLevel == 2) {
                // Codes after which playback cannot go on pass through errorStatusUnknown, which
                // resets the status; seek failures re-enable the controls so another seek can be
                // tried.
                switch (errorCode) {
                    case 703:
                        errorMessage = errorStatusUnknown(errorMessage);
                        break;
                    case 704:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_toast_not_supported_file_format_txt);
                        errorMessage = errorStatusUnknown(errorMessage);
                        break;
                    case 710:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_toast_seek_error_txt);
                        setControllerEnabled(true);
                        break;
                    case 711:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_toast_seek_error_txt);
                        setControllerEnabled(true);
                        break;
                    case 714:
                        errorMessage = errorStatusUnknown(errorMessage);
                        break;
                    case 716:
                        errorMessage = errorStatusUnknown(errorMessage);
                        break;
                    case 30008:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_generic_error_txt);
                        break;
                    case 30009:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_toast_not_supported_action_txt);
                        break;
                    case 90907:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_dialog_message_no_contents_txt);
                        break;
                    // Unlisted codes leave errorMessage null and only restore the controls: while
                    // playing, the pause icon and both controls come back; otherwise the play icon
                    // is enabled but seeking stays disabled.
                    default:
                        if (mPlaybackStatus == 1) {
                            mPlayIcon.setImageResource(R.drawable.push_player_pause_icon);
                            setControllerEnabled(true);
                            break;
                        }
                        mPlayIcon.setImageResource(R.drawable.push_player_play_icon);
                        setPlayIconEnabled(true);
                        mSeekBar.setEnabled(false);
                        break;
                }
                if (errorMessage != null && mIsVisible) {
                    PlayerUtils.showToast(GalleryControllerActivity.this, errorMessage);
                }
            } else if (errorLevel == 1) {
                // Each case picks a message and a notification id for errorNotification; 10007
                // gives a message without any notification.
                switch (errorCode) {
                    case 2104:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_notification_summary_timeout_occurred_txt);
                        errorNotification(5);
                        break;
                    case 2116:
                    case 30001:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_cannot_access_renderer_txt);
                        errorNotification(3);
                        // For these codes the saved renderer is also forgotten, so getUdn no
                        // longer returns it.
                        DeviceInfoUtil.clearSavedDeviceInfo(getApplicationContext());
                        break;
                    case 10002:
                    case 30007:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_device_not_res_txt);
                        errorNotification(6);
                        break;
                    case 10007:
                        errorMessage = getResources()
                                .getString(R.string.push_strings_player_device_not_res_txt);
                        break;
                    // Unlisted codes are narrowed down: an unreadable memory card first, then
                    // Wi-Fi, where Wi-Fi plus a connected access point counts as an unexpected
                    // error and anything else as a Wi-Fi disconnect; without a network factory the
                    // error counts as unexpected.
                    default: {
                        if (!StatusFeedBackActivity.isSdCardReadByApplication()) {
                            errorMessage = getResources()
                                    .getString(R.string.push_strings_notification_summary_memory_card_unavailable_txt);
                            errorNotification(2);
                            break;
                        }
                        NetworkStubFactory networkFactory = NetworkStubFactory
                                .getFactory("com.sonyericsson.dlna.common.stub.NetworkStubFactoryImpl");
                        if (networkFactory != null) {
                            if (NetworkUtil.isWifiConnected(networkFactory.getWifiManagerEx(getApplicationContext()))
                                    && NetworkUtil.isAccessPointConnected(
                                            networkFactory.getConnectivityManagerEx(getApplicationContext()))) {
                                errorMessage = getResources()
                                        .getString(R.string.push_strings_notification_summary_unexpected_error_txt);
                                errorNotification(0);
                                break;
                            }
                            errorMessage = getResources()
                                    .getString(R.string.push_strings_notification_summary_wifi_disconnected_txt);
                            errorNotification(1);
                            break;
                        }
                        errorMessage = getResources()
                                .getString(R.string.push_strings_notification_summary_unexpected_error_txt);
                        errorNotification(0);
                        break;
                    }
                }
                if (errorMessage != null && mIsVisible) {
                    PlayerUtils.showToast(GalleryControllerActivity.this, errorMessage);
                }
                // Refreshes the renderer list after a device-level error, before the status
                // feedback screen opens.
                try {
                    UpnpServiceCpUtil.clearAndRefreshDmrList(2);
                } catch (Exception e) {
                    // ignored, the status feedback screen is opened anyway
                }
                openStatusFeedBackErrorCase(errorCode, errorLevel);
            }
        }

        // Marks the status unknown and hides the controls of timed items; a message already chosen
        // by the caller is kept, otherwise the generic could-not-play text is used.
        private String errorStatusUnknown(String errorMessage) {
            mPlaybackStatus = PLAYBACK_STATUS_UNKNOWN;
            if (errorMessage == null) {
                errorMessage = getResources()
                        .getString(R.string.push_strings_player_toast_could_not_play_txt);
            }
            if (mMediaType == 2 || mMediaType == 1) {
                resetController();
                setControllerVisibility(false);
            }
            return errorMessage;
        }
    };

    /**
     * Prepare SeekBar for seek operation.
     */
    private void seekBarPrepareForSeek() {

        // Stopping both timers keeps them from moving the thumb or fetching a position while the
        // user drags; seekBarFinishSeek does not restart them, the next playing event does.
        mSeekBarIsSeeking = true;

        mSeekBarCurrentTimePosition.setVisibility(View.INVISIBLE);
        mSeekBarCurrentTimePositionBig.setVisibility(View.VISIBLE);
        mPlayIcon.setVisibility(View.GONE);

        seekBarStopUpdateTimer();
        seekBarStopGetCurrentTimeTimer();
    }

    /**
     * Finish SeekBar seek operation.
     */
    private void seekBarFinishSeek() {

        mSeekBarCurrentTimePosition.setVisibility(View.VISIBLE);
        mSeekBarCurrentTimePositionBig.setVisibility(View.INVISIBLE);
        mPlayIcon.setVisibility(View.VISIBLE);

        // A seek is sent only while the status is 1; otherwise just the labels are restored and
        // mSeekBarIsSeeking stays set until a stop state clears it.
        if (mPlaybackStatus == 1) {

            mSeekBarPosition = mSeekBar.getProgress();
            // The long cast keeps the product from overflowing: progress 500 on a 7 200 000 ms
            // item gives 3 600 000 000, beyond int, and dividing by 1000 yields 3 600 000 ms.
            int seekTime = (int)((long)mSeekBarPosition * mDuration / mSeekBar.getMax());

            mController.seek(seekTime);
            mSeekBarElapsedTime = seekTime;
            mSeekBarCurrentTimePosition.setText(calculateCurrentTime(mSeekBarElapsedTime));

            if (mMediaType == 2 || mMediaType == 1) {

                // Controls stay disabled with the progress bar shown until the service reports the
                // state after the seek.
                setControllerEnabled(false);
                visibleProgressBar();
            }
            mSeekBarIsSeeking = false;
        }
    }

    /** Format current time to be displayed from SeekBar position. */
    private String formatCurrentTimeFromSeekPosition(int position) {
        String videoPosText;
        // The thumb position becomes milliseconds through its share of the maximum: 250 of 1000 on
        // a 200 000 ms item gives 50 000 ms, shown in the minutes-seconds format as 00 and 50.
        double ratio = (double)position / (double)mSeekBar.getMax();

        DecimalFormat decimalFormat = new DecimalFormat("00");
        String format = getString(R.string.push_strings_dev_player_current_time_2_txt);
        // Results of zero or less keep this default, the minutes-seconds format filled with 00 and
        // 00.
        videoPosText = String.format(
                format, decimalFormat.format(0), decimalFormat.format(0));

        int duration = (int)(mDuration * ratio);
        if (duration > 0) {
            String temp = getString(R.string.dev_push_strings_empty_string_txt);
            // Hours wrap at 24, and the hour format is used only when the hour part is non-zero.
            int hour = (duration / 1000 / 60 / 60) % 24;
            int min = (duration / 1000 / 60) % 60;
            int sec = (duration / 1000) % 60;
            if (hour > 0) {
                format = getString(R.string.push_strings_dev_player_current_time_1_txt);
                temp = String.format(format, decimalFormat.format(hour),
                        decimalFormat.format(min), decimalFormat.format(sec));
            } else {
                format = getString(R.string.push_strings_dev_player_current_time_2_txt);
                temp = String.format(format, decimalFormat.format(min),
                        decimalFormat.format(sec));
            }
            videoPosText = temp;
        }

        return videoPosText;
    }

    // ------------------------------------------------------------
    // ------------------- Timer Operation ------------------------
    // ------------------------------------------------------------
    /** Start SeekBar update timer. */
    private void seekBarStartUpdateTimer() {

        // A running update timer is stopped first, so calling start twice never leaves two tasks
        // running.
        seekBarStopUpdateTimer();

        // Prepare data for SeekBar update.
        mSeekBarStartTime = (int)System.currentTimeMillis();
        mSeekBarUpdateTimer = new Timer("SeekBar update Timer");
        // The task posts its view updates through runOnUiThread of the Activity object created
        // here, since TimerTask.run executes on the timer's own thread.
        mActivity = new Activity();
        mSeekBarUpdateTask = new SeekBarUpdateTask(mActivity);
        // schedule throws IllegalArgumentException for a negative delay or period and
        // IllegalStateException for a cancelled timer or task; both are only logged.
        try {
            mSeekBarUpdateTimer.schedule(mSeekBarUpdateTask, 0, SEEKBAR_UPDATETASK_EXECUTE_INTERVAL);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.w(TAG, SUB_TAG + e.toString());
        }

    }

    /** Stop SeekBar update timer. */
    private void seekBarStopUpdateTimer() {

        // Cancelling and purging end the timer thread and drop queued tasks; the fields are
        // nulled, so a call while already stopped does nothing.
        if (mSeekBarUpdateTimer != null) {
            mSeekBarUpdateTimer.cancel();
            mSeekBarUpdateTimer.purge();
            mSeekBarUpdateTimer = null;
        }
        if (mSeekBarUpdateTask != null) {
            mSeekBarUpdateTask.cancel();
            mSeekBarUpdateTask = null;
        }

        if (mActivity != null) {
            mActivity = null;
        }
    }

    /** Start SeekBar get current time timer. */
    private void seekBarStartGetCurrentTimeTimer() {

        // A running current-time timer is replaced, never doubled.
        seekBarStopGetCurrentTimeTimer();

        mSeekBarGetCurrentTimeTimer = new Timer("Get Current Time");
        mSeekBarGetCurrentTimeTask = new SeekBarGetCurrentTimeTask();
        try {
            // The first request waits 5 s and then repeats every 3 s; each reply arrives on
            // mHandler as event 7 and resyncs the bar.
            mSeekBarGetCurrentTimeTimer.schedule(mSeekBarGetCurrentTimeTask,
                    SEEKBAR_GETCURRENTTIMETASK_START_INTERVAL,
                    SEEKBAR_GETCURRENTTIMETASK_EXECUTE_INTERVAL);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, SUB_TAG + e.toString());
        } catch (IllegalStateException e) {
            Log.w(TAG, SUB_TAG + e.toString());
        }
    }

    /** Stop SeekBar get current time timer. */
    private void seekBarStopGetCurrentTimeTimer() {

        if (mSeekBarGetCurrentTimeTimer != null) {
            mSeekBarGetCurrentTimeTimer.cancel();
            mSeekBarGetCurrentTimeTimer.purge();
            mSeekBarGetCurrentTimeTimer = null;
        }
        if (mSeekBarGetCurrentTimeTask != null) {
            mSeekBarGetCurrentTimeTask.cancel();
            mSeekBarGetCurrentTimeTask = null;
        }
    }

    /** Execute Seek Bar Update Task Process. */
    private class SeekBarUpdateTask extends TimerTask {
        /**
         * Activity whose runOnUiThread carries each tick to the UI; it shadows the outer mActivity
         * field and holds the object that field had when the task was made.
         */
        private Activity mActivity;

        public SeekBarUpdateTask(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            // Each tick builds a runnable so the time arithmetic and view updates happen on the UI
            // side, where mHandler also writes the shared seek bar fields.
            Runnable runnableUi = new Runnable() {

                @Override
                public void run() {

                    // Get current time.
                    int currentTime = (int)System.currentTimeMillis();
                    // The difference is the real time since the previous tick, normally about 1000
                    // ms, so a late tick catches up in one step.
                    int diffTime = currentTime - mSeekBarStartTime;

                    // Elapsed time since the last update.
                    mSeekBarElapsedTime += diffTime;

                    // Update start timer value.
                    mSeekBarStartTime = currentTime;

                    // Invalid duration value.
                    if (mDuration <= 0) {
                        return;
                    }

                    // Update SeekBar point.
                    if (mSeekBarPosition <= mSeekBar.getMax()) {
                        mSeekBarPosition += (diffTime * 1000) / mDuration;
                        if (mIsActivityForeground) {
                            mSeekBar.setProgress(mSeekBarPosition);
                        }

                        // Elapsed time is capped at the duration so the label never shows more
                        // than the item length.
                        if (mSeekBarElapsedTime > mDuration) {
                            mSeekBarElapsedTime = mDuration;
                        }
                        mSeekBarCurrentTimePosition.setText(
                                calculateCurrentTime(mSeekBarElapsedTime));
                        if (mSeekBar.getVisibility() == View.VISIBLE) {
                            mSeekBarCurrentTimePosition.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            mActivity.runOnUiThread(runnableUi);

        }
    }

    /** Execute Seek Bar Get Current Time Task Process. */
    private class SeekBarGetCurrentTimeTask extends TimerTask {
        public SeekBarGetCurrentTimeTask() {
        }

        /**
         * Runs on the timer thread and only asks the controller; the answer comes back as a
         * current-time event, and a null controller skips the tick.
         */
        @Override
        public void run() {
            if (mController != null) {
                mController.getCurrentTime();
            }
        }
    }

    /**
     * Error notification.
     * @param errorId The error Id.
     */
    private void errorNotification(int errorId) {
        // The pending intent brings this activity back when the notification is tapped; the error
        // id is passed on to NotificationUtil.error.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this,
                        GalleryControllerActivity.class), 0);

        NotificationUtil.error(getApplicationContext(), contentIntent, errorId);
    }

    /**
     * Non-cancellable error dialog for an empty first playlist; its only button ends the activity
     * through mAppFinishClickListener.
     */
    private void showNoContentDialog() {
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
        errorDialog.setTitle(R.string.push_strings_player_dialog_title_error_txt);
        errorDialog.setMessage(R.string.push_strings_player_dialog_message_no_contents_txt);
        errorDialog.setPositiveButton(android.R.string.ok, mAppFinishClickListener);
        errorDialog.setCancelable(false);
        errorDialog.create().show();
    }
    // ------------------------------------------------------------
    // ------------------- Image operation ------------------------
    // ------------------------------------------------------------

    private void displayMainPictureWithFilePath(String filePath, int orientation) {

        // Pending decode and display messages are removed first, so only the newest request is
        // decoded and shown when the user moves quickly through the carousel. Without the decode
        // handler, which onCreate creates, the request is dropped.
        if (mMainPictureBmpDecodeHandler != null && mMainPictureUpdateHandler != null) {
            mMainPictureBmpDecodeHandler.removeMessages(IMAGE_DISPLAY_OPERATION_CODE);
            mMainPictureUpdateHandler.removeMessages(IMAGE_DISPLAY_OPERATION_CODE);
        } else {
            Log.w(TAG, SUB_TAG + "displayMainPictureWithFilePath()null");
            return;
        }

        final Message createImageMessage = mMainPictureBmpDecodeHandler.obtainMessage();
        // Path and orientation travel together in an Object array, the orientation boxed as
        // Integer, which MainPictureBmpDecodeHandler unpacks in that order.
        createImageMessage.obj = new Object[] {
                filePath, orientation
        };
        createImageMessage.what = IMAGE_DISPLAY_OPERATION_CODE;

        mMainPictureBmpDecodeHandler.sendMessage(createImageMessage);
    }

    /**
     * Shows the item stored under the CONTENT key of a bundle and sets mMediaType, mDuration and
     * the controller for it; when the bundle lacks that item only mCurrentSelectedContent changes,
     * becoming null.
     */
    private void displayMainPictureWithBundle(Bundle bundle) {

        String contentFilePath = null;
        String duration = null;
        int orientation = 0;

        mCurrentSelectedContent = bundle
                .getParcelable("com.sonyericsson.dlna.pushplayer.extra.CONTENT");

        if (mCurrentSelectedContent != null) {
            mMediaType = PlayerUtils.getMediaType(mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));

            if (mMediaType == 3) {
                contentFilePath = mCurrentSelectedContent
                        .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA");
                orientation = mCurrentSelectedContent
                        .getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_ORIENTATION");

            } else if (mMediaType == 2) {
                contentFilePath = mCurrentSelectedContent
                        .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA");

            } else if (mMediaType == 1) {
                contentFilePath = mCurrentSelectedContent
                        .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART");
            }

            if (mMediaType == 2
                    || mMediaType == 1) {
                duration = mCurrentSelectedContent
                        .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
                if (duration != null) {
                    mDuration = Integer.parseInt(duration);
                }
                // Timed items get visible controls with the play icon disabled until a playing
                // event enables it.
                setControllerVisibility(true);
                setPlayIconEnabled(false);
            } else {
                setControllerVisibility(false);
            }

            displayMainPictureWithFilePath(contentFilePath, orientation);
        }
    }

    /**
     * The list number is used directly as the playlist index; an index past the end of the list
     * does nothing.
     */
    private void displayMainPictureWithListNo(int listNo) {
        if (mPlaylist == null || mPlaylist.size() <= listNo) {
            return;
        }

        mCurrentSelectedContent = mPlaylist.get(listNo);
        mMediaType = PlayerUtils.getMediaType(mCurrentSelectedContent
                .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));

        String contentFilePath = null;
        int orientation = 0;
        if (mMediaType == 3) {
            contentFilePath = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DATA");
            orientation = mCurrentSelectedContent
                    .getInt("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_ORIENTATION");

        } else if (mMediaType == 2) {
            contentFilePath = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_THUMBNAIL_DATA");
            String duration = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
            if (duration != null) {
                mDuration = Integer.parseInt(duration);
            }
        } else if (mMediaType == 1) {
            contentFilePath = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_ALBUM_ART");
            String duration = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
            if (duration != null) {
                mDuration = Integer.parseInt(duration);
            }
        }

        displayMainPictureWithFilePath(contentFilePath, orientation);
    }

    /**
     * Runs on the minimum-priority thread: decodes the requested picture and posts the result,
     * possibly null, to mMainPictureUpdateHandler on the main thread.
     */
    private class MainPictureBmpDecodeHandler extends Handler {
        public MainPictureBmpDecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            Object msgData[] = (Object[])msg.obj;
            String filePath = (String)msgData[0];
            // A repeated path is dropped without any reply, so the picture on screen stays; a null
            // path always goes on to decoding.
            if (filePath != null && filePath.equals(mLastCreateBitmapUri)) {
                return;
            }
            int orientation = (Integer)msgData[1];

            Bitmap returnValue = createImage(filePath, orientation);
            mLastCreateBitmapUri = filePath;

            // After a failed decode the path is forgotten, so asking for it again retries instead
            // of being dropped.
            if (returnValue == null) {
                mLastCreateBitmapUri = null;
            }

            final Message createImageMessage = mMainPictureUpdateHandler.obtainMessage();
            createImageMessage.obj = returnValue;
            createImageMessage.what = IMAGE_DISPLAY_OPERATION_CODE;

            mMainPictureUpdateHandler.sendMessage(createImageMessage);
        }
    }

    /**
     * Clears the screen before the status feedback screen opens: views hidden, controller reset
     * and main picture released. Condition 0 is passed along and kept, so the next onResume opens
     * that screen again unless its result changes the condition.
     */
    private void openStatusFeedBackErrorCase(int errorCode, int errorLevel) {

        goneProgressBar();
        setLayoutVisibility(View.INVISIBLE);

        resetController();
        setControllerVisibility(false);

        if (mMainPictureView != null && mCurrentShowingMainPicture != null &&
                !mCurrentShowingMainPicture.isRecycled()) {
            mMainPictureView.setImageBitmap(null);
            mCurrentShowingMainPicture.recycle();
            mCurrentShowingMainPicture = null;
        }

        mSFADisplayCondition = 0;
        Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.StatusFeedBack.View")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SKIP_STATUSFEEDBACK", mSFADisplayCondition);
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_CODE", errorCode);
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", errorLevel);
        startActivityForResult(intent, REQUEST_CODE_STATUS_FEEDBAK);
    }

    /**
     * Decodes a picture scaled for the screen. GIF files go to DiskCache with a 640 by 480 bound;
     * other files are measured first, then decoded with a sample size chosen from their size and
     * the shorter display side, in RGB_565, which uses two bytes per pixel.
     */
    private Bitmap createImage(final String filePath, final int orientation) {

        Bitmap bmp = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (filePath != null && filePath.toLowerCase(Locale.US).endsWith(".gif")) {
            bmp = DiskCache.createBitmapForGif(filePath, 640, 480, false);
        } else {
            options.inPurgeable = true;
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels.
            BitmapFactory.decodeFile(filePath, options);

            options.inPreferredConfig = Bitmap.Config.RGB_565;

            WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();

            int width = disp.getWidth();
            int height = disp.getHeight();
            int suitableRadiusForDisplay = width < height ? width : height;
            // computeSampleSize gets the bounds from the first pass, the shorter display side and
            // a fixed pixel limit.
            options.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize(options.outWidth,
                    options.outHeight, suitableRadiusForDisplay,
                    786432);

            options.inJustDecodeBounds = false;

            // Running out of memory gives a null bitmap rather than ending the decode thread; the
            // update handler then shows no picture.
            try {
                bmp = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, SUB_TAG + e.toString());
                bmp = null;
            }
        }

        Bitmap returnValue;
        // A non-zero orientation yields a rotated copy and the unrotated bitmap is recycled; if
        // rotation fails the result is null.
        if (bmp != null && orientation != 0) {
            returnValue = rotateBitmap(bmp, orientation);
            bmp.recycle();
        } else {
            returnValue = bmp;
        }

        return returnValue;
    }

    // ------------------------------------------------------------
    // --------------- Carousel operation -------------------------
    // ------------------------------------------------------------

    private void createCarousel(ArrayList<Bundle> playlist) {

        // The adapter is created in onCreate only for send intents; without it the carousel is
        // skipped.
        if (mCarouselAdapter == null) {
            Log.w(TAG, SUB_TAG + "createCarousel()" + "<out>: mCarouselAdapter has closed already.");
            return;
        }

        if (playlist != null) {

            final int share_position = 0;
            // The adapter reports user moves through mCarouselListener and starts at position 0.
            mCarouselAdapter.prepare(this, mCarouselListener, playlist,
                    R.id.carouselview, share_position);
            mCarouselAdapter.setVisibility(true);
            mCarouselAdapter.changePosition(0);
        }
    }

    /**
     * Showing the controls reads the duration from mCurrentSelectedContent, which must be
     * non-null; the seek bar and time label appear only for a positive duration, so "0" or
     * unparsable text leaves them gone while the play icon shows.
     */
    private void setControllerVisibility(boolean mVisible) {
        if (mPlayIcon == null || mSeekBar == null || mSeekBarCurrentTimePosition == null) {
            return;
        }
        if (mVisible) {
            mPlayIcon.setVisibility(View.VISIBLE);

            // The SeekBar is only shown for a positive duration.
            String duration = mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_DURATION");
            int tempDuration = -1;
            if (duration != null) {
                try {
                    tempDuration = Integer.parseInt(duration);
                } catch (NumberFormatException e) {
                    Log.w(TAG, SUB_TAG + "duration is unjust value.");
                }
            }

            if (tempDuration > 0) {
                mSeekBar.setVisibility(View.VISIBLE);
                mSeekBarCurrentTimePosition.setVisibility(View.VISIBLE);
            } else {
                mSeekBar.setVisibility(View.GONE);
                mSeekBarCurrentTimePosition.setVisibility(View.GONE);
            }
        } else {
            mPlayIcon.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mSeekBarCurrentTimePosition.setVisibility(View.GONE);
        }
    }

    /**
     * Enables or disables the play icon and seek bar together, and does nothing before those views
     * exist.
     */
    private void setControllerEnabled(boolean mEnable) {
        if (mPlayIcon == null || mSeekBar == null) {
            return;
        }
        mPlayIcon.setEnabled(mEnable);
        mSeekBar.setEnabled(mEnable);
    }

    private void setPlayIconEnabled(boolean mEnable) {
        if (mPlayIcon == null) {
            return;
        }
        mPlayIcon.setEnabled(mEnable);
    }

    /**
     * Shows the controls but keeps them disabled; it needs mCurrentSelectedContent just like
     * setControllerVisibility(true).
     */
    private void prepareController() {
        setControllerVisibility(true);
        setControllerEnabled(false);
    }

    /**
     * Returns the controller to idle: media type and status unknown, both timers stopped, the bar
     * at 0 of 1000, the label empty and the selected content cleared. It needs the seek bar, icon
     * and labels, which exist only after onCreate handled a send intent.
     */
    private void resetController() {
        mMediaType = 0;
        mPlaybackStatus = PLAYBACK_STATUS_UNKNOWN;

        seekBarStopUpdateTimer();
        seekBarStopGetCurrentTimeTimer();

        mSeekBarPosition = 0;
        mSeekBarElapsedTime = 0;
        mSeekBar.setMax(SEEKBAR_MAX_LENGTH);
        mSeekBar.setProgress(mSeekBarPosition);
        mSeekBarCurrentTimePosition.setText(R.string.dev_push_strings_empty_string_txt);

        mPlayIcon.setImageResource(R.drawable.push_player_pause_icon);
        mPlayIcon.setEnabled(false);

        mSeekBarCurrentTimePositionBig.setVisibility(View.INVISIBLE);
        mCurrentSelectedContent = null;
    }

    /**
     * Stores first_time as false in the app's private preferences; apply writes in the background
     * and any failure is only logged.
     */
    private void setNotFirstTime() {
        try {
            SharedPreferences pref = getSharedPreferences("com.sonyericsson.dlna.pushplayer",
                           Activity.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean("first_time", false);
            edit.apply();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // The player notification is closed while this screen starts; setRendererName posts it
         // again through updateNotification.
         NotificationUtil.close(getApplicationContext());

         mCurrentSelectedContentNo = FIRST_MEDIA_CONTENT_NUMBER;

         // The content to push comes from the intent saved by GatewayActivity, not this activity's
         // own intent; without it the activity finishes before initialization, which onDestroy
         // checks.
         Intent intent = GatewayActivity.getSendIntent();
         if (intent == null) {
          Log.e(TAG, SUB_TAG + "onCreate()" + "intent is null");
          finish();
          return;
         }

         mFirsttime = true;
         // If send action setting up each View
         if (intent.getAction().equals(Intent.ACTION_SEND)
          || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
             getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
             // set View
             setContentView(R.layout.push_gallery_controller_player);
             // Preprocessing preparing
             mRequest = createSetUpRequest(intent);

             // Add Carousel, ImageView
             mMainPictureView = (ImageView)findViewById(R.id.image_view);
             mCarouselAdapter = new CarouselAdapter();

             // Add controller UI
             mPlayIcon = (ImageView)findViewById(R.id.play_icon);
             mPlayIcon.setOnClickListener(mPlayIconClickListener);

             mSeekBar = (SeekBar)findViewById(R.id.seekBar);
             mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
             mSeekBar.setOnKeyListener(mSeekBarKeyListener);
             mSeekBarCurrentTimePosition = (TextView)findViewById(R.id.player_time_position);
             mSeekBarCurrentTimePositionBig = (TextView)findViewById(R.id.player_time_position_big);

             mProgressView = (ProgressBar)findViewById(R.id.progress_bar);

             // The service manager binds to the media service; the controller arrives later
             // through setController, and events reach mHandler through the receiver.
             mMediaServiceManager = createMediaServiceManager();

             mMediaServiceManager.addClient(this);
             mMediaServiceEventReceiver = createMediaServiceEventReceiver(mHandler);

             mMediaServiceManager.requestBindService();

             // Changing size of progress
             Configuration conifg = this.getResources().getConfiguration();
             // Landscape gets bottom padding under the progress bar and portrait none;
             // onConfigurationChanged repeats this on rotation.
             if (Configuration.ORIENTATION_LANDSCAPE == conifg.orientation) {
                 mProgressView.setPadding(
                         mProgressView.getPaddingLeft(),
                         mProgressView.getPaddingTop(),
                         mProgressView.getPaddingRight(),
                         getResources().getDimensionPixelSize(
                                 R.dimen.player_progressbar_padding_bottom));

             } else if (Configuration.ORIENTATION_PORTRAIT == conifg.orientation) {

                 mProgressView.setPadding(
                         mProgressView.getPaddingLeft(),
                         mProgressView.getPaddingTop(),
                         mProgressView.getPaddingRight(),
                         0);
             }
             mProgressLayout = (LinearLayout)findViewById(R.id.progress_layout);
             mProgressLayout.setOnTouchListener(mProgressTouch);

             mRendererLayout = (LinearLayout)findViewById(R.id.renderer_layout);
             mRendererLayout.setOnClickListener(mRendererButtonClick);

             mControllerLayout = (LinearLayout)findViewById(R.id.controller_layout);
             mSeekBarLayout = (LinearLayout)findViewById(R.id.seek_bar_layout);

             mDefaultDeviceIcon = BitmapFactory.decodeResource(
                     this.getResources(), R.drawable.push_player_renderer_default_icon_icn);
             mRendererIcon = (ImageView)findViewById(R.id.renderer_icon);
             // The default icon shows until GetDeviceIconTask or an HTTP download supplies the
             // renderer's own.
             mRendererIcon.setImageBitmap(mDefaultDeviceIcon);
             mRenderer = (TextView)findViewById(R.id.renderer_text);
         }

         // The decode thread starts at minimum priority whatever the intent action, and getLooper
         // waits until the thread has prepared its looper.
         mMinPriorityThread.setPriority(Thread.MIN_PRIORITY);
         mMinPriorityThread.start();
         mMinPriorityThreadLooper = mMinPriorityThread.getLooper();

         mMainPictureBmpDecodeHandler = new MainPictureBmpDecodeHandler(mMinPriorityThreadLooper);
         mIsActivityInitialized = true;
    }

    /** Closes the notification when the back key is released. */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                NotificationUtil.close(getApplicationContext());
                break;
            default:
                break;
        }
        // The key still goes to the default handling, so back keeps its usual behaviour.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Get display device name.
     * @param udn UDN of the device
     * @return the friendly name, or the MAC address when the friendly name is empty
     */
    private String getDisplayDeviceName(String udn) {
        // Only an empty friendly name, not null, triggers the MAC address fallback.
        String deviceName = ServiceStarter.getFriendlyName(udn);
        if ("".equals(deviceName)) {
            deviceName = ServiceStarter.getMacAddress(udn);
        }
        return deviceName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        String udn;
        // Both request codes, unless they return early, end in a reset controller, a visible
        // progress bar, a refreshed renderer button and a new setup request for the saved
        // renderer.
        switch (requestCode) {
            case REQUEST_CODE_DMR:
                // Coming back from the device list never reopens the status feedback screen on
                // resume.
                mSFADisplayCondition = 2;
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                } else {
                    // The saved UDN is compared with the one captured before the list opened: the
                    // same renderer only refreshes its name and icon. A different renderer with
                    // result 1000 opens the status feedback screen with error 90003 at level 2;
                    // otherwise playback restarts from the first item with the default icon.
                    if (mCurrentUdn.equals(getUdn())) {
                        updateOpenDmrSelectButton(getUdn());
                        return;
                    } else if (resultCode == 1000) {
                        openStatusFeedBackErrorCase(90003, 2);
                        return;
                    } else {
                        mCurrentSelectedContentNo = FIRST_MEDIA_CONTENT_NUMBER;
                        mRendererIcon.setImageBitmap(mDefaultDeviceIcon);
                    }
                }
                break;

            case REQUEST_CODE_STATUS_FEEDBAK:
                // 1281 is the finish result that mAppFinishClickListener also sets.
                if (resultCode == 1281) {
                    NotificationUtil.close(getApplicationContext());
                    mSFADisplayCondition = 2;
                    finish();
                    return;
                }

                // Cancelling the status feedback screen sets condition 0, so it opens again on the
                // next resume; any other result marks the first run done, shows the layout and
                // restarts setup.
                if (resultCode == Activity.RESULT_CANCELED) {
                    mSFADisplayCondition = 0;
                } else {
                    mSFADisplayCondition = 2;
                    mFirsttime = false;
                    mCurrentSelectedContentNo = FIRST_MEDIA_CONTENT_NUMBER;
                    setLayoutVisibility(View.VISIBLE);
                    break;
                }
                return;

             default:
                 break;
         }

         resetController();
         setControllerVisibility(false);

         visibleProgressBar();

         udn = getUdn();
         updateOpenDmrSelectButton(udn);
         sendSetUpRequest(udn);
    }

    /**
     * Set renderer name.
     */
    private void setRendererName(String udn) {
        // A null or empty name gives the not-selected text, otherwise the name fills the
        // playing-renderer format; the notification is then refreshed.
        String friendlyName = getDisplayDeviceName(udn);

        String rendererName;
        if (friendlyName == null || "".equals(friendlyName)) {
            rendererName = getString(R.string.push_strings_player_playing_renderer_not_selected_txt);
        } else {
            String format = getString(R.string.push_strings_player_playing_renderer_txt);
            rendererName = String.format(format, friendlyName);
        }
        mRenderer.setText(rendererName);
        updateNotification();
    }

    /**
     * Shows or hides the progress and renderer views together, as is done around the status
     * feedback screen.
     */
    private void setLayoutVisibility(int visibility) {
        mProgressLayout.setVisibility(visibility);
        mRendererIcon.setVisibility(visibility);
        mRenderer.setVisibility(visibility);
        mRendererLayout.setVisibility(visibility);
    }
    /**
     * Prepares for a new setup: clears the main picture, the carousel and mPlaylist so the next
     * playlist event is taken as a first list, and forgets the last decoded path so the same
     * picture decodes again. The selected content and media type are first taken from the old
     * list's first item.
     */
    private void dataInitializeForSend() {

        if (mPlaylist != null && !mPlaylist.isEmpty()) {
            mCurrentSelectedContent = mPlaylist.get(0);
            mMediaType = PlayerUtils.getMediaType(mCurrentSelectedContent
                    .getString("com.sonyericsson.dlna.pushplayer.extra.CONTENTS_DATA_MIME_TYPE"));
        }

        mMainPictureView.setImageBitmap(null);
        mCarouselAdapter.release();
        mPlaylist = null;
        mLastCreateBitmapUri = null;

        if (mCurrentShowingMainPicture != null) {
            mCurrentShowingMainPicture.recycle();
        }
    }

    /**
     * Refreshes the player notification with a tap target that reopens this activity.
     */
    private void updateNotification() {
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this,
                        GalleryControllerActivity.class), 0);

        NotificationUtil.update(getApplicationContext(), contentIntent);
    }

    /**
     * UDN of the renderer stored by DeviceInfoUtil under "udn"; some level 1 errors clear it
     * through clearSavedDeviceInfo.
     */
    private String getUdn() {
        String udn = DeviceInfoUtil.get(getApplicationContext(), "udn");
        return udn;
    }

    private String getDeviceIconUri(String udn) {
        String iconUri = ServiceStarter.getIconUri(udn);
        return iconUri;
    }

    /**
     * Builds the setup bundle from a send intent: renderer UDN, action, and the single stream Uri
     * or the Uri list. For ACTION_SEND without a Uri extra, the stream extra is read as a string
     * and parsed. Other actions yield a bundle with only the UDN.
     */
    private Bundle createSetUpRequest(Intent intent) {

        Bundle mRequest = new Bundle();

        String udn = intent.getStringExtra(
                "com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_RENDERER_UDN");
        mRequest.putString("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_RENDERER_UDN", udn);

        if (intent.getAction().equals(Intent.ACTION_SEND)) {

            Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                Log.w(TAG, SUB_TAG + "createSetUpRequest()" + ": uri == null");
                String uriStr = intent.getStringExtra(Intent.EXTRA_STREAM);
                uri = Uri.parse(uriStr);
            }
            mRequest.putString("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_ACTION", Intent.ACTION_SEND);
            mRequest.putParcelable("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_URI", uri);
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {

            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            mRequest.putString("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_ACTION",
                    Intent.ACTION_SEND_MULTIPLE);
            mRequest.putParcelableArrayList("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_URI", uris);
        }

        return mRequest;
    }

    private void visibleProgressBar() {
        // The null check allows a call before onCreate has found the progress view.
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    private void goneProgressBar() {
        // Unlike visibleProgressBar this assumes the progress view exists.
        mProgressView.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until a status feedback result or a return from the device list sets condition 2, each
        // resume opens the status feedback screen with error level 0 and the condition as skip
        // value. Otherwise the layout shows, the first-run preference is cleared and timers
        // restart for a playing timed item.
        if (mSFADisplayCondition != 2) {
            Intent intent = new Intent("com.sonyericsson.dlna.pushplayer.action.StatusFeedBack.View");
            intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.ERROR_LEVEL", 0);
            intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SKIP_STATUSFEEDBACK", mSFADisplayCondition);
            intent = intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, REQUEST_CODE_STATUS_FEEDBAK);
        } else {
            mProgressLayout.setVisibility(View.VISIBLE);
            mRendererIcon.setVisibility(View.VISIBLE);
            mRenderer.setVisibility(View.VISIBLE);
            mRendererLayout.setVisibility(View.VISIBLE);
            setNotFirstTime();
            if (mMediaType == 2 || mMediaType == 1) {

                if (mPlaybackStatus == 1) {
                    seekBarStartUpdateTimer();
                    seekBarStartGetCurrentTimeTimer();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Focus gates setProgress in the timer and current-time paths.
            mIsActivityForeground = true;
        } else {
            mIsActivityForeground = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On the first run the renderer and controller views are hidden whenever the activity
        // pauses.
        if (mFirsttime) {
            mProgressLayout.setVisibility(View.INVISIBLE);
            mRendererIcon.setVisibility(View.INVISIBLE);
            mRenderer.setVisibility(View.INVISIBLE);
            mRendererLayout.setVisibility(View.INVISIBLE);
            setControllerVisibility(false);
        }
        // Only the local update timer stops here; the current-time timer keeps polling the
        // renderer until it is stopped elsewhere.
        if (mMediaType == 2 || mMediaType == 1) {
            seekBarStopUpdateTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mIsVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        NotificationUtil.close(getApplicationContext());
        // When onCreate ended early, none of the objects released below were created.
        if (!mIsActivityInitialized) {
            Log.w(TAG, SUB_TAG + "onDestroy() <out> not initialized.");
            return;
        }

        if (mMinPriorityThreadLooper != null) {
            // Quitting the looper ends the decode thread, so queued decode messages are not
            // handled.
            mMinPriorityThreadLooper.quit();
        } else {
            Log.w(TAG, SUB_TAG + "onDestroy()" + "mBmpDecodeHandlerThreadLooper is null");
        }

        // Event delivery is turned off before the service manager and receiver are released and
        // their fields nulled.
        mMediaServiceEventReceiver.deactiveReceiver();
        mMediaServiceManager.release();

        mMediaServiceEventReceiver.release();
        mMediaServiceManager = null;
        mMediaServiceEventReceiver = null;

        mMainPictureView.setImageBitmap(null);
        // Pending icon downloads for this listener are ended.
        HttpImageCreater.finishAllTask(mHttpImageListener);

        mRequest = null;

        if (mDefaultDeviceIcon != null && !mDefaultDeviceIcon.isRecycled()) {
            mDefaultDeviceIcon.recycle();
        }
        if (mCurrentShowingMainPicture != null && !mCurrentShowingMainPicture.isRecycled()) {
            mCurrentShowingMainPicture.recycle();
        }
        if (mCarouselAdapter != null) {
            mCarouselAdapter.release();
        }

        // reset Controller
        resetController();
        setControllerVisibility(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Resource dimensions resolve against the new configuration, so the paddings are reapplied
        // for the new orientation; the progress bar gets bottom padding only in landscape.
        mRendererLayout.setPadding(
                getResources().getDimensionPixelSize(R.dimen.player_renderer_button_padding),
                getResources().getDimensionPixelSize(R.dimen.player_renderer_button_padding_top),
                getResources().getDimensionPixelSize(R.dimen.player_renderer_button_padding),
                getResources().getDimensionPixelSize(R.dimen.player_renderer_button_padding_bottom)
        );

        mControllerLayout.setPadding(
                0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.play_icon_padding_bottom)
        );

        mSeekBarLayout.setPadding(
                0, 0, 0,
                getResources().getDimensionPixelSize(R.dimen.seekbar_padding_bottom)
        );

        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {

            mProgressView.setPadding(
                    mProgressView.getPaddingLeft(),
                    mProgressView.getPaddingTop(),
                    mProgressView.getPaddingRight(),
                    getResources().getDimensionPixelSize(
                            R.dimen.player_progressbar_padding_bottom)
                    );

        } else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {

            mProgressView.setPadding(
                    mProgressView.getPaddingLeft(),
                    mProgressView.getPaddingTop(),
                    mProgressView.getPaddingRight(),
                    0);
        }
    }

    /**
     * Create options menu
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Create menu items
        menu.clear();
        menu.add(0, MENU_CLOSE, 0, R.string.push_strings_player_menu_close_txt)
                .setIcon(R.drawable.push_player_menu_close_icon_icn);
        return true;
    }

    /**
     * Select menu
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Close finishes the activity; other items are reported as unhandled.
        switch (item.getItemId()) {
        case MENU_CLOSE:
            finish();
            result = true;
            break;

        default:
            result = false;
        }
        return result;
    }

    /**
     * The renderer name updates at once, while the icon is loaded by GetDeviceIconTask in the
     * background.
     */
    private void updateOpenDmrSelectButton(String udn) {
        setRendererName(udn);
        GetDeviceIconTask task = new GetDeviceIconTask();
        task.execute(udn);
    }

    /**
     * Loads the stored renderer icon file off the main thread and passes the UDN through unchanged
     * to onPostExecute. Without a stored icon the default icon shows and an HTTP download is
     * queued, whose result reaches mHttpImageListener.
     */
    private class GetDeviceIconTask extends AsyncTask<String, String, String> {
        private Bitmap mIcon = null;

        @Override
        protected String doInBackground(String... params) {
            final int nameIndex = 0;
            try {
                byte[] data = DeviceInfoUtil.readDataFromBmp(getApplicationContext(),
                        "deviceicon.png");
                if (data != null) {
                    mIcon = DeviceInfoUtil.convertDataToBmp(data);
                }
            } catch (Exception e) {
                // A read failure is only logged; mIcon stays null, so onPostExecute falls back to
                // the default icon and the download.
                Log.e(TAG, SUB_TAG + "Failed in reading of Bitmap data.");
            }
            return params[nameIndex];
        }

        @Override
        protected void onPostExecute(String result) {
            if (mIcon != null) {
                mRendererIcon.setImageBitmap(mIcon);
            } else {
                mRendererIcon.setImageBitmap(mDefaultDeviceIcon);
                String uri = getDeviceIconUri(result);
                HttpImageCreater.addImageCreateTask(result, uri, mHttpImageListener);
            }
        }
    }

    private void sendSetUpRequest(String udn) {
        // Setup needs the controller from setController; before it arrives the request is skipped.
        if (mController == null) {
            Log.w(TAG, SUB_TAG + "sendSetUpRequest() There is not mController.");
            return;
        }
        Intent intent = GatewayActivity.getSendIntent();
        // The UDN is written into the saved gateway intent itself, then the previous content is
        // cleared and a fresh request built, after which the service answers with playlist and
        // state events on mHandler.
        intent.putExtra("com.sonyericsson.dlna.pushplayer.extra.SETUP_DATA_RENDERER_UDN", udn);
        dataInitializeForSend();
        mRequest = createSetUpRequest(intent);
        mController.setup(mRequest);
    }

    @Override
    public void setController(MediaController controller) {
        visibleProgressBar();
        // Stores the controller used by every playback call; the progress bar shown here stays
        // until a service event hides it.
        mController = controller;
    }

    @Override
    public void unsetController() {
        mController = null;
    }

    /**
     * Protected factory methods, so a subclass can supply other manager or receiver objects.
     */
    protected MediaServiceManager createMediaServiceManager() {
        return new MediaServiceManager(this);
    }

    protected MediaServiceEventReceiver createMediaServiceEventReceiver(Handler handler) {
        return new MediaServiceEventReceiver(this, handler);
    }

    /**
     * Formats milliseconds as hours-minutes-seconds when the hour part is non-zero, else
     * minutes-seconds, e.g. 3 723 000 ms gives 01, 02, 03 and 125 000 ms gives 02, 05. Hours wrap
     * at 24, negative input returns the empty-string resource, and mSeekBarOffset is set for the
     * chosen format.
     */
    private String calculateCurrentTime(int elapsedTime) {
        String currentTime = getString(R.string.dev_push_strings_empty_string_txt);
        if (elapsedTime >= 0) {

            String format;

            DecimalFormat decimalFormat = new DecimalFormat("00");
            int hour = (elapsedTime / 1000 / 60 / 60) % 24;
            int min = (elapsedTime / 1000 / 60) % 60;
            int sec = (elapsedTime / 1000) % 60;
            if (hour > 0) {
                mSeekBarOffset = getResources().getDimensionPixelOffset(
                        R.dimen.player_seek_position_offset_h_m_s);
                format = getString(R.string.push_strings_dev_player_current_time_1_txt);
                currentTime = String.format(format, decimalFormat.format(hour),
                        decimalFormat.format(min), decimalFormat.format(sec));
            } else {
                mSeekBarOffset = getResources().getDimensionPixelOffset(
                        R.dimen.player_seek_position_offset_m_s);
                format = getString(R.string.push_strings_dev_player_current_time_2_txt);
                currentTime = String.format(format, decimalFormat.format(min),
                        decimalFormat.format(sec));
            }
        }

        return currentTime;
    }

    /**
     * Rotates about the centre into a new bitmap and leaves the source for the caller to recycle.
     * A null source, zero degrees or a failed createBitmap all return null, so callers pass only
     * non-zero angles.
     */
    private Bitmap rotateBitmap(Bitmap bmp, int degrees) {
        if (bmp == null) {
            return null;
        }

        Bitmap bitmap = null;

        int width = bmp.getWidth();
        int height = bmp.getHeight();

        if (degrees != 0) {
            try {

                Matrix mtx = new Matrix();
                mtx.setRotate(degrees, (float)width / 2, (float)height / 2);
                bitmap = Bitmap.createBitmap(bmp, 0, 0, width, height, mtx, false);

            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException : width = " + width + ", height = " + height);
            } catch (Exception e) {
                Log.e(TAG, "Exception : width = " + width + ", height = " + height);
            }

        }
        return bitmap;
    }
}
