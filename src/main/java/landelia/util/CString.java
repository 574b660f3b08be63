package landelia.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;

/**
 *  A class for C-string like objects, backed by a character array
 *  that can be erased quickly.
 *
 */
public class CString implements Comparable<CString>, CharSequence, 
						Iterable<Character>, Serializable
{
	/**
	 * Only this array is cleared by erase. Strings and CStrings produced by the copying methods
	 * below keep their own data.
	 */
	protected char[] _data = null;
	
	
	public CString(char[] cStr)
	{
		if (cStr == null)
			throw new NullPointerException();
		
		// The caller's array is cloned, so erasing this CString leaves the caller's array intact
		// and vice versa.
		_data = cStr.clone();
	}
	
	
	public CString(String javaStr)
	{
		if (javaStr == null)
			throw new NullPointerException();
		
		// The String itself stays in memory. Only the char array copy can be erased.
		_data = javaStr.toCharArray();
	}
	
	
	public CString(CString cStr)
	{
		if (cStr == null)
			throw new NullPointerException();
		
		_data = cStr._data.clone();
	}
	
	
	/**
	 * This leaves _data null. Callers such as toLowerCase must assign it before any other method
	 * is used.
	 */
	protected CString() {}
	
	
	/**
	 *  Erase string data
	 */
	public void erase()
	{
		// Overwrites the characters in place with zero. The length is unchanged, so length() still
		// reports the original size.
		Arrays.fill(_data,(char)0);
	}
	

	/**
	 *  Gets a single character at the given position from the <code>CString</code>
	 * 
	 *  @param   i  the position in the string to get the character from
	 *  @return  a character at the given position
	 */
	public char get(int i)
	{
		return _data[i];
	}
	

	/**
	 *  Returns a copy of the <code>CString</code> with all of the characters converted
	 *  to lower case
	 * 
	 *  @return  a copy of the <code>CString</code> with all of the characters converted
	 *  to lower case
	 */
	public CString toLowerCase()
	{
		CString cstr = new CString();
		cstr._data = new char[_data.length];

		for (int i = 0; i < _data.length; ++i)
			cstr._data[i] = Character.toLowerCase(_data[i]);
		
		return cstr;
	}

	
	/**
	 * @see java.lang.CharSequence#length()
	 */
	public int length()
	{
		return _data.length;
	}


	/**
	 * @see java.lang.CharSequence#charAt(int)
	 */
	public char charAt(int pos)
	{
		return _data[pos];
	}


	/**
	 * @see java.lang.CharSequence#subSequence(int, int)
	 */
	public CharSequence subSequence(int start, int end)
	{
		// Returns a String, whose contents erase cannot clear.
		return new String(_data,start,end - start);
	}
	

	/**
	 * @see java.lang.CharSequence#toString()
	 */
	public String toString()
	{
		return new String(_data);
	}
	
	
	public boolean equals(CString cStr)
	{
		if (cStr == null)
			throw new NullPointerException();
	
		// This overloads rather than replaces Object.equals and compares characters exactly. A
		// null argument throws.
		return Arrays.equals(this._data,cStr._data);
	}
	
	
	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(CString cStr)
	{
		if (cStr == null)
			throw new NullPointerException();
	
		char[] cData = cStr._data;
		int minLen = Math.min(_data.length,cData.length);
		
		// Compares UTF-16 code units in order. Where one string is a prefix of the other, the
		// shorter sorts first, so "ab" sorts before "abc".
		for (int i = 0; i < minLen; ++i)
		{
			char c1 = _data[i];
			char c2 = cData[i];
			
			if (c1 < c2)
				return -1;
			else if (c1 > c2)
				return 1;
		}
		
		if (_data.length < cData.length)
			return -1;
		else if (_data.length > cData.length)
			return 1;
		
		return 0;
	}


	/**
	 * @see java.lang.Iterable#iterator()
	 */
	public Iterator<Character> iterator()
	{
		return new Iterator<Character>() {
			// The size is captured when the iterator is created.
			private int _size = _data.length;
			private int _pos = 0;
			
			public boolean hasNext()
			{
				return _pos < _size;
			}
			

			public Character next()
			{
				return _data[_pos++];
			}

			
			public void remove()
			{
				throw new UnsupportedOperationException();
			}};
	}
}
