/*
 * Adds AdMob interstitials and Play Store links to the Android game, and marks the shared
 * properties as a lite, ad-supported market build. onAppCreate must run before loadAd or showAd,
 * because it initializes AdMob and fills the game-over slot of m_AdUnits. loadAd and showAd post
 * their work to the activity's UI thread and coordinate through the unit's bLoading flag. Closing
 * a shown ad starts the next load. The activity pause, resume and destroy callbacks are empty.
 */
package com.syvolor.tanks.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.syvolor.odin.App;
import com.syvolor.odin.android.AndroidActivityListener;
import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.io.Stream;
import com.syvolor.odin.utils.Properties;
import com.syvolor.tanks.TankRecon;

public class TankReconAndroidGooglePlayLite extends TankReconAndroid implements AndroidActivityListener
{
    public TankReconAndroidGooglePlayLite(Properties properties)
    {
        super(properties);

        properties.setProperty("app.package", "com.syvolor.tanks.android");
        properties.setBoolean("tanks.lite", true);
        properties.setBoolean("tanks.admob", true);
        properties.setBoolean("android.market", true);
    }

    @Override
    public void onAppCreate(App app, Stream storage)
    {
        super.onAppCreate(app, storage);

        // The cast assumes the app is an AndroidApp; any other App type throws ClassCastException
        // here.
        Activity activity = ((AndroidApp)app).getActivity();

        MobileAds.initialize(activity, ADMOB_APP_ID);

        AdUnit adUnit;
        
        adUnit = new AdUnit();
        adUnit.ad = new InterstitialAd(activity);
        adUnit.ad.setAdUnitId(ADMOB_AD_GAMEOVER_ID);
        adUnit.ad.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                // Load the next interstitial.
                loadAd(TankRecon.AD_ID_GAMEOVER);
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // Allow a later loadAd call to send a new request.
                m_AdUnits[TankRecon.AD_ID_GAMEOVER].bLoading = false;
            }
        });
        // Only the AD_ID_GAMEOVER slot is filled; the other entries of m_AdUnits stay null.
        m_AdUnits[TankRecon.AD_ID_GAMEOVER] = adUnit;
    }

    @Override
    public void onPauseActivity()
    {
    }

    @Override
    public void onResumeActivity()
    {
    }

    @Override
    public void onDestroyActivity()
    {
    }

    //----------------------
    // AdMob Functionality
    //----------------------

    static final String ADMOB_APP_ID         = "ca-app-pub-0000000000000000~0000000000";
    /**
     * ADMOB_APP_ID is passed to MobileAds.initialize, and ADMOB_AD_GAMEOVER_ID is the unit id set
     * on the game-over interstitial.
     */
    static final String ADMOB_AD_GAMEOVER_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * adID is not read, so the request always goes to the game-over unit. Posting the work to the
     * UI thread puts the bLoading check and update on the same thread as showAd's.
     */
    @Override
    public void loadAd(final int adID)
    {
        Activity activity = ((AndroidApp)getApp()).getActivity();

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Only one ad unit exists.
                AdUnit adUnit = m_AdUnits[TankRecon.AD_ID_GAMEOVER];

                // bLoading stays true from the request until the ad is shown or fails to load.
                // Repeated calls while an ad is loading or already loaded therefore send no new
                // request.
                if (!adUnit.bLoading)
                {
                    // The flag is set before the request is sent, so a second call queued before
                    // the SDK answers sends nothing.
                    adUnit.bLoading = true;

                    AdRequest.Builder builder = new AdRequest.Builder();
                    builder.setGender(AdRequest.GENDER_MALE);

                    AdRequest adRequest = builder.build();
                    adUnit.ad.loadAd(adRequest);
                }
            }
        });
    }

    /**
     * Shows the ad only when a request has been made and the SDK reports it loaded; otherwise the
     * call does nothing. For example, a call made before the first load completes is dropped, and
     * the pending request continues.
     */
    @Override
    public void showAd(final int adID)
    {
        Activity activity = ((AndroidApp)getApp()).getActivity();

        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AdUnit adUnit = m_AdUnits[adID];

                if (adUnit.bLoading && adUnit.ad.isLoaded())
                {
                    // Clearing the flag before showing lets onAdClosed's loadAd send a fresh
                    // request for the next game over.
                    adUnit.bLoading = false;
                    adUnit.ad.show();
                }
            }
        });
    }

    /**
     * Opens the Play Store page of the paid package through a market: URI. If no app handles that
     * scheme, startActivity throws and the exception is swallowed, so nothing happens.
     */
    @Override
    public void openPurchaseLink()
    {
        Activity activity = ((AndroidApp)getApp()).getActivity();

        String url = "market://details?id=com.syvolor.tanks.androidpaid";
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        }
        catch (Exception e)
        {
            // Ignore failures to open the store.
        }
    }

    /**
     * Works like openPurchaseLink, but for the com.syvolor.tankrecon2 listing.
     */
    @Override
    public void openPurchaseTankrecon2()
    {
        Activity activity = ((AndroidApp)getApp()).getActivity();

        String url = "market://details?id=com.syvolor.tankrecon2";
        try
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            activity.startActivity(i);
        }
        catch (Exception e)
        {
            // Ignore failures to open the store.
        }
    }

    /**
     * Pairs one interstitial with the flag that stops duplicate load requests.
     */
    public static class AdUnit
    {
        InterstitialAd ad;
        /**
         * True from loadAd's request until showAd displays the ad or the request fails.
         */
        boolean bLoading = false;
    }

    /**
     * Indexed by TankRecon ad id; entries are null until onAppCreate runs.
     */
    private AdUnit[] m_AdUnits = new AdUnit[TankRecon.AD_ID_TOTAL];
}
