package com.sonyericsson.dlna.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sonyericsson.dlna.R;

/**
 * A settings row with a title, a summary and a check box (layout checkbox_view). The whole row
 * takes the clicks; the check box only shows the state, and enabling or disabling the row does the
 * same to everything in it.
 */
public class CheckBoxView extends LinearLayout {

    public CheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.checkbox_view, this);
        setClickable(true);
        View checkBox = findViewById(R.id.checkbox);
        if (checkBox != null) {
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setChildrenEnabled(this, enabled);
    }

    static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            child.setEnabled(enabled);
            if (child instanceof ViewGroup) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }
}
