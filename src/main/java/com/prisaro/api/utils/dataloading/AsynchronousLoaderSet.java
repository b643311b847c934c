/*
 * Implements a Set of Loadable elements whose load() calls run on an executor. Each element is
 * wrapped in a DataLoader: dataloaders maps each element to its loader, and the synchronized set
 * holds the loaders. Every compound update locks the set's monitor so the two stay consistent.
 * asynchronousLoadAll tells listeners that loading started, records the pending count in toLoad
 * and submits every loader. Each loader reports back through dataLoaded, which counts down
 * successes and notifies listeners when the count reaches zero. Elements added later are loaded
 * only by a following asynchronousLoadAll call.
 */
package com.prisaro.api.utils.dataloading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Set that manages its elements and loads them asynchronously.
 *
 * @param <E> type of the loadable elements
 */
public class AsynchronousLoaderSet<E extends Loadable> implements Set<E>, DataLoaderInterface {

   /**
    * Collections.synchronizedSet locks on the returned set itself, so the synchronized (set)
    * blocks and the set's own methods share one monitor, which also guards dataloaders.
    */
   private final Set<DataLoader<E>> set;
   private final Iterator<E> iterator;
   private final ExecutorService exec;
   /**
    * Number of loaders from the latest asynchronousLoadAll that have not yet reported a successful
    * load.
    */
   private final AtomicInteger toLoad;
   private final static Logger log = Logger.getLogger(AsynchronousLoaderSet.class.getName());
   /**
    * Copy-on-write, so dataLoaded can iterate on executor threads while other threads add or
    * remove listeners.
    */
   private final CopyOnWriteArrayList<DataLoadingInterface<E>> listeners;
   private final HashMap<E, DataLoader<E>> dataloaders;

   /**
    * Creates a pool with numThreads worker threads; with 1, the loads run one after another.
    */
   public AsynchronousLoaderSet(int numThreads) {
      this(Executors.newFixedThreadPool(numThreads));
   }

   public AsynchronousLoaderSet(ExecutorService exec) {
      this.exec = exec;
      this.set = Collections.synchronizedSet(new HashSet<DataLoader<E>>());
      this.toLoad = new AtomicInteger(0);
      this.listeners = new CopyOnWriteArrayList<DataLoadingInterface<E>>();
      this.dataloaders = new HashMap<E, DataLoader<E>>();

      this.iterator = new Iterator<E>() {

         @Override
         public boolean hasNext() {
            return set.iterator().hasNext();
         }

         @Override
         public E next() {
            return set.iterator().next().getData();
         }

         @Override
         public void remove() {
            set.iterator().remove();
         }
      };
   }

   /**
    * Calling this after shutDown or shutDownNow makes submit throw RejectedExecutionException,
    * because the executor rejects new tasks.
    */
   public void asynchronousLoadAll() {
      for (DataLoadingInterface dataLoaderListener : listeners) {
         dataLoaderListener.dataLoadingStarted(this);
      }
      synchronized (set) {
         // toLoad is set before any submit, so a fast loader that reports back at once decrements
         // from the full count and not from zero.
         toLoad.set(set.size());
         for (Iterator<DataLoader<E>> it = set.iterator(); it.hasNext();) {
            DataLoader e = it.next();
            exec.submit(e);
         }
      }
   }

   @Override
   public int size() {
      return set.size();
   }

   @Override
   public boolean isEmpty() {
      return this.set.isEmpty();
   }

   @Override
   public boolean contains(Object o) {
      // Membership goes by the elements' equals and hashCode, as keys of dataloaders.
      if (o == null) {
         return false;
      }

      synchronized (set) {
         return dataloaders.containsKey(o);
      }
   }

   public boolean isLoaded(E e) {
      if (e != null) {
         synchronized (set) {
            DataLoader<E> dl = dataloaders.get(e);
            return dl != null && dl.isLoaded();
         }
      }
      return false;
   }

   public boolean isLoadedAll() {
      synchronized (set) {
         for (DataLoader<E> dl : dataloaders.values()) {
            if (!dl.isLoaded()) {
               return false;
            }
         }
      }
      return true;
   }

