package com.cyvetra.mlringtoneoffilelengkap;

final class Audio358623$17 implements PlaylistCallback 
{
    final Audio358623 outer;
    final AudioItem item;

    Audio358623$17(Audio358623 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
        outer.removeDialog(3);
        Audio358623.access$5300(outer);
        outer.infoTitle = item.title;
        if (playlistInfo != null) {
            outer.infoArtist = playlistInfo.artist;
            outer.infoAlbum = playlistInfo.album;
            outer.infoGenre = playlistInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, with or without info.
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audio358623.access$5100(outer);
        outer.showingInfo = true;
        Audio358623.access$5500(outer);
        outer.showDialog(2);
    }
}
