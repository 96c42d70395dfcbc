// Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (not served by
// Maven Central). Only the member the game calls; there is no ad service to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String applicationCode)
	{
	}
}
