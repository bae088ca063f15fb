package com.dalvanor.dev;

/**
 * Forwards the outcome of a track lookup for one item to the outer instance.
 */
final class Audioplayer_1600763938_e254845a0d$16 implements TrackLookup.Callback
{
	final Audioplayer_1600763938_e254845a0d activity;
	final AudioItem audioItem;

	Audioplayer_1600763938_e254845a0d$16(Audioplayer_1600763938_e254845a0d outerInstance, AudioItem audioItem)
	{
		this.activity = outerInstance;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(TrackLookupResult result)
	{
		Audioplayer_1600763938_e254845a0d.onLookupResult(this.activity, this.audioItem, result);
	}

	@Override
	public final void onError(String errorMsg, int statusCode)
	{
		// Only status codes -1 and -3 record the error message. Any other code is ignored.
		switch (statusCode)
		{
		case -1:
		case -3:
			this.activity.errorMessage = errorMsg;
			break;
		}
	}
}
