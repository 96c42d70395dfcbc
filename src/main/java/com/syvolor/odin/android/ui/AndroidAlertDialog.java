/*
 * Collects a title, message and button names, then builds and shows a non-cancelable Android alert
 * dialog on the UI thread when show is called. Each show rebuilds the dialog from the current
 * fields. A button click reports that button's name to the listener, which can return false to
 * have the same dialog shown again.
 */
package com.syvolor.odin.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.ui.AlertDialogBuilder;

import java.util.Vector;

public class AndroidAlertDialog implements AlertDialogBuilder
{
	private AndroidApp						m_App;
	private String							m_Title;
	private String							m_Message;
	/**
	 * The order of addition decides the button slot: index 0 is positive, 1 negative and 2
	 * neutral; names past the third are never shown.
	 */
	private Vector<String>					m_ButtonNames;

	private AlertDialog.Builder				m_Builder;

	public AndroidAlertDialog(AndroidApp app)
	{
		m_App         = app;
		m_ButtonNames = new Vector<String>();
	}
	
	public void setTitle(String title) 
	{
		m_Title = title;
	}
	
	public void setMessage(String message) 
	{
		m_Message = message;
	}
	
	public void addButton(String buttonName) 
	{
		m_ButtonNames.add(buttonName);
	}
	
	public void show(final Listener listener) 
	{
		m_App.runOnUiThread(new Runnable()
			{
				public void run()
				{
					makeAndShowDialog(listener);
				}
			});
	}
	
	private void makeAndShowDialog(final Listener listener)
	{ 
		m_Builder = new AlertDialog.Builder(m_App.getActivity());
		m_Builder.setTitle(m_Title);
        m_Builder.setMessage(m_Message);
        // Without cancellation, neither the back key nor a touch outside closes the dialog, so
        // only a button can; if no button was added, the user has no way to close it.
        m_Builder.setCancelable(false);
        
		if (m_ButtonNames.size() > 0)
		{
			m_Builder.setPositiveButton(m_ButtonNames.get(0), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (listener != null)
						{
							if (!listener.onDismissed(m_ButtonNames.get(0)))
							{
								show(listener);
							}
						}
					}
				});
		}

		if (m_ButtonNames.size() > 1)
		{
			m_Builder.setNegativeButton(m_ButtonNames.get(1), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which)
					{
						if (listener != null)
						{
							if (!listener.onDismissed(m_ButtonNames.get(1)))
							{
								show(listener);
							}
						}
					}
				});
		}
				
		if (m_ButtonNames.size() > 2)
		{
			m_Builder.setNeutralButton(m_ButtonNames.get(2), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which)
					{
						if (listener != null)
						{
							if (!listener.onDismissed(m_ButtonNames.get(2)))
							{
								show(listener);
							}
						}
					}
				});
		}
		
		m_Builder.show();
	}
}
