/*
 * Empty type with no fields or methods, so it carries no data.
 */
package com.obrotro.data.concurrency;

public class TaskProgress {
}
