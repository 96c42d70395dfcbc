/*
 * Growable, thread-safe object pool. alloc reuses the most recently freed object, and asks the
 * Creator for a new one only when none is stored.
 */
package com.syvolor.odin.utils;

import java.util.Vector;

public class FreePool implements Allocator
{
	public interface Creator
	{
		public Object create(Allocator a);
	}
	

	private Vector<Object> m_Objects;
	private Creator m_Creator;
	

	public FreePool(Creator c)
	{
		m_Creator = c;
		m_Objects = new Vector<Object>();
	}

	
	public synchronized Object alloc()
	{
		Object obj;

		int n = m_Objects.size();
		if (n > 0)
		{
			obj = m_Objects.elementAt(n - 1);
			m_Objects.removeElementAt(n - 1);
		}
		else
		{
			// The pool passes itself so the new object's Creator receives the Allocator it came
			// from.
			obj = m_Creator.create(this);
		}
		return obj;
	}
	
	
	public synchronized void free(Object o)
	{
		if (o != null)
		{
			m_Objects.addElement(o);
			notifyAll();
		}
	}
}
