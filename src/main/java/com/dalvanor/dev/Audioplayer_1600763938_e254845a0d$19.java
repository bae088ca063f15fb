package com.dalvanor.dev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1600763938_e254845a0d$19 implements Runnable
{
	final Audioplayer_1600763938_e254845a0d this$0;

	Audioplayer_1600763938_e254845a0d$19(Audioplayer_1600763938_e254845a0d outerInstance)
	{
		this.this$0 = outerInstance;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.access$5300(this.this$0);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
