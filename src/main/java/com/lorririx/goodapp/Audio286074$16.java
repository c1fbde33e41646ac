package com.lorririx.goodapp;

final class Audio286074$16
    implements MetadataTask.PlaylistListener {

    final AudioItem val$item;
    final Audio286074 activity;

    Audio286074$16(Audio286074 audioActivity, AudioItem audioItem) {
        activity = audioActivity;
        val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        activity.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 keep the passed text in lastHtml. -2 and any other code are ignored.
        switch (i) {
            case -3: 
            case -1: 
                activity.lastHtml = s;
                break;

            case -2: 
            default:
                break;
        }
    }
}
