package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.graphics.Bitmap;

/** Art fetched for a track: where it came from and the decoded picture. */
final class TrackArt {
    final String url;
    final Bitmap bitmap;

    TrackArt(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }
}
