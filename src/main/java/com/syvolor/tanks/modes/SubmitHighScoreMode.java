/*
 * Submits the top score for each mission and difficulty to a remote high-score service on a
 * background thread, while drawing the scene under a dimmed overlay that shows status messages.
 * The thread queues messages into a synchronized vector. onUpdate pops the next one whenever the
 * current message's tick countdown runs out, and setMessage re-wraps and recenters the text. The
 * mode keeps running while the thread is alive or any message is shown or queued, so the last
 * status still gets its full display time. An interrupt during rendering interrupts and joins the
 * thread before the exception is rethrown.
 */
package com.syvolor.tanks.modes;

import com.syvolor.odin.App;
import com.syvolor.odin.DeviceInfo;
import com.syvolor.odin.graphics.GraphicsDevice;
import com.syvolor.odin.net.HttpConnection;
import com.syvolor.odin.security.DigestMD5;
import com.syvolor.odin.ui.Font;
import com.syvolor.odin.ui.SpriteWindow;
import com.syvolor.odin.ui.TextWindow;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.utils.Properties;
import com.syvolor.odin.utils.URLUTF8Encoder;
import com.syvolor.tanks.TankRecon;
import com.syvolor.tanks.graphics.Colors;
import com.syvolor.tanks.graphics.TanksSceneJob;
import com.syvolor.tanks.missions.Mission;
import com.syvolor.tanks.missions.MissionManager;
import com.syvolor.tanks.world.cameras.Camera;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class SubmitHighScoreMode extends BaseMode
{
	private static final String SUBMIT_URL = "http://www.highscores.example/TankRecon/submit_score2.php";
	private static final char[] SECRET = "HASH_SECRET_PLACEHOLDER".toCharArray();
	/**
	 * Each message stays for three seconds' worth of ticks, counted down once per onUpdate.
	 */
	private static final int MESSAGE_DURATION_TICKS	= TankRecon.Seconds2Ticks(3.0f);
	
	private static class Message
	{
		public String text;
		public int duration;
	}
	
	/**
	 * Shared queue: the submit thread appends through pushMessage and the update loop removes
	 * through popMessage, both under this vector's lock.
	 */
	private final Vector<Message> m_vecMessages = new Vector<Message>();
	private Message m_CurMessage;
	private TextWindow m_wMessage;
	private SpriteWindow m_wScreen;
	private SubmitThread m_SubmitThread;
			
	public SubmitHighScoreMode(TankRecon game)
	{
		super(game, "SubmitHighScoreMode", 0);						
	}

	private void pushMessage(String text)
	{
		// Null or empty text is dropped, so it never takes a display slot.
		if( text != null && text.length() > 0 )
		{
			synchronized( m_vecMessages )
			{
				Message m = new Message();
				m.text = text;
				m.duration = MESSAGE_DURATION_TICKS;
				m_vecMessages.addElement(m);
			}
		}
	}
	
	private Message popMessage()
	{
		synchronized( m_vecMessages )
		{
			if( !m_vecMessages.isEmpty() )
			{
				Message m = m_vecMessages.elementAt(0);
				// The text is applied to the window while the lock is held; an empty queue returns
				// null and leaves the last text on screen.
				setMessage(m.text);
				m_vecMessages.removeElementAt(0);			
				return m;
			}
		}
		
		return null;
	}	
	
	private void setMessage(String text)
	{
		m_wMessage.setText(text);
		// Lines break at half the screen width, and the window is recentered because its size
		// changes with the text.
		m_wMessage.setLineBreak(m_wScreen.getSize().x >> 1);
		m_wMessage.centerTo(m_wScreen);		
	}

	@Override
	protected void onStart() throws InterruptedException, FileNotFoundException
	{
		super.onStart();

		UI ui = m_Game.getUI();				
		Font font = m_Game.getFont("ethnocentric20");
				
		m_wScreen = new SpriteWindow("HighscoreScreen", 0);
		m_wScreen.setColor(0, 0, 0, 128);
		m_wScreen.setSize(ui.getSize());

		m_wMessage = new TextWindow(null, 0);
		m_wMessage.setFont(font);		
		m_wScreen.addChild(m_wMessage);
			
		m_SubmitThread = new SubmitThread();
		m_SubmitThread.start();
		
		pushMessage("Submitting Top Scores...");
		
		m_Game.getUI().addChild(m_wScreen);		
	}	

	@Override
	protected void onFinish()
	{
		super.onFinish();
		
		m_SubmitThread = null;
		m_Game.getUI().removeChild(m_wScreen);
	}

	@Override
	protected boolean onUpdate() throws InterruptedException
	{
		int tick = m_Game.getTick();
		
		// render scene
		try
		{
			GraphicsDevice g = m_Game.getApp().getGraphicsDevice();	
			TanksSceneJob j = (TanksSceneJob)m_Game.allocSceneJob(1000);
			if( j != null )
			{		
				Camera cam = m_Game.getActiveCamera();
				UI ui = m_Game.getUI();
					
				cam.onUpdate(tick);		
					
				// display messages
				if( m_CurMessage == null || --m_CurMessage.duration <= 0 )
				{
					m_CurMessage = popMessage();
				}
					
				j.enableSwapBuffers(true);
				j.pushCamera(cam);			
				j.pushClearColor(Colors.BLACK4f);
				ui.onRender(j);
					
				g.pushJob(j);
			}
		}
		catch( InterruptedException e )
		{
			// Interrupting and joining makes sure the submit thread has ended before this update's
			// interruption propagates.
			m_SubmitThread.interrupt();
			m_SubmitThread.join();
			throw e;
		}
	
		// remain on screen until submit done
		return m_SubmitThread.isAlive() || m_CurMessage != null || !m_vecMessages.isEmpty();
	}		
	
	@Override
	protected boolean onEscape()
	{
		return true;
	}	
	
	private class SubmitThread extends Thread
	{			
		private boolean submitScore(String screen_name, String mission_name, int difficulty, int score) throws UnsupportedEncodingException
		{	
			//
			//  IMPORTANT: encoding parameters after computing md5 hash
			//
			
			boolean updated = false;
			HttpConnection conn = null;
			OutputStream os;
			
    		App app = m_Game.getApp();
    		Properties config = m_Game.getConfig();
    		DeviceInfo deviceInfo = app.getDeviceInfo();
    		
    		String os_id = config.getProperty("platform.name");
    		String device_id = deviceInfo.getDeviceID();
    		int app_ver = config.getInteger("app.version.number");

			if( device_id != null )
			{
				// The hash input is the raw values joined with no separators in this order,
				// followed by the secret; the form below carries the same values, so both must
				// change together.
				StringBuffer buffer = new StringBuffer(512);
				
				buffer.append(os_id);
				buffer.append(device_id);
				buffer.append(app_ver);
				buffer.append(screen_name);
				buffer.append(mission_name);
				buffer.append(difficulty);
				buffer.append(score);
				buffer.append(SECRET);
				
				// build hash
				DigestMD5 md5 = new DigestMD5();
				md5.reset();
				md5.update(buffer.toString().getBytes("UTF-8"));
				String hash = md5.digestString();

				// just reset string buffer
				buffer.delete(0, buffer.length());
				
				// build request
				buffer.append("os");
				buffer.append('=');
				buffer.append(URLUTF8Encoder.encode(os_id));
				buffer.append('&');
				buffer.append("id");
				buffer.append('=');
				buffer.append(URLUTF8Encoder.encode(device_id));
				buffer.append('&');
				buffer.append("ver");
				buffer.append('=');
				// Integer fields are written as plain decimal and need no encoding; every string
				// field and the hash go through the URL encoder.
				buffer.append(app_ver);
				buffer.append('&');
				buffer.append("name");
				buffer.append('=');
				buffer.append(URLUTF8Encoder.encode(screen_name));
				buffer.append('&');
				buffer.append("mission");
				buffer.append('=');
				buffer.append(URLUTF8Encoder.encode(mission_name));
				buffer.append('&');				
				buffer.append("difficulty");
				buffer.append('=');
				buffer.append(difficulty);				
				buffer.append('&');
				buffer.append("score");
				buffer.append('=');
				buffer.append(score);
				buffer.append('&');
				buffer.append("hash");
				buffer.append('=');
				buffer.append(URLUTF8Encoder.encode(hash));

				try
				{
					conn = app.getNetDevice().openHttpConnection(SUBMIT_URL);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
						
					// write request
					os = conn.getOutputStream();
					os.write(buffer.toString().getBytes("UTF-8"));
					os.flush();
						
					// Only 200 can count as success, and only if the response message does not
					// begin with "error"; the message text is shown either way.
					int code = conn.getResponseCode();	
					
					switch( code )
					{
					case 200:
						{							
							String msg = conn.getResponseMessage();
							if( msg != null )
							{
								pushMessage(msg);
								updated = !msg.startsWith("error");
							}
							else
							{
								pushMessage("No response from server. Try later.");
							}
						}
						break;
						
					case 404:
						pushMessage("Server down. Try later.");
						break;
						
					default:
						pushMessage("HTTP error ( " + code + ")");
						break;
					}						
				}
				catch( IOException e )
				{
					e.printStackTrace();
					// Any I/O failure leaves updated false, which makes run() stop submitting.
					pushMessage("Failed to connect!");
				}
				finally
				{	
					if( conn != null )
					{
						try
						{		
							// Disconnect failures are swallowed so they cannot override the result
							// already decided.
							conn.disconnect();
						}
						catch( Exception e )
						{
							// ignore
						}
					}				
				}
			}
			else
			{
				// Without a device ID nothing is sent and false is returned, which also stops the
				// remaining submissions in run().
				pushMessage("Invalid Device ID!");
			}
			
			return updated;
		}
		
		@Override
		public void run()
		{
			MissionManager mm = m_Game.getMissionManager();
			HighScoreData highscores = m_Game.getHighScoreData();
			
			int num_missions = mm.getNumMissions();
			
			for( int i = 0; i < num_missions; i++ )
			{
				try
				{
					Mission mission = mm.getMissionByIndex(i);				
					String mission_name = mission.getName();
					HighScoreData.MissionRecord mr = highscores.findMission(mission_name);
					// For each difficulty only scores[0] is sent, and only if it has a name; the
					// loop index j is sent as the difficulty.
					for( int j = 0; j < mr.difficulties.length; j++ )
					{
						HighScoreData.ScoreRecord sr = mr.difficulties[j].scores[0];		
						if( sr.name != null )
						{
							if( !submitScore(sr.name, mission_name, j, sr.score) )
							{
								// Returning here skips "Scores submitted!", so the failure message
								// pushed by submitScore is the last one shown.
								return;
							}
						
							if( !mission.isFlagEnabled(Mission.FLAG_USES_DIFFICULTIES) )
							{
								// without this flag only the first recorded difficulty is submitted
								break;
							}
						}
					}				
				}
				catch( UnsupportedEncodingException e )
				{
					e.printStackTrace();
					break; // abort any further work
				}
			}
	
			pushMessage("Scores submitted!");
		}	
	}
}
