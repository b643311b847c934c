/*
 * Hands out the given elements in random order, each once per round. getNext draws from a shuffled
 * copy held in tempObjects, and refills and reshuffles that copy from the stored list once it runs
 * out.
 */
package com.prisaro.api.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ShuffleList<E> {

   LinkedList<E>tempObjects;
   List<E>objects = new LinkedList<E>();
   Random rnd;

   public ShuffleList(List<E> objects) {
      tempObjects = new LinkedList<E>();
      for (E e : objects) {
         this.objects.add(e);
      }
      rnd = new Random();
   }

   private void fillTempObjects() {
      tempObjects.clear();
      for (E e : objects) {
         tempObjects.add(e);
      }
      Collections.shuffle(tempObjects, rnd);
   }

   public E getNext() {
      if (tempObjects.isEmpty()) {
         fillTempObjects();
      }
      // With an empty source list the refill adds nothing and poll returns null.
      return tempObjects.poll();
   }

   public void reset() {
      fillTempObjects();
   }

   public int size() {
      return objects.size();
   }
   
   public int remainSize(){
      // Zero before the first getNext or reset.
      return tempObjects.size();
   }
}
