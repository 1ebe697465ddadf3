/*
 * Turns a push request held in PersistencyPreferences into playable data sources and hands them to
 * two handlers. sendOpenCommand queues an open request with a fresh id on mOpenHandler. openUri
 * handles a single uri, a local file or the playqueue, and openUriArrayList handles a uri list;
 * each resolves the item to play into a LocalDataSourceImpl using MediaStore metadata or DLNA CDS
 * provider metadata. sendOpenMessage then posts that result as an OpenInfo to mPlayerHandler, and
 * for lists the cursor or uri list follows in a second message. mFirstDataSource, mNumOfContent,
 * mOpening and mReleased carry state between these steps.
 */
package com.sonyericsson.dlna.pushplayer2.service;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.draratro.huey.dlna.DlnaDmcPlayer;
import com.sonyericsson.dlna.PlayqueueStore;
import com.sonyericsson.dlna.common.ContentQueryUtil;
import com.sonyericsson.dlna.common.FileUtil;
import com.sonyericsson.dlna.common.PlaybackStatusIntents;
import com.sonyericsson.dlna.datasource.DataSource2;
import com.sonyericsson.dlna.datasource.DataSourceList;
import com.sonyericsson.dlna.datasource.DataSourceUtil;
import com.sonyericsson.dlna.datasource.LocalDataSourceImpl;
import com.sonyericsson.dlna.hueyplugin.SemcResUtil;
import com.sonyericsson.dlna.provider.common.ProviderUtil;
import com.sonyericsson.dlna.rendererpicker.RendererInfo;
import java.util.HashMap;
import java.util.Map;

