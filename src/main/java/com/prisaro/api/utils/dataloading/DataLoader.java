/*
 * Wraps one Loadable and calls its load() on each run until a run succeeds, then tells registered
 * listeners the outcome. run and the state accessors share the loader's monitor, so getData and
 * isLoaded wait while a load is in progress.
 */
package com.prisaro.api.utils.dataloading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the wrapped data and notifies its listeners about the
 * successfulness of the loading.
 */
public class DataLoader<E extends Loadable> implements Runnable {

   private final E data;
   private boolean loaded = false;
   private final List<DataLoaderInterface> listeners;

   public DataLoader(E data) {
      this.data = data;
      listeners = new CopyOnWriteArrayList<DataLoaderInterface>();
   }

   /**
    * Returns null until a load has succeeded.
    */
   public final synchronized E getData() {
      if (loaded) {
         return data;
      }
      return null;
   }

   public final synchronized boolean isLoaded() {
      return loaded;
   }

   private synchronized void setLoaded(boolean loaded) {
      this.loaded = loaded;
   }

   public final void addListener(DataLoaderInterface loadListener) {
      synchronized (listeners) {
         this.listeners.add(loadListener);
      }
   }

   public final void removeListener(DataLoaderInterface loadListener) {
      this.listeners.remove(loadListener);
   }

   @Override
   public final synchronized void run() {
      // A failed load leaves loaded false, so the next run retries. Once loaded, later runs skip
      // load() but still notify listeners with true.
      if (!isLoaded()) {
         boolean success = data.load();
         setLoaded(success);
      }
      // Listeners are called while this loader's monitor is held.
      for (DataLoaderInterface loadingListener : listeners) {
         loadingListener.dataLoaded(this, loaded);
      }
   }

   @Override
   public synchronized String toString() {
      return ("DataLoader of " + data.toString());
   }

}
