/*
 * Answers DLNA content-directory searches against the Android MediaStore video, audio and image
 * tables. execute parses the search criteria once to learn its derived-from class. If one is
 * found, only that media type is counted and queried, and paging is handed to its handler.
 * Otherwise all three types are counted and fully queried, the arrays are cached under the
 * criteria and paths, and merge cuts the requested window out of them in video, music, photo
 * order. Both parsers are shared instances that are given a per-media property map before each
 * parse, so their getters must be read before the next parse overwrites them.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/* package */class HueySearchMediator {

    private static final String TAG                         = "Huey";
    /**
     * Read once when the class is initialized from the "HueySearchMediator" log tag at VERBOSE
     * level, so changing that log level later has no effect until the class is loaded again.
     */
    private static boolean      DEBUG                      = Log
                                                                   .isLoggable(
                                                                               "HueySearchMediator",
                                                                               Log.VERBOSE);

    private static final String DEBUG_TAG                   = "HueySearchMediator";

    /**
     * Each handler serves one media type; counts and queries are routed to the handler whose class
     * constant prefixes the requested class.
     */
    private HueyVideoHandler  mHueyVideoHandler;
    private HueyMusicHandler  mHueyMusicHandler;
    private HueyPhotoHandler  mHueyPhotoHandler;

    /**
     * Maps a DLNA property name to the MediaStore column or SQL expression that a parser
     * substitutes for it; the map for the media type being queried is passed to a parser before
     * each parse.
     */
    private HashMap<String, String> mVideoMap             = new HashMap<String, String>();
    private HashMap<String, String> mAudioMap             = new HashMap<String, String>();
    private HashMap<String, String> mImageMap             = new HashMap<String, String>();

    /**
     * Single parser instances reused for every media type; each parse replaces the selection,
     * selection arguments and sort order that the getters return.
     */
    private SearchCriteriaParser mSearchCriteriaParser    = new SearchCriteriaParser();
    private SortCriteriaParser   mSortCriteriaParser      = new SortCriteriaParser();

    private static final int  SEARCH_NODE                = 2;

    /**
     * Cache
     */
    private String mSearchCriteria;
    /**
     * The search and sort criteria together with mPaths form the cache key for plural searches;
     * mSearchCriteria being null means there is no valid cache.
     */
    private String mSortCriteria;
    /**
     * Per-media counts from getTotalMatches; merge adds them up to report totalMatches.
     */
    private int    mVideoTotalMatches;
    private int    mMusicTotalMatches;
    private int    mPhotoTotalMatches;
    /**
     * Full result arrays from the last plural search, or null for a type that had no matches.
     */
    private HueyVideoObject mVideoObjects[];
    private HueyMusicObject mMusicObjects[];
    private HueyPhotoObject mPhotoObjects[];
    /**
     * Held as a clone, so a caller reusing and changing its own array cannot silently alter the
     * cache key.
     */
    private int[] mPaths;

    /* package */HueySearchMediator(Context context) {
        // The handlers receive the context here and keep it for every later query.
        mHueyVideoHandler = new HueyVideoHandler(context);
        mHueyMusicHandler = new HueyMusicHandler(context);
        mHueyPhotoHandler = new HueyPhotoHandler(context);
        // create field map
        mVideoMap.put(DlnaCdsStore.ID, "_id");
        // REF_ID and CLASS are keys in every map but map to null instead of a column.
        mVideoMap.put(DlnaCdsStore.REF_ID, null);
        mVideoMap.put(DlnaCdsStore.CLASS, null);
        mVideoMap.put(DlnaCdsStore.TITLE, "title");
        mVideoMap.put(DlnaCdsStore.DATE, "datetaken");
        mVideoMap.put(DlnaCdsStore.PROTOCOLINFO, "mime_type");
        // The audio map is the only one with CREATOR and ALBUM. Its DATE is an SQL replace on the
        // year column, so year 1987 yields "1987-01-01".
        mAudioMap.put(DlnaCdsStore.ID, "_id");
        mAudioMap.put(DlnaCdsStore.REF_ID, null);
        mAudioMap.put(DlnaCdsStore.CLASS, null);
        mAudioMap.put(DlnaCdsStore.TITLE, "title");
        // audio has only a year, so it is turned into a date of January 1st
        mAudioMap.put(DlnaCdsStore.DATE, "replace(\"XXXX-01-01\",\"XXXX\", year)");
        mAudioMap.put(DlnaCdsStore.CREATOR, "artist");
        mAudioMap.put(DlnaCdsStore.ALBUM, "album");
        mAudioMap.put(DlnaCdsStore.PROTOCOLINFO, "mime_type");
        mImageMap.put(DlnaCdsStore.ID, "_id");
        mImageMap.put(DlnaCdsStore.REF_ID, null);
        mImageMap.put(DlnaCdsStore.CLASS, null);
        mImageMap.put(DlnaCdsStore.TITLE, "title");
        mImageMap.put(DlnaCdsStore.DATE, "datetaken");
        mImageMap.put(DlnaCdsStore.PROTOCOLINFO, "mime_type");
    }

    /* package */void setTimeOffset(long timeOffset) {
        // Forwards the same offset to all three handlers so that every media type uses one offset.
        mHueyVideoHandler.setTimeOffset(timeOffset);
        mHueyMusicHandler.setTimeOffset(timeOffset);
        mHueyPhotoHandler.setTimeOffset(timeOffset);
    }

    /* package */void clearCache() {
        // Nulling mSearchCriteria alone already forces the next plural search to requery, because
        // the cache check tests it first. mPaths is left as it is.
        mSearchCriteria = null;
        mSortCriteria = null;
        mVideoTotalMatches = 0;
        mMusicTotalMatches = 0;
        mPhotoTotalMatches = 0;
        mVideoObjects = null;
        mMusicObjects = null;
        mPhotoObjects = null;
    }

    /**
     * Executes a search.
     * 
     * @param startingIndex         the number of search results to skip before listing the matches
     * @param requestedCount        the maximum number of results to be returned
     * @param searchCriteria        a string that specified the search to be performed
     * @return HueyCdsSearchResult  search result, or null if the criteria are invalid
     */
    /* package */HueyCdsSearchResult execute(int[] paths,
                                             String searchCriteria,
                                             int startingIndex,
                                             int requestedCount,
                                             String sortCriteria) {

        HueyCdsSearchResult hueyCdsSearchResult;

        if (DEBUG) {
            Log.v(TAG, "######## execute ########");
            // This line indexes paths[0] through paths[6], so while DEBUG is on, paths must hold
            // at least seven entries or the call throws ArrayIndexOutOfBoundsException.
            Log.v(TAG, "paths = {" + paths[0] + "," + paths[1] + "," + paths[2] + "," +
                       paths[3] + "," + paths[4] + "," + paths[5] + "," + paths[6] + "}");
            Log.v(TAG, "searchCriteria = " + searchCriteria);
            Log.v(TAG, "startingIndex = " + startingIndex);
            Log.v(TAG, "requestedCount = " + requestedCount);
            Log.v(TAG, "sortCriteria = " + sortCriteria);
        }

        String derivedFrom;

        try {
            // This first parse runs with no property map only to learn the derived-from class. The
            // selection it builds is not used, because both search methods parse again with a
            // media-specific map.
            parseSearchCriteria(searchCriteria, null);
            derivedFrom = mSearchCriteriaParser.getDerivedFromClass();
            // A derived-from class limits the search to one media type. Without one, all three
            // types are searched and merged.
            if (derivedFrom != null) { // singular media
                hueyCdsSearchResult = searchQueryWithDerivedFrom(paths,
                                                                 searchCriteria,
                                                                 startingIndex,
                                                                 requestedCount,
                                                                 sortCriteria,
                                                                 derivedFrom);
            } else { // plural media
                hueyCdsSearchResult = searchQueryWithoutDerivedFrom(paths,
                                                                    searchCriteria,
                                                                    startingIndex,
                                                                    requestedCount,
                                                                    sortCriteria);
            }
        } catch (IllegalArgumentException e) {
            // Catches invalid criteria from the first parse and from the single-media path, and
            // also a sort parse that fails in the plural path. All of these yield a null result
            // rather than a partial one.
            Log.w(TAG, "Error occured in execute(): ", e);
            hueyCdsSearchResult = null;
        }

        if (DEBUG) {
            print(hueyCdsSearchResult);
        }

        return hueyCdsSearchResult;
    }

    /**
     * Parses the search criteria to build a proper selection string and selection arguments.
     * 
     * @param searchCriteria        search criteria
     * 
     * @throws IllegalArgumentException if bad parameter.
     * 
     */
    private void parseSearchCriteria(String searchCriteria, String derivedFrom) {

        // The map is chosen by prefix, so a class that only begins with a media constant still
        // gets that media's map. A null class or a non-media class parses with no map.
        if (derivedFrom == null) {
            mSearchCriteriaParser.setPropertyMap(null);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
            mSearchCriteriaParser.setPropertyMap(mVideoMap);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
            mSearchCriteriaParser.setPropertyMap(mAudioMap);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
            mSearchCriteriaParser.setPropertyMap(mImageMap);
        } else {
            mSearchCriteriaParser.setPropertyMap(null);
        }
        // The parser receives the class exactly as passed, which is null for the discovery parse
        // in execute.
        mSearchCriteriaParser.setUpnpClass(derivedFrom);

        // searchCriteria must not be null: trim would throw NullPointerException, which execute
        // does not catch.
        mSearchCriteriaParser.parse(searchCriteria.trim());

    }

    /**
     * Parses the sort criteria to build a proper sort order.
     * 
     * @param sortCriteria          sort criteria
     * 
     * @throws IllegalArgumentException if bad parameter.
     * 
     */
    private void parseSortCriteria(String sortCriteria, String derivedFrom) {

        // Chooses the property map by the same prefix rules as parseSearchCriteria, so sort
        // properties are translated through the same column names.
        if (derivedFrom == null) {
            mSortCriteriaParser.setPropertyMap(null);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
            mSortCriteriaParser.setPropertyMap(mVideoMap);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
            mSortCriteriaParser.setPropertyMap(mAudioMap);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
            mSortCriteriaParser.setPropertyMap(mImageMap);
        } else {
            mSortCriteriaParser.setPropertyMap(null);
        }
        mSortCriteriaParser.setUpnpClass(derivedFrom);

        // sortCriteria must not be null, for the same reason as searchCriteria in
        // parseSearchCriteria.
        mSortCriteriaParser.parse(sortCriteria.trim());

    }

    /**
     * Searches from MediaStore in accrding to search criteria for a singular media.
     * 
     * @param paths folder paths
     * @param searchCriteria search criteria
     * @param startingIndex starting index
     * @param requestedCount requested count
     * @param sortCriteria sort criteria
     * @param derivedFrom derived from
     * @return hueyCdsSearchResult
     */
    private HueyCdsSearchResult searchQueryWithDerivedFrom(int[] paths,
                                                           String searchCriteria,
                                                           int startingIndex,
                                                           int requestedCount,
                                                           String sortCriteria,
                                                           String derivedFrom) {

        HueyCdsSearchResult hueyCdsSearchResult;

        String selection = null;
        String selectionArgs[] = null;
        String sortOrder = null;
        int totalMatches;
        HueyVideoObject[] hueyVideoObjects = null;
        HueyMusicObject[] hueyMusicObjects = null;
        HueyPhotoObject[] hueyPhotoObjects = null;

        // The first media constant that prefixes derivedFrom picks the branch, and each branch
        // runs its steps in the same order: parse, read the getters, count, then query.
        if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {

            // Parses with the base media constant rather than derivedFrom itself, so a more
            // specific class starting with it is handled as the base video class.
            parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);
            parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);

            // These are read right after both parses, before any other parse can overwrite the
            // shared parsers' state.
            selection = mSearchCriteriaParser.getSelection();
            selectionArgs = mSearchCriteriaParser.getSelectionArgs();
            sortOrder = mSortCriteriaParser.getSortOrder();

            // The count is taken without paths, while the query below receives them, so
            // totalMatches may differ from the number of objects returned.
            totalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM,
                                           selection,
                                           selectionArgs);

            // Paging is pushed into the handler here; note the argument order is requestedCount
            // and then startingIndex.
            hueyVideoObjects = mHueyVideoHandler.query(paths,
                                                       selection,
                                                       selectionArgs,
                                                       sortOrder,
                                                       requestedCount,
                                                       startingIndex);

            // Only the array of the matched type is filled; the other two stay null.
            hueyCdsSearchResult = new HueyCdsSearchResult(totalMatches,
                                                          hueyVideoObjects,
                                                          hueyMusicObjects,
                                                          hueyPhotoObjects);

        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {

            parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
            parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);

            selection = mSearchCriteriaParser.getSelection();
            selectionArgs = mSearchCriteriaParser.getSelectionArgs();
            sortOrder = mSortCriteriaParser.getSortOrder();

            totalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM,
                                           selection,
                                           selectionArgs);

            hueyMusicObjects = mHueyMusicHandler.query(paths, selection,
                                                       selectionArgs,
                                                       sortOrder,
                                                       requestedCount,
                                                       startingIndex);

            hueyCdsSearchResult = new HueyCdsSearchResult(totalMatches,
                                                          hueyVideoObjects,
                                                          hueyMusicObjects,
                                                          hueyPhotoObjects);

        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {

            parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);
            parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);

            selection = mSearchCriteriaParser.getSelection();
            selectionArgs = mSearchCriteriaParser.getSelectionArgs();
            sortOrder = mSortCriteriaParser.getSortOrder();

            totalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM,
                                           selection,
                                           selectionArgs);

            hueyPhotoObjects = mHueyPhotoHandler.query(paths,
                                                       selection,
                                                       selectionArgs,
                                                       sortOrder,
                                                       requestedCount,
                                                       startingIndex);

            hueyCdsSearchResult = new HueyCdsSearchResult(totalMatches,
                                                          hueyVideoObjects,
                                                          hueyMusicObjects,
                                                          hueyPhotoObjects);

        } else {
            // Classes outside the three media prefixes match nothing; this result carries empty
            // arrays rather than nulls.
            totalMatches = 0;

            hueyCdsSearchResult = new HueyCdsSearchResult(totalMatches,
                                                          new HueyVideoObject[0],
                                                          new HueyMusicObject[0],
                                                          new HueyPhotoObject[0]);

        }

        if (DEBUG) {
            print(selection, selectionArgs, sortOrder);
        }

        return hueyCdsSearchResult;
    }

    /**
     * Searches from MediaStore in accrding to search criteria for a plural media.
     * 
     * @param paths folder paths
     * @param searchCriteria search criteria
     * @param startingIndex starting index
     * @param requestedCount requested count
     * @param sortCriteria sort criteria
     * @return hueyCdsSearchResult
     */
    private HueyCdsSearchResult searchQueryWithoutDerivedFrom(int[] paths,
                                                              String searchCriteria,
                                                              int startingIndex,
                                                              int requestedCount,
                                                              String sortCriteria) {

        // Cache hit only when the search criteria match ignoring case, the sort criteria match
        // exactly and paths match element by element; otherwise every type is recounted and
        // requeried.
        if (mSearchCriteria == null
                || !mSearchCriteria.equalsIgnoreCase(searchCriteria)
                || mSortCriteria == null || !mSortCriteria.equals(sortCriteria)
                || !Arrays.equals(mPaths, paths)) {

            // The key is stored only after all queries succeed, so it describes the lists built
            // below.
            mSearchCriteria = null;

            /**
             * VIDEO
             */
            String videoSelection = null;
            String videoSelectionArgs[] = null;
            try {
                // Each media type is parsed inside its own try, so criteria that fail to map for
                // one type just set that type's count to 0 while the other types are still
                // searched.
                parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);
                videoSelection = mSearchCriteriaParser.getSelection();
                videoSelectionArgs = mSearchCriteriaParser.getSelectionArgs();

                // Selection and arguments are copied into locals now, because the next media parse
                // overwrites the shared parser before the query step uses them.
                mVideoTotalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM,
                                                     videoSelection,
                                                     videoSelectionArgs);
            } catch (IllegalArgumentException e) {
                mVideoTotalMatches = 0;
            }

            /**
             * MUSIC
             */
            String musicSelection = null;
            String musicSelectionArgs[] = null;
            try {
                parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);
                musicSelection = mSearchCriteriaParser.getSelection();
                musicSelectionArgs = mSearchCriteriaParser.getSelectionArgs();
                mMusicTotalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM,
                                                     musicSelection,
                                                     musicSelectionArgs);
            } catch (IllegalArgumentException e) {
                mMusicTotalMatches = 0;
            }

            /** PHOTO */
            String photoSelection = null;
            String photoSelectionArgs[] = null;
            try {
                parseSearchCriteria(searchCriteria, DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);
                photoSelection = mSearchCriteriaParser.getSelection();
                photoSelectionArgs = mSearchCriteriaParser.getSelectionArgs();
                mPhotoTotalMatches = getTotalMatches(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM,
                                                     photoSelection,
                                                     photoSelectionArgs);
            } catch (IllegalArgumentException e) {
                mPhotoTotalMatches = 0;
            }

            /**
             * VIDEO: Query
             */
            if (mVideoTotalMatches > 0) {

                // This sort parse is outside any try. If it throws, the exception goes up to
                // execute while mSearchCriteria is still null, so the half-built cache is never
                // reused.
                parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM);

                if (DEBUG) {
                    print(videoSelection, videoSelectionArgs, mSortCriteriaParser.getSortOrder());
                    Log.v(TAG, "[VIDEO] querying MediaStore.Video.Media.EXTERNAL_CONTENT_URI");
                }

                // Passes -1 for both count and start and stores the whole returned array. merge
                // does the paging over it in memory, so later pages with the same key need no new
                // query.
                mVideoObjects = mHueyVideoHandler.query(paths,
                                                        videoSelection,
                                                         videoSelectionArgs,
                                                         mSortCriteriaParser.getSortOrder(),
                                                         -1,
                                                         -1);
            } else {
                // Types with no matches are stored as null, and merge skips null arrays.
                mVideoObjects = null;
            }

            /**
             * MUSIC: Query
             */
            if (mMusicTotalMatches > 0) {

                parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM);

                if (DEBUG) {
                    print(musicSelection, musicSelectionArgs, mSortCriteriaParser.getSortOrder());
                    Log.v(TAG, "[MUSIC] querying MediaStore.Audio.Media.EXTERNAL_CONTENT_URI");
                }

                mMusicObjects = mHueyMusicHandler.query(paths,
                                                        musicSelection,
                                                         musicSelectionArgs,
                                                         mSortCriteriaParser.getSortOrder(),
                                                         -1,
                                                         -1);
            } else {
                mMusicObjects = null;
            }

            /**
             * PHOTO: Query
             */
            if (mPhotoTotalMatches > 0) {

                parseSortCriteria(sortCriteria, DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM);

                if (DEBUG) {
                    print(photoSelection, photoSelectionArgs, mSortCriteriaParser.getSortOrder());
                    Log.v(TAG, "[PHOTO] querying MediaStore.Images.Media.EXTERNAL_CONTENT_URI");
                }

                mPhotoObjects = mHueyPhotoHandler.query(paths,
                                                        photoSelection,
                                                         photoSelectionArgs,
                                                         mSortCriteriaParser.getSortOrder(),
                                                         -1,
                                                         -1);
            } else {
                mPhotoObjects = null;
            }

            // Written only after all three queries, so a plural search that throws part way
            // through leaves no valid key behind.
            mSearchCriteria = searchCriteria;
            mSortCriteria = sortCriteria;
            mPaths = (paths == null) ? null : paths.clone();
        }

        // Runs on both a cache hit and a fresh build, cutting the window from the cached arrays.
        return merge(startingIndex, requestedCount);
    }

    /**
     * Counts rows for the media type whose constant prefixes derivedFrom, using that type's
     * external content URI and _ID column. paths is not part of the count.
     */
    private int getTotalMatches(String derivedFrom, String selection, String selectionArgs[]) {

        if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)) {
            return mHueyVideoHandler.getTotalMatches(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                     MediaStore.Video.Media._ID,
                                                     selection,
                                                     selectionArgs);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)) {
            return mHueyMusicHandler.getTotalMatches(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                                     MediaStore.Audio.Media._ID,
                                                     selection,
                                                     selectionArgs);
        } else if (derivedFrom.startsWith(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)) {
            return mHueyPhotoHandler.getTotalMatches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                     MediaStore.Images.Media._ID,
                                                     selection,
                                                     selectionArgs);
        }

        // A class outside the three media prefixes counts as no matches.
        return 0;
    }

    /**
     * Treats video, music and photo as one list in that order and copies the window that starts at
     * startingIndex and holds at most requestedCount items. Offsets are measured in the cached
     * array lengths, while totalMatches is the sum of the three counts.
     */
    private HueyCdsSearchResult merge(int startingIndex, int requestedCount) {
        /**
         * Merge VIDEO, MUSIC and PHOTO
         */
        int totalMatches = mVideoTotalMatches
                + mMusicTotalMatches
                + mPhotoTotalMatches;

        HueyCdsSearchResult hueyCdsSearchResult = new HueyCdsSearchResult();
        hueyCdsSearchResult.setTotalMatches(totalMatches);
        // ss is the offset still to skip and rc the number of items still wanted; both shrink as
        // each media array is consumed.
        int ss = startingIndex;
        int rc = requestedCount;

        // When startingIndex is greater than totalMatches, the result carries only totalMatches
        // and no arrays.
        if (ss <= totalMatches) {
            // Total Number of Video
            int k = (mVideoObjects == null) ? 0 : mVideoObjects.length;

            /**
             * VIDEO
             */
            if (mVideoObjects != null) {
                // Example: 5 videos, ss = 2, rc = 10 gives n = 3. Items 2 to 4 are copied, rc
                // becomes 7 and ss becomes 0, so music is then read from its start. With rc = 2
                // instead, two videos are copied and the method returns.
                int n = k - ss;
                if (n > 0) {
                    if (rc < n) {
                        HueyVideoObject hueyVideoObjects[] = new HueyVideoObject[rc];
                        System.arraycopy(mVideoObjects, ss, hueyVideoObjects, 0, rc);
                        hueyCdsSearchResult.setHueyVideoObjects(hueyVideoObjects);
                        return hueyCdsSearchResult;
                    } else { // rc >= n
                        HueyVideoObject hueyVideoObjects[] = new HueyVideoObject[n];
                        System.arraycopy(mVideoObjects, ss, hueyVideoObjects, 0, n);
                        hueyCdsSearchResult.setHueyVideoObjects(hueyVideoObjects);
                        rc = rc - n;
                        ss = 0;
                    }
                } // else ss >= k
            }

            // Total Number of Music
            int m = (mMusicObjects == null) ? 0 : mMusicObjects.length;

            /**
             * MUSIC
             */
            if (mMusicObjects != null) {
                // ss > 0 here means the window starts past all the videos. Example: k = 5, m = 4,
                // ss = 7, rc = 3 gives n = 2, so music items 2 and 3 are copied, rc becomes 1 and
                // ss becomes 0.
                if (ss > 0) {
                    int n = (k + m) - ss;
                    if (n > 0) {
                        // Converts ss to an index into mMusicObjects. When n <= 0 the window lies
                        // beyond the music too, and ss stays a global offset for the photo step.
                        ss = ss - k;
                        if (rc < n) {
                            HueyMusicObject hueyMusicObjects[] = new HueyMusicObject[rc];
                            System.arraycopy(mMusicObjects, ss, hueyMusicObjects, 0, rc);
                            hueyCdsSearchResult.setHueyMusicObjects(hueyMusicObjects);
                            return hueyCdsSearchResult;
                        } else { // rc >= n
                            HueyMusicObject hueyMusicObjects[] = new HueyMusicObject[n];
                            System.arraycopy(mMusicObjects, ss, hueyMusicObjects, 0, n);
                            hueyCdsSearchResult.setHueyMusicObjects(hueyMusicObjects);
                            rc = rc - n;
                            ss = 0;
                        }
                    } // else ss >= k + m
                } else { // ss == 0
                    // The window already runs into music from index 0, so music is taken whole
                    // unless rc is smaller than its length. A rc of 0 yields an empty music array
                    // and returns.
                    if (rc < m) {
                        HueyMusicObject hueyMusicObjects[] = new HueyMusicObject[rc];
                        System.arraycopy(mMusicObjects, ss, hueyMusicObjects, 0, rc);
                        hueyCdsSearchResult.setHueyMusicObjects(hueyMusicObjects);
                        return hueyCdsSearchResult;
                    } else {
                        HueyMusicObject hueyMusicObjects[] = new HueyMusicObject[m];
                        System.arraycopy(mMusicObjects, ss, hueyMusicObjects, 0, m);
                        hueyCdsSearchResult.setHueyMusicObjects(hueyMusicObjects);
                        rc = rc - m;
                    }
                }
            }

            /**
             * PHOTO
             */
            if (mPhotoObjects != null) {
                // Example: k = 5, m = 4, 6 photos, ss = 10, rc = 3. Both earlier steps are skipped
                // with ss still 10, then n = 5 and ss = 1, so photos 1 to 3 are copied.
                if (ss > 0) {
                    int n = (k + m + mPhotoObjects.length) - ss;
                    // ss becomes photo-relative before the n check. Photos are the last type, so
                    // neither branch reduces rc or returns early.
                    ss = ss - k - m;
                    if (n > 0) {
                        if (rc < n) {
                            HueyPhotoObject hueyPhotoObjects[] = new HueyPhotoObject[rc];
                            System.arraycopy(mPhotoObjects, ss, hueyPhotoObjects, 0, rc);
                            hueyCdsSearchResult.setHueyPhotoObjects(hueyPhotoObjects);
                        } else { // rc >= n
                            HueyPhotoObject hueyPhotoObjects[] = new HueyPhotoObject[n];
                            System.arraycopy(mPhotoObjects, ss, hueyPhotoObjects, 0, n);
                            hueyCdsSearchResult.setHueyPhotoObjects(hueyPhotoObjects);
                        }
                    }
                } else {
                    // ss is 0 here, so photos are copied from the start, up to rc of them.
                    if (rc < mPhotoObjects.length) {
                        HueyPhotoObject hueyPhotoObjects[] = new HueyPhotoObject[rc];
                        System.arraycopy(mPhotoObjects, ss, hueyPhotoObjects, 0, rc);
                        hueyCdsSearchResult.setHueyPhotoObjects(hueyPhotoObjects);
                    } else {
                        HueyPhotoObject hueyPhotoObjects[] = new HueyPhotoObject[mPhotoObjects.length];
                        System.arraycopy(mPhotoObjects, ss, hueyPhotoObjects, 0, mPhotoObjects.length);
                        hueyCdsSearchResult.setHueyPhotoObjects(hueyPhotoObjects);
                    }
                }
            }
        }

        // Reached when the window spans to the end of the list, or when startingIndex is past
        // totalMatches.
        return hueyCdsSearchResult;
    }

    /**
     * Debug dump of one result: the total, then one line per returned object with its media id and
     * title, grouped by type. Null arrays count as empty.
     */
    private void print(HueyCdsSearchResult result) {
        if (result == null) {
            Log.v(TAG, "[DEBUG] result = " + result);
            return;
        }

        Log.v(TAG, "[DEBUG] totalMatches = " + result.getTotalMatches());

        HueyVideoObject videoObjects[] = result.getHueyVideoObjects();
        HueyMusicObject musicObjects[] = result.getHueyMusicObjects();
        HueyPhotoObject photoObjects[] = result.getHueyPhotoObjects();

        int count;

        count = (videoObjects == null) ? 0 : videoObjects.length;
        for (int i = 0; i < count; i++) {
            Log.v(TAG, "[DEBUG] [VIDEO]:" + videoObjects[i].getMediaId() + ": " + videoObjects[i].getTitle());
        }

        count = (musicObjects == null) ? 0 : musicObjects.length;
        for (int i = 0; i < count; i++) {
            Log.v(TAG, "[DEBUG] [MUSIC]:" + musicObjects[i].getMediaId() + ": " + musicObjects[i].getTitle());
        }

        count = (photoObjects == null) ? 0 : photoObjects.length;
        for (int i = 0; i < count; i++) {
            Log.v(TAG, "[DEBUG] [PHOTO]:" + photoObjects[i].getMediaId() + ": " + photoObjects[i].getTitle());
        }
    }

    /**
     * Debug dump of a built query, with the selection arguments shown as a braced list of quoted
     * values, such as {'a','b'}, or as null.
     */
    private void print(String selection, String selectionArgs[], String sortOrder) {
        Log.v(TAG, "-------------------------");
        Log.v(TAG, "[DEBUG] selection = " + selection);
        if (selectionArgs == null) {
            Log.v(TAG, "[DEBUG] selectionArgs = " + selectionArgs);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < selectionArgs.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("'");
                sb.append(selectionArgs[i]);
                sb.append("'");
            }

            Log.v(TAG, "[DEBUG] selectionArgs = {" + sb + "}");
        }
        Log.v(TAG, "[DEBUG] sortOrder = " + sortOrder);
    }
}
