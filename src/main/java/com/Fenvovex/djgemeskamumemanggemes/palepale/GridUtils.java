package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class GridUtils {
    private GridUtils() {
    }

    /** The setting of the settings screen: whether the grid adapts its column count to its width. */
    static boolean isAdaptiveSpanCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_adaptive_span_count_key), true);
    }

    /** The target width of a grid column in pixels. */
    static int getTargetColumnSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_column_size);
    }
}
