/*
 * Integer rectangle stored as an origin plus width and height, with ends and centers computed on
 * each call. flipX, flipY, centerAbout, shiftPosition, normScale, extendSize and getSubRect each
 * return a new GridRect, and only the constructors assign the fields. Widths and heights may be
 * negative, as flipX and flipY produce.
 */
package com.talrotix.gvis.rect;

public class GridRect implements BaseRect {
    private int _x;
    private int _y;
    private int _width;
    private int _height;

    /**
     * Width and height are end minus start, so bounds given in reverse order yield negative sizes.
     */
    public static GridRect fromBounds(int _xStart, int _yStart, int _xEnd, int _yEnd) {
        return new GridRect(_xStart, _yStart, (_xEnd - _xStart), (_yEnd - _yStart));
    }

    public GridRect(int _x, int _y, int _width, int _height) {
        this._x = _x;
        this._y = _y;
        this._width = _width;
        this._height = _height;
    }

    public GridRect(int _width, int _height) {
        this._x = 0;
        this._y = 0;
        this._width = _width;
        this._height = _height;
    }

    /**
     * The squares are taken in double so large sides cannot overflow int; a 3 by 4 rect gives 5.
     */
    public Integer getDiagSize() {
        double _size = Math.sqrt((double) _width * _width + (double) _height * _height);
        return (int) Math.round(_size);
    }

    @Override
    public Integer getX() {
        return _x;
    }

    @Override
    public Integer getY() {
        return _y;
    }

    @Override
    public Integer getWidth() {
        return _width;
    }

    @Override
    public Integer getHeight() {
        return _height;
    }

    @Override
    public Integer getXEnd() {
        return _x + _width;
    }

    @Override
    public Integer getYEnd() {
        return _y + _height;
    }

    @Override
    public Integer getXCenter() {
        // Math.round rounds halves upward: x=0 with width=5 gives 2.5 and returns 3.
        return (int) Math.round((getX() + getXEnd()) / 2.0);
    }

    @Override
    public Integer getYCenter() {
        return (int) Math.round((getY() + getYEnd()) / 2.0);
    }

    @Override
    public GridRect toGrid() {
        return this;
    }

    public GridRect flipX() {
        // Moves the origin to the old end and negates the width, so the same span is described
        // from the other edge: x=2, width=5 becomes x=7, width=-5, whose end is 2.
        return new GridRect((getX() + getWidth()), getY(), -1 * getWidth(), getHeight());
    }

    public GridRect flipY() {
        return new GridRect(getX(), getY() + getHeight(), getWidth(), -1 * getHeight());
    }

    /**
     * Half sizes truncate, so odd sizes sit one unit toward the low side: width 5 centered about
     * 10 starts at 8.
     */
    public GridRect centerAbout(int _xCenter, int _yCenter) {
        return new GridRect((_xCenter - _width / 2), (_yCenter - _height / 2), _width, _height);
    }

    public GridRect shiftPosition(int _xT, int _yT) {
        return new GridRect(_x + _xT, _y + _yT, _width, _height);
    }

    public static int calcNorm(int _val, int _scale) {
        // Integer division truncates toward zero, so positive values snap down to a multiple (37
        // with scale 10 gives 30) and negative ones snap up (-37 gives -30); a zero scale throws
        // ArithmeticException.
        return _val / _scale * _scale;
    }

    public GridRect normScale(int _xScale, int _yScale) {
        return new GridRect(calcNorm(_x, _xScale), calcNorm(_y, _yScale),
                calcNorm(_width, _xScale), calcNorm(_height, _yScale));
    }

    public GridRect extendSize(int _adjustWidth, int _adjustHeight) {
        return new GridRect(_x, _y, (_width + _adjustWidth), (_height + _adjustHeight));
    }

    @Override
    public GridRect getSubRect(int _xPos, int _yPos, int _xDiv, int _yDiv) {
        // Slice sizes truncate, so any remainder is left uncovered: width 10 split 3 ways gives
        // slices of 3, the third spanning x+6 to x+9; a zero divisor throws.
        final int _width = getWidth() / _xDiv;
        final int _height = getHeight() / _yDiv;
        final int _xGrid = _xPos * _width + getX();
        final int _yGrid = _yPos * _height + getY();
        return new GridRect(_xGrid, _yGrid, _width, _height);
    }

    public String formatFile() {
        return String.format("%d_%d_%d_%d", _x, getXEnd(), _y, getYEnd());
    }

    public String formatBounds() {
        return String.format("x[%d,%d] y[%d,%d]", _x, getXEnd(), _y, getYEnd());
    }

    @Override
    public String toString() {
        return String.format("[%dx%d]@(%d,%d)", _width, _height, _x, _y);
    }
}
