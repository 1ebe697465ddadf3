/*
 * Answers content-directory browse requests for photos, videos and music by querying the Android
 * MediaStore through a ContentResolver and packing the rows into Huey browse result objects. The
 * public getHuey*Objects methods read an int path array from a HueyQueryParam and pick one private
 * query per hierarchy level from path[2] and the deeper slots. Leaf queries page in SQLite by
 * adding LIMIT and OFFSET to the sort order, count every match with a second unpaged query, and
 * pass the cursor to a converter such as getVideos, getMusicSongs or getPhotos. Date folders are
 * built in Java by packing each DATE_TAKEN into a yyyymmdd int and paging a sorted set. Every
 * instance shares the static time offset and the static Calendar.
 */
package com.draratro.huey.dlna;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;

import com.sonyericsson.dlna.hueyplugin.SemcResAttrs;
import com.sonyericsson.dlna.hueyplugin.SemcResUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * HueyMediaHandler queries MediaStore and repackages the results into Huey browse results
 * for the music, photo and video content directory hierarchy.
 *
 * @see ContentResolver
 * @see MediaStore
 */
public class HueyMediaHandler
{
    private static final String TAG = "Huey";

    /**
     * Byte cap passed to truncateUTF8 for titles, artist, album and bucket names before they go
     * into result objects.
     */
    private static final int MAX_STRING_LENGTH = 256;
    /**
     * Byte cap passed to truncateUTF8 for MIME type strings, which are shorter than the general
     * name cap.
     */
    private static final int MAX_MIME_TYPE_LENGTH = 64;

    /**
     * Multipliers that pack a calendar date into one int as year*YEAR + month*MONTH + day. Month
     * 3, day 7 of year Y gives Y*10000 + 307. Dividing by YEAR recovers the year, and dividing the
     * remainder by MONTH recovers the month.
     */
    private static final int YEAR = 10000;
    private static final int MONTH = 100;

    /**
     * Largest page size. getLimit uses it for a missing or oversized limit, and the RefIdIdx scans
     * use it as their page size.
     */
    private static final int DEFAULT_LIMIT = 50;
    /**
     * Offset used by getOffset when a negative offset is requested.
     */
    private static final int DEFAULT_OFFSET = 0;

    /**
     * Values of path[2] that select the flat "all items" lists. They share a number space only
     * within one media type, so ALL_PHOTOS and VIDEO_TAKEN_DATES can both be 3 without clashing:
     * each dispatcher switches on its own constants.
     */
    private static final int ALL_PHOTOS = 3;
    private static final int ALL_VIDEOS = 4;
    private static final int ALL_MUSIC_SONGS = 5;

    /**
     * Photo values of path[2]: bucket albums or the year/month/day date tree.
     */
    private static final int PHOTO_ALBUMS = 1;
    private static final int PHOTO_TAKEN_DATES = 2;

    /**
     * Video values of path[2]. Playlists are rejected with a log line, and dates lead to the
     * taken-date lists.
     */
    private static final int VIDEO_PLAYLISTS = 1;
    private static final int VIDEO_GENRES = 2;
    private static final int VIDEO_TAKEN_DATES = 3;

    /**
     * Music values of path[2]. Each one except playlists opens a sub-tree that the music
     * dispatcher descends through path[3] to path[5].
     */
    private static final int MUSIC_PLAYLISTS = 1;
    private static final int MUSIC_ARTISTS = 2;
    private static final int MUSIC_ALBUMS = 3;
    private static final int MUSIC_GENRES = 4;

    /**
     * Appended to a column name to form a descending ORDER BY term, for example DATE_TAKEN + DESC
     * for newest first.
     */
    private static final String DESC = " DESC";
    /**
     * Multiplier applied to a comparator difference to reverse a TreeSet ordering, so larger
     * packed dates sort first.
     */
    private static final int DESC_ORDER = -1;

    /**
     * Volume name passed to MediaStore.Audio.Genres.Members.getContentUri so that genre members
     * are read from external storage.
     */
    private static final String EXTERNAL = "external";
    /**
     * Default display name for genres whose stored name is empty. The per-instance copy can be
     * replaced for music.
     */
    private static final String MUSIC_UNCATEGORIZED_GENRE = "Uncategorized Genre";

    /**
     * One static Calendar is used both to split timestamps and to build day boundaries. Each user
     * calls clear() first, so fields from an earlier use do not leak into a later result.
     */
    private static Calendar sCalendar = Calendar.getInstance();

    /* Offset in milliseconds added to every date taken value */
    private static long sTimeOffset = 0;

    /**
     * Resolver used for every MediaStore query in this class. It is obtained once in the
     * constructor.
     */
    protected ContentResolver mContentResolver;

    /*
     * Name shown for music genres with an empty name. It can be replaced via setUncategorizedGenreName().
     */
    private String mMusicUncategorizedGenre = MUSIC_UNCATEGORIZED_GENRE;

    /**
     * Keeps only the ContentResolver. The Context itself is not stored.
     */
    public HueyMediaHandler(Context context)
    {
        // The resolver is fetched once here, so every later query in this object goes through the
        // same resolver.
        mContentResolver = context.getContentResolver();
    }

    /**
     * Set the offset that is added to the date taken of every media item.
     *
     * @param timeDiff time offset in milliseconds
     */
    public static void setTimeOffset(long timeDiff)
    {
        // Static, so the new offset applies to every handler instance. It is added to DATE_TAKEN
        // when dates are bucketed into folders and when dateTaken is written into video and photo
        // objects.
        sTimeOffset = timeDiff;
    }

    /**
     * Set the name used for genres with an empty name. Only content type 2 (music) is supported;
     * a null name is ignored.
     *
     * @param object The content type.
     * @param unknownGenre The name of the uncategorized genre.
     */
    public void setUncategorizedGenreName(int object, String unknownGenre)
    {
        // Content types other than 2 fall through with no effect, so calls for photo or video
        // types change nothing.
        switch (object)
        {
        case 2:
            if (unknownGenre != null)
            {
                mMusicUncategorizedGenre = unknownGenre;
            }
            break;
        }
    }

    /**
     * Helper method to get HueyVideoBrowseResult object
     * @param path Current path in Content Directory hierarchy
     * @param offset Starting index of request
     * @param count Number of requested results
     * @return HueyVideoBrowseResult object that has list of HueyVideoObject data and total matches.
     */
    public HueyVideoBrowseResult getHueyVideoObjectsPriv(int[] path, int offset, int count)
    {
        // The three *Priv helpers differ only in the dispatcher they call. Each wraps its raw
        // arguments in a fresh HueyQueryParam so that callers without one reach the same routing.
        HueyQueryParam queryParam = new HueyQueryParam();
        queryParam.setPath(path);
        queryParam.setStartIndex(offset);
        queryParam.setRequestCount(count);

        return getHueyVideoObjects(queryParam);
    }

    /**
     * Helper method to get HueyMusicBrowseResult object
     * @param path Current path in Content Directory hierarchy
     * @param offset Starting index of request
     * @param count Number of requested results
     * @return HueyMusicBrowseResult object that has list of HueyMusicObject data and total matches.
     */
    public HueyMusicBrowseResult getHueyMusicObjectsPriv(int[] path, int offset, int count)
    {
        HueyQueryParam queryParam = new HueyQueryParam();
        queryParam.setPath(path);
        queryParam.setStartIndex(offset);
        queryParam.setRequestCount(count);

        return getHueyMusicObjects(queryParam);
    }

    /**
     * Helper method to get HueyPhotoBrowseResult object
     * @param path Current path in Content Directory hierarchy
     * @param offset Starting index of request
     * @param count Number of requested results
     * @return HueyPhotoBrowseResult object that has list of HueyPhotoObject data and total matches.
     */
    public HueyPhotoBrowseResult getHueyPhotoObjectsPriv(int[] path, int offset, int count)
    {
        HueyQueryParam queryParams = new HueyQueryParam();
        queryParams.setPath(path);
        queryParams.setStartIndex(offset);
        queryParams.setRequestCount(count);

        return getHueyPhotoObjects(queryParams);
    }

