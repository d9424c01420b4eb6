/*
 * Stand-in for the maker's Phoenix library (com.braledex.crossroads.phoenix), which no registry
 * serves: only the members that Fenghuang calls, written from its callers.
 */
package com.braledex.crossroads.phoenix.common;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** File system helpers; every path is a full path. */
public class FileTools {

	public static boolean isDirectoryExists(String path) {
		return new File(path).isDirectory();
	}

	public static boolean isFileExists(String path) {
		return new File(path).isFile();
	}

	/** The files of a folder sorted by name; empty for a missing folder. */
	public static File[] listDirectory(String dir) {
		return listDirectory(dir, "");
	}

	public static File[] listDirectory(String dir, String ext) {
		File[] files = new File(dir).listFiles(f -> f.isFile() && f.getName().endsWith(ext));
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	/** Full paths of the files of a folder; null for a missing folder. */
	public static String[] listDirectoryAsString(String dir) {
		if (!isDirectoryExists(dir)) {
			return null;
		}
		return Arrays.stream(listDirectory(dir)).map(File::getPath).toArray(String[]::new);
	}

	public static byte[] readFromTextFile(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void deleteFile(String path) throws Exception {
		Files.delete(new File(path).toPath());
	}
}
