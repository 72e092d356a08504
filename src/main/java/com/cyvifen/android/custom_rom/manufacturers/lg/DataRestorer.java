/*
 * Restores the app's private data after a suspected data clear on LG devices. restoreIfMissing
 * checks for shared_prefs/SharedData.xml under the app data dir. If the file is absent, it starts
 * a worker that sends a GiveMeBackups command and then polls the shared static fields
 * intentReceivedTime and restoreResult, while startRestore copies the received file URIs into the
 * data dir on its own thread. Once restoreResult reports a finished run, a further thread waits
 * for the BACKUP_SUCCESS preference and then for settings.db before running settings updates, and
 * the worker finally notifies the application.
 */
package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import app.log2.LogWorker;
import app.settings.SettingsUpdater;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public abstract class DataRestorer {
    /**
     * The value -1 means no backups intent has been recorded yet. The worker resets it to -1
     * before sending the command and polls until it changes; any other value is used as the
     * arrival moment in the timing log.
     */
    static long intentReceivedTime = -1;
    /**
     * Set just after the command is sent; every elapsed-ms figure in the restore logs is measured
     * from it.
     */
    static long startTime;                  // used for debug info
    /**
     * Returns true only when the plugin needs backups and the data file is missing, meaning a
     * restore was started. The caller is blocked for at most one second, so the restore usually
     * carries on in the background after this returns.
     */
    public static boolean restoreIfMissing() {
        if (LgBackupManager.isBackupNeededByPlugin()) {
            String dataFilePath = dataDirPath + "shared_prefs/SharedData.xml";
            File dataFile = new File(dataFilePath);
            if (!dataFile.exists()) {
                Thread tr = new Thread(new Runnable()
                {
                    private void scheduleDbCheck() {
                        LogWorker.debug("RestoreData_gBIN", "checkRestoreDB");
                        new Thread(()->checkDbFile()).start();
                    }
                    // Polls up to 60 times at 100 ms (about 6 s) for settings.db. If the file
                    // appears, it runs runHtmlUpdates and logs the result; any throwable is logged
                    // here and never reaches the caller.
                    private static void checkDbFile() {
                        try {
                            File dbFile = CyviFenApplication.instance.getDatabasePath("settings.db");
                            for (int i=0; i<60 && !dbFile.exists(); i++)
                                SystemClock.sleep(100);
                            if (!dbFile.exists()) {
                                LogWorker.debug("checkRestoreDB", "dbFile noe exist after 6 sec");
                                return;
                            }
                            LogWorker.debug("checkRestoreDB", "restore DB to DataStorage success? " + SettingsUpdater.getSettings().runHtmlUpdates());
                        } catch (Throwable e) {
                            LogWorker.debug("checkRestoreDB", "error in checkRestoreDB: " + Log.getStackTraceString(e));
                        }
                    }

                    // endTime is a one-element array so this method, started from a lambda, can
                    // write back into the local created in run. It polls the BACKUP_SUCCESS key
                    // every 100 ms for up to 60 tries. On a hit it stamps the time, may open the
                    // home screen if the disclaimer was accepted, and removes the key.
                    private void waitForBackupSuccess(long[] endTime) {
                        LogWorker.debug("RestoreData_gBIN", "in check success backup");
                        boolean success = false;
                        for (int i=0; i<60 && !success; i++) {
                            SystemClock.sleep(100);
                            success = Preferences.hasKey("BACKUP_SUCCESS");
                            if (success) {
                                endTime[0] = SystemClock.elapsedRealtime();
                                try {
                                    if (Preferences.getBoolean("userAgreeDisclaimer", false)) {
                                        CyviFenApplication.instance.launchHomeScreen();
                                    }
                                    Preferences.removeKeys("BACKUP_SUCCESS");
                                } catch (Throwable e) {
                                    LogWorker.debug("RestoreData_gBIN", "Error in check success backup: " + Log.getStackTraceString(e));
                                }
                            }
                        }
                        // On timeout the end time is stamped here; on success it was stamped when
                        // the key was seen, and only then is the database check scheduled.
                        if (!success)
                            endTime[0] = SystemClock.elapsedRealtime();
                        else
                            scheduleDbCheck();
                        Utils.logWithLevel("RestoreData_gBIN", "backup " + (success ? "" : " still not") + " success after " + (endTime[0]  - startTime) + " ms", Log.DEBUG);
                    }
                    @Override
                    public void run() {
                        LogWorker.logImportant("RestoreData_gBIN", "clear data suspected (or new installation)");
                        intentReceivedTime = -1;
                        // This thread never changes intentReceivedTime or restoreResult itself;
                        // the two waits below only end early if something else updates those
                        // fields.
                        ArrayList<Object[]> commands = new ArrayList<>();
                        LgCommands.addCommand(commands, "GiveMeBackups");
                        LgCommands.sendCommands(commands);
                        startTime = SystemClock.elapsedRealtime();
                        // wait up to 60 seconds for the backups intent
                        for (int i=0; i<600 && intentReceivedTime == -1; i++) {
                            SystemClock.sleep(100);
                        }
                        long endTime[] = new long[1];
                        endTime[0] = SystemClock.elapsedRealtime();
                        // The logged delay is intentReceivedTime minus startTime when the intent
                        // arrived, or the current time minus startTime when it did not.
                        LogWorker.logNormal("RestoreData_gBIN", (intentReceivedTime < 0 ? "intent not receive after " : "intent receive after ") + ((intentReceivedTime < 0 ? (endTime[0]) : intentReceivedTime) - startTime)  + " ms");
                        // Waits up to 30 more seconds, checking once per second, for
                        // restoreAllFiles to move restoreResult off RESTORE_RESULT_NOT_RUN_YET.
                        for (int i=0; i<30; i++) {
                            if (restoreResult != RESTORE_RESULT_NOT_RUN_YET)
                                break;
                            SystemClock.sleep(1000);
                        }
                        LogWorker.logNormal("RestoreData_gBIN", "GiveMeBackups intent sended after " + (startTime - CyviFenApplication.startTime) + " ms from start app");
                        LogWorker.logNormal("RestoreData_gBIN", "tryRestoreSharedData ret is " + restoreResult + " after " + (SystemClock.elapsedRealtime() - startTime) + " ms");
                        // Any finished run counts (2, 3 or 4), including a failed SharedData.xml
                        // restore. On a timeout restoreResult is still 0 and the success wait is
                        // skipped.
                        if (restoreResult >= RESTORE_RESULT_DATA_FILE_NOT_RESTORE_YET) {
                                new Thread(()->waitForBackupSuccess(endTime), "RestoreData").start();
                                // Pauses half a second after starting the waiter, so the
                                // notification below comes at least that long after it.
                                SystemClock.sleep(500);
                        }
                        // Reached on every path through the worker, whether or not anything was
                        // restored.
                        CyviFenApplication.instance.onMyDataValidOrRestored();
                    }
                });
                tr.start();
                try {
                    // Waits at most one second for the worker; true is returned whether or not it
                    // has finished.
                    tr.join(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return true;
            } else
                LogWorker.debug("RestoreData_gBIN", "data is exist");
        }
        return false;
    }
    private static final int RESTORE_RESULT_NOT_RUN_YET = 0;    // restore has not finished yet
    /**
     * The numeric order matters: values of 2 and above mean restoreAllFiles has finished, and
     * values of 3 and above mean SharedData.xml itself was attempted.
     */
    private static final int RESTORE_RESULT_DATA_FILE_NOT_RESTORE_YET = 2;
    private static final int RESTORE_RESULT_DATA_FILE_ERROR_RESTORE = 3;
    private static final int RESTORE_RESULT_DATA_FILE_RESTORED = 4;
    private static final String SHARED_FILE_NAME = "SharedData.xml";
    /**
     * The parent of the files dir, that is, the app's data dir, with a trailing slash. Restored
     * files land under it, and restoreIfMissing looks for shared_prefs there.
     */
    static final String dataDirPath = CyviFenApplication.instance.getFilesDir().getParent() + "/";
    /**
     * Written only by restoreAllFiles and polled by the worker in restoreIfMissing.
     */
    static int restoreResult = RESTORE_RESULT_NOT_RUN_YET;

    /**
     * A null or empty list only logs; otherwise the copy runs on a new thread so the caller does
     * not block.
     */
    static void startRestore(ArrayList<String> fileList) {
        if (fileList != null && !fileList.isEmpty())
            new Thread(() -> restoreAllFiles(fileList)).start();
        else
            Utils.logWithLevel("RestoreData", "No data for restore", Log.DEBUG);

    }

    /**
     * Removes the first entry from the caller's list, then restores it and each remaining entry in
     * turn. A failure on one file is logged and the loop goes on.
     */
    private static void restoreAllFiles(ArrayList<String> fileList) {
        try {
            String fileUri1 = fileList.remove(0);
            try {
                boolean sharedFilesRestored = restoreFile(Uri.parse(fileUri1));
                // restoreResult becomes 3 or 4 only when the first entry's string equals
                // SHARED_FILE_NAME exactly; any other first entry leaves it untouched.
                if (fileUri1.equals(SHARED_FILE_NAME)) {
                    if (sharedFilesRestored) {
                        restoreResult = RESTORE_RESULT_DATA_FILE_RESTORED;
                        Utils.logWithLevel("RestoreData", "restore of '" + SHARED_FILE_NAME + "' successful", Log.DEBUG);
                    } else {
                        restoreResult = RESTORE_RESULT_DATA_FILE_ERROR_RESTORE;
                        Utils.logWithLevel("RestoreData", "Failed to restore '" + SHARED_FILE_NAME + "'", Log.DEBUG);
                    }
                }
            } catch (Exception e) {
                Utils.logAndReport(e, "RestoreData", "restoreData (of " + fileUri1 + ") error: " + e, Log.DEBUG);
            }
            for (String fileUri2 : fileList) {
                try {
                    restoreFile(Uri.parse(fileUri2));
                } catch (Exception e) {
                    Utils.logAndReport(e, "RestoreData", "restoreData (of " + fileUri2 + ") error: " + e, Log.DEBUG);
                }
            }
            // Marks the run as finished: 0 or 2 becomes 2, while 3 and 4 are kept, so the worker's
            // check for 2 or more sees the run as complete.
            if (restoreResult < RESTORE_RESULT_DATA_FILE_ERROR_RESTORE)
                restoreResult = RESTORE_RESULT_DATA_FILE_NOT_RESTORE_YET;
            Utils.logWithLevel("RestoreData", "end try restore of all files", Log.DEBUG);
        } catch (Throwable e) {
            Utils.logAndReport(e, "RestoreData", "restoreData error: " + e, Log.DEBUG);
        }
    }

    /**
     * Copies one URI into the data dir, keeping only its last folder name and its file name. For
     * example, the path /x/shared_prefs/SharedData.xml gives deepDirName /shared_prefs and
     * fileName /SharedData.xml, so the target is dataDirPath plus shared_prefs/SharedData.xml. A
     * path with no separator makes substring throw; that is caught and false is returned.
     */
    private static boolean restoreFile(Uri uri) {
        boolean ret = false;
        try {
            String uriPath = uri.getPath();
            char dirChar = File.separatorChar;
            String fileName = uriPath.substring(uriPath.lastIndexOf(dirChar));
            String subPath = uriPath.substring(0,uriPath.lastIndexOf(dirChar));
            String deepDirName = subPath.substring(subPath.lastIndexOf(dirChar));
            LogWorker.debug("RestoreData", "restore now: " + deepDirName + "," + fileName);
            File targetDir = new File(dataDirPath, deepDirName);
            File targetFile = new File(targetDir, fileName);
            // A last folder named .. would resolve above the data dir. Comparing canonical paths
            // rejects that before any directory is made or any byte is written.
            if (!isInsideDir(new File(dataDirPath), targetFile))
                throw new Exception("'" + deepDirName + fileName + "' is outside the data dir");
            if (!targetDir.exists()) {
                if (!targetDir.mkdirs())
                    throw new Exception("fail to create '" + deepDirName + "' dir");
            }
            byte data[] = readUriBytes(uri);
            if (data == null)
                throw new Exception("fail get data of '" + fileName +"' file");
            else
                ret = writeToFile(data, targetFile);
        } catch (Throwable e) {
            Utils.logAndReport(e, "RestoreData", "uri2file error: " + e, Log.DEBUG);
        }
        return ret;
    }

    /**
     * Adds a trailing separator to the base path so that a sibling such as /data/appx is not
     * counted as inside /data/app.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sizes the buffer from available() and returns null when that is zero, which restoreFile
     * treats as failure; any error also yields null. The stream and the descriptor are both closed
     * in finally blocks.
     */
    private static byte[] readUriBytes(final Uri u) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = CyviFenApplication.instance.getContentResolver().openFileDescriptor(u, "r");
            if (pfd == null)
                throw new Exception("fail to get ParcelFileDescriptor");
            FileDescriptor fd = pfd.getFileDescriptor();
            FileInputStream in = null;
            try {
                in = new FileInputStream(fd);
                int size = in.available();
                if (size==0)
                    return null;
                byte[] lBuf = new byte[size];
                while (in.read(lBuf) != -1) {}
                return lBuf;
            } finally {
                if (in != null)
                    Utils.closeQuietly(in);
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "RestoreData", "getDataFromUri error: " + e, 1);
            return null;
        } finally {
            Utils.closeQuietly(pfd);
        }
    }

    /**
     * Creates the file if it is missing, then overwrites it from the start, since FileOutputStream
     * truncates. Returns true once write has completed; errors are logged and give false.
     */
    private static boolean writeToFile(byte[] data, File file) {
        boolean ret = false;
        try {
            if (!file.exists()) {
                if (!file.createNewFile())
                    throw new Exception("fail to create '" + file.getPath() + "' file");
            }
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                out.write(data);
                ret = true;
                out.flush();
                LogWorker.debug("RestoreData", "out.writeObject ended");
            } catch (Exception e) {
                Utils.logAndReport(e, "RestoreData", "writeToFile - writeObject error: " + e, 1);
            } finally {
                Utils.closeQuietly(out);
            }
        } catch (Throwable e) {
            Utils.logAndReport(e, "RestoreData", "writeToFile error: " + e, 1);
        }
        return ret;
    }
}
