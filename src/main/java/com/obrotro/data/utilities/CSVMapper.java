/*
 * Callback that turns one CSV field key into its output text, or null.
 */
package com.obrotro.data.utilities;

public interface CSVMapper
{
	String map(String aKey);
}
