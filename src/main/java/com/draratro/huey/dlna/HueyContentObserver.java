package com.draratro.huey.dlna;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches one MediaStore URI for DlnaDmsService. A change posts one empty message to the
 * service's handler, which bumps the server's update id and clears the search cache. A burst of
 * changes (from any of the observers sharing the handler) is coalesced into one message.
 */
class HueyContentObserver extends ContentObserver {

    private static final int MSG_CONTENT_CHANGED = 0;
    private static final long COALESCE_DELAY_MS = 1000L;

    private final Handler mHandler;

    HueyContentObserver(Handler handler) {
        super(handler);
        mHandler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        mHandler.removeMessages(MSG_CONTENT_CHANGED);
        mHandler.sendEmptyMessageDelayed(MSG_CONTENT_CHANGED, COALESCE_DELAY_MS);
    }
}
