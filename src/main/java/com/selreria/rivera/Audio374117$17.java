package com.selreria.rivera;

final class Audio374117$17 implements TrackInfoCallback
{
  final Audio374117 outer;

  final AudioItem item;

  Audio374117$17(final Audio374117 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with dialog 2. A null info clears artist, album and year so values from an
   * earlier track are not shown.
   */
  @Override
  public final void onTrackInfoLoaded(final TrackInfo info)
  {
    this.outer.removeDialog(3);
    Audio374117.access$5300(this.outer);

    this.outer.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    } else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Cleared in both branches because the info object does not supply this field.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;

    Audio374117.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio374117.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
