package net.sf.torlevia.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * Joins the parts with File.separator, without doubling a separator that a part already ends
	 * or starts with.
	 */
	public static String concatPaths(String... paths) {
		String result = paths[0];
		for (int i = 1; i < paths.length; i++) {
			String next = paths[i];
			boolean endsWithSeparator = result.endsWith("/") || result.endsWith("\\");
			boolean startsWithSeparator = next.startsWith("/") || next.startsWith("\\");
			if (endsWithSeparator && startsWithSeparator) {
				next = next.substring(1);
			} else if (!endsWithSeparator && !startsWithSeparator) {
				result += File.separator;
			}
			result += next;
		}
		return result;
	}

	public static byte[] readFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public static byte[] readCachedFile(String path) throws IOException {
		return readFile(path);
	}

	public static String readFileAsString(String path) throws IOException {
		return new String(readFile(path), StandardCharsets.UTF_8);
	}

	public static String readFileAsString(File file) throws IOException {
		return readFileAsString(file.getPath());
	}

	/**
	 * overwrite true replaces the file's content with the text, false appends the text.
	 */
	public static void writeFile(String text, String path, boolean overwrite) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (overwrite) {
			Files.write(Paths.get(path), bytes);
		} else {
			Files.write(Paths.get(path), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	/**
	 * Creates the empty file and its missing parent folders. An existing file is left as it is.
	 */
	public static void createNewFile(String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		file.createNewFile();
	}

	public static void createDirectory(String path) throws IOException {
		new File(path).mkdirs();
	}

	/**
	 * True when the file was deleted, false when it is missing or could not be deleted.
	 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static void deleteDir(String path) {
		deleteDir(new File(path));
	}

	/**
	 * Deletes the folder tree. A missing folder is no error.
	 */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		dir.delete();
	}

	public static boolean isBlankOrNull(String s) {
		return isBlankOrNull(s, true);
	}

	/**
	 * With trim false, only null and the empty string count as blank.
	 */
	public static boolean isBlankOrNull(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	public static String removeLineBreaks(String s) {
		return s.replaceAll("[\r\n]", "");
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isLinux() {
		return osName().contains("linux");
	}

	public static boolean isMac() {
		return osName().contains("mac");
	}

	private static String osName() {
		return System.getProperty("os.name").toLowerCase();
	}

	/**
	 * Sets key=value in a .properties file: the line of an existing key gets the new value, a
	 * missing key is appended, and every other line stays as it was. A missing file is created
	 * only when createFile is true.
	 */
	public static void writePropertyKeyValue(String path, String key, String value, boolean createFile)
			throws IOException {
		File file = new File(path);
		List<String> lines = createFile && !file.exists() ? new ArrayList<String>()
				: Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		String entry = key + "=" + value;
		boolean found = false;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			int separator = line.indexOf('=');
			if (!line.startsWith("#") && separator > 0 && line.substring(0, separator).trim().equals(key)) {
				lines.set(i, entry);
				found = true;
			}
		}
		if (!found) {
			lines.add(entry);
		}
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Starts the command as a separate process that shares this process's output and error, and
	 * returns without waiting for it.
	 */
	public static void executeCommand(String[] command) throws IOException {
		new ProcessBuilder(command).inheritIO().start();
	}
}
