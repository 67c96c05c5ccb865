/*
 * A growable int array in which unset or out-of-range entries read as 0. Until a non-zero value is
 * first stored, it allocates nothing, and insert and delete do nothing. insert and delete shift
 * entries within the caller's length.
 */
package ssw.mj.ide;

/*package*/ class IntVector
{
	private static final int minSize = 64;
//-------------------------------------------------------------------------------------------------
	private int[] data = {};
	private int nextSize = minSize;
	private boolean empty = true; // stays true as long as only zeros have been set
//-------------------------------------------------------------------------------------------------
	boolean set(int index, int value)
	{
		// Storing zero while empty returns false without allocating, and the first non-zero value
		// clears empty for good; otherwise the result is true only if the entry changed.
		if ((index < 0) || (empty = empty && (value == 0)))
			return false;

		ensureCapacity(index+1);
		if (data[index] != value)
		{
			data[index] = value;
			return true;
		}
		return false;
	}
//-------------------------------------------------------------------------------------------------
	int get(int index)
	{
		return ((empty) || (index < 0) || (index >= data.length))
			? 0 : data[index];
	}
//-------------------------------------------------------------------------------------------------
	void insert(int index, int count, int length)
	{
		if (empty)
		{
			return;
		}

		ensureCapacity(length);
		int max = index + count;

		// Copies from the top down so that no source is overwritten before it is read; with index
		// 2, count 3 and length 10, entries 2..6 move to 5..9 and entries 2..4 keep their old
		// values.
		for (int i=length-1; i >= max; i--)
		{
			data[i] = data[i - count];
		}
	}
//-------------------------------------------------------------------------------------------------
	void delete(int index, int count, int length)
	{
		if (empty)
		{
			return;
		}

		ensureCapacity(length);
		int max = length - count;

		for (int i=index; i < max; i++)
		{
			data[i] = data[i + count];
		}
	}
//-------------------------------------------------------------------------------------------------
	void setNextSize(int size)
	{
		if (size > nextSize)
		{
			nextSize = minSize + (size - 1);
		}
	}
//-------------------------------------------------------------------------------------------------
	void ensureCapacity(int length)
	{
		if (length > data.length)
		{
			int newSize = (length > nextSize) ? length : nextSize;
			// The new size is the largest of length, nextSize and twice the current size, so the
			// first growth for length 10 gives 64.
			int[] newData = new int[(newSize > (data.length << 1)) ? newSize : (data.length << 1)];
			System.arraycopy(data,0,newData,0,data.length);
			data = newData;
		}
	}
//-------------------------------------------------------------------------------------------------
}
