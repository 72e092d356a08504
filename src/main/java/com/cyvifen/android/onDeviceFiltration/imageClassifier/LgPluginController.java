/*
 * Runs a model held as raw bytes through ONNX Runtime. Each predict call closes the previous
 * session, builds a fresh one from the stored bytes, feeds the float view of a prepared buffer as
 * the model's first input, and returns the first row of an output. predict is synchronized because
 * it replaces the shared session field, and close releases the session left by the last call.
 */
package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.graphics.Bitmap;

import app.log2.LogWorker;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LgPluginController {
    private final String model_name;
    OrtEnvironment environment = null;
    OrtSession session = null;
    byte[] modelByteBuffer;

    /**
     * Rejects a null model up front; model_name appears only in messages.
     */
    LgPluginController(byte[] model_byte_arr, String model_name) throws Exception {
        if (model_byte_arr == null) {
            throw new Exception("fail to load model " + model_name);
        }
        this.model_name = model_name;
        this.modelByteBuffer = model_byte_arr;
    }

    /**
     * Failures are logged rather than thrown, and they leave the session field unchanged.
     */
    private void createSession() {
        if (modelByteBuffer == null) {
            LogWorker.logNormal("OnnxRunTime", model_name + " - modelByteBuffer is null");
            return;
        }
        try {
            environment = OrtEnvironment.getEnvironment();
            session = environment.createSession(modelByteBuffer);
        } catch (Throwable throwable) {
            LogWorker.logImportant("OnnxRunTime", model_name + " - Failed to create OnnxRunTime session: " + throwable);
        }
    }

    public void close() {
        if (this.session != null) {
            try {
                this.session.close();
            } catch (OrtException e) {
                LogWorker.logImportant("OnnxRunTime", model_name + " - Failed to close OnnxRunTime session: " + e);
            }
        }
    }

    public synchronized float[] predict(ByteBuffer batch, Bitmap croppedBitmap) throws OrtException {
        if (modelByteBuffer == null)
            throw new OrtException(model_name + " - model_byte_arr is null");

        if (environment != null && session != null) {
            session.close();
        }

        createSession();

        float[] modelResult = null;
        try {
            batch.position(0);
            // The float view must hold width*height*3 values from position 0; for a 224x224 bitmap
            // that is 224*224*3 = 150528 floats.
            long[] shape = {1, croppedBitmap.getWidth(), croppedBitmap.getHeight(), 3};
            FloatBuffer floatBuffer = batch.asFloatBuffer();
            OnnxTensor tensor = OnnxTensor.createTensor(environment, floatBuffer, shape);
            Map<String, NodeInfo> inputs = session.getInputInfo();
            Map<String, OnnxTensor> stringOnnxTensorMap = new HashMap<>();
            // The tensor is bound to the first input the session reports.
            NodeInfo next = inputs.values().iterator().next();
            stringOnnxTensorMap.put(next.getName(), tensor);
            OrtSession.Result result = session.run(stringOnnxTensorMap);
            Iterator<Map.Entry<String, OnnxValue>> iterator = result.iterator();
            // Each output overwrites modelResult, so with several outputs the last one iterated
            // wins; [0] picks the single batch row.
            while (iterator.hasNext()) {
                Map.Entry<String, OnnxValue> op_name = iterator.next();
                OnnxTensor rawOutput = (OnnxTensor) op_name.getValue();
                modelResult = ((float[][]) rawOutput.getValue())[0];
            }
            result.close();
        } catch (Throwable throwable) {
            // Any failure is logged and predict returns null instead of throwing.
            LogWorker.logImportant("OnnxRunTime", model_name + " - Failed to perform OnnxRunTime prediction: " + throwable);
        }
        return modelResult;
    }
}
