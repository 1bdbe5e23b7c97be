/*
 * Runnable tied to one owner that reports a failed track-info lookup with the
 * unable_to_get_track_info string.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audioplayer_1602329618_204fdf02d1_InfoErrorTask implements Runnable {

    final Audioplayer_1602329618_204fdf02d1 owner;

    Audioplayer_1602329618_204fdf02d1_InfoErrorTask(Audioplayer_1602329618_204fdf02d1 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
