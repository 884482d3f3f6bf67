/*
 * A lazily created shared instance holds a public mutable counter; the public constructor still
 * allows other instances.
 */
package com.aldatix.shared.utils;

public class SessionState {

	private static SessionState instance;

	public SessionState() {

	}

	public static SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	public int counter;

}
