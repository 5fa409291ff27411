package com.obrotro.data.database.dynamic;

import com.obrotro.data.base.TCObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TypePatternMatcher extends TCObject {

	final List<ValueObject> valueObjects = new ArrayList<ValueObject>();

	/**
	 * Constructor, setup ValueObjects
	 */
	public TypePatternMatcher() {
		// Order matters: the first pattern matching the whole value wins. A quote makes TEXT, "2.5"
		// is REAL before INTEGER is tried, and "12" is INTEGER.
		valueObjects.add(new ValueObject("TEXT", "(')|(\")"));
		// decimal numbers like 1.0, 0.5 or 2.1e-3, .12345e+5
		valueObjects.add(new ValueObject("REAL","-?(([0-9]+\\.+[0-9]*)|(\\.[0-9]+))([Ee][+-]?[0-9]+)?"));
		valueObjects.add(new ValueObject("INTEGER", "-?([0-9]+)"));
	}

	/**
	 * Get the type that predicts our value best. The type of the first
	 * ValueObject whose pattern matches the whole value is returned. Some keys,
	 * like barcode_label, are always TEXT, and a value that matches no
	 * pattern is TEXT as well.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public String getType(String key, String value) {
		// These keys are TEXT whatever the value, so digit-only barcodes or labels never get a
		// numeric column.
		if (key.equals("location_barcode") || key.equals("needed") || key.equals("label") || key.equals("barcode_label")
				|| key.equals("ext_reference")) {
			return "TEXT"; // Always TEXT
		} else {
			
			for (ValueObject valueObject : valueObjects) {
				// The whole value must match, so "A12" or "Hauptstr. 12" stays TEXT.
				if (valueObject.getPattern().matcher(value).matches()) {
					return valueObject.getType();
				}
			}
	
			// return Text, because it's most general and can be used most of the
			// time
			
			return "TEXT";
		}
	}

	/**
	 * 
	 * A ValueObject has a type and a pattern. If the pattern is found in the
	 * value that we want to know the type of, the type is returned.
	 */
	private class ValueObject {

		private String type;
		private String pattern;

		/**
		 * Constructor: Set type & pattern
		 *
		 * @param type
		 * @param pattern
		 */
		public ValueObject(String type, String pattern) {
			super();
			this.type = type;
			this.pattern = pattern;
		}

		public String getType() {
			return type;
		}

		public Pattern getPattern() {
			return Pattern.compile(pattern);
		}
	}
}
