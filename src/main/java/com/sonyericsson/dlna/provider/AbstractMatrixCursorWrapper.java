/*
 * A cursor whose rows are built in memory (artists, albums) from a CDS search cursor. Subclasses
 * add their rows to mMatrixCursor in their constructors; callers read the matrix rows. The source
 * cursor stays open for its extras: a failed or empty search reports the same error message as
 * the item cursors do.
 */
package com.sonyericsson.dlna.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.os.Bundle;

public abstract class AbstractMatrixCursorWrapper extends CursorWrapper {

    protected Cursor mSourceCursor;

    protected MatrixCursor mMatrixCursor;

    private Context mContext;

    public AbstractMatrixCursorWrapper(Cursor sourceCursor, MatrixCursor matrixCursor,
            Context context) {
        super(matrixCursor);
        mSourceCursor = sourceCursor;
        mMatrixCursor = matrixCursor;
        mContext = context;
    }

    @Override
    public Bundle getExtras() {
        Bundle extras = mSourceCursor.getExtras();
        int resId = ErrorHandling.getErrorMsgResId(mSourceCursor);
        if (resId != 0 && mContext != null) {
            extras = (extras == null) ? new Bundle() : new Bundle(extras);
            extras.putInt("type", 1);
            extras.putString("message", mContext.getString(resId));
        }
        return extras;
    }

    @Override
    public void close() {
        mContext = null;
        mSourceCursor.close();
        super.close();
    }
}
