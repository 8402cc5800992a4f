/*
 * Holds the custom permission name used for JPush messages.
 */
package org.velredex.mcu;

public final class Manifest
{
  public static final class permission
  {
    public static final String JPUSH_MESSAGE = "org.velredex.mcu.permission.JPUSH_MESSAGE";
  }
}
