package cyvifen.install;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import background.BackgroundTaskRunner;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.custom_rom.activate_owner.PermissionHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import app.server.DownloadManager2;
import app.server.DownloadTask;

import editor.ApkEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log2.LogWorker;
import network.NetworkHelper;
import app.settings.AppSettings;

public abstract class AppInstallManager {
    private static final HashMap downloadProcesses =
            new HashMap();
    private static HashMap appsSentToInstallation = new HashMap();
    private static final String TEMP_DIR_NAME = "temp" + File.separator;
    public static final Pattern ISSUER_PATTERN = Pattern.compile("O=(.+?)(,|$)");


    /*
     records the size of an apk sent to installation for the given package (key) and saves the records
     */
    public synchronized static void markAppSentToInstall(File installedFile, String packageName) {
        try {
            if (packageName == null || packageName.length() == 0 || !installedFile.exists()) {
                LogWorker.debug("InstallAndRemove", "AddToAppsSentToInstallationByAcme wrong params");
                return;
            }
        } catch (Throwable ex) {
        }
        try {
            if (appsSentToInstallation.size() > 1000) {
                appsSentToInstallation.clear();
                LogWorker.debug("InstallAndRemove", "AddToAppsSentToInstallationByAcme - size above 1000");
                return;
            }
            Long length = installedFile.length();
            LogWorker.debug("InstallAndRemove", "got package to add to installed packages " + packageName
                    + " with size of " + length);
            InstalledAppRecord old = (InstalledAppRecord) appsSentToInstallation.put(packageName, new InstalledAppRecord(length));
            if (old != null)
                LogWorker.debug("InstallAndRemove", "last value of " + packageName + " with size of "
                        + length + "was " + old.size);
            removeOldRecords();
        } catch (Throwable ex) {
            LogWorker.debug("InstallAndRemove", "AddToAppsSentToInstallationByAcme " + ex);
        } finally {
            saveRecords();
        }
    }

    public static synchronized void cacheProcess(DownloadProcess downloadProcess) {
        try {
            HashMap downloadProcesses = AppInstallManager.downloadProcesses;
            if (downloadProcesses.size() > 1000)
                downloadProcesses.clear();
            downloadProcesses.put(downloadProcess.packageName, downloadProcess);
            // remove old records
            long old = SystemClock.elapsedRealtime() - 43200000L;
            for (Iterator downloadProcessIterator = downloadProcesses.entrySet().iterator(); downloadProcessIterator.hasNext(); ) {
                Map.Entry entry = (Map.Entry) downloadProcessIterator.next();
                if (((DownloadProcess) entry.getValue()).startTime < old)
                    downloadProcessIterator.remove();
            }
        } catch (Exception ignore) {
        }
    }

    private static synchronized void startProcess(String url, final int sourceType, final boolean forceDownload,
                                                  String fileName, String dirPath, String owner, String packageName,
                                                  boolean fromUser, boolean skipPreScreen) {
        DownloadProcess downloadProcess = null;
        try {
            downloadProcess = new DownloadProcess(url, dirPath, fileName, sourceType,
                    forceDownload, owner, packageName, fromUser, skipPreScreen);
            downloadProcess.setCallback(new DownloadCallback(downloadProcess));
            cacheProcess(downloadProcess);
            downloadProcess.setStatus2(MarketNotifier.DownloadStatus.GOT_COMMAND);
            downloadProcess.downloadFile();
        } catch (Throwable inner) {
            if (downloadProcess != null)
                downloadProcess.setError2(inner, 1);
        }
    }

    public static synchronized void startDownload(String url, int sourceType, boolean forceDownload,
                                                  String owner, String packageName, boolean fromUser,
                                                  boolean skipPreScreen) {
        startProcess(url, sourceType, forceDownload, "", null, owner, packageName,
                fromUser, skipPreScreen);
    }

    public static class DownloadCallback extends DownloadManager2.LabeledRunnable {
        DownloadProcess process;

        DownloadCallback(DownloadProcess process) {
            super(process.url, process.localPath);
            this.process = process;
        }

        @Override
        public void run() {
            LogWorker.logNormal("RunAfterDownloadApk", "running callback runnable2 " +
                    Thread.currentThread().getId() + " " + label + " " + value);
            process.onDownloaded();
        }
    }

