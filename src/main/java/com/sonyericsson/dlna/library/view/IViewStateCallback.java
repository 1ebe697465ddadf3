/*
 * Minimal activity state a view can query: foreground and finishing status, plus a data-change
 * notification.
 */
package com.sonyericsson.dlna.library.view;

public interface IViewStateCallback {
    public boolean isForeground();
    public boolean isFinishing();
    public void notifyDataSetChanged();
}
