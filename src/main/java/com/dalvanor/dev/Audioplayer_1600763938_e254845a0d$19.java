package com.dalvanor.dev;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1600763938_e254845a0d$19 implements Runnable
{
	final Audioplayer_1600763938_e254845a0d activity;

	Audioplayer_1600763938_e254845a0d$19(Audioplayer_1600763938_e254845a0d outerInstance)
	{
		this.activity = outerInstance;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audioplayer_1600763938_e254845a0d.endLookup(this.activity);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
