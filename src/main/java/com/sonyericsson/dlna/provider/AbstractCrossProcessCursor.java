/*
 * Serves a control-point or CDS cursor under the plugin's column names. mRawColumnNames[i] is the
 * source column behind mPluginColumnNames[i]; subclasses turn one source cell into one window
 * cell in fillWindow(window, pos, plugin, raw, column). The cursor is a CrossProcessCursor: the
 * provider's binder asks it to fill windows, and a caller in the same process reads the window
 * that moving fills. After each row is written the listener, if any, gets the source cursor still
 * on that row.
 */
package com.sonyericsson.dlna.provider;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Bundle;
import android.util.Log;

public abstract class AbstractCrossProcessCursor extends AbstractWindowedCursor {

    private static final String TAG = "SemcDlna: AbstractCrossProcessCursor: ";

    protected Cursor mCursor;

    protected String[] mRawColumnNames;

    protected String[] mPluginColumnNames;

    private IFillWindowListener mFillWindowListener = null;

    public interface IFillWindowListener {
        void onFillWindowComplete(Cursor cursor);
    }

    public AbstractCrossProcessCursor(Cursor cursor, String[] rawColumnNames,
            String[] pluginColumnNames) {
        mCursor = cursor;
        mRawColumnNames = rawColumnNames;
        mPluginColumnNames = pluginColumnNames;
    }

    public void registeFillWindowCompleteListener(IFillWindowListener listener) {
        mFillWindowListener = listener;
    }

    protected abstract void fillWindow(CursorWindow window, int pos, String pluginColumnName,
            String rawColumnName, int windowColumnIdx);

    @Override
    public void fillWindow(int position, CursorWindow window) {
        window.clear();
        window.setNumColumns(mPluginColumnNames.length);
        window.setStartPosition(position);
        int count = mCursor.getCount();
        for (int row = position; row < count; row++) {
            if (!window.allocRow()) {
                break;
            }
            if (!mCursor.moveToPosition(row)) {
                window.freeLastRow();
                break;
            }
            for (int col = 0; col < mPluginColumnNames.length; col++) {
                String raw = mRawColumnNames[col];
                if (raw == null) {
                    // a plugin column that the mapping does not know
                    window.putNull(row, col);
                } else {
                    fillWindow(window, row, mPluginColumnNames[col], raw, col);
                }
            }
            if (mFillWindowListener != null) {
                mFillWindowListener.onFillWindowComplete(mCursor);
            }
        }
        Log.d(TAG, "filled " + window.getNumRows() + " rows from " + position);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        if (mWindow == null || newPosition < mWindow.getStartPosition()
                || newPosition >= mWindow.getStartPosition() + mWindow.getNumRows()) {
            if (mWindow == null) {
                setWindow(new CursorWindow(getClass().getSimpleName()));
            }
            fillWindow(newPosition, mWindow);
        }
        return true;
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public String[] getColumnNames() {
        return mPluginColumnNames;
    }

    @Override
    public Bundle getExtras() {
        return mCursor.getExtras();
    }

    @Override
    public Bundle respond(Bundle extras) {
        return mCursor.respond(extras);
    }

    @Override
    public void close() {
        super.close();
        mCursor.close();
    }
}
