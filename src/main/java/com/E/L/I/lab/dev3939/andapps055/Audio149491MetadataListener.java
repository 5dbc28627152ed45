package com.E.L.I.lab.dev3939.andapps055;

final class Audio149491MetadataListener
        implements MetadataListener
{

    final Audio149491 owner;

    final AudioItem item;


    /**
     * constructor requires the playlist item whose metadata is to be
     * displayed
     *
     * @param item  the playlist item to display
     */
    Audio149491MetadataListener(Audio149491 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }


    /**
     * show retrieved metadata in UI and change showing track info to
     * <code>true</code>
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // Drops the finished task first.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before the pending item is dropped and the dialog is shown.
        owner.showingTrackInfo = true;
        owner.pendingTrackInfoItem = null;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
