/*
 * Tests the ApplyUpdates program end to end. Each test builds a file tree under a JUnit temporary
 * folder with write, starts the program through run in a child JVM whose working folder is that
 * tree, and then checks the outcome with read, exists and count. Settings reach the program only
 * as -D system properties, so relative paths such as sahiDir=sahi resolve inside the temporary
 * folder. Only the last test calls ApplyUpdates in this JVM.
 */
package net.sf.torlevia.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job runs the program in a child JVM, as the README starts it: ApplyUpdates keeps
 * per-process static state, and one job ends in System.exit.
 */
class ApplyUpdatesTest {
	/**
	 * JUnit gives each test a fresh folder here, so files written by one test never reach another.
	 */
	@TempDir
	Path dir;

	/** Writes the file under the temporary folder, creating its parent folders. */
	Path write(String path, String text) throws IOException {
		// The parent is never null because the path is resolved under dir, and createDirectories
		// also succeeds when the folders already exist.
		Path file = dir.resolve(path);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	String read(String path) throws IOException {
		// Reads as UTF-8 and throws on a missing file, so a read also checks that the file exists.
		return Files.readString(dir.resolve(path));
	}

	boolean exists(String path) {
		return Files.exists(dir.resolve(path));
	}

	/** An installed product folder "sahi" at version 9.3.0. */
	void installed() throws IOException {
		// A name line followed by a version line; the test at 549 shows that a file without the
		// second line stops the update.
		write("sahi/config/version.txt", "Sahi\n9.3.0\n");
	}

	/**
	 * Runs ApplyUpdates with the given name=value properties, paths relative to the temporary
	 * folder, on top of sahiDir, updatesDir, backupDir, userdataDir and availableModes of an update.
	 */
	void run(String... properties) throws Exception {
		// The child uses this JVM's java binary and class path, so it loads the same ApplyUpdates
		// and libraries. GENERIC/pro names the two mode folders that tests fill under updates.
		List<String> command = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"),
				"-DsahiDir=sahi", "-DupdatesDir=updates", "-DbackupDir=backup",
				"-DuserdataDir=" + dir.resolve("sahi/userdata"), "-DavailableModes=GENERIC/pro"));
		// Extra properties follow the defaults; when a name repeats, as userdataDir at 348 or
		// updatesDir at 522, the launcher keeps the later value.
		for (String property : properties) {
			command.add("-D" + property);
		}
		command.add(ApplyUpdates.class.getName());
		Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
		// Every run must end with exit code 0, including the job that calls System.exit.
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
		// a.txt replaces an installed file, so its old copy goes to backup; b.jar is new, so it is
		// recorded after filesToDelete= in updates_info.txt with the platform separator. The
		// update folder and the downloaded zip are removed afterwards.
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
		// Joins file, the four platform names, mode, operation and values with the delimiter; an
		// empty mode applies to any mode. For example request("config/a.txt", "", "add", "two")
		// yields
		// config/a.txt__SAHIDELIMITER__win_64,win_32,linux,mac____SAHIDELIMITER__add__SAHIDELIMITER__two,
		// with the empty mode sitting between two delimiters.
		return String.join("__SAHIDELIMITER__", file, "win_64,win_32,linux,mac", mode,
				String.join("__SAHIDELIMITER__", operationAndValues));
	}

	@Test
	void customUserdataFolderTakesUpdateAndConfigRequests() throws Exception {
		installed();
		write("updates/GENERIC/userdata/config/a.txt", "first");
		write("updates/GENERIC/userdata/temp/config_updater.txt",
				request("userdata/config/a.txt", "", "add", "added line"));
		write("sahi/mydata/config/android_devices.xml", "mine");
		write("updates/GENERIC/userdata/config/android_devices.xml", "shipped");
		// The shipped userdata files and the config request land in mydata, the user's
		// android_devices.xml there is kept, and the default userdata folder is never created.
		run("userdataDir=" + dir.resolve("sahi/mydata"));
		assertEquals("first\nadded line", read("sahi/mydata/config/a.txt"));
		assertEquals("mine", read("sahi/mydata/config/android_devices.xml"));
		assertFalse(exists("sahi/userdata"));
	}

	static int count(String text, String part) {
		// The limit -1 keeps trailing empty pieces, so the piece count minus one is the number of
		// non-overlapping matches: count("a,b,", ",") splits into "a", "b" and "" and gives 2.
		// Quoting makes characters such as . and * literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void keepsUserConfigFilesAndEditsThemOnce() throws Exception {
		installed();
		write("sahi/userdata/config/passthrough_ws_ssh_domains.txt", "mine.com\nfonts.googleapis.com\n");
		write("sahi/userdata/config/exclude_inject.txt", "mine");
		write("sahi/userdata/config/donot_download_urls.txt", "mine");
		write("sahi/userdata/config/browser_types.xml", "<browserTypes>"
				+ "<browserType><name>chrome</name><options>--enable-npapi --incognito --disable-component-update</options></browserType>"
				+ "<browserType><name>ie</name><options>-private inprivate</options></browserType></browserTypes>");
		write("sahi/userdata/config/android_devices.xml", "mine");
		for (String name : new String[] { "passthrough_ws_ssh_domains.txt", "exclude_inject.txt",
				"donot_download_urls.txt", "browser_types.xml", "android_devices.xml" }) {
			write("updates/GENERIC/userdata/config/" + name, "shipped");
		}
		// The shipped copies must not overwrite the user's files; instead each file gets a fixed
		// edit. The chrome options already held --disable-component-update, so a total of 2 shows
		// that each browser ends with exactly one copy of that flag.
		run();
		String passthrough = read("sahi/userdata/config/passthrough_ws_ssh_domains.txt");
		assertTrue(passthrough.contains("mine.com"));
		assertFalse(passthrough.contains("googleapis"));
		String exclude = read("sahi/userdata/config/exclude_inject.txt");
		assertEquals("mine\n.*gstatic[.]com/recaptcha/.*/recaptcha.*[.]js", exclude);
		String donot = read("sahi/userdata/config/donot_download_urls.txt");
		assertTrue(donot.startsWith("mine\n"));
		for (String pattern : new String[] { ".*threatListUpdates.*", ".*chrome-variations\\/seed.*", ".*edgedl.*",
				".*openh264[.]org.*" }) {
			assertEquals(1, count(donot, pattern), pattern);
		}
		String flags = " --disable-background-networking --disable-component-update"
				+ " --disable-renderer-backgrounding --disable-backgrounding-occluded-windows";
		String browsers = read("sahi/userdata/config/browser_types.xml");
		assertTrue(browsers.contains("--enable-npapi --incognito" + flags));
		assertTrue(browsers.contains("-private inprivate" + flags));
		assertEquals(2, count(browsers, "--disable-component-update"));
		assertEquals("mine", read("sahi/userdata/config/android_devices.xml"));
	}

	@Test
	void backsUpDatabaseWhenSqlFileIsReplaced() throws Exception {
		installed();
		write("sahi/userdata/database/db.h2", "data");
		write("sahi/config/db.sql", "old");
		write("updates/GENERIC/config/db.sql", "new");
		// The database file lies at the absolute dbFileName; replacing db.sql makes the program
		// copy it into backup.
		run("dbFileName=" + dir.resolve("sahi/userdata/database/db.h2"));
		assertEquals("data", read("backup/GENERIC/userdata/database/db.h2"));
	}

	@Test
	void deletesFilesTheNewVersionNoLongerHas() throws Exception {
		installed();
		write("sahi/lib/a.jar", "a");
		write("sahi/lib/b.jar", "b");
		// The list file names paths relative to the installed folder after filesToDelete=, comma
		// separated.
		write("sahi/userdata/temp/delete_files_temp.txt", "filesToDelete=lib/a.jar,lib/b.jar");
		run();
		assertFalse(exists("sahi/lib/a.jar") || exists("sahi/lib/b.jar"));
		assertEquals("a", read("backup/GENERIC/lib/a.jar"));
		assertEquals("b", read("backup/GENERIC/lib/b.jar"));
		assertFalse(exists("sahi/userdata/temp/delete_files_temp.txt"));
	}

	@Test
	void appliesConfigChangeRequestsForThisPlatformAndModes() throws Exception {
		installed();
		write("sahi/config/a.txt", "one");
		write("sahi/config/b.txt", "colour=red");
		write("sahi/config/c.properties", "# note\nport=1\nhost=x\n");
		write("sahi/userdata/config/browser_types.xml", "<browserTypes>"
				+ "<browserType><name>chrome</name><options>-a</options></browserType>"
				+ "<browserType><name>firefox</name><path>old/ff</path></browserType></browserTypes>");
		write("updates/GENERIC/userdata/temp/config_updater.txt", String.join("\n",
				request("config/a.txt", "", "add", "two"),
				request("config/a.txt", "", "add", "two"),
				String.join("__SAHIDELIMITER__", "config/a.txt", "solaris", "", "add", "other platform"),
				request("config/a.txt", "runner", "add", "absent mode"),
				request("config/b.txt", "pro", "modify", "red", "blue"),
				request("config/c.properties", "", "set", "port", "2"),
				request("config/c.properties", "", "set", "timeout", "5"),
				request("userdata/config/browser_types.xml", "", "add", "Chrome", "options", " -b"),
				request("userdata/config/browser_types.xml", "", "modify", "firefox", "path", "old", "new")));
		// Expected effects: the repeated add is applied once, the solaris line and the absent
		// runner mode are skipped, pro is an available mode, set keeps comments and order and
		// appends a missing key, the chrome name matches despite a different case, and modify
		// replaces old within the path. Each edited file is backed up with its earlier content.
		run();
		assertEquals("one\ntwo", read("sahi/config/a.txt"));
		assertEquals("colour=blue", read("sahi/config/b.txt"));
		assertEquals("# note\nport=2\nhost=x\ntimeout=5\n", read("sahi/config/c.properties"));
		String browsers = read("sahi/userdata/config/browser_types.xml");
		assertTrue(browsers.contains("<options>-a -b</options>"));
		assertTrue(browsers.contains("<path>new/ff</path>"));
		assertEquals("one", read("backup/GENERIC/config/a.txt"));
		assertEquals("colour=red", read("backup/GENERIC/config/b.txt"));
		assertEquals("# note\nport=1\nhost=x\n", read("backup/GENERIC/config/c.properties"));
		assertFalse(exists("updates"));
	}

	@Test
	void movesSupportJarsToBackup() throws Exception {
		installed();
		write("sahi/userdata/extlib/support/s.jar", "s");
		write("updates/GENERIC/config/a.txt", "new");
		run("moveSupportJars=true");
		assertEquals("s", read("backup/GENERIC/userdata/extlib/support/s.jar"));
		// The support folder stays in place but empty.
		assertEquals(0, dir.resolve("sahi/userdata/extlib/support").toFile().list().length);
	}

	@Test
	void handsOverToTheBundlesUpdater() throws Exception {
		installed();
		// The script writes the arguments it receives to args.txt beside itself.
		write("updates/GENERIC/updates/sahi_updater/sahi_updater.sh",
				"#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.txt\"\n");
		write("updates/GENERIC/config/a.txt", "new");
		// With the updater script present the program hands over: the updater folder moves into
		// sahi/updates and a.txt is not applied by this run. The check uses endsWith because only
		// the trailing arguments are fixed: install path, updates, backup, false, userdata path,
		// dbFileName, modes, the proxy flag, stopSahiURL, whether the OS is a Mac, then two false
		// values.
		run("dbFileName=db", "stopSahiURL=none", "isRunningFromProxy=true");
		assertFalse(exists("updates/GENERIC/updates/sahi_updater"));
		assertFalse(exists("sahi/config/a.txt"));
		String args = read("sahi/updates/sahi_updater/args.txt").trim();
		assertTrue(args.endsWith("sahi/ updates backup false " + dir.resolve("sahi/userdata")
				+ " db GENERIC/pro true none " + System.getProperty("os.name").toLowerCase().contains("mac")
				+ " false false"), args);
	}

	@Test
	void cleansUpAfterUpdateFromVersion912() throws Exception {
		write("sahi/config/version.txt", "Sahi\n9.1.2\n");
		write("sahi/userdata/config/email_template.xsl", "changed by the user");
		write("sahi/config/userdata_template/email_template.xsl", "template");
		write("sahi/userdata/browser/ff/prefs.js", "prefs");
		write("sahi/config/addon_version_info.properties", "addon");
		write("backup/updates/u.txt", "u");
		write("updates/GENERIC/config/a.txt", "new");
		// An update from 9.1.2 keeps the user's edited template but backs up the template copy,
		// moves the ff browser folder and backup/updates into backup/GENERIC, and removes
		// addon_version_info.properties.
		run();
		assertEquals("changed by the user", read("sahi/userdata/config/email_template.xsl"));
		assertFalse(exists("sahi/config/userdata_template/email_template.xsl"));
		assertEquals("template", read("backup/GENERIC/config/userdata_template/email_template.xsl"));
		assertFalse(exists("sahi/userdata/browser/ff"));
		assertEquals("prefs", read("backup/GENERIC/userdata/browser/ff/prefs.js"));
		assertFalse(exists("sahi/config/addon_version_info.properties"));
		assertEquals("u", read("backup/GENERIC/updates/u.txt"));
		assertFalse(exists("backup/updates"));
	}

	@Test
	void stopsTheServerBeforeChangingFiles() throws Exception {
		installed();
		write("sahi/config/a.txt", "old");
		write("updates/GENERIC/config/a.txt", "new");
		// The handler runs on a server thread, so its value is handed back through an
		// AtomicReference.
		AtomicReference<String> seen = new AtomicReference<>();
		// Port 0 lets the system choose a free port, which is read back at 507.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stop", exchange -> {
			// Recording the file's content when the stop request arrives proves files change only
			// after the server is told to stop; "old" at 511 checks this.
			seen.set(read("sahi/config/a.txt"));
			// Length -1 means a reply with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			run("stopSahiURL=http://127.0.0.1:" + server.getAddress().getPort() + "/stop");
		} finally {
			// Stopping in finally frees the port even when run fails.
			server.stop(0);
		}
		assertEquals("old", seen.get());
		assertEquals("new", read("sahi/config/a.txt"));
	}

	@Test
	void rollsBackAnUpdate() throws Exception {
		installed();
		write("sahi/config/a.txt", "old");
		write("updates/GENERIC/config/a.txt", "new");
		write("updates/pro/lib/b.jar", "jar");
		run();
		// The first run's backup serves as the update source; b.jar, listed as new in
		// updates_info.txt, is removed and the backup folder is deleted.
		run("rollback=true", "updatesDir=backup", "backupDir=backup2");
		assertEquals("old", read("sahi/config/a.txt"));
		assertFalse(exists("sahi/lib/b.jar"));
		assertFalse(exists("backup"));
	}

	@Test
	void rollbackWithoutModeFoldersCopiesTheWholeFolder() throws Exception {
		installed();
		write("sahi/config/a.txt", "new");
		write("old/config/a.txt", "old");
		// The old folder has no mode folders, so its whole tree is copied over the installed
		// folder.
		run("rollback=true", "updatesDir=old");
		assertEquals("old", read("sahi/config/a.txt"));
	}

	@Test
	void deletesSupportJarsOnlyWithTheirNames() throws Exception {
		for (String name : new String[] { "a.jar", "b.jar", "c.jar" }) {
			write("sahi/userdata/extlib/support/" + name, name);
		}
		run("deleteSupportjars=true", "isSupport=true");
		// Without filesToDelete no support jar is removed; the second run removes only the jars it
		// names.
		assertTrue(exists("sahi/userdata/extlib/support/a.jar"));
		run("deleteSupportjars=true", "isSupport=true", "filesToDelete=a.jar,b.jar");
		assertFalse(exists("sahi/userdata/extlib/support/a.jar") || exists("sahi/userdata/extlib/support/b.jar"));
		assertTrue(exists("sahi/userdata/extlib/support/c.jar"));
	}

	@Test
	void versionFileWithoutVersionLineStopsTheUpdate() throws Exception {
		write("sahi/config/version.txt", "Sahi");
		write("updates/GENERIC/config/a.txt", "new");
		run();
		assertFalse(exists("sahi/config/a.txt"));
		assertTrue(exists("updates"));
	}

	@Test
	void deleteDirectoryRemovesTreeAndReportsMissingFolder() throws Exception {
		write("tree/sub/a.txt", "a");
		ApplyUpdates updater = new ApplyUpdates();
		// The method reports true after removing a tree and false when the folder is already gone.
		assertTrue(updater.deleteDirectory(dir.resolve("tree").toFile()));
		assertFalse(exists("tree"));
		assertFalse(updater.deleteDirectory(dir.resolve("tree").toFile()));
	}
}
