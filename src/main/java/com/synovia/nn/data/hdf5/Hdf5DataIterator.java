/*
 * Iterates one HDF5 split: the base iterator gets the split size and seed, and one channel per
 * configured entry is created from the open file. createChannels stays empty because the channels
 * are added in the constructor.
 */
package com.synovia.nn.data.hdf5;

import com.synovia.nn.data.BaseDataIterator;
import com.synovia.nn.proto.Adann;

import ncsa.hdf.object.h5.H5File;

public class Hdf5DataIterator extends BaseDataIterator {
	
	public Hdf5DataIterator(H5File dataFile, Adann.HDF5Database.HDF5Dataset datasetInfo, int maxDepth, long randomSeed) {
		super(datasetInfo.getSize(), randomSeed);
	    for (Adann.HDF5Database.HDF5DataChannel channel: datasetInfo.getChannelsList())
	      mChannels.add(Hdf5DataChannel.create(dataFile, channel, maxDepth, (int)datasetInfo.getSize()));
	}
	
	@Override
	protected void createChannels() {
	}
	
}
