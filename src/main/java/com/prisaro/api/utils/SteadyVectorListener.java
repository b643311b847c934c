/*
 * Receives steadiness events: a countdown restarting, or a steady timeout with its successive
 * count.
 */
package com.prisaro.api.utils;

public interface SteadyVectorListener {

   public void timerOff(int counter);
   
   public void countDownStarted();
   
}
