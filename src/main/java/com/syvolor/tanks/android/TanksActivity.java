/*
 * Android entry activity: builds the lite Google Play game from fresh AndroidProperties, registers
 * it as both activity listener and app listener, and returns it from getGame.
 */
package com.syvolor.tanks.android;

import com.syvolor.odin.Game;
import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.android.utils.AndroidProperties;

public class TanksActivity extends AndroidApp
{
    public TanksActivity()
    {
        AndroidProperties properties = new AndroidProperties(null);
        m_Game = new TankReconAndroidGooglePlayLite(properties);
        setActivityListener(m_Game);
        addAppListener(m_Game);
    }

    @Override
    public Game getGame()
    {
        return m_Game;
    }

    private TankReconAndroidGooglePlayLite m_Game;
}
