package com.braledex.fenghuang.core;

public class VersionControl {

	public final static String VERSION = "3.47";
	public final static String RELEASE = "20180925";
	
	/**
	 * Version and release joined by one space, e.g. "3.47 20180925".
	 */
	public final static String getVersionAndRelease() { return VERSION + " " + RELEASE; }
	
	public static void printCopyright() {
		System.out.println(""
				+ "\n\nFenghuang Phoenix Engine."
				+ "\nVersion " + VERSION + " Release " + RELEASE + "."
				+ "\nPhoenix Version 5.24 Release 20170609 PD."
				+ "\nAcme Generic Data Transformation Engine."
				+ "\nWe are CONNECTED @ API."
				+ "\ne-mail: helpdesk@vendor.example"
				+ "\n(C) Copyright Acme Corp, 2016.\n");
		// Prints host details for support output; a property the JVM does not define is printed as
		// the text "null".
		System.out.println("Operating system: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
		System.out.println("Java version: " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.version") + " " + System.getProperty("java.version"));
		System.out.println("Character Encoding: " + System.getProperty("file.encoding") + " " + System.getProperty("file.encoding.pkg") + "\n");
		System.out.println("Fenghuang: You're good, Panda. But you can't win."
				+ "\nPo: Why not?"
				+ "\nFenghuang: Because I cheat.\n");
	}
	
	public static void main(String[] args) {
		printCopyright();
	}
}
