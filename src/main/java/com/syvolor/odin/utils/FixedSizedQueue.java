/*
 * First-in, first-out ring buffer over a fixed array. Two counters only ever grow, each reduced
 * modulo the array length when indexing, so their difference is the item count.
 */
package com.syvolor.odin.utils;

public class FixedSizedQueue
{
	private Object[] m_Buffer;
	private int m_Drain;
	private int m_Fill;
	
	
	public FixedSizedQueue(int size)
	{
		m_Buffer = new Object[size];
	}
	
	
	public boolean isEmpty()
	{
		return m_Fill - m_Drain == 0;
	}
	
	
	public int size()
	{
		return m_Fill - m_Drain;
	}
	
	
	public int freeSpace()
	{
		return m_Buffer.length - (m_Fill - m_Drain);
	}
	
	
	public int capacity()
	{
		return m_Buffer.length;
	}
	
	
	public void push(Object o)
	{
		// With capacity 4, the fifth push lands in slot 0.
		m_Buffer[m_Fill++ % m_Buffer.length] = o;
	}
	
	
	public Object pop()
	{
		if (!isEmpty())
		{
			return m_Buffer[m_Drain++ % m_Buffer.length];
		}
		return null;
	}
	
	
	public void clear()
	{
		m_Fill = m_Drain = 0;
	}
}
