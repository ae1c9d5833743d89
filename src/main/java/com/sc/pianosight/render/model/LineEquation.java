/*
 * A pair of public, mutable float coefficients a and b, with no behavior.
 */
package com.sc.pianosight.render.model;

public class LineEquation {
    public float a;
    public float b;
}
