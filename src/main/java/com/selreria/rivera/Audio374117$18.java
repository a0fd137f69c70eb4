package com.selreria.rivera;

final class Audio374117$18 implements Runnable
{
  final Audio374117 outer;

  final AudioItem item;

  Audio374117$18(final Audio374117 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows dialog 2 with only the item's own title and description; every other track info field is
   * set empty.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio374117.access$5300(this.outer);
    Audio374117.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    Audio374117.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
