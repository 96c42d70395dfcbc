/*
 * Callbacks a host App delivers for activation, creation with a system stream, destruction, focus
 * changes, state saving and permission request results.
 */
package com.syvolor.odin;

import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.Stream;

public interface AppListener
{
	void onAppActivated();

	void onAppDeactivated();

	void onAppCreate(App app, Stream systemStream);

	void onAppDestroy();

	void onAppGainedFocus();

	void onAppLooseFocus();

	void onAppSaveState(BinaryWriter writer);

	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
