package com.E.L.I.lab.dev3939.andapps055;

final class TrackMetadataListener implements MetadataListener {

    final Audio149322 owner;
    final AudioItem item;

    TrackMetadataListener(Audio149322 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);

        owner.stopTrackInfoLoading();

        // Title and description always come from the item.
        if (metadata != null) {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        } else {
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
        }

        owner.refreshTrackInfo();

        owner.showingTrackInfo = true;
        // Prepared after the fields are refreshed and before showDialog(2).
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
