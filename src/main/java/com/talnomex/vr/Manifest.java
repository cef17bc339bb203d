/*
 * Holds two permission name strings, each prefixed with this package name, as constants.
 */
package com.talnomex.vr;

public final class Manifest
  {
    public static final class permission
    {
      public static final String C2D_MESSAGE="com.talnomex.vr.permission.C2D_MESSAGE";
      public static final String MAPS_RECEIVE="com.talnomex.vr.permission.MAPS_RECEIVE";
    }
  }
