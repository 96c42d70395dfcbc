/*
 * Shows a two-part checkbox: a background with a check mark whose visibility is the checked state.
 * A click either toggles it or, when it belongs to a CheckboxGroup, asks the group to select it,
 * and the group then sets the state of every member. Pointer down captures the pointer so the
 * release comes back to this window.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.PointerEvent;
import com.syvolor.odin.ui.UI;
import com.syvolor.odin.ui.Window;

public class Checkbox extends Window
{
	private boolean m_bChecked;
	private CheckboxGroup m_Group;
	private Window m_wCheck;
	private Window m_wBackground;

	public Checkbox(String name, Window wBackground, Window wCheck, int flags, CheckboxGroup group)
	{
		super(name, flags);

		m_wBackground = wBackground;
		m_wCheck = wCheck;
		m_Group = group;

		addChild(m_wBackground);
		addChild(m_wCheck);

		// Sized while both children are still visible, so the check mark counts toward the bounds
		// before setChecked hides it.
		sizeToChildren();
		
		setChecked(false);

		if (m_Group != null)
		{
			// Add this item to group
			m_Group.add(this);
		}
	}
	
	public boolean isChecked()
	{
		return m_bChecked;
	}

	public void setChecked(boolean checked)
	{
		m_bChecked = checked;
		m_wCheck.setVisible(m_bChecked);
	}
	
	@Override
	public boolean onPointerEvent(PointerEvent event)
	{
		// Children get the event first; only if none consumes it does the checkbox handle it.
		if (super.onPointerEvent(event))
			return true;

		UI ui = getRoot();
		switch (event.action)
		{
		case PointerEvent.ACTION_DOWN:
			{
				ui.capturePointer(event.id, this);
				activate();
			}
			break;
		case PointerEvent.ACTION_UP:
			{
				// Passing null releases the capture taken on pointer down.
				ui.capturePointer(event.id, null);
			}
			break;
		}

		// Every pointer event reaching here is consumed, whatever its action.
		return true;
	}

	@Override
	public void onClick(InputEvent event)
	{
		// In a group, a click can only select, never uncheck: the group checks this box and
		// unchecks the others.
		if (m_Group != null)
		{
			m_Group.setSelectedCheckbox(Checkbox.this);
		}
		else
		{
			setChecked(!m_bChecked);
		}
		
		super.onClick(event);
	}
}
