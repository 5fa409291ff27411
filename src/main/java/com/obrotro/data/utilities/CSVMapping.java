package com.obrotro.data.utilities;

public class CSVMapping	{

		// Properties
	private String stringValue;

	// Methods
	public CSVMapping(String[] fields, CSVMapper fn)
	{
		stringValue="";

		for (int i=0; i < fields.length; i++)
		{
			String f=fn.map(fields[i]);
			if (f != null) {
				stringValue += f;
				if (i+1 < fields.length)
					stringValue += ", ";
			}
		}
	}

	@Override
	public String toString()
	{
		return stringValue;
	}

}
