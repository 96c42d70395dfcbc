// Stand-in for com.google.android.gms.ads.AdRequest and its Builder of the Google Mobile Ads SDK
// (legacy targeting API). Targeting is accepted and dropped: the stand-in ad service serves every
// request alike.
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final int GENDER_MALE = 1;

	private AdRequest()
	{
	}

	public static final class Builder
	{
		public Builder setGender(int gender)
		{
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
