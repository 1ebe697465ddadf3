/*
 * Answers music browse queries by reading tracks from the audio MediaStore into HueyMusicObject
 * arrays. query dispatches on path[2] to the all-tracks listing, which runs the main cursor and
 * hands it to getMusicTracks. For each row, getMusicTracks issues an extra query for the album art
 * and pages through all tracks again to find the row's title-order index. mContentResolver, TAG,
 * getSortOrder and truncateUTF8 come from HueyAbstractHandler. Callers get null for an unknown
 * path or an error, and an empty array when nothing matches.
 */
package com.draratro.huey.dlna;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.draratro.huey.dlna.util.ResAttrs;
import com.draratro.huey.dlna.util.ResUtil;

import java.util.List;

class HueyMusicHandler extends HueyAbstractHandler {

	/**
	 * Values matched against path[2]; only MUSIC_ROOT and ALL_MUSIC_TRACKS have a case in query,
	 * so the others end up in the default branch.
	 */
	private static final int MUSIC_ROOT = 0;
	private static final int MUSIC_PLAYLISTS = 1;
	private static final int MUSIC_ARTISTS = 2;
	private static final int MUSIC_ALBUMS = 3;
	private static final int MUSIC_GENRES = 4;
	private static final int ALL_MUSIC_TRACKS = 5;

	HueyMusicHandler(Context context) {
		mContentResolver = context.getContentResolver();
	}

	HueyMusicObject[] query(int[] path, String where, String[] args, String orderBy, int reqCount, int startIndex) {
		HueyMusicObject[] result;

		try {

			// path needs at least three elements for this switch and seven for the log line below.
			// An exception either way is caught below and turns into null.
			switch (path[2]) {
			case MUSIC_ROOT:
			case ALL_MUSIC_TRACKS:
				result = getAllMusicTracks(where, args, orderBy, reqCount, startIndex);
				break;

			default:
				Log.w(TAG, "query(): Unknown path={" + path[0] + "," + path[1] + "," + path[2] + "," + path[3] + "," + path[4] + "," + path[5] + "," + path[6] + "}");
				result = null;
				break;
			}

		} catch (Exception e) {
			Log.w(TAG, "Error occured in query(): ", e);
			result = null;
		}

		return result;
	}

	private HueyMusicObject[] getAllMusicTracks(String where, String[] args, String orderBy, int reqCount, int startIndex) {
		String[] mediaColumns = new String[] {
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
			MediaStore.Audio.Media.MIME_TYPE
		};

		// With no order given, tracks sort by title, the same order getMusicRefIdIdx walks.
		if (orderBy == null ) {
			orderBy = "title";
		}

		Cursor c = mContentResolver
				.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						mediaColumns, where, args,
						getSortOrder(orderBy, reqCount, startIndex));

