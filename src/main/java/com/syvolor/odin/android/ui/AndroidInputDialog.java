/*
 * Builds a non-cancelable Android dialog holding a text field, shown on the UI thread, that
 * reports the entered text and the pressed button's name to a listener. Setters only store values;
 * show defers to makeAndShowDialog, which creates a fresh builder and EditText from them each
 * time. A listener returning false from onDismissed gets the dialog shown again from the stored
 * values.
 */
package com.syvolor.odin.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syvolor.odin.android.AndroidApp;
import com.syvolor.odin.ui.InputDialogBuilder;

import java.util.Vector;

public class AndroidInputDialog implements InputDialogBuilder
{
	private AndroidApp						m_App;
	private Vector<String>					m_ButtonNames;
	private AlertDialog.Builder				m_Builder;
	private EditText						m_EditText;
	private String							m_Title;
	private String							m_Message;
	private String							m_DefaultText;
	/**
	 * False by default, which makes the field single-line; true allows multi-line input.
	 */
	private boolean							m_bNewLine;

	public AndroidInputDialog(AndroidApp app)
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
	
	public void setDefaultInput(String input) 
	{
		m_DefaultText = input;
	}
	
	public void addButton(String buttonName) 
	{
		m_ButtonNames.add(buttonName);
	}

	public void setFlags(int flags) 
	{		
	}
	
	public void enableNewLine(boolean newLine)
	{
		m_bNewLine = newLine;
	}

	public void enableAutoText(boolean autoText)
	{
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
		// Because each build creates a new EditText, a re-shown dialog starts from the default
		// text again and discards what the user typed.
		m_EditText = new EditText(m_App.getActivity());
		m_EditText.setSingleLine(!m_bNewLine);
		m_EditText.setText(m_DefaultText);
		
        m_Builder.setTitle(m_Title);
        m_Builder.setMessage(m_Message);
        m_Builder.setView(m_EditText);
        m_Builder.setCancelable(false);
        m_Builder.setOnKeyListener(new DialogInterface.OnKeyListener()
        	{
        	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        	    {
                    // Returning true consumes the back and search keys so they never reach the
                    // dialog; every other key passes through to normal handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH)
                    {
                        return true;
                    }
                    
                    return false;
        	    }
        	});
	    
		// Button slots follow insertion order: the first is positive, the second negative and the
		// third neutral; further names are ignored.
		if (m_ButtonNames.size() > 0)
		{
			m_Builder.setPositiveButton(m_ButtonNames.get(0), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (listener != null)
						{
							// The text is read before show is called, and show only posts work to
							// the UI thread, so this still reads the field of the dialog being
							// dismissed rather than its replacement.
							if (!listener.onDismissed(m_EditText.getText().toString(), m_ButtonNames.get(0)))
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
							if (!listener.onDismissed(m_EditText.getText().toString(), m_ButtonNames.get(1)))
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
							if (!listener.onDismissed(m_EditText.getText().toString(), m_ButtonNames.get(2)))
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
