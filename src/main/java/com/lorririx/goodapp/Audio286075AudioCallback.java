package com.lorririx.goodapp;

/**
 * Forwards a loaded track to the owner together with the track this callback was created for.
 */
final class Audio286075AudioCallback implements MetadataTask.PlaylistListener {

    final Audio286075 owner;
    final AudioItem track;

    Audio286075AudioCallback(Audio286075 _audio286075, AudioItem _track) {
        owner = _audio286075;
        track = _track;
    }

    @Override
    public final void onLoaded(ShoutcastInfo _result) {
        owner.whenAudioLoaded(track, _result);
    }

    @Override
    public final void onError(String _html, int _code) {
        // Only codes -3 and -1 store the HTML; other codes leave lastMetadataHtml unchanged.
        switch (_code) {
            case -3:
                // Falls through.
            case -1:
                owner.lastMetadataHtml = _html;
                break;
        }
    }
}
