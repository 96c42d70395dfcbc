package com.syvolor.odin.android.audio;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.syvolor.tanks.android.GameHost;
import com.syvolor.tanks.modes.MainMenuMode;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Sound effects through the SoundPool: a touched button plays its click, its gain scaled by the
 * music stream's volume.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidAudioDeviceTest.AfdSoundPool.class)
public class AndroidAudioDeviceTest
{
	/**
	 * Host gap: under Robolectric SoundPool.load(AssetFileDescriptor) is a native stub giving 0.
	 * Here it loads as a path naming the asset's place in the apk, so each sound gets its own id.
	 */
	@Implements(SoundPool.class)
	public static class AfdSoundPool extends ShadowSoundPool
	{
		@Implementation
		protected int load(AssetFileDescriptor afd, int priority)
		{
			return load(path(afd), priority);
		}
	}

	private static String path(AssetFileDescriptor afd)
	{
		return "afd:" + afd.getStartOffset() + ":" + afd.getLength();
	}

	@Test
	public void aTouchedButtonPlaysItsClickAtTheMusicVolume() throws Exception
	{
		GameHost host = new GameHost();
		host.waitForMode(MainMenuMode.class);
		AudioManager audio = (AudioManager)host.activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		float musicVolume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		String click;
		try (AssetFileDescriptor afd = host.activity.getAssets().openFd("button_click1.wav"))
		{
			click = path(afd);
		}
		Field field = AndroidAudioDevice.class.getDeclaredField("m_SoundPool");
		field.setAccessible(true);
		ShadowSoundPool pool = Shadow.extract(field.get(host.game().getApp().getAudioDevice()));

		host.touch("next");
		host.waitUntil("the click", 5000, () -> !pool.getPathPlaybacks(click).isEmpty());
		List<ShadowSoundPool.Playback> played = pool.getPathPlaybacks(click);
		assertEquals(1, played.size());
		assertEquals(0.2f * musicVolume, played.get(0).leftVolume, 1e-4f);
		assertEquals(0.2f * musicVolume, played.get(0).rightVolume, 1e-4f);
		assertEquals(0, played.get(0).loop);
		host.stop();
	}
}
