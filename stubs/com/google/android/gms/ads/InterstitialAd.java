// Stand-in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (the legacy
// class). A requested ad always loads, and showing it closes it at once; no ad is ever shown.
// As with the real service, loadAd and show return at once and the listener hears of the outcome
// later, on the UI thread: the callbacks are posted to the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd
{
	public InterstitialAd(Context context)
	{
		m_Handler = new Handler(Looper.getMainLooper());
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener listener)
	{
		m_Listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		m_Handler.post(new Runnable() {
			public void run()
			{
				m_bLoaded = true;
				if (m_Listener != null)
					m_Listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	public void show()
	{
		if (!m_bLoaded)
			return;
		// An ad is shown once.
		m_bLoaded = false;
		m_Handler.post(new Runnable() {
			public void run()
			{
				if (m_Listener != null)
					m_Listener.onAdClosed();
			}
		});
	}

	private final Handler m_Handler;
	private AdListener m_Listener;
	private boolean m_bLoaded;
}
