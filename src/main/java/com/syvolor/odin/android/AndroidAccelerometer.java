/*
 * Turns accelerometer readings into pooled AccelerometerEvent objects and posts them to the game's
 * UI event queue, with the axes remapped to the display's current rotation. enable registers or
 * unregisters this object with the system sensor service. The sensor framework then calls
 * onSensorChanged, which fills one pooled event for each reading. m_bEnabled records the last
 * change that succeeded, so repeated calls with the same value do nothing.
 */
package com.syvolor.odin.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.syvolor.odin.Accelerometer;
import com.syvolor.odin.ui.AccelerometerEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

public class AndroidAccelerometer implements Accelerometer, SensorEventListener
{
	// Construction
	public AndroidAccelerometer(AndroidApp _app)
	{
		m_App = _app;
		// Events come from a FreeList built with 50 and a creator that gives each
		// AccelerometerEvent the pool's allocator; when alloc returns null the reading is dropped.
		m_Events = new FreeList(50, new FreeList.Creator() { public Object create(Allocator _allocator) { return new AccelerometerEvent(_allocator); } });
	}

	// Methods
	@Override
	public void enable(boolean _bEnable)
	{
		// Acts only on a change of state, so this method never registers the listener twice in a
		// row.
		if(_bEnable != m_bEnabled)
		{
			try {
				SensorManager sensorManager = (SensorManager)m_App.getActivity().getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				if(_bEnable)
					sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				else
					sensorManager.unregisterListener(this, sensor);
				// Set only after the register or unregister call returns; if any step throws, the
				// exception is swallowed, the flag keeps its old value and a later call tries
				// again.
				m_bEnabled = _bEnable;
			} catch (Exception x) {
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor _sensor, int _accuracy)
	{
		// Do nothing
	}

	@Override
	public void onSensorChanged(SensorEvent _event)
	{
		// Holds this object's lock while an event is taken from the pool and filled.
		synchronized(this)
		{
			if(_event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				AccelerometerEvent accelEvent = (AccelerometerEvent)m_Events.alloc();
				if(accelEvent != null)
				{
					accelEvent.action = AccelerometerEvent.ACTION_SENSOR;

					// Remap the axes to the current display rotation
					switch(m_App.getActivity().getWindowManager().getDefaultDisplay().getRotation())
					{
					case Surface.ROTATION_0:
						accelEvent.x = _event.values[0];
						accelEvent.y = _event.values[1];
						accelEvent.z = _event.values[2];
						break;
					// Example: at ROTATION_90 a raw reading (1, 2, 9.8) becomes x = -2, y = 1, z =
					// 9.8; every case copies z unchanged and only swaps or negates x and y.
					case Surface.ROTATION_90:
						accelEvent.x = -_event.values[1];
						accelEvent.y = _event.values[0];
						accelEvent.z = _event.values[2];
						break;
					case Surface.ROTATION_180:
						accelEvent.x = -_event.values[0];
						accelEvent.y = -_event.values[1];
						accelEvent.z = _event.values[2];
						break;
					case Surface.ROTATION_270:
						accelEvent.x = _event.values[1];
						accelEvent.y = -_event.values[0];
						accelEvent.z = _event.values[2];
						break;
					}
					// Only events that were both allocated and filled reach the game.
					m_App.getGame().postUIEvent(accelEvent);
				}
			}
		}
	}

	// Members
	private AndroidApp m_App;
	private boolean m_bEnabled;
	private FreeList m_Events;
}
