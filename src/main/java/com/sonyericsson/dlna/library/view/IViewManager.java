/*
 * Contract for the object that owns the current library view and passes activity events on to it.
 * It handles sub view use, menus, the back key, destroy and configuration changes. It also handles
 * reading and setting the view mode, list/grid switching, hiding the current view, query status,
 * and the check for a switch to the DTCP mode.
 */
package com.sonyericsson.dlna.library.view;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public interface IViewManager {
    public void useSubView(View subView);

    public void useSubView(View subView, boolean calledFromChoiceDialog);

    public void changeMenuItemInfo(Menu menu);

    public boolean onOptionsItemSelected(MenuItem item);

    public boolean onBackPressed();

    public void onDestroy();

    void onConfigurationChanged(Configuration newConfig, boolean calledFromChoiceDialog);

    public int getCurrentViewMode();

    public void setViewMode(int viewMode, boolean bModeChanged);

    public void refreshSubView();

    void startSubView();

    public void setCurrentViewGone();

    public boolean isQuerying();

    public int needChangeToDtcpMode();

    void setSwitchMenuItemEnable(boolean enabling);

    public int changeListGridMode();
}
