package com.selreria.rivera;

/**
 * Fills the owner's track info fields for one item, then shows dialog 2.
 */
final class Audio374078$17 implements TrackInfoCallback {
    final Audio374078 owner;
    final AudioItem item;

    Audio374078$17(Audio374078 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override // com.selreria.rivera.TrackInfoCallback
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields change and dialog 2 is shown.
        owner.removeDialog(3);

        Audio374078.access$5300(owner);

        owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so no values from an earlier item remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio374078.access$5100(owner);
        // The flag is set before dialog 2 is requested.
        owner.showingTrackInfo = true;

        Audio374078.access$5500(owner);

        owner.showDialog(2);
    }
}
