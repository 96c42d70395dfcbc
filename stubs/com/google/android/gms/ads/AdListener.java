// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK: the callbacks
// the stand-in InterstitialAd delivers. Each does nothing unless overridden; the stand-in never
// fails a request, so it never calls onAdFailedToLoad.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdClosed()
	{
	}

	public void onAdFailedToLoad(int errorCode)
	{
	}
}
