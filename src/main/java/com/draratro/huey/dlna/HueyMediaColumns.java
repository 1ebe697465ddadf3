/*
 * Pairs media-store column names with numeric codes, grouped by media kind. Several names repeat
 * across constants (for example "_id" and "album"), so only the code or the constant itself
 * identifies an entry.
 */
package com.draratro.huey.dlna;

public enum HueyMediaColumns {

	/**
	 * Video codes start with 1. The 10xx entries are count and id, 11xx are the columns the three
	 * media kinds share, and 12xx are video-only.
	 */
	VIDEO_COUNT( "_count", 1001 ),
	VIDEO_ID( "_id", 1002 ),
	VIDEO_DATA( "_data", 1101 ),
	VIDEO_DATE_ADDED( "date_added", 1102 ),
	VIDEO_DATE_MODIFIED( "date_modified", 1103 ),
	VIDEO_DISPLAY_NAME( "_display_name", 1104 ),
	VIDEO_MIME_TYPE( "mime_type", 1105 ),
	VIDEO_SIZE( "_size", 1106 ),
	VIDEO_TITLE( "title", 1107 ),
	VIDEO_ALBUM( "album", 1201 ),
	VIDEO_ARTIST( "artist", 1202 ),
	VIDEO_BOOKMARK( "bookmark", 1203 ),
	VIDEO_BUCKET_DISPLAY_NAME( "bucket_display_name", 1204 ),
	VIDEO_BUCKET_ID( "bucket_id", 1205 ),
	VIDEO_CATEGORY( "category", 1206 ),
	VIDEO_DATE_TAKEN( "datetaken", 1207 ),
	VIDEO_DESCRIPTION( "description", 1208 ),
	VIDEO_DURATION( "duration", 1209 ),
	VIDEO_IS_PRIVATE( "isprivate", 1210 ),
	VIDEO_LANGUAGE( "language", 1211 ),
	VIDEO_LATITUDE( "latitude", 1212 ),
	VIDEO_LONGITUDE( "longitude", 1213 ),
	VIDEO_MINI_THUMB_MAGIC( "mini_thumb_magic", 1214 ),
	VIDEO_RESOLUTION( "resolution", 1215 ),
	VIDEO_TAGS( "tags", 1216 ),

	/**
	 * Audio codes start with 2. 21xx hold the shared columns, 22xx track columns, 23xx artist
	 * columns, 24xx album columns, 25xx genre columns and 26xx genre-member columns.
	 */
	AUDIO_COUNT( "_count", 2001 ),
	AUDIO_ID( "_id", 2002 ),
	AUDIO_DATA( "_data", 2101 ),
	AUDIO_DATE_ADDED( "date_added", 2102 ),
	AUDIO_DATE_MODIFIED( "date_modified", 2103 ),
	AUDIO_DISPLAY_NAME( "_display_name", 2104 ),
	AUDIO_MIME_TYPE( "mime_type", 2105 ),
	AUDIO_SIZE( "_size", 2106 ),
	AUDIO_TITLE( "title", 2107 ),
	AUDIO_ALBUM( "album", 2201 ),
	AUDIO_ALBUM_ART( "album_art", 2202 ),
	AUDIO_ALBUM_ID( "album_id", 2203 ),
	AUDIO_ALBUM_KEY( "album_key", 2204 ),
	AUDIO_ARTIST( "artist", 2205 ),
	AUDIO_ARTIST_ID( "artist_id", 2206 ),
	AUDIO_ARTIST_KEY( "artist_key", 2207 ),
	AUDIO_COMPOSER( "composer", 2208 ),
	AUDIO_DURATION( "duration", 2209 ),
	AUDIO_IS_ALARM( "is_alarm", 2210 ),
	AUDIO_IS_MUSIC( "is_music", 2211 ),
	AUDIO_IS_NOTIFICATION( "is_notification", 2212 ),
	AUDIO_IS_RINGTONE( "is_ringtone", 2213 ),
	AUDIO_TITLE_KEY( "title_key", 2214 ),
	AUDIO_TRACK( "track", 2215 ),
	AUDIO_YEAR( "year", 2216 ),
	AUDIO_ARTIST_ARTIST( "artist", 2301 ),
	AUDIO_ARTIST_ARTIST_KEY( "artist_key", 2302 ),
	AUDIO_ARTIST_NUMBER_OF_ALBUMS( "number_of_albums", 2303 ),
	AUDIO_ARTIST_NUMBER_OF_TRACKS( "number_of_tracks", 2304 ),
	AUDIO_ALBUM_ALBUM( "album", 2401 ),
	AUDIO_ALBUM_ALBUM_ART( "album_art", 2402 ),
	AUDIO_ALBUM_ALBUM_ID( "album_id", 2403 ),
	AUDIO_ALBUM_ALBUM_KEY( "album_key", 2404 ),
	AUDIO_ALBUM_ARTIST( "artist", 2405 ),
	AUDIO_ALBUM_FIRST_YEAR( "minyear", 2406 ),
	AUDIO_ALBUM_LAST_YEAR( "maxyear", 2407 ),
	AUDIO_ALBUM_NUMBER_OF_SONGS( "numsongs", 2408 ),
	AUDIO_ALBUM_NUMBER_OF_SONGS_FOR_ARTIST( "numsongs_by_artist", 2409 ),
	AUDIO_GENRE_NAME( "name", 2501 ),
	AUDIO_GENRES_MEMBERS_AUDIO_ID( "audio_id", 2601 ),
	AUDIO_GENRES_MEMBERS_CONTENT_DIRECTORY( "members", 2602 ),
	AUDIO_GENRES_MEMBERS_DEFAULT_SORT_ORDER( "title_key", 2603 ),
	AUDIO_GENRES_MEMBERS_GENRE_ID( "genre_id", 2604 ),

	/**
	 * Image codes start with 3, with the same 30xx, 31xx and 32xx split used for video.
	 */
	IMAGE_COUNT( "_count", 3001 ),
	IMAGE_ID( "_id", 3002 ),
	IMAGE_DATA( "_data", 3101 ),
	IMAGE_DATE_ADDED( "date_added", 3102 ),
	IMAGE_DATE_MODIFIED( "date_modified", 3103 ),
	IMAGE_DISPLAY_NAME( "_display_name", 3104 ),
	IMAGE_MIME_TYPE( "mime_type", 3105 ),
	IMAGE_SIZE( "_size", 3106 ),
	IMAGE_TITLE( "title", 3107 ),
	IMAGE_BUCKET_DISPLAY_NAME( "bucket_display_name", 3201 ),
	IMAGE_BUCKET_ID( "bucket_id", 3202 ),
	IMAGE_DATE_TAKEN( "datetaken", 3203 ),
	IMAGE_DESCRIPTION( "description", 3204 ),
	IMAGE_IS_PRIVATE( "isprivate", 3205 ),
	IMAGE_LATITUDE( "latitude", 3206 ),
	IMAGE_LONGITUDE( "longitude", 3207 ),
	IMAGE_MINI_THUMB_MAGIC( "mini_thumb_magic", 3208 ),
	IMAGE_ORIENTATION( "orientation", 3209 ),
	IMAGE_PICASA_ID( "picasa_id", 3210 );

	/**
	 * Column name as used in a content-resolver projection or selection; it isn't unique across
	 * constants.
	 */
	private final String columnName;
	/**
	 * Numeric code; unlike columnName, no two constants share one.
	 */
	private final int num;

	private HueyMediaColumns(String argColumnName, int argNum) {
		this.columnName = argColumnName;
		this.num = argNum;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getNum() {
		return num;
	}

}
