/*
 * Mouse handle the App hands out; it declares no operations.
 */
package com.syvolor.odin;

public interface Mouse
{
}
