package com.Fenvovex.djgemeskamumemanggemes.palepale;

final class Audioplayer_1607270151_a5a0a938ed$17 implements TrackInfoCallback {
    final Audioplayer_1607270151_a5a0a938ed outer;
    final AudioItem item;

    Audioplayer_1607270151_a5a0a938ed$17(
        Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);

        Audioplayer_1607270151_a5a0a938ed.access$5300(outer);

        outer.infoTitle = item.title;

        // With no info, the fields are set to empty strings, so values from a previous track never
        // show.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }

        outer.infoComment = "";
        outer.infoPath = item.path;

        Audioplayer_1607270151_a5a0a938ed.access$5100(outer);

        // All info fields are assigned before showDialog(2), so the dialog is built from this
        // item.
        outer.infoAvailable = true;

        Audioplayer_1607270151_a5a0a938ed.access$5500(outer);
        outer.showDialog(2);
    }
}
