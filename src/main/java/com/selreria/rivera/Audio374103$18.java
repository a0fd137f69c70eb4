package com.selreria.rivera;

/**
 * Fallback with no track info: it fills the same fields as the callback version but leaves artist,
 * album and year empty.
 */
final class Audio374103$18 implements Runnable {

    final Audio374103 owner;
    final AudioItem item;

    Audio374103$18(Audio374103 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Dialog 3 is removed before dialog 2 is requested.
        owner.removeDialog(3);

        Audio374103.access$5300(owner);
        Audio374103.access$5500(owner);


        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio374103.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
