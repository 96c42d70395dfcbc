package com.syvolor.odin.utils;

/**
 * Owner of pooled objects. An object hands itself back with free once it is done.
 */
public interface Allocator
{
	public void free(Object o);
}
