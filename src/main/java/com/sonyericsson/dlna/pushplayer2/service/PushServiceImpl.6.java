/*
 * Turns player events into broadcast intents that report a player's state, and also builds an
 * index order that walks outward from a starting offset. Every notify method follows the same
 * steps: it builds an ACTION_PLAYER_STATE (or ACTION_PLAYBACK_INFO) intent and stamps it with
 * getPlayerId(). It then adds the track URI from getUri and a playlist position, and sends the
 * intent with sendBroadcast. The position is the data source's index in mDataSourceList, or the
 * value stored in mPersistencyPreferences when no index is found. Error reports also read
 * mReleased, mServerUdn, mRendererName and mContextWrapper to decide whether to send and to fill
 * in the message text.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.util.Log;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.draratro.huey.dlna.UpnpServiceCp;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.datasource.MetaDataControl;

public class PushServiceImpl extends Service implements DlnaDmcPlayer.OnCompletionListener,
    DlnaDmcPlayer.OnErrorListener, PlaybackStatusIntents, ServiceConnection {
  /**
   * Playlist used to turn a data source into its playlist position through indexOf; when it is
   * null every notify method falls back to the stored position.
   */
  private DataSourceList mDataSourceList;
  /**
   * Fallback source of the playlist position, used whenever the list is null or gives a negative
   * index; when both are null the reported position stays -1.
   */
  private PersistencyPreferences mPersistencyPreferences = null;

  /**
   * Supplies the content resolver that notifyError uses for codes 210 and 220; it is dereferenced
   * there without a null check, so it must be set before those codes arrive.
   */
  private ContextWrapper mContextWrapper = null;
  /**
   * Inserted as the first format argument of the error message for codes 210 and 220.
   */
  private String mRendererName = null;
  /**
   * Once true, notifyError returns before building any intent; the other notify methods do not
   * check it.
   */
  private boolean mReleased = false;

  /**
   * UDN whose media-server friendly name is looked up for the messages of error codes 210 and 220.
   */
  private String mServerUdn = null;

  /**
   * Sends STATE_IDLE with the completed flag always included. The track URI and playlist position
   * are attached only when completed is true, although the position is still worked out and logged
   * either way.
   */
  private void notifyIdle(final DataSource2 ds, final boolean completed) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_IDLE");

    Uri uri = null;
    int playlistPosition = -1;

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_COMPLETED", completed);

    // With a null ds no URI is added, and the position can only come from the stored preferences.
    if (ds != null) {
      if (completed) {
        uri = getUri(ds);
        if (uri != null) {
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
              uri.toString());
        }
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    // A negative index means the source was not found in the list (or the list is null), so the
    // stored position is used instead. For example, an index of -1 with a stored value of 3
    // reports 3.
    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }

    if (completed) {
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
          playlistPosition);
    }
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyIdle]");
    Log.d("SemcDlna: PushServiceImpl: ", "  isCompleted:" + completed);
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_OPENED with the URI, the playlist position and, when the source carries metadata,
   * its title. It resolves the position the same way as notifyIdle, but always attaches it.
   */
  private void notifyOpened(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_OPENED");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }

      // Metadata is looked up by the control name "MetaDataControl"; sources without that control
      // simply send no title.
      MetaDataControl metaDataControl =
          (MetaDataControl) ds.getControl("MetaDataControl");
      if (metaDataControl != null) {
        // The title goes under the plain key "TITLE", not under the namespaced playercallbacks
        // keys used for the other extras.
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    // Always attached, so receivers can get -1 when neither the list nor the preferences give a
    // position.
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyOpened]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_SKIPPED with the same URI, position and title fields as notifyOpened.
   */
  private void notifySkipped(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_SKIPPED");

    Uri uri = null;
    int playlistPosition = -1;
    // A null ds skips the URI, the list lookup and the title, leaving only the stored position.
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }

      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }

      MetaDataControl metaDataControl =
          (MetaDataControl) ds.getControl("MetaDataControl");
      if (metaDataControl != null) {
        archIntent.putExtra("TITLE", metaDataControl.getKeyValue("title"));
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifySkipped]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);

  }

  /**
   * Sends STATE_PLAYING with the URI and the playlist position but no title.
   */
  private void notifyPlaying(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PLAYING");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }
      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPlaying]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_PAUSED with the URI and playlist position, built the same way as notifyPlaying.
   */
  private void notifyPaused(final DataSource2 ds) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_PAUSED");

    Uri uri = null;
    int playlistPosition = -1;
    if (ds != null) {
      uri = getUri(ds);
      if (uri != null) {
        archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
            uri.toString());
      }

      if (mDataSourceList != null) {
        playlistPosition = mDataSourceList.indexOf(ds);
      }
    }

    if ((playlistPosition < 0) && (mPersistencyPreferences != null)) {
      playlistPosition = mPersistencyPreferences.getPlaylistPosition();
    }
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
        playlistPosition);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPaused]");
    Log.d("SemcDlna: PushServiceImpl: ", "  uri: " + uri);
    Log.d("SemcDlna: PushServiceImpl: ", "  playlistPosition: " + playlistPosition);
  }

  /**
   * Sends STATE_ERROR for a numeric error code. Unlike the other notify methods, it uses the
   * caller's playlistPosition as given and does not look it up in the list or the preferences.
   */
  private void notifyError(final DataSource2 ds, final int playlistPosition, int errorWhat,
      final boolean isPlayTo) {

      Log.d("SemcDlna: PushServiceImpl: ", "notifyError/in errorCode = " + errorWhat);
      // Checked before anything is built, so a released player sends no error broadcast at all.
      if (mReleased) {
        return;  // player is stopped
      }

      final Intent archIntent =
          new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
          "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR");
      archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYLIST_POSITION",
          playlistPosition);

      // The URI is added only when ds is non-null and getUri returns a value; the position was
      // already added from the parameter.
      if (ds != null) {
        Uri uri = getUri(ds);
        if (uri != null) {
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_TRACK_URI",
              uri.toString());
        }
      }

      // Sorts codes into EXTRA_ERROR_CODE 0, which has no text, and EXTRA_ERROR_CODE 1, which has
      // a title and message. The text comes from resource ids that PushServiceUtil picks for the
      // same code.
      switch (errorWhat) {
        // Code 10, and 50/150/180 below, send code 0 with no title or message.
        case 10:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 0);
          break;

        case 50:
        case 150:
        case 180:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 0);
          break;

        case 70:
        case 90:
        case 100:
        case 160:
        case 200:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
              getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat)));
          break;

        case 80:
        case 110:
        case 140:
        case 190:
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
              getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat)));
          break;

        // These codes leave the method before sendBroadcast, so no intent is sent for them.
        case 120:
        case 130:
          // No error state is sent for these codes
          return;

        // Looks up the media server's friendly name by mServerUdn. The message string is then
        // formatted with the renderer name first and the server name second.
        case 210: {
            String serverName = ContentQueryUtil.getFriendlyNameByUdn(mContextWrapper.getContentResolver(),
                mServerUdn, UpnpServiceCp.MEDIA_SERVER);
            Log.d("SemcDlna: PushServiceImpl: ", "notifyError, serverName: " + serverName);
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
                getString(PushServiceUtil.getErrorTitleId(errorWhat)));
            archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
                getString(PushServiceUtil.getErrorMessageId(errorWhat), this.mRendererName, serverName));
          break;
        }
        // Same lookup as code 210, but the server name is passed as both the second and the third
        // format argument.
        case 220: {
          String serverNameBA = ContentQueryUtil.getFriendlyNameByUdn(mContextWrapper.getContentResolver(),
              mServerUdn, UpnpServiceCp.MEDIA_SERVER);
          Log.d("SemcDlna: PushServiceImpl: ", "notifyError, serverName: " + serverNameBA);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
                  getString(PushServiceUtil.getErrorTitleId(errorWhat)));
          archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
              getString(PushServiceUtil.getErrorMessageId(errorWhat), this.mRendererName, serverNameBA,
              serverNameBA));
          break;
        }

        // Any other code is still broadcast as STATE_ERROR, but with no EXTRA_ERROR_CODE, title or
        // message.
        default:
          break;
      }
      sendBroadcast(archIntent);

      Log.d("SemcDlna: PushServiceImpl: ", "[notifyError]");
  }

  /**
   * Reports release for the current player id by delegating to notifyReleasedByPlayerId.
   */
  private void notifyReleased() {
    final String playerId = getPlayerId();
    notifyReleasedByPlayerId(playerId);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyReleased]");
  }

  /**
   * Takes the id as a parameter instead of calling getPlayerId. The intent carries only the id and
   * STATE_RELEASED, with no URI or position.
   */
  private void notifyReleasedByPlayerId(String playerId) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", playerId);
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_RELEASED");
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyReleasedByPlayerId]");
  }

  /**
   * Uses the player-state action, but its state value comes from a different namespace than the
   * other STATE_ constants.
   */
  private void notifyQueueUpdated() {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.dlna.intent.state.STATE_QUEUE_UPDATED");
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyQueueUpdated]");
  }

  /**
   * Sent as ACTION_PLAYBACK_INFO rather than ACTION_PLAYER_STATE, with the new position as its
   * only payload.
   */
  private void notifyPositionChanged(int position) {
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYBACK_INFO");
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID", getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYBACK_POSITION_CHANGED",
        position);
    sendBroadcast(archIntent);

    Log.d("SemcDlna: PushServiceImpl: ", "[notifyPositionChanged]");
    Log.d("SemcDlna: PushServiceImpl: ", " position : " + position);
  }

  /**
   * Sends STATE_ERROR with a fixed code of 170, its title and message, and no URI or playlist
   * position. It does not check mReleased, so it is sent even after release.
   */
  private void notifyNewPlayerError() {
    Log.v("SemcDlna: PushServiceImpl: ", "notifyNewPlayerError/in ");

    int errorWhat = 170;
    final Intent archIntent =
        new Intent("com.sonyericsson.mediaproxy.playerservice.playercallbacks.ACTION_PLAYER_STATE");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_PLAYER_ID",
        getPlayerId());
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_STATE",
        "com.sonyericsson.mediaproxy.playerservice.playercallbacks.STATE_ERROR");

    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_CODE", 1);
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_TITLE",
        getString(PushServiceUtil.getErrorTitleId(errorWhat)));
    archIntent.putExtra("com.sonyericsson.mediaproxy.playerservice.playercallbacks.EXTRA_ERROR_MESSAGE",
        getString(PushServiceUtil.getErrorMessageId(errorWhat)));
    sendBroadcast(archIntent);
  }

  // Visits indices around offset, alternating forward and backward
  // (offset, offset + 1, offset - 1, ...) while staying within [0, count).
  private int[] generateOffsetSequence(final int offset, final int count) {
    // Gives null instead of an empty array when count is zero or negative.
    if (count <= 0) {
      return null;
    }
    final int[] ret = new int[count];
    // The sequence always starts at offset itself; offset is not range-checked here.
    ret[0] = offset;
    // nextOffsetAlt is the forward cursor and nextOffsetNal the backward one; each holds the last
    // index it gave out.
    int nextOffsetAlt = offset;
    int nextOffsetNal = offset;
    // useAlt picks which side moves next, and the two Available flags mark a side that has run off
    // its end and must not be used again.
    boolean useAlt = true;
    boolean useAltAvailable = true;
    boolean useNalAvailable = true;
    // Example, offset 2 and count 5: i=1 goes forward to 3, i=2 back to 1, i=3 forward to 4, i=4
    // back to 0, giving [2, 3, 1, 4, 0].
    for (int i = 1; i < count; ++i) {
      int next;
      if (useAlt && useAltAvailable) {
        nextOffsetAlt++;
        next = nextOffsetAlt;
        // The forward side has passed count - 1, so this step is taken backward instead, and the
        // forward side is marked unusable. Example, offset 4 and count 5: forward gives 5, so 3 is
        // used and the result is [4, 3, 2, 1, 0].
        if (next >= count) {
          useAltAvailable = false;

          nextOffsetNal--;
          next = nextOffsetNal;
        }
        // When the backward side is already used up, stay on the forward side; otherwise let the
        // next step go backward.
        if (!useNalAvailable) {
          useAlt = true;
        } else {
          useAlt = false;
        }
      } else {
        nextOffsetNal--;
        next = nextOffsetNal;
        // The backward side has passed 0, so this step is taken forward instead. Example, offset 0
        // and count 3: the backward step would give -1, so 2 is used and the result is [0, 1, 2].
        if (next < 0) {
          useNalAvailable = false;

          nextOffsetAlt++;
          next = nextOffsetAlt;
        }
        // Go forward next only while the forward side still has room; once it is used up, every
        // later step goes backward.
        useAlt = useAltAvailable;
      }
      ret[i] = next;
    }
    return ret;
  }

}
