/*
 * A convolution edge between two layers that owns a filter matrix sized from kernel height and
 * width, the input layer's depth and the output channel count. The constructor registers the edge
 * with both layers and reads the kernel geometry. initialize() must run before forward() or
 * backward(), because it creates the filters. forward() convolves node1's activations into a
 * reused buffer. backward() computes per-sample input and filter gradients, sums the filter
 * gradients over the batch and passes the input gradients to node1. Derivatives and filters are
 * published under getKey() so an optimizer can return them through updateParameters().
 */
package com.synovia.nn.edges;

import com.synovia.nn.layers.ILayer;
import com.synovia.nn.math.IMatrix;
import com.synovia.nn.math.MathUtil;
import com.synovia.nn.math.MatrixFactory;
import com.synovia.nn.model.DerivativePair;
import com.synovia.nn.model.DerivativeSet;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ModelUtil;
import com.synovia.nn.util.ProtoUtil;

import java.util.Map;

public class CnnEdge implements IEdge {
  private ILayer mNode1;
  private ILayer mNode2;
  private Adann.EdgeData mEdgeData;

  protected IMatrix mFilters = null;
  private IMatrix mDeriv = null;
  private IMatrix mDerivOld = null;
  private IMatrix mForwardVals = null;
  private IMatrix mBackwardVals = null;

  protected Adann.Hyperparams mWorkingHyperparams;
  
  private int mHeight;
  private int mWidth;  
  private int mPadW; 
  private int mPadH;
  private int mStrideH;
  private int mStrideW;
  private int mNumOutputChannels;

  public CnnEdge(Adann.EdgeData edgeData, ILayer node1, ILayer node2) {
    mNode1 = node1;
    mNode2 = node2;

    mEdgeData = Adann.EdgeData.newBuilder().mergeFrom(edgeData).build();
    // The edge's own hyperparams are kept separately so initialize() can layer them over the
    // global ones.
    mWorkingHyperparams = edgeData.getHyperParams().toBuilder().build();
    
     mNode1.addOutgoingEdge(this);
     mNode2.addIncomingEdge(this);
     
     // field numbers: 1 = height, 2 = width, 7 = num_output_channels
     if (ProtoUtil.hasField(edgeData.getCnnEdge(), 1)) {
         mHeight= (int) edgeData.getCnnEdge().getHeight();
     } else {
         throw new IllegalArgumentException("Height was not defined in the protobuf file");
     }
     if (ProtoUtil.hasField(edgeData.getCnnEdge(), 2)) {
         mWidth= (int) edgeData.getCnnEdge().getWidth();
     } else {
         throw new IllegalArgumentException("Width was not defined in the protobuf file");
     }
     // Padding and stride are optional, and an unset field reads as 0 from the proto.
     mPadH= (int) edgeData.getCnnEdge().getPadH();
     mPadW= (int) edgeData.getCnnEdge().getPadW();
     mStrideH= (int) edgeData.getCnnEdge().getStrideH();
     mStrideW= (int) edgeData.getCnnEdge().getStrideW();
     if (ProtoUtil.hasField(edgeData.getCnnEdge(), 7)) {
         mNumOutputChannels = (int) edgeData.getCnnEdge().getNumOutputChannels();
     } else {
         throw new IllegalArgumentException("Num_output_channels was not defined in the protobuf file");
     }
    
  }

  @Override
  public String getKey() {
    // For example, "edge:cnn:conv1:conv2". The same key is used in collectDerivatives,
    // collectParameters, setParameters and updateParameters.
    return "edge:cnn:" + mNode1.getName() + ":" + mNode2.getName();
  }

  @Override
  public ILayer getNode1() {
    return mNode1;
  }

  @Override
  public ILayer getNode2() {
    return mNode2;
  }

  @Override
  public void initialize(Adann.Hyperparams globalHyperparams) {
    // override global parameters with local parameters
    mWorkingHyperparams = globalHyperparams.toBuilder().mergeFrom(mWorkingHyperparams).build();
    // Merging happens first, then free() drops the old filters and derivatives so everything is
    // rebuilt at the new shape.
    free(); // in case this is called twice before free() is ever explicitly called
    int d = mNode1.getDepth();
    // The fan-in passed is width*height*depth. A 3x3 kernel over 16 input channels gives 144.
    mFilters = ModelUtil.initialize(mWidth, mHeight, d, mNumOutputChannels,
        getHyperparams(), mWidth * mHeight * d, 1.0f);
  }

  @Override
  public int[] computeOutputShape() {
    int[] shape = new int[3];
    int inpWidth = mNode1.getWidth();
    int inpHeight = mNode1.getHeight();
    // The first two shape entries are the spatial sizes in the order getConvDimension returns
    // them, and the third is the output channel count.
    int[] arr = MathUtil.getConvDimension(inpWidth, inpHeight, mWidth, mHeight,
                       mPadW, mPadH, mStrideW, mStrideH);    
    
    shape[0] = arr[0];
    shape[1] = arr[1];
    shape[2] = mNumOutputChannels;
    return shape;
  }

  @Override
  public IMatrix forward() {
    // A 1x1x1x1 placeholder passed to conv2d as its output target. It is created once, reused
    // across calls and released in free().
    if (mForwardVals == null) {
      mForwardVals = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    }
    mNode1.getActivations().conv2d(mFilters, mNode1.getDepth(),
        mNode1.getHeight(), mNode1.getWidth(), mHeight, mWidth, mPadH, mPadW, mStrideH, mStrideW, mForwardVals);
    return mForwardVals;
  }

