/*
 * Makes checkboxes mutually exclusive by keeping them in order and one selected member. Selecting
 * a member sets the checked state of every checkbox in the group, so exactly the selected one
 * stays checked.
 */
package com.syvolor.tanks.ui;

import java.util.Vector;

public class CheckboxGroup
{
	private Vector<Checkbox> m_Checkboxes;
	private Checkbox m_wSelected;

	public CheckboxGroup()
	{
		m_Checkboxes = new Vector<Checkbox>();
		m_wSelected = null;
	}

	public void add(Checkbox w)
	{
		m_Checkboxes.addElement(w);
	}

	public void remove(Checkbox w)
	{
		m_Checkboxes.removeElement(w);
	}

	public void setSelectedCheckbox(Checkbox w)
	{
		// Any checkbox, or null, may be passed; with null or a non-member every member ends up
		// unchecked.
		m_wSelected = w;

		// Make sure all checkboxes get state update
		int n = m_Checkboxes.size();
		for (int i = 0; i < n; i++)
		{
			Checkbox c = m_Checkboxes.elementAt(i);
			c.setChecked(c == m_wSelected);
		}
	}

	public Checkbox getSelectedCheckbox()
	{
		return m_wSelected;
	}
	
	public void setSelectedIndex(int idx)
	{
		// Indices follow the order the checkboxes were added; an index out of range makes
		// Vector.elementAt throw.
		setSelectedCheckbox(m_Checkboxes.elementAt(idx));
	}
	
	public int getSelectedIndex()
	{
		// Returns -1 while nothing, or a checkbox outside the group, is selected.
		return m_Checkboxes.indexOf(m_wSelected);
	}
}