// Push player service. Among other things it resolves local files and remote
// CDS items into data sources, builds the open requests, and sends them to
// the player and open handlers.
public class PushServiceImpl
        extends Service
        implements DlnaDmcPlayer.OnCompletionListener,
        DlnaDmcPlayer.OnErrorListener,
        PlaybackStatusIntents, ServiceConnection {

    /**
     * Columns fetched for a CDS item; the remote metadata readers in ContentQueryUtil read their
     * values from cursors queried with this projection.
     */
    private static final String[] DLNA_CDS_OBJECT_PROJECTION = new String[]{
            DlnaCdsStore.RES,
            DlnaCdsStore.ALBUM_ART,
            DlnaCdsStore.DURATION,
            DlnaCdsStore.ARTIST,
            DlnaCdsStore.ALBUM
    };

    /**
     * Read whenever a LocalDataSourceImpl is built; it is volatile so a value written on another
     * thread is visible to the thread that resolves the uris.
     */
    private volatile RendererInfo mRendererInfo;
    /**
     * Incremented for every open request, so each OpenHandlerInfo, and the OpenInfo built from it,
     * carries a new, larger id than the one before.
     */
    private int mLatestOpenId = 0;
    private int mRendererType = 0;
    private boolean mOpening = false;
    /**
     * Source of the item at the playlist position when a playqueue or uri list is opened; openUri
     * also counts it as success when the data source list is empty.
     */
    private DataSource2 mFirstDataSource = null;
    private ContextWrapper mContextWrapper = null;
    private PlayerHandler mPlayerHandler;
    private OpenHandler mOpenHandler;
    private boolean mVolumeInitialized = false;
    /**
     * Number of entries in the playqueue cursor or uri list last opened; single-uri opens leave it
     * unchanged.
     */
    private int mNumOfContent = 0;
    /**
     * While true, sendOpenMessage posts nothing; sendOpenCommand clears it at the start of every
     * new request.
     */
    private boolean mReleased = false;
    /**
     * Set once the first content of a playqueue or uri list has been dispatched; openUriArrayList
     * sets it even when its first item did not resolve.
     */
    private boolean mInitializedFirstContent = false;
    /**
     * Track uri of the playqueue row resolved most recently.
     */
    private Uri mCurrentPushUri;
    /**
     * Taken from the parsed item uri every time a CDS item cursor is built.
     */
    private String mServerUdn = null;

    /**
     * Validates that external media is available, then queues one open request; the actual
     * resolving happens later, when mOpenHandler handles message 100.
     */
    private void sendOpenCommand(PersistencyPreferences prefs, boolean startPlaying,
            boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "sendOpenCommand/in");
        // Without external media no handler is touched and only the error is reported.
        if (!FileUtil.isExternalMediaEnabled()) {
            handleError(100);
        } else {
            // mOpenHandler may still be null after this call, in which case the request is
            // silently dropped.
            prepareHandlerThread();
            if (mOpenHandler != null) {
                // Resets the per-request flags before queuing, so a new open starts with volume
                // not yet initialised and is flagged as opening.
                mReleased = false;
                mVolumeInitialized = false;
                mOpening = true;
                mLatestOpenId++;
                OpenHandlerInfo info = new OpenHandlerInfo(
                        mLatestOpenId, prefs, startPlaying, openDefaultIfFailure);
                // Drops any open request still waiting in the queue, so rapid repeated calls leave
                // only the newest one to run.
                mOpenHandler.removeMessages(100);
                Message msg = mOpenHandler.obtainMessage(100, info);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Chooses a path by uri: file uris are looked up in MediaStore and rewritten to content uris,
     * the playqueue uri is read row by row, and other content uris are matched by path or
     * authority. A successful open sends an OpenInfo to the player handler. A failure ends in
     * handleError.
     */
    private void openUri(final Context context, final int openId,
            final PersistencyPreferences prefs, final boolean startPlaying,
            final boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "openUri(private)/in");
        boolean succeeded = false;
        boolean playlist = false;
        // The renderer UDN must be non-empty and a uri must be set; otherwise only an error is
        // logged and no error handler runs.
        if ((prefs == null) ||
                (prefs.getRendererUdn() == null) ||
                (prefs.getRendererUdn().length() == 0) ||
                (prefs.getUri() == null)) {
            Log.e("SemcDlna: PushServiceImpl: ", "openUri(private) PersistencyPreferences is not enough");
        } else {
            DataSourceList dsList = null;

            Uri uri = prefs.getUri();
            String uriString = uri.toString();
            Log.d("SemcDlna: PushServiceImpl: ", "uriString: " + uriString);
            Cursor c = null;
            // Local file: the MediaStore row with the same data path supplies the content uri used
            // from here on.
            if ("file".equals(uri.getScheme()) /* local file */) {
                String filePath = uri.getPath();
                // The path is encoded only to derive the mime type from its extension; the raw
                // path is what the data column lookup uses.
                String filePathEncode = Uri.encode(filePath);
                String mimeType = DataSourceUtil.getMimeTypeFromUrl(filePathEncode);
                dsList = new DataSourceList(0);
                Uri contentUri = null;
                int idColumn = -1;
                // The mime type decides both the table queried and the base content uri; any other
                // type leaves c null, which leads to handleError(200) below.
                if (SemcResUtil.isImage(mimeType)) {
                    c = ContentQueryUtil.getImageCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                } else if (SemcResUtil.isAudio(mimeType)) {
                    c = ContentQueryUtil.getAudioCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                } else if (SemcResUtil.isVideo(mimeType)) {
                    c = ContentQueryUtil.getVideoCursorByData(
                            getContentResolverWrapper(), filePath);
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    if (c != null) {
                        idColumn = c.getColumnIndex("_id");
                    }
                }
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        String id = c.getString(idColumn);
                        uri = Uri.withAppendedPath(contentUri, id);
                        uriString = uri.toString();
                        Log.d("SemcDlna: PushServiceImpl: ", "uriString: " + uriString);
                        prefs.setUri(uri);
                        DataSource2 ds = null;
                        if (SemcResUtil.isImage(mimeType)) {
                            ds = openImageSingleUri(uri);
                        } else if (SemcResUtil.isAudio(mimeType)) {
                            ds = openAudioSingleUri(uri);
                        } else if (SemcResUtil.isVideo(mimeType)) {
                            ds = openVideoSingleUri(uri);
                        }
                        if (ds != null) {
                            dsList.add(ds);
                        }
                        // Success is reported once the row exists, even if the data source could
                        // not be built and dsList stays empty.
                        succeeded = true;

                        OpenInfo openInfo
                                = new OpenInfo(openId, dsList, prefs, startPlaying,
                                succeeded);
                        sendOpenMessage(openInfo);
                    } else {
                        // couldn't find content in MediaStore.
                        handleError(160);
                    }
                    // Closing and nulling here keeps the later close check from closing the cursor
                    // a second time.
                    c.close();
                    c = null;
                } else {
                    handleError(200);
                }

                if (c != null) {
                    c.close();
                }
            } else {
                DataSource2 ds = null;
                dsList = new DataSourceList(0);
                // The playqueue is matched by exact uri equality, while other uris are matched by
                // substring or prefix below.
                if (uri.equals(PlayqueueStore.Playqueue.getContentUri())) {
                    // playqueue
                    c = ContentQueryUtil.getAudioCursorByPlayqueueUri(
                            getContentResolverWrapper(), uri);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            // The playlist position is clamped into range and saved back. For
                            // example, with 4 rows a stored position of 7 or -1 becomes 0.
                            int numCurserSize = c.getCount();
                            mNumOfContent = numCurserSize;
                            int position = prefs.getPlaylistPosition();
                            if ((position < 0)
                                    || (position >= numCurserSize)) {
                                position = 0;
                                prefs.setPlaylistPosition(position);
                            }
                            // Only the row at the position is resolved now; the cursor is rewound
                            // to the first row because it is handed on whole to the player
                            // handler.
                            c.moveToPosition(position);
                            mFirstDataSource = openSingleAudioInPlayqueueUri(c);
                            c.moveToFirst();
                        } else {
                            // couldn't find content in PlayqueueProvider.
                            c.close();
                            c = null;
                        }
                    }
                    // Set even when the cursor is null or empty, so the handoff below also checks
                    // c.
                    playlist = true;
                } else {
                    // MediaStore uris are recognised by their path segment, and CDS provider uris
                    // by their prefix; any other uri leaves ds null and ends in handleError(200).
                    if (uriString.contains("media/external/images/media/")
                            || uriString.startsWith(
                                    "content://com.velnenor.dlna.provider.cds")
                            /* 3BOX IMAGE */) {
                        ds = openImageSingleUri(uri);
                    } else if (uriString.contains("media/external/audio/media/")) {
                        ds = openAudioSingleUri(uri);
                    } else if (uriString.contains("media/external/video/media/")
                            || uriString.startsWith(
                            "content://com.draratro.huey.dlna.cds")/* 3BOX VIDEO */) {
                        ds = openVideoSingleUri(uri);
                    }
                }

                if (ds != null) {
                    dsList.add(ds);
                }

                // Success needs either a resolved first playqueue item or a single data source in
                // the list.
                if ((dsList != null)
                        && ((mFirstDataSource != null) || (dsList.size() > 0))) {
                    succeeded = true;

                    OpenInfo openInfo
                            = new OpenInfo(openId, dsList, prefs, startPlaying, succeeded);
                    sendOpenMessage(openInfo);

                    mInitializedFirstContent = true;

                    // The playqueue cursor and the clamped position travel as an Object array in
                    // message 1; the cursor is not closed here because the handler receives it.
                    if (playlist && (mPlayerHandler != null) && (c != null)) {
                        mPlayerHandler.removeMessages(1);
                        Message msg = mPlayerHandler.obtainMessage(1);
                        Object[] objs = new Object[2];
                        objs[0] = c;
                        objs[1] = prefs.getPlaylistPosition();
                        msg.obj = objs;
                        msg.sendToTarget();
                    } else {
                        // Without a handler, or for a single uri, the cursor is no longer needed
                        // and is closed.
                        if (c != null) {
                            c.close();
                        }
                    }

                    Log.v("SemcDlna: PushServiceImpl: ", "openUri(private)/out");
                    return;
                } else {
                    if (c != null) {
                        c.close();
                        c = null;
                    }

                    handleError(200);
                }

                if (c != null) {
                    c.close();
                }
            }
        } // PersistencyPreferences is ok.
    }

    /**
     * Expects c to be positioned on a playqueue row. The row's track_uri authority picks the
     * metadata source: MediaStore ids go through openAudioSingleUri, and CDS provider items go
     * through getThreeBoxPushCursor. Any other authority, or a null track uri, returns null.
     */
    private DataSource2 openSingleAudioInPlayqueueUri(Cursor c) {
        Log.v("SemcDlna: PushServiceImpl: ", "openSingleAudioInPlayqueueUri(private)/in");

        Cursor cursor = null;
        DataSource2 ds = null;
        int columnIndex = c.getColumnIndex("track_uri");
        String uriPlay = c.getString(columnIndex);

        if (uriPlay != null) {
            Uri uri = Uri.parse(uriPlay);
            // Recorded before resolving, so it holds the track uri even when no data source can be
            // built.
            mCurrentPushUri = uri;
            String authority = uri.getAuthority();
            // The metadata source is chosen by the authority of the track uri.
            if (MediaStore.AUTHORITY.equals(authority)) {
                ds = openAudioSingleUri(uri);
            } else {
                if ("com.velnenor.dlna.provider.cds".equals(authority)) {
                    Log.d("SemcDlna: PushServiceImpl: ", "3box push music.");
                    cursor = getThreeBoxPushCursor(uri);
                } else {
                    Log.e("SemcDlna: PushServiceImpl: ", "Unknown content, " + uri);
                }
                // The cursor from getThreeBoxPushCursor is already on its first row, because its
                // emptiness check moved it there.
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    Map<String, String> metadataMap = new HashMap<String, String>();
                    ContentQueryUtil.getRemoteAudioMetadata(cursor, metadataMap);
                    cursor.close();
                    ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
                } else {
                    Log.d("SemcDlna: PushServiceImpl: ", "Query failed!");
                }
            }
        }
        return ds;
    }

    /**
     * Builds the CDS object uri and an ID selection from the parsed item uri and returns a cursor
     * on the item's first row, or null. A cache-enabled query is tried first, then the plain
     * object uri, then repeated plain queries. Callers must close the cursor they get back.
     */
    private Cursor getThreeBoxPushCursor(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "getThreeBoxPushCursor : " + uri.toString());
        Cursor cursor = null;
        String selection = null;
        // Element 1 is used as the server UDN and, together with element 3, builds the object uri;
        // element 4 is the ID value matched by the selection.
        String[] parseItems = ProviderUtil.parseItemUri(uri);
        Uri objectUri = DlnaCdsStore.getObjectUri(parseItems[1],
                parseItems[3]);
        StringBuilder stringBuilder = new StringBuilder();
        mServerUdn = parseItems[1];
        stringBuilder.append(DlnaCdsStore.ID)
                .append(" = ?");
        selection = stringBuilder.toString();
        String[] selectionArgs = new String[]{parseItems[4]};
        Log.v("SemcDlna: PushServiceImpl: ", "Uri : " + objectUri);
        Log.v("SemcDlna: PushServiceImpl: ", "selection : " + selection);
        Uri autoCacheEnable = ProviderUtil.appendUriWithCacheEnabled(objectUri);

        // The cache-enabled uri may be null, in which case the first query is skipped and the
        // plain uri is queried directly.
        if (autoCacheEnable != null) {
            cursor = mContextWrapper.getContentResolver().query(autoCacheEnable,
                    DLNA_CDS_OBJECT_PROJECTION,
                    selection, selectionArgs, null);
        }

        // isCursorEmpty also moves a non-empty cursor to its first row, so a cursor returned from
        // any branch is already positioned.
        if (isCursorEmpty(cursor)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = mContextWrapper.getContentResolver().query(
                    objectUri,
                    DLNA_CDS_OBJECT_PROJECTION,
                    selection,
                    selectionArgs, null);

            // Retry until the item shows up or about five seconds have passed.
            if (isCursorEmpty(cursor)) {
                // The loop sleeps sleepTime ms per pass and stops once totalTimes reaches
                // totalTime. totalTimes is 20 after pass 1 and 5000 after pass 250, so the calling
                // thread can block for about five seconds plus query time.
                int sleepTime = 20;
                int times = 1;
                int totalTimes = 0;
                int totalTime = 1000 * 5;
                while (isCursorEmpty(cursor)
                        && (totalTimes < totalTime)) {
                    // Each empty cursor is closed before it is replaced, so at most one cursor is
                    // open at a time.
                    if (cursor != null) {
                        cursor.close();
                    }
                    totalTimes = times * sleepTime;
                    times++;
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        // An interrupt does not end the loop; the next query still runs and the
                        // time budget still counts down.
                        e.printStackTrace();
                    }
                    Log.d("SemcDlna: PushServiceImpl: ", "sleeptime;" + "totalTime=" + totalTimes);
                    cursor = mContextWrapper.getContentResolver().query(
                            objectUri,
                            DLNA_CDS_OBJECT_PROJECTION,
                            selection,
                            selectionArgs, null);
                }
            }

            // An empty cursor after all retries is closed and null is returned, so callers only
            // ever see null or a positioned, non-empty cursor.
            if (isCursorEmpty(cursor) && cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Has a side effect: a non-empty cursor is left on its first row.
     */
    private boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || !cursor.moveToFirst();
    }

    /**
     * Reads the MediaStore audio id from the last path segment. For example, .../audio/media/37
     * gives 37, while a non-numeric segment leaves -1, skips the query and returns null.
     */
    private DataSource2 openAudioSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openAudioSingleUri(private)/in");
        Map<String, String> metadataMap = null;
        DataSource2 ds = null;
        long id = -1L;
        if (uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                try {
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
        }
        if (id >= 0L) {
            metadataMap = ContentQueryUtil.getAudioMetadata(getContentResolverWrapper(), id);
        }

        Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
        if (metadataMap != null) {
            ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
        }
        return ds;
    }

    /**
     * Resolves an image uri from the CDS provider or from MediaStore; returns null when the uri is
     * null or no metadata was found.
     */
    private DataSource2 openImageSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openImageSingleUri(private)/in");
        LocalDataSourceImpl impL = null;
        if (uri == null) {
            return impL;
        }
        Map<String, String> metadataMap = null;
        String uriString = uri.toString();
        Uri uri2 = Uri.parse(uriString);
        final String authority = uri2.getAuthority();
        // CDS provider items go through the retrying cursor lookup; any other authority is treated
        // as a MediaStore id in the last path segment.
        if ("com.velnenor.dlna.provider.cds".equals(authority)) {
            // 3 box push
            Log.d("SemcDlna: PushServiceImpl: ", "3 box image push.");
            Cursor cursor = getThreeBoxPushCursor(uri);
            // A null cursor leaves metadataMap null, so no data source is built.
            if (cursor != null) {
                metadataMap = new HashMap<String, String>();
                ContentQueryUtil.getRemoteImageMetadata(cursor, metadataMap);
                cursor.close();
            }
        } else {
            long id = -1L;
            String lastPathSegment = uri.getLastPathSegment();
            if (lastPathSegment != null) {
                try {
                    id = Long.parseLong(lastPathSegment);
                } catch (NumberFormatException e) {
                    // ignored
                }
            }
            if (id >= 0L) {
                metadataMap = ContentQueryUtil.getImageMetadata(getContentResolverWrapper(), id);
            }
        }

        // Clearing this makes openUri's success check depend only on the returned source.
        // openUriArrayList assigns the return value to mFirstDataSource right after this call, so
        // there the reset is overwritten.
        mFirstDataSource = null;

        Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
        if (metadataMap != null) {
            impL = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
        }
        return impL;
    }

    /**
     * Resolves a video uri either from the huey CDS authority, which embeds the item id after a
     * {&} separator, or from a MediaStore id in the last path segment. Returns null for a null uri
     * or when no metadata was found.
     */
    private DataSource2 openVideoSingleUri(Uri uri) {
        Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri(private)/in");
        DataSource2 ds = null;
        Map<String, String> metadataMap = null;
        if (uri != null) {
            String uriString = uri.toString();
            // Decoding first turns an encoded separator into the literal {&} that the split below
            // searches for; the authority is still read from the undecoded uri.
            uriString = Uri.decode(uriString);
            String authority = uri.getAuthority();
            Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri authority: " + authority
                    + " Uri: " + uriString);
            if ("com.draratro.huey.dlna.cds".equals(authority)) {
                // 3box push video: "<object uri>{&}<item id>"
                Log.d("SemcDlna: PushServiceImpl: ", "3 box video push.");
                // The part before the separator becomes the query uri and the part after it
                // becomes the ID selection argument.
                String parseUri = uriString.substring(0,
                        uriString.indexOf("{&}"));
                String id = uriString.substring(uriString.indexOf("{&}") + "{&}".length());
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(DlnaCdsStore.ID)
                        .append(" = ?");
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri movieUri: " + parseUri);
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri id: " + id);
                Log.v("SemcDlna: PushServiceImpl: ", "openVideoSingleUri where: " + stringBuilder.toString());

                Cursor cursor = mContextWrapper.getContentResolver().query(Uri.parse(parseUri),
                        DLNA_CDS_OBJECT_PROJECTION,
                        stringBuilder.toString(),
                        new String[]{id}, null);

                if (cursor != null) {
                    metadataMap = new HashMap<String, String>();
                    // The cursor is moved to its first row before the remote video metadata is
                    // read from it.
                    cursor.moveToFirst();
                    ContentQueryUtil.getRemoteVideoMetadata(cursor, metadataMap);
                    cursor.close();
                }
            } else {
                long id = -1L;
                String lastPathSegment = uri.getLastPathSegment();
                if (lastPathSegment != null) {
                    try {
                        id = Long.parseLong(lastPathSegment);
                    } catch (NumberFormatException e) {
                        // ignored
                    }
                }
                if (id >= 0L) {
                    metadataMap = ContentQueryUtil.getVideoMetadata(
                            getContentResolverWrapper(), id);
                }
            }

            Log.d("SemcDlna: PushServiceImpl: ", "metadata : " + metadataMap);
            if (metadataMap != null) {
                ds = new LocalDataSourceImpl(metadataMap, mRendererType, mRendererInfo);
            }
            // Cleared only when a uri was given; with a null uri this method returns at once and
            // leaves mFirstDataSource untouched.
            mFirstDataSource = null;
        }
        return ds;
    }

    /**
     * Opens a list of uris. Only the entry at the clamped playlist position is resolved now, into
     * mFirstDataSource. The whole list, that position and the open id are then posted to the
     * player handler as message 2. Invalid prefs only log an error, with no handleError call.
     */
    private void openUriArrayList(final Context context, final int openId,
            final PersistencyPreferences prefs, final boolean startPlaying,
            boolean openDefaultIfFailure) {
        Log.v("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/in");
        if ((prefs != null)
                && (prefs.getRendererUdn() != null)
                && (prefs.getRendererUdn().length() != 0)
                && (prefs.getUriList() != null)
                && (prefs.getUriList().size() > 0)) {
            DataSourceList dsList = null;

            int numPlaylistSize = prefs.getUriList().size();
            int position = prefs.getPlaylistPosition();
            // Example: a 3-entry list with a stored position of 5 starts at 0, and 0 is written
            // back to prefs.
            if ((position < 0)
                    || (position >= numPlaylistSize)) {
                position = 0;
                prefs.setPlaylistPosition(position);
            }
            mNumOfContent = numPlaylistSize;

            dsList = new DataSourceList(0);

            // Only MediaStore image, audio and video paths are recognised here; any other uri
            // leaves mFirstDataSource with its previous value.
            Uri uri = (Uri) prefs.getUriList().get(position);
            if (uri != null) {
                String uriString = uri.toString();
                if (uriString.contains("media/external/images/media/")) {
                    mFirstDataSource = openImageSingleUri(uri);

                } else if (uriString.contains("media/external/audio/media/")) {
                    mFirstDataSource = openAudioSingleUri(uri);

                } else if (uriString.contains("media/external/video/media/")) {
                    mFirstDataSource = openVideoSingleUri(uri);
                }
            }

            // The OpenInfo carries an empty dsList; the first source travels through
            // mFirstDataSource instead.
            if (mFirstDataSource != null) {
                boolean succeeded = true;

                OpenInfo openInfo
                        = new OpenInfo(openId, dsList, prefs, startPlaying, succeeded);
                sendOpenMessage(openInfo);
            }

            mInitializedFirstContent = true;

            // The list message is posted even when the first item did not resolve, so the handler
            // still receives the full list.
            if (mPlayerHandler != null) {
                mPlayerHandler.removeMessages(2);
                Message msg = mPlayerHandler.obtainMessage(2);
                Object[] objs = new Object[3];
                // Uri list
                objs[0] = prefs.getUriList();
                // Initial position of the Uri list
                objs[1] = prefs.getPlaylistPosition();
                // Open id
                objs[2] = openId;
                msg.obj = objs;
                msg.sendToTarget();
            }

            Log.v("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/out");
            return;

        } // prefs for openUriArrayList is ok.

        Log.e("SemcDlna: PushServiceImpl: ", "openUriArrayList(private)/out" + " - fail");
    }

    /**
     * Posts the resolved OpenInfo as message 0, replacing any earlier one still queued. Nothing is
     * sent once mReleased is set or while no player handler exists, and in that case mOpening is
     * not touched.
     */
    private void sendOpenMessage(OpenInfo openInfo) {
        Log.v("SemcDlna: PushServiceImpl: ", "sendOpenMessage/in");
        if (!mReleased && (mPlayerHandler != null)) {
            mPlayerHandler.removeMessages(0);
            Message enginemsg = mPlayerHandler.obtainMessage(0, openInfo);
            mOpening = true;
            enginemsg.sendToTarget();
        }
    }

}
