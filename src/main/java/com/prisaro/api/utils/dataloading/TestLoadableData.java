/*
 * Demonstrates AsynchronousLoaderSet: ten test items are loaded on a one-thread pool while this
 * class logs the start and finish events.
 */
package com.prisaro.api.utils.dataloading;

import java.util.Set;
import java.util.logging.Logger;

public class TestLoadableData implements DataLoadingInterface<LoadableTest> {

   private final static Logger log = Logger.getLogger(TestLoadableData.class.getName());

   public static void main(String[] args) {

      TestLoadableData tld = new TestLoadableData();
      // A single worker runs the ten one-second loads in turn, about ten seconds in all.
      AsynchronousLoaderSet<LoadableTest> aList = new AsynchronousLoaderSet<LoadableTest>(1);
      aList.addListener(tld);
      for (int i = 0; i < 10; i++) {
         aList.add(new LoadableTest(i + ""));
      }
      log.info("Starting the load!");
      aList.asynchronousLoadAll();
      log.info("Load submited");
      // shutdown lets the queued loads finish, while main returns right after submitting them.
      aList.shutDown();
   }

   @Override
   public void dataLoadingStarted(Set<LoadableTest> set) {
      log.info("Fun has started!");
   }

   @Override
   public void dataLoadingFinished(Set<LoadableTest> set) {
      log.info("Fun has ended!");
   }
}
