package com.syvolor.odin.ui;

public interface AlertDialogBuilder
{
	interface Listener
	{
		/**
		 * @return false to show the dialog again.
		 */
		boolean onDismissed(String buttonName);
	}

	void setTitle(String title);

	void setMessage(String message);

	void addButton(String buttonName);

	/**
	 * Shows the dialog without waiting for it.
	 */
	void show(Listener listener);
}
