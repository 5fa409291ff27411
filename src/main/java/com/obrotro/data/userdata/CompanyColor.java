/*
 * Immutable triple of dark, normal and light color strings, fixed at construction.
 */
package com.obrotro.data.userdata;

public class CompanyColor
{
	public final String dark;
	public final String normal;
	public final String light;

	public CompanyColor(String aDark,String aNormal,String aLight)
	{

		dark = aDark;
		normal = aNormal;
		light = aLight;
	}
}
