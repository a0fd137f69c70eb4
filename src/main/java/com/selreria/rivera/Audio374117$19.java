package com.selreria.rivera;

import android.widget.Toast;

final class Audio374117$19 implements Runnable
{
  final Audio374117 outer;

  Audio374117$19(final Audio374117 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3 before the long failure toast appears.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
