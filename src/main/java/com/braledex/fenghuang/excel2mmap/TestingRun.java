/*
 * Runs XlsxMmapBuilder with the first two command-line arguments, printing any exception,
 * including one from a missing argument.
 */
package com.braledex.fenghuang.excel2mmap;

public class TestingRun {
	
	public static void main(String[] args){
		try{
			// call builder class
			XlsxMmapBuilder bd =  new XlsxMmapBuilder(args[0], args[1]);
			// generate mmap
			bd.generateMmap();
		}
		catch(Exception ex){ex.printStackTrace();}
		
		return;
	}

}
