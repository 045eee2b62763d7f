/*
 * Common contract for the integer grid and the longitude/latitude rectangles; Number lets each
 * implementation return its own numeric type.
 */
package com.talrotix.gvis.rect;

/**
 * A rectangle.
 */
public interface BaseRect {

    Number getX();

    Number getY();

    Number getWidth();

    Number getHeight();

    Number getXEnd();

    Number getYEnd();

    Number getXCenter();

    Number getYCenter();

    BaseRect getSubRect(int _xPos, int _yPos, int _xDiv, int _yDiv);

    GridRect toGrid();

}
