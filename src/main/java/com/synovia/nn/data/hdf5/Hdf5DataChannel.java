/*
 * Base of the HDF5 data channels: it keeps the channel description, the sample count and the
 * channel's dimensions, and multiplies those dimensions into the value count of one sample step.
 * The static factory picks the depth-aware subclass when the description carries a depth field,
 * and the flat subclass otherwise. Two static readers load a whole HDF5 dataset by key into a Java
 * array. They accept only float or integer data, narrow 8-byte values to 4 bytes, and report every
 * problem as IllegalArgumentException.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.IDataChannel;
import com.synovia.nn.data.common.DataUtil;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import ncsa.hdf.object.Dataset;
import ncsa.hdf.object.Datatype;
import ncsa.hdf.object.h5.H5File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Hdf5DataChannel implements IDataChannel {
  protected static final Logger LOG = LoggerFactory.getLogger(Hdf5DataChannel.class);
  
  protected int mSampleCount;
  protected Adann.HDF5Database.HDF5DataChannel mDataChannel;
  protected int[] mDimensions;
  protected int mTotalDimension;

  public Hdf5DataChannel(final Adann.HDF5Database.HDF5DataChannel dataChannel, int sampleCount) {
    mSampleCount = sampleCount;
    mDataChannel = dataChannel.toBuilder().build();
    // Subclasses index entries 0 to 2, so three dimensions are expected. getName already works
    // here because mDataChannel is assigned on the line above.
    mDimensions = DataUtil.readProtoDataDimensions(mDataChannel.getDimensionsList(), 3, getName());
    // Product of all dimensions, which is the number of values in one dense sample step; for
    // dimensions 28, 28 and 1 it is 784.
    mTotalDimension = 1;
    for (int i: mDimensions) 
      mTotalDimension *= i;
  }
  
  @Override
  public String getName() {
    return mDataChannel.getName();
  }
  
  public static Hdf5DataChannel create(H5File dataFile, Adann.HDF5Database.HDF5DataChannel dataChannel, int maxDepth,
      int sampleCount) {
    if (ProtoUtil.hasField(dataChannel, Adann.HDF5Database.HDF5DataChannel.DEPTH_FIELD_NUMBER))
      return new Hdf5DataChannelWithDepth(dataFile, dataChannel, maxDepth, sampleCount);
    else
      // NOTE: maxDepth is ignored
      return new Hdf5DataChannelNoDepth(dataFile, dataChannel, sampleCount);
  }
  
  // Helper function to get data out of HDF5
  public static float[] getH5FloatData(H5File dataFile, String sKey) {
    Dataset ds;
    try {
      // Lookup failures from the library are wrapped, and a missing key (null) is reported just
      // below, so callers only see IllegalArgumentException.
      ds = (Dataset)dataFile.get(sKey);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }
    
    if (ds == null)
      throw new IllegalArgumentException("Couldn't find the H5 data channel with key: " + sKey);
    // The dataset is opened before init and getData. The id is kept so the finally block can close
    // the dataset.
    int dsId = ds.open();
    float[] arrData = null;
    try {
      ds.init();
      Datatype dt = ds.getDatatype();
      if (dt.getDatatypeClass() != Datatype.CLASS_FLOAT)
        throw new IllegalArgumentException("The datatype of HDF5 data must be "
            + "float");
    
      if (dt.getDatatypeSize() == 4)
        try {
          arrData = (float[])ds.getData();
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        } else if (dt.getDatatypeSize() == 8) {
          LOG.warn(String.format("HDF5 data (key=%s) is a 8-byte floating point array. Converting into 4-byte floats",
              sKey));
          try {
            // Guava boxes the doubles into a list and converts each one with floatValue, so
            // precision beyond float is lost.
            arrData = Floats.toArray(Doubles.asList((double[])ds.getData()));
          } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
          }
        }
        else
          throw new IllegalArgumentException(String.format("Couldn't read floating point numbers of size %d bytes", 
              dt.getDatatypeSize()));
    } finally {
      // closed also when the checks or the read above throw
      if (dsId >= 0)
        ds.close(dsId);
    }
    // Reached only when no branch above assigned data, for instance when getData returned null.
    if (arrData == null)
      throw new IllegalArgumentException("Couldn't read dataset with key " + sKey);
    return arrData;
  }
  
  public static int[] getH5IntData(H5File dataFile, String sKey) {
    Dataset ds;
    try {
      ds = (Dataset)dataFile.get(sKey);
    } catch (Exception ex) {
      throw new IllegalArgumentException(ex);
    }
    
    if (ds == null)
      throw new IllegalArgumentException("Couldn't find the H5 data channel with key: " + sKey);
    int dsId = ds.open();
    int[] arrData = null;
    try {
      ds.init();
      Datatype dt = ds.getDatatype();
      if (dt.getDatatypeClass() != Datatype.CLASS_INTEGER)
        throw new IllegalArgumentException("The datatype of HDF5 data must be "
            + "int");
    
      if (dt.getDatatypeSize() == 4)
        try {
          arrData = (int[])ds.getData();
        } catch (Exception ex) {
          throw new IllegalArgumentException(ex);
        } else if (dt.getDatatypeSize() == 8) {
          LOG.warn(String.format("HDF5 data (key=%s) is a 8-byte integer array. Converting into 4-byte integers",
              sKey));
          try {
            // Guava boxes the longs into a list and converts each one with intValue into the new
            // int array.
            arrData = Ints.toArray(Longs.asList((long[])ds.getData()));
          } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
          }
        }
        else
          throw new IllegalArgumentException(String.format("Couldn't read integer numbers of size %d bytes", 
              dt.getDatatypeSize()));
    } finally {
      // closed also when the checks or the read above throw
      if (dsId >= 0)
        ds.close(dsId);
    }
    if (arrData == null)
      throw new IllegalArgumentException("Couldn't read dataset with key " + sKey);
    return arrData;
  }
}
