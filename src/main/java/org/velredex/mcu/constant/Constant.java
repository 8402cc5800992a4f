/*
 * Defines a shared constant holding the application's base package name.
 */
package org.velredex.mcu.constant;

public class Constant {
	public final static String	APP_PACKAGE = "org.velredex.mcu";
}
