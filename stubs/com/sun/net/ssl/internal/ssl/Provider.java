/*
 * Stand-in for the JDK's old com.sun.net.ssl.internal.ssl.Provider, which JDK 17 no longer has.
 * It bears the name of the JDK's own JSSE provider ("SunJSSE"), which is installed already, so
 * adding it to java.security.Security changes nothing.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "17", "Stand-in for the JDK's installed SunJSSE provider");
	}
}
