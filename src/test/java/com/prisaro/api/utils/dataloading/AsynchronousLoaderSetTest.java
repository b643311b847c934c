/*
 * Tests a set that loads its Loadable elements through an executor and tells listeners when
 * loading starts and finishes. Items count their load calls and return a fixed result, while the
 * listener records event counts and whether the set reported everything loaded at the moment the
 * finish event arrived. The tests drive the set with a pool it builds itself, an executor that
 * runs tasks on the calling thread, and a single-thread executor, then check event counts, loaded
 * counts and ordinary set operations.
 */
package com.prisaro.api.utils.dataloading;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AsynchronousLoaderSetTest {

    static class Item implements Loadable {
        final boolean ok;
        volatile int loads;

        Item(boolean ok) {
            this.ok = ok;
        }

        @Override
        public boolean load() {
            loads++;
            return ok;
        }
    }

    /** Counts the events; checks that "finished" comes once all is loaded. */
    static class Events implements DataLoadingInterface<Item> {
        final AtomicInteger started = new AtomicInteger(), finished = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean allLoadedAtFinish;

        @Override
        public void dataLoadingStarted(Set<Item> set) {
            started.incrementAndGet();
        }

        @Override
        public void dataLoadingFinished(Set<Item> set) {
            // The set passes itself to the listener, so the cast reads its loaded state at the
            // moment the finish event fires.
            allLoadedAtFinish = ((AsynchronousLoaderSet<Item>) set).isLoadedAll();
            finished.incrementAndGet();
            done.countDown();
        }
    }

    @Test
    public void loadsAllOnThePoolAndReportsOnce() throws Exception {
        AsynchronousLoaderSet<Item> set = new AsynchronousLoaderSet<Item>(2);
        Events ev = new Events();
        set.addListener(ev);
        List<Item> items = Arrays.asList(new Item(true), new Item(true), new Item(true), new Item(true));
        assertTrue(set.addAll(items));
        // Adding an element already present returns false, as for any Set.
        assertFalse(set.add(items.get(0)));
        assertFalse(set.isLoadedAll());
        set.asynchronousLoadAll();
        // Waits on the latch instead of sleeping; shutting the pool down afterwards lets the test
        // end without live worker threads.
        assertTrue(ev.done.await(5, TimeUnit.SECONDS));
        set.shutDown();
        set.awaitTermination(5, TimeUnit.SECONDS);
        assertTrue(ev.allLoadedAtFinish);
        assertEquals(1, ev.started.get());
        assertEquals(1, ev.finished.get());
        assertEquals(4, set.getNumberOfLoadedItems());
        assertEquals(new HashSet<Object>(items), new HashSet<Object>(Arrays.asList(set.toArray())));
        assertTrue(set.remove(items.get(1)));
        assertFalse(set.contains(items.get(1)));
        assertEquals(3, set.size());
        for (Item i : items) {
            // Each item was loaded exactly once in the single run.
            assertEquals(1, i.loads);
        }
    }

    @Test
    public void finishesOnlyAfterTheLastLoadAndNotOnAFailure() {
        // tasks run at once in submit(): the count of pending loads must be known before
        AsynchronousLoaderSet<Item> set = new AsynchronousLoaderSet<Item>(new AbstractExecutorService() {
            public void execute(Runnable r) {
                r.run();
            }

            public void shutdown() {
            }

            public List<Runnable> shutdownNow() {
                return null;
            }

            public boolean isShutdown() {
                return false;
            }

            public boolean isTerminated() {
                return false;
            }

            public boolean awaitTermination(long t, TimeUnit u) {
                return true;
            }
        });
        Events ev = new Events();
        set.addListener(ev);
        Item bad = new Item(false);
        set.addAll(Arrays.asList(new Item(true), new Item(true), new Item(true)));
        set.asynchronousLoadAll();
        assertEquals(1, ev.finished.get());
        assertTrue(ev.allLoadedAtFinish);

        // A second run that includes a failing item sends no further finish event, and only the
        // three good items count as loaded.
        set.add(bad);
        set.asynchronousLoadAll();
        assertEquals(1, ev.finished.get());
        assertFalse(set.isLoaded(bad));
        assertEquals(3, set.getNumberOfLoadedItems());
    }

    @Test
    public void finishesOnceAFailedLoadSucceedsOnTheNextRun() throws Exception {
        ExecutorService exec = Executors.newSingleThreadExecutor();
        AsynchronousLoaderSet<Item> set = new AsynchronousLoaderSet<Item>(exec);
        Events ev = new Events();
        set.addListener(ev);
        set.add(new Item(true));
        set.add(new Item(false) {
            @Override
            public boolean load() {
                return loads++ > 0; // fails the first time only
            }
        });
        set.asynchronousLoadAll();
        // The single worker runs tasks in submission order, so waiting on this empty task waits
        // for every load of the first run.
        exec.submit(() -> { }).get(); // the first run is over
        // Only the good item is loaded after the first run.
        assertEquals(1, set.getNumberOfLoadedItems());
        // On the second run the other item succeeds, which brings the finish event the latch waits
        // for.
        set.asynchronousLoadAll();
        assertTrue(ev.done.await(2, TimeUnit.SECONDS));
        assertEquals(2, set.getNumberOfLoadedItems());
        set.shutDownNow();
    }

    @Test
    public void setOperationsKeepTheElementsAndTheirLoaders() {
        AsynchronousLoaderSet<Item> set = new AsynchronousLoaderSet<Item>(1);
        Item a = new Item(true), b = new Item(true), c = new Item(true);
        set.addAll(Arrays.asList(a, b, c));
        assertEquals(3, set.toArray(new Item[0]).length);
        // Retaining a superset of the elements changes nothing and returns false.
        assertFalse(set.retainAll(Arrays.asList(a, b, c, new Item(true))));
        assertEquals(3, set.size());
        assertTrue(set.retainAll(Arrays.asList(a, b)));
        assertTrue(set.contains(a) && set.contains(b) && set.size() == 2);
        // Removing through the iterator also shrinks the set.
        Iterator<Item> it = set.iterator();
        it.next();
        it.remove();
        assertEquals(1, set.size());
        set.shutDownNow();
    }
}
