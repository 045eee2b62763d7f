/*
 * Maps coordinates to square tiles whose side is HASH_SIZE times 2 to the power lod, keeping the
 * tile index on each axis. Indices come either from a raw coordinate (fromCoords) or from the text
 * form lod-xStart-yStart (fromString), and toString writes that text form back from the tile's
 * start coordinates. getRect and getWgsRect turn the tile into a grid or a projected rectangle.
 */
package com.talrotix.gvis.rect;

public class TileHash {
    public static final int HASH_SIZE = 25600;
    public final int _xHash;
    public final int _yHash;
    public final int _lod;
    public final Integer _xPos;
    public final Integer _yPos;
    public static TileHash fromCoords(int _lod, int _xCoord, int _yCoord) {
        // Subtracting 1 places a coordinate lying exactly on a tile boundary in the tile below it:
        // at lod 0, 102400 gives index 3, a tile starting at 76800.
        final int _xHash = hashFromNad(_lod, _xCoord - 1);
        final int _yHash = hashFromNad(_lod, _yCoord - 1);
        return new TileHash(_lod, _xHash, _yHash);
    }

    /**
     * Accepts only starts that are exact multiples of the tile size, so toString output such as
     * 0-51200-25600 parses back to indices 2 and 1; other values throw, and non-numeric parts
     * throw NumberFormatException.
     */
    public static TileHash fromString(String _hash) throws Exception {
        final String[] _args = _hash.split("-");
        if (_args.length != 3) {
            throw new Exception("Malformed hash: " + _hash);
        }
        final int _lod = Integer.parseInt(_args[0]);
        final int _xCoord = Integer.parseInt(_args[1]);
        final int _xHash = coordToHash(_lod, _xCoord);
        final int _yCoord = Integer.parseInt(_args[2]);
        final int _yHash = coordToHash(_lod, _yCoord);
        return new TileHash(_lod, _xHash, _yHash);
    }

    public TileHash(int _lod, int _xHash, int _yHash) {
        this._xHash = _xHash;
        this._yHash = _yHash;
        this._lod = _lod;
        // Positions stay null here, and formatString then prints them as null.
        this._xPos = null;
        this._yPos = null;
    }

    public TileHash(int _lod, int _xHash, int _yHash, int _xPos, int _yPos) {
        this._xHash = _xHash;
        this._yHash = _yHash;
        this._lod = _lod;
        this._xPos = _xPos;
        this._yPos = _yPos;
    }

    public GridRect getRect() {
        return new GridRect(getCoordX(), getCoordY(), getTileSize(_lod), getTileSize(_lod));
    }

    public WGS84Rect getWgsRect() {
        return new WGS84Rect(getRect());
    }

    @Override
    public String toString() {
        return String.format("%d-%d-%d", _lod, getCoordX(), getCoordY());
    }

    public String formatString() {
        return String.format("%s (%d,%d) (%d,%d) size=%d", toString(),
                _xHash, _yHash, _xPos, _yPos, getTileSize(_lod));
    }

    public static int log2(int _val) {
        return (int) (Math.log(_val) / Math.log(2));
    }

    public static int pow2(int _val) {
        return (int) Math.pow(2, _val);
    }

    public Integer getXPos() {
        return _xPos;
    }

    public Integer getYPos() {
        return _yPos;
    }

    private int getCoordX() {
        return hashToCoord(_lod, _xHash);
    }

    private int getCoordY() {
        return hashToCoord(_lod, _yHash);
    }

    private static int getTileSize(int _lod) {
        // The product stays within int up to lod 16 (1,677,721,600); from lod 17 it overflows.
        return HASH_SIZE * pow2(_lod);
    }

    private static int hashFromNad(int _lod, int _coord) {
        return _coord / getTileSize(_lod);
    }

    private static int coordToHash(int _lod, int _coord) throws Exception {
        if ((_coord % getTileSize(_lod)) != 0) {
            throw new Exception("Can't create hash from coord: " + _coord);
        }
        return hashFromNad(_lod, _coord);
    }

    private static int hashToCoord(int _lod, int _hash) {
        return _hash * getTileSize(_lod);
    }
}
