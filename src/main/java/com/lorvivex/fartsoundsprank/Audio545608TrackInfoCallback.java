/*
 * Handles the reply to a track-info request: closes dialog 3 and the refresh progress, copies the
 * item's title and description and the result's artist, album and year into outer's fields, then
 * refreshes the adapter and menu and shows dialog 2.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545608TrackInfoCallback
		implements TrackInfoListener
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings.
		if(trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateAdapter();
		outer.showingTrackInfo = true;
		outer.invalidateOptionsMenu();
		outer.showDialog(2);
	}

	final Audio545608 outer;
	final AudioItem item;

	Audio545608TrackInfoCallback(Audio545608 audio545608, AudioItem audioitem)
	{
		this.outer = audio545608;
		this.item = audioitem;
	}
}
