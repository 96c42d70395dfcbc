/*
 * Keeps a list of item names and a fixed set of slot rows that show a scrolled window onto it.
 * Every change to the selection, items or slots only sets a dirty flag. onRender calls cleanList,
 * which scrolls just enough to keep the selected index visible and then rewrites each slot's text
 * and highlight. Clicking a slot selects the item currently shown in it.
 */
package com.syvolor.tanks.ui;

import com.syvolor.odin.graphics.jobs.SceneJob;
import com.syvolor.odin.ui.InputEvent;
import com.syvolor.odin.ui.VerticalManager;
import com.syvolor.odin.ui.Window;

import java.util.Vector;

public class Listbox extends VerticalManager
{
	public Listbox(
		String name,
		int flags)
	{
		super(name,flags);
		
		m_ScrollPos = 0;
		m_SelectedIndex = 0;
	}
	
	/**
	 * Moves the selection by delta, clamped to the item list.
	 */
	public void scrollList(
		int delta)
	{
		int index = m_SelectedIndex + delta;
		if (index < 0)
		{
			m_SelectedIndex = 0;
		}
		else if (index >= m_ItemNames.size())
		{
			// With no items, a non-negative delta lands here and leaves the selection at -1, for
			// which getSelectedName returns null.
			m_SelectedIndex = m_ItemNames.size()-1;
		}
		else
		{
			m_SelectedIndex = index;
		}
		
		m_bDirtyList = true;
	}
	
	/**
	 * Scrolls so the selection is visible and refreshes the slot texts.
	 */
	private void cleanList()
	{
		if (!m_bDirtyList)
		{
			return;
		}
		
		if (m_SelectedIndex < m_ScrollPos)
		{
			m_ScrollPos = m_SelectedIndex;
		}
		else
		{
			int size = m_ItemSlots.size();
			if ((m_SelectedIndex-m_ScrollPos) >= size)
			{
				// Scrolls down only as far as needed to put the selection in the last slot: with 3
				// slots, scroll 0 and selection 5, the scroll becomes 3 and the slots show items
				// 3, 4 and 5.
				m_ScrollPos = m_SelectedIndex-size+1;
			}
		}
		
		int index = m_ScrollPos;
		for (int i=0;i<m_ItemSlots.size();i++,index++)
		{
			ListboxTextItem window = m_ItemSlots.elementAt(i);

			// Slots past the end of the list are blanked, so they do not keep stale text.
			String name = "";
			if (index >= 0 && index < m_ItemNames.size())
			{
				name = m_ItemNames.elementAt(index);
			}
			
			window.select(index == m_SelectedIndex);
			window.setText(name);
		}
		
		m_bDirtyList = false;
	}
	
	private void selectItemSlot(
		Window slot)
	{
		for (int i=0;i<m_ItemSlots.size();i++)
		{
			Window temp = m_ItemSlots.elementAt(i);
			if (temp == slot)
			{
				selectItemSlot(i);
				break;
			}
		}
	}
	
	private void selectItemSlot(
		int index)
	{
		int itemIndex = m_ScrollPos + index;
		// Ignores clicks on slots that show no item, which happens when there are fewer items than
		// slot rows.
		if (itemIndex >= m_ItemNames.size())
		{
			return;
		}
		m_SelectedIndex = itemIndex;
		m_bDirtyList = true;	
	}
	
	private void selectItem(
		int index)
	{
		m_SelectedIndex = index;
		m_bDirtyList = true;
	}
	
	public void addItemSlot(
		ListboxTextItem window)
	{
		m_ItemSlots.addElement(window);
		window.setClickSound(getClickSound());
		
		window.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(
					Window window,
					InputEvent e)
				{
					selectItemSlot(window);
				}	
			});
		
		window.select(false);
		
		addChild(window);
		layout();
		
		m_bDirtyList = true;
	}
		
	public void addItem(
		String name)
	{
		m_ItemNames.addElement(name);
		m_bDirtyList = true;
	}
	
	public void selectName(
		String name)
	{
		for (int i=0;i<m_ItemNames.size();i++)
		{
			String item = m_ItemNames.elementAt(i);
			if (item.equals(name))
			{
				selectItem(i);
				break;
			}
		}
	}
	
	public String getSelectedName()
	{
		if (m_SelectedIndex >= 0 &&
			m_SelectedIndex < m_ItemNames.size())
		{
			return m_ItemNames.elementAt(m_SelectedIndex);
		}
		
		return null;
	}
	
	public int getSelectedIndex()
	{
		return m_SelectedIndex;
	}
	
	@Override
	public void onRender(
		SceneJob job)
	{
		cleanList();
		super.onRender(job);
	}

	private Vector<ListboxTextItem> m_ItemSlots = new Vector<ListboxTextItem>();
	private Vector<String> m_ItemNames = new Vector<String>();
	private int m_ScrollPos;
	private int m_SelectedIndex;
	private boolean m_bDirtyList;
}
