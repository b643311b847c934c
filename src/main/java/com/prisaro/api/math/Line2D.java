/*
 * Stores the line through two integer points as a*x + b*y + c = 0 and reports which side of it a
 * point lies on, by the sign of that expression.
 */
package com.prisaro.api.math;

import java.util.logging.Logger;

/**
 * Implementation of 2D line
 * 
 */
public class Line2D {


    int a;
    int b;
    int c;
    static final Logger log = Logger.getLogger(Line2D.class.getName());

    public Line2D(int x1, int y1, int x2, int y2) {
        this.a = -(y1 - y2);
        this.b = x1 - x2;
        // c makes the first point evaluate to zero; e.g. points (0,0) and (2,2) give a=2, b=-2,
        // c=0, so point (1,0) yields 2, returning 1.
        this.c = -a * x1 - b * y1;
    }

    public int pointPosition(int x, int y) {
        int res = (a * x + b * y + c);
        if (res > 0) {
            return 1;
        } else if (res < 0) {
            return -1;
        }else if(res == 0) {
            return 0;
        }else {
            log.severe("Sem jsem se vubec nemel dostat");
            return 0;
        }
    }
}
