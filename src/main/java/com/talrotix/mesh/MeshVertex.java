package com.talrotix.mesh;

import java.awt.Color;

import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * One vertex of a MeshBuilder: its written position, and the texture coordinate or colour it was
 * given.
 */
public class MeshVertex {
	
	final int _index;
	final Point3f _position;
	TexCoord2f _texCoord = null;
	Color _color = null;
	
	MeshVertex(int _index, Point3f _position) {
		this._index = _index;
		this._position = _position;
	}
}
