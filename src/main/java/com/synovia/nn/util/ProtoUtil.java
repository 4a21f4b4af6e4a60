/*
 * Helpers around protobuf messages. They check a field's presence by its number, require that
 * exactly one of several fields is set, and turn repeated name/value entries into maps. They also
 * read a message from a text or binary file, write it to a directory, and convert it to and from
 * bytes. parse and bytesToProto fill the builder the caller supplies and return that same builder.
 * parse passes I/O errors on to the caller, while writeMessage only logs a warning.
 */
package com.synovia.nn.util;

import com.synovia.nn.proto.Adann;
import com.google.common.io.Files;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ProtoUtil.class);

    public static boolean hasField(Message m, int fieldNumber) {
        return m.hasField(m.getDescriptorForType().findFieldByNumber(fieldNumber));
    }

    /**
     * Counts how many of the listed fields are set and returns the number of the last one found.
     * Anything other than exactly one set field throws, with all the listed field names in the
     * message. For example, for fields {3, 5} with only 5 set, it returns 5.
     */
    public static int checkOneOf(Message m, int[] fields) {
        int c = 0, fId = -1;
        String sNames = "";
        Descriptors.FieldDescriptor ds;
        for (int i : fields) {
            ds = m.getDescriptorForType().findFieldByNumber(i);
            if (m.hasField(ds)) {
                c++;
                fId = i;
            }
            sNames += ds.getName() + ", ";
        }

        if (c != 1) {
            throw new IllegalArgumentException("Only one of those fields is allowed: " + sNames);
        }

        return fId;
    }

    /**
     * A name that appears more than once keeps the last entry's matrix, because put overwrites.
     */
    public static Map<String, Adann.Matrix> parameterListToMap(List<Adann.NamedMatrix> parameters) {
        Map<String, Adann.Matrix> mRet = new HashMap<String, Adann.Matrix>();
        for (Adann.NamedMatrix entry : parameters) {
            mRet.put(entry.getName(), entry.getMat());
        }

        return mRet;
    }

    /**
     * Duplicate keys keep the last entry's value, as with parameterListToMap.
     */
    public static Map<String, Adann.DerivativePair> derivativeListToMap(List<Adann.ModelDerivatives.DerivativeEntry> deriv) {
        Map<String, Adann.DerivativePair> mRet = new HashMap<String, Adann.DerivativePair>();
        for (Adann.ModelDerivatives.DerivativeEntry entry : deriv) {
            mRet.put(entry.getKey(), entry.getValue());
        }

        return mRet;
    }

    public static <T extends Message.Builder> T parse(String sFile, T builder) throws IOException {
        // Clearing first keeps earlier builder content from being merged with the file.
        builder.clear();

        String fileExtension = Files.getFileExtension(sFile);
        // The extension test ignores case, so "PBTXT" is read as text; any other extension, or
        // none, is read as binary.
        if (fileExtension.toLowerCase().equals("pbtxt")) { // text
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader(sFile))) {
                TextFormat.merge(bufferedReader, builder);
            }
        } else { // binary
            try (InputStream stream = new FileInputStream(sFile)) {
                builder.mergeFrom(stream);
            }
        }

        return builder;
    }

    /**
     * The directory must already exist, and an existing file is overwritten. The caller cannot
     * tell whether the write succeeded, because an IOException only logs a warning.
     */
    public static void writeMessage(Message m, String sDir, String sFileName) {
        String sPath = "";
        try {
            sPath = Paths.get(sDir, sFileName).toString();
            try (FileOutputStream output = new FileOutputStream(sPath)) {
                m.writeTo(output);
            }
        } catch (IOException ex) {
            LOG.warn("Couldn't write protobuf file to " + sPath);
        }

    }

    public static <T extends Message> byte[] protoToBytes(T m) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        m.writeTo(stream);
        stream.close();

        return stream.toByteArray();
    }

    /**
     * Unlike parse, this does not clear the builder, so decoded fields merge into whatever it
     * already holds. A fresh builder gives a clean message.
     */
    public static <T extends Message.Builder> T bytesToProto(byte[] data, T builder) {
        try {
            builder.mergeFrom(data);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        return builder;
    }
}
