package com.Fenvovex.djgemeskamumemanggemes.palepale;

final class Audioplayer_1607270151_a5a0a938ed$18 implements Runnable {
    final Audioplayer_1607270151_a5a0a938ed outer;
    final AudioItem item;

    Audioplayer_1607270151_a5a0a938ed$18(
        Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows only the title and path. The other fields are cleared so earlier
        // values do not remain.
        outer.removeDialog(3);

        Audioplayer_1607270151_a5a0a938ed.access$5300(outer);

        Audioplayer_1607270151_a5a0a938ed.access$5500(outer);

        outer.infoTitle = item.title;

        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;

        Audioplayer_1607270151_a5a0a938ed.access$5100(outer);

        outer.infoAvailable = true;
        outer.showDialog(2);
    }
}
