/*
 * Applies a downloaded update to an installation directory, or rolls one back, using only settings
 * passed as system properties to main. On update, each mode folder under the updates directory is
 * copied over the install directory. Each existing file is backed up into a matching folder under
 * the backup directory before it is overwritten or edited, and each newly created file is recorded
 * in filesToDel. That list is then written to GENERIC/updates_info.txt in the backup directory, so
 * a later rollback, which passes that backup directory as the updates directory, can delete those
 * files before copying the saved ones back. The static sets and flag make each backup happen at
 * most once per JVM run. USERDATA must be set by initializeUserdata before any path that uses it
 * is built.
 */
package net.sf.torlevia.installer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApplyUpdates{
	/**
	 * Paths of files that did not exist before this update and were created by copyFile, made
	 * relative to the install directory by addFileToDelList; modifyTextFile(String) writes them
	 * out for rollback.
	 */
	List<String> filesToDel = new ArrayList<String>();
	private static final Logger logger = Logger.getLogger(ApplyUpdates.class.getName());
	/**
	 * Backup paths already written, so a destination touched by several modes keeps its pre-update
	 * copy from the first write. It also holds source paths of browser_types.xml files already
	 * patched, so their flag edits run once. Static, so it lasts for the whole JVM run.
	 */
	private static HashSet<String> backupFileSet = new HashSet<String>();
	/**
	 * Config files already backed up by the config-updater steps; filled by
	 * isConfigFileBackupDone.
	 */
	private static HashSet<String> configFileSet = new HashSet<String>();
	/**
	 * Set by the first backupDBFile call, so the database file is copied at most once per run.
	 */
	private static boolean dbFileBackupFlag = false;
	private static final String GENERIC_FOLDER = "GENERIC";
	/**
	 * Name of the user data folder; initializeUserdata replaces the default with the last
	 * component of the userdataDir property when that differs from "userdata".
	 */
	private static String USERDATA = "userdata";
	private static final String USERDATADEFAULT = "userdata";

	/**
	 * Every input comes from a system property. Boolean.parseBoolean gives false for a missing
	 * property, so the default is a full update, not a rollback or jar deletion. Any exception
	 * escaping a step is printed and ends the run.
	 */
	public static void main(String[] args) {
		try {
			ApplyUpdates objSelf = new ApplyUpdates();
			boolean deleteSupportjars = Boolean.parseBoolean(System.getProperty("deleteSupportjars"));
			boolean isSupport = Boolean.parseBoolean(System.getProperty("isSupport"));
			String userdata = System.getProperty("userdataDir");
			String filesToDelete = System.getProperty("filesToDelete");
			// Must run before any step below builds a path from USERDATA. A missing userdataDir
			// makes new File(null) throw inside initializeUserdata, where it is only logged.
			initializeUserdata(userdata);
			if (deleteSupportjars) {
				// With deleteSupportjars set, only the named jars are removed; no copying, backup
				// or server stop takes place.
				deleteSupportJars(isSupport, userdata, filesToDelete);
			} else {
				File sahi = new File(System.getProperty("sahiDir"));
				File updatesFile = new File(System.getProperty("updatesDir"));
				File backup = new File(System.getProperty("backupDir"));
				boolean rollback = Boolean.parseBoolean(System.getProperty("rollback"));
				File userdataFile = new File(userdata);
				String dbFileName = System.getProperty("dbFileName");
				String stopSahiURL = System.getProperty("stopSahiURL");
				String sahiDir = sahi.getAbsolutePath();
				String availableModes = System.getProperty("availableModes");
				// availableModes is a slash-separated list of mode folder names under the updates
				// directory, e.g. "GENERIC/pro" gives ["GENERIC", "pro"]; a missing property makes
				// split throw and main stop.
				String[] availableModesList = availableModes.split("/");
				String path = Utils.concatPaths(sahi.getPath(), "config", "version.txt");
				// The installed version is the trimmed second line of config/version.txt, so that
				// file needs at least two lines; deleteEmailTemplate uses it.
				String sahiInitialVersion = new String(Utils.readFile(path)).split("\n")[1].trim();
				// The running server is asked to stop before any file is replaced; a failed
				// request is ignored.
				objSelf.stopSahi(stopSahiURL);
				if (rollback) {
					// In rollback the updatesDir property names a backup folder, so its
					// GENERIC/updates_info.txt lists the files the update added; those are deleted
					// first, then the saved copies are copied back.
					objSelf.deleteRollbackFiles(sahi.getPath(), updatesFile.getPath());
					if (availableModesList != null && availableModesList.length >= 1) {
						String tempPatchPath = null;
						// Stays true when none of the mode folders exist; the whole updates
						// directory is then copied as one tree.
						boolean oldVersionFlag = true;
						for (int i = 0; i < availableModesList.length; i++) {
							tempPatchPath = Utils.concatPaths(updatesFile.getAbsolutePath(), availableModesList[i]);
							File tempPatch = new File(tempPatchPath);
							if (tempPatch.exists()) {
								oldVersionFlag = false;
								objSelf.copyFileOrFolder(tempPatch, sahi, backup, rollback, userdataFile, dbFileName, sahiDir);
							}
						}
						if (oldVersionFlag) {
							objSelf.copyFileOrFolder(updatesFile, sahi, backup, rollback, userdataFile, dbFileName, sahiDir);
						}
					} else {
						logger.info("No modes matches");
					}

				} else {
					String tempPatchPath = null;
					String tempBackupPath = null;
					Boolean moveSupportJars = Boolean.parseBoolean(System.getProperty("moveSupportJars"));
					Boolean isRunningFromProxy = Boolean.parseBoolean(System.getProperty("isRunningFromProxy"));
					if (availableModesList != null && availableModesList.length >= 1) {
						// contains is a substring test on the whole mode string, not a comparison
						// with each list entry.
						if (availableModes.contains(GENERIC_FOLDER)) {
							if (!(USERDATA.equals(USERDATADEFAULT))) {
								// Renames the update's GENERIC/userdata folder to the custom name
								// so its files land in the user's real data folder.
								renameUserDataFolder(updatesFile.getPath());
							}
							// When the update carries updater files, this launches an external
							// script and the JVM exits, so the remaining steps of main do not run
							// in that case.
							objSelf.installUpdaterFiles(sahiDir, updatesFile.getPath(), backup.getPath(),
									userdataFile.getPath(), dbFileName, availableModes, isRunningFromProxy,
									stopSahiURL, moveSupportJars);
						}
						if (moveSupportJars != null && moveSupportJars) {
							objSelf.moveSupportPatch(sahi, backup, rollback, userdataFile);
						}
						// Each mode backs up into its own backup/<mode> folder, matching the
						// folder layout that a rollback copies back.
						for (int i = 0; i < availableModesList.length; i++) {
							tempPatchPath = Utils.concatPaths(updatesFile.getAbsolutePath(), availableModesList[i]);
							File tempPatch = new File(tempPatchPath);
							if (tempPatch.exists()) {
								tempBackupPath = Utils.concatPaths(backup.getAbsolutePath(), availableModesList[i]);
								File tempBackup = new File(tempBackupPath);
								objSelf.copyFileOrFolder(tempPatch, sahi, tempBackup, rollback, userdataFile, dbFileName,
										sahiDir);
							}
						}
					} else {
						logger.info("No modes matches");
					}
					// Removes the files listed in the install directory's
					// <USERDATA>/temp/delete_files_temp.txt, copying each into backup/GENERIC
					// first.
					objSelf.deleteRedundantFiles(sahi.getPath(), Utils.concatPaths(backup.getAbsolutePath(), GENERIC_FOLDER));
					// These steps come after all copying, so filesToDel is complete when
					// modifyTextFile writes backup/GENERIC/updates_info.txt.
					objSelf.moveUpdatesFileToGeneric(sahi, backup);
					objSelf.modifyTextFile(backup.getPath());
					objSelf.deleteAddonVersionFiles(sahi.getPath());
					objSelf.deleteEmailTemplate(sahiInitialVersion, userdata, backup.getPath(), sahi.getPath());
				}
				// Config-file instructions are applied on update and rollback alike; the
				// instruction file is looked for under updates/GENERIC.
				objSelf.handleConfigFileOperation(sahiDir, backup.getPath(),
						Utils.concatPaths(updatesFile.getAbsolutePath(), GENERIC_FOLDER), userdata, availableModesList);
				// On update the downloaded zip is removed; in both cases the whole updates
				// directory is deleted.
				objSelf.deleteDownloadedFiles(userdataFile, updatesFile, rollback);
				objSelf.deleteProfiles(sahi.getPath(), userdata, backup.getPath(), "ff");
				objSelf.deleteProfiles(sahi.getPath(), userdata, backup.getPath(), "brave");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for one source tree or file. The backup passed here is also handed down
	 * unchanged as mainBackup, which backupDBFile uses as the root for the database copy. The
	 * backup parent is created only on update, because rollback makes no backups.
	 */
	public void copyFileOrFolder(File source, File dest, File backup, boolean rollback, File userdata, 
			String dbFileName, String sahiDir) throws IOException {
				if(source.isDirectory()) {
					copyFolder(source, dest, backup, rollback, userdata, dbFileName, backup, sahiDir);
				} else {
					ensureParentFolder(dest);
					if(!rollback) {
						ensureParentFolder(backup);
					}
					copyFile(source, dest, backup, rollback, userdata, dbFileName, backup, sahiDir);
				}
	}
	
	/**
	 * Walks source recursively and mirrors each relative path into both dest and backup, e.g.
	 * source/config/a.txt goes to dest/config/a.txt with its backup at backup/config/a.txt.
	 * listFiles returns null when the folder cannot be read, and then nothing below it is copied.
	 */
	private void copyFolder(File source, File dest, File backup, boolean rollback, File userdata, 
			String dbFileName, File mainBackup, String sahiDir) throws IOException {
		if(!dest.exists()) {
			dest.mkdirs();
		}
		// Backup folders are created only on update.
		if(!backup.exists() && !rollback) {
			backup.mkdirs();
		}
        File[] contents = source.listFiles();
        String fileName = null;
        File newFile = null;
        File backupFile = null;
        if (contents != null) {
            for (File f : contents) {
            	fileName = f.getName();
                newFile = new File(Utils.concatPaths(dest.getAbsolutePath(), fileName));
                backupFile = new File(Utils.concatPaths(backup.getAbsolutePath(), fileName));
                if (f.isDirectory()) {
                    copyFolder(f, newFile, backupFile, rollback, userdata, dbFileName, mainBackup, sahiDir);
                } else {
                    copyFile(f, newFile, backupFile, rollback, userdata, dbFileName, mainBackup, sahiDir);
                }
            }
        }
	}
	
	/**
	 * Handles one file. On update an existing destination is backed up, then either replaced or,
	 * for a few named files, edited in place. A missing destination is copied and recorded for
	 * rollback. In rollback, files are simply copied back.
	 */
	private void copyFile(File source, File dest, File backup, boolean rollback, File userdata, String dbFileName,
			File mainBackup, String sahiDir) throws IOException {
		try {
			if (dest.exists() && !rollback) {
				// Any file whose name contains ".sql" triggers the one-time copy of the database
				// named by dbFileName; the .sql file itself is not what gets copied.
				if(source.getName().toLowerCase().contains(".sql") && !rollback 
						&& dbFileName != null && !dbFileName.trim().isEmpty()) {
					backupDBFile(dest, mainBackup, userdata, dbFileName);
				}
				// Keyed by backup path, so the first write wins and later modes cannot replace the
				// saved pre-update file.
				if (!backupFileSet.contains(backup.getPath())) {
					FileUtils.copyFile(dest, backup);
					backupFileSet.add(backup.getPath());
				}
				// These named files are not overwritten: the user's existing copy is edited in
				// place, so local changes survive. Matching lines are removed here; the next
				// branches append pattern lines that are missing.
				if (source.toString().contains("passthrough_ws_ssh_domains.txt")) {
					modifyTextFile(dest, ".*googleapis[.]com.*", "");
				} else if(source.toString().contains("exclude_inject.txt")) {
					addToTextFile(dest, ".*gstatic[.]com/recaptcha/.*/recaptcha.*[.]js");
				} else if (source.toString().contains("browser_types.xml")) {
			        // The early return when this source was already handled also skips the .sh
			        // permission step, which does not apply to this XML file anyway.
			        if (backupFileSet.contains(source.toString())) {
			        	return;
			        }
			        backupFileSet.add(source.toString());
				    	// Each flag is first stripped, then the full set is inserted after the two
				    	// anchor strings, so flags already present are not repeated.
				    	modifyTextFile(dest,"--disable-component-update","");
				    	modifyTextFile(dest,"--disable-background-networking","");
				    	modifyTextFile(dest,"--disable-renderer-backgrounding","");
				    	modifyTextFile(dest,"--disable-backgrounding-occluded-windows","");
				    	modifyTextFile(dest,"--enable-npapi --incognito","--enable-npapi --incognito --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				    	modifyTextFile(dest,"inprivate","inprivate --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				} else if(source.toString().contains("donot_download_urls.txt")) {
					addToTextFile(dest,".*threatListUpdates.*");
			    	addToTextFile(dest,".*chrome-variations\\/seed.*");
			    	addToTextFile(dest,".*edgedl.*");
			    	addToTextFile(dest,".*openh264[.]org.*");
				} else if(source.toString().contains(USERDATA) && (source.toString().contains("android_devices.xml") || source.toString().contains("ios_devices.xml"))) {
					if(!dest.exists()) {
						FileUtils.copyFile(source, dest);
					}
				} else {
					FileUtils.copyFile(source, dest);
				}
			}
			// Runs whenever dest exists, after the update block above. In rollback only the last
			// two branches can apply, so a saved file is copied over dest unless it is a device
			// list in the user data folder.
			if (dest.exists()) {
				if (!rollback && source.toString().contains("passthrough_ws_ssh_domains.txt")) {
					modifyTextFile(dest, ".*googleapis[.]com.*", "");
				} else if(!rollback && source.toString().contains("exclude_inject.txt")) {
					addToTextFile(dest, ".*gstatic[.]com/recaptcha/.*/recaptcha.*[.]js");
				} else if (!rollback && source.toString().contains("browser_types.xml")) {
			        if (backupFileSet.contains(source.toString())) {
			        	return;
			        }
			        backupFileSet.add(source.toString());
				    	modifyTextFile(dest,"--disable-component-update","");
				    	modifyTextFile(dest,"--disable-background-networking","");
				    	modifyTextFile(dest,"--disable-backgrounding-occluded-windows","");
				    	modifyTextFile(dest,"--enable-npapi --incognito","--enable-npapi --incognito --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				    	modifyTextFile(dest,"inprivate","inprivate --disable-background-networking --disable-component-update --disable-renderer-backgrounding --disable-backgrounding-occluded-windows");
				} else if(!rollback && source.toString().contains("donot_download_urls.txt")) {
					addToTextFile(dest,".*threatListUpdates.*");
			    	addToTextFile(dest,".*chrome-variations\\/seed.*");
			    	addToTextFile(dest,".*edgedl.*");
			    	addToTextFile(dest,".*openh264[.]org.*");
				} else if(source.toString().contains(USERDATA) && (source.toString().contains("android_devices.xml") || source.toString().contains("ios_devices.xml"))) {
					if(!dest.exists()) {
						FileUtils.copyFile(source, dest);
					}
				} else {
					FileUtils.copyFile(source, dest);
				}
			} else {
				// A file that did not exist before the update is recorded so a rollback can delete
				// it.
				if(!rollback) {
					addFileToDelList(dest.getPath(), sahiDir);
				}
				if(source.getName().toLowerCase().contains(".sql") && !rollback 
						&& dbFileName != null && !dbFileName.trim().isEmpty()) {
					backupDBFile(dest, mainBackup, userdata, dbFileName);
				}
				FileUtils.copyFile(source, dest);
			}
			// Shell scripts get rwxr-xr-x on both source and destination.
			if(source != null && source.getName().toLowerCase().endsWith(".sh")) {
				setPermissions(source, dest);
			}
		} catch (Exception e) {
			// A failure on one file is printed and swallowed, so the folder walk goes on with the
			// next file.
			e.printStackTrace();
		}
	}

	private void ensureParentFolder(File file) {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}
	
	/**
	 * Deletes children depth-first and ignores their individual results; the return value is only
	 * whether the directory itself was removed, so it is false if anything was left inside.
	 */
	public boolean deleteDirectory(final File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}
	
	/**
	 * Copies userdata/extlib/support into backup/GENERIC/<USERDATA>/extlib/support, then empties
	 * the source folder but keeps the folder itself. The backup is taken before deletion so the
	 * jars can be restored from GENERIC. Failures are only logged.
	 */
	private void moveSupportPatch(File sahi, File backup, boolean rollback, File userdata) {
		try {
		String sahiFilePath =  Utils.concatPaths(userdata.getPath(),"extlib","support");
		if(!backup.exists()) {
			backup.mkdirs();
		}
		backup = new File(Utils.concatPaths(backup.getAbsolutePath(), GENERIC_FOLDER));
		if(!backup.exists()) {
			backup.mkdirs();
		}
		backup = new File(Utils.concatPaths(backup.getAbsolutePath(), USERDATA));
		if(!backup.exists()) {
			backup.mkdirs();
		}
		backup = new File(Utils.concatPaths(backup.getAbsolutePath(), "extlib"));
		if(!backup.exists()) {
			backup.mkdirs();
		}
		backup = new File(Utils.concatPaths(backup.getAbsolutePath(), "support"));
		if(!backup.exists()) {
			backup.mkdirs();
		}
		File sahiFile = new File(sahiFilePath);
		if(sahiFile.exists()) {
			FileUtils.copyDir(sahiFile, backup);
			File[] files = sahiFile.listFiles();
			if(files != null) {
				for (File f : files) {
						if (f.exists() && f.isDirectory()) {
							Utils.deleteDir(f);
						} else if (f.exists() && f.isFile()) {
							Utils.deleteFile(f.getPath());
						}
					}
			}
		}
		} catch(Exception e) {
			logger.info("Exception in copying supportpatch :"+e.getMessage());
		}
		
	}
	
	/**
	 * Copies the database file named by dbFileName to <backup>/<user data folder
	 * name>/database/<its name>. The flag is set before the copy, so a failed copy is not retried
	 * in this run; a missing database file is skipped.
	 */
	private void backupDBFile(File sahi, File backup, File userdata, String dbFileName) {
		try {
			if(!dbFileBackupFlag) {
				dbFileBackupFlag = true;
				String backupPath = Utils.concatPaths(backup.getPath(), userdata.getName(), "database");
				File dbFile = new File(dbFileName);
				String backupFilePath = backupPath + File.separator + dbFile.getName();
				File backupFile = new File(backupFilePath);
				File backupDir = new File(backupPath);
				if(dbFile.exists()) {
					if(!backupDir.exists()) {
						backupDir.mkdirs();
					}
					FileUtils.copyFile(dbFile, backupFile);
				}
			}
		} catch(Exception e) {
			logger.info("Exception in copying dbFile :"+e.getMessage());
		}
	}
	
	/**
	 * Reads <backupPath>/GENERIC/updates_info.txt, whose content is "filesToDelete=a, b", and
	 * takes the text after the first "=". It deletes those files relative to the install directory
	 * without backing them up, then removes the info file so the list is not applied again.
	 */
	private void deleteRollbackFiles(String sahiPath, String backupPath) {
		try {
			if (Utils.isBlankOrNull(backupPath, true)) {
				return;
			}
			String infoFilePath = Utils.concatPaths(backupPath, GENERIC_FOLDER, "updates_info.txt");
			File file = new File(infoFilePath);
			if (!file.exists()) {
				return;
			}
			byte[] fileData = Utils.readCachedFile(infoFilePath);
			if (fileData == null || fileData.length < 1) {
				return;
			}
			String filesToDelete = new String(fileData).split("=")[1].trim();
			deleteFiles(sahiPath, filesToDelete, false, null);
			Utils.deleteFile(infoFilePath);
		} catch (Exception e) {
			logger.info("Failed to delete files while rollback");
		}

	}

	/**
	 * Same "key=list" format as the rollback list, but each listed file is copied into backupDir
	 * before deletion. Without the list file nothing happens.
	 */
	private void deleteRedundantFiles(String sahiPath, String backupDir) {
		String infoFilePath = null;
		if (!Utils.isBlankOrNull(sahiPath, true)) {
			infoFilePath = Utils.concatPaths(sahiPath, USERDATA);
			infoFilePath = Utils.concatPaths(infoFilePath, "temp", "delete_files_temp.txt");
			File file = new File(infoFilePath);
			if (file.exists()) {
				try {
					String filesToDelete = new String(Utils.readCachedFile(infoFilePath)).split("=")[1].trim();
					deleteFiles(sahiPath, filesToDelete, true, backupDir);
					Utils.deleteFile(infoFilePath);
				} catch (Exception e) {
					logger.info("Failed to delete files while rollback");
				}

			}

		}
	}

	/**
	 * Each comma-separated entry is trimmed and appended to sahiPath, e.g. " config/a.txt" becomes
	 * sahiPath + separator + "config/a.txt". Missing files are skipped, failed deletions are
	 * logged, and an exception on one entry does not stop the rest. A null list does nothing.
	 */
	private void deleteFiles(String sahiPath, String filesToDelete, boolean backupRequired, String backupDir) {
		if (filesToDelete != null) {
			String[] list = filesToDelete.split(",");
			String tempFile = null;
			String tempBkpFile = null;
			File f = null;
			for (String s : list) {
				try {
					tempFile = sahiPath + File.separator + s.trim();
					f = new File(tempFile);
					if (f.exists()) {
						if (backupRequired) {
							tempBkpFile = backupDir + File.separator + s.trim();
							FileUtils.copyFile(tempFile, tempBkpFile);
						}
						boolean fileDeleted = Utils.deleteFile(tempFile);
						if (!fileDeleted) {
							logger.info("Failed to delete file " + s);
						}
					}
				} catch (Exception e) {
					logger.info("Failed to perform delete operation on file " + s);
				}
			}
		}
	}
	
	/**
	 * String.replace removes every occurrence of sahiDir, then leading slashes are cut, e.g.
	 * "/opt/app/lib/x.jar" with sahiDir "/opt/app" becomes "lib/x.jar". Paths outside sahiDir stay
	 * as given. The delete-list file itself is never recorded, and errors are ignored.
	 */
	private void addFileToDelList(String path, String sahiDir) {
		try {
			if(path != null && sahiDir != null) {
				if(path.contains(sahiDir)) {
					path = path.replace(sahiDir, "");
					while(path != null && (path.startsWith("\\") || path.startsWith("/"))) {
						path = path.substring(1);
					}
				}
				if(filesToDel != null && path != null && !path.contains("delete_files_temp.txt")) {
					filesToDel.add(path);
				}
			}
		} catch(Exception e) {}
	}
	
	/**
	 * Writes "filesToDelete=" plus the list to <path>/GENERIC/updates_info.txt, e.g. [lib/x.jar,
	 * config/y.txt] becomes "filesToDelete=lib/x.jar, config/y.txt" once the brackets are
	 * stripped. The folder and file are created even when the list is empty.
	 */
	private void modifyTextFile(String path) {
		try {
			if(path != null && !path.isEmpty()) {
				String infoFilePath = Utils.concatPaths(path, GENERIC_FOLDER);
				Utils.createDirectory(infoFilePath);
				infoFilePath = Utils.concatPaths(infoFilePath, "updates_info.txt");
				Utils.createNewFile(infoFilePath);
				File file = new File(infoFilePath);
				if( file.exists() && filesToDel != null && !filesToDel.isEmpty()) {
					String fileDeleteList = "filesToDelete="+ filesToDel.toString().replaceAll("[\\[\\]]", "");
					Utils.writeFile(fileDeleteList, infoFilePath, true);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The downloaded archive is kept on rollback; the updates directory is removed in both cases.
	 */
	private void deleteDownloadedFiles(File userdataDir, File updatesFile, boolean rollback) {
		if (!rollback) {
			String tempPath = Utils.concatPaths(userdataDir.getPath(), "temp");
			String downloadFilePath = Utils.concatPaths(tempPath, "download", "sahi_update.zip");
			Utils.deleteFile(downloadFilePath);
		} 
		Utils.deleteDir(updatesFile);
	}

	/**
	 * Deletes comma-separated names from <userdata>/extlib, or from extlib/support when isSupport
	 * is set. Names are used untrimmed, so the list must not have spaces after its commas.
	 */
	private static void deleteSupportJars(boolean isSupport, String userdata, String filesToDelete) {
		if (userdata == null || filesToDelete == null) {
			logger.info("userdata and filesToDelete are mandatory parameters and can't be null");
			return;
		}
		String folderpath = Utils.concatPaths(userdata, "extlib");
		if (isSupport) {
			folderpath = Utils.concatPaths(folderpath, "support");
		}
		String[] files = filesToDelete.split(",");
		for (String file : files) {
			String filepath = Utils.concatPaths(folderpath, file);
			Utils.deleteFile(filepath);
		}
	}

	/**
	 * Opening the stream is the whole request and the response is ignored. Any failure, such as a
	 * server that is already stopped or a missing URL, is swallowed so the update goes on.
	 */
	private void stopSahi(String stopSahiURL) {
		try {
			URL url = new URL(stopSahiURL);
			InputStream s = url.openStream();
			s.close();
		} catch (Exception e) {		}
	}
	
	/**
	 * Sets rwxr-xr-x. On file systems without POSIX attributes the call throws, and that is
	 * ignored.
	 */
	private void setPermissions(File source, File dest) {
		try{
			Set<PosixFilePermission> perms = new HashSet<>();
			perms.add(PosixFilePermission.OWNER_WRITE);
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_EXECUTE);
			perms.add(PosixFilePermission.GROUP_READ);
			perms.add(PosixFilePermission.GROUP_EXECUTE);
			perms.add(PosixFilePermission.OTHERS_READ);
			perms.add(PosixFilePermission.OTHERS_EXECUTE);
			Files.setPosixFilePermissions(source.toPath(), perms);
			Files.setPosixFilePermissions(dest.toPath(), perms);
		} catch(Exception e) {			
		}
}
	
	/**
	 * Runs only when updates/GENERIC/updates/<updater folder> exists. It copies that folder into
	 * the install directory with backups under backup/GENERIC, then deletes it from the updates
	 * tree so it is not copied again, and launches the updater script.
	 */
	private void installUpdaterFiles(String sahiDir, String updatesDir, String backupDir, String userdataDir,
			String dbFileName, String availableModes, boolean isRunningFromProxy, String stopServerURL,
			boolean moveSupportJars) {
		try {
			String folderpath = File.separator + "updates" + File.separator + "sahi_updater";
			String updatesFolder = updatesDir + File.separator + GENERIC_FOLDER + folderpath;
			File updates = new File(updatesFolder);
			if (updates.exists()) {
				String sahiFolder = sahiDir + folderpath;
				String backupFolder = backupDir + File.separator + GENERIC_FOLDER + folderpath;
				Utils.createDirectory(sahiFolder);
				Utils.createDirectory(backupFolder);
				copyFileOrFolder(new File(updatesFolder), new File(sahiFolder), new File(backupFolder),
						 false, new File(userdataDir), dbFileName, sahiDir);
				Utils.deleteDir(updates);
				installUpdates(sahiDir, updatesDir, backupDir, userdataDir, dbFileName, availableModes,
						isRunningFromProxy, stopServerURL, moveSupportJars);
			}
		} catch (Exception e) {
			logger.info("Failed to copy updater files");
		}
	}
	

	/**
	 * The argument order is a positional contract with the script. Rollback is always passed as
	 * "false". On Windows, blank dbFileName and availableModes become a single space so later
	 * arguments keep their positions. A trailing separator is added to the install path. Off
	 * Windows, backslashes in backupDir become slashes and the Mac flag is passed as well.
	 */
	private void installUpdates(String sahiDir, String updatesDir, String backupDir, String userdataDir,
			String dbFileName, String availableModes, boolean isRunningFromProxy, String stopServerURL, boolean moveSupportJars) {
		try {
			boolean isRollback = false;
			String directorypath = Utils.concatPaths(sahiDir, "updates", "sahi_updater");
			sahiDir = sahiDir+ File.separator;
			if (Utils.isWindows()) {
				directorypath = Utils.concatPaths(directorypath, "sahi_updater.bat");
				dbFileName = Utils.isBlankOrNull(dbFileName) ? " " : dbFileName;
				availableModes = Utils.isBlankOrNull(availableModes) ? " " : availableModes;
				// "cmd /c start" opens the batch file through the Windows start command instead of
				// running it in this process's console.
				String[] command = { "cmd", "/c", "start", directorypath,sahiDir, updatesDir, backupDir, String.valueOf(isRollback), 
						userdataDir, dbFileName, availableModes, String.valueOf(isRunningFromProxy), stopServerURL, String.valueOf(moveSupportJars), "false" };
				Utils.executeCommand(command);
			} else {
				directorypath = Utils.concatPaths(directorypath, "sahi_updater.sh");
				backupDir = backupDir.replace("\\", "/");
				String[] command = { directorypath, sahiDir, updatesDir, backupDir, String.valueOf(isRollback), userdataDir, dbFileName,
						availableModes, String.valueOf(isRunningFromProxy), stopServerURL, String.valueOf(Utils.isMac()), String.valueOf(moveSupportJars), "false"};
				Utils.executeCommand(command);
			}
			// Waits 20 seconds, then ends the JVM with status 0. An interrupt during the wait
			// restores the interrupt flag and returns, skipping the exit, so main carries on.
			Thread.sleep(20000);
			System.exit(0);
		} catch(InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			logger.info("Failed to install updates");
		}
	}

	/**
	 * Reads <updatesDir>/<USERDATA>/temp/config_updater.txt, where updatesDir is already
	 * updates/GENERIC, and applies it one line at a time. Backups go under backup/GENERIC. The
	 * file is deleted afterwards so the instructions run once; without it nothing happens.
	 */
	private void handleConfigFileOperation(String sahiDir, String backupDir, String updatesDir, String userdata, String[] availableModesList) {
		try {
			String userdataDir = Utils.concatPaths(updatesDir, USERDATA);
			String configUpdaterFilePath =  configUpdaterFilePath(userdataDir);
			if(Utils.isBlankOrNull(configUpdaterFilePath)) {
				return;
			}
			backupDir = Utils.concatPaths(backupDir,GENERIC_FOLDER);
			Utils.createDirectory(backupDir);
			String data = Utils.readFileAsString(configUpdaterFilePath);
			if(!Utils.isBlankOrNull(data)) {
				String[] dataArr = data.split("\n");
				for (String s : dataArr) {
					updateConfigFiles(sahiDir, s, backupDir, userdata, availableModesList);
				}
			}
			Utils.deleteFile(configUpdaterFilePath);
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

	/**
	 * A line holds fields split by the delimiter token: [0] path relative to the install
	 * directory, [1] system list, [2] mode restriction, [3] operation, then the operands. A line
	 * with too few fields throws, and only that line is skipped.
	 */
	private void updateConfigFiles(String sahiDir, String data, String backupDir, String userdata, String[] availableModesList) {
		try {
			if (Utils.isBlankOrNull(data)) {
				return;
			}
			String[] arr = data.split("__SAHIDELIMITER__");
			String fileName = arr[0];
			if(!Utils.isBlankOrNull(fileName) && fileName.contains("userdata")) {
				if(!USERDATADEFAULT.equals(USERDATA)) {
					// The default userdata name in the path is swapped for the custom name, where
					// renameUserDataFolder put the update's userdata files.
					fileName=fileName.replaceFirst(USERDATADEFAULT, USERDATA);
				}
			}
			String systemConfig = arr[1];
			String addonRestriction = arr[2];
			File file = new File(sahiDir + File.separator + fileName);
			String backupFile = Utils.concatPaths(backupDir,fileName);
			// The line applies only if its system list contains the current system, e.g.
			// "win_64,linux" matches 64-bit Windows and Linux.
			if (!checkConfigFileCondition(systemConfig)) {
				return;
			}
			// An empty restriction applies everywhere; otherwise it must equal one of the mode
			// names.
			if (!(Utils.isBlankOrNull(addonRestriction) || Arrays.asList(availableModesList).contains(addonRestriction))) {
				return;
			} else {
				String operation = arr[3];
				String filepath = file.getPath();
				// Browser edits go to the browser_types.xml under the userdata property's folder,
				// not the install path, and no backup is taken. Fields [4] to [7] are browser
				// name, tag, input and, for modify, replacement.
				if (filepath.endsWith("browser_types.xml")) {
					String browserName = arr[4];
					if (!Utils.isBlankOrNull(browserName)) {
						String browserXmlFile = getBrowserXmlFile(userdata);
						browserName = browserName.toLowerCase();
						if (operation.equalsIgnoreCase("modify")) {
							updateBrowserXML(browserXmlFile, browserName, operation, arr[5], arr[6], arr[7]);
						} else {
							updateBrowserXML(browserXmlFile, browserName, operation, arr[5], arr[6], null);
						}
					}
				} else if (filepath.endsWith("properties")){
					String key = arr[4];
					String value = arr[5];
					modifyPropertyFile(filepath, key, value, backupFile);
				} else {
					// For other files "add" appends field [4] if missing and "modify" replaces
					// regex [4] with [5]; other operations do nothing.
					if (operation.equalsIgnoreCase("add")) {
						modifyTextFile(filepath, arr[4], backupFile);
					} else if (operation.equalsIgnoreCase("modify")) {
						modifyTextFile(filepath, arr[4], arr[5], backupFile);
					}
				}
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}

	/**
	 * Backs up the file on its first edit in this run, then applies the regex replacement through
	 * the File overload.
	 */
	private void modifyTextFile(String dest, String search, String replacement, String backupFile) {
		try {
			File file = new File(dest);
			if (file.exists()) {
				if (!isConfigFileBackupDone(dest)) {
					Utils.createNewFile(backupFile);
					FileUtils.copyFile(dest, backupFile);
				}
				modifyTextFile(file,search,replacement);
			}
		} catch (Exception e) {
			logger.info("Failed to update config file.");
		}
	}

	/**
	 * Appends the line only if the text does not already contain it, and backs up only in that
	 * case; the file is written back either way.
	 */
	private void modifyTextFile(String dest, String string, String backupFile) {
		try {
			File file = new File(dest);
			if (file.exists()) {
				String text = Utils.readFileAsString(dest);
				if (!(text.contains(string))) {
					if (!isConfigFileBackupDone(dest)) {
						Utils.createNewFile(backupFile);
						FileUtils.copyFile(dest, backupFile);
					}
					text = text + "\n" + string;
				}
				Utils.writeFile(text, dest, true);
			}
		} catch (Exception e) {
			logger.info("Failed to update config file.");
		}
	}

	/**
	 * Backs up on first touch, then sets the key through Utils.writePropertyKeyValue. A missing
	 * file is skipped.
	 */
	private void modifyPropertyFile(String dest, String key, String value, String backupFile) {
		try {
			File file = new File(dest);
			if (file.exists()) {
				if (!isConfigFileBackupDone(dest)) {
					Utils.createNewFile(backupFile);
					FileUtils.copyFile(dest, backupFile);
				}
				Utils.writePropertyKeyValue(dest, key, value, false);
			}
		} catch (Exception e) {
			logger.info("Failed to update property file.");
		}
	}

	/**
	 * Returns the instruction file path only if the file exists, otherwise null, which makes the
	 * caller return early.
	 */
	private String configUpdaterFilePath(String userdataDir) {
		try {
			String filepath = userdataDir + File.separator + "temp" + File.separator + "config_updater.txt";
			File file = new File(filepath);
			if(!file.exists()) {
				return null;
			} else {
				return filepath;
			}
		} catch(Exception e) {
			return null;
		}
	}
	/**
	 * search is a regex applied with replaceAll. It is skipped when a non-blank replacement is
	 * already in the text, which keeps re-runs from inserting twice: replacing "inprivate" with
	 * "inprivate --x" a second time would otherwise give "inprivate --x --x". A blank replacement,
	 * meaning removal, always runs.
	 */
	private void modifyTextFile(File dest, String search, String replacement) {
		try {
			if (dest.exists()) {
				String text = Utils.readFileAsString(dest);
				if (Utils.isBlankOrNull(replacement) || !text.contains(replacement)) {
					text = text.replaceAll(search, replacement);
					Utils.writeFile(text, dest.toString(), true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the line as literal text, not as a regex, then appends "\n" plus the line if it is
	 * missing; the file is rewritten even when nothing changed.
	 */
	private void addToTextFile(File dest, String string) {
		try {
			if (dest.exists()) {
				String text = Utils.readFileAsString(dest);
				if (!(text.contains(string))) {
					text = text + "\n" + string;
				}
				Utils.writeFile(text, dest.toString(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives "win_64" or "win_32" from the JVM data model on Windows, "linux", "mac", or null for
	 * anything else or on error.
	 */
	private String getSystemConfig() {
		try {
			String result = "";
			if (Utils.isWindows()) {
				result += "win_";
				if (System.getProperty("sun.arch.data.model").equals("64")) {
					return result += "64";
				} else if ((System.getProperty("sun.arch.data.model").equals("32"))) {
					return result += "32";
				} else {
					return null;
				}
			} else if (Utils.isLinux()) {
				return "linux";
			} else if (Utils.isMac()) {
				return "mac";
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.info("Failed to get system configuration");
			return null;
		}

	}

	/**
	 * Lower-cases the line's system list and checks that it contains the current value, so
	 * "WIN_32,mac" matches on 32-bit Windows.
	 */
	private boolean checkConfigFileCondition(String systemConfig) {
		systemConfig = systemConfig.toLowerCase();
		if (systemConfig.contains(getSystemConfig())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Edits each browserType whose trimmed name contains the browser name, ignoring case. "modify"
	 * regex-replaces input with replacement in the tag's text; any other operation appends input.
	 * If a match already contains the replacement, the method returns without writing the file, so
	 * earlier matches are not saved either. Otherwise the whole document is written back. Every
	 * path returns false.
	 */
	private boolean updateBrowserXML(String browserXmlFile, String browser, String operation, String node, String input, String replacement) {
		try {
			if (Utils.isBlankOrNull(browserXmlFile)) {
				return false;
			} else {
				File file = new File(browserXmlFile);
				if (file.exists()) {
					// external entities and DTDs are not resolved while parsing
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder parser = factory.newDocumentBuilder();
					Document document = parser.parse(file);
					Element root = document.getDocumentElement();
					NodeList childNodes = root.getElementsByTagName("browserType");
					for (int i = 0; i < childNodes.getLength(); i++) {
						Element el = (Element) childNodes.item(i);
						String name = getValueFromXMLNode("name", el);
						if (!Utils.isBlankOrNull(name) && name.toLowerCase().contains(browser.toLowerCase())) {
							String nodeValue = getValueFromXMLNode(node, el);
							if (operation.equalsIgnoreCase("modify")) {
								if (replacement == null || !nodeValue.contains(replacement)) {
									nodeValue = nodeValue.replaceAll(input, replacement);
								} else {
									return false;
								}
							} else {
								nodeValue = nodeValue + input;
							}
							// Sets the first text child of the first element with that tag inside
							// the matched browserType.
							el.getElementsByTagName(node).item(0).getFirstChild().setNodeValue(nodeValue);
						}
					}
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					DOMSource source = new DOMSource(document);
					StreamResult result = new StreamResult(new File(browserXmlFile));
					transformer.transform(source, result);
				}
				return false;
			}
		} catch (Exception e) {			
			return false;
		}
	}

	/**
	 * Removes line breaks and trims; a missing node gives null.
	 */
	private String getValueFromXMLNode(String name, Element xmlEl) {
		String value = XMLUtils.getTextFromXMLNode(name, xmlEl);
		return value == null ? value : Utils.removeLineBreaks(value).trim();
	}

	/**
	 * If backup has both GENERIC and updates folders, copies backup/updates into
	 * backup/GENERIC/updates and deletes the original. rollback=true there means no backups or
	 * delete-list entries are made, so the " " backup file and the null arguments are never used.
	 */
	private void moveUpdatesFileToGeneric(File sahi, File backup) {
		try {
			String backupDir = backup.getAbsolutePath();
			String genericDir = Utils.concatPaths(backupDir, GENERIC_FOLDER);
			String updatesDir = Utils.concatPaths(backupDir, "updates");
			File genericFile = new File(genericDir);
			File updatesFile = new File(updatesDir);
			if (genericFile.exists() && updatesFile.exists()) {
				String genericUpdate = Utils.concatPaths(genericDir, "updates");
				copyFileOrFolder(updatesFile, new File(genericUpdate),new File(" "),true, null, null, sahi.getAbsolutePath());
				Utils.deleteDir(updatesDir);
			}
		} catch (Exception e) {
			logger.info("Failed to move updates directory.");
		}

	}

	/**
	 * Test-and-set: the first call for a path records it and returns false, so only that call
	 * makes a backup.
	 */
	public boolean isConfigFileBackupDone(String file) {
		if (configFileSet.contains(file)) {
			return true;
		} else {
			configFileSet.add(file);
			return false;
		}
	}

    /**
     * Builds <userDataDir>/config/browser_types.xml.
     */
    public String getBrowserXmlFile(String userDataDir) {
		try{
			return Utils.concatPaths(userDataDir, "config", "browser_types.xml");
		} catch (Exception e) {
			return null;
		}
	}
    
    /**
     * Copies <userdata>/browser/<browserProfiles> to
     * backup/GENERIC/<USERDATA>/browser/<browserProfiles> when a backup directory is given, then
     * deletes the profile folder.
     */
    private void deleteProfiles(String sahiPath, String userdata, String backupDir, String browserProfiles) {
	    try {
			String profilePath = Utils.concatPaths(userdata, "browser", browserProfiles);
			File file = new File(profilePath);
			if (file.exists()) {
				if(!Utils.isBlankOrNull(backupDir)) {
					String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + USERDATA + File.separator 
							+ "browser" + File.separator + browserProfiles;
					FileUtils.copyDir(profilePath,backupFile);
				}
				Utils.deleteDir(file);
			}
		} catch (Exception e) {
			logger.info("Failed to delete profile");
		}
	}
   
    /**
     * Acts only when the installed version is in the list. The user's template is removed only
     * when its content matches the shipped one, after a backup. The copy under
     * config/userdata_template in the install directory is removed whenever it exists. Separate
     * try blocks let the second step run even if the first fails.
     */
    private void deleteEmailTemplate(String sahiVersion, String userdata, String backupDir, String sahiPath) {
		
        String[] versions = {"9.0.0", "9.0.1", "9.0.2", "9.1.0", "9.1.1", "9.1.2", "9.2.0"};

        if (!(Arrays.asList(versions).contains(sahiVersion))) {
            return;
        }

        try {
            String emailTemplateFilePath = Utils.concatPaths(userdata, "config", "email_template.xsl");
            File file = new File(emailTemplateFilePath);

            if (file.exists() && !hasUserModifiedEmailTemplate(file, sahiVersion)) {
                if (!Utils.isBlankOrNull(backupDir)) {
                    String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + USERDATA + File.separator + "config"
                            + File.separator + "email_template.xsl";
                    FileUtils.copyFile(emailTemplateFilePath, backupFile);
                }
                Utils.deleteFile(emailTemplateFilePath);
            }
        } catch (Exception e) {
            logger.info("Error while deleting email template." + e.getMessage());
            e.printStackTrace();
        }

        //delete email template in sahi folder user data template
        try {
            String emailTemplateFolderPath = Utils.concatPaths(sahiPath, "config", "userdata_template");
            String emailTemplateFilePath = Utils.concatPaths(emailTemplateFolderPath, "email_template.xsl");
            File file = new File(emailTemplateFilePath);
            if(file.exists()) {
                if (!Utils.isBlankOrNull(backupDir)) {
                    String backupFile = backupDir + File.separator + GENERIC_FOLDER + File.separator + "config" + File.separator +
                            "userdata_template" + File.separator + "email_template.xsl";
                    FileUtils.copyFile(emailTemplateFilePath, backupFile);
                }
                Utils.deleteFile(emailTemplateFilePath);
            }
        } catch (Exception e) {
            logger.info("Error while deleting email template in userdata template." + e.getMessage());
            e.printStackTrace();
        }

    }
    
    /**
     * Compares the MD5 hex of the file's text with the reference value for the installed version's
     * group. A read failure leaves the hash empty and counts as modified, so the file is kept. A
     * version outside the three groups returns false.
     */
    private boolean hasUserModifiedEmailTemplate(File file, String sahiVersion) {
        String md5_in_v900 = "6ff101b01ed1e77f77888a61a71db057";
        String md5_in_v912 = "f3e4b7aad4de4c3aa0de18c4356510a2";
        String md5_in_v920 = "b62a334a35e6d65031e473b6e7397dec";
        String md5_of_file = "";
        try {
            md5_of_file = MD5Hash.getMD5Hex(Utils.readFileAsString(file));
        } catch (Exception e) {
            md5_of_file = "";
            logger.info("Exception while reading email template. " + e.getMessage());
        }

        if (md5_of_file.isEmpty()) {//this is to not delete in case of some issues to prevent the template deletion.
            return true;
        }

        if (sahiVersion.equals("9.2.0") && !md5_of_file.equals(md5_in_v920)) {
            return true;
        } else if (sahiVersion.equals("9.1.2") && !md5_of_file.equals(md5_in_v912)) {
            return true;
        } else if ((sahiVersion.equals("9.0.0") || sahiVersion.equals("9.0.1") || sahiVersion.equals("9.0.2") ||
                sahiVersion.equals("9.1.0") || sahiVersion.equals("9.1.1")) && !md5_of_file.equals(md5_in_v900)) {
            return true;
        }
        return false;

    }
    
    /**
     * Uses the last path component, e.g. "/home/u/mydata" sets USERDATA to "mydata". A blank name
     * or any case of "userdata" keeps the default.
     */
    private static void initializeUserdata(String userdata) {
		try {
			File userdataFile = new File(userdata);
			String userdataFolderName = userdataFile.getName();
			if(!Utils.isBlankOrNull(userdataFolderName) && !userdataFolderName.equalsIgnoreCase("userdata")) {
			USERDATA = userdataFolderName;
			}
		} catch (Exception e) {
			logger.info("Failed to initialize userdata directory");
		}
	}
    
    /**
     * Renames <installedPath>/GENERIC/userdata to <installedPath>/GENERIC/<USERDATA>. The outcome
     * is only printed, and copying goes on either way.
     */
    private static void renameUserDataFolder(String installedPath) {
    	try {
        String folderInitialPath = installedPath + File.separator + GENERIC_FOLDER + File.separator;
        File sourceFile = new File(folderInitialPath + USERDATADEFAULT);
        File destFile = new File(folderInitialPath + USERDATA);
        if(sourceFile.renameTo(destFile)) {
        	System.out.println("Directory renamed successfully");
        	} else {
        		System.out.println("Failed to rename directory");
                }
    	} catch(Exception e) {
    		logger.info("Failed to rename userdata directory");
    	}
    }
    /**
     * Deletes a fixed set of addon_version_info.properties files relative to the install
     * directory, without backup; missing ones are skipped by deleteFiles.
     */
    private void deleteAddonVersionFiles(String sahiPath) {
        String files =  "config/addon_version_info.properties,backup/pro/9.1.2/GENERIC/config/addon_version_info.properties," +
                        "backup/pro/9.1.1/GENERIC/config/addon_version_info.properties," +
                        "backup/pro/9.1.0/GENERIC/config/addon_version_info.properties," +
                        "backup/pro/9.0.2/GENERIC/config/addon_version_info.properties," +
                        "backup/pro/9.0.1/GENERIC/config/addon_version_info.properties," +
                        "backup/runner/9.1.2/GENERIC/config/addon_version_info.properties," +
                        "backup/runner/9.1.1/GENERIC/config/addon_version_info.properties," +
                        "backup/runner/9.1.0/GENERIC/config/addon_version_info.properties," +
                        "backup/runner/9.0.2/GENERIC/config/addon_version_info.properties," +
                        "backup/runner/9.0.1/GENERIC/config/addon_version_info.properties";
        deleteFiles(sahiPath, files, false, null);
    }
}
