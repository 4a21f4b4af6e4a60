/*
 * Contract for engines that train and evaluate a model, then release resources.
 */
package com.synovia.nn.engine;

import com.synovia.nn.data.IDataset;
import com.synovia.nn.model.IModel;

public interface IEngine {
    void fit(IModel model, IDataset dataset);

    void eval(IModel model, IDataset dataset);

    void cleanup();
}
