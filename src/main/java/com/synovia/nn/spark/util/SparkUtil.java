/*
 * Static helpers for the Spark side of training. They build a combined output path from two input
 * paths, persist an RDD at a storage level chosen by a protobuf enum, and create engine and
 * parameter reader/writer objects by reflection from a class name. The persist helper maps each
 * listed enum value to a Spark StorageLevel; all but the off-heap level keep two replicas. The two
 * loaders log the reflection failures they catch and rethrow them as RuntimeException, so a bad
 * class name stops the caller instead of yielding null.
 */
package com.synovia.nn.spark.util;

import com.synovia.nn.proto.Adann;
import com.synovia.nn.spark.ISparkEngine;
import com.synovia.nn.spark.io.ParamReaderWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Paths;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.storage.StorageLevel;
import org.slf4j.Logger;

public class SparkUtil {
    /**
     * Only the file-name part of each path is used, cut at its first "--", and the two parts are
     * joined with "--" under reducePath. For example, reducePath "/out", path1 "/data/a--b" and
     * path2 "/x/c.bin" give "/out/a--c.bin".
     */
    public static String getCombinedFilePrefix(String reducePath, String path1, String path2) {
        String concatChar = "--";
        String sPart1 = Paths.get(path1).getFileName().toString();
        String sPart2 = Paths.get(path2).getFileName().toString();
        // Keeping only the first segment means combining an already combined name with another one
        // still yields a two-part name, e.g. "a--c" with "d" gives "a--d", so names do not grow on
        // repeated reduction.
        sPart1 = sPart1.contains(concatChar) ? sPart1.split(concatChar)[0] : sPart1;
        sPart2 = sPart2.contains(concatChar) ? sPart2.split(concatChar)[0] : sPart2;

        return Paths.get(reducePath, sPart1 + concatChar + sPart2).toString();
    }

    public static <T> void persistDataset(JavaRDD<T> rdd, Adann.SparkEngine.RddPersistLevel persistLevel, String datasetName, Logger log) {
        if (rdd == null) {
            log.info(String.format("Don't persist %s set since it is null", datasetName));
            return;
        }

        // Every level except OFF_HEAP uses the "_2" variant, which stores each partition on two
        // nodes.
        switch (persistLevel) {
            case PERSIST_LEVEL_NONE:
                break;
            case PERSIST_LEVEL_DISK_ONLY:
                rdd.persist(StorageLevel.DISK_ONLY_2());
                break;
            case PERSIST_LEVEL_MEMORY_ONLY:
                rdd.persist(StorageLevel.MEMORY_ONLY_2());
                break;
            case PERSIST_LEVEL_MEMORY_ONLY_SER:
                rdd.persist(StorageLevel.MEMORY_ONLY_SER_2());
                break;
            case PERSIST_LEVEL_MEMORY_AND_DISK:
                rdd.persist(StorageLevel.MEMORY_AND_DISK_2());
                break;
            case PERSIST_LEVEL_MEMORY_AND_DISK_SER:
                rdd.persist(StorageLevel.MEMORY_AND_DISK_SER_2());
                break;
            case PERSIST_LEVEL_OFF_HEAP:
                rdd.persist(StorageLevel.OFF_HEAP());
                break;
            // Reached for any enum value not listed above, so a new level must be added here
            // before it can be used.
            default:
                throw new IllegalArgumentException("Unimplemented persistence level: " + persistLevel.toString());
        }

        log.info(String.format("Persisted %s set at level %s", datasetName, persistLevel));
    }

    // Ensure that class loading can fail through exception
    public static ISparkEngine loadSparkEngine(String sClassName, Logger log) {
        try {
            // The named class must have a public no-argument constructor and implement
            // ISparkEngine. A class that doesn't implement it fails at the cast with
            // ClassCastException, which the catch blocks below do not handle.
            Class<?> clazz = Class.forName(sClassName);
            Constructor<?> ctor = clazz.getConstructor();
            return (ISparkEngine) ctor.newInstance();
        } catch (ClassNotFoundException notFoundEx) {
            log.error("Couldn't find class: " + sClassName, notFoundEx);
            throw new RuntimeException("Unable to load ISparkEngine with name: " + sClassName, notFoundEx);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException loadEx) {
            log.error("Couldn't load class: " + sClassName, loadEx);
            throw new RuntimeException("Unable to load ISparkEngine with name: " + sClassName, loadEx);
        }
    }

    // Ensure that class loading can fail through exception
    public static ParamReaderWriter loadParamReaderWriter(String sClassName, String sUrl, Logger log) {
        try {
            Class<?> clazz = Class.forName(sClassName);
            // Because sUrl is a String, this looks up a public constructor taking exactly one
            // String. A null sUrl throws NullPointerException here, before any lookup.
            Constructor<?> ctor = clazz.getConstructor(sUrl.getClass());
            return (ParamReaderWriter) ctor.newInstance(sUrl);
        } catch (ClassNotFoundException notFoundEx) {
            log.error("Couldn't find class: " + sClassName, notFoundEx);
            throw new RuntimeException("Unable to load ParamReaderWriter with name: " + sClassName, notFoundEx);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException loadEx) {
            log.error("Couldn't load class: " + sClassName, loadEx);
            throw new RuntimeException("Unable to load ParamReaderWriter with name: " + sClassName, loadEx);
        }
    }
}
