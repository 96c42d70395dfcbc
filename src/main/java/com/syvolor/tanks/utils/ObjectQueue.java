package com.syvolor.tanks.utils;

import java.util.Vector;

/**
 * A synchronised queue, for passing commands between threads.
 */
public final class ObjectQueue {

	/**
	 * Two buffers. push adds to the one not being drained, pop reads the drain buffer, and flip
	 * swaps their roles under m_FlipLock.
	 */
	private Vector<Object>[] m_Queues;
	private final Object m_FlipLock;
	private int m_DrainQueue;



	/**
	 * Construct the queue.
	 * @param size Number of elements the queue can store befor resizing.
	 */
	public ObjectQueue(int size) {
		m_FlipLock = new Object();
		m_Queues = new Vector[2];
		m_Queues[0] = new Vector<Object>(size);
		m_Queues[1] = new Vector<Object>(size);
		m_DrainQueue = 0;
	}



	public final void push(Object cmd) {
		synchronized (m_FlipLock) {
			m_Queues[m_DrainQueue == 0 ? 1 : 0].addElement(cmd);
		}
	}



	public final boolean isEmpty() {
		return m_Queues[m_DrainQueue].isEmpty();
	}



	public final Object pop() {
		Vector<Object> queue = m_Queues[m_DrainQueue];
		Object cmd = null;
		if (!queue.isEmpty()) {
			cmd = queue.elementAt(0);
			queue.removeElementAt(0);
		}
		return cmd;
	}



	/**
	 * Items pushed before the flip become poppable; later pushes collect in the other buffer.
	 */
	public final void flip() {
		synchronized (m_FlipLock) {
			m_DrainQueue = (m_DrainQueue == 0) ? 1 : 0;
		}
	}

}
