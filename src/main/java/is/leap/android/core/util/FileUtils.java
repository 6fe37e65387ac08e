/*
 * Resolves and lazily creates the SDK's folder tree under the app's internal files directory, and
 * reads, creates and deletes files there. The folders chain: leap_file under the files directory,
 * content and self_hosting_content under it, then common and resources under content and config
 * under self_hosting_content. Each getter calls mkdirs and returns null only when the directory
 * could not be created and does not already exist. The app context from LeapCoreInternal.getApp
 * must be set before the folder getters can find a base.
 */
package is.leap.android.core.util;

import android.content.Context;

import is.leap.android.core.LeapCoreInternal;
import is.leap.android.core.LeapLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtils {

    /**
     * Null gives false; the path may name a file or a directory.
     */
    public static boolean checkIfFileExistForPath(String filePath) {
        if (filePath == null) {
            return false;
        } else {
            File file = new File(filePath);
            return file.exists();
        }
    }

    /**
     * Lines are joined with "\n", so CRLF becomes LF and a final newline is always added: "a\r\nb"
     * gives "a\nb\n"; a missing file or read error gives null.
     */
    public static String convertFileToStr(String folder, String filename) {
        try {
            String finalPath;
            finalPath = new File(folder, filename).getAbsolutePath();

            File finalFile = new File(finalPath);
            if(!finalFile.exists()){
                return null;
            }

            BufferedReader br = new BufferedReader(new FileReader(finalPath));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    private static String getContentFolder() {
        File dir = new File(getLeapFileFolder(), "content");

        boolean status = dir.mkdirs();

        // mkdirs also returns false when the folder already exists, so isDirectory tells an
        // existing folder from a failed creation.
        if (!status) {
            if (!dir.isDirectory()) {
                return null;
            }
        }
        return dir.getAbsolutePath();
    }

    private static String getLeapFileFolder() {

        // Null when no app context or files directory is available.
        Context context = LeapCoreInternal.getApp();
        if (context == null) {
            return null;
        }

        File filesDir = context.getFilesDir();

        if (filesDir == null) {
            return null;
        }

        File dir = new File(filesDir.getAbsolutePath(), "/leap_file/");
        boolean status = dir.mkdirs();

        if (!status) {
            if (!dir.isDirectory()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static String getCommonFolder() {
        // Holds files that CachedFile.isCommonPath marks as shared across projects; buildFileMap
        // stores them here.
        File dir = new File(getContentFolder(), "common");

        boolean status = dir.mkdirs();

        if (!status) {
            if (!dir.isDirectory()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static String getConfigFolder() {
        // Sits under self_hosting_content, not under content.
        File dir = new File(getWhatfixResourceFolder(), "config");

        boolean status = dir.mkdirs();

        if (!status) {
            if (!dir.isDirectory()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static String getResourcesFolder() {
        File dir = new File(getContentFolder(), "resources");

        boolean status = dir.mkdirs();

        if (!status) {
            if (!dir.isDirectory()) {
                return null;
            }
        }

        return dir.getAbsolutePath();
    }

    public static File[] getResourcesFolderList() {
        String resourcesFolderPath = getResourcesFolder();
        if (resourcesFolderPath == null) {
            return null;
        }
        // Lists only subdirectories; null when the folder is unavailable or listing fails.
        return new File(resourcesFolderPath).listFiles(File::isDirectory);
    }

    public static void createFolderDirForProj(String projPath) {
        if (projPath == null) {
            return;
        }

        File projFolderFile = new File(projPath);
        // An existing path is left alone even if it is a plain file; only the mkdirs outcome is
        // logged, not acted on.
        if (projFolderFile.exists()) {
            return;
        }

        boolean status = (projFolderFile.mkdirs());
        LeapLogger.config("FileUtils: Folder mkdir() Status: " + projFolderFile + " : " + status);
    }

    public static void deleteConfigFile(String filename) {
        String configFolderPath = getConfigFolder();
        // Resolved inside the config folder; nothing happens when the file is absent.
        File fileToDelete = new File(configFolderPath, filename);
        if (fileToDelete.exists()) {
            boolean status = fileToDelete.delete();
            LeapLogger.config("FileUtils: File delete() Status: " + filename + " : " + status);
        }
    }

    public static void deleteDirectory(File storageDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; a plain
        // file is deleted directly, and each result is logged.
        if (storageDirectory.isDirectory()) {
            File[] resFolders = storageDirectory.listFiles();
            if (resFolders != null && resFolders.length != 0) {
                for (File resFolder : resFolders) {
                    deleteDirectory(resFolder);
                }
            }
        }
        boolean status = storageDirectory.delete();
        LeapLogger.config("FileUtils: deleteDirectory(): delete status is: " + status + ", for: " + storageDirectory);
    }

    public static String getWhatfixResourceFolder() {
        File leapDir = new File(getLeapFileFolder(), "self_hosting_content");

        boolean status = leapDir.mkdirs();

        if (!status) {
            if (!leapDir.isDirectory()) {
                return null;
            }
        }

        return leapDir.getAbsolutePath();
    }

    public static String getPathEndingInSlash(String commonFolder) {
        // Appends a slash only when missing, e.g. "a/b" gives "a/b/" and "a/b/" is returned
        // unchanged.
        if (commonFolder == null || !commonFolder.endsWith("/")) {
            return commonFolder + "/";
        } else {
            return commonFolder;
        }
    }
}
