/*
 * Passes metadata task results to the activity: a loaded result shows track info for the item, and
 * error codes -1 and -3 keep the returned html in lastHtml.
 */
package com.lorririx.goodapp;

final class Audio286074MetadataCallback
    implements MetadataTask.PlaylistListener {

    final AudioItem item;
    final Audio286074 activity;

    Audio286074MetadataCallback(Audio286074 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3: 
            case -1: 
                activity.lastHtml = html;
                break;

            // Code -2 and any other code leave lastHtml unchanged.
            case -2: 
            default:
                break;
        }
    }
}
