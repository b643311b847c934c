/*
 * Test Loadable that prints its string, sleeps one second to mimic a slow load and reports
 * success.
 */
package com.prisaro.api.utils.dataloading;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadableTest implements Loadable {

   private final String data;

   public LoadableTest(String data) {
      this.data = data;
   }

   @Override
   public boolean load() {
      System.out.println("Loading " + data);
      try {
         Thread.sleep(1000);
      } catch (InterruptedException ex) {
         Logger.getLogger(LoadableTest.class.getName()).log(Level.SEVERE, null, ex);
      }
      // Reports success even if the sleep was interrupted; the interruption is only logged.
      return true;
   }
}
