// Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK: the callbacks
// the stand-in InterstitialAd delivers. Both do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdClosed()
	{
	}
}
