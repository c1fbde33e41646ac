/*
 * Passes a metadata lookup result for one track back to its owner: a loaded ShoutcastInfo is shown
 * with that track, error codes -3 and -1 store the returned HTML in lastMetadataHtml, and other
 * codes are ignored.
 */
package com.lorririx.goodapp;

final class Audio286075AudioCallback implements MetadataTask.PlaylistListener {

    final Audio286075 owner;
    final AudioItem track;

    Audio286075AudioCallback(Audio286075 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
                // Falls through.
            case -1:
                owner.lastMetadataHtml = html;
                break;
        }
    }
}
