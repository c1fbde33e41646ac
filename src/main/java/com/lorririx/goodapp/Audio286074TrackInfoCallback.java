/*
 * Fills the activity's track info fields from a TrackInfo result, using an empty artist, album and
 * year when the result is null. It then refreshes the views and shows dialog 2 in place of dialog
 * 3.
 */
package com.lorririx.goodapp;

final class Audio286074TrackInfoCallback
    implements InfoListener {

    final AudioItem item;
    final Audio286074 activity;

    Audio286074TrackInfoCallback(Audio286074 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio286074.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, and the description comes from the item
        // rather than the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio286074.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // Runs after the views are updated, the reverse of the order in
        // Audio286074AssetErrorRunnable.
        Audio286074.prepareTrackInfo(activity);
        activity.showDialog(2);
    }
}
