package com.sonyericsson.dlna.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sonyericsson.dlna.R;

/**
 * A clickable row showing a device: its icon and its name as title (layout dialog_view).
 * Enabling or disabling the row does the same to everything in it.
 */
public class DialogView extends LinearLayout {

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.dialog_view, this);
        setClickable(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        CheckBoxView.setChildrenEnabled(this, enabled);
    }
}
