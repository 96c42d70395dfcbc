/*
 * Turns touch events on the SurfaceView into pooled PointerEvents for the game and replaces
 * platform pointer IDs with slot indices. A down claims a slot and an up finds the pointer's slot
 * and frees it. A move sends a drag for every tracked pointer. A cancel or a new primary down
 * releases every slot with up events at (0,0). Moves are throttled by sleeping on the thread that
 * delivers touches.
 */
package com.syvolor.odin.android;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.syvolor.odin.Canvas;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.utils.Allocator;
import com.syvolor.odin.utils.FreeList;

/**
 * Maps platform pointer IDs onto up to 16 slots. The slot index is the id sent in events, and -1
 * marks a free slot. Pointer codes: 0 down, 1 up, 2 drag (sent for moves).
 */
public class AndroidCanvas implements Canvas, View.OnTouchListener
{
	// Construction
	public AndroidCanvas(AndroidApp _app, SurfaceView _view)
	{
		m_App = _app;
		m_View = _view;
		m_View.setOnTouchListener(this);
		m_PointerEvents = new FreeList(50,new FreeList.Creator() { public Object create(Allocator _allocator) { return new PointerEvent(_allocator);}});
		// The table is sized by PointerEvent.POINTER_ID_TOTAL, and every slot starts free.
		m_PointerIDs = new int[PointerEvent.POINTER_ID_TOTAL];
		for(int i=0; i<m_PointerIDs.length; i++) {
			m_PointerIDs[i] = -1;
		}
	}

	/**
	 * Takes the first free slot and returns -1 when all slots are full, so the extra touch is
	 * ignored. An ID that is already present is not checked for and would take a second slot.
	 */
	private int addPointerID(int pointerID)
	{
		for(int i=0; i<m_PointerIDs.length; i++)
		{
			if(m_PointerIDs[i] == -1)
			{
				m_PointerIDs[i] = pointerID;
				return i;
			}
		}
		return -1;
	}

	private int removePointerID(int pointerID)
	{
		for(int i=0; i<m_PointerIDs.length; i++)
		{
			if(m_PointerIDs[i] == pointerID)
			{
				m_PointerIDs[i] = -1;
				return i;
			}
		}
		return -1;
	}

	private int findPointerID(int pointerID)
	{
		for(int i=0; i<m_PointerIDs.length; i++)
		{
			if(m_PointerIDs[i] == pointerID)
				return i;
		}
		return -1;
	}

	/**
	 * Each occupied slot gets an up event at (0,0) and is freed even when the pool is empty, so
	 * the table always ends with every slot free.
	 */
	private void cancelAllDown()
	{
		for(int i=0; i<m_PointerIDs.length; i++)
		{
			if(m_PointerIDs[i] != -1)
			{
				PointerEvent pointerEvent = (PointerEvent)m_PointerEvents.alloc();
				if(pointerEvent != null)
				{
					pointerEvent.action = PointerEvent.ACTION_UP;
					pointerEvent.id = i;
					pointerEvent.x = 0;
					pointerEvent.y = 0;
					m_App.getGame().postUIEvent(pointerEvent);
				}
				m_PointerIDs[i] = -1;
			}
		}
	}
	
	// Canvas Overrides
	@Override
	public int getWidth()
	{
		return m_View.getWidth();
	}

	@Override
	public int getHeight()
	{
		return m_View.getHeight();
	}

	@Override
	public void destroy()
	{
	}

	// Methods
	public SurfaceView getView()
	{
		return m_View;
	}

	// View.OnTouchListener Overrides
	@Override
	public boolean onTouch(View _view, MotionEvent _event)
	{
		int actionID = _event.getAction();
		int pointerCount = _event.getPointerCount();
		int pointerIndex = 0;
		// With a single pointer, index 0 is used; otherwise the pointer index sits in the action's
		// high bits. Example: a second finger's ACTION_POINTER_DOWN of 0x0105 gives (0x0105 &
		// 0xff00) >> 8 = 1.
		if (pointerCount > 1)
		{
			// On ACTION_DOWN/MOVE there is no ID specified in the action
			if (((actionID & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) &&
				((actionID & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_MOVE))
			{
				pointerIndex = (actionID & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			}
		}
		
		switch(actionID & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN: // Primary pointer
				// No break: a primary down starts a new gesture, so stale slots are released first
				// and the pointer is then added by the branch below.
				cancelAllDown();
			case MotionEvent.ACTION_POINTER_DOWN: // Secondary pointers
				{
					int pointerID = addPointerID(_event.getPointerId(pointerIndex));
					if(pointerID != -1)
					{
						PointerEvent pointerEvent = (PointerEvent)m_PointerEvents.alloc();
						if(pointerEvent != null)
						{
							pointerEvent.action = PointerEvent.ACTION_DOWN;
							pointerEvent.id = pointerID;
							pointerEvent.x = (int)_event.getX(pointerIndex);
							pointerEvent.y = (int)_event.getY(pointerIndex);
							m_App.getGame().postUIEvent(pointerEvent);
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP: // Primary pointer
			case MotionEvent.ACTION_POINTER_UP: // Secondary pointers
				{
					// Up events for pointers without a slot are ignored.
					int pointerID = findPointerID(_event.getPointerId(pointerIndex));
					if(pointerID != -1)
					{
						PointerEvent pointerEvent = (PointerEvent)m_PointerEvents.alloc();
						if(pointerEvent != null)
						{
							pointerEvent.action = PointerEvent.ACTION_UP;
							pointerEvent.id = pointerID;
							pointerEvent.x = (int)_event.getX(pointerIndex);
							pointerEvent.y = (int)_event.getY(pointerIndex);
							m_App.getGame().postUIEvent(pointerEvent);
						}
						// The slot is freed after the event is posted, so the event carries the
						// slot that held the pointer.
						removePointerID(_event.getPointerId(pointerIndex));
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				cancelAllDown();
				break;

			case MotionEvent.ACTION_MOVE:
				{
					// m_LastMoveEventTime starts at 0, so the first move never waits. If the last
					// move was 10 ms ago, this sleeps 6 ms, spacing move batches about 16 ms apart
					// on the thread that delivers touch events.
					long currentTime = System.currentTimeMillis();
					long deltaTime = currentTime - m_LastMoveEventTime;
					if(deltaTime < 16) // Ensure there is no more than about 60fps
					{
						long sleepTime = 16 - deltaTime;
						try {
							Thread.sleep(Math.max(0, sleepTime));
						} catch(InterruptedException x) {
						}
					}

					// One drag is sent for each tracked pointer, at its current position; pointers
					// without a slot are skipped.
					for(int i=0; i<pointerCount; i++)
					{
						int pointerID = findPointerID(_event.getPointerId(i));
						if(pointerID != -1)
						{
							PointerEvent pointerEvent = (PointerEvent)m_PointerEvents.alloc();
							if(pointerEvent != null)
							{
								pointerEvent.action = PointerEvent.ACTION_DRAG;
								pointerEvent.id = pointerID;
								pointerEvent.x = (int)_event.getX(i);
								pointerEvent.y = (int)_event.getY(i);
								m_App.getGame().postUIEvent(pointerEvent);
							}
						}
					}
					// The stored time is the one read before any sleep.
					m_LastMoveEventTime = currentTime;
				}
			     break;
		}
		// Every touch is consumed, so the view receives the whole gesture.
		return true;
    }
	
	// Members
	private AndroidApp m_App;
	private SurfaceView m_View;
	private int[] m_PointerIDs;
	private FreeList m_PointerEvents;
	private long m_LastMoveEventTime;
}
