/*
 * Fits a line y = a*x + b whose slope runs from the first to the last point, clamped to plus or
 * minus maxSlope, then shifts the intercept so the line stays on one side of every point.
 */
package com.sc.pianosight.render.helper;

import com.sc.pianosight.render.model.LineEquation;

import java.util.List;

public class MathHelper {
    public static LineEquation calculateLineEquation(List<Float> xcoords, List<Float> ycoords, boolean above, float maxSlope) {
        float a;
        float b;
        float x1 = xcoords.get(0);
        float x2 = xcoords.get(xcoords.size() - 1);
        float y1 = ycoords.get(0);
        float y2 = ycoords.get(ycoords.size() - 1);
        a = (y2 - y1) / (x2 - x1);
        if (a > maxSlope) a = maxSlope;
        if (a < -maxSlope) a = -maxSlope;
        b = y1 - a * x1;
        // Example with above true: x 0, 5, 10 and y 0, 2, 10 with maxSlope 0.5 give a 0.5 and b 0;
        // the point (5, 2) lies below 2.5, so b becomes -0.5, leaving the line on or below all
        // three points.
        for (int i = 1; i < xcoords.size(); i++) {
            float x, y;
            x = xcoords.get(i);
            y = ycoords.get(i);
            float nb = y - a * x;
            if (above) {
                if (a * x + b > y) b = nb; // It is above new line
            } else {
                if (a * x + b < y) b = nb; // It is below new line
            }
        }
        LineEquation result = new LineEquation();
        result.a = a;
        result.b = b;
        return result;
    }
}
