package com.Fenvovex.djgemeskamumemanggemes.palepale;

/** A track of the track grid: its title and the URI of its file. */
final class AudioItem {
    final String title;
    final String path;

    AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
