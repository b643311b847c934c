package com.prisaro.api.utils;

import com.prisaro.api.math.shapes.Rectangle;

import java.awt.Toolkit;

/**
 * This class provides utility methods to get elements of screen (size, taskbar, etc.)
 */
public class ScreenUtils {

   public static void main(String[] args) {
   }
   
   /**
    * generates screen size rectangle
    * 
    * @return rectange of screen dimensions
    */
   public static Rectangle getCurrentScreenSize() {
      
      // Origin is fixed at (0,0). The size is the default screen's, as reported by AWT. In a
      // headless environment getScreenSize throws HeadlessException.
      Toolkit toolkit = Toolkit.getDefaultToolkit ();
      return new Rectangle(0, 0, 
                           toolkit.getScreenSize().width, 
                           toolkit.getScreenSize().height);
   } 
}
