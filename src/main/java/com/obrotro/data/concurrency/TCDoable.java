/*
 * Single-method callback contract whose implementers put the action to run in doThis.
 */
package com.obrotro.data.concurrency;

public interface TCDoable {
	void doThis();
}
