package com.selreria.rivera;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the track info fields are left unchanged.
 */
final class Audio374078$19 implements Runnable {
    final Audio374078 owner;

    Audio374078$19(Audio374078 this$0) {
        owner = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
