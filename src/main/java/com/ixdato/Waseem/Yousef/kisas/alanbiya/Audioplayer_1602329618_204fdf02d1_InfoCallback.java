package com.ixdato.Waseem.Yousef.kisas.alanbiya;

/**
 * Fills the owner's info fields from one item's stream info, then shows dialog 2. A null result
 * blanks name, description and genre so values from an earlier item never show.
 */
final class Audioplayer_1602329618_204fdf02d1_InfoCallback implements StreamInfoCallback {

    final Audioplayer_1602329618_204fdf02d1 owner;    final AudioItem item;

 Audioplayer_1602329618_204fdf02d1_InfoCallback(Audioplayer_1602329618_204fdf02d1 obj, AudioItem audioitem)
    {
        owner = obj;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        owner.removeDialog(3);
        Audioplayer_1602329618_204fdf02d1.access$5300(owner);
        owner.infoTitle = item.title;
        if (streaminfo != null)
        {


            owner.infoName = streaminfo.name;
            owner.infoDescription = streaminfo.description;
            owner.infoGenre = streaminfo.genre;
        } else
        {


            owner.infoName = "";
            owner.infoDescription = "";
            owner.infoGenre = "";
        }
        owner.infoNotes = "";
        owner.infoUrl = item.url;
        Audioplayer_1602329618_204fdf02d1.access$5100(owner);
        owner.infoRequested = true;
        Audioplayer_1602329618_204fdf02d1.access$5500(owner);
        owner.showDialog(2);
    }
}
