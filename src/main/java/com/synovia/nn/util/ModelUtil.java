/*
 * Static helpers for layer math and model bookkeeping. They apply activation functions and their
 * derivatives to IMatrix objects as chosen by Hyperparams, expand index arrays into one-hot
 * vectors, and create initialized weight tensors. They also write checkpoint files through
 * ProtoUtil.writeMessage, pad layer dimensions to three entries, and free or reshape matrices that
 * may be null. applyNonlinearity and applyNonlinearityDeriv form a pair that switches on the same
 * Hyperparams field, but softmax has only the forward half here.
 */
package com.synovia.nn.util;

import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.proto.Adann;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class ModelUtil {

    /**
     * Nothing is returned, so the result is whatever the IMatrix operation leaves in mat. ELU
     * falls back to alpha 1.0 when the field is unset.
     */
    public static void applyNonlinearity(IMatrix mat, Adann.Hyperparams hyperparams) {
        switch (hyperparams.getNonlinearity()) {
        case LINEAR:
            break;

        case RELU:
            mat.relui();
            break;

        case ELU:
            mat.elui(hyperparams.hasEluAlpha() ? hyperparams.getEluAlpha() : 1.0f);
            break;

        case LOGISTIC:
            mat.logistici();
            break;

        case TANH:
            mat.tanhi();
            break;

        case SOFTMAX:
            mat.softmaxi();
            break;

        default:
            throw new UnsupportedOperationException("Unimplemented nonlinearity: "
                    + hyperparams.getNonlinearity().toString());
        }

    }

    /**
     * The derivative matrix is updated using the activation matrix, and both must have the same
     * dimensions. LINEAR leaves deriv untouched, since its derivative is 1. ELU uses the same
     * alpha default of 1.0 as the forward pass.
     */
    public static void applyNonlinearityDeriv(IMatrix acts, Adann.Hyperparams hyperparams, IMatrix deriv) {
        // Only checked when assertions are enabled with -ea.
        assert acts.sameDims(deriv, false);

        switch (hyperparams.getNonlinearity()) {
        case LINEAR:
            break;
        case RELU:
            deriv.reluDerivi(acts);
            break;

        case ELU:
            deriv.eluDerivi(acts, hyperparams.hasEluAlpha() ? hyperparams.getEluAlpha() : 1.0f);
            break;

        case LOGISTIC:
            deriv.logisticDerivi(acts);
            break;

        case TANH:
            deriv.tanhDerivi(acts);
            break;

        // softmax is special case
        case SOFTMAX:
            // Any call with SOFTMAX throws, so its gradient has to be computed by the caller.
            throw new UnsupportedOperationException("Intentionally not implemented");

        default:
            throw new UnsupportedOperationException("Unimplemented nonlinearity: "
                    + hyperparams.getNonlinearity().toString());
        }

    }

    /**
     * Each entry is a class index truncated to int, and it becomes a one-hot block of dimension
     * slots. For example, {2, 0} with dimension 3 gives {0,0,1, 1,0,0}, and 1.7 counts as index 1.
     * An empty input gives an empty array; an index outside 0..dimension-1 throws, and nothing is
     * returned.
     */
    public static float[] unsparse(float[] arrSparse, int dimension) {
        float[] arrFull = new float[dimension * arrSparse.length];
        Arrays.fill(arrFull, 0);
        for (int i = arrSparse.length - 1; i >= 0; i--) {
            int v = (int) arrSparse[i];
            if (v >= 0 && v < dimension) {
                arrFull[dimension * i + v] = 1f;
            } else
                throw new IllegalArgumentException(String.format(
                        "Invalid sparse value: %d, dimension = %d, element index: %d", v, dimension, i));
        }

        return arrFull;
    }

    /**
     * Creates a four-dimensional matrix ordered width, height, depth, samples, then fills it
     * according to the initialization mode.
     */
    public static IMatrix initialize(int width, int height, int depth, int samples,
            Adann.Hyperparams hyperParams, float fanIn, float fanOut) {
        IMatrix mRet = MatrixFactory.getFactory().createMatrix(new int[] { width, height, depth, samples });

        switch (hyperParams.getInitialization()) {
        case CONSTANT:
            mRet.setValue(hyperParams.getConstant());
            break;
        case DENSE_GAUSSIAN:
            mRet.randGaussian(hyperParams.getSigma());
            break;
        case DENSE_GAUSSIAN_SQRT_FAN_IN:
            mRet.randGaussian(hyperParams.getSigma() / (float) Math.sqrt(fanIn));
            break;
        case DENSE_UNIFORM:
            float sigma = hyperParams.getSigma();
            mRet.randUniform(-sigma, sigma);
            break;
        case DENSE_UNIFORM_SQRT_FAN_IN:
            // For example, sigma 0.1 and fanIn 100 give values drawn from -0.01 to 0.01.
            float sigmaFanIn = hyperParams.getSigma() / (float) Math.sqrt(fanIn);
            mRet.randUniform(-sigmaFanIn, sigmaFanIn);
            break;
        case DENSE_SCALED_IDENTITY:
            float scalingFactor = 1.0f;
            // The scale defaults to 1 when the field is unset.
            if (ProtoUtil.hasField(hyperParams, Adann.Hyperparams.SCALED_IDENTITY_FIELD_NUMBER))
                scalingFactor = hyperParams.getScaledIdentity();
            mRet.scaledIdentity(scalingFactor);
            break;
        case DENSE_UNIFORM_FAN_IN_FAN_OUT:
            // Sigma defaults to sqrt(2) when unset, then is divided by sqrt(fanIn + fanOut). For
            // example, fanIn 3 and fanOut 5 give sqrt(2)/sqrt(8) = 0.5, so the range is -0.5 to
            // 0.5.
            float s = hyperParams.hasSigma() ? hyperParams.getSigma() : (float) Math.sqrt(2f);
            s /= (float) Math.sqrt(fanIn + fanOut);
            mRet.randUniform(-s, s);
            break;
        case DENSE_ORTHOGONAL:
            mRet.randGaussian(1f);
            IMatrix[] svd = mRet.svd();
            // Picks svd[0] (U) when there are at least as many samples as sample dimensions,
            // otherwise svd[2] (V). The random Gaussian values are then replaced by that factor,
            // and scaling by sigma happens only when sigma is set.
            IMatrix orthogonalMat = mRet.getSampleCount() >= mRet.getSampleDim() ? svd[0] : svd[2];
            orthogonalMat.copyTo(mRet);

            if (hyperParams.hasSigma()) mRet.multi(hyperParams.getSigma());

            // free U, S, V
            for (IMatrix mm : svd) mm.free();
            break;
        default:
            throw new UnsupportedOperationException("Unimplemented initialization mode: "
                    + hyperParams.getInitialization().toString());
        }

        return mRet;
    }

    /**
     * Overwrites the same two "_BEST" files on every call. Write failures are only logged inside
     * writeMessage, so this never fails on I/O.
     */
    public static void checkpointModelBest(Adann.ModelData modelData, Adann.TrainOperation trainOp, Logger log) {
        if (!ProtoUtil.hasField(trainOp, Adann.TrainOperation.CHECKPOINT_PATH_FIELD_NUMBER)) {
            log.info("No checkpoint path specified. Skip checkpointing");
            return;
        }

        String sCheckpointPath = trainOp.getCheckpointPath();
        String sModelName = modelData.getName();
        ProtoUtil.writeMessage(trainOp, sCheckpointPath, String.format("%s_op_BEST.ann", sModelName));
        ProtoUtil.writeMessage(modelData, sCheckpointPath, String.format("%s_model_BEST.ann", sModelName));
    }

    /**
     * The operation file is overwritten on each call. With checkpointSameFile the model goes to
     * one file too; otherwise a step-numbered copy and a "_LAST" copy are written. For example,
     * model "net" at step 500 gives net_model_500.ann and net_model_LAST.ann.
     */
    public static void checkpointModel(Adann.ModelData modelData, Adann.TrainOperation trainOp, long trainingStep, Logger log) {
        if (!ProtoUtil.hasField(trainOp, Adann.TrainOperation.CHECKPOINT_PATH_FIELD_NUMBER)) {
            log.info("No checkpoint path specified. Skip checkpointing");
            return;
        }

        // checkpoint operation & model file
        String sModelName = modelData.getName();
        String sCheckpointPath = trainOp.getCheckpointPath();

        // write the last train operation data
        ProtoUtil.writeMessage(trainOp, sCheckpointPath, String.format("%s_op.ann", sModelName));

        // write the last model state
        if (trainOp.getCheckpointSameFile()) {
            ProtoUtil.writeMessage(modelData, sCheckpointPath, String.format("%s_model.ann", sModelName));
        } else {
            ProtoUtil.writeMessage(modelData, sCheckpointPath, String.format("%s_model_%d.ann", sModelName, trainingStep));
            ProtoUtil.writeMessage(modelData, sCheckpointPath, String.format("%s_model_LAST.ann", sModelName));
        }

    }

    /** 
     * Dimension for each layer has 1 to 3 entries,
     * with left-over filled with 1's. For example:
     *  [x] => [x,1,1]
     *  [x,y] => [x,y,1]
     *  [x,y,z] => [x,y,z]
     */
    public static int[] readProtoDimensions(List<Long> lsDimensions, String layerName) {
        // An empty list or more than three entries is rejected before any parsing. Zero is
        // accepted as a dimension; only negative values throw.
        if (lsDimensions.size() < 1 || lsDimensions.size() > 3)
            throw new IllegalArgumentException("Only accept input layer of dimension between 1 and 3");

        int[] dimensions = new int[] { 1, 1, 1 };

        for (int i = 0; i < lsDimensions.size(); i++) {
            long n = lsDimensions.get(i);
            if (n >= 0)
                dimensions[i] = (int) n;
            else
                throw new IllegalArgumentException(String.format("Invalid dimension: %d of layer %s", n, layerName));
        }

        return dimensions;
    }

    /**
     * Free matrix so the caller can set it to null for garbage and avoid
     * native (off-heap) memory leak
     * @param m
     * @return null matrix
     */
    public static IMatrix ensureFreed(IMatrix m){
        // Returns null so callers can write m = ensureFreed(m), which releases the matrix and
        // clears the reference in one step.
        if (m!=null)
            m.free();
        return null;
    }
    
    /**
     * Resize matrix to desired shape. create a new matrix if input matrix is null
     * @param m
     * @param shape
     * @return resized/newly created matrix
     */
    public static IMatrix ensureShape(IMatrix m, int[] shape){
        // A null input gets a new matrix from the factory; otherwise the same object is resized
        // and returned, so other references to it see the new shape.
        if (m==null)
            m = MatrixFactory.getFactory().createMatrix(shape, 0);
        else
            m.resize(shape);
        
        return m;
    }
}
