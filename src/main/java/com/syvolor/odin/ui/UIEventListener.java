package com.syvolor.odin.ui;

import java.io.FileNotFoundException;

public interface UIEventListener
{
	/**
	 * @return true if the event is consumed; later listeners do not see it.
	 */
	boolean onUIEvent(UIEvent event) throws InterruptedException, FileNotFoundException;
}