  @Override
  public void backward(IMatrix upperDeriv) {
    // The incoming derivative's depth must equal the filters' sample count, or the edge throws
    // before touching any buffers.
    if (upperDeriv.getDepth() != mFilters.getSampleCount()) {
      throw new IllegalArgumentException(String.format(
          "Inconsistent dimension between derivatives (%d) and number of channels (%d)",
          upperDeriv.getDepth(), mFilters.getSampleCount()));
    }

    if (mDeriv == null) {
      mDeriv = MatrixFactory.getFactory().createMatrix(mFilters.shape(), 0);
    }
    if (mDerivOld == null) {
      mDerivOld = MatrixFactory.getFactory().createMatrix(mDeriv.shape(), 0);
    }
    // The previous step's derivative is saved before this call overwrites mDeriv.
    // collectDerivatives hands both to the optimizer.
    mDeriv.copyTo(mDerivOld);
    
    IMatrix mNode1Acts = mNode1.getActivations();
    if (mBackwardVals == null) {
      mBackwardVals = MatrixFactory.getFactory().createMatrix(mNode1Acts.shape(), 0);
    }
    IMatrix tmpDeriv = MatrixFactory.getFactory().createMatrix(mFilters.shape(), 0);
    IMatrix tmpSlice = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    IMatrix tmpInputSlice = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    IMatrix tmpBackwardVals = MatrixFactory.getFactory().createMatrix(new int[]{1, 1, 1, 1});
    // Sample 0 copies into mDeriv and later samples add to it, so mDeriv ends as the batch sum; a
    // batch of 4 gives the sum of four per-sample gradients. Each sample's input gradient goes
    // into slice i of mBackwardVals.
    for (int i = 0; i < mNode1Acts.getSampleCount(); i++) {
      upperDeriv.getSliceSampleAndReshape(i, tmpSlice);
      mNode1Acts.getSliceSampleAndReshape(i,  tmpInputSlice);
      tmpSlice.conv2dBackward(tmpInputSlice, tmpSlice, mFilters, mNode1.getDepth(),
          mNode1.getHeight(), mNode1.getWidth(), mHeight, mWidth, mPadH, mPadW, mStrideH, mStrideW, tmpBackwardVals, tmpDeriv);
      // Reorders the per-sample input gradient to width, height, sample count, 1 before storing it
      // as sample slice i.
      tmpBackwardVals.reshape(new int[]{tmpBackwardVals.getWidth(), tmpBackwardVals.getHeight(), tmpBackwardVals.getSampleCount(), 1});
      mBackwardVals.setSliceSample(tmpBackwardVals, i);
      tmpDeriv.reshape(mFilters.shape());
      if (i == 0) {
        tmpDeriv.copyTo( mDeriv);
      } else {
        mDeriv.addi(tmpDeriv, 1);
      }
    }
    mNode1.accumulateDerivatives(mBackwardVals, false);

    // The temporaries are allocated and released on every call, unlike the member buffers kept
    // across calls.
    tmpDeriv.free();
    tmpSlice.free();
    tmpInputSlice.free();
    tmpBackwardVals.free();
  }

  @Override
  public void collectDerivatives(DerivativeSet derivSet) {
    derivSet.put(getKey(), new DerivativePair(mDeriv, mDerivOld, mFilters));
  }

  @Override
  public Adann.Hyperparams getHyperparams() {
    return mWorkingHyperparams;
  }

  @Override
  public Adann.EdgeData getEdgeData() {
    return mEdgeData;
  }

  @Override
  public void collectParameters(Map<String, Adann.Matrix> paramSet) {
    paramSet.put(getKey(), mFilters.toProto());
  }

  /**
   * A missing key throws before anything is freed. Otherwise all matrices, including derivatives
   * and buffers, are released and only the filters are rebuilt from the proto.
   */
  @Override
  public void setParameters(Map<String, Adann.Matrix> paramSet) {
    String k = getKey();
    if (!paramSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
    }
    free();
    mFilters = MatrixFactory.getFactory().createMatrix(paramSet.get(k));
  }

  @Override
  public void updateParameters(DerivativeSet derivSet) {
    String k = getKey();
    if (!derivSet.containsKey(k)) {
      throw new IllegalArgumentException("Couldn't find parameters for edge with key = " + k);
    }
    DerivativePair derivPair = derivSet.get(k);
    // The identity check skips the copy when the optimizer returned this edge's own matrix.
    // Otherwise mDeriv is recreated if it was freed and then overwritten. The filters then add
    // mDeriv unchanged, so it must already carry the step's sign and scale.
    if (mDeriv != derivPair.mNewDeriv) {
      if (mDeriv == null) {
        mDeriv = MatrixFactory.getFactory().createMatrix(derivPair.mNewDeriv.shape(), 0);
      }
      derivPair.mNewDeriv.copyTo(mDeriv);
    }
    // take a step in the down-hill direction
    mFilters.addi(mDeriv, 1);
  }

  @Override
  public void free() {
    // Releases every matrix the edge owns, filters included, so initialize() or setParameters() is
    // needed before the next forward().
    mFilters = ModelUtil.ensureFreed(mFilters);
    mDeriv = ModelUtil.ensureFreed(mDeriv);
    mDerivOld = ModelUtil.ensureFreed(mDerivOld);
    mForwardVals = ModelUtil.ensureFreed(mForwardVals);
    mBackwardVals = ModelUtil.ensureFreed(mBackwardVals);
  }
}
