package com.Fenvovex.djgemeskamumemanggemes.palepale;

/**
 * The player's side of the PlaylistManagers: it records the playlist they hand over, which the
 * activity names in its title. It plays nothing.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
