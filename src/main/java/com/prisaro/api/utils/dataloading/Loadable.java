package com.prisaro.api.utils.dataloading;

/**
 * An interface that each class must implement in order of wrapping them into the
 * AsynchronousLoaderSet set.
 */
public interface Loadable {

   /**
    * Returns true on success. After false, the item stays unloaded and is attempted again by the
    * next run of its loader.
    */
   public boolean load();
}
