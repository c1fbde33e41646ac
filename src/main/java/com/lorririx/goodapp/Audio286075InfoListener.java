/*
 * Fills the owner's track info fields for one track from a finished lookup, then swaps the open
 * dialogs for dialog 2. A null result still shows the dialog, with empty artist, album and year
 * and only the track's own title and description; the Shoutcast field is always cleared, and the
 * info button is enabled before showingTrackInfo is set.
 */
package com.lorririx.goodapp;

/**
 * {@link InfoListener} that shows the looked-up track info.
 */
final class Audio286075InfoListener implements InfoListener {
    final Audio286075 owner;
    final AudioItem track;
    Audio286075InfoListener(Audio286075 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is the "fetching track info" dialog:
        owner.removeDialog(3);

        owner.removeTrackInfoDialog();

        owner.trackInfoTitle = track.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = track.description;

        owner.showTrackInfoButtonEnabled();

        owner.showingTrackInfo = true;
        owner.removeFetchingDialog();
        // Dialog 2 is the track info dialog:
        owner.showDialog(2);
    }
}
