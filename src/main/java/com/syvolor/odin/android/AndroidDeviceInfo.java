/*
 * Reports identity and hardware traits of the Android device through the DeviceInfo interface.
 * Most answers are read on demand from the app's activity: its configuration gives navigation and
 * keyboard type, the sensor service gives the accelerometer, and the activity service gives free
 * memory. The device ID is a random UUID written once to a file under the app's files directory
 * and then cached in memory. It therefore stays the same across runs for as long as that file
 * exists.
 */
package com.syvolor.odin.android;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.syvolor.odin.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AndroidDeviceInfo implements DeviceInfo
{
	// ********************************
	// Constants
	
	private final String INSTALLATION = "INSTALLATION";
	
	// ********************************
	// Members
	
	private AndroidApp m_App;
	private String sID = null;
	
	// ********************************
	// Initialisation
	
	public AndroidDeviceInfo(AndroidApp _app)
	{
		m_App = _app;
	}
	
	// ********************************
	// Interface DeviceInfo
	
	public String getDeviceID()
	{
		// The ID is read once per instance; after that the cached string is returned without
		// touching the file again.
		if (sID == null) {  
	        File installation = new File(m_App.getFilesDir(), INSTALLATION);
	        try {
	            // Create the installation file with a fresh id on first use
	            if (!installation.exists()) {
	            	FileOutputStream out = new FileOutputStream(installation);
	            	String id = UUID.randomUUID().toString();
	            	out.write(id.getBytes());
	            	out.close();
	            }
	            // The file is read back even right after it was written, so the returned ID is
	            // always exactly the file's content.
	            RandomAccessFile f = new RandomAccessFile(installation, "r");
	            byte[] bytes = new byte[(int) f.length()];
	            f.readFully(bytes);
	            f.close();
	            sID = new String(bytes);
	        } catch (Exception e) {
	            // Any I/O failure is rethrown unchecked and leaves sID null, so the next call
	            // tries again.
	            throw new RuntimeException(e);
	        }
	    }
	    return sID;
	}
	
	public String getDeviceName()
	{
		// Produces the form PRODUCT(MANUFACTURER:DEVICE:MODEL) from the build constants.
		return  android.os.Build.PRODUCT + "(" + 
				android.os.Build.MANUFACTURER + ":" + 
				android.os.Build.DEVICE + ":" +
				android.os.Build.MODEL + ")";
	}
	
	public boolean hasAccelerometer()
	{
		boolean ok = false;
		
		SensorManager sm = (SensorManager)m_App.getActivity().getSystemService(Context.SENSOR_SERVICE);
		// A missing sensor service counts as no accelerometer.
		if (sm != null)
		{
			ok = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
		}
		return ok;
	}

	public boolean hasDPad()
	{
	    return m_App.getActivity().getResources().getConfiguration().navigation == Configuration.NAVIGATION_DPAD;
	}

	public boolean hasRealKeyboard()
	{
	    return m_App.getActivity().getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	public boolean hasTouchScreen()
	{
		return true;
	}
	
	public boolean hasTrackpad()
	{
	    return m_App.getActivity().getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL;
	}
	
	public boolean isSimulator()
	{
		return false;
	}

	public long getFreeMemory()
	{
		MemoryInfo mi = new MemoryInfo();
		ActivityManager manager = (ActivityManager)m_App.getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		manager.getMemoryInfo(mi);
		// Value is in bytes, as reported by ActivityManager.MemoryInfo.
		return mi.availMem;
	}
}
