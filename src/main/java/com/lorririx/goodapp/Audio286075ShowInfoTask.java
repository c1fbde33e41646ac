package com.lorririx.goodapp;

/**
 * {@link Runnable} that shows the track info without looked-up metadata.
 */
final class Audio286075ShowInfoTask implements Runnable {
    final Audio286075 owner;
    final AudioItem track;
    Audio286075ShowInfoTask(Audio286075 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    /**
     * Same field values as InfoListener with a null result, for when no metadata is looked up.
     */
    @Override
    public final void run() {

        // Dialog 3 is the "fetching track info" dialog:
        owner.removeDialog(3);

        owner.removeTrackInfoDialog();
        owner.removeFetchingDialog();

        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;

        owner.showTrackInfoButtonEnabled();

        // Fields are set before showDialog(2), so the dialog shows this track.
        owner.showingTrackInfo = true;
        // Dialog 2 is the track info dialog:
        owner.showDialog(2);
    }
}
