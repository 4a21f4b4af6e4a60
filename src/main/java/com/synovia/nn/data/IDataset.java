/*
 * Provides separate batch iterators for the training, test and validation splits, plus close.
 */
package com.synovia.nn.data;

/**
 * Generic interface for datasets
 * 
 */
public interface IDataset
{
    public IDataIterator trainSet(); 
    
    public IDataIterator testSet();
    
    public IDataIterator validationSet();
    
    public void close(); 
}
