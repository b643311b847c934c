/*
 * Detects when a tracked 3D position stays within steadyRadius of an anchor point for longer than
 * timeout milliseconds. Each update measures the distance from the anchor. Leaving the radius
 * moves the anchor to the new point and restarts the clock. Staying inside long enough fires
 * timerOff on each listener, returns true and enters an inter state. After interStateTimeout more
 * milliseconds inside the radius, the anchor is re-set and a new countdown starts, so a held
 * position fires repeatedly. getProgress reports the running countdown as a percentage.
 */
package com.prisaro.api.utils;

import com.prisaro.api.math.Vector3D;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SteadinessRecognizer {

   private Vector3D initPos;
   private final long timeout;
   private final long interStateTimeout;
   private boolean firstUpdate = true;
   private boolean interState;
   private double steadyRadius;
   private long initTime;
   private int successiveStateCounter = 0;
   private List<SteadyVectorListener> listeners;
   
   private final static Logger log = Logger.getLogger(SteadinessRecognizer.class.getName());
   
   private boolean steady=false; 

   public SteadinessRecognizer(long timeout, long interStateTimeout, double steadyRadius) {
      this.timeout = timeout;
      this.interStateTimeout = interStateTimeout;
      this.steadyRadius = steadyRadius;
      this.initPos = new Vector3D();
      this.interState = false;
      listeners = new LinkedList<SteadyVectorListener>();
      // Fine-level trace messages in update are discarded unless this shared logger's level is
      // lowered after construction.
      log.setLevel(Level.INFO);
   }

   public boolean update(Vector3D v) {
      boolean timerWentOff = false;
      
      log.fine("Vector: "+v.toString());
      
      // The first vector becomes the anchor, so the first call is not measured against the
      // default-constructed initPos.
      if (firstUpdate) {
         firstUpdate = false;
         log.fine("First update");
         reset(v);
      }
      double dist = v.dist(initPos);
      log.fine("Dist: "+dist+", SteadyRad"+steadyRadius+"; init: "+initPos.toString());
      // Leaving the radius also ends the inter state and restarts the successive count from zero.
      if (dist > this.steadyRadius) {
         // hand is moving
         log.fine("Distance is too far");
         this.steady=false;
         updateVectorAndTimeouts(v);
         interState = false;
         successiveStateCounter = 0;
         for (SteadyVectorListener listener : listeners) {
            listener.countDownStarted();
         }
      } else {
         // hand is relatively not moving
         log.fine("Distance is close");
         if (interState) {
            log.fine("Inter state");
            // Pause after a steady timeout; once it has passed, the anchor moves to v and counting
            // starts again.
            if ((System.currentTimeMillis() - this.initTime) > this.interStateTimeout) {
               updateVectorAndTimeouts(v);
               interState = false;
               for (SteadyVectorListener listener : listeners) {
                  listener.countDownStarted();
               }
            }
         } else {
            log.fine("Usual state - progress");
            log.fine("Time diff: "+(System.currentTimeMillis() - this.initTime)+"; timeout: "+this.timeout);
            if ((System.currentTimeMillis() - this.initTime) > this.timeout) {
               steady=true;
               log.fine("Timeout occured");
               updateVectorAndTimeouts(v);

               for (SteadyVectorListener listener : listeners) {
                  // The counter grows by one per listener call, so with one listener, successive
                  // timeouts without movement report 1, 2, 3.
                  listener.timerOff(++successiveStateCounter);
               }
               timerWentOff = true;
               interState = true;
            }
         }
      }
      return timerWentOff;
   }
   
   public boolean isSteady(){
      return this.steady;
   }

   /**
    * Every state change restarts the clock and re-anchors at v, so distance is always measured
    * from the latest anchor.
    */
   private void updateVectorAndTimeouts(Vector3D v) {
      this.initTime = System.currentTimeMillis();
      this.initPos.setVector(v);
   }

   public void reset(Vector3D v) {
      this.successiveStateCounter = 0;
      this.interState = false;
      this.steady=false;
      updateVectorAndTimeouts(v);
      for (SteadyVectorListener listener : listeners) {
         listener.countDownStarted();
      }   
   }

   /**
    * Example: with timeout 2000 and 500 ms since the anchor was set, 500 * 100 / 2000 gives 25.
    * Values are clamped to 0..100, and the inter state reports 0.
    */
   public int getProgress() {
      if (interState) {
         return 0;
      }
      double timeDiff = System.currentTimeMillis() - this.initTime;
      int frac = (int) (timeDiff * 100 / this.timeout);
      if (frac < 0) {
         frac = 0;
      }
      if (frac > 100) {
         frac = 100;
      }
      return frac;
   }
  
   public void setSteadyRadius(double radius){
      this.steadyRadius=radius;
   }
   
   public double getSteadyRadius(){
      return this.steadyRadius;
   }
   
   public void addListener(SteadyVectorListener h) {
      listeners.add(h);
   }

   public void removeListener(SteadyVectorListener h) {
      listeners.remove(h);
   }
}
