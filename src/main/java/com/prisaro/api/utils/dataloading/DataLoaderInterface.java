/*
 * Callback invoked when a DataLoader finishes a run, with whether its data is loaded.
 */
package com.prisaro.api.utils.dataloading;

public interface DataLoaderInterface {

   public void dataLoaded(DataLoader ld, boolean success);
}
