/*
 * Holds a single permission name string, nested in a permission class.
 */
package com.garsatro.now;

public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.garsatro.now.permission.C2D_MESSAGE";
		
	}
	
}
