/*
 * Runnable that replaces dialog 3 with dialog 2, showing track info built only from the item's
 * title and description, with the other fields blank.
 */
package com.lorririx.goodapp;

final class Audio286074AssetErrorRunnable
    implements Runnable {

    final AudioItem item;
    final Audio286074 activity;

    Audio286074AssetErrorRunnable(Audio286074 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio286074.clearTrackInfoState(activity);
        // prepareTrackInfo runs here before the fields are filled, whereas
        // Audio286074TrackInfoCallback calls it after updateTrackInfoViews.
        Audio286074.prepareTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio286074.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
