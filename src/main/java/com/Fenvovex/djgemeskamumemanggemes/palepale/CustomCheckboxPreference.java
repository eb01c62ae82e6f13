/*
 * Checkbox preference whose title may wrap onto several lines: each time a row is bound, the
 * standard binding runs first, then the row's android.R.id.title TextView has single-line mode
 * turned off. The four constructors only pass their arguments to CheckBoxPreference.
 */
package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Enables multi-line titles for CheckBoxPreferences.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView titleView = (TextView)holder.findViewById(android.R.id.title);
        // A layout without a view of that id leaves the title as the superclass bound it.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
