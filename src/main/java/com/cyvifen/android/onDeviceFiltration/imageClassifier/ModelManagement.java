/*
 * Keeps one shared registry of on-device image classifiers built from a settings string, each held
 * under its name with a usage count. Each ImageClassifier has a file in a private files
 * subdirectory. It compares the MD5 of that file with the hash it was asked for, and then either
 * loads the bytes into an LgPluginController engine or starts a background download whose interval
 * grows with each check. In zip mode the downloaded archive is unpacked, and its parts are joined
 * in an order fetched by a server request and kept in preferences. In graph mode the file bytes
 * are used directly. Callers get the instance from getInstance, take a classifier with
 * acquireModel, call classifyFrame, and hand it back with releaseModel, which closes the
 * classifier once its count reaches zero.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import app.log2.LogWorker;
import app.settings.AppSettings;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;

public class ModelManagement {
    /**
     * Steps of the download throttle, in minutes; adjustDownloadInterval moves
     * canDownloadIntervalMs one step up this list on each throttle check and stays at the last
     * step.
     */
    final static int[] intervalsMinutes = {5, 10, 30, 60, 180};

    /**
     * Belongs to the outer instance, so every classifier shares one interval; it starts at 300000
     * ms and becomes 600000, 1800000, 3600000 and then 10800000 over the following checks.
     */
    private long canDownloadIntervalMs = 60000 * intervalsMinutes[0];

    /**
     * Thrown by acquireModel when no classifier is registered under the name, either because it
     * was never created or because releaseModel already removed it.
     */
    public static class ModelMissedException extends Exception {
        public ModelMissedException(String  modelName) {
            super("The model " + modelName + " not found");
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance;
     * releaseAll sets it back to null so the next getInstance rebuilds from the current settings.
     */
    private static volatile ModelManagement instance = null;

    private final File classifierDir ;

    /**
     * The exact settings string the classifiers were built from, kept so isModelDataChanged can
     * detect a new value.
     */
    private String modelData;

    /**
     * Maps each name to its ImageClassifier; usageCounts maps the same names to Integer counts,
     * and both are filled and emptied together.
     */
    private HashMap models;
    private HashMap usageCounts;

    /**
     * Set by setSortedParts so that setModelNamesSorted rebuilds sortedNames even when a list
     * already exists.
     */
    private boolean sortedPartsChanged;

    /**
     * Closes every registered classifier and clears the static reference; the maps of the old
     * instance are left untouched.
     */
    public static void releaseAll(){
        if (instance != null && instance.models != null && !instance.models.isEmpty()) {
            for (Object model : instance.models.values()) {
                if (model != null){
                    ((ImageClassifier)model).close();
                }
            }
        }
        instance = null;
    }


    /**
     * Needs the application's files directory; throws if the subdirectory cannot be created or if
     * the model setting is empty, so getInstance fails without storing an instance.
     */
    private ModelManagement() throws Exception {
        classifierDir  = new File(CyviFenApplication.instance.getFilesDir(), "on_device_classifier");
        if (!classifierDir.exists()){
            if (!classifierDir.mkdir()){
                throw new Exception("fail to create " + classifierDir);
            }
        }
        String modelData = AppSettings.currentValue(AppSettings.onDeviceFiltrationModelData);
        // Values of 200 characters or more are logged only as their length.
        LogWorker.logImportant("ModelManagement", "setOnDeviceFiltration - modelData: " + (modelData == null?"NULL":(modelData.length() < 200?modelData:("length data is " + modelData.length()))));
        if (TextUtils.isEmpty(modelData)) {
            throw new Exception("ModelManagement - invalid model data ('" + modelData + "')");
        }
        createAllModels(modelData);

    }

    /**
     * Expects entries separated by ';', each with five comma fields: name, hash, work mode, mean,
     * std. For example, "a,h1,zip,128,128.0;b,h2,graph,0,255" registers a zip classifier a and a
     * graph classifier b, each with count 0.
     */
    private void createAllModels(String modelData) throws Exception{
        String[] modelsStr = modelData.split(",");
        // Rough check over the whole string: fewer than three comma pieces cannot hold even one
        // entry.
        if (modelsStr.length < 3) {
            throw new Exception("createAllModels - invalid model data ('" + modelData + "')");
        }
        this.modelData = modelData;
        String[] modelsDataArray = modelData.split(";");
        int modelsSize = modelsDataArray.length;
        models = new HashMap(modelsSize);
        usageCounts = new HashMap(modelsSize);

        for (int i = 0; i < modelsSize; i++) {
            try {
                String[] modelStr = modelsDataArray[i].split(",");
                if (isInvalidProperties(modelStr)) {
                    LogWorker.debug("ModelManagement","createAllModels - is invalid properties: " + modelsDataArray[i]);
                    // modelsSize counts entries that passed the property check, and the final
                    // check at the end of the method uses it.
                    modelsSize--;
                    continue;
                }
                String name = modelStr[0];
                String hash = modelStr[1];
                // valueOf is case sensitive and accepts only "zip" or "graph"; any other text
                // throws, and the catch below logs it.
                WorkMode workMode = WorkMode.valueOf(modelStr[2]);
                int imageMean = Integer.parseInt(modelStr[3]);
                float imageStd = Float.parseFloat(modelStr[4]);
                // Building the classifier already starts loading or downloading its model.
                models.put(name,new ImageClassifier(name,hash,imageMean,imageStd,workMode));
                usageCounts.put(name, 0);
            } catch (Exception e) {
                LogWorker.debug("ModelManagement","createAllModels - create model (properties: " + modelsDataArray[i] + ") are fail: " + e);
            }
        }
        // Reached as zero when every entry failed the property check.
        if (modelsSize < 1) {
            throw new Exception("createAllModels - No exist valid model");
        } else {
            LogWorker.debug("ModelManagement","createAllModels - " + modelsSize + " models created ");
        }
    }
    /**
     * Removes the whole classifier directory, so the next updateModelFileIfNeeded finds no file
     * and downloads again.
     */
    private void deleteModelFiles(){
        Utils.deleteRecursively(classifierDir);
    }

    private File getDir() {
        return classifierDir;
    }


    /**
     * A valid entry has exactly five fields and none of them is empty.
     */
    private boolean isInvalidProperties(String[] modelStr) {
        if (modelStr.length != 5){
            return true;
        }
        for (String s : modelStr) {
            if (TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Double-checked locking: only the first caller builds the instance, and later callers return
     * without taking the lock.
     */
    public static ModelManagement getInstance() throws Exception {
        if (instance == null) {
            synchronized (ModelManagement.class) {
                if (instance == null) {
                    instance = new ModelManagement();
                }
            }
        }
        return instance;
    }

    /**
     * Null-safe text comparison against the string the instance was built from.
     */
    private boolean isModelDataChanged(String newValue){
        return !TextUtils.equals(newValue, modelData);
    }

    /**
     * Used when the setting may have changed: if it differs from the live instance's string, only
     * the files are deleted; the instance and its loaded engines stay registered.
     */
    public static void deleteModelAndInstancesIfNeeded() {
        try {
            ModelManagement instance = ModelManagement.instance;
            String modelData = AppSettings.currentValue(AppSettings.onDeviceFiltrationModelData);
            if (instance != null && instance.isModelDataChanged(modelData)) {
                LogWorker.logImportant("ModelManagement", "Got at onDeviceFiltrationModelData entry a new data - Deleting existing model");
                instance.deleteModelFiles();
            }
        } catch (Exception e) {
            LogWorker.logImportant("ModelManagement", "Got error at deleteModelAndInstancesIfNeeded: " + e);
        }
    }

    /**
     * A name with no count is treated as count 0 and removed. For example, count 2 becomes 1 and
     * is stored, while count 1 becomes 0 and closes the classifier. Removing the last classifier
     * also drops the shared instance.
     */
    public synchronized void releaseModel(String name) {
        Integer usageCount = (Integer) usageCounts.get(name);
        int newUsageCount = (usageCount == null) ? 0 : (usageCount - 1);
        if (newUsageCount <= 0) {
            ImageClassifier model = (ImageClassifier) models.get(name);
            if (model != null) {
                model.close();
            }
            models.remove(name);
            usageCounts.remove(name);
            if (models.isEmpty()) {
                releaseAll();
            }
        } else {
            usageCounts.put(name, newUsageCount);
        }
    }

    /**
     * Each call adds one to the count that releaseModel takes back; a new entry goes from 0 to 1.
     */
    ImageClassifier acquireModel(String name) throws ModelMissedException {
        if (!models.containsKey(name)) {
            throw new ModelMissedException(name);
        }
        usageCounts.put(name, (Integer) usageCounts.get(name) + 1);
        return (ImageClassifier) models.get(name);
    }

    /**
     * Constant names match the mode text in the settings string exactly.
     */
    public enum WorkMode {zip,graph}

    /**
     * Inner class, so it uses the outer directory, the shared download interval and the shared
     * sortedPartsChanged flag.
     */
    public class ImageClassifier {

        /**
         * 224 only sizes the first buffer; fillInputBuffer replaces both values with each bitmap's
         * size.
         */
        public int inputWidth = 224;
        public int inputHeight = 224;
        private ByteBuffer inputBuffer;


        final String name;
        private final WorkMode workMode;

        private final float imageStd;
        private final int imageMean;

        /**
         * Reused array holding index and score of the best class; it is returned to callers and
         * overwritten by the next classifyFrame.
         */
        private final float[] topResult = new float[2];

        /**
         * elapsedRealtime of the last download start for each mode; only the field for this
         * workMode is read or written. Starting at 0 means a download is throttled if the device
         * has been up for less than the current interval.
         */
        private long zipLastDownload = 0;
        private long graphLastDownload = 0;

        /**
         * MD5 hex string that downloadFile must hash to before it is loaded.
         */
        private String requestedHash = "";

        /**
         * Changed only together with loadedHash in setLoadOnnxSuccess.
         */
        private boolean loadSuccess = false;

        /**
         * The file whose hash is checked: the archive in zip mode, or the model file itself in
         * graph mode.
         */
        private File downloadFile;
        private String fileName;
        private String loadedHash;

        private String modelFileName;
        private File modelFile;
        private File zipFile;
        private File tempDir;
        private String savedPartsHash;

        /**
         * sortedParts holds the expected hashed part names in merge order; sortedNames holds the
         * matching real file names in that same order.
         */
        private String[] sortedParts;
        private ArrayList sortedNames;

        /**
         * Cached, so repeated downloadModelFile calls reuse one Runnable and its first
         * onSuccessDownload until afterDownload clears it.
         */
        private Runnable downloadRunnable = null;

        /**
         * Whole model bytes passed to the engine; kept so a reload can skip rereading or
         * remerging.
         */
        byte[] modelBytes;

        LgPluginController engine;



        /**
         * Throws if the requested hash is empty; that exception reaches createAllModels, where it
         * is logged per entry.
         */
        public ImageClassifier(String name,String hashModelRequested, int imageMean, float imageStd, WorkMode workMode) throws Exception {
            LogWorker.debug("ClassifyImageModel", "ClassifyImageModel called - name: " + name + ", wantedHash: " + hashModelRequested +
                    ", imgMean: " + imageMean +", imgStd: " + imageStd + ", workMode: " + workMode);

            this.name = name;
            this.workMode = workMode;
            this.imageStd = imageStd;
            this.imageMean = imageMean;

            // Four bytes per float and three channels, so 224*224*4*3 gives 602112 bytes.
            int numBytesPerChannel = 4; 
            inputBuffer =
                    ByteBuffer.allocateDirect(
                            inputWidth * inputHeight * numBytesPerChannel * 3);

            inputBuffer.order(ByteOrder.nativeOrder());

            initFiles();
            setHashModelRequested(hashModelRequested);

            updateModelFileIfNeeded();
        }

        private void setLastDownloadTime(long lastTime){
            if (workMode == WorkMode.zip){
                zipLastDownload = lastTime;
            } else {
                graphLastDownload = lastTime;
            }
        }

        private void setModelBytes(byte[] modelBytes) {
            this.modelBytes = modelBytes;
        }

        /**
         * Called from the server response; stores the order, marks it changed so names are
         * re-matched, and on API 23 and above persists it. A failure to persist is only logged.
         */
        public void setSortedParts(String sortedPartsStr, String savedPartsHash){
            sortedParts = sortedPartsStr.split(",");
            this.savedPartsHash = savedPartsHash;
            sortedPartsChanged = true;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    saveSortedData(sortedPartsStr, savedPartsHash);
                }
            } catch (Exception e){
                LogWorker.debug("ClassifyImageModel","setSortedParts - saveSortedData got error: " + e);
            }
        }
        /**
         * Each expected entry is matched against the MD5 of a fixed prefix plus a file name with
         * newlines removed. Files with no match are left out, and the list follows sortedParts
         * order, not directory order.
         */
        private void setModelNamesSorted() throws Exception{
            LogWorker.logImportant("ClassifyImageModel", name + " - setModelNamesSorted called");
            File[] zipFiles = tempDir.listFiles();
            if (zipFiles == null){
                throw new  Exception("ClassifyImageModel-setModelNamesSorted: zipFiles are null");
            }
            // A cached list is reused unless a new order arrived since it was built.
            if (sortedNames == null || sortedPartsChanged){
                sortedPartsChanged = false;
                int zipFilesSize = zipFiles.length;
                ArrayList sortedNames = new ArrayList(zipFilesSize);
                for (String sortedPart : sortedParts){
                    for (File file : zipFiles){
                        String part = file.getName();
                        String decodedPart = Utils.md5String("SALT_PLACEHOLDER" + part.replace("\n", ""));
                        if (sortedPart.equals(decodedPart)){
                            sortedNames.add(part);
                            break;
                        }
                    }
                }
                this.sortedNames = sortedNames;
            }
        }

        public void updateModelFileIfNeeded() {
            updateModelFileIfNeeded(null);
        }

        /**
         * Three paths: an engine already holding the requested hash only sets the success flag
         * again; an existing file with a matching hash is loaded; anything else starts a download
         * whose callback runs after a successful load. Exceptions are swallowed here.
         */
        public void updateModelFileIfNeeded(Runnable onSuccessDownload) {
            try {
                if (!TextUtils.isEmpty(loadedHash) && loadedHash.equals(requestedHash)) {
                    LogWorker.debug("ClassifyImageModel", name +" - updateModelFileIfNeeded - wanted model already loaded to onnxRT");
                    setLoadOnnxSuccess(true);
                }
                else {
                    boolean hasModel = downloadFile.exists();
                    boolean isHashEquals = isHashEqual();
                    LogWorker.logImportant("ClassifyImageModel", name +" - updateModelFileIfNeeded - downloadFile (" +downloadFile +") exist: "  + hasModel + ", hashFilesEquals: " + isHashEquals);
                    if (hasModel && isHashEquals) {
                        setOnnxRT(false);
                    } else {
                        downloadModelFile(onSuccessDownload);
                    }
                }
            } catch (Exception e){

            }
        }
        /**
         * Rebuilds the engine when it is missing, has no session, a new file arrived, or the last
         * load failed. Existing modelBytes are reused unless the file is new. Zip mode needs the
         * part order first: if it is not known locally, the order is requested on a background
         * thread and this call returns without loading.
         */
        private synchronized void setOnnxRT(boolean isNewArrived) throws Exception{
            LogWorker.debug("ClassifyImageModel", name +" - setOnnxRT - " + isNewArrived + ":" + (engine == null) + ":" + (modelBytes == null) + ":" + workMode + ":" + isLoadSuccess());
            if (engine == null || engine.session == null || isNewArrived || !isLoadSuccess()){
                setLoadOnnxSuccess(false);
                if (modelBytes == null || isNewArrived){
                    if (workMode == WorkMode.zip) {
                        if (isUpdatedSortedParts()) {
                            try {
                                convertZipToGraph();
                            } catch (Exception e){
                                LogWorker.debug("ClassifyImageModel", name +" - setOnnxRT - convertZipToGraph got error: " + e);
                                throw e;
                            }
                        } else {
                            // loadSuccess stays false here; the callback later re-enters setOnnxRT
                            // with the same flag.
                            getSortedParts(requestedHash, () -> setOnnxRTAfterSortedParts(isNewArrived));
                            return;
                        }
                    } else {
                        setModelBytes(Utils.readFileBytes(getModelFile(),false));
                    }
                }
                onDataAvailable();
            }
        }
        private void setOnnxRTAfterSortedParts(boolean isNewArrived){
            try {
                setOnnxRT(isNewArrived);
            } catch (Exception e){
                LogWorker.debug("ClassifyImageModel", name +" - setOnnxRT (after getSortedParts request) got error: " + e);
            }
        }

        /**
         * The temp directory is recreated empty so no stale part can be matched. unzip's returned
         * total size sizes the merge buffer, and the directory is removed afterwards; any error
         * while removing it is ignored.
         */
        private void convertZipToGraph() throws Exception{
            LogWorker.logNormal("ClassifyImageModel", name + " - convertZipToGraph called (zipFile: " + zipFile + "," + zipFile.exists() + ")");
            Utils.deleteRecursively(tempDir);
            if (!tempDir.mkdir()){
                throw new  Exception("ClassifyImageModel-convertZipToGraph: fail to create " + tempDir);
            }

            int unpackZipSize = Utils.unzip(zipFile, tempDir);
            LogWorker.debug("ClassifyImageModel", name + " - convertZipToGraph - unpackZipSize: " + unpackZipSize);
            setModelNamesSorted();
            LogWorker.debug("ClassifyImageModel", name + " - convertZipToGraph - setModelNamesSorted done");
            mergeGraphParts(unpackZipSize);

            try {
                Utils.deleteRecursively(tempDir);
            } catch (Exception ignored) {
            }
        }


        /**
         * Writes one float per channel in R, G, B order as (value - imageMean) / imageStd; for
         * example red 200 with mean 128 and std 128 gives 0.5625. The buffer is reallocated for
         * each bitmap at width*height*12 bytes.
         */
        private void fillInputBuffer(Bitmap bm){
            if (inputBuffer == null) {
                return;
            }
            inputBuffer.rewind();

            inputWidth = bm.getWidth();
            inputHeight = bm.getHeight();

            int[] intValues = new int[inputWidth * inputHeight];
            bm.getPixels(intValues, 0, inputWidth, 0, 0, inputWidth, inputHeight);

            int numBytesPerChannel = 4; 
            inputBuffer =
                    ByteBuffer.allocateDirect(
                            inputWidth * inputHeight * numBytesPerChannel * 3);

            inputBuffer.order(ByteOrder.nativeOrder());

            
            for (int i = 0; i < inputWidth; ++i) {
                for (int j = 0; j < inputHeight; ++j) {
                    int pixelValue = intValues[i * inputHeight + j];

                    
                    
                    inputBuffer.putFloat((((pixelValue >> 16) & 0xFF)-imageMean)/imageStd);
                    inputBuffer.putFloat((((pixelValue >> 8) & 0xFF)-imageMean)/imageStd);
                    inputBuffer.putFloat(((pixelValue & 0xFF)-imageMean)/imageStd);
                }
            }

        }

        /**
         * Only zip mode creates temporary files; clearing sortedNames forces a fresh match on the
         * next merge.
         */
        private void deleteUnneededFiles() {
            try {
                if (workMode == WorkMode.zip){
                    LogWorker.debug("ClassifyImageModel", name + "("+workMode +") - deleteUnneededFiles - delete un-needed files");
                    Utils.deleteRecursively(tempDir);
                    if (sortedNames != null) {
                        sortedNames.clear();
                        sortedNames = null;
                    }
                }
            } catch (Exception e){
                LogWorker.logImportant("ClassifyImageModel", name + "("+workMode +") - deleteUnneededFiles got error: " + e);
            }
        }

        /**
         * Synchronized with setOnnxRT and classifyFrame. The start time is recorded before the
         * thread starts, so further calls within the interval return early, unless
         * NsVpnClient.hasDebugValue() is true.
         */
        private synchronized void downloadModelFile(Runnable onSuccessDownload) {
            LogWorker.debug("ClassifyImageModel", name + " - downloadModelFile called - onSuccessDownload is " + (onSuccessDownload == null?"":"NOT ") + "null");
            long currentTime = SystemClock.elapsedRealtime();
            if (!canDownloadFile(currentTime) && !NsVpnClient.hasDebugValue()) {
                LogWorker.debug("ClassifyImageModel", name + " - downloadModelFile called many times");
                return;
            }
            LogWorker.debug("ClassifyImageModel", name + " - downloadModelFile called");
            setLastDownloadTime(currentTime);
            Runnable runnable = getDownloadModelRunnable(onSuccessDownload);
            new Thread(runnable, "download_on_device_model").start();
        }

        /**
         * Sends the model name and hash; only a successful reply with a non-empty "sp" value
         * stores the order and runs onResponse. Otherwise the model stays unloaded until a later
         * updateModelFileIfNeeded.
         */
        private void getSortedParts(String hashSaved, Runnable onResponse){
            new Thread() {
                @Override
                public void run() {
                    CyviFenRequests.RequestInfo rInfo = new CyviFenRequests.RequestInfo("get_sorted_parts",
                            new String[]{name, hashSaved });
                    CyviFenRequests.execute(rInfo);
                    if (rInfo.success) {
                        String sortedPartsStr = rInfo.params.get("sp");
                        if (!TextUtils.isEmpty(sortedPartsStr)){
                            LogWorker.debug("ClassifyImageModel",name + " - getSortedParts : " + sortedPartsStr.length());
                            setSortedParts(sortedPartsStr, hashSaved);
                            onResponse.run();
                        } else {
                            LogWorker.debug("ClassifyImageModel", name + " - getSortedParts response: " + sortedPartsStr);
                        }

                    } else {
                        LogWorker.debug("ClassifyImageModel", name + " - getSortedParts are not connected");
                    }
                }
            }.start();
        }

        /**
         * The interval grows on every check, allowed or not; for example, a first check at 360000
         * ms of uptime is allowed and raises the interval from 300000 to 600000.
         */
        private boolean canDownloadFile(long currentTime) {
            long lastTime = (workMode == WorkMode.zip)?zipLastDownload:graphLastDownload;
            boolean can = (currentTime - lastTime) > canDownloadIntervalMs;
            if (!can){
                LogWorker.logImportant("ClassifyImageModel", name + " - canDownloadFIe - return false (" + (currentTime - lastTime) + ","+ canDownloadIntervalMs +")");
            }
            adjustDownloadInterval();
            return can;
        }

        /**
         * The URL is built from the model name and mode, and the file is saved under fileName in
         * the classifier directory, with afterDownload as the completion callback.
         */
        private Runnable getDownloadModelRunnable(Runnable onSuccessDownload) {
            if (downloadRunnable == null) {
                downloadRunnable = () -> {
                    try {
                        CyviFenRequests.RequestInfo rInfo = new CyviFenRequests.RequestInfo("on_device_model",
                                new String[]{name, workMode.name()});

                        File outDir = getDir();
                        Utils.startDownload(rInfo.buildUrl(true), outDir, fileName, () -> afterDownload(onSuccessDownload, outDir));

                    } catch (Exception e) {
                        LogWorker.debug("ClassifyImageModel", name + " - getDownloadModelRunnable got error: " + e);
                    }
                };
            }
            return downloadRunnable;
        }

        /**
         * Hashes the full contents of downloadFile and compares the result with requestedHash.
         */
        private boolean isHashEqual(){
            String hash = getHash();
            return hash.equals(requestedHash);
        }

        /**
         * Picks the first step larger than the current interval; at 10800000 no step is larger, so
         * the value stays.
         */
        private void adjustDownloadInterval() {
            for (int interval : intervalsMinutes) {
                if (canDownloadIntervalMs < (interval * 60000)) {
                    canDownloadIntervalMs = (interval * 60000);
                    return;
                }
            }

        }

        /**
         * True only when the part order for requestedHash is available. Below API 23 only the
         * in-memory values count. Otherwise the hash, and if needed the encrypted order, are read
         * back from preferences.
         */
        private boolean isUpdatedSortedParts() {
            boolean isUpdated;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                return requestedHash.equals(savedPartsHash) && sortedParts != null;
            } else {
                if (TextUtils.isEmpty(savedPartsHash)) {
                    savedPartsHash = Preferences.getString(name + "_hsparts", "");
                }

                // A mismatch means the order was never saved for this hash or belongs to an older
                // model.
                if (!requestedHash.equals(savedPartsHash)) {//setSortedParts not called or parts updated
                    LogWorker.debug("ClassifyImageModel", name + " - isUpdatedSortedParts - sorted parts changed or not saved");
                    return false;
                }
                if (sortedParts == null) {
                    try {
                        String encoded = Preferences.getString(name + "_sparts", "");
                        String sparts = Utils.decrypt(name, encoded);
                        if (TextUtils.isEmpty(sparts)) {
                            return false;
                        } else {
                            sortedParts = sparts.split(",");
                        }
                    } catch (Exception e) {
                        LogWorker.debug("ClassifyImageModel", "isUpdatedSortedParts got error: " + e);
                    }
                }
                isUpdated = sortedParts != null;
            }
            LogWorker.debug("ClassifyImageModel", name + " - isUpdatedSortedParts - sortedParts is " + (isUpdated?"":" NOT ") + "updated");
            return isUpdated;
        }

        /**
         * Clears the cached runnable first, so the next download captures its own callback. A hash
         * mismatch leaves the model unloaded. The callback runs only if loading finished within
         * this call, which does not happen when zip mode is still waiting for the part order.
         */
        private void afterDownload(Runnable onSuccessDownload, File outDir){
            try {
                downloadRunnable = null;
                if (isHashEqual()) {
                    LogWorker.debug("ClassifyImageModel", name + " - getDownloadModelRunnable - downloading " + fileName + " finished");
                    
                    setOnnxRT(true);
                    if (onSuccessDownload != null && isLoadSuccess()) {
                        onSuccessDownload.run();
                    }
                } else {
                    LogWorker.debug("ClassifyImageModel", name + " - getDownloadModelRunnable - after downloading -  hashes not equals");
                    return;
                }

                // Marks the downloaded file read-only after a hash-matching download.
                File downloaded = new File(outDir, fileName);
                if (downloaded.exists()) {
                    downloaded.setReadOnly();
                }
            } catch (Exception e){
                LogWorker.debug("ClassifyImageModel", name + " - getDownloadModelRunnable - afterDownload got error: " + e);
            }
        }


        private String getHash() { 
            String hashedFile = Utils.md5Hex(Utils.readFileBytes(downloadFile, false));
            return hashedFile;
        }

        /**
         * Copies each part into one array at a running offset in sortedNames order; for parts of 3
         * and 5 bytes, the second starts at offset 3. A listed part missing from disk throws.
         */
        private void mergeGraphParts(int unpackZipSize) throws Exception {

            LogWorker.logImportant("ClassifyImageModel", name + " - mergeGraphParts called - unpackZipSize: " + unpackZipSize);
            byte[] mergedGraphBytes = new byte[unpackZipSize];
            int from = 0;
            for (String fileGraphName : (ArrayList<String>)sortedNames){
                File fileGraphPart = new File(tempDir, fileGraphName);
                if (!fileGraphPart.exists()){
                    throw new  Exception("ClassifyImageModel-unzip: '" + fileGraphName + "' not exists");
                } else {
                    int read = Utils.readFileInto(mergedGraphBytes, fileGraphPart, from);
                    from += read;
                }
            }
            LogWorker.logNormal("ClassifyImageModel", name + " - mergeGraphParts - mergedGraphBytes: " + unpackZipSize);
            setModelBytes(mergedGraphBytes);
        }

        /**
         * Built lazily; modelFileName is only set in graph mode.
         */
        private File getModelFile() {
            if (modelFile == null){
                modelFile = new File(getDir(),modelFileName);
            }
            return modelFile;
        }

        /**
         * On success, loadedHash becomes requestedHash and zip temp files are removed; a failing
         * engine constructor is logged and rethrown to setOnnxRT.
         */
        private void onDataAvailable() throws Exception{
            try {
                engine = new LgPluginController(modelBytes, name);
                setLoadOnnxSuccess(true);
                deleteUnneededFiles();
            } catch (Exception e){
                LogWorker.logImportant("ClassifyImageModel", name + " - onDataAvailable got error: " + e);
                throw e;
            }
        }

        /**
         * Zip mode deletes any file at the path graph mode would use for this name, stores the
         * archive as name + ".m.data", and unpacks into "tempDir_" + name; graph mode uses the
         * name itself as the file.
         */
        private void initFiles(){
            File modelsDir = ModelManagement.this.getDir();
            if (workMode == WorkMode.zip){
                
                File toDelete = new File(modelsDir, name);
                if (toDelete.exists()){
                    toDelete.delete();
                }
                fileName = name + ".m.data";
                zipFile = new File(modelsDir, fileName);
                tempDir = new File(modelsDir, "tempDir_" + name);
            } else {
                fileName = modelFileName = name;
            }
            downloadFile = new File(modelsDir, fileName);
        }

        /**
         * Keys name + "_sparts" (encrypted order) and name + "_hsparts" (hash) are read back by
         * isUpdatedSortedParts.
         */
        private void saveSortedData(String sortedPartsStr, String hashedSortedParts) throws Exception {
            String encryptedParts = Utils.encrypt(name, sortedPartsStr);
            Preferences.getInstance().
                    putString(name + "_sparts", encryptedParts).
                    putString(name + "_hsparts",hashedSortedParts);
            LogWorker.debug("ClassifyImageModel","saveSortedData - data saved");
        }

        /**
         * loadedHash records requestedHash only on success, which updateModelFileIfNeeded compares
         * to skip reloading.
         */
        public void setLoadOnnxSuccess(boolean isLoadOnnxSuccess) {
            LogWorker.debug("ClassifyImageModel", name + " - setLoadOnnxSuccess called - isLoadOnnxSuccess: " + isLoadOnnxSuccess);
            this.loadSuccess = isLoadOnnxSuccess;
            loadedHash = isLoadOnnxSuccess?requestedHash:"";
        }

        public boolean isLoadSuccess() {
            return loadSuccess;
        }

        /**
         * An empty hash is rejected so isHashEqual always has a real value to compare.
         */
        public void setHashModelRequested(String hashModelRequested) throws Exception {
            if (TextUtils.isEmpty(hashModelRequested)){
                throw new Exception("hashModelRequested is empty");
            }
            this.requestedHash = hashModelRequested;
        }

        /**
         * Returns null when no engine exists or on any error; a failing predict clears the success
         * flag so the next updateModelFileIfNeeded reloads. Ties keep the lower index because only
         * a strictly greater score replaces the best; for scores [0.1, 0.7, 0.2] the result is [1,
         * 0.7].
         */
        public synchronized float[] classifyFrame(Bitmap bitmap) {
            if (engine == null) {
                LogWorker.logImportant("ClassifyImageModel", name + " - Image classifier has not been initialized; Skipped.");
                return null;
            }

            fillInputBuffer(bitmap);

            try {
                final float[] scores;
                try {
                    scores = this.engine.predict(inputBuffer, bitmap);
                } catch (Exception e) {
                    setLoadOnnxSuccess(false);
                    throw e;
                }

                topResult[0] = 0;
                topResult[1] = scores[0];
                for (int i = 1; i < scores.length; i++) {
                    if (scores[i] > topResult[1]) {
                        topResult[0] = i;
                        topResult[1] = scores[i];
                    }
                }

                return topResult;
            } catch (Throwable e) {
                LogWorker.logNormal("ClassifyImageModel", name + " - classifyFrame got error: " + Log.getStackTraceString(e));
                return null;
            }

        }

        /**
         * Releases the engine and in-memory bytes and clears loadedHash, so a later update reloads
         * from disk; errors are logged and rethrown.
         */
        public void close() {
            LogWorker.debug("ClassifyImageModel", name +" - close called");
            try {
                this.engine.close();
                this.engine = null;
                loadedHash = null;
                modelBytes = null;
                deleteUnneededFiles();
            } catch (Exception e) {
                Log.e("mk_d : ClassifyImageMod", "close got error: " + Log.getStackTraceString(e));
                throw e;
            }
        }

    }
}
