package com.prisaro.api.utils.dataloading;

import java.util.Set;

/**
 * Started is called on the thread calling asynchronousLoadAll. Finished is called on the loading
 * thread that completed the last item.
 */
public interface DataLoadingInterface<E> {

   /**
    * The event will be fired when the loading of the whole set started.
    *
    * @param set
    */
   public void dataLoadingStarted(Set<E> set);

   /**
    * The event wil be fired when all of the data was loaded.
    *
    * @param set
    */
   public void dataLoadingFinished(Set<E> set);
}
