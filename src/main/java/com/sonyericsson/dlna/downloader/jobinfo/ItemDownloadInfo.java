/*
 * Describes a download of one item or one folder from a media server, driven by path segments
 * parsed from the given URI. Segment 1 is the server UDN and segment 3 the object id used to build
 * the content URI. Segment 4 is the item id; when it is null the target is treated as a folder,
 * and the selection matches containers and media items instead of a single id. The inherited root
 * setters should be called before getDownloadUri, which fills a missing object id from them.
 */
package com.sonyericsson.dlna.downloader.jobinfo;

import android.net.Uri;

import com.draratro.huey.dlna.DlnaCdsStore;
import com.sonyericsson.dlna.downloader.MediaDownloadUriUtil;

/**
 * The ItemDownloadInfo class stands for a item's resource of content download.
 */
public class ItemDownloadInfo extends ContentDownloadInfo {
    private String mMimeType = null;
    private final String[] mPathSegments;

    public ItemDownloadInfo(Uri uri, String mimeType) {
        super(uri);

        // A null result makes every override return null. Otherwise the code reads indexes 0 to 4,
        // so the array needs at least five entries.
        mPathSegments = MediaDownloadUriUtil.parseItemUri(uri);
        mMimeType = mimeType;
    }

    @Override
    public Uri getDownloadUri() {
        Uri uri = null;
        if (mPathSegments != null) {
            // A missing object id is replaced by the matching media root; for example, segment 0
            // "video" takes mVideoRoot. The replacement is written into the array, so later calls
            // reuse it. If segment 0 matches none of the three kinds, the id stays null.
            if (mPathSegments[3] == null) {
                if (mPathSegments[0].equals("music")) {
                    mPathSegments[3] = mMusicRoot;

                } else if (mPathSegments[0].equals("video")) {
                    mPathSegments[3] = mVideoRoot;
                } else if (mPathSegments[0].equals("image")) {
                    mPathSegments[3] = mImageRoot;
                }
            }

            uri = DlnaCdsStore.getObjectUri(mPathSegments[1], mPathSegments[3]);
        }

        return uri;
    }

    @Override
    public String getDownloadSelection() {
        String selection = null;
        if (mPathSegments != null) {
            boolean isFolder = false;
            if (mPathSegments[4] == null) {
                isFolder = true;
            }

            StringBuilder selectionBuff = new StringBuilder();
            // For music this builds: CLASS like 'OBJECT_CONTAINER%' or CLASS like
            // 'OBJECT_ITEM_AUDIO_ITEM%', using the DlnaCdsStore values. The result matches
            // containers plus audio items.
            if (isFolder) {
                StringBuilder selectionFolderBuff = new StringBuilder();
                if (mPathSegments[0].equals("music")) {
                    selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                            .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)
                            .append("%'");

                } else if (mPathSegments[0].equals("video")) {
                    selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                            .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)
                            .append("%'");
                } else if (mPathSegments[0].equals("image")) {
                    selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                            .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)
                            .append("%'");
                } else if (mPathSegments[0].equals("null")) {
                    // When the kind segment is the literal string "null", the MIME type decides
                    // which item classes to match. Each of music, video and image that it contains
                    // adds its own clause, so a type containing both video and image adds two.
                    if (mMimeType != null) {
                        if (mMimeType.contains("music") || mMimeType.contains("audio")) {
                            selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                                    .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_AUDIO_ITEM)
                                    .append("%'");
                        }
                        if (mMimeType.contains("video")) {
                            selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                                    .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_VIDEO_ITEM)
                                    .append("%'");
                        }
                        if (mMimeType.contains("image")) {
                            selectionFolderBuff.append(" or ").append(DlnaCdsStore.CLASS)
                                    .append(" like '").append(DlnaCdsStore.OBJECT_ITEM_IMAGE_ITEM)
                                    .append("%'");
                        }
                    } else {
                        // With no MIME type the folder clause is dropped entirely, so the method
                        // returns an empty string rather than null.
                        selectionFolderBuff = null;
                    }
                }

                // An unrecognised kind leaves this buffer empty but not null, so the selection
                // then matches containers only.
                if (selectionFolderBuff != null) {
                    selectionBuff.append(DlnaCdsStore.CLASS);
                    selectionBuff.append(" like '");
                    selectionBuff.append(DlnaCdsStore.OBJECT_CONTAINER);
                    selectionBuff.append("%'");
                    selectionBuff.append(selectionFolderBuff.toString());
                }
            } else {
                // For an item id such as a'b, this produces ID = 'a''b'.
                selectionBuff.append(DlnaCdsStore.ID);
                selectionBuff.append(" = '");
                // Escape quotes so the object id cannot break out of the literal.
                selectionBuff.append(mPathSegments[4].replace("'", "''"));
                selectionBuff.append("'");
            }

            selection = selectionBuff.toString();
        }

        return selection;
    }

    @Override
    public String getServerUdn() {
        return mPathSegments != null ? mPathSegments[1] : null;
    }

}
