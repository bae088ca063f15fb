package com.dalvanor.dev;

/**
 * Title and file path always come from the item. Artist, album and genre are blank when the result
 * is null.
 */
final class Audioplayer_1600763938_e254845a0d$17 implements TagsCallback
{
	final Audioplayer_1600763938_e254845a0d activity;
	final AudioItem audioItem;

	Audioplayer_1600763938_e254845a0d$17(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem)
	{
		this.activity = outerInstance;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTagsReceived(TrackTags result)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.endLookup(this.activity);

		this.activity.tagTitle = this.audioItem.title;

		if (result != null)
		{
			this.activity.tagArtist = result.artist;
			this.activity.tagAlbum = result.album;
			this.activity.tagGenre = result.genre;
		}
		else
		{
			this.activity.tagArtist = "";
			this.activity.tagAlbum = "";
			this.activity.tagGenre = "";
		}
		// The comment is always cleared, whatever the result holds.
		this.activity.tagComment = "";
		this.activity.tagFilePath = this.audioItem.filePath;
		Audioplayer_1600763938_e254845a0d.fillTagViews(this.activity);
		// Set before dialog 2 is shown.
		this.activity.editingTags = true;
		Audioplayer_1600763938_e254845a0d.clearErrorMessage(this.activity);
		this.activity.showDialog(2);
	}
}
