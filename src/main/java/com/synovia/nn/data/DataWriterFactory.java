/*
 * Creates the writer for an evaluation's output type; only CSV files are handled, written under
 * the output directory and given subdirectory, and other types throw.
 */
package com.synovia.nn.data;

import com.synovia.nn.data.csv.CsvDataWriter;
import com.synovia.nn.proto.Adann;

/**
 * The factory class to create data writers
 */
public class DataWriterFactory
{
    public static IDataWriter create(Adann.EvalOperation evalOp, String subDir)
    {
        switch (evalOp.getOutputType())
        {
            case EVAL_OUTPUT_CSV_FILE:
                return new CsvDataWriter(evalOp.getOutputDir(), subDir);

            default:
                throw new IllegalArgumentException("Unsupported database: " + evalOp.getOutputType());
        }
    }
}
