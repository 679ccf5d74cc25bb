/*
 * Declares a constant that holds a custom permission name string.
 */
package com.drarivio.ebookconverter;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.drarivio.ebookconverterpro.permission.C2D_MESSAGE";
	}
}
