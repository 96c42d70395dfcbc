/*
 * Sets a file dialog's title and extensions, then shows it with a listener.
 */
package com.syvolor.odin.ui;

public interface FileDialogBuilder
{
	interface Listener
	{
		void onDismissed(String fileName);
	}

	void setTitle(String title);

	void addExtension(String extension);

	void show(Listener listener);
}
