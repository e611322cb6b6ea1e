/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.jalvinix.chesscollection;

public final class Manifest {
	  public static final class permission {
	    public static final String C2D_MESSAGE = "com.jalvinix.chesscollection.permission.C2D_MESSAGE";
	  }
	}