   @Override
   public Iterator<E> iterator() {
      synchronized (set) {
         // Iterates over a snapshot of the elements taken under the lock, so later changes to the
         // set are not seen and do not disturb the iteration.
         final Iterator<E> copy = new ArrayList<E>(dataloaders.keySet()).iterator();
         return new Iterator<E>() {

            private E last;

            @Override
            public boolean hasNext() {
               return copy.hasNext();
            }

            @Override
            public E next() {
               return last = copy.next();
            }

            @Override
            public void remove() {
               copy.remove();
               // Removes the element last returned by next from this set, as well as from the
               // snapshot.
               AsynchronousLoaderSet.this.remove(last);
            }
         };
      }
   }

   @Override
   public Object[] toArray() {
      Object[] array;
      synchronized (set) {
         array = new Object[set.size()];
         int c = 0;
         for (E e : dataloaders.keySet()) {
            array[c++] = e;
         }
      }
      return array;
   }

   @Override
   public <T> T[] toArray(T[] arr) {
      // Follows the List.toArray(T[]) rules: arr is filled if it is large enough, otherwise a new
      // array of its runtime type is returned.
      return Arrays.asList(this.toArray()).toArray(arr);
   }

   @Override
   public boolean add(E e) {
      synchronized (set) {
         if (!contains(e)) {
            // The new loader reports its result back to this set through dataLoaded.
            DataLoader<E> dl = new DataLoader<E>(e);
            dl.addListener(this);
            set.add(dl);
            dataloaders.put(e, dl);
            return true;
         }
         return false;
      }
   }

   @Override
   public boolean remove(Object o) {
      synchronized (set) {
         if (o != null) {
            // A loader already submitted to the executor still runs and calls back after its
            // element is removed.
            DataLoader dl = dataloaders.remove(o);
            if (dl != null) {
               set.remove(dl);
               return true;
            }
         }
         return false;
      }
   }

   @Override
   public boolean containsAll(Collection<?> c) {
      synchronized (set) {
         boolean contains = true;
         for (Object object : c) {
            if (object == null || !contains(object)) {
               contains = false;
               break;
            }
         }
         return contains;
      }
   }

   @Override
   public boolean addAll(Collection<? extends E> c) {
      boolean changedAny = false;
      // Locks the argument collection while iterating it; each add takes the set lock separately.
      synchronized (c) {
         for (E e : c) {
            if (add(e)) {
               changedAny = true;
            }
         }
      }
      return changedAny;
   }

   @Override
   public boolean removeAll(Collection<?> c) {
      boolean changedAny = false;
      synchronized (c) {
         for (Object o : c) {
            if (remove(o)) {
               changedAny = true;
            }
         }
      }
      return changedAny;
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      synchronized (set) {
         // Collects the elements not in c and removes those, returning true if any was removed.
         Set<E> others = new HashSet<E>(dataloaders.keySet());
         others.removeAll(c);
         return removeAll(others);
      }
   }

   @Override
   public void clear() {
      synchronized (set) {
         // Removes elements only; toLoad and tasks already submitted are left as they are.
         dataloaders.clear();
         set.clear();
      }
   }

   public void addListener(DataLoadingInterface<E> listener) {
      listeners.add(listener);
   }

   public void removeListener(DataLoadingInterface<E> listener) {
      listeners.remove(listener);
   }

   public ExecutorService getExecutorService() {
      return exec;
   }

   public void shutDownNow() {
      exec.shutdownNow();
   }

   public void shutDown() {
      exec.shutdown();
   }

   public void awaitTermination(long timeout, TimeUnit tu) throws InterruptedException {
      exec.awaitTermination(timeout, tu);
   }

   /**
    * Runs on the executor thread that ran the loader, so dataLoadingFinished reaches listeners on
    * the thread of the last successful load.
    */
   @Override
   public void dataLoaded(DataLoader ld, boolean success) {
      if (success) {
         int remaining = toLoad.decrementAndGet();
         if (remaining == 0) {
            for (DataLoadingInterface dataLoaderListener : listeners) {
               dataLoaderListener.dataLoadingFinished(this);
            }
         }
      } else {
         // A failed load does not decrement toLoad, so dataLoadingFinished is not fired for that
         // round.
         log.severe("Loading error of data " + ld.toString());
      }
   }

   public int getNumberOfLoadedItems() {
      // Example: 10 elements after asynchronousLoadAll, with 3 successes reported, gives 10 - 7 =
      // 3. Before any load, toLoad is 0 and this returns size().
      return size() - toLoad.get();
   }
}
