/*
 * Builds a data iterator over one CSV dataset: the base class gets the dataset size and random
 * seed, and each listed channel becomes a CSV channel.
 */
package com.synovia.nn.data.csv;

import com.synovia.nn.data.BaseDataIterator;
import com.synovia.nn.proto.Adann;

public class CsvDataIterator extends BaseDataIterator {
	
	public CsvDataIterator(String basePath, Adann.CsvDatabase.CsvDataset datasetInfo, int maxDepth, long randomSeed) {
		super(datasetInfo.getSize(), randomSeed);
		
		for (Adann.CsvDatabase.CsvDataChannel channel : datasetInfo.getChannelsList()) {
			// create picks the depth or no-depth channel type by whether a depth file template is
			// set.
			mChannels.add(CsvDataChannel.create(basePath, channel, maxDepth, (int)datasetInfo.getSize())); 
	   	}
	}
	
	@Override
	protected void createChannels() {		
		// channels are created in the constructor
	}
}
