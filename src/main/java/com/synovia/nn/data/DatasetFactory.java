package com.synovia.nn.data;

import com.synovia.nn.data.csv.CsvDataset;
import com.synovia.nn.data.hdf5.Hdf5Dataset;
import com.synovia.nn.data.images.ImageDataset;
import com.synovia.nn.proto.Adann;
import com.synovia.nn.util.ProtoUtil;

/**
 * The dataset factory
 * 
 * @note All dataset implementations must be registered here
 */
public class DatasetFactory
{
    /**
     * Create the appropriate dataset
     * @param randomSeed The random seed. It can be any number.
     */
    public static IDataset create(Adann.Database db, long randomSeed)
    {
        // Exactly one database must be set. Image datasets ignore maxDepth.
        int fieldNumber = ProtoUtil.checkOneOf(db, new int[] {Adann.Database.CSV_FIELD_NUMBER, Adann.Database.HDF5_FIELD_NUMBER, Adann.Database.IMAGES_FIELD_NUMBER});
        switch (fieldNumber)
        {
            case Adann.Database.HDF5_FIELD_NUMBER:
                return new Hdf5Dataset(db.getHdf5(), db.getMaxDepth(), randomSeed);

            case Adann.Database.CSV_FIELD_NUMBER:
                return new CsvDataset(db.getCsv(), db.getMaxDepth(), randomSeed);

            case Adann.Database.IMAGES_FIELD_NUMBER:
                return new ImageDataset(db.getImages(), randomSeed);

            default:
                // Reached only if checkOneOf returns a number outside the cases handled above.
                throw new IllegalArgumentException("Unsupported database: " + db.getDescriptorForType().findFieldByNumber(fieldNumber).getFullName());
        }
    }
}
