/*
 * Contract for one library view. It covers lifecycle and configuration changes, opening and
 * refreshing sub views by object id or cursor, menu creation and selection, the back key,
 * visibility, query status, and list/grid switching. The startSubView and useSubView overloads
 * have the same shapes as those in IStateManagerCallback and IViewManager.
 */
package com.sonyericsson.dlna.library.view;

import android.content.res.Configuration;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface IView {
    public void onDestroy();

    public void onConfigurationChanged(Configuration newConfig, boolean isRoot);

    public void refreshSubView();

    void startSubView(String objectId);

    void startSubView(String objectId, Cursor oldCursor, int orderBy, int sortMode,
            int viewMode, int modeInCurrentState);

    void startSubView(String objectId, Cursor oldCursor);

    void useSubView(View view, boolean calledFromChoiceDialog);
    public void useSubView(View subView);

    public void changeMenuItemInfo(Menu menu);

    public boolean onOptionsItemSelected(MenuItem item);

    public void setVisibility(int visibility);

    public int getViewMode();

    public void notifyDataSetChanged();

    boolean isQuerying();

    public void onBackPressed();

    public void setSwitchMenuItemEnable(boolean enabling);

    public int changeListGridMode();

    public void refreshSubViewCursor(Cursor cursor);
}
