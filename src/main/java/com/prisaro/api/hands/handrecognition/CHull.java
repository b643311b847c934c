package com.prisaro.api.hands.handrecognition;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Convex hull of 2D points (monotone chain) and the area of a polygon.
 */
public final class CHull {

    /**
     * @param points points to wrap
     * @return vertices of the convex hull in counter-clockwise order, without collinear points
     */
    public static ArrayList<Point> cHull(ArrayList<Point> points) {
        ArrayList<Point> sorted = new ArrayList<Point>(points);
        Collections.sort(sorted, new Comparator<Point>() {
            @Override
            public int compare(Point a, Point b) {
                return a.x != b.x ? Integer.compare(a.x, b.x) : Integer.compare(a.y, b.y);
            }
        });
        int n = sorted.size();
        if (n < 3) {
            return sorted;
        }
        Point[] hull = new Point[2 * n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) {
                k--;
            }
            hull[k++] = sorted.get(i);
        }
        for (int i = n - 2, lower = k + 1; i >= 0; i--) {
            while (k >= lower && cross(hull[k - 2], hull[k - 1], sorted.get(i)) <= 0) {
                k--;
            }
            hull[k++] = sorted.get(i);
        }
        ArrayList<Point> out = new ArrayList<Point>(k - 1);
        for (int i = 0; i < k - 1; i++) {
            out.add(hull[i]);
        }
        return out;
    }

    /**
     * @param hull vertices of a polygon in order
     * @return area of the polygon
     */
    public static double getArea(ArrayList<Point> hull) {
        long twice = 0;
        for (int i = 0; i < hull.size(); i++) {
            Point a = hull.get(i);
            Point b = hull.get((i + 1) % hull.size());
            twice += (long) a.x * b.y - (long) b.x * a.y;
        }
        return Math.abs(twice) / 2.0;
    }

    private static long cross(Point o, Point a, Point b) {
        return (long) (a.x - o.x) * (b.y - o.y) - (long) (a.y - o.y) * (b.x - o.x);
    }
}
