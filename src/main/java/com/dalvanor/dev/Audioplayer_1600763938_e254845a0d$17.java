package com.dalvanor.dev;

/**
 * Title and file path always come from the item. Artist, album and genre are blank when the result
 * is null.
 */
final class Audioplayer_1600763938_e254845a0d$17 implements TagsCallback
{
	final Audioplayer_1600763938_e254845a0d this$0;
	final AudioItem val$audioItem;

	Audioplayer_1600763938_e254845a0d$17(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem val$audioItem)
	{
		this.this$0 = outerInstance;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onTagsReceived(TrackTags result)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.access$5300(this.this$0);

		this.this$0.tagTitle = this.val$audioItem.title;

		if (result != null)
		{
			this.this$0.tagArtist = result.artist;
			this.this$0.tagAlbum = result.album;
			this.this$0.tagGenre = result.genre;
		}
		else
		{
			this.this$0.tagArtist = "";
			this.this$0.tagAlbum = "";
			this.this$0.tagGenre = "";
		}
		// The comment is always cleared, whatever the result holds.
		this.this$0.tagComment = "";
		this.this$0.tagFilePath = this.val$audioItem.filePath;
		Audioplayer_1600763938_e254845a0d.access$5100(this.this$0);
		// Set before dialog 2 is shown.
		this.this$0.editingTags = true;
		Audioplayer_1600763938_e254845a0d.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
