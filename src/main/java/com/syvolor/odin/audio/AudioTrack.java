/*
 * One playlist track: a file name, and whether that file is a resource.
 */
package com.syvolor.odin.audio;

public interface AudioTrack
{
	boolean isResource();

	String getFileName();
}
