package com.synovia.nn.spark.wrappers;

import com.synovia.nn.util.ProtoUtil;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable holder for a protobuf message. The message is kept as bytes and rebuilt
 * lazily with the builder passed to {@link #getMessage(Message.Builder)}. It is up to the
 * caller to supply a builder of the proto class they expect to be wrapped.
 */
public class ProtobufMessageWrapper<T extends Message> implements Serializable {
    private static final long serialVersionUID = -1083528688505124318L;
    private transient T mMessage;

    private byte[] mBinaryData;

    public ProtobufMessageWrapper(T msg) {
        if(msg == null) {
            mMessage = null;
            mBinaryData = null;
        } else {
            try {
                // The copy through toBuilder fixes the bytes at construction time, so later work
                // on the caller's message cannot change what gets serialized.
                this.mMessage = (T) msg.toBuilder().build();
                this.mBinaryData = ProtoUtil.protoToBytes(mMessage);
            } catch(IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }

    public T getMessage(Message.Builder builder) {
        // mMessage is transient, so after deserialization it is null and is rebuilt here from the
        // bytes on first call; the builder is used only then, and later calls return the cached
        // message whatever builder they pass.
        if(mMessage == null && mBinaryData != null) {
            mMessage = (T) ProtoUtil.bytesToProto(mBinaryData, builder).build();
        }

        return mMessage;
    }

    /**
     * Default serialization writes only mBinaryData.
     */
    private void readObject(ObjectInputStream aInputStream) throws ClassNotFoundException, IOException {
        aInputStream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        aOutputStream.defaultWriteObject();
    }
}
