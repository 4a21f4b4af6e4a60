/*
 * Abstract storage backend for protobuf parameter messages: get picks a concrete reader-writer
 * from the master URL, and subclasses supply read, retrying read, write, delete, sub-path setup
 * and close.
 */
package com.synovia.nn.spark.io;

import com.synovia.nn.spark.util.SparkUtil;
import com.google.protobuf.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParamReaderWriter {
	private static final Logger LOG = LoggerFactory.getLogger(ParamReaderWriter.class);
	public static ParamReaderWriter get(String masterUrl) {
		if(masterUrl.startsWith("tachyon://")) {
			return SparkUtil.loadParamReaderWriter("com.synovia.nn.spark.io.TachyonReaderWriter", masterUrl, LOG);
		}
		else {
			throw new UnsupportedOperationException("Couldn't get readerWriter for master: " + masterUrl);
		}
	}
	
	public abstract <T extends Message> T read(String path, Message.Builder builder);
	public abstract <T extends Message> T readWithRetries(String path, Message.Builder builder, int nRetries);
	public abstract <T extends Message> void write(T param, String path, boolean overwrite);
	public abstract void delete(String path);
	public abstract boolean initializeSubPath(String path);
	public abstract void close();
}
