/*
 * Crop rectangle: x and y start offsets and lengths, all 0 by default.
 */
package com.garralin.screenshot.cs;

public class CutInfo {
    public int startX = 0;
    public int startY = 0;
    public int lengthX = 0;
    public int lengthY = 0;
}
