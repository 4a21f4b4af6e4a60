package com.synovia.nn.data.csv;

import com.synovia.nn.data.IDataChannel;
import com.synovia.nn.data.common.DataUtil;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;
import com.google.common.primitives.Floats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One column group of a CSV dataset, holding a fixed number of samples that can be read in
 * batches.
 */
public abstract class CsvDataChannel implements IDataChannel {
	protected static final Logger LOG = LoggerFactory.getLogger(CsvDataChannel.class);
	
	private static final String DEFAULT_CSV_SEPARATOR = ","; 
	
	protected Adann.CsvDatabase.CsvDataChannel	mDataChannel;
	

	// dimensions of the data channel, _not_ of the whole data
	// it is always has 3 elems (using 1 for non-specified dims, [dim1, dim2, dim3]
	// if it is a 2D image, then dim3 = 1
	// if it is a 3D image, dim3 = depth of the cube
	protected int[]		mDimensions;			
	protected int		mTotalDimension;	// = dim1 * dim2 * dim3
	protected int		mSampleCount;		// number of samples contained in this data channel 

	
	/**
	 * The proto is rebuilt into a private copy before the dimensions are read from it.
	 */
	public CsvDataChannel(Adann.CsvDatabase.CsvDataChannel dataChannel, int sampleCount) {
		mSampleCount = sampleCount;
		mDataChannel = dataChannel.toBuilder().build();
		
		mDimensions = DataUtil.readProtoDataDimensions(mDataChannel.getDimensionsList(), 3, getName());
		// e.g. dimensions [28, 28, 1] give mTotalDimension 784.
		mTotalDimension = 1;
		for (int i : mDimensions) {
			mTotalDimension *= i;
		}		
	}

	/**
	 *  (non-Javadoc)
	 * @see com.synovia.nn.data.IDataChannel#getName()
	 */
	@Override
	public String getName() {
		return mDataChannel.getName();
	}
	
	
	/**
	 * Create a channel from proto message.
	 * @param sBasePath the base common path to locate data files.
	 * 	This param is optional, we can specify the full path in dataChannel.fileTemplate
	 * @param dataChannel the proto-buf representation of the data channel
	 * @param maxDepth
	 * @param sampleCount
	 * @return
	 */
	public static CsvDataChannel create(String sBasePath, Adann.CsvDatabase.CsvDataChannel dataChannel, int maxDepth, int sampleCount) {
    	if (!ProtoUtil.hasField(dataChannel, Adann.CsvDatabase.CsvDataChannel.DEPTH_FILE_TEMPLATE_FIELD_NUMBER)) {
    		return new CsvDataChannelNoDepth(sBasePath, dataChannel, sampleCount);
    	}
    	else {
    		return new CsvDataChannelWithDepth(sBasePath, dataChannel, maxDepth, sampleCount);
    	}
	}


	
	/**
	 * Given fileTemplate, this function figure out which files and read them to memory as integers
	 * @param fileTemplate: filename or regex to get data
	 * @return
	 */
    protected int[] readCsvInts(String basePath, String fileTemplate, String separator, boolean checkRowLen) {
    	// Values are parsed as floats and then truncated toward zero, so 2.9 becomes 2.
    	float[] arr = readCsv(basePath, fileTemplate, separator, checkRowLen);
    	
    	int[] arrInts = new int[arr.length];
    	for (int i = arr.length - 1; i >= 0; i--) {
    		arrInts[i] = (int) arr[i];
    	}	    
	    
	    return arrInts;	    
	}
    
    
    /**
     * Given fileTemplate, this function figure out which files and read them to memory
     * @param fileTemplate: filename or regex
     * @return
     */
    protected float[] readCsv(String basePath, String fileTemplate, String separator, boolean checkRowLen) {
    	File[] files = DataUtil.getFiles(basePath, fileTemplate);
    	List<float[]> lsFiles = new ArrayList<float[]>();
    	List<Float> arrFile = new ArrayList<Float>();
    	// rowLen is carried across files, so with checkRowLen every row of every file must have
    	// the same width.
    	int rowLen = -1;
    	if (separator == null || separator.length() == 0)
    		separator = DEFAULT_CSV_SEPARATOR;
    	    	
	    for(File f : files) {
	    	try {
	    		rowLen = readCsvFile(f, separator, rowLen, checkRowLen, arrFile);
	    	}
	    	catch (IOException ioe) {
	    		// An unreadable file, or one with a bad row length, is skipped, but the
	    		// sample-count checks in the subclasses will still catch the shortfall.
	    		LOG.error("Ignore because couldn't read file: " + f.toString(), ioe);	    		
	    		continue;
	    	}
	    	// arrFile is cleared at the start of each file, so it is converted to an array per
	    	// file before the next read reuses it.
	    	lsFiles.add(Floats.toArray(arrFile));
	    }

	    // lsFiles contains result
    	int nLen = 0;
	    for (float[] arr : lsFiles) 
	    	nLen += arr.length;
    	// All files are joined into one flat array in sorted-file order, with no row boundaries
    	// kept.
    	float[] arrResults = new float[nLen];
    	int nCount = 0;
	    for (float[] arr : lsFiles) {
	    	System.arraycopy(arr, 0, arrResults, nCount, arr.length);
	    	nCount += arr.length;
	    }
	    
	    return arrResults;
    }

    private int readCsvFile(File f, String separator, int rowLen, boolean checkRowLen, List<Float> arr) throws IOException {
    	BufferedReader br = null;
        try {
	        br = new BufferedReader(new FileReader(f));
	        String line;
	        int i = 0;
	        arr.clear();
	
	        while( (line = br.readLine()) != null ) {
	            // split takes a regex, so separators such as "|" or "." need escaping in the
	            // proto. Trailing empty fields are dropped.
	            String [] numbers = line.split(separator);
	            
	            if (checkRowLen) {	// rectangular filtering: rows all have the same length
	            	if (rowLen < 0) 
	            		rowLen = numbers.length;
	            	
		            if (rowLen != numbers.length)	// sanity check: all lines have the same dimension
		            	throw new IOException(String.format("Invalid row length: row %d of file %s has %d elements, expected %d elements", i, f.toString(), numbers.length, rowLen));
	            }
	            else {
	            	rowLen = numbers.length;
	            }

	            for( String s : numbers ) {
	                // A blank or non-numeric field throws NumberFormatException, which is not
	                // caught by the IOException handler in readCsv.
	                arr.add(Float.parseFloat(s));
	            }
	            
	            i++;
	        }
        	
        	// Returns the width of the last row read, or the incoming value for an empty file.
        	return rowLen;
        }
        finally {
        	if (br != null) {
        		try {
        			br.close();
        		}
        		catch (IOException ioe) {LOG.error("Couldn't close buffered reader", ioe);}
        	}
        }
    }

}
