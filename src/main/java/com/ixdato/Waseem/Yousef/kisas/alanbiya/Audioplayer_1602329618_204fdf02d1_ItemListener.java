/*
 * Passes the results of resolving one AudioItem to owner: a resolved item goes to playResolved
 * together with the original item, and some status reports set owner's error message.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

final class Audioplayer_1602329618_204fdf02d1_ItemListener implements ItemResolver.Listener {

    final Audioplayer_1602329618_204fdf02d1 owner;
    final AudioItem item;

    Audioplayer_1602329618_204fdf02d1_ItemListener(Audioplayer_1602329618_204fdf02d1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResolved(ResolvedItem resolvedItem)
    {
        Audioplayer_1602329618_204fdf02d1.playResolved(owner, item, resolvedItem);
    }

    @Override
    public final void onStatus(String message, int code) {

        // Only the codes -3 and -1 keep their message
        if (code == -3 || code == -1)
        {

            // A matching code overwrites any message stored earlier.
            owner.errorMessage = message;
        }
    }
}