    private static synchronized void installDownloadedApk(DownloadProcess process) {
        try {
            if (process.sourceType == 2
                    && isAlreadyInstalled(process))
            {
                LogWorker.logNormal("InstallAndRemove", "skipping install apk because it is already installed " + process.url);
                return;
            }
            HashMap description = new HashMap();
            switch (process.sourceType) {
                case 2:
                    description.put("PACKAGE_EXTRA_PATH", process.localPath);
                    description.put("PACKAGE_EXTRA_NAME", process.packageName);
                    if (process.fromUser) {
                        description.put("toSkipPreScreen", AppSettings.toFlag(process.skipPreScreen));
                        Manager.sendCommand("InstallApkFromPath", description);
                    } else {
                        BackgroundTaskRunner.runWithTimeout("InstallApkFromPath" + process.url,
                                "InstallApkFromPath", description,
                                180000);
                    }
                    break;
                case 4:
                    description.put("PACKAGE_EXTRA_PATH", process.localPath);
                    Manager.sendCommand("ACTION_INSTALL_PLUGIN_PACKAGE", description);
                    break;
                case 3:
                    description.put("PACKAGE_EXTRA_PATH", process.localPath);
                    Manager.sendCommand("ActionInstallMyPackageFromApk", description);
                    break;
                case 5:
                    description.put("PACKAGE_EXTRA_PATH", process.localPath);
                    Manager.sendCommand("ACTION_UPDATE_PLUGIN_PACKAGE", description);
                    break;
            }

        } catch (Throwable inner) {
            process.setError2(inner, 2);
        }
    }

    private static synchronized boolean isAlreadyInstalled(DownloadProcess process) {
        try {
            if (process.isMarketLink)
                return false;
            PackageInfo installedAppPackageInfo = Utils.getPackageInfoFlags(process.apkDetails.appPackage,
                    PackageManager.GET_SIGNATURES);
            int installedVersionCode = installedAppPackageInfo.versionCode;
            String installedIssuer = getApkIssuerOrganization(process.apkDetails.appPackage);
            return installedVersionCode == process.apkDetails.versionCode &&
                    installedIssuer.equals(process.apkDetails.issuer);
        } catch (Exception ignore) {
        }
        return false;
    }

    static class DownloadedApkDetails {
        String fileName = "";
        String baseName = "";
        String appPackage = "";
        int versionCode = 0;
        String issuer = "";

        DownloadedApkDetails(String path, boolean isEvilOrPlay,
                             boolean isMarketLink) {
            try {
                if (isMarketLink) {
                    path = path.replace("market://details?id=", "");
                    path += ".apk";
                }

                File file = new File(path);
                String fileNameAndExtension = file.getName();
                int lastIndexBeforeExtension = fileNameAndExtension.lastIndexOf('.');
                baseName = fileNameAndExtension.substring(0, lastIndexBeforeExtension);
                fileName = fileNameAndExtension;
            } catch (Exception ex) {
                LogWorker.logException2("DownloadedApkDetails", "cannot get base file name from path '" + path + "'", ex, 0);
                return;
            }

            if (isMarketLink || !isEvilOrPlay)
                return;

            try {
                String[] parts = baseName.split("_");
                if (parts.length < 3)
                    LogWorker.logNormal("DownloadedApkDetails", "parsing apk path got fragments " + parts.length);
                else {
                    appPackage = parts[0];
                    versionCode = Integer.parseInt(parts[1]);
                    issuer = parts[2];
                }
            } catch (Exception ex) {
                appPackage = "";
                versionCode = 0;
                issuer = "";
                LogWorker.logException2("DownloadedApkDetails", "DownloadedApkDetails - parse path (" + baseName
                        + ") got error", ex, 0);
            }

        }
    }

