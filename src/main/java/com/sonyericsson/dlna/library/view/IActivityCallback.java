/*
 * Callbacks a library view uses to reach its hosting activity. They cover action mode and menus,
 * the subtitle and action bar, progress and error display, foreground and finishing checks,
 * posting work with runOnUiThread, and adding, removing or focusing views in the sub frame layout.
 * Storage lookup, the movie mode flag and download result reporting are included as well.
 */
package com.sonyericsson.dlna.library.view;

import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import com.sonyericsson.dlna.common.IStorageProperty;

public interface IActivityCallback {
    public abstract ActionMode startCdsActionMode(ActionMode.Callback callback);
    public void inflateMenu(int menuRes, Menu menu);
    public void setSubTitle(String subTitle);
    public void setSubTitleVisibility(int visibility);
    public IStorageProperty getStorageProperty();
    public boolean isFinishing();
    public void runOnUiThread(Runnable action);
    public void bringChildToFrontFromSubFrameLayout(View child);
    public void requestFocusFromSubFrameLayout();
    public void setSwitchOptionMenuStatus(boolean switchToGrid, boolean enabled);
    public void optionmenuChanged();
    public void setActionBarVisibility(int visivility);
    public boolean isForeground();
    public void setVisivilityForProgressBar(boolean visible);
    public void showErrorMessage(int errorMessage);
    public boolean isInMovieMode();
    public void registerForContextMenu(View view);
    public void updateDownloadInfo(int error);
    public void addView(View view);
    public void removeView(View view);
    public void showErrorDialog(int errorMessage);
}
