/*
 * Receives the stream details fetched for one AudioItem and fills owner's info fields with them,
 * using empty strings when none came back. It then builds the info text and replaces dialog 3 with
 * dialog 2.
 */
package com.ixdato.Waseem.Yousef.kisas.alanbiya;

final class Audioplayer_1602329618_204fdf02d1_InfoCallback implements StreamInfoCallback {

    final Audioplayer_1602329618_204fdf02d1 owner;
    final AudioItem item;

    Audioplayer_1602329618_204fdf02d1_InfoCallback(Audioplayer_1602329618_204fdf02d1 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1602329618_204fdf02d1.removeInfoDialog(owner);
        owner.infoTitle = item.title;
        if (streamInfo != null)
        {


            owner.infoName = streamInfo.name;
            owner.infoDescription = streamInfo.description;
            owner.infoGenre = streamInfo.genre;
        } else
        {


            owner.infoName = "";
            owner.infoDescription = "";
            owner.infoGenre = "";
        }
        owner.infoNotes = "";
        owner.infoUrl = item.url;
        // buildInfoText is called only after every info field above is set, so it sees this item's
        // values.
        Audioplayer_1602329618_204fdf02d1.buildInfoText(owner);
        owner.infoRequested = true;
        Audioplayer_1602329618_204fdf02d1.clearInfoRequest(owner);
        owner.showDialog(2);
    }
}
