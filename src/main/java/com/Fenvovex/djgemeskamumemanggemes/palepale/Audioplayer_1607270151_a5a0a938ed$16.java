package com.Fenvovex.djgemeskamumemanggemes.palepale;

/**
 * Fetch callbacks for one AudioItem, forwarded to the outer activity.
 */
final class Audioplayer_1607270151_a5a0a938ed$16 implements TrackArtFetcher.Listener {
    final Audioplayer_1607270151_a5a0a938ed outer;
    final AudioItem item;

    Audioplayer_1607270151_a5a0a938ed$16(
        Audioplayer_1607270151_a5a0a938ed outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackArt trackArtUrl) {
        Audioplayer_1607270151_a5a0a938ed.access$3300(outer, item, trackArtUrl);
    }

    @Override
    public final void onFailed(String cacheFilePath, int errorCode) {
        // Only codes -3 and -1 record the cache path. Any other code leaves outer unchanged.
        if ( errorCode == -3 || errorCode == -1 ) {
            outer.cacheFilePath = cacheFilePath;
        }
    }
}
