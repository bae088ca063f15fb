package com.dalvanor.dev;

/**
 * Opens dialog 2 with every tag blank except title and file path. Unlike the tags callback,
 * access$5500 runs here before the fields are filled.
 */
final class Audioplayer_1600763938_e254845a0d$18 implements Runnable
{
	final Audioplayer_1600763938_e254845a0d this$0;
	final AudioItem val$audioItem;

	Audioplayer_1600763938_e254845a0d$18(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem val$audioItem)
	{
		this.this$0 = outerInstance;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.access$5300(this.this$0);
		Audioplayer_1600763938_e254845a0d.access$5500(this.this$0);

		this.this$0.tagTitle = this.val$audioItem.title;
		this.this$0.tagArtist = "";
		this.this$0.tagAlbum = "";
		this.this$0.tagGenre = "";
		this.this$0.tagComment = "";
		this.this$0.tagFilePath = this.val$audioItem.filePath;
		Audioplayer_1600763938_e254845a0d.access$5100(this.this$0);
		this.this$0.editingTags = true;
		this.this$0.showDialog(2);
	}
}
