/*
 * Prints a fixed version string to standard output when run directly.
 */
package com.starmicronics.utility;

public class Version {
	public static void main( String args[] ) {
		System.out.println( "com.starmicronics.starjavapos - version 1013003 BSC10 - July 9th, 2013" );
	}
}