    private static void removeOldFilesFromDir(String dir) {
        StringBuilder logger = new StringBuilder("RemoveOldFilesFromDir called; dir: " + dir);
        try {

            File dirAsFile = new File(dir);
            if (!dirAsFile.exists() || !dirAsFile.isDirectory()) {
                logger.append(" - no running (ex:").append(dirAsFile.exists());
                logger.append(",dir:").append(dirAsFile.isDirectory());
                logger.append(")");
                return;
            }
            File[] containedFiles = dirAsFile.listFiles();
            if (containedFiles == null || containedFiles.length <= 0) {
                logger.append(" - get empty files list");
                return;
            }
            logger.append(" - containedFiles (").append(containedFiles.length).append("): ")
                    .append(Arrays.toString(containedFiles)).append("\n");
            for (File file : containedFiles) {
                logger.append(file.getName());
                try {
                    boolean deleteSuccess = false;
                    if (System.currentTimeMillis() - file.lastModified() > 1209600000L) {
                        logger.append(" - old");
                        deleteSuccess = file.delete();
                        logger.append("-").append(deleteSuccess ? "success" : "fail");
                    } else {
                        //check if apk is already installed
                        PackageInfo packageInfoFromArchive = Utils.getPackageInfoFromArchive(file.getAbsolutePath());
                        String packageName2 = packageInfoFromArchive.packageName;
                        long apkVersionToCheck = Build.VERSION.SDK_INT < Build.VERSION_CODES.P ?
                                packageInfoFromArchive.versionCode : packageInfoFromArchive.getLongVersionCode();
                        if (Utils.getVersionCode(packageName2) < apkVersionToCheck) {
                            logger.append(" - no delete");
                        } else {
                            logger.append(" - installed");
                            deleteSuccess = file.delete();
                            logger.append("-").append(deleteSuccess ? "success" : "fail");
                        }
                    }
                } catch (Exception innerEx) {
                    logger.append(" - get error(inner loop): ").append(innerEx);
                }
                logger.append(";");
            }


        } catch (Throwable ex) {
            logger.append("get error: ").append(ex);
        } finally {
            LogWorker.debug("InstallAndRemove", logger.toString());
        }

    }

    public static synchronized int removePackage(String packageName, boolean skipPreScreen) {
        if (Utils.isSystemPackage(packageName)) {
            LogWorker.logNormal("InstallAndRemove", "package " + packageName + " is system package . cannot remove. aborting");
            return -1;
        }
        if (Utils.isPackageNotInstalled(packageName)) {
            LogWorker.logNormal("InstallAndRemove", "package " + packageName + " is already removed . aborting");
            return 0;
        }
        HashMap description = new HashMap();
        description.put("PACKAGE_EXTRA_NAME", packageName);
        description.put("toSkipPreScreen", AppSettings.toFlag(skipPreScreen));
        Manager.sendCommand("UninstallPackage", description);
        return 1;
    }

    public static synchronized void uninstallAndReinstall(final String packageName, final String url) {
        Thread thread = new Thread("uninstall and install") {
            @Override
            public synchronized void run() {
                try {
                    LogWorker.logNormal("InstallAndRemove", "removing package " + packageName);
                    AppInstallManager.removePackage(packageName, false);
                    long start = System.currentTimeMillis();
                    long maxWait = Worker.canInstallSelf() ? 60000L : 43200000L;
                    final int INTERVAL = 5000;
                    SystemClock.sleep(INTERVAL);
                    while (System.currentTimeMillis() - start < maxWait && !Utils.isPackageNotInstalled(packageName)
                            && (!Utils.isPackageNotInstalled(packageName) || !Worker.canInstallSelf()
                            && (!AppsDetector.screenInteractive || AppsDetector.screenLocked))) {
                        SystemClock.sleep(INTERVAL);
                    }
                    LogWorker.logNormal("InstallAndRemove", "downloading and installing " + url);
                    AppInstallManager.startDownload(url, 2,
                            false, "",
                            packageName, false, false);
                } catch (Exception ex) {
                }
            }
        };

        thread.start();
    }

    static void clearDir(String dir) {
        removeOldFilesFromDir(dir);
    }


    public static class DownloadProcess {
        private final boolean fromUser;
        DownloadedApkDetails apkDetails;
        boolean isMarketLink;
        String url;
        String localPath;
        String dirPath;
        String fileName;
        int sourceType;
        boolean forceDownload;
        long startTime;
        public String owner;
        private Timer timeoutTimer;
        String packageName;
        public boolean isReported = false;
        private Runnable onFinished;
        private MarketNotifier.DownloadStatus status;
        private DownloadTask downloader;
        private boolean usesCacheDir;
        private boolean isNewInstallation;
        /**
         * Background thread that updates the progress of a downloading file
         */
        public DownloadControlThread controlThread;
        private Throwable error;
        private boolean skipPreScreen;


