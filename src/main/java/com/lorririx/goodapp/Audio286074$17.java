package com.lorririx.goodapp;

final class Audio286074$17
    implements InfoListener {

    final AudioItem val$item;
    final Audio286074 activity;

    Audio286074$17(Audio286074 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        val$item = audioItem;
    }

    /**
     * Runs when track info arrives: closes dialog 3 and shows dialog 2 for the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio286074.clearTrackInfoState(activity);
        activity.trackInfoTitle = val$item.title;
        // A null result leaves artist, album and year blank rather than null.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared so no Shoutcast text from an earlier item remains.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio286074.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio286074.prepareTrackInfo(activity);
        activity.showDialog(2);
    }
}
