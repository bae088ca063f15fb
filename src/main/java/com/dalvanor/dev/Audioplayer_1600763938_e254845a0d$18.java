package com.dalvanor.dev;

/**
 * Opens dialog 2 with every tag blank except title and file path. Unlike the tags callback,
 * clearErrorMessage runs here before the fields are filled.
 */
final class Audioplayer_1600763938_e254845a0d$18 implements Runnable
{
	final Audioplayer_1600763938_e254845a0d activity;
	final AudioItem audioItem;

	Audioplayer_1600763938_e254845a0d$18(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem)
	{
		this.activity = outerInstance;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.endLookup(this.activity);
		Audioplayer_1600763938_e254845a0d.clearErrorMessage(this.activity);

		this.activity.tagTitle = this.audioItem.title;
		this.activity.tagArtist = "";
		this.activity.tagAlbum = "";
		this.activity.tagGenre = "";
		this.activity.tagComment = "";
		this.activity.tagFilePath = this.audioItem.filePath;
		Audioplayer_1600763938_e254845a0d.fillTagViews(this.activity);
		this.activity.editingTags = true;
		this.activity.showDialog(2);
	}
}
