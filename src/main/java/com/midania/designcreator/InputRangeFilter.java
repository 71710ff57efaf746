/*
 * Input filter that accepts an edit only when the resulting text parses as an integer inside the
 * given bounds, which may be given in either order.
 */
package com.midania.designcreator;

import android.text.InputFilter;
import android.text.Spanned;

public class InputRangeFilter implements InputFilter
{
	private int min = 0;
	private int max = 0;

	public InputRangeFilter(int min, int max)
	{
		this.min = min;
		this.max = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
			int dend)
	{
		try
		{
			// Rebuilds the text after the edit by removing dest's dstart..dend range and inserting
			// source at dstart; for example, dest "12" with "5" inserted at 1 gives "152".
			String destString = dest.toString().substring(0, dstart)
					+ dest.toString().substring(dend, dest.toString().length());
			
			String newSubString = destString.substring(0, dstart) + source.toString() + destString.substring(dstart, destString.length());
			int input = Integer.parseInt(newSubString);
			if(isInRange(min, max, input))
				return null;
		}
		catch(NumberFormatException nfe)
		{

		}
		// A rejection returns "", which for a deletion equals the source, so deletions always go
		// through even when they leave an empty or out-of-range value; only insertions are
		// blocked.
		return "";
	}

	private boolean isInRange(int a, int b, int c)
	{
		return b > a ? c >= a && c <= b : c >= b && c <= a;
	}
}
