package com.syvolor.odin.ui;

public interface InputDialogBuilder
{
	interface Listener
	{
		/**
		 * @return false to show the dialog again.
		 */
		boolean onDismissed(String text, String buttonName);
	}

	void setTitle(String title);

	void setMessage(String message);

	void setDefaultInput(String input);

	void addButton(String buttonName);

	void enableAutoText(boolean autoText);

	void enableNewLine(boolean newLine);

	/**
	 * Shows the dialog without waiting for it.
	 */
	void show(Listener listener);
}
