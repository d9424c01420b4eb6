/*
 * VERSION and RELEASE are joined with a space by getVersionAndRelease. printCopyright writes a
 * banner followed by operating system, JVM and character-encoding system properties to standard
 * output, and main does nothing but call it.
 */
package com.braledex.fenghuang.core;

public class VersionControl {
	
	public final static String VERSION = "3.47";
	
	public final static String RELEASE = "20181024";
	
	public final static String getVersionAndRelease() {
		return VERSION + " " + RELEASE;
	}
	
	public static void printCopyright() {
		System.out.println("\n\n" + "Fenghuang Phoenix Engine.\n" + "Version " + VERSION + " Release " + RELEASE + ".\n" + "Phoenix Version 5.24 Release 20181010 PD.\n"
				+ "Northwind Generic Data Transformation Engine.\n" + "We are CONNECTED @ API.\n" + "e-mail: helpdesk@vendor.example\n" + "(C) Copyright Northwind Systems, 2016.\n");

		System.out.println("Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
		System.out.println("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.version") + " " + System.getProperty("java.version"));
		// System.getProperty returns null for a property the JVM does not define, and string
		// concatenation then prints "null" in its place.
		System.out.println("Character Encoding: " + System.getProperty("file.encoding") + " " + System.getProperty("file.encoding.pkg") + "\n");
		System.out.println("Fenghuang: You're good, Panda. But you can't win.\n" + "Po: Why not?\n" + "Fenghuang: Because I cheat.\n");
	}

	public static void main(String[] args) {
		printCopyright();
	}
}
