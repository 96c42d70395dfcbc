/*
 * An empty interface that declares no methods or constants.
 */
package com.syvolor.odin.lua;

public interface OdinLua
{
}
