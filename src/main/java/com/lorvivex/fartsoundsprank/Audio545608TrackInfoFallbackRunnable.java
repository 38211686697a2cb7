/*
 * Shows dialog 2 using only the item's own title and description, with empty artist, album, year
 * and shoutcast fields, after closing dialog 3 and the refresh progress and refreshing the menu
 * and adapter.
 */
package com.lorvivex.fartsoundsprank;

final class Audio545608TrackInfoFallbackRunnable
		implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.invalidateOptionsMenu();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Audio545608 outer;
	final AudioItem item;

	Audio545608TrackInfoFallbackRunnable(Audio545608 audio545608, AudioItem audioitem)
	{
		this.outer = audio545608;
		this.item = audioitem;
	}
}
