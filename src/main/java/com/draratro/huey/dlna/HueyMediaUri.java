/*
 * Pairs the external-storage MediaStore content URIs with codes. The leading digit (1 video, 2
 * music, 3 photo) follows the same grouping as HueyMediaColumns.
 */
package com.draratro.huey.dlna;

import android.net.Uri;
import android.provider.MediaStore;

public enum HueyMediaUri {

	VIDEO_MEDIA( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 101 ),
	MUSIC_MEDIA( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 201 ),
	MUSIC_ARTISTS( MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 202 ),
	MUSIC_ALBUMS( MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 203 ),
	MUSIC_GENRES( MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 204 ),
	PHOTO_MEDIA( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 301 );

	private final Uri uri;
	private final int num;

	private HueyMediaUri(Uri argUri, int argNum) {
		this.uri = argUri;
		this.num = argNum;
	}

	public Uri getUri() {
		return uri;
	}

	public int getNum() {
		return num;
	}

}