		return getMusicTracks(c);
	}

	/**
	 * Turns every row of c into a HueyMusicObject and always closes c. A null cursor gives null,
	 * and a cursor with no rows gives an empty array.
	 */
	private HueyMusicObject[] getMusicTracks(Cursor c) {
		if (c == null) {
			return null;
		}

		final int maxStringLength = 256;
		final int maxMimeTipeLength = 64;

		int count = c.getCount();

		if (count == 0) {
			c.close();
			return new HueyMusicObject[0];
		}

		int idIdx = c.getColumnIndex(MediaStore.Audio.Media._ID);
		int titleIdx = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
		int artistIdx = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		int albumIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		int albumIdIdx = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		int trackIdx = c.getColumnIndex(MediaStore.Audio.Media.TRACK);
		int yearIdx = c.getColumnIndex(MediaStore.Audio.Media.YEAR);
		int sizeIdx = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
		int durationIdx = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
		int dataIdx = c.getColumnIndex(MediaStore.Audio.Media.DATA);
		int mimeTypeIdx = c.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE);

		int i = 0;
		// The array is sized from getCount, so each row in cursor order fills the next slot.
		HueyMusicObject[] musics = new HueyMusicObject[count];

		try {
		if (c.moveToFirst()) {
			do {
				musics[i] = new HueyMusicObject();

				int id = c.getInt(idIdx);

				musics[i].setMediaId(id);
				// Text columns are cut with truncateUTF8 to 256, or to 64 for the MIME type, while
				// the file path in data is stored whole.
				musics[i].setTitle(truncateUTF8(c.getString(titleIdx), maxStringLength));
				musics[i].setArtist(truncateUTF8(c.getString(artistIdx), maxStringLength));
				musics[i].setAlbum(truncateUTF8(c.getString(albumIdx), maxStringLength));
				// Runs one extra album query per row.
				musics[i].setAlbumArt(getMusicAlbumArt(c.getInt(albumIdIdx)));
				musics[i].setTrack(c.getInt(trackIdx));
				musics[i].setSize(c.getLong(sizeIdx));
				musics[i].setDuration(c.getLong(durationIdx));
				musics[i].setYear(c.getInt(yearIdx));

				String data = c.getString(dataIdx);
				musics[i].setData(data);

				String mime = c.getString(mimeTypeIdx);
				musics[i].setMimeType(truncateUTF8(mime, maxMimeTipeLength));
				musics[i].setRefId(id);
				// Runs a paged scan over every track per row; for a track at title position 120
				// that is three queries of 50 rows before it is found.
				musics[i].setRefIdIdx(getMusicRefIdIdx(id));

				// create All Resource.
				List<ResAttrs> attrList = ResUtil.generateResAttrsList(data, mime);

				// Each ResAttrs in the list fills the protocol-info slot of the same index,
				// starting at 0.
				if (attrList != null) {
					for (int slot = 0; slot < attrList.size(); slot++) {
						ResAttrs attr = attrList.get(slot);
						musics[i].setPinfo(slot, attr.mProtocolInfo);
					}
				}

				i++;

			} while (c.moveToNext());
		}

		} finally {
			c.close();
		}
		return musics;
	}

	/**
	 * Reads the album_art column of the album with the given id. Returns null when the query gives
	 * no cursor, finds no row, or the column itself is null.
	 */
	private String getMusicAlbumArt(int album_id) {
		String album_art = null;

		String[] colums = { MediaStore.Audio.Albums.ALBUM_ART };
		StringBuffer where = new StringBuffer();
		where.append(MediaStore.Audio.Albums._ID);
		where.append("=");
		where.append(album_id);

		Cursor c = mContentResolver.query(
				MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, colums,
				where.toString(), null, null);

		if (c == null) {
			return album_art;
		}

		if(c.getCount() == 0) {
			c.close();
			return album_art;
		}

		int artIdx = c.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);

		if(c.moveToFirst()) {
			album_art = c.getString(artIdx);
		}

		c.close();
		return album_art;
	}

	// Position of the track among all tracks sorted by title, or -1 if not found.
	private int getMusicRefIdIdx(int id) {
		String[] projection = { MediaStore.Audio.Media._ID };
		String sort = "title";
		Cursor cur;
		int offset = 0;
		int limit = 50;
		int ret = 0;

		while (true) {
			cur = mContentResolver.query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					null, null, getSortOrder(sort, limit , offset));

			if (cur == null) {
				ret = -1;
				break;
			}

			// An empty page means every track has been checked without a match; a null cursor ends
			// the search the same way. Both leave -1.
			if(cur.getCount() == 0) {
				ret = -1;
				cur.close();
				break;
			}

			int idIdx = cur.getColumnIndex(MediaStore.Audio.Media._ID);
			int i = 0;

			if(cur.moveToFirst()) {
				do {
					int rid = cur.getInt(idIdx);
					if (id == rid) {
						cur.close();
						return offset + i;
					}

					i++;
				} while (i <= limit && cur.moveToNext());
			}

			offset += limit;
			cur.close();
		}

		return ret;
	}

}
