/*
 * Thread-safe, fixed-capacity stack of reusable objects. alloc takes from the top, and free puts
 * back on top and wakes threads waiting in allocBlocking.
 */
package com.syvolor.odin.utils;

public class FreeList implements Allocator
{
	public interface Creator
	{
		public Object create(Allocator a);
	}
	
	private Object[] m_Free;
	private int m_NumFree;
	
	
	/**
	 * Counts every slot as free but leaves them empty, so setFree has to fill them before alloc
	 * returns anything non-null.
	 */
	public FreeList(int numFree)
	{
		m_Free = new Object[numFree];
		m_NumFree = numFree;
	}
	
	
	public FreeList(int numFree, Creator c)
	{
		m_Free = new Object[numFree];
		m_NumFree = numFree;
		
		for (int i = 0; i < numFree; ++i)
		{
			m_Free[i] = c.create(this);
		}
	}
	
	
	public int capacity()
	{
		return m_Free.length;
	}
	
	
	public void setFree(int index, Object o)
	{
		m_Free[index] = o;
	}
	
	
	public synchronized boolean isEmpty()
	{
		return m_NumFree == 0;
	}

	
	public synchronized Object alloc()
	{
		if (m_NumFree > 0)
		{
			return m_Free[--m_NumFree];
		}
		return null;
	}
	
	
	/**
	 * Waits at most once, for up to timeout milliseconds (0 means until notified). It can still
	 * return null if the list is empty when the wait ends.
	 */
	public synchronized Object allocBlocking(int timeout) throws InterruptedException
	{
		if (isEmpty())
		{
			wait(timeout);
		}
		return alloc();
	}

	
	public synchronized void free(Object o)
	{
		if (o != null)
		{
			m_Free[m_NumFree++] = o;
			notifyAll();
		}
	}
}
