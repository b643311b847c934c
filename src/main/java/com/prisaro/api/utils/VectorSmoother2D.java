/*
 * Smooths 2D vectors with a moving average over a ring buffer of historyLength slots. Each
 * non-null input overwrites the oldest slot, and every call returns a new vector averaging all
 * slots.
 */
package com.prisaro.api.utils;

import com.prisaro.api.math.Vector2D;

public class VectorSmoother2D {
   
   private final int historyLength;
   private final Vector2D[] vectors;
   private int index = 0;
   private boolean filled = false;
   private int counter;

   public VectorSmoother2D(int historyLength) {
      this.historyLength = historyLength;
      vectors = new Vector2D[historyLength];
      for (int i = 0; i < historyLength; i++) {
         vectors[i] = new Vector2D();
      }
   }

   public Vector2D getSmoothVector(Vector2D v) {
      // The wrap happens at the start of the next call; with length 3, the fourth input goes to
      // slot 0.
      if (index == vectors.length) {
         index = 0;
         filled = true;
      }
      if (v != null) {
         vectors[index].setVector(v);
         index++;
         counter = 0;
      } else {
         // A null input stores nothing, and the call returns the average of the stored history.
         counter++;
         if (counter > historyLength) {
            filled = false;
         }
      }

      Vector2D res = new Vector2D();
      for (Vector2D vv : vectors) {
         res.add(vv);
      }
      // Divides by historyLength even before all slots are written, so early results also count
      // the default-constructed slots.
      res.divide(historyLength);

      return res;
   }
}
