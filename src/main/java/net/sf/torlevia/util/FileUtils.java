package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

	/**
	 * Copies one file, replacing the target and creating its missing parent folders.
	 */
	public static void copyFile(File source, File dest) throws IOException {
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyFile(String source, String dest) throws IOException {
		copyFile(new File(source), new File(dest));
	}

	/**
	 * Copies the folder tree into the target folder, creating it and replacing files.
	 */
	public static void copyDir(File source, File dest) throws IOException {
		dest.mkdirs();
		File[] files = source.listFiles();
		if (files != null) {
			for (File f : files) {
				File target = new File(dest, f.getName());
				if (f.isDirectory()) {
					copyDir(f, target);
				} else {
					copyFile(f, target);
				}
			}
		}
	}

	public static void copyDir(String source, String dest) throws IOException {
		copyDir(new File(source), new File(dest));
	}
}
