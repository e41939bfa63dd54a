/*
 * Fixed-capacity ring buffer: add writes at inx, overwriting the oldest item once full, and resets
 * reading; getNext then steps back from the newest item and getPrevious steps forward again.
 */
package org.melnolin.utilities;

public class FixedBuffer <T> {
	private Object table[];
	private int size;
	private int max_size;

	public FixedBuffer (int max_size) {
		this.max_size = max_size;
		table = new Object [max_size];
	}

	public void add (T obj) {
		table[inx] = obj;
		last_inx = inx;
		inx = (inx + 1) % table.length;
		if (size < table.length)
			size += 1;
		resetRead ();
	}

	@SuppressWarnings("unchecked")
	public T getNext () {
		// read_count 0 is the newest item; it stops at size-1, the oldest, so further calls keep
		// returning that item.
		if (read_count < size-1) {
			read_count += 1;
		}
		int index = last_inx - read_count;
		if (index < 0) {
			// Wraps backward past slot 0: last_inx 0, read_count 2 and capacity 3 give index -2,
			// then 1.
			index = table.length + index;
		}
		Object o = table[index];
		if (o != null)
			return ((T)o);
		else
			return (null);
	}

	@SuppressWarnings("unchecked")
	public T getPrevious () {
		if (read_count > 0)
			read_count -= 1;
		else if (read_count < 0)
			read_count = 0;
		int index = last_inx - read_count;
		if (index < 0) {
			index = table.length + index;
		}
		Object o = table[index];
		if (o != null)
			return ((T)o);
		else
			return (null);
	}

	public void resetRead () {
		read_count = -1;
	}

	public void clear () {
		for (int i=0; i<table.length; i++)
			table[i] = null;
		read_count = -1;
		last_inx = -1;
		inx = 0;
		size = 0;
	}

	public int size () {
		return (size);
	}

	public int read_count = -1, last_inx = -1, inx = 0;
}
