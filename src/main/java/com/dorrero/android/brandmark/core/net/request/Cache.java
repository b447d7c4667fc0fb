/*
 * Supplies the Entry type that responses name; Entry holds no data.
 */
package com.dorrero.android.brandmark.core.net.request;

/** Answers are not cached, so responses carry a null entry. */
public interface Cache {
	class Entry {
	}
}
