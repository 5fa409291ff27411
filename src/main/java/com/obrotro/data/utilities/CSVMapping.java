/*
 * Builds one string from field keys passed through a CSVMapper; toString returns it.
 */
package com.obrotro.data.utilities;

public class CSVMapping	{

		// Properties
	private String stringValue;

	// Methods
	public CSVMapping(String[] fields, CSVMapper fn)
	{
		stringValue="";
		boolean first = true;

		for (int i=0; i < fields.length; i++)
		{
			String f=fn.map(fields[i]);
			// Null results are skipped with no separator: mapping a, b, c to "A", null, "C" yields
			// "A, C".
			if (f != null) {
				if (!first)
					stringValue += ", ";
				stringValue += f;
				first = false;
			}
		}
	}

	@Override
	public String toString()
	{
		return stringValue;
	}

}
