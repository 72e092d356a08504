/*
 * Runs an image through an ordered chain of filters and stops at the first filter that marks the
 * shared ImgAns detected. The chain holds an optional pre-filter first, then models described by a
 * JSON array. One BitmapManipulation carries the current bitmap, its config and a scaled flag from
 * filter to filter, so a conversion one filter makes is seen by the next; classify is synchronized
 * because that object is reused. Models are acquired from ModelManagement, fetched through
 * prepareModels, checked through isReady and released through close. Subclasses use checkBlock to
 * decide whether a temporary-action model's miss arms onDetected for a later hit.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import android.graphics.Bitmap;

import app.log2.LogWorker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ImageClassifier {
    final String name;
    /**
     * Evaluation order for classify; index 0 holds the pre-filter whenever firstIsPre is true.
     */
    private final LinkedList<Filter> filters;
    /**
     * Models registered for lookup by name (accessType bit 2), used to resolve relatedModel
     * references while later models are constructed.
     */
    private final Map<String, ModelClassify> modelsByName;
    /**
     * Default threshold for models without modelThreshold, read when each model is built, and
     * copied into every new ImgAns.
     */
    public int imgThreshold;
    /**
     * Reused across classify calls, which is why classify is synchronized.
     */
    private BitmapManipulation manipulation;
    ModelManagement modelManagement;
    /**
     * Tells updatePreModel whether index 0 is a pre-filter to replace or remove, or whether it
     * must insert one.
     */
    private boolean firstIsPre = false;
    /**
     * Caches a positive isReady result; once true it is not recomputed.
     */
    private boolean ready = false;

    /**
     * Throws if ModelManagement has no instance, if any model entry fails to parse or load (the
     * error is logged, then rethrown), or if the chain ends up empty.
     */
    public ImageClassifier(String name, int threshold, Filter firstFilter, JSONArray models) throws Exception {
        LogWorker.logNormal("ImageClassifier", "ImageClassifier called - name: " + name + ", imgThreshold: " + threshold + ", firstFilter: " + firstFilter + ", wantedModels: " + models);
        this.name = name;
        this.imgThreshold = threshold;
        filters = new LinkedList<>();
        modelsByName = new HashMap<>();
        if (firstFilter != null) {
            filters.add(firstFilter);
            firstIsPre = true;
        }
        manipulation = new BitmapManipulation();
        modelManagement = ModelManagement.getInstance();
        if (modelManagement == null) {
            throw new Exception("ImageClassifier - modelManagement is null");
        }
        // Entries are processed in array order, so a model named in relatedModel must appear
        // earlier, with accessType bit 2 set, to be found by findModel.
        for (int val = 0; val < models.length(); val++) {
            JSONObject model = models.getJSONObject(val);
            try {
                String model_name = model.getString("modelName");
                String adviseModelName = null;
                // With no relatedModel the related threshold stays 0 and adviseModelName stays
                // null, so the model gets no advise model.
                int relatedThreshold = 0;
                if (model.has("relatedModel")) {
                    JSONObject relatedModel = model.getJSONObject("relatedModel");
                    adviseModelName = relatedModel.getString("modelName");
                    relatedThreshold = relatedModel.getInt("threshold");
                }
                int width = model.has("width") ? model.getInt("width") : 224;
                int height = model.has("height") ? model.getInt("height") : 224;
                double levelConfidence = model.getDouble("levelConfidence");
                boolean popBlockScreenTemporary = model.getBoolean("toDoTemporaryAction");
                // -1 makes ModelClassify fall back to imgThreshold.
                int modelThreshold = model.has("modelThreshold") ? model.getInt("modelThreshold") : -1;
                ModelClassify tModelClassify = new ModelClassify( model_name, levelConfidence, popBlockScreenTemporary, modelThreshold, adviseModelName,relatedThreshold, width, height);
                // accessType is a bit set defaulting to 1: bit 1 adds the model to the chain and
                // bit 2 makes it findable by name. A value of 3 does both, and 2 makes the model
                // usable only as another model's related model.
                int accessType;
                if (model.has("accessType"))
                    accessType = model.getInt("accessType");
                else
                    accessType = 1;
                LogWorker.logNormal("ImageClassifier", name + " - ImageClassifier - tModelClassify: " + tModelClassify);
                if ((accessType & 1) == 1)
                    filters.add(tModelClassify);
                if ((accessType & 2) == 2)
                    modelsByName.put(model_name, tModelClassify);
            } catch (Exception e) {
                LogWorker.logImportant("ImageClassifier", name + " - ImageClassifier - add model(" + model + ") got error: " + e);
                throw e;
            }
        }
        // The chain is empty when there is no pre-filter and no entry has bit 1, for example when
        // every model is declared with accessType 2.
        if (filters.isEmpty()) {
            String message = "Definition is not valid (" + models + ")";
            throw new Exception(message);
        }
    }

    /**
     * Null-safe entry point; each filter's close runs, and for models that releases them back to
     * ModelManagement.
     */
    public static void close(final ImageClassifier imageClassifier) {
        if (imageClassifier != null)
            imageClassifier.releaseFilters();
    }

    private void releaseFilters() {
        for (Filter filter : this.filters)
            filter.close();
    }

    private ModelClassify findModel(String name) {
        return modelsByName.get(name);
    }

    /**
     * Walks the chain from index 0 with one ImgAns that every filter writes into, so the returned
     * answer holds the values of the last filter run. skinPercentage is passed through for
     * pre-filters, and a negative value makes FallbackFilter compute it.
     */
    synchronized public ImgAns classify(Bitmap bitmap, int skinPercentage) {
        // scaled starts false so the first filter that scales works from the caller's bitmap.
        manipulation.set(bitmap, bitmap.getConfig(), false);
        final ImgAns ans = new ImgAns(imgThreshold, skinPercentage);

        final ListIterator<Filter> iterator = filters.listIterator(0);
        boolean popTemporaryFlashed = false;
        // don't remove <Filter>, otherwise 'iterator.next()' returns Object instead of 'Filter'
        while (true) {
            // The loop exits only through the breaks below; hasNext is checked before advancing
            // again.
            final Filter filter = iterator.next();
            if (filter == null)
                break;
            try {
                // Each filter gets its own target size before preparing, but config and the scaled
                // flag carry over, so a bitmap already scaled by an earlier model is not scaled
                // again.
                manipulation.setSize(filter.getWidth(), filter.getHeight());
                filter.prepareBitmap(manipulation);
                filter.score(manipulation.bitmap, ans);
                // A filter that never writes detected leaves it at its prior value, which is true
                // for the first filter because ImgAns starts detected.
                if (ans.detected) {
                    // onDetected fires only when a temporary-action filter earlier in this call
                    // had checkBlock return true. Example: with chain [pre, A temporary, B], pre
                    // and A miss, checkBlock returns true and B hits, so onDetected runs.
                    if (popTemporaryFlashed)
                        onDetected(ans);
                    break;
                }
                // The last filter ends the loop even when it misses, so checkBlock is never called
                // after it.
                if (!iterator.hasNext())
                    break;
                // Each later temporary-action miss calls checkBlock again and overwrites the flag.
                if (filter.isTemporaryAction())
                    popTemporaryFlashed = checkBlock(ans);
            } catch (Exception e) {
                // Errors are logged with the current filter, bitmap state and answer, then
                // rethrown to the caller.
                LogWorker.logNormal("ImageClassifier", "getImageScore(" + "mc: " + filter + ", bitmap: " + manipulation + ", imgAns: " + ans + ") got error: " + e);
                throw e;
            }
        }
        return ans;
    }

    /**
     * Called after a temporary-action filter that is not last in the chain misses; returning true
     * arms onDetected for a later hit in the same classify call.
     */
    public abstract boolean checkBlock(ImgAns ans);

    /**
     * Called at most once per classify, and only on a hit that follows an armed checkBlock.
     */
    public abstract void onDetected(ImgAns ans);

    public String getName() {
        return name;
    }

    /**
     * True only when every filter in the chain reports isDownloaded, and pre-filters always do
     * through the Filter default. Once true it stays true, even if updatePreModel later changes
     * the chain.
     */
    public boolean isReady() {
        if (!ready) {
            for (Filter filter : filters) {
                if (!filter.isDownloaded())
                    return false;
            }
            ready = true;
        }
        return ready;
    }

    /**
     * Starts a download for each filter whose needsDownload is true, all sharing one counting
     * callback. onDone runs once that callback has been invoked as many times as the chain had
     * filters at this call; with a null onDone each download receives null.
     */
    public void prepareModels(Runnable onDone) {
        Runnable runnable = null;
        if (onDone != null) {
            runnable = new Runnable() {
                int count = 0;
                final int total = filters.size();
                final Runnable done = onDone;
                @Override
                public void run() {
                    count++;
                    if (count >= total) {
                        LogWorker.logNormal("ImageClassifier", name + " - run - all downloadings(" + total + ") successfull");
                        done.run();
                    }
                }
            };
        }
        for (Filter filter : filters) {
            if (filter.needsDownload())
                filter.download(runnable);
        }
    }

    /**
     * A null argument removes an existing pre-filter. A pre-filter of a different class replaces
     * the one at index 0, and with no pre-filter the new one is inserted there. A new instance of
     * the current class is ignored, so a changed threshold on it does not take effect.
     */
    public void updatePreModel(BaseFilter newPreModel) {
        LogWorker.logNormal("ImageClassifier", "updatePreModel called - firstIsPre: " + firstIsPre + ", preModel: " + newPreModel);
        if (newPreModel == null) {
            if (firstIsPre) {
                this.filters.remove(0);
                firstIsPre = false;
            }
        } else if (firstIsPre) {
            final Filter currentPreModel = this.filters.get(0);
            if (!currentPreModel.getClass().equals(newPreModel.getClass())) {
                LogWorker.logNormal("ImageClassifier", "updatePreModel - currentPreModel: " + currentPreModel);
                this.filters.remove( 0);
                this.filters.add(0, newPreModel);
            }
        } else {
            this.filters.add(0, newPreModel);
            firstIsPre = true;
        }
    }

    @Override
    public String toString() {
        return "ImageClassifier{" + name + "}";
    }

    /**
     * Mutable bitmap state passed along the chain. prepareBitmap implementations replace bitmap
     * and update config and scaled to match, while width and height are the target size set for
     * each filter.
     */
    public static class BitmapManipulation {
        Bitmap bitmap;
        Bitmap.Config config;
        boolean scaled;
        int width = 224;
        int height = 224;

        public void set(Bitmap bitmap, Bitmap.Config config, boolean scaled) {
            this.bitmap = bitmap;
            this.config = config;
            this.scaled = scaled;
        }

        public void setWithSize(Bitmap bitmap, Bitmap.Config config, boolean scaled, int width, int height) {
            this.set(bitmap, config, scaled);
            this.setSize(width, height);
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return "BitmapManipulation{" +
                    "bitmap=" + (bitmap == null ? "null" : "(" + bitmap.getHeight() + "," + bitmap.getWidth() + ")") +
                    ", bitmapConfig=" + config +
                    ", isScaled=" + scaled +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

    /**
     * Inner class, so it reads the enclosing classifier's modelManagement, modelsByName and
     * imgThreshold. It wraps one ModelManagement model and optionally a related advise model whose
     * hit switches the threshold for a second decision.
     */
    private class ModelClassify implements Filter {
        ImageClassifier classifier;
        ModelManagement.ImageClassifier model;
        ModelClassify adviseModel;
        double levelConfidence;
        boolean popBlockScreenTemporary;
        private final int modelThreshold;
        int relatedModelThreshold;
        /**
         * Private answer reused on each advise call, created with the advise model's own
         * threshold.
         */
        private ImgAns result;
        int width;
        int height;

        /**
         * acquireModel is the only call here that can raise the declared ModelMissedException.
         */
        public ModelClassify(String modelName, double levelConfidence, boolean popBlockScreenTemporary, int modelThreshold, String adviseModelName, int relatedThreshold, int width, int height) throws ModelManagement.ModelMissedException {
            model = modelManagement.acquireModel(modelName);
            this.levelConfidence = levelConfidence;
            this.popBlockScreenTemporary = popBlockScreenTemporary;
            this.relatedModelThreshold = relatedThreshold;
            this.classifier = ImageClassifier.this;
            // The fallback copies imgThreshold as it is at construction, so later changes to
            // imgThreshold do not reach this model.
            if (modelThreshold >= 0)
                this.modelThreshold = modelThreshold;
            else
                this.modelThreshold = ImageClassifier.this.imgThreshold;
            if (adviseModelName != null) {
                // Names are separated by ';' and each is looked up, but adviseModel keeps only the
                // last lookup, so a missing final name leaves it null even if an earlier name was
                // found.
                String[] amn = adviseModelName.split(";");
                for (String name: amn) {
                    adviseModel = classifier.findModel(name);
                    if (adviseModel != null) {
                        result = new ImgAns(adviseModel.modelThreshold, -1);
                    }
                    manipulation = new BitmapManipulation();
                }
            }
            this.width = width;
            this.height = height;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public boolean isTemporaryAction() {
            return popBlockScreenTemporary;
        }

        @Override
        public void close() {
            modelManagement.releaseModel(getModelName());
        }

        @Override
        public void prepareBitmap(BitmapManipulation manipulation) {
            // Converts to RGB_565 and scales to the target size at most once each; the updated
            // flags stop later filters in the same chain from converting or scaling again.
            if (manipulation.config != Bitmap.Config.RGB_565) {
                manipulation.bitmap = manipulation.bitmap.copy(Bitmap.Config.RGB_565, true);
                manipulation.config = Bitmap.Config.RGB_565;
            }
            if (!manipulation.scaled) {
                manipulation.bitmap = Bitmap.createScaledBitmap(manipulation.bitmap, manipulation.width, manipulation.height, true);
                manipulation.scaled = true;
            }
        }

        @Override
        public boolean needsDownload() {
            // Always true, so prepareModels hands every model the shared download callback.
            return true;
        }

        @Override
        public void score(Bitmap bitmap, ImgAns ans) {
            try {
                int ret_a = modelThreshold;
                // A model registered by name may also run as another model's advise model, on a
                // bitmap prepared for that caller, so here it makes its own RGB_565 copy at its
                // own width and height.
                if (modelsByName.containsKey(model.name)) {
                    BitmapManipulation manipulation = new BitmapManipulation();
                    manipulation.setWithSize(bitmap, bitmap.getConfig(), false, width, height);
                    this.prepareBitmap(manipulation);
                    bitmap = manipulation.bitmap;
                }
                // The result is read as score at index 0 and confidence at index 1.
                float[] model_answers = model.classifyFrame(bitmap);
                ans.requestedConfidence = levelConfidence;
                ans.foundConfidence = model_answers[1];
                ans.modelName = model.name;
                // Confidence below levelConfidence forces the score to 5, otherwise the score is
                // truncated to int. Example: levelConfidence 0.6, answers {7.4, 0.8} and threshold
                // 5 give score 7 and a hit. With confidence 0.5 the score is 5, and 5 > 5 fails.
                ans.imageScore = ans.foundConfidence < levelConfidence ? 5 : (int) (model_answers[0]);
                ans.detected = ans.imageScore > ret_a;
                // A second decision runs only on a miss and only if the related threshold differs.
                // Example: modelThreshold 6, related threshold 4 and score 5 miss at first; if the
                // advise model detects, the threshold becomes 4 and 5 > 4 detects.
                if ((adviseModel != null) && (relatedModelThreshold != ret_a) && !ans.detected) {
                    adviseModel.score(bitmap, result);
                    if (result.detected)
                        ret_a = relatedModelThreshold;
                    ans.imageScore = model_answers[1] < levelConfidence ? 5 : (int) (model_answers[0]);
                    ans.detected =  ans.imageScore > ret_a;
                }

                LogWorker.logNormal("ImageClassifier", "setImgAns - model: " + model.name + " answer: " + ans.detected + " threshold: " + ret_a);
            } catch (Exception e) {
                // Scoring errors are logged and swallowed, so ans keeps whatever fields were set
                // before the failure.
                LogWorker.logImportant("ImageClassifier", "setImgAns got error: " + e);
            }
        }

        @Override
        public void download(Runnable runnable) {
            model.updateModelFileIfNeeded(runnable);
        }

        @Override
        public boolean isDownloaded() {
            return model.isLoadSuccess();
        }

        public String getModelName() {
            return model.name;
        }

        @Override
        public String toString() {
            return "ModelClassify{" +
                    "model=" + model.name +
                    ", levelConfidence=" + levelConfidence +
                    ", popBlockScreenTemporary=" + popBlockScreenTemporary +
                    ", modelThreshold= " + modelThreshold +
                    ", adviseModel=" + adviseModel +
                    ", relatedModelThreshold=" + relatedModelThreshold +
                    ", width=" + width +
                    '}';
        }
    }

    /**
     * Contract for chain members; the defaults describe a filter that needs no download, targets
     * 224x224 and never triggers checkBlock.
     */
    public interface Filter {
        default int getHeight() {
            return 224;
        }

        default int getWidth() {
            return 224;
        }

        default boolean isTemporaryAction() {
            return false;
        }

        default void close() {
        }

        void prepareBitmap(BitmapManipulation manipulation);

        default boolean needsDownload() {
            return false;
        }

        /**
         * Setting ans.detected to false lets classify continue; leaving it true stops the chain.
         */
        void score(Bitmap bitmap, ImgAns ans);

        default void download(Runnable runnable) {
            // nothing to fetch: report done at once
            if (runnable != null)
                runnable.run();
        }

        default boolean isDownloaded() {
            return true;
        }
    }

    /**
     * One answer shared by all filters of a classify call, or reused privately by a model for its
     * advise model.
     */
    public static class ImgAns {
        String modelName;
        public DetectorType detector;
        /**
         * Starts true, so a filter must clear it for the chain to continue.
         */
        public boolean detected = true;
        public float foundConfidence;
        double requestedConfidence;
        public int imageScore = 5;
        public int imgThreshold;
        /**
         * A negative value makes FallbackFilter compute the share instead of reusing it.
         */
        public int skinPercentage;

        public ImgAns(int imgThreshold, int skinPercentage) {
            this.imgThreshold = imgThreshold;
            this.skinPercentage = skinPercentage;
        }

        @Override
        public String toString() {
            return "ImgAns{" +
                    "model='" + modelName + '\'' +
                    ", imageScore=" + imageScore +
                    ", skinDetector=" + detector +
                    ", skinPercentage=" + skinPercentage +
                    ", imgThreshold=" + imgThreshold +
                    ", foundConfidence=" + foundConfidence +
                    ", requestedConfidence=" + requestedConfidence +
                    '}';
        }

        public enum DetectorType {
            SCREENSHOT_TAKER,
            PRE_MODEL,
        }
    }

    /**
     * Pre-filter base class. Everything except prepareBitmap and score is delegated to
     * Filter's default methods, and name is the concrete class's simple name.
     */
    public static abstract class BaseFilter implements Filter {
        /**
         * Cut-off used by the subclass; for the skin filters it is a percentage of sampled pixels.
         */
        int threshold;
        final String name;

        public BaseFilter(int threshold) {
            this.threshold = threshold;
            this.name = this.getClass().getSimpleName();
        }

        @Override
        public int getHeight() {
            return Filter.super.getHeight();
        }

        @Override
        public int getWidth() {
            return Filter.super.getWidth();
        }

        @Override
        public boolean isTemporaryAction() {
            return Filter.super.isTemporaryAction();
        }

        @Override
        public void close() {
            Filter.super.close();
        }

        @Override
        public boolean needsDownload() {
            return Filter.super.needsDownload();
        }

        @Override
        public void download(Runnable runnable) {
            Filter.super.download(runnable);
        }

        @Override
        public boolean isDownloaded() {
            return Filter.super.isDownloaded();
        }

        @Override
        public String toString() {
            return name + "{" +
                    "threshold=" + threshold +
                    '}';
        }
    }
}
