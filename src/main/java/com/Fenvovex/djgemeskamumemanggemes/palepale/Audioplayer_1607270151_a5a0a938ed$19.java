package com.Fenvovex.djgemeskamumemanggemes.palepale;

import android.widget.Toast;

final class Audioplayer_1607270151_a5a0a938ed$19 implements Runnable {
    final Audioplayer_1607270151_a5a0a938ed outer;

    Audioplayer_1607270151_a5a0a938ed$19(
        Audioplayer_1607270151_a5a0a938ed outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed before the message
        // appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