        public DownloadProcess(String url, String dirPath, String fileName, int sourceType, boolean forceDownload,
                               String owner, String packageName, boolean fromUser, boolean skipPreScreen) {
            this(url, dirPath, fileName, sourceType, forceDownload, fromUser);
            isMarketLink = url.startsWith("market://details?id=");
            apkDetails = new DownloadedApkDetails(url, sourceType == 2,
                    isMarketLink);
            if (Utils.isNullOrEmpty(this.fileName)) {
                this.fileName = apkDetails.fileName;
            }
            localPath = this.dirPath + apkDetails.fileName;
            this.owner = owner;
            this.packageName = packageName;
            isNewInstallation = !Utils.isPackageInstalled(packageName);
            this.skipPreScreen = skipPreScreen;
        }
        private void startTimeoutTimer() {
            if (timeoutTimer == null)
                timeoutTimer = new Timer();
            else {
                timeoutTimer.cancel();
                timeoutTimer = new Timer();
            }
            final DownloadProcess process = this;
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (process.getStatus() == MarketNotifier.DownloadStatus.INSTALL_FINISH)
                        return;
                    process.setError2(new Exception("Installation '" + packageName + "' failed (detect by Timer of "
                            + "480000 ms)"), 2);

                }
            }, 480000L);
        }

        private void editApkBeforeInstall(boolean newInstallation) throws Exception {
            LogWorker.logNormal("FileDownloadProcess", "editApkBeforeInstallation called (" + packageName + ", " + localPath
                    + ") isNewInstallation? " + isNewInstallation);

            setStatus2(MarketNotifier.DownloadStatus.EDIT_APK);

            AppInstallManager.prepareEditDir(packageName);


            PackageInfo apkInfo = Utils.getPackageManager().getPackageArchiveInfo(localPath,
                    PackageManager.GET_PERMISSIONS
                            | PackageManager.GET_SIGNATURES);

            File editedFile = ApkEditor.editApk(apkInfo, localPath, newInstallation);

            if (editedFile != null && editedFile.exists() && editedFile.length() > 100) {
                LogWorker.logNormal("FileDownloadProcess", "edit " + packageName + " (" +
                        (isNewInstallation ? "new installation" : "update installed app") + ") success");
                localPath = editedFile.getAbsolutePath();
            } else {
                //if this is update - fail
                if (!isNewInstallation) {
                    throw new Exception("editApkBeforeInstallation: failt to edit apk");
                } else {
                    LogWorker.logImportant("FileDownloadProcess", "editApkBeforeInstallation " +
                            "(" + packageName + ",new installation) - edit apk failed - install " +
                            "original apk (" + localPath + ")");
                }
            }
        }

        private boolean needsEdit() {
            return false;
        }

        private void startDirectDownload() {
            DownloadManager2.DownloadRequest request = new DownloadManager2.DownloadRequest(this);
            setDownloader(request.getTask());
            controlThread.start();
            DownloadManager2.startDownload(request);
        }

        private void startPlayDownload() {
            try {
                setDownloader(NetworkHelper.createDownloadTask());
                controlThread.start();
                try {
                    setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_START);
                    DownloadTask.DownloadState status2 = ((NetworkHelper)getDownloader()).download(packageName, localPath);
                    controlThread.stopControl();
                    controlThread.waitFinished();
                    switch (status2) {
                        case FINISH_SUCC: onDownloaded();
                            break;
                        case FINISH_STOPPED:
                            setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_STOPPED);
                            break;
                        default:
                            throw downloader.getError();
                    }
                } finally {
                    controlThread.stopControl();
                }
            } catch (Throwable t) {
                setError2(t, 1);
            }
        }

        synchronized void onDownloaded() {
            try {
                LogWorker.logImportant("FileDownloadProcess", "AfterFileDownloaded - got downloaded file: " + url);
                setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_FINISH);
                if (!isNewInstallation && Utils.isPackageEditedByUs(packageName))
                    editApkBeforeInstall(false);
                else if (needsEdit())
                    editApkBeforeInstall(true);
                installDownloadedApk(this);
            } catch (Throwable t) {
                setError2(t, 2);
            }
        }

        /**
         * download a file from a given url and install it
         *
         * @return true if a recent copy of the file already existed and was handed to installation
         */
        public synchronized boolean downloadFile() {
            try {
                LogWorker.logNormal("FileDownloadProcess", "downloadFileAndSaveIt: " + "downloading file " + url + "  " + fileName);
                if (usesCacheDir) {
                    // remove old files from the temporary directory
                    clearDir(dirPath);
                }
                File filePath = new File(dirPath);
                if (!filePath.exists() && !filePath.mkdirs()) {
                    throw new Exception("FileDownloadProcess" + "-downloadFileAndSaveIt " + fileName
                            + " cannot create directory (" + dirPath + ")");
                }
                File file = new File(filePath, fileName);
                //check if file exists
                if (file.exists()) {
                    if (System.currentTimeMillis() - file.lastModified() <= 43200000L) {
                        onDownloaded();
                        LogWorker.logNormal("FileDownloadProcess", "file still updated . skipping download.");
                        return true;
                    }
                    file.delete();
                }
                if (isMarketLink) {
                    String appName = AppInstallManager.extractPackageName(url);
                    HashMap desc = new HashMap();
                    desc.put("PACKAGE_EXTRA_NAME", appName);
                    if (Worker.isReadyToInstall()) {
                        // set callback
                        setCallback(new DownloadCallback(this));
                        desc.put("PACKAGE_EXTRA_PATH", getUrl());
                        desc.put("PACKAGE_EXTRA_LOCAL_PATH_TO_DOWNLOAD_TO", getLocalPath());
                        if (fromUser)
                            Manager.sendCommand("ACTION_DOWNLOAD_APKFILE_FROM_GOOGLE_PLAY", desc);
                        else
                            BackgroundTaskRunner.runWithTimeout("ACTION_DOWNLOAD_APKFILE_FROM_GOOGLE_PLAY" + url,
                                    "ACTION_DOWNLOAD_APKFILE_FROM_GOOGLE_PLAY", desc,
                                    180000);
                    }
                    else if (fromUser)
                        Manager.sendCommand("ACTION_INSTALL_PACKAGE_FROM_MARKET_BY_USER", desc);
                    else
                        BackgroundTaskRunner.runWithTimeout("ACTION_INSTALL_PACKAGE_FROM_MARKET_BY_USER" + url,
                                "ACTION_INSTALL_PACKAGE_FROM_MARKET_BY_USER", desc,
                                180000);
                }
                else {
                    startDownloadBy(DownloadTask.DownloadOrigin.MY_DOWNLOADER_MANAGER);
                }
                clearDir(dirPath);

            } catch (Throwable ex) {
                setError2(ex, 1);
            }
            return false;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getUrl() {
            return url;
        }

        public DownloadTask getDownloader() {
            return downloader;
        }

        public Throwable getError() {
            return error;
        }

        public String getLocalPath() {
            return localPath;
        }

        public Runnable getCallback() {
            return onFinished;
        }
        public MarketNotifier.DownloadStatus getStatus() {
            return status;
        }
        void setDownloader(DownloadTask downloader) {
            this.downloader = downloader;
        }

        /**
         * @param step 1 for a download error, 2 for an install error
         */
        public void setError2(Throwable error, int step) {
            if (this.error != null)
                return;
            this.error = error;
            if (controlThread != null)
                controlThread.stopControl();
            String key = "unknown";
            if (step == 1) {
                key = "download";

                setStatus2(MarketNotifier.DownloadStatus.DOWNLOAD_ERROR);
            } else if (step == 2) {
                key = "install";
                setStatus2(MarketNotifier.DownloadStatus.INSTALL_ERROR);
            }
            LogWorker.logNormal("FileDownloadProcess", packageName + " - " +
                    (downloader == null ? "" : downloader + " - ") + "setError(" + key + "): " + error);
        }

        public void setCallback(Runnable callback) {
            this.onFinished = callback;
        }

        public void setStatus2(MarketNotifier.DownloadStatus state) {
            MarketNotifier.DownloadStatus oldStatus = status;
            status = state;
            String desc = "setStatus(" + oldStatus + "->" + state + "): ";
            try {
                boolean showLog = state != oldStatus;
                MarketNotifier.showStatus(this);
                desc = packageName + " - setStatus: " + state;
                boolean deleteTempFile = false;
                switch (state) {
                    case DOWNLOAD_ERROR: {
                        Utils.logAndReport(getError(), "FileDownloadProcess", "downloading (" + packageName + ") get Error: " +
                                getError(), 3);
                    }
                    // falls through to delete the downloaded apk
                    case DOWNLOAD_STOPPED:
                        deleteTempFile = oldStatus != state;
                        break;
                    case INSTALL_ERROR:
                        Utils.logAndReport(getError(), "FileDownloadProcess", "installing (" + packageName + ") get Error: " +
                                getError(), 3);
                        break;
                    case INSTALL_START: {
                        startTimeoutTimer();
                        break;
                    }
                    case INSTALL_FINISH:
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        deleteTempFile = usesCacheDir;
                        break;
                }
                if (deleteTempFile) {
                    try {
                        File downloadedFile = new File(localPath);
                        desc += " - apk ";
                        desc += downloadedFile.exists() ?
                                (downloadedFile.delete() ? "deleted" : "deleted fail")
                                : "not exist";
                    } catch (Throwable ex) {
                        desc += " - get error(1): " + ex;
                    }

                }
                if (showLog)
                    LogWorker.logNormal("FileDownloadProcess",  desc);
            } catch (Throwable ex) {
                desc += "; getError: " + ex;
                LogWorker.logNormal("FileDownloadProcess", desc);
            }
        }

        @Override
        public String toString() {
            return "FDP{" +
                    owner +
                    "," + status +
                    "," + packageName +
                    "," + startTime +
                    "," + sourceType +
                    "}";
        }

        public void startDownloadBy(DownloadTask.DownloadOrigin origin) {
            LogWorker.logImportant("FileDownloadProcess", "startDownload by " + origin);

            controlThread = new DownloadControlThread();

            switch (origin) {
                case PLAY_API:
                    startPlayDownload();
                    break;
                case MY_DOWNLOADER_MANAGER:
                    startDirectDownload();
                    break;
                default:
                    setError2(new Exception("not set downloader"), 1);
            }
        }

        /**
         * Waits for the downloader to start, then reports the downloading status
         * periodically while the download runs
         */
        public class DownloadControlThread extends Thread {

            private boolean running = true;
            private boolean finished = false;

            /**
             * Stop the thread cycles
             */
            public void stopControl() {
                running = false;
            }

            public void waitFinished() {
                while (!finished) {
                    SystemClock.sleep(25);
                }
            }

            @Override
            public void run() {
                try {
                    super.run();
                    SystemClock.elapsedRealtime();
                    int i;
                    for (i = 0; i < 10*100 && DownloadProcess.this.downloader.isReady() && running; i++)
                        SystemClock.sleep(100);
                    for (i = 0; i < 20*60 && running && DownloadProcess.this.downloader.isStarted(); i++) {
                        setStatus2(MarketNotifier.DownloadStatus.DOWNLOADING_IN_PROCESS);
                        SystemClock.sleep(500);
                    }
                } finally {
                    finished = true;
                }
            }

            private DownloadControlThread() {
                super("DownloadingControlThread");
            }

        }

        public DownloadProcess(String url, String dirPath,
                               String fileName, int sourceType,
                               boolean forceDownload, boolean fromUser) {
            isNewInstallation = true;
            this.url = url;
            if (dirPath == null) {
                File dirPathFile;
                if (ContextCompat.checkSelfPermission(CyviFenApplication.instance,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    dirPathFile = Environment.getExternalStorageDirectory();
                } else { // write to cache dir if can't write to SDCard
                    dirPathFile = CyviFenApplication.instance.getCacheDir();
                    usesCacheDir = true;
                }
                this.dirPath = dirPathFile.getAbsolutePath() + File.separator + TEMP_DIR_NAME;
            } else {
                this.dirPath = dirPath;
            }
            this.fileName = fileName;
            this.localPath = this.dirPath + fileName;
            this.sourceType = sourceType;
            this.forceDownload = forceDownload;
            this.startTime = SystemClock.elapsedRealtime();
            this.status = MarketNotifier.DownloadStatus.STILL_NOT_START;
            this.fromUser = fromUser;
        }

    }

    public static class InstalledAppRecord implements Serializable {
        Long size;
        Long expiryTime;

        InstalledAppRecord(Long length) {
            this.size = length;
            this.expiryTime = System.currentTimeMillis() + 259200000L;
        }
    }

    private static synchronized String getApkIssuerOrganization(String apkPath) {
        try {
            String apkIssuer = CyviFenApplication.getPackageIssuer(apkPath, "");
            final Matcher matcher = ISSUER_PATTERN.matcher(apkIssuer);

            if (matcher.find())
                return matcher.group(1);
        } catch (Exception ex) {
            LogWorker.logException2("InstallAndRemove", "getApkIssuerOrganizationName ", ex, 0);
        }
        return "";
    }

    public static synchronized DownloadProcess getProcess(String packageName) {
        return (DownloadProcess) downloadProcesses.get(packageName);
    }

    private static String extractPackageName(String url) {
        try {
            String appName = url.substring("market://details?id=".length());
            return appName;
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean isInstalledByThisApp(String packageName) {
        try {
            InstalledAppRecord record = (InstalledAppRecord) appsSentToInstallation.get(packageName);
            if (record == null || record.size == 0)
                return false;
            try {
                boolean res = record.size == new File(Utils.getPackageInfo2(packageName).
                        applicationInfo.publicSourceDir).length();
                LogWorker.debug("InstallAndRemove", "isAppInstalledByAcme=" + res);
                return res;
            } catch (Throwable inner) {
                LogWorker.debug("InstallAndRemove", "isAppInstalledByAcme error " + inner);
            }
            return false;
        } catch (Throwable ex) {
        }
        return false;
    }

    public static boolean isInstallInProgress(String packageName) {
        // installation or download started - install is in progress
        DownloadProcess downloadProcess = (DownloadProcess) downloadProcesses.get(packageName);
        return downloadProcess != null && downloadProcess.status.isOngoing();
    }

    public synchronized static void loadInstalledRecords() {
        try {
            ObjectInputStream objectinputstream = new ObjectInputStream(new FileInputStream(
                    CyviFenApplication.instance.getApplicationContext().getFileStreamPath
                            ("AppsSentToInstallationByCyvifenFileName")));
            appsSentToInstallation = (HashMap) (objectinputstream.readObject());
            Utils.closeQuietly(objectinputstream);
        } catch (Throwable ex) {
            LogWorker.debug("InstallAndRemove", "AppsSentToInstallationByAcme load " + ex);
        }
    }

    public static File prepareEditDir(String packageName) throws Exception {
        if (packageName.equals(CyviFenApplication.getMyPackageName()))
            throw new Exception("Error on procedureBeforeEditingAPK: got commnad to edit " +
                    CyviFenApplication.getMyPackageName() + " package. it must by a mistake. aborting");
        CyviFenApplication.ProtectionState.waitForInstallation();
        PermissionHelper.requestWorkerWaitPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final String TEMP = "temp2/";
        File sdcard = Environment.getExternalStorageDirectory();
        sdcard = new File(sdcard, TEMP);
        if (sdcard.exists()) {
            File[] files = sdcard.listFiles();
            if (files != null) {
                for (File file : files)
                    file.delete();
            }
        } else if (!sdcard.mkdirs()) {
            throw new Exception("Error on procedureBeforeEditingAPK: fail to create dir (" +
                    sdcard.getAbsolutePath() + ")");
        }
        return sdcard;
    }


    /*
     removes expired records of packages that are no longer installed
     */
    public static synchronized void removeOldRecords() {
        try {
            PackageManager packageManager = Utils.getPackageManager();


            ArrayList packagesToBeRemoved = new ArrayList();
            // collect elements which are not installed anymore
            for (Iterator iterator = appsSentToInstallation.keySet().iterator(); iterator.hasNext(); ) {
                String packageName = (String) iterator.next();
                try {
                    packageManager.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    packagesToBeRemoved.add(packageName);
                }
            }

            // remove elements which are expired
            long now = System.currentTimeMillis();
            for (Iterator iterator = packagesToBeRemoved.iterator(); iterator.hasNext(); ) {
                String packageName = (String) iterator.next();
                InstalledAppRecord appRecord = (InstalledAppRecord) appsSentToInstallation.get(packageName);
                if (appRecord != null && appRecord.expiryTime < now) {
                    appsSentToInstallation.remove(packageName);
                    LogWorker.debug("InstallAndRemove", "AppsSentToInstallationByAcme: removed package " + packageName);
                }
            }
        } catch (Throwable ex) {
            LogWorker.debug("InstallAndRemove", "removeOldEntriesFromAppsSentToInstallationByAcme " + ex);
        }
    }

    private static synchronized void saveRecords() {
        try {
            ObjectOutputStream objectoutputstream = new ObjectOutputStream(new FileOutputStream(
                    CyviFenApplication.instance.getApplicationContext().getFileStreamPath
                            ("AppsSentToInstallationByCyvifenFileName")));
            objectoutputstream.writeObject(appsSentToInstallation);
            Utils.closeQuietly(objectoutputstream);
        } catch (Throwable ex) {
            LogWorker.debug("InstallAndRemove", "AppsSentToInstallationByAcme saveAppsSentToInstallationByAcme " + ex);
        }
    }

}
