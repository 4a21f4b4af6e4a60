/*
 * Writes per-batch layer outputs for one model and dataset through two writers: raw activations of
 * the configured activation layers, and row-wise argmax indices of the configured class layers.
 * The constructor fixes the layer lists and opens both writers; extract is called after each
 * forward pass, and close once at the end.
 */
package com.synovia.nn.evaluation;

import com.synovia.nn.data.DataWriterFactory;
import com.synovia.nn.data.IDataWriter;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.model.IModel;
import com.synovia.nn.proto.Adann;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RepresentationExtractor {
    private String[] mExtractedActLayers;
    private String[] mExtractedClassLayers;
    private String[] mAllLayers;
    private IDataWriter mActsWriter;
    private IDataWriter mClassWriter;
    private String mOutputPath;

    public RepresentationExtractor(Adann.EvalOperation evalOp, String modelName, String datasetName) {
        mExtractedActLayers = new String[evalOp.getExtractedActLayersCount()];
        evalOp.getExtractedActLayersList().toArray(mExtractedActLayers);

        mExtractedClassLayers = new String[evalOp.getExtractedClassLayersCount()];
        evalOp.getExtractedClassLayersList().toArray(mExtractedClassLayers);

        // Activations are fetched once for the union of both lists, so a layer named in both
        // appears once; acts [h1, h2] and classes [h2, out] give [h1, h2, out].
        List<String> lsAllLayers = new ArrayList<>(Arrays.asList(mExtractedActLayers));
        for (String layerName : mExtractedClassLayers) {
            if (!lsAllLayers.contains(layerName)) {
                lsAllLayers.add(layerName);
            }
        }
        mAllLayers = lsAllLayers.toArray(new String[0]);

        // Every character that is not an ASCII letter or digit becomes an underscore, so "my-model
        // v2" becomes "my_model_v2".
        modelName = modelName.replaceAll("[^A-Za-z0-9]", "_");
        // The reported path joins output dir, model and dataset, while the writers receive only
        // the model and dataset prefix.
        mOutputPath = Paths.get(evalOp.getOutputDir(), modelName, datasetName).toString();

        String pathPrefix = modelName + File.separator + datasetName + File.separator;
        mActsWriter = DataWriterFactory.create(evalOp, pathPrefix + "acts");
        mClassWriter = DataWriterFactory.create(evalOp, pathPrefix + "classes");
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void extract(IModel model){
        Map<String, IMatrix> mActs = new HashMap<>();
        model.getActivations(mAllLayers, mActs);

        IMatrix[] acts = new IMatrix[mExtractedActLayers.length];
        IMatrix[] classes = new IMatrix[mExtractedClassLayers.length];

        for (int i = mExtractedActLayers.length - 1; i >= 0; i--) {
            acts[i] = mActs.get(mExtractedActLayers[i]);
        }

        for (int i = mExtractedClassLayers.length - 1; i >= 0; i--) {
            IMatrix layerActs = mActs.get(mExtractedClassLayers[i]);
            // Each class layer is reduced to the index of the largest value in every row.
            classes[i] = layerActs.argMaxRow();
        }

        // Names and matrices are passed in the same order, so matrix i belongs to layer name i.
        mActsWriter.write(mExtractedActLayers, acts);
        mClassWriter.write(mExtractedClassLayers, classes);

        // clean up
        mActs.clear();
        // Only the argmax matrices are freed, since they were created here; the activation
        // matrices are not freed here.
        for (IMatrix classMatrix : classes)
            classMatrix.free();
    }

    public void close() {
        mActsWriter.close();
        mClassWriter.close();
    }
}
