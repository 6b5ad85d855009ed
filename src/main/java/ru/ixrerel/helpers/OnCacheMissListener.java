/*
 * Single callback with no arguments or result; the caller decides when run fires.
 */
package ru.ixrerel.helpers;

public interface OnCacheMissListener {

	public void run();
}
