package net.sf.torlevia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job runs the program in a child JVM, as the README starts it: ApplyUpdates keeps
 * per-process static state, and one job ends in System.exit.
 */
class ApplyUpdatesTest {
	@TempDir
	Path dir;

	/** Writes the file under the temporary folder, creating its parent folders. */
	Path write(String path, String text) throws IOException {
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	String read(String path) throws IOException {
		return Files.readString(dir.resolve(path));
	}

	boolean exists(String path) {
		return Files.exists(dir.resolve(path));
	}

	/** An installed product folder "sahi" at version 9.3.0. */
	void installed() throws IOException {
		write("sahi/config/version.txt", "Sahi\n9.3.0\n");
	}

	/**
	 * Runs ApplyUpdates with the given name=value properties, paths relative to the temporary
	 * folder, on top of sahiDir, updatesDir, backupDir, userdataDir and availableModes of an update.
	 */
	void run(String... properties) throws Exception {
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-DsahiDir=sahi", "-DupdatesDir=updates", "-DbackupDir=backup",
				"-DuserdataDir=" + dir.resolve("sahi/userdata"), "-DavailableModes=GENERIC/pro"));
		for (String property : properties) {
			command.add("-D" + property);
		}
		command.add(ApplyUpdates.class.getName());
		Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
		assertEquals(0, process.waitFor());
	}

	@Test
	void appliesUpdateWithBackupAndListOfNewFiles() throws Exception {
		installed();
		write("sahi/config/a.txt", "old");
		write("updates/GENERIC/config/a.txt", "new");
		write("updates/pro/lib/b.jar", "jar");
		write("updates/GENERIC/bin/start.sh", "echo");
		write("sahi/userdata/temp/download/sahi_update.zip", "zip");
		run();
		assertEquals("new", read("sahi/config/a.txt"));
		assertEquals("old", read("backup/GENERIC/config/a.txt"));
		assertEquals("jar", read("sahi/lib/b.jar"));
		String info = read("backup/GENERIC/updates_info.txt");
		assertTrue(info.startsWith("filesToDelete="));
		assertTrue(info.contains("lib" + File.separator + "b.jar"));
		assertTrue(dir.resolve("sahi/bin/start.sh").toFile().canExecute());
		assertFalse(exists("updates"));
		assertFalse(exists("sahi/userdata/temp/download/sahi_update.zip"));
	}

	/** A config_updater.txt line for every platform: file, platforms, mode, operation, values. */
	static String request(String file, String mode, String... operationAndValues) {
		return String.join("__SAHIDELIMITER__", file, "win_64,win_32,linux,mac", mode,
				String.join("__SAHIDELIMITER__", operationAndValues));
	}

	@Test
	void customUserdataFolderTakesUpdateAndConfigRequests() throws Exception {
		installed();
		write("updates/GENERIC/userdata/config/a.txt", "first");
		write("updates/GENERIC/userdata/temp/config_updater.txt",
				request("userdata/config/a.txt", "", "add", "added line"));
		run("userdataDir=" + dir.resolve("sahi/mydata"));
		assertEquals("first\nadded line", read("sahi/mydata/config/a.txt"));
		assertFalse(exists("sahi/userdata"));
	}
}
