/*
 * Runnable that shows dialog 2 for one AudioItem without stream details. It fills owner's info
 * fields with the item's title and URL and empty strings, then builds the info text.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

final class Audioplayer_1602329618_204fdf02d1_ShowInfoTask implements Runnable {

    final Audioplayer_1602329618_204fdf02d1 owner;
    final AudioItem item;

    Audioplayer_1602329618_204fdf02d1_ShowInfoTask(Audioplayer_1602329618_204fdf02d1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1602329618_204fdf02d1.removeInfoDialog(owner);
        // clearInfoRequest runs here before the fields are set, whereas the stream-info callback
        // calls it after them.
        Audioplayer_1602329618_204fdf02d1.clearInfoRequest(owner);
        owner.infoTitle = item.title;


        owner.infoName = "";
        owner.infoDescription = "";
        owner.infoGenre = "";
        owner.infoNotes = "";
        owner.infoUrl = item.url;
        Audioplayer_1602329618_204fdf02d1.buildInfoText(owner);
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
