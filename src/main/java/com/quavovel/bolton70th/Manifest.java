/*
 * Permission name constants for this app package, each formed from the package name followed by a
 * permission suffix.
 */
package com.quavovel.bolton70th;

public final class Manifest
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE="com.quavovel.bolton70th.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE="com.quavovel.bolton70th.permission.MAPS_RECEIVE";
	}
}
