package com.synovia.nn.math;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>holder of the process-wide matrix factory, whose implementation class is read
 * from the <code>adann-math-config.properties</code> resource
 *
 */
public class MatrixFactory {
    /**
     * Logs load failures and the name of the class that was loaded.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MatrixFactory.class);

    /**
     * Guards load, initialize and cleanup of sFactory. getFactory reads without this lock, so the
     * field is volatile.
     */
    private static final Object FACTORY_LOCK = new Object();
    /**
     * reference to the matrix factory
     */
    private static volatile IMatrixFactory sFactory = null;


    /**
     * If the resource is missing, the returned property is null.
     */
    private static String getFactoryClassName() {
        Properties prop = new Properties();
        String propFileName = "adann-math-config.properties";

        try (InputStream inputStream = MatrixFactory.class.getClassLoader().getResourceAsStream(propFileName)) {
            if (inputStream != null) {
                prop.load(inputStream);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        // A missing key returns null, which makes Class.forName fail later in load.
        return prop.getProperty("matrixFactory");
    }


    /**
     * tries to load the matrix factory using reflection, return null if not found
     * @param factoryClassName the name of the class to be loaded
     * @return the factory,  null if failed
     */
    private static IMatrixFactory loadWithReflection(String factoryClassName) {
        try {
            // Requires a public no-argument constructor.
            Class<?> clazz = Class.forName(factoryClassName);
            Constructor<?> ctor = clazz.getConstructor();
            return (IMatrixFactory) ctor.newInstance();
        } catch (ClassNotFoundException ex1) {
            LOG.error("Couldn't find class: " + factoryClassName, ex1);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex2) {
            LOG.error("Couldn't load class: " + factoryClassName, ex2);
        }
        // Failures are logged and reported as null; load turns that null into an exception.
        return null;
    }

    /**
     * Throws IllegalArgumentException if the class is not set or cannot be instantiated.
     */
    private static IMatrixFactory load() {
        String sFactoryClassName = getFactoryClassName();
        IMatrixFactory matrixFactory = loadWithReflection(sFactoryClassName);
        if (matrixFactory == null) {
            throw new IllegalArgumentException("Couldn't load the matrix factory. Factory class: " + sFactoryClassName);
        }
        LOG.info("Loaded Matrix Factory: " + sFactoryClassName);
        return matrixFactory;
    }

    /**
     * Loads the factory only once, but initializes it again on every call with the new seed and
     * device id.
     */
    public static void initialize(long seed, int deviceId) {
        synchronized (FACTORY_LOCK) {
            if (sFactory == null) {
                sFactory = load();
            }
            sFactory.initialize(seed, deviceId);
        }
    }

    /**
     * Returns null before initialize and after cleanup.
     */
    public static IMatrixFactory getFactory() {
        return sFactory;
    }

    /**
     * After cleanup, getFactory returns null until initialize runs again.
     */
    public static void cleanup() {
        synchronized (FACTORY_LOCK) {
            if (sFactory != null) {
                sFactory.cleanup();
                sFactory = null;
            }
        }
    }
}
