package com.selreria.rivera;

final class Audio374117$16 implements MetadataLoadTask.ItemCallback
{
  final Audio374117 outer;

  final AudioItem item;

  Audio374117$16(final Audio374117 outer, final AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onItemResolved(final ResolvedItem item)
  {
    Audio374117.access$3300(this.outer, this.item, item);
  }

  /**
   * Only results -3 and -1 store the path on the outer object; every other result leaves it
   * unchanged.
   */
  @Override
  public final void onPathSelected(final String path, final int result)
  {
    switch (result)
    {
      case -3:
      case -1:
        this.outer.lastTrackInfoHtml = path;
        break;
      default:
    }
  }
}