    /**
     * Get HueyVideoBrowseResult object
     * @param queryParams HueyQueryParams object that has information of current position, start index and request count
     * @return HueyVideoBrowseResult object that has list of HueyVideoObject data and total matches.
     */
    public HueyVideoBrowseResult getHueyVideoObjects(HueyQueryParam queryParams)
    {
        HueyVideoBrowseResult result = null;

        // The path holds one number per hierarchy level: [2] is the category, and [3] to [5] carry
        // ids, packed dates or sentinels. A zero at a level asks for the list of that level
        // itself.
        int[] path = queryParams.getPath();
        int startIndex = queryParams.getStartIndex();
        int requestCount = queryParams.getRequestCount();

        // Any exception in routing or querying is logged and leaves result null. This includes an
        // index error from a path array shorter than the slots read.
        try
        {
            switch (path[2])
            {
            case VIDEO_PLAYLISTS:
                // Playlists produce no result object, so the caller receives null for this
                // category.
                Log.e(TAG, "Huey does not support Video playlists");
                break;

            case VIDEO_TAKEN_DATES:
                // A zero in path[3] lists the distinct dates. Any other value is a packed yyyymmdd
                // taken from the media id that getVideoTakenDates assigned to a date folder.
                if (path[3] == 0)
                {
                    // /VIDEO/DATE
                    result = getVideoTakenDates(requestCount, startIndex);

                }
                else
                {
                    // /VIDEO/DATE/(TAKEN DATE)
                    result = getVideosByDate(path[3], requestCount, startIndex);
                }
                break;

            case ALL_VIDEOS:
                result = getAllVideos(requestCount, startIndex);
                break;

            // The log line reads path[0] to path[6], so the path array must have at least seven
            // slots. A shorter array throws here and the catch below returns null.
            default:
                // unsupported case
                Log.w(TAG, "getHueyVideoObjects(): Unknown path={" 
                        + path[0] + "," + path[1] + "," + path[2] + "," + path[3] + "," + path[4] + "," + path[5] + "," + path[6] + "}");
                break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error occured in getHueyVideoObjects: ", e);
        }

        // Null here means an unsupported path, a caught exception, or a helper that found no
        // cursor or no rows.
        return result;

    }


    /**
     * Get HueyMusicBrowseResult object
     * @param queryParams HueyQueryParams object that has information of current position, start index and request count
     * @return HueyMusicBrowseResult object that has list of HueyMusicObject data and total matches.
     */
    public HueyMusicBrowseResult getHueyMusicObjects(HueyQueryParam queryParams)
    {
        HueyMusicBrowseResult result = null;

        // The music path uses the same slots as the video path, but the genre branch goes three
        // levels deep below path[2].
        int[] path = queryParams.getPath();
        int startIndex = queryParams.getStartIndex();
        int requestCount = queryParams.getRequestCount();

        try
        {
            switch (path[2])
            {
            case MUSIC_PLAYLISTS:
                Log.e(TAG, "Huey does not support Music playlists");
                break;

            // Under an artist, path[4] equal to Integer.MAX_VALUE means all songs, 0 means the
            // album list, and any other value is an album id.
            case MUSIC_ARTISTS:
                if (path[3] == 0)
                {
                    // /MUSIC/ARTIST
                    result = getMusicArtists(requestCount, startIndex);
                }
                else
                {
                    // This branch uses the MAX_VALUE sentinel for ALL_SONGS. The genre branch
                    // below uses MAX_VALUE - 1 for that and keeps MAX_VALUE for ALBUMS, so the two
                    // trees must not be confused when building paths.
                    if (path[4] == Integer.MAX_VALUE)
                    {
                        // /MUSIC/ARTIST/(ArtistID)/ALL_SONGS
                        result = getMusicSongsByArtist(path[3], requestCount, startIndex);

                    }
                    else if (path[4] == 0)
                    {
                        // /MUSIC/ARTIST/(ArtistID)/ALBUMS
                        result = getMusicAlbumsByArtist(path[3], requestCount, startIndex);

                    }
                    else
                    {
                        // /MUSIC/ARTIST/(ArtistID)/(AlbumID)(Songs)
                        result = getMusicSongsByArtistAlbum(path[3], path[4], requestCount, startIndex);
                    }
                }
                break;

            case MUSIC_ALBUMS:
                if (path[3] == 0)
                {
                    // /MUSIC/ALBUMS
                    result = getMusicAlbums(requestCount, startIndex);
                }
                else
                {
                    // /MUSIC/ALBUMS/(AlbumID)(Songs)
                    result = getMusicSongsByAlbum(path[3], requestCount, startIndex);
                }
                break;

            // A genre path uses path[3] for the genre id, path[4] for a sentinel or an artist id,
            // and path[5] for an album id or a sentinel. For example {_, _, 4, g, MAX_VALUE, 0, _}
            // lists the albums of genre g, while {_, _, 4, g, a, 0, _} lists the albums of artist
            // a within g.
            case MUSIC_GENRES:
                switch (path[3])
                {
                case 0:
                    /* /MUSIC/GENRE */
                    result = getMusicGenres(requestCount, startIndex);
                    break;

                default: /* (GENRE ID) */
                    switch (path[4])
                    {
                    case 0:
                        /* /MUSIC/GENRE/(GenreID)/ARTISTS */
                        result = getMusicArtistsByGenre(path[3], requestCount, startIndex);
                        break;
                    // MAX_VALUE - 1 is a sentinel, not an artist id. Real artist ids must stay
                    // below it for this case to remain distinct from the artist-id default below.
                    case Integer.MAX_VALUE - 1:
                        /* /MUSIC/GENRE/(GenreID)/ALL_SONGS */
                        result = getMusicSongsByGenre(path[3], requestCount, startIndex);
                        break;
                    case Integer.MAX_VALUE:
                        // Below the ALBUMS sentinel, a zero in path[5] lists albums and any other
                        // value is the album whose genre songs are wanted.
                        if (path[5] == 0)
                        {
                            /* /MUSIC/GENRE/(GenreID)/ALBUMS */
                            result = getMusicAlbumsByGenre(path[3], requestCount, startIndex);
                        }
                        else
                        {
                            /* /MUSIC/GENRE/(GenreID)/ALBUMS/(AlbumID)(Songs) */
                            result = getMusicSongsByGenreAlbum(path[3], path[5], requestCount, startIndex);
                        }
                        break;
                    default: /* (GENRE ID > ARTIST ID > ALBUM) */
                        // In this default case path[4] is an artist id. Here MAX_VALUE in path[5]
                        // means all songs by that artist in the genre, 0 means the album list, and
                        // anything else is an album id.
                        switch (path[5])
                        {
                        case Integer.MAX_VALUE:
                            /* /MUSIC/GENRE/(GenreID)/(ArtistID)/ALL_SONGS */
                            result = getMusicSongsByGenreArtist(path[3], path[4], requestCount, startIndex);
                            break;
                        case 0:
                            /* /MUSIC/GENRE/(GenreID)/(ArtistID)/ALBUMS */
                            result = getMusicAlbumsByGenreArtist(path[3], path[4], requestCount, startIndex);
                            break;
                        default:
                            /* /MUSIC/GENRE/(GenreID)/(ArtistID)/(AlbumID)(Songs) */
                            result = getMusicSongsByGenreArtistAlbum(path[3], path[4], path[5], requestCount, startIndex);
                        }
                    }
                }
                break;

            // The flat song list is sorted by title. getMusicRefIdIdx scans the same order, so
            // refIdx positions point into this list.
            case ALL_MUSIC_SONGS:
                result = getAllMusicSongs(requestCount, startIndex);
                break;

            default:
                // unsupported case
                Log.w(TAG, "getHueyMusicObjects(): Unknown path={" 
                        + path[0] + "," + path[1] + "," + path[2] + "," + path[3] + "," 
                        + path[4] + "," + path[5] + "," + path[6] + "}");
                break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error occured in getHueyMusicObjects: ", e);
        }

        // The result is null for playlists, unknown paths, caught exceptions, and helpers that
        // found no rows.
        return result;
    }


    /**
     * Get HueyPhotoBrowseResult object
     * @param queryParams HueyQueryParams object that has information of current position, start index and request count
     * @return HueyPhotoBrowseResult object that has list of HueyPhotoObject data and total matches.
     */
    public HueyPhotoBrowseResult getHueyPhotoObjects(HueyQueryParam queryParams)
    {
        HueyPhotoBrowseResult result = null;

        // The photo path either names a bucket in path[3] or walks year, month and day through
        // path[3] to path[5].
        int[] path = queryParams.getPath();
        int startIndex = queryParams.getStartIndex();
        int requestCount = queryParams.getRequestCount();

        try
        {
            switch (path[2])
            {
            case PHOTO_ALBUMS:
                // A zero in path[3] lists buckets. Any other value is the bucket id taken from a
                // folder's media id.
                if (path[3] == 0)
                {
                    // /PHOTO/ALBUM
                    result = getPhotoAlbums(requestCount, startIndex);
                }
                else
                {
                    // /PHOTO/ALBUM/(AlbumID)
                    result = getPhotosByAlbum(path[3], requestCount, startIndex);
                }
                break;

            case PHOTO_TAKEN_DATES:
                // Each date level either lists its children when the next slot is 0, or asks for
                // all photos in the range when the next slot is MAX_VALUE. With path[3]=Y,
                // path[4]=3 and path[5]=0 the request is the day list of month 3 of year Y. With
                // path[5]=MAX_VALUE it is every photo of that month.
                if (path[3] == 0)
                {
                    // /PHOTO/DATE
                    result = getPhotoTakenYears(requestCount, startIndex);

                }
                else if (path[4] == 0)
                {
                    // /PHOTO/DATE/(TAKEN YEAR)
                    result = getPhotoTakenMonthsByYear(path[3], requestCount, startIndex);

                }
                else if (path[4] == Integer.MAX_VALUE)
                {
                    // /PHOTO/DATE/(TAKEN YEAR)/ALL_PHOTO
                    result = getAllPhotosByYear(path[3], requestCount, startIndex);

                }
                else if (path[5] == 0)
                {
                    // /PHOTO/DATE/(TAKEN YEAR)/(taken month)
                    result = getPhotoTakenDaysOfYearMonth(path[3], path[4], requestCount, startIndex);

                }
                else if (path[5] == Integer.MAX_VALUE)
                {
                    // /PHOTO/DATE/(TAKEN YEAR)/(taken month)/ALL_PHOTO
                    result = getAllPhotosByYearMonth(path[3], path[4], requestCount, startIndex);

                }
                else
                {
                    // /PHOTO/DATE/(TAKEN YEAR)/(taken month)/(taken day)
                    result = getPhotosByYearMonthDay(path[3], path[4], path[5], requestCount, startIndex);
                }
                break;

            // The flat list is oldest first. getPhotoRefIdIdx scans in that same order.
            case ALL_PHOTOS:
                // /ALL_PHOTO
                result = getAllPhotos(requestCount, startIndex);
                break;

            default: // unsupported case
                Log.w(TAG,"getHueyPhotoObjects() Unknown path={" 
                        + path[0] + "," + path[1] + "," + path[2] + ","  + path[3] + ","
                        + path[4] + "," + path[5] + "," + path[6] + "}");
                break;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error occured in getHueyVideoObjects: ", e);
        }

        return result;
    }

    /**
     * /VIDEO/DATE: distinct taken dates of all videos, newest first.
     * @param limit
     * @param offset
     * @return the dates as video objects whose media id is the date (yyyymmdd), or null if there are no videos
     */
    private HueyVideoBrowseResult getVideoTakenDates(int limit, int offset)
    {
        HueyVideoBrowseResult result;
        // Reads every video's DATE_TAKEN, newest first and without LIMIT, so the whole table is
        // scanned each time the date list is browsed. Paging happens afterwards in Java.
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media.DATE_TAKEN,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection,
                null, null, MediaStore.Video.Media.DATE_TAKEN + DESC);
        if (cursor == null) {
            Log.e(TAG, "getVideoTakenDates: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        final int date_taken = cursor
                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

        // The TreeSet orders date folders newest first by multiplying the id difference by -1. Two
        // folders with the same packed date compare equal, so the second is dropped, which keeps
        // the dates distinct even when equal dates are not adjacent.
        SortedSet<HueyVideoObject> allVideos = new TreeSet<HueyVideoObject>(
                new Comparator<HueyVideoObject>() {
                    private static final int SORT_ORDER = -1;

                    public int compare(HueyVideoObject object1,
                            HueyVideoObject object2) {
                        return (object1.getMediaId() - object2.getMediaId()) * SORT_ORDER;
                    }
                });

        // assign values to the object
        HueyVideoObject object;
        // Zero cannot equal a real packed date, so the first row always creates a folder.
        int previousTakenDate = 0;

        for (boolean result2 = cursor.moveToFirst(); result2; result2 = cursor
                .moveToNext()) {

            // The static offset is added before the day is computed, so an offset of a few hours
            // can move a video near midnight into the neighbouring day's folder.
            int takenDate = convertDateTimeToDate(cursor
                    .getLong(date_taken) + HueyMediaHandler.sTimeOffset);

            // The cursor is date-sorted, so equal days usually arrive together. This check skips
            // building duplicate objects, and the TreeSet handles any remaining repeats.
            if (previousTakenDate != takenDate) {
                object = new HueyVideoObject();

                // The media id of a date folder is the packed yyyymmdd value. getVideosByDate
                // decodes it again when the folder is opened.
                object.setMediaId(takenDate);
                // convertDateToString does not zero-pad, so month 3, day 7 of year Y becomes
                // "Y-3-7".
                object.setTitle(truncateUTF8(convertDateToString(takenDate), MAX_STRING_LENGTH));

                allVideos.add(object);
                previousTakenDate = takenDate;
            }
        }

        cursor.close();
        // totalSize counts distinct days across the whole table, not the page, and is reported as
        // the total number of matches.
        int totalSize = allVideos.size();

        HueyVideoObject[] newAllVideos;
        result = new HueyVideoBrowseResult();

        // Clamps limit to 1..50 and negative offsets to 0 before the in-memory slice is taken.
        limit = getLimit(limit);
        offset = getOffset(offset);

        // Example: with 120 dates, limit 50 and offset 100, the first test passes but 150 < 120
        // fails, so the else branch copies entries 100 to 119 into a 20-slot array.
        if (offset < totalSize) {
            Object[] tmpVideoObject = allVideos.toArray();

            if ((offset + limit) < totalSize) {
                newAllVideos = new HueyVideoObject[limit];

                for (int i = 0; i < limit; i++) {
                    newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                            + offset];
                }
            } else {
                newAllVideos = new HueyVideoObject[totalSize - offset];

                for (int i = 0; (i + offset) < totalSize; i++) {
                    newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                            + offset];
                }
            }
        } else {
            // An offset at or past the end gives an empty page, but totalMatches still reports the
            // full number of dates.
            newAllVideos = new HueyVideoObject[0];
        }

        result.setTotalMatches(totalSize);
        result.setHueyObjects(newAllVideos);

        return result;
    }

    /**
     * /VIDEO/DATE/(taken date): videos taken on the given day, newest first.
     * @param selectedDate date as yyyymmdd
     * @param limit
     * @param offset
     * @return
     */
    private HueyVideoBrowseResult getVideosByDate(int selectedDate, int limit, int offset)
    {
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
        };

        // Unpacks the folder id. Y*10000 + 307 yields year Y, month 3 and day 7.
        int year = (selectedDate / YEAR);
        int month = (selectedDate - (year * YEAR)) / MONTH;
        int day = selectedDate - (year * YEAR) - (month * MONTH);

        // The end bound uses day + 1. The lenient Calendar rolls day 32 into the next month, so
        // the last day of a month still gets a correct end.
        long startTime = HueyMediaHandler.getTimeInMillis(year, month, day);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month, day + 1);

        // Builds the half-open range start <= DATE_TAKEN < end, covering exactly one local
        // calendar day.
        StringBuffer sb = new StringBuffer();

        sb.append(startTime);
        sb.append("<=");
        sb.append(MediaStore.Video.Media.DATE_TAKEN);
        sb.append(" AND ");
        sb.append(MediaStore.Video.Media.DATE_TAKEN);
        sb.append("<");
        sb.append(endTime);

        // The total comes from an unpaged count query with the same selection, so it can exceed
        // the page returned below.
        int totalSize = getTotalMatches(externalUri, MediaStore.Video.Media._ID, sb.toString());
        // The sort string also carries LIMIT and OFFSET, so only one page of rows comes back. The
        // sort is newest first, as in the date list.
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Video.Media.DATE_TAKEN + HueyMediaHandler.DESC, limit, offset));

        return getVideos(totalSize, cursor);
    }

    /**
     * Distinct taken years of all videos, newest first.
     * @param limit
     * @param offset
     * @return
     */
    private HueyVideoBrowseResult getVideoTakenYears(int limit, int offset)
    {
        HueyVideoBrowseResult result;
        // Same full-scan pattern as getVideoTakenDates, but the folders are years, obtained by
        // dividing the packed date by YEAR.
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]
        {
                MediaStore.Video.Media.DATE_TAKEN,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                MediaStore.Video.Media.DATE_TAKEN + DESC);
        if (cursor == null)
        {
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        final int date_taken = cursor
                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

        SortedSet<HueyVideoObject> allVideos = new TreeSet<HueyVideoObject>(
                new Comparator<HueyVideoObject>() {
                    private static final int SORT_ORDER = -1;

                    public int compare(HueyVideoObject object1,
                            HueyVideoObject object2) {
                        return (object1.getMediaId() - object2.getMediaId()) * SORT_ORDER;
                    }
                });

        // assign values to the object
        HueyVideoObject object;
        // -1 cannot equal a computed year, so the first row always creates a folder.
        int previousTakenYear = -1;
        for (boolean result2 = cursor.moveToFirst(); result2; result2 = cursor
                .moveToNext())
        {
            int year = convertDateTimeToDate(cursor
                    .getLong(date_taken) + HueyMediaHandler.sTimeOffset) / YEAR;

            if (previousTakenYear != year)
            {
                object = new HueyVideoObject();

                // The folder id is the plain year, so a caller must know that this id means a year
                // and not a full packed date.
                object.setMediaId(year);
                object.setTitle(truncateUTF8(convertYearToString(year), MAX_STRING_LENGTH));
                allVideos.add(object);
                previousTakenYear = year;
            }
        }

        cursor.close();
        int totalSize = allVideos.size();

        HueyVideoObject[] newAllVideos;
        result = new HueyVideoBrowseResult();


        limit = getLimit(limit);
        offset = getOffset(offset);

        if (offset < totalSize)
        {
            Object[] tmpVideoObject = allVideos.toArray();

            if ((offset + limit) < totalSize)
            {
                newAllVideos = new HueyVideoObject[limit];

                // The bound (i + offset) < (offset + limit) is the same as i < limit, so exactly
                // limit entries are copied.
                for (int i = 0; (i + offset) < (offset + limit); i++)
                {
                    newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                            + offset];
                }
            }
            else
            {
                newAllVideos = new HueyVideoObject[totalSize - offset];

                for (int i = 0; (i + offset) < totalSize; i++) {
                    newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                            + offset];
                }
            }
        } else {
            newAllVideos = new HueyVideoObject[0];
        }

        result.setTotalMatches(totalSize);
        result.setHueyObjects(newAllVideos);


        return result;
    }

    /**
     * Distinct taken months of the videos taken in the given year, newest first.
     * @param year
     * @param limit
     * @param offset
     */
    private HueyVideoBrowseResult getVideoTakenMonth(int year, int limit, int offset)
    {
        HueyVideoBrowseResult result;
        // Scans every video's date and keeps only the months that fall in the given year. The year
        // filter is applied in Java rather than in the query.
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media.DATE_TAKEN,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection,
                null, null, MediaStore.Video.Media.DATE_TAKEN + DESC);
        if (cursor == null) {
            result = null;
        } else {
            // if getCount==0, there is no media yet.
            if (cursor.getCount() == 0) {
                cursor.close();
                result = null;
            } else {
                final int date_taken = cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                SortedSet<HueyVideoObject> allVideos = new TreeSet<HueyVideoObject>(
                        new Comparator<HueyVideoObject>() {
                            private static final int SORT_ORDER = -1;

                            public int compare(HueyVideoObject object1,
                                    HueyVideoObject object2) {
                                return (object1.getMediaId() - object2.getMediaId()) * SORT_ORDER;
                            }
                        });

                // assign values to the object
                HueyVideoObject object;
                int previousTakenMonth = 0;
                for (boolean result2 = cursor.moveToFirst(); result2;
                        result2 = cursor
                        .moveToNext())
                {
                    int it = convertDateTimeToDate(cursor
                            .getLong(date_taken)
                            + HueyMediaHandler.sTimeOffset);

                    // The month is only meaningful when the row's year equals the requested year.
                    // The theYear test below discards the other rows before the value is used.
                    int month = ((it - (year * YEAR)) / MONTH);
                    int theYear = it / YEAR;

                    // Both conditions are needed: rows from other years are skipped, and repeated
                    // months in the date-sorted stream are not rebuilt. The TreeSet removes any
                    // duplicates that remain.
                    if ((theYear == year) && (previousTakenMonth != month)) {
                        object = new HueyVideoObject();

                        // The folder id here is a month from 1 to 12 without a year, so the parent
                        // year must travel separately.
                        object.setMediaId(month);
                        object.setTitle(truncateUTF8(convertMonthToString(month),
                                MAX_STRING_LENGTH));

                        allVideos.add(object);
                        previousTakenMonth = month;
                    }
                }

                cursor.close();
                int totalSize = allVideos.size();

                HueyVideoObject[] newAllVideos;
                result = new HueyVideoBrowseResult();

                limit = getLimit(limit);
                offset = getOffset(offset);

                if (offset < totalSize) {
                    Object[] tmpVideoObject = allVideos.toArray();

                    if ((offset + limit) < totalSize) {
                        newAllVideos = new HueyVideoObject[limit];

                        for (int i = 0; (i + offset) < (offset + limit); i++) {
                            newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                                    + offset];
                        }
                    } else {
                        newAllVideos = new HueyVideoObject[totalSize - offset];

                        for (int i = 0; (i + offset) < totalSize; i++) {
                            newAllVideos[i] = (HueyVideoObject) tmpVideoObject[i
                                    + offset];
                        }
                    }
                } else {
                    newAllVideos = new HueyVideoObject[0];
                }

                result.setTotalMatches(totalSize);
                result.setHueyObjects(newAllVideos);
            }
        }

        return result;
    }

    /**
     * Videos taken in the given month of the given year, oldest first.
     * @param year
     * @param month
     * @param limit
     * @param offset
     * @return
     */
    private HueyVideoBrowseResult getVideosByMonthOfYear(int year, int month, int limit, int offset)
    {
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
        };

        int monthOfYear = month - (month * MONTH);

        long startTime = HueyMediaHandler.getTimeInMillis(year, month, 1);
        // month + 1 of 13 rolls over to January of the next year in the lenient Calendar, so
        // December gets a correct end.
        long endTime = HueyMediaHandler.getTimeInMillis(year, month + 1, 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Video.Media.DATE_TAKEN + " AND "
                + MediaStore.Video.Media.DATE_TAKEN + " < " + endTime;

        int totalSize = getTotalMatches(externalUri, MediaStore.Video.Media._ID, selection);
        Cursor cursor = mContentResolver.query(externalUri, projection, selection, null,
                getSortOrder(MediaStore.Video.Media.DATE_TAKEN, limit, offset));
        HueyVideoBrowseResult result;
        // A null or empty cursor gives null. Unlike the shared converter, the empty case is
        // handled here before getVideos is called.
        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                result = getVideos(totalSize, cursor);
            }
        }

        return result;
    }

    /**
     * /VIDEO/ALL_VIDEO: all videos, newest first.
     * @param limit
     * @param offset
     * @return
     */
    private HueyVideoBrowseResult getAllVideos(int limit, int offset)
    {
        // Every video, newest first. This order matches the getVideoRefIdIdx scan, so a video's
        // refIdx is its position in this list.
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION,
        };

        int totalSize = getTotalMatches(externalUri, MediaStore.Video.Media._ID, null);
        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Video.Media.DATE_TAKEN + HueyMediaHandler.DESC, limit, offset));

        return getVideos(totalSize, cursor);
    }

    /** 
     * /MUSIC/ARTIST: all artists sorted by name.
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicArtists(int limit, int offset)
    {
        // Lists artists from the Artists table by name. The paged cursor and the unpaged count are
        // passed to the shared artist converter.
        Uri externalUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
        };

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Artists._ID, null);
        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Artists.ARTIST, limit, offset));

        return getMusicArtsits(totalSize, cursor);
    }

    /**
     * /MUSIC/ARTIST/(ArtistID)/ALL_SONGS: songs of the artist sorted by album and track.
     * @param artistID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByArtist(int artistID, int limit, int offset)
    {
        // Lists songs of one artist, filtered by ARTIST_ID on the media table and sorted by album
        // and then track.
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongs(totalSize, cursor);
    }

    /**
     * /MUSIC/ARTIST/(ArtistID)/ALBUMS: albums that contain songs of the artist, sorted by album name.
     * @param artistID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicAlbumsByArtist(int artistID, int limit, int offset)
    {
        HueyMusicBrowseResult result;
        // Two-step lookup: first collect the distinct album ids of the artist's songs from the
        // media table, then load those albums from the Albums table with paging.
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media.ALBUM_ID,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);

        // Sorting by ALBUM_ID puts songs of the same album next to each other, which lets the
        // single previousID check below remove duplicates.
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                MediaStore.Audio.Media.ALBUM_ID);
        if (cursor == null) {
            Log.e(TAG, "getMusicAlbumsByArtist: cursor is null.");
            return null;
        }

        int totalSize = cursor.getCount();
        // if getCount==0, there is no media yet.
        if (totalSize == 0) {
            cursor.close();
            return null;
        }

        //get album id and set to the list
        int ALBUM_ID = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

        int tmpID;
        // -1 is assumed not to be a real album id, so the first row always starts a new album.
        int previousID = -1;
        List<String> tmpViewAllAlbums = new ArrayList<String>();
        for (boolean result2 = cursor.moveToFirst(); result2; result2 = cursor
                .moveToNext()) {
            if (cursor.getInt(ALBUM_ID) != previousID) {
                tmpID = cursor.getInt(ALBUM_ID);
                previousID = tmpID;

                tmpViewAllAlbums.add(String.valueOf(tmpID));
            }
        }

        cursor.close();
        // totalSize is reused to hold the number of distinct albums. At least one song was found,
        // so it is at least 1 here.
        totalSize = tmpViewAllAlbums.size();

        String[] albumID = new String[totalSize];
        tmpViewAllAlbums.toArray(albumID);

        //generate query
        externalUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        // The second query switches to the Albums table, so the projection and URI are replaced
        // before the selection is built.
        projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
        };

        sb = new StringBuffer();

        // Builds an OR chain of id tests. Album ids 4 and 9 give "_id=4 OR _id=9", so the
        // selection grows with the number of albums.
        for (int i = 0; i < totalSize; i++)
        {
            if (i != 0)
            {
                sb.append(" OR ");
            }

            sb.append(MediaStore.Audio.Albums._ID);
            sb.append("=");
            sb.append(albumID[i]);
        }

        // The total is recounted on the Albums table, so it counts album rows that actually exist
        // for the collected ids.
        totalSize = getTotalMatches(externalUri, MediaStore.Audio.Albums._ID, sb.toString());
        cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Albums.ALBUM, limit, offset));

        // This resolves to the getMusicAlbums(int, Cursor) converter overload, not to the (int,
        // int) browse method, because the second argument is a Cursor.
        result = getMusicAlbums(totalSize, cursor);

        return result;
    }

    /**
     * /MUSIC/ARTIST/(ArtistID)/(AlbumID): songs of the artist on the album, sorted by track.
     * @param artistID
     * @param albumID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByArtistAlbum(int artistID, int albumID, int limit, int offset)
    {
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        // The song must match both the artist and the album, so tracks by other artists on a
        // shared album are left out.
        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);
        sb.append(" AND ");
        sb.append(MediaStore.Audio.Media.ALBUM_ID);
        sb.append("=");
        sb.append(albumID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongs(totalSize, cursor);
    }

    /**
     * /MUSIC/ALBUMS: all albums sorted by name.
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicAlbums(int limit, int offset)
    {
        // Lists every album by name. This (int, int) overload queries the data, and the (int,
        // Cursor) overload converts the rows.
        Uri externalUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.ARTIST,
        };

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Albums._ID, null);

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Albums.ALBUM, limit, offset));

        return getMusicAlbums(totalSize, cursor);
    }

    /**
     * /MUSIC/ALBUMS/(AlbumID): songs of the album sorted by track.
     * @param albumID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByAlbum(int albumID, int limit, int offset)
    {
        // Lists all songs of one album by track number, whatever the artist.
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ALBUM_ID);
        sb.append("=");
        sb.append(albumID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongs(totalSize, cursor);
    }

    /**
     * /MUSIC/GENRE: all genres sorted by name; empty names are replaced by the uncategorized genre name.
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicGenres(int limit, int offset)
    {
        // Lists genres by name, one page at a time. Genre rows are converted here directly rather
        // than through a shared converter.
        Uri externalUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Genres.NAME, limit, offset));

        HueyMusicBrowseResult result;
        if (cursor == null) {
            Log.e(TAG, "getMusicGenres: cursor is null.");
            return null;
        }

        // This count is the page size, not the total. The total is requested separately below.
        int totalSize = cursor.getCount();
        // if getCount==0, there is no media yet.
        if (totalSize == 0) {
            cursor.close();
            return null;
        }

        int i;
        int count = cursor.getCount();
        int ID = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        int name = cursor
                .getColumnIndex(MediaStore.Audio.Genres.NAME);
        HueyMusicObject[] musicObject = new HueyMusicObject[cursor.getCount()];

        // moveToPosition walks the page by index. If a move fails the loop stops early and leaves
        // later array slots null.
        for (i = 0; i < count; i++)
        {
            if (!cursor.moveToPosition(i)) {
                break;
            }

            musicObject[i] = new HueyMusicObject();
            musicObject[i].setMediaId(cursor.getInt(ID));

            String genreString = cursor.getString(name);
            // An empty stored name is shown under mMusicUncategorizedGenre, which
            // setUncategorizedGenreName can replace.
            if (genreString.length() == 0)
            {
                genreString = mMusicUncategorizedGenre;
            }

            musicObject[i].setTitle(truncateUTF8(genreString, MAX_STRING_LENGTH));
        }

        result = new HueyMusicBrowseResult();

        // The total number of genres comes from an unpaged count, so paging the genre list reports
        // the full count.
        result.setTotalMatches(getTotalMatches(externalUri, MediaStore.Audio.Genres._ID, null));
        result.setHueyObjects(musicObject);

        cursor.close();

        return result;
    }

    /**
     * /MUSIC/GENRE/(GenreID)/ALBUMS: albums of the genre sorted by name.
     * @param genreID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicAlbumsByGenre(int genreID, int limit, int offset)
    {
        // Queries the members of one genre. The genre id is part of the URI, so the selections
        // below need no genre filter.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ALBUM_ID,
                MediaStore.Audio.Genres.Members.ALBUM,
                MediaStore.Audio.Genres.Members.ARTIST_ID,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.YEAR,
        };

        // Member rows are songs. LIMIT and OFFSET therefore page songs sorted by album, not
        // distinct albums, before they are grouped.
        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Genres.Members.ALBUM, limit, offset));

        // The genre album converter takes no total. It reports the number of distinct albums found
        // in this page of member rows.
        return getMusicAlbumsOfGenre(cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/ALBUMS/(AlbumID): songs of the genre on the album, sorted by track.
     * @param genreID
     * @param albumID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByGenreAlbum(int genreID, int albumID, int limit, int offset)
    {
        // Songs of one album within one genre. The URI restricts to the genre and the selection
        // restricts to the album.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ALBUM_ID);
        sb.append("=");
        sb.append(albumID);

        // The count runs against the same genre member URI and selection, so it matches the rows
        // that the paged query can return.
        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongsOfGenre(totalSize, cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/ALL_SONGS: songs of the genre sorted by artist, album and track.
     * @param genreID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByGenre(int genreID, int limit, int offset)
    {
        // Every song of the genre, sorted by artist, album and track, so songs from one album stay
        // together.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        // No selection is given: the member URI alone limits both the count and the query to this
        // genre.
        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, null);

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Media.ARTIST + ", " + MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK,
                        limit, offset));

        return getMusicSongsOfGenre(totalSize, cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/ARTISTS: artists of the genre sorted by name.
     * @param genreID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicArtistsByGenre(int genreID, int limit, int offset)
    {
        // Lists the artists that appear in a genre by grouping the genre's member songs.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ARTIST_ID,
                MediaStore.Audio.Genres.Members.ARTIST,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Genres.Members.ARTIST, limit, offset));

        return getMusicArtistsOfGenre(cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/(ArtistID)/ALL_SONGS: songs of the genre by the artist, sorted by album and track.
     * @param genreID
     * @param artistID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByGenreArtist(int genreID, int artistID, int limit, int offset)
    {
        // Songs of one artist within one genre, ordered by album and track.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        StringBuffer sb = new StringBuffer();

        // The artist filter is applied to the member rows, so only songs that are in this genre
        // and by this artist match.
        sb.append(MediaStore.Audio.Media.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.ALBUM + ", " + MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongsOfGenre(totalSize, cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/(ArtistID)/ALBUMS: albums of the genre by the artist, sorted by name.
     * @param genreID
     * @param artistID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicAlbumsByGenreArtist(int genreID, int artistID, int limit, int offset)
    {
        // Albums of one artist within one genre, grouped from member songs sorted by album.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Genres.Members._ID,
                MediaStore.Audio.Genres.Members.ALBUM_ID,
                MediaStore.Audio.Genres.Members.ALBUM,
                MediaStore.Audio.Genres.Members.ARTIST_ID,
                MediaStore.Audio.Genres.Members.ARTIST,
                MediaStore.Audio.Genres.Members.YEAR,
        };

        StringBuffer sb = new StringBuffer();

        // The filter uses the member table's ARTIST_ID column, so the paging that follows counts
        // this artist's songs, not whole albums.
        sb.append(MediaStore.Audio.Genres.Members.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Genres.Members.ALBUM, limit, offset));

        return getMusicAlbumsOfGenre(cursor);
    }

    /**
     * /MUSIC/GENRE/(GenreID)/(ArtistID)/(AlbumID): songs of the genre by the artist on the album, sorted by track.
     * @param genreID
     * @param artistID
     * @param albumID
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getMusicSongsByGenreArtistAlbum(int genreID,
            int artistID, int albumID, int limit, int offset) {
        // Songs of one artist on one album within one genre, sorted by track.
        Uri externalUri = MediaStore.Audio.Genres.Members.getContentUri(
                EXTERNAL, Integer.valueOf(genreID));

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Media.ARTIST_ID);
        sb.append("=");
        sb.append(artistID);
        sb.append(" AND ");
        sb.append(MediaStore.Audio.Media.ALBUM_ID);
        sb.append("=");
        sb.append(albumID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, sb.toString());

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Audio.Media.TRACK, limit, offset));

        return getMusicSongsOfGenre(totalSize, cursor);
    }

    /**
     * /MUSIC/ALL_SONGS: all songs sorted by title.
     * @param limit
     * @param offset
     * @return
     */
    private HueyMusicBrowseResult getAllMusicSongs(int limit, int offset)
    {
        // Every song sorted by title, the same order that getMusicRefIdIdx scans to compute
        // refIdx.
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TRACK,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.MIME_TYPE,
        };

        int totalSize = getTotalMatches(externalUri, MediaStore.Audio.Media._ID, null);

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Audio.Media.TITLE, limit, offset));

        return getMusicSongs(totalSize, cursor);
    }

    /**
     * /PHOTO/ALBUM: image buckets sorted by display name.
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotoAlbums(int limit, int offset)
    {
        // Builds photo albums from image buckets by scanning every image's bucket id and name
        // without LIMIT, then paging the folders in Java.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };

        // Sorting by display name puts the images of one bucket next to each other, so the name
        // check below usually creates one folder per run of rows.
        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        if (cursor == null)
        {
            Log.e(TAG, "getPhotoAlbums: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        final int bucket_id = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        final int display_name = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

        // Folders are ordered and deduplicated by title. Two buckets with the same display name
        // collapse into one folder, and TreeSet.add keeps the one added first, so the other bucket
        // id cannot be browsed.
        SortedSet<HueyPhotoObject> folder = new TreeSet<HueyPhotoObject>(
                new Comparator<HueyPhotoObject>() {
                    public int compare(HueyPhotoObject obj1,
                            HueyPhotoObject obj2) {
                        return obj1.getTitle().compareTo(obj2.getTitle());
                    }
                });

        // assign values to the object
        HueyPhotoObject object;
        boolean result2;
        String folderName = null;

        for (result2 = cursor.moveToFirst(); result2;
                result2 = cursor.moveToNext()) {
            // A new folder starts when the display name changes. The null test covers the first
            // row.
            if ((folderName == null)
                    || (folderName.equals(cursor.getString(display_name)) != true))
            {
                folderName = cursor.getString(display_name);

                object = new HueyPhotoObject();
                // The folder id is the bucket id. getPhotosByAlbum filters on it when the folder
                // is opened.
                object.setMediaId(cursor.getInt(bucket_id));
                object.setTitle(truncateUTF8(folderName, MAX_STRING_LENGTH));

                folder.add(object);
            }
        }

        cursor.close();
        int totalSize = folder.size();

        HueyPhotoObject[] newFolder;
        HueyPhotoBrowseResult result;
        result = new HueyPhotoBrowseResult();

        // Same in-memory slicing as the date folders: limit is clamped to 1..50, and an offset
        // past the end gives an empty array but keeps the full total.
        limit = getLimit(limit);
        offset = getOffset(offset);
        if (offset < totalSize) {
            Object[] tmpObject = folder.toArray();

            if ((offset + limit) < totalSize) {
                newFolder = new HueyPhotoObject[limit];

                for (int i = 0; i < limit; i++) {
                    newFolder[i] = (HueyPhotoObject) tmpObject[i
                            + offset];
                }
            } else {
                newFolder = new HueyPhotoObject[totalSize
                        - offset];

                for (int i = 0; (i + offset) < totalSize; i++) {
                    newFolder[i] = (HueyPhotoObject) tmpObject[i
                            + offset];
                }
            }
        } else {
            newFolder = new HueyPhotoObject[0];
        }

        result.setTotalMatches(totalSize);
        result.setHueyObjects(newFolder);


        return result;
    }

    /**
     * /PHOTO/ALBUM/(AlbumID): photos of the bucket, oldest first.
     * @param albumID
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotosByAlbum(int albumID, int limit, int offset)
    {
        // Photos of one bucket, oldest first, paged in SQLite with an unpaged count for the total.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Images.ImageColumns.BUCKET_ID);
        sb.append("=");
        sb.append(albumID);

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, sb.toString());
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        return getPhotos(totalSize, cursor);
    }

    /**
     * Distinct taken dates of all photos, oldest first.
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotoTakenDates(int limit, int offset)
    {
        // Distinct taken days of all photos, with a full scan in ascending date order.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]
        {
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN);
        if (cursor == null)
        {
            Log.e(TAG, "getPhotoTakenDates: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        final int date_taken = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

        // This comparator has no sign flip, so the folders are ordered oldest first, unlike the
        // video date and photo year lists.
        SortedSet<HueyPhotoObject> allPhotos = new TreeSet<HueyPhotoObject>(
                new Comparator<HueyPhotoObject>() {
                    public int compare(HueyPhotoObject object1,
                            HueyPhotoObject object2) {
                        return object1.getMediaId() - object2.getMediaId();
                    }
                });

        // assign values to the object
        HueyPhotoObject object;
        boolean result2;
        // Zero cannot equal a real packed date, so the first row always creates a folder.
        int previousTakenDate = 0;

        for (result2 = cursor.moveToFirst(); result2;
                result2 = cursor.moveToNext()) {
            int it = convertDateTimeToDate(cursor
                    .getLong(date_taken)
                    + HueyMediaHandler.sTimeOffset);

            if (previousTakenDate != it) {
                object = new HueyPhotoObject();
                // The folder id is the packed yyyymmdd value that getPhotosByDate expects as
                // selectedDate.
                object.setMediaId(it);
                object
                        .setTitle(truncateUTF8(
                                convertDateToString(it),
                                MAX_STRING_LENGTH));

                allPhotos.add(object);
                previousTakenDate = it;
            }
        }

        cursor.close();
        int totalSize = allPhotos.size();

        HueyPhotoObject[] newAllPhotos;
        HueyPhotoBrowseResult result;
        result = new HueyPhotoBrowseResult();

        limit = getLimit(limit);
        offset = getOffset(offset);
        if (offset < totalSize) {
            Object[] tmpObject = allPhotos.toArray();

            if ((offset + limit) < totalSize) {
                newAllPhotos = new HueyPhotoObject[limit];

                for (int i = 0; i < limit; i++) {
                    newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                            + offset];
                }
            } else {
                newAllPhotos = new HueyPhotoObject[totalSize
                        - offset];

                for (int i = 0; (i + offset) < totalSize; i++) {
                    newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                            + offset];
                }
            }
        } else {
            newAllPhotos = new HueyPhotoObject[0];
        }

        result.setTotalMatches(totalSize);
        result.setHueyObjects(newAllPhotos);


        return result;
    }

    /**
     * Lists photos taken on the day packed in selectedDate, oldest first. Y*10000 + 307 selects
     * day 7 of month 3 of year Y.
     */
    private HueyPhotoBrowseResult getPhotosByDate(int selectedDate, int limit, int offset)
    {
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        int year = (selectedDate / YEAR);
        int month = (selectedDate - (year * YEAR)) / MONTH;
        int day = selectedDate - (year * YEAR) - (month * MONTH);

        // The day + 1 end bound rolls into the next month through the lenient Calendar, so the
        // range stays one day long.
        long startTime = HueyMediaHandler.getTimeInMillis(year, month, day);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month, day + 1);

        StringBuffer sb = new StringBuffer();

        sb.append(startTime);
        sb.append("<=");
        sb.append(MediaStore.Images.ImageColumns.DATE_TAKEN);
        sb.append(" AND ");
        sb.append(MediaStore.Images.ImageColumns.DATE_TAKEN);
        sb.append("<");
        sb.append(endTime);

        // An unpaged count gives the total, and the paged query below gives the rows.
        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, sb.toString());
        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        return getPhotos(totalSize, cursor);
    }

    /**
     * /PHOTO/DATE: distinct taken years of all photos, newest first.
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotoTakenYears(int limit, int offset)
    {
        HueyPhotoBrowseResult result;
        // Distinct taken years of all photos. Every row's date is read and bucketed in Java.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATE_TAKEN,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + DESC);
        if (cursor == null) {
            result = null;
        } else {
            // if getCount==0, there is no media yet.
            if (cursor.getCount() == 0) {
                cursor.close();
                result = null;
            } else {
                final int date_taken = cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                // Multiplying by DESC_ORDER puts larger years first, matching the newest-first
                // cursor order.
                SortedSet<HueyPhotoObject> allPhotos = new TreeSet<HueyPhotoObject>(
                        new Comparator<HueyPhotoObject>() {
                            public int compare(HueyPhotoObject object1,
                                    HueyPhotoObject object2) {
                                return (object1.getMediaId() - object2.getMediaId()) * DESC_ORDER;
                            }
                        });

                // assign values to the object
                HueyPhotoObject object;
                boolean result2;
                // -1 cannot equal a computed year, so the first row always creates a folder.
                int previousTakenYear = -1;

                for (result2 = cursor.moveToFirst(); result2;
                        result2 = cursor
                        .moveToNext())
                {
                    int it = convertDateTimeToDate(cursor
                            .getLong(date_taken)
                            + HueyMediaHandler.sTimeOffset);

                    int year = it / YEAR;

                    if (previousTakenYear != year)
                    {
                        object = new HueyPhotoObject();
                        // The folder id is the plain year. The dispatcher passes it back as
                        // path[3] when the year is opened.
                        object.setMediaId(year);
                        object
                                .setTitle(truncateUTF8(
                                        convertYearToString(year),
                                        MAX_STRING_LENGTH));

                        allPhotos.add(object);
                        previousTakenYear = year;
                    }
                }

                cursor.close();
                int totalSize = allPhotos.size();

                HueyPhotoObject[] newAllPhotos;
                result = new HueyPhotoBrowseResult();


                limit = getLimit(limit);
                offset = getOffset(offset);

                if (offset < totalSize) {
                    Object[] tmpObject = allPhotos.toArray();

                    if ((offset + limit) < totalSize) {
                        newAllPhotos = new HueyPhotoObject[limit];

                        for (int i = 0; (i + offset) < (offset + limit); i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    } else {
                        newAllPhotos = new HueyPhotoObject[totalSize
                                - offset];

                        for (int i = 0; (i + offset) < totalSize; i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    }
                } else {
                    newAllPhotos = new HueyPhotoObject[0];
                }

                result.setTotalMatches(totalSize);
                result.setHueyObjects(newAllPhotos);
            }
        }

        return result;
    }

    /**
     * Distinct taken month-days (mmdd) of the photos taken in the given year, newest first.
     * @param year
     * @param limit
     * @param offset
     */
    private HueyPhotoBrowseResult getPhotoTakenMonthDays(int year, int limit, int offset)
    {
        HueyPhotoBrowseResult result;
        // Distinct month-day pairs of photos in one year. All rows are scanned and other years are
        // dropped in Java.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATE_TAKEN,
        };

        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                MediaStore.Images.ImageColumns.DATE_TAKEN + DESC);
        if (cursor == null) {
            result = null;
        } else {
            // if getCount==0, there is no media yet.
            if (cursor.getCount() == 0) {
                cursor.close();
                result = null;
            } else {
                final int date_taken = cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                SortedSet<HueyPhotoObject> allPhotos = new TreeSet<HueyPhotoObject>(
                        new Comparator<HueyPhotoObject>() {
                            public int compare(HueyPhotoObject object1,
                                    HueyPhotoObject object2) {
                                return (object1.getMediaId() - object2.getMediaId()) * DESC_ORDER;
                            }
                        });

                // assign values to the object
                HueyPhotoObject object;
                boolean result2;
                int previousTakenDate = 0;

                for (result2 = cursor.moveToFirst(); result2;
                        result2 = cursor
                        .moveToNext()) {

                    int it = convertDateTimeToDate(cursor
                            .getLong(date_taken)
                            + HueyMediaHandler.sTimeOffset);

                    // Subtracting year*YEAR leaves month*100 + day, so month 3, day 7 gives 307.
                    // This is only used when the year matches.
                    int monthDay = it - (year * YEAR);
                    int theYear = it / YEAR;

                    // Rows from other years are skipped, and repeated month-days are not rebuilt.
                    // The TreeSet removes any duplicates that are not adjacent.
                    if ((theYear == year) && (previousTakenDate != monthDay)) {
                        object = new HueyPhotoObject();
                        object.setMediaId(monthDay);
                        // convertMonthDayToString zero-pads both parts, so 307 becomes "03-07".
                        object
                                .setTitle(truncateUTF8(
                                        convertMonthDayToString(monthDay),
                                        MAX_STRING_LENGTH));

                        allPhotos.add(object);
                        previousTakenDate = monthDay;
                    }
                }

                cursor.close();
                int totalSize = allPhotos.size();

                HueyPhotoObject[] newAllPhotos;
                result = new HueyPhotoBrowseResult();

                limit = getLimit(limit);
                offset = getOffset(offset);

                if (offset < totalSize) {
                    Object[] tmpObject = allPhotos.toArray();

                    if ((offset + limit) < totalSize) {
                        newAllPhotos = new HueyPhotoObject[limit];

                        for (int i = 0; (i + offset) < (offset + limit); i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    } else {
                        newAllPhotos = new HueyPhotoObject[totalSize - offset];

                        for (int i = 0; (i + offset) < totalSize; i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    }
                } else {
                    newAllPhotos = new HueyPhotoObject[0];
                }

                result.setTotalMatches(totalSize);
                result.setHueyObjects(newAllPhotos);
            }
        }

        return result;
    }

    /**
     * Lists the months of one year that contain photos. The year range is applied in the query, so
     * only that year's rows are scanned.
     */
    private HueyPhotoBrowseResult getPhotoTakenMonthsByYear(int year, int limit, int offset)
    {
        HueyPhotoBrowseResult result;
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };

        // The range runs from the first of January of year to the first of January of year + 1, as
        // a half-open interval.
        long startTime = HueyMediaHandler.getTimeInMillis(year, 1, 1);
        long endTime = HueyMediaHandler.getTimeInMillis(year + 1, 1, 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        Cursor cursor = mContentResolver.query(externalUri, projection,
                selection, null, MediaStore.Images.ImageColumns.DATE_TAKEN
                        + DESC);

        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                final int date_taken = cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                SortedSet<HueyPhotoObject> allPhotos = new TreeSet<HueyPhotoObject>(
                        new Comparator<HueyPhotoObject>() {
                            public int compare(HueyPhotoObject object1,
                                    HueyPhotoObject object2) {
                                return (object1.getMediaId() - object2.getMediaId()) * DESC_ORDER;
                            }
                        });

                // assign values to the object
                HueyPhotoObject object;
                boolean result2;
                // Months run from 1 to 12, so the zero start value always lets the first row
                // create a folder.
                int previousTakenMonth = 0;


                for (result2 = cursor.moveToFirst(); result2;
                        result2 = cursor
                        .moveToNext()) {
                    int it = convertDateTimeToDate(cursor
                            .getLong(date_taken)
                            + HueyMediaHandler.sTimeOffset);

                    // Subtracting year*YEAR and dividing by MONTH gives the month. A packed value
                    // of Y*10000 + 307 yields month 3.
                    int month = ((it - (year * YEAR)) / MONTH);

                    if (previousTakenMonth != month) {
                        object = new HueyPhotoObject();
                        // The folder id is the month alone. The dispatcher sends it back as
                        // path[4], next to the year in path[3].
                        object.setMediaId(month);
                        object
                                .setTitle(truncateUTF8(
                                        convertMonthToString(month),
                                        MAX_STRING_LENGTH));

                        allPhotos.add(object);
                        previousTakenMonth = month;
                    }
                }

                cursor.close();
                int totalSize = allPhotos.size();

                HueyPhotoObject[] newAllPhotos;
                result = new HueyPhotoBrowseResult();

                limit = getLimit(limit);
                offset = getOffset(offset);

                if (offset < totalSize) {
                    Object[] tmpObject = allPhotos.toArray();

                    if ((offset + limit) < totalSize) {
                        newAllPhotos = new HueyPhotoObject[limit];

                        for (int i = 0; (i + offset) < (offset + limit); i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    } else {
                        newAllPhotos = new HueyPhotoObject[totalSize - offset];

                        for (int i = 0; (i + offset) < totalSize; i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    }
                } else {
                    newAllPhotos = new HueyPhotoObject[0];
                }

                result.setTotalMatches(totalSize);
                result.setHueyObjects(newAllPhotos);
            }
        }

        return result;
    }

    /**
     * /PHOTO/DATE/(taken year)/(taken month): distinct taken days in the given month, newest first.
     * @param year
     * @param month
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotoTakenDaysOfYearMonth(int year, int month, int limit, int offset)
    {
        HueyPhotoBrowseResult result;
        // Lists the days of one month that contain photos. The query is restricted to that month
        // and the days are grouped in Java.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };

        // month + 1 of 13 rolls into January of the next year, so December's range is still
        // correct.
        long startTime = HueyMediaHandler.getTimeInMillis(year, month, 1);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month + 1, 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        Cursor cursor = mContentResolver.query(externalUri, projection,
                selection, null, MediaStore.Images.ImageColumns.DATE_TAKEN
                        + DESC);

        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                final int date_taken = cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);

                SortedSet<HueyPhotoObject> allPhotos = new TreeSet<HueyPhotoObject>(
                        new Comparator<HueyPhotoObject>() {
                            public int compare(HueyPhotoObject object1,
                                    HueyPhotoObject object2) {
                                return (object1.getMediaId() - object2.getMediaId()) * DESC_ORDER;
                            }
                        });

                // assign values to the object
                HueyPhotoObject object;
                boolean result2;
                // Days run from 1 to 31, so the zero start value always lets the first row create
                // a folder.
                int previousTakenDay = 0;


                for (result2 = cursor.moveToFirst(); result2;
                        result2 = cursor
                        .moveToNext()) {
                    int it = convertDateTimeToDate(cursor
                            .getLong(date_taken)
                            + HueyMediaHandler.sTimeOffset);

                    // Removing the year and month parts leaves the day. Y*10000 + 307 with month 3
                    // gives day 7.
                    int day = it - (year * YEAR) - (month * MONTH);

                    if (previousTakenDay != day) {
                        object = new HueyPhotoObject();
                        // The folder id is the day number. The dispatcher returns it as path[5]
                        // next to the year and month.
                        object.setMediaId(day);
                        object
                                .setTitle(truncateUTF8(
                                        convertDayToString(day),
                                        MAX_STRING_LENGTH));

                        allPhotos.add(object);
                        previousTakenDay = day;
                    }
                }

                cursor.close();
                int totalSize = allPhotos.size();

                HueyPhotoObject[] newAllPhotos;
                result = new HueyPhotoBrowseResult();

                limit = getLimit(limit);
                offset = getOffset(offset);

                if (offset < totalSize) {
                    Object[] tmpObject = allPhotos.toArray();

                    if ((offset + limit) < totalSize) {
                        newAllPhotos = new HueyPhotoObject[limit];

                        for (int i = 0; (i + offset) < (offset + limit); i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    } else {
                        newAllPhotos = new HueyPhotoObject[totalSize - offset];

                        for (int i = 0; (i + offset) < totalSize; i++) {
                            newAllPhotos[i] = (HueyPhotoObject) tmpObject[i
                                    + offset];
                        }
                    }
                } else {
                    newAllPhotos = new HueyPhotoObject[0];
                }

                result.setTotalMatches(totalSize);
                result.setHueyObjects(newAllPhotos);
            }
        }

        return result;
    }

    /**
     * Photos of one day given as year plus a packed month-day, for example 307 for month 3 day 7,
     * oldest first.
     */
    private HueyPhotoBrowseResult getPhotosByMonthDaysOfYear(int year, int monthday, int limit, int offset)
    {
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        // Splits the packed month-day: 307 gives month 3 and day 7.
        int month = (monthday / MONTH);
        int day = monthday - (month * MONTH);

        long startTime = HueyMediaHandler.getTimeInMillis(year, month, day);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month, day + 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, selection);
        Cursor cursor = mContentResolver.query(externalUri, projection, selection, null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        HueyPhotoBrowseResult result;
        // A null or empty cursor gives null here before getPhotos is reached.
        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                result = getPhotos(totalSize, cursor);
            }
        }

        return result;
    }

    /**
     * /PHOTO/DATE/(taken year)/(taken month)/(taken day): photos taken on the given day, oldest first.
     * @param year
     * @param month
     * @param day
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getPhotosByYearMonthDay(int year, int month, int day, int limit, int offset)
    {
        // Photos taken on one day, with the year, month and day passed separately from the
        // dispatcher's path slots.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        // The day + 1 end bound relies on lenient Calendar rollover at the end of a month or year.
        long startTime = HueyMediaHandler.getTimeInMillis(year, month, day);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month, day + 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, selection);
        Cursor cursor = mContentResolver.query(externalUri, projection, selection, null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        HueyPhotoBrowseResult result;
        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                result = getPhotos(totalSize, cursor);
            }
        }

        return result;
    }

    /**
     * /PHOTO/DATE/(taken year)/(taken month)/ALL_PHOTO: photos taken in the given month, oldest first.
     * @param year
     * @param month
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getAllPhotosByYearMonth(int year, int month, int limit, int offset)
    {
        // Every photo of one month, oldest first, paged in SQLite.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        // month + 1 may be 13, which the lenient Calendar turns into January of the next year.
        long startTime = HueyMediaHandler.getTimeInMillis(year, month, 1);
        long endTime = HueyMediaHandler.getTimeInMillis(year, month + 1, 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, selection);
        Cursor cursor = mContentResolver.query(externalUri, projection, selection, null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        HueyPhotoBrowseResult result;
        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                result = getPhotos(totalSize, cursor);
            }
        }

        return result;
    }

    /**
     * /PHOTO/DATE/(taken year)/ALL_PHOTO: photos taken in the given year, oldest first.
     * @param year
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getAllPhotosByYear(int year, int limit, int offset)
    {
        // Every photo of one year, oldest first, paged in SQLite.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        long startTime = HueyMediaHandler.getTimeInMillis(year, 1, 1);
        long endTime = HueyMediaHandler.getTimeInMillis(year + 1, 1, 1);

        String selection = "" + startTime + " <= "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " AND "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < " + endTime;

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, selection);
        Cursor cursor = mContentResolver.query(externalUri, projection, selection, null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        HueyPhotoBrowseResult result;
        if (cursor == null)
        {
            result = null;
        }
        else
        {
            if (cursor.getCount() == 0)
            {
                cursor.close();
                result = null;
            }
            else
            {
                result = getPhotos(totalSize, cursor);
            }
        }

        return result;
    }

    /**
     * /ALL_PHOTO: all photos, oldest first.
     * @param limit
     * @param offset
     * @return
     */
    private HueyPhotoBrowseResult getAllPhotos(int limit, int offset)
    {
        // Every photo, oldest first. This is the same order that getPhotoRefIdIdx scans to compute
        // refIdx.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Images.ImageColumns.SIZE,
        };

        int totalSize = getTotalMatches(externalUri, MediaStore.Images.ImageColumns._ID, null);
        Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));

        return getPhotos(totalSize, cursor);
    }

    /**
     * Counts the rows that match a selection by querying only the id column with no sort and
     * therefore no LIMIT. A null cursor counts as 0.
     */
    private int getTotalMatches(Uri uri, String id, String selection)
    {
        String[] projection = new String[] { id };
        Cursor cursor = mContentResolver.query(uri, projection, selection, null, null);
        int totalSize = 0;

        if (cursor != null)
        {
            totalSize = cursor.getCount();
            cursor.close();
        }

        return totalSize;
    }

    /**
     * Converts one page of video rows into HueyVideoObject entries. A null or empty cursor gives
     * null. The caller's totalSize becomes the total number of matches.
     */
    private HueyVideoBrowseResult getVideos(int totalSize, Cursor cursor)
    {

        if (cursor == null) {
            Log.e(TAG, "getVideos: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        // The array is sized to the rows in this page, which the LIMIT in the sort string holds to
        // at most 50.
        int limitCounts = cursor.getCount();
        final int ID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
        final int TITLE = cursor
                .getColumnIndex(MediaStore.Video.Media.TITLE);
        final int PATH = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        final int DATE_TAKEN = cursor
                .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
        final int MIME_TYPE = cursor
                .getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
        final int BUCKET_ID = cursor
                .getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
        final int BUCKET_DISPLAY_NAME = cursor
                .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
        final int SIZE = cursor
                .getColumnIndex(MediaStore.Video.Media.SIZE);
        final int DURATION = cursor
                .getColumnIndex(MediaStore.Video.Media.DURATION);
        final int RESOLUTION = cursor
                .getColumnIndex(MediaStore.Video.Media.RESOLUTION);

        HueyVideoObject[] allVideos = new HueyVideoObject[limitCounts];

        // assign values to the object
        int ID_VAL;
        String dataValue;
        String mimeTypeValue;
        int allVideosCounter = 0;
        if (cursor.moveToFirst()) {
            do {
                allVideos[allVideosCounter] = new HueyVideoObject();

                ID_VAL = cursor.getInt(ID);
                allVideos[allVideosCounter].setMediaId(ID_VAL);
                allVideos[allVideosCounter].setTitle(truncateUTF8(cursor
                        .getString(TITLE), MAX_STRING_LENGTH));
                dataValue = cursor.getString(PATH);
                allVideos[allVideosCounter].setData(dataValue);
                // The static offset is added to the stored timestamp, as it is when date folders
                // are built.
                allVideos[allVideosCounter].setDateTaken(cursor
                        .getLong(DATE_TAKEN)
                        + HueyMediaHandler.sTimeOffset);
                mimeTypeValue = cursor.getString(MIME_TYPE);
                allVideos[allVideosCounter].setMimeType(truncateUTF8(mimeTypeValue,
                        MAX_MIME_TYPE_LENGTH));
                // Bucket id and name come from the same row, so each video carries the album
                // folder it belongs to.
                allVideos[allVideosCounter].setBucketId(cursor
                        .getInt(BUCKET_ID));
                allVideos[allVideosCounter].setBucketDisplayName(truncateUTF8(
                        cursor.getString(BUCKET_DISPLAY_NAME),
                        MAX_STRING_LENGTH));
                allVideos[allVideosCounter].setSize(cursor.getLong(SIZE));
                allVideos[allVideosCounter].setDuration(cursor
                        .getLong(DURATION));
                // The ref id is the video's own media id.
                allVideos[allVideosCounter].setRefId(ID_VAL);
                // getVideoRefIdIdx scans the newest-first list page by page, so each video in the
                // page can cost several extra queries.
                allVideos[allVideosCounter].setRefIdIdx(getVideoRefIdIdx(ID_VAL));
                // One thumbnail lookup per video. The path is used as soon as it is non-empty; no
                // file-existence check is made, unlike for photos.
                String thumbData = getVideoThumbData(ID_VAL);

                if (thumbData != null && thumbData.length() > 0) {
                    allVideos[allVideosCounter].setThumbData(thumbData);
                    // Thumbnails are described as JPEG with the JPEG_TN profile through
                    // SemcResUtil.generateProtocolInfo.
                    allVideos[allVideosCounter]
                            .setThumbPinfo(SemcResUtil
                                    .generateProtocolInfo(
                                            "image/jpeg",
                                            "JPEG_TN",
                                            "1"));
                }

                // SemcResUtil builds one attribute set per resource from the file path and MIME
                // type. Index i of the list becomes protocol info slot i, and the resolution is
                // set only where the set carries one.
                List<SemcResAttrs> resAttrsList = SemcResUtil
                        .generateResAttrsList(dataValue, mimeTypeValue);
                if (resAttrsList != null) {
                    for (int i = 0; i < resAttrsList.size(); i++) {
                        SemcResAttrs resAttrs = resAttrsList.get(i);

                        allVideos[allVideosCounter]
                                .setPinfo(i, resAttrs.mProtocolInfo);
                        if (resAttrs.mResolution != null) {
                            allVideos[allVideosCounter].setResolution(i,
                                    resAttrs.mResolution);
                        }
                    }
                }
                allVideosCounter++;
            } while (cursor.moveToNext());
        }

        // The cursor is closed here on the normal path. An exception thrown in the loop leaves it
        // to the dispatcher's catch without this close.
        cursor.close();

        HueyVideoBrowseResult result;
        result = new HueyVideoBrowseResult();
        result.setTotalMatches(totalSize);
        result.setHueyObjects(allVideos);

        return result;
    }

    /**
     * Returns the DATA path of the first thumbnail row linked to the video, or null when there is
     * none or the cursor is null.
     */
    private String getVideoThumbData(int videoID)
    {
        String data = null;

        Uri externalUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]
        {
                MediaStore.Video.Thumbnails.DATA,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Video.Thumbnails.VIDEO_ID);
        sb.append("=");
        sb.append(videoID);

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            {
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            }

            cursor.close();
        }

        return data;
    }

    /**
     * Converts a page of artist rows. It gives null for a null or empty cursor and otherwise one
     * object per row, with the supplied totalSize.
     */
    private HueyMusicBrowseResult getMusicArtsits(int totalSize, Cursor cursor)
    {
        HueyMusicBrowseResult result = null;

        if (cursor == null) {
            Log.e(TAG, "getMusicArtists: cursor is null.");
        } else {
            int count = cursor.getCount();

            // if getCount==0, there is no media yet.
            if (count == 0) {
                cursor.close();
            } else {
                final int ID = cursor
                        .getColumnIndex(MediaStore.Audio.Artists._ID);
                final int ARTIST = cursor
                        .getColumnIndex(MediaStore.Audio.Artists.ARTIST);

                // One slot per row in the page, filled in cursor order, which is sorted by artist
                // name.
                HueyMusicObject[] allMusicArtist = new HueyMusicObject[count];

                // assign values to the object
                int id;
                int i = 0;
                if (cursor.moveToFirst()) {
                    do {
                        allMusicArtist[i] = new HueyMusicObject();
                        id = cursor.getInt(ID);
                        allMusicArtist[i].setMediaId(id);
                        allMusicArtist[i].setTitle(truncateUTF8(cursor
                                .getString(ARTIST), MAX_STRING_LENGTH));
                        allMusicArtist[i].setRefId(id);
                        allMusicArtist[i].setRefIdIdx(getMusicRefIdIdx(id));
                        i++;
                    } while (cursor.moveToNext());
                }

                cursor.close();

                result = new HueyMusicBrowseResult();

                result.setTotalMatches(totalSize);
                result.setHueyObjects(allMusicArtist);
            }
        }

        return result;
    }

    /**
     * Converts a page of Albums rows into objects with title, album art path and artist. Null or
     * empty input gives null.
     */
    private HueyMusicBrowseResult getMusicAlbums(int totalSize, Cursor cursor)
    {
        HueyMusicBrowseResult result = null;

        if (cursor == null) {
            Log.e(TAG, "getMusicAlbums: cursor is null.");
        } else {
            int count = cursor.getCount();

            // if getCount==0, there is no media yet.
            if (count == 0) {
                cursor.close();
            } else {
                final int ID = cursor
                        .getColumnIndex(MediaStore.Audio.Albums._ID);
                final int ALBUM = cursor
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                final int ALBUM_ART = cursor
                        .getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                final int ARTIST = cursor
                        .getColumnIndex(MediaStore.Audio.Albums.ARTIST);

                HueyMusicObject[] allMusicAlbums = new HueyMusicObject[count];

                // assign values to the object
                int id;
                int i = 0;
                if (cursor.moveToFirst()) {
                    do {
                        allMusicAlbums[i] = new HueyMusicObject();
                        id = cursor.getInt(ID);
                        allMusicAlbums[i].setMediaId(id);
                        allMusicAlbums[i].setTitle(truncateUTF8(cursor
                                .getString(ALBUM), MAX_STRING_LENGTH));
                        // Album art is stored as the path string from the Albums table, without
                        // truncation.
                        allMusicAlbums[i].setAlbumArt(cursor
                                .getString(ALBUM_ART));
                        allMusicAlbums[i].setArtist(truncateUTF8(cursor
                                .getString(ARTIST), MAX_STRING_LENGTH));
                        allMusicAlbums[i].setRefId(id);
                        allMusicAlbums[i].setRefIdIdx(getMusicRefIdIdx(id));
                        i++;
                    } while (cursor.moveToNext());
                }

                cursor.close();

                result = new HueyMusicBrowseResult();

                result.setTotalMatches(totalSize);
                result.setHueyObjects(allMusicAlbums);
            }
        }

        return result;
    }

    /**
     * Converts a page of audio media rows into song objects. Null or empty input gives null, and
     * the caller's totalSize is reported as the total.
     */
    private HueyMusicBrowseResult getMusicSongs(int totalSize, Cursor cursor)
    {
        HueyMusicBrowseResult result;
        if (cursor == null) {
            Log.e(TAG, "getMusicSongs: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        final int ID = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
        final int TITLE = cursor
                .getColumnIndex(MediaStore.Audio.Media.TITLE);
        final int ARTIST = cursor
                .getColumnIndex(MediaStore.Audio.Media.ARTIST);
        final int ALBUM = cursor
                .getColumnIndex(MediaStore.Audio.Media.ALBUM);
        final int ALBUM_ID = cursor
                .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
        final int TRACK = cursor
                .getColumnIndex(MediaStore.Audio.Media.TRACK);
        final int YEAR = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
        final int SIZE = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
        final int DURATION = cursor
                .getColumnIndex(MediaStore.Audio.Media.DURATION);
        final int PATH = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        final int MIME_TYPE = cursor
                .getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);
        HueyMusicObject[] allSong = new HueyMusicObject[cursor.getCount()];

        // assign values to the object
        String dataValue;
        String mimeTypeValue;

        int i = 0;
        // The finally block closes the cursor even if a row conversion throws, and the exception
        // still reaches the dispatcher's catch.
        try {
        if (cursor.moveToFirst()) {
            do {
                allSong[i] = new HueyMusicObject();

                allSong[i].setMediaId(cursor.getInt(ID));
                allSong[i].setTitle(truncateUTF8(cursor.getString(TITLE),
                        MAX_STRING_LENGTH));
                allSong[i].setArtist(truncateUTF8(cursor.getString(ARTIST),
                        MAX_STRING_LENGTH));
                allSong[i].setAlbum(truncateUTF8(cursor.getString(ALBUM),
                        MAX_STRING_LENGTH));
                // Album art is looked up in a separate Albums query for each song, so a full page
                // of 50 songs makes 50 extra queries.
                allSong[i]
                        .setAlbumArt(getMusicAlbumArt(cursor.getInt(ALBUM_ID)));
                allSong[i].setTrack(cursor.getInt(TRACK));
                allSong[i].setSize(cursor.getLong(SIZE));
                allSong[i].setDuration(cursor.getLong(DURATION));
                allSong[i].setYear(cursor.getInt(YEAR));

                dataValue = cursor.getString(PATH);
                allSong[i].setData(dataValue);

                mimeTypeValue = cursor.getString(MIME_TYPE);
                allSong[i].setMimeType(truncateUTF8(mimeTypeValue, MAX_MIME_TYPE_LENGTH));

                allSong[i].setRefId(cursor.getInt(ID));
                // The refIdx is the song's position in the title-sorted list of every song, found
                // by paged scanning.
                allSong[i].setRefIdIdx(getMusicRefIdIdx(cursor.getInt(ID)));

                // Each attribute set from SemcResUtil fills one protocol info slot. Song
                // resolutions are not copied, unlike for video and photo.
                List<SemcResAttrs> resAttrsList = SemcResUtil
                        .generateResAttrsList(dataValue, mimeTypeValue);
                if (resAttrsList != null) {
                    for (int j = 0; j < resAttrsList.size(); j++) {
                        SemcResAttrs resAttrs = resAttrsList.get(j);
                        allSong[i].setPinfo(j, resAttrs.mProtocolInfo);
                    }
                }

                i++;
            } while (cursor.moveToNext());
        }

        } finally {
            cursor.close();
        }

        result = new HueyMusicBrowseResult();

        result.setTotalMatches(totalSize);
        result.setHueyObjects(allSong);


        return result;
    }

    /**
     * Groups a page of genre member rows into distinct artists. It relies on the rows being sorted
     * so that one artist's rows are adjacent.
     */
    private HueyMusicBrowseResult getMusicArtistsOfGenre(Cursor cursor)
    {
        HueyMusicBrowseResult result = null;

        if (cursor == null) {
            Log.e(TAG, "getMusicArtistsOfGenre: cursor is null.");
        }
        else
        {
            int count = cursor.getCount();

            // if getCount==0, there is no media yet.
            if (count == 0)
            {
                cursor.close();
            }
            else
            {
                final int ARTIST_ID = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST_ID);
                final int ARTIST = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);

                int tmpID;
                // -1 is assumed not to be a real artist id, so the first row always starts an
                // artist.
                int previousID = -1;
                List<HueyMusicObject> tmpListsOfArtists = new ArrayList<HueyMusicObject>();

                // assign values to the object
                HueyMusicObject obj;
                if (cursor.moveToFirst()) {
                    do {
                        // Only the first row of each run of equal artist ids creates an object,
                        // and that row's ARTIST text is used as the title.
                        if (cursor.getInt(ARTIST_ID) != previousID) {
                            tmpID = cursor.getInt(ARTIST_ID);
                            previousID = tmpID;

                            obj = new HueyMusicObject();

                            obj.setMediaId(tmpID);
                            obj.setTitle(truncateUTF8(cursor.getString(ARTIST),
                                    MAX_STRING_LENGTH));

                            tmpListsOfArtists.add(obj);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
                // count becomes the number of distinct artists in this page of member rows, and it
                // is also reported as the total number of matches.
                count = tmpListsOfArtists.size();

                HueyMusicObject[] allMusicArtists = new HueyMusicObject[count];
                tmpListsOfArtists.toArray(allMusicArtists);

                result = new HueyMusicBrowseResult();

                result.setTotalMatches(count);
                result.setHueyObjects(allMusicArtists);
            }
        }

        return result;
    }

    /**
     * Groups a page of genre member rows into distinct albums. It relies on sorting by album name
     * so that rows of one album are adjacent.
     */
    private HueyMusicBrowseResult getMusicAlbumsOfGenre(Cursor cursor)
    {
        HueyMusicBrowseResult result = null;

        if (cursor == null) {
            Log.e(TAG, "getMusicAlbumsOfGenre: cursor is null.");
        } else {
            int count = cursor.getCount();
            // if getCount==0, there is no media yet.
            if (count == 0) {
                cursor.close();
            } else {
                final int ALBUM_ID = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID);
                final int ALBUM = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM);
                final int ARTIST_ID = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST_ID);
                final int ARTIST = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
                final int YEAR = cursor
                        .getColumnIndex(MediaStore.Audio.Genres.Members.YEAR);

                int tmpID;
                int previousID = -1;
                List<HueyMusicObject> tmpListsOfAlbums = new ArrayList<HueyMusicObject>();

                // assign values to the object
                HueyMusicObject obj;
                if (cursor.moveToFirst()) {
                    do {
                        // A new album starts when ALBUM_ID changes between consecutive rows. The
                        // artist and year come from the first row of the run.
                        if (cursor.getInt(ALBUM_ID) != previousID) {
                            tmpID = cursor.getInt(ALBUM_ID);
                            previousID = tmpID;

                            obj = new HueyMusicObject();

                            obj.setMediaId(tmpID);
                            obj.setTitle(truncateUTF8(cursor.getString(ALBUM),
                                    MAX_STRING_LENGTH));
                            obj.setArtistId(cursor.getInt(ARTIST_ID));
                            obj.setArtist(truncateUTF8(cursor.getString(ARTIST),
                                    MAX_STRING_LENGTH));
                            obj.setYear(cursor.getInt(YEAR));

                            tmpListsOfAlbums.add(obj);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
                // The number of distinct albums in this page serves both as the array size and as
                // the total number of matches.
                count = tmpListsOfAlbums.size();

                HueyMusicObject[] allMusicAlbums = new HueyMusicObject[count];
                tmpListsOfAlbums.toArray(allMusicAlbums);

                result = new HueyMusicBrowseResult();

                result.setTotalMatches(count);
                result.setHueyObjects(allMusicAlbums);
            }
        }

        return result;
    }

    /**
     * Converts genre member rows to song objects through the Members column names. Unlike
     * getMusicSongs, no year is set. Null or empty input gives null.
     */
    private HueyMusicBrowseResult getMusicSongsOfGenre(int totalSize, Cursor cursor)
    {
        HueyMusicBrowseResult result;
        if (cursor == null) {
            Log.e(TAG, "getMusicSongsOfGenre: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        int count = cursor.getCount();
        final int ID = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members._ID);
        final int TITLE = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.TITLE);
        final int ARTIST = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.ARTIST);
        final int ALBUM = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM);
        final int ALBUM_ID = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.ALBUM_ID);
        final int TRACK = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.TRACK);
        final int SIZE = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.SIZE);
        final int DURATION = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.DURATION);
        final int PATH = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.DATA);
        final int MIME_TYPE = cursor
                .getColumnIndex(MediaStore.Audio.Genres.Members.MIME_TYPE);
        // The array is sized to the page, and the finally block below closes the cursor whether or
        // not conversion succeeds.
        HueyMusicObject[] allSong = new HueyMusicObject[count];

        // assign values to the object
        String dataValue;
        String mimeTypeValue;

        int i = 0;
        try {
        if (cursor.moveToFirst()) {
            do {
                allSong[i] = new HueyMusicObject();

                allSong[i].setMediaId(cursor.getInt(ID));
                allSong[i].setTitle(truncateUTF8(cursor.getString(TITLE),
                        MAX_STRING_LENGTH));
                allSong[i].setArtist(truncateUTF8(cursor.getString(
                        ARTIST), MAX_STRING_LENGTH));
                allSong[i].setAlbum(truncateUTF8(cursor.getString(ALBUM),
                        MAX_STRING_LENGTH));
                // Each song triggers a separate Albums query for its art path.
                allSong[i].setAlbumArt(getMusicAlbumArt(cursor
                        .getInt(ALBUM_ID)));
                allSong[i].setTrack(cursor.getInt(TRACK));
                allSong[i].setSize(cursor.getLong(SIZE));
                allSong[i].setDuration(cursor.getLong(DURATION));
                dataValue = cursor.getString(PATH);
                allSong[i].setData(dataValue);

                mimeTypeValue = cursor.getString(MIME_TYPE);
                allSong[i].setMimeType(truncateUTF8(mimeTypeValue, MAX_MIME_TYPE_LENGTH));

                allSong[i].setRefId(cursor.getInt(ID));
                // The refIdx is the position in the title-sorted list of every song, so songs
                // reached through a genre point into the flat song list.
                allSong[i].setRefIdIdx(getMusicRefIdIdx(cursor.getInt(ID)));

                List<SemcResAttrs> resAttrsList = SemcResUtil
                        .generateResAttrsList(dataValue, mimeTypeValue);
                if (resAttrsList != null) {
                    for (int j = 0; j < resAttrsList.size(); j++) {
                        SemcResAttrs resAttrs = resAttrsList.get(j);
                        allSong[i].setPinfo(j, resAttrs.mProtocolInfo);
                    }
                }

                i++;
            } while (cursor.moveToNext());
        }

        } finally {
            cursor.close();
        }

        result = new HueyMusicBrowseResult();

        result.setTotalMatches(totalSize);
        result.setHueyObjects(allSong);

        return result;
    }

    /**
     * Returns ALBUM_ART of the first Albums row whose id matches, or null when there is no such
     * row or the cursor is null.
     */
    private String getMusicAlbumArt(int albumID)
    {
        String data = null;

        Uri externalUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]
        {
                MediaStore.Audio.Albums.ALBUM_ART,
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Audio.Albums._ID);
        sb.append("=");
        sb.append(albumID);

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            {
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
            }

            cursor.close();
        }

        return data;
    }

    /**
     * Converts a page of image rows into photo objects with thumbnails and resource attributes.
     * Null or empty input gives null.
     */
    private HueyPhotoBrowseResult getPhotos(int totalSize, Cursor cursor) {
        if (cursor == null) {
            Log.e(TAG, "getPhotos: cursor is null.");
            return null;
        }

        // if getCount==0, there is no media yet.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        int count = cursor.getCount();
        final int ID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
        final int TITLE = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.TITLE);
        final int PATH = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        final int DATE_TAKEN = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
        final int MIME_TYPE = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE);
        final int BUCKET_ID = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
        final int BUCKET_DISPLAY_NAME = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        final int SIZE = cursor
                .getColumnIndex(MediaStore.Images.ImageColumns.SIZE);

        HueyPhotoObject[] allImages = new HueyPhotoObject[count];

        // assign values to the object
        String dataValue;
        String mimeTypeValue;
        String thumbData;
        File thumbFile;
        int mediaId;
        int i = 0;
        try {
        if (cursor.moveToFirst()) {
            do {
                allImages[i] = new HueyPhotoObject();
                // The id is read into mediaId before the thumbnail lookup, which needs the image
                // id again.
                mediaId = cursor.getInt(ID);
                allImages[i].setMediaId(cursor.getInt(ID));
                allImages[i].setTitle(truncateUTF8(cursor.getString(TITLE),
                        MAX_STRING_LENGTH));
                dataValue = cursor.getString(PATH);
                allImages[i].setData(dataValue);
                // The static offset is added to the stored time, as it is when the photo date
                // folders are bucketed.
                allImages[i].setDateTaken(cursor.getLong(DATE_TAKEN)
                        + HueyMediaHandler.sTimeOffset);
                mimeTypeValue = cursor.getString(MIME_TYPE);
                allImages[i].setMimeType(truncateUTF8(mimeTypeValue, MAX_MIME_TYPE_LENGTH));
                allImages[i].setBucketId(cursor.getInt(BUCKET_ID));
                allImages[i].setBucketDisplayName(truncateUTF8(cursor.getString(
                        BUCKET_DISPLAY_NAME), MAX_STRING_LENGTH));
                allImages[i].setSize(cursor.getLong(SIZE));
                allImages[i].setRefId(cursor.getInt(ID));
                // getPhotoRefIdIdx scans the oldest-first list of every photo, so each photo may
                // cost several queries.
                allImages[i].setRefIdIdx(getPhotoRefIdIdx(cursor.getInt(ID)));

                thumbData = getImageThumbData(mediaId);
                if (thumbData != null && thumbData.length() > 0)
                {
                    // The thumbnail is attached only when the path is non-empty and the file
                    // exists on disk, so a stale thumbnail row is ignored.
                    thumbFile = new File(thumbData);
                    if (thumbFile.exists()) {
                        allImages[i].setThumbData(thumbData);
                        allImages[i]
                                .setThumbPinfo(SemcResUtil
                                .generateProtocolInfo(
                                        "image/jpeg",
                                        "JPEG_TN", "1"));
                    }
                }

                // Each attribute set fills protocol info slot j, and the resolution is copied only
                // when that set has one.
                List<SemcResAttrs> resAttrsList = SemcResUtil
                        .generateResAttrsList(dataValue, mimeTypeValue);
                if (resAttrsList != null) {
                    for (int j = 0; j < resAttrsList.size(); j++) {
                        SemcResAttrs resAttrs = resAttrsList.get(j);
                        allImages[i].setPinfo(j, resAttrs.mProtocolInfo);
                        if (resAttrs.mResolution != null) {
                            allImages[i].setResolution(j, resAttrs.mResolution);
                        }
                    }
                }
                i++;
            } while (cursor.moveToNext());
        }

        } finally {
            cursor.close();
        }

        HueyPhotoBrowseResult result;
        result = new HueyPhotoBrowseResult();
        result.setTotalMatches(totalSize);
        result.setHueyObjects(allImages);

        return result;
    }

    /**
     * Returns the DATA path of the first thumbnail row for the image, or null when there is none
     * or the cursor is null.
     */
    private String getImageThumbData(int imageID)
    {
        String data = null;

        Uri externalUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        String[] projection = new String[]
        {
                MediaStore.Images.Thumbnails.DATA
        };

        StringBuffer sb = new StringBuffer();

        sb.append(MediaStore.Images.Thumbnails.IMAGE_ID);
        sb.append("=");
        sb.append(imageID);

        Cursor cursor = mContentResolver.query(externalUri, projection, sb.toString(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
            {
                data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            }

            cursor.close();
        }

        return data;
    }

    /**
     * Formats a year as its decimal digits, with no padding.
     */
    private String convertYearToString(int year)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(year);

        return sb.toString();
    }

    /**
     * Splits a packed month-day and zero-pads both parts, so 307 becomes "03-07" and 1225 becomes
     * "12-25".
     */
    private String convertMonthDayToString(int monthDay)
    {
        StringBuffer sb = new StringBuffer();

        int month = (monthDay / MONTH);
        int day = monthDay - (month * MONTH);

        if (month < 10)
        {
            sb.append("0");
        }

        sb.append(month);
        sb.append("-");

        if (day < 10)
        {
            sb.append("0");
        }

        sb.append(day);

        return sb.toString();
    }

    private String convertMonthToString(int month)
    {
        String monthString = null;

        // Always uses the localized long month name; the numeric form is never selected.
        switch (1) {
        case 1:
            // DateUtils.getMonthString expects a zero-based month as in Calendar, so month 1 maps
            // to index 0.
            monthString = DateUtils.getMonthString(month - 1, DateUtils.LENGTH_LONG);
            break;
        default:
            StringBuffer sb = new StringBuffer();

            if (month < 10)
            {
                sb.append("0");
            }

            sb.append(month);
            monthString = sb.toString();
            break;
        }

        return monthString;
    }

    /**
     * Pads single-digit days with a leading zero, so 7 becomes "07" and 17 stays "17".
     */
    private String convertDayToString(int day)
    {
        StringBuffer sb = new StringBuffer();

        if (day < 10)
        {
            sb.append("0");
        }

        sb.append(day);

        return sb.toString();
    }

    /**
     * Packs a millisecond timestamp into year*10000 + month*100 + day using the shared Calendar in
     * the default time zone.
     */
    private int convertDateTimeToDate(long timeInMillis)
    {
        int year;
        int month;
        int day;

        // clear() resets the shared Calendar before the new time is set, so this call does not
        // depend on what getTimeInMillis left in it.
        sCalendar.clear();
        sCalendar.setTimeInMillis(timeInMillis);

        year = sCalendar.get(Calendar.YEAR);
        month = sCalendar.get(Calendar.MONTH);
        day = sCalendar.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, hence the + 1. Month index 2 and day 7 give Y*10000 + 307
        // for year Y.
        return (year * YEAR) + ((month + 1) * MONTH) + day;
    }

    /**
     * Formats a packed date as year-month-day without zero padding, so Y*10000 + 307 becomes
     * "Y-3-7".
     */
    private String convertDateToString(int date)
    {
        StringBuffer sb = new StringBuffer();

        int year = date / YEAR;
        int month = (date - (year * YEAR)) / MONTH;
        int day = date - (year * YEAR) - (month * MONTH);

        sb.append(year);
        sb.append("-");
        sb.append(month);
        sb.append("-");
        sb.append(day);

        return sb.toString();
    }

    /**
     * Returns local midnight of the given date, with month taken as 1..12. The range queries use
     * it for their start and end bounds.
     */
    private static long getTimeInMillis(int year, int month, int day)
    {
        sCalendar.clear();
        // Calendar months are zero-based, hence month - 1. The default lenient Calendar normalizes
        // overflow, so month 13 or day 32 moves into the next year or month.
        sCalendar.set(year, month - 1, day);

        return sCalendar.getTimeInMillis();
    }

    /**
     * Builds "column LIMIT n OFFSET m" for the sortOrder argument of a query. This depends on the
     * provider placing that string after ORDER BY, which makes SQLite page the result.
     */
    private String getSortOrder(String column, int limit, int offset)
    {
        String sortOrder = null;

        // A null or blank column gives a null sort order, and the query then runs with no ORDER
        // BY, LIMIT or OFFSET.
        if ((column == null) || (column.trim().length() == 0))
        {
            Log.w(TAG, "Not supported. The column name for an SQL ORDER BY clause should be specified.");
        }
        else
        {
            StringBuffer sb = new StringBuffer();

            sb.append(column);
            sb.append(" ");
            // Limit and offset are normalized here too. getSortOrder("title", 0, -5) gives "title
            // LIMIT 50 OFFSET 0".
            sb.append("LIMIT " + getLimit(limit));
            sb.append(" ");
            sb.append("OFFSET " + getOffset(offset));
            sortOrder = sb.toString();
        }

        return sortOrder;
    }

    /**
     * Passes each name or MIME string, with its byte cap, to HueyAbstractHandler.truncateUTF8.
     */
    private static String truncateUTF8(String inputString, int maxBytes)
    {
        return HueyAbstractHandler.truncateUTF8(inputString, maxBytes);
    }

    /**
     * Clamps a requested page size to 1..DEFAULT_LIMIT. Both 0 and 80 become 50, and 20 stays 20.
     */
    private int getLimit(int limit)
    {
        int result = limit;

        if ((result <= 0) || (result > DEFAULT_LIMIT))
        {
            result = DEFAULT_LIMIT;
        }

        return result;
    }

    /**
     * Negative offsets become 0. Large offsets are kept, and they give empty pages later.
     */
    private int getOffset(int offset)
    {
        int result = offset;

        if (result < 0)
        {
            result = DEFAULT_OFFSET;
        }

        return result;
    }

    /* Position of the video in the list of all videos (newest first), searched page by page; -1 if not found. */
    private int getVideoRefIdIdx(int id)
    {
        // Finds a video's position by reading ids page by page in the same newest-first order as
        // getAllVideos.
        Uri externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
        };

        int offset = 0;
        int limit = DEFAULT_LIMIT;

        // The loop ends only through a return: when the id is found, or when a page is null or
        // empty after the last row.
        while (true)
        {
            Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                    getSortOrder(MediaStore.Video.Media.DATE_TAKEN + DESC, limit, offset));
            if (cursor == null) {
                return -1;
            }

            // An empty page means the scan has passed the last video without a match, so -1 is
            // returned.
            if (cursor.getCount() == 0) {
                cursor.close();
                return -1;
            }

            int ID = cursor.getColumnIndex(MediaStore.Video.Media._ID);
            int i = 0;

            if (cursor.moveToFirst()) {
                do {
                    if (id == cursor.getInt(ID)) {
                        // The position is the page start plus the index within the page. A match
                        // at index 3 of the second page returns 50 + 3 = 53.
                        offset += i;
                        cursor.close();

                        return offset;
                    }

                    i++;
                    // Stops reading a page after limit rows, so the offset step below stays in
                    // step with the page size.
                    if (i >= limit) {
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Moves to the next page. Each further page is another query, so finding an id near
            // the end costs about n/50 queries.
            offset += limit;
            cursor.close();
        }
    }

    /* Position of the song in the list of all songs sorted by title, searched page by page; -1 if not found. */
    private int getMusicRefIdIdx(int id)
    {
        // Finds a song's position by scanning every audio id in title order, 50 at a time, the
        // same order as getAllMusicSongs.
        Uri externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
        };

        int offset = 0;
        int limit = DEFAULT_LIMIT;

        while (true)
        {
            Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                    getSortOrder(MediaStore.Audio.Media.TITLE, limit, offset));
            if (cursor == null) {
                return -1;
            }

            // An empty page means every song has been checked without a match, so -1 is returned.
            if (cursor.getCount() == 0) {
                cursor.close();
                return -1;
            }

            int ID = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int i = 0;

            if (cursor.moveToFirst()) {
                do {
                    if (id == cursor.getInt(ID)) {
                        // The page offset plus the index within the page gives the song's absolute
                        // position in the title-sorted list.
                        offset += i;
                        cursor.close();

                        return offset;
                    }

                    i++;
                    if (i >= limit) {
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Advances one page. Each step is another query against the media table.
            offset += limit;
            cursor.close();
        }
    }

    /* Position of the photo in the list of all photos (oldest first), searched page by page; -1 if not found. */
    private int getPhotoRefIdIdx(int id)
    {
        // Finds a photo's position by scanning every image id oldest first, 50 at a time, the same
        // order as getAllPhotos.
        Uri externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = new String[] {
                MediaStore.Images.ImageColumns._ID,
        };

        int offset = 0;
        int limit = DEFAULT_LIMIT;

        while (true)
        {
            Cursor cursor = mContentResolver.query(externalUri, projection, null, null,
                    getSortOrder(MediaStore.Images.ImageColumns.DATE_TAKEN, limit, offset));
            if (cursor == null) {
                return -1;
            }

            // An empty page means the scan has passed the last photo without a match, so -1 is
            // returned.
            if (cursor.getCount() == 0) {
                cursor.close();
                return -1;
            }

            int ID = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int i = 0;

            if (cursor.moveToFirst()) {
                do {
                    if (id == cursor.getInt(ID)) {
                        // The position is the page offset plus the index within the page, counted
                        // in the oldest-first order.
                        offset += i;
                        cursor.close();

                        return offset;
                    }

                    i++;
                    if (i >= limit) {
                        break;
                    }
                } while (cursor.moveToNext());
            }

            // Advances one page of 50 and closes this page's cursor before the next query is
            // issued.
            offset += limit;
            cursor.close();
        }
    }
}
