package com.talrotix.mesh.noise;

import java.util.Random;

/**
 * Seeded gradient noise generators.
 */
public class NoiseGenerator {
	
	/**
	 * Three-dimensional OpenSimplex noise: gradient noise over a body-centred cubic lattice (two
	 * cubic lattices, the second offset by half a cell), in which each lattice point within the
	 * kernel radius adds (RADIUS_SQ - d²)^4 times its gradient dotted with the offset d. Octaves
	 * are summed, each at twice the frequency and persistence times the amplitude of the one
	 * before, and divided by the sum of the amplitudes, so the result stays within -1..1.
	 */
	public static class OpenSimplex {
		
		private static final double RADIUS_SQ = 0.6;
		// Brings the largest single-octave value within -1..1
		private static final double NORMALIZE = 32.0;
		private static final int[][] GRADIENTS = {
				{ 1, 1, 0 }, { -1, 1, 0 }, { 1, -1, 0 }, { -1, -1, 0 },
				{ 1, 0, 1 }, { -1, 0, 1 }, { 1, 0, -1 }, { -1, 0, -1 },
				{ 0, 1, 1 }, { 0, -1, 1 }, { 0, 1, -1 }, { 0, -1, -1 } };
		
		private final int[] _perm = new int[256];
		private int _octaves = 1;
		private double _persistence = 0.5;
		
		public OpenSimplex(long _seed) {
			Random _random = new Random(_seed);
			for (int _idx = 0; _idx < _perm.length; _idx++) {
				_perm[_idx] = _idx;
			}
			for (int _idx = _perm.length - 1; _idx > 0; _idx--) {
				int _swap = _random.nextInt(_idx + 1);
				int _value = _perm[_idx];
				_perm[_idx] = _perm[_swap];
				_perm[_swap] = _value;
			}
		}
		
		public void setOctaves(int _octaves) {
			this._octaves = _octaves;
		}
		
		public void setPersistence(double _persistence) {
			this._persistence = _persistence;
		}
		
		public double getNoise(double _x, double _y, double _z) {
			double _sum = 0;
			double _amplitudeSum = 0;
			double _amplitude = 1;
			double _frequency = 1;
			for (int _octave = 0; _octave < _octaves; _octave++) {
				_sum += _amplitude * getOctave(_x * _frequency, _y * _frequency, _z * _frequency);
				_amplitudeSum += _amplitude;
				_amplitude *= _persistence;
				_frequency *= 2;
			}
			return _sum / _amplitudeSum;
		}
		
		private double getOctave(double _x, double _y, double _z) {
			// Reflect about the main diagonal, so the lattice axes don't line up with x, y and z
			double _r = (2.0 / 3.0) * (_x + _y + _z);
			double _xr = _r - _x;
			double _yr = _r - _y;
			double _zr = _r - _z;
			
			// The nearby points of each lattice are the corners of the cell that holds the point
			double _value = 0;
			for (int _lattice = 0; _lattice < 2; _lattice++) {
				double _offset = 0.5 * _lattice;
				int _xBase = (int) Math.floor(_xr - _offset);
				int _yBase = (int) Math.floor(_yr - _offset);
				int _zBase = (int) Math.floor(_zr - _offset);
				for (int _corner = 0; _corner < 8; _corner++) {
					int _xi = _xBase + (_corner & 1);
					int _yi = _yBase + ((_corner >> 1) & 1);
					int _zi = _zBase + ((_corner >> 2) & 1);
					double _dx = _xr - _xi - _offset;
					double _dy = _yr - _yi - _offset;
					double _dz = _zr - _zi - _offset;
					double _attn = RADIUS_SQ - _dx * _dx - _dy * _dy - _dz * _dz;
					if (_attn > 0) {
						int[] _grad = GRADIENTS[hash(2 * _xi + _lattice, 2 * _yi + _lattice, 2 * _zi + _lattice) % GRADIENTS.length];
						_attn *= _attn;
						_value += _attn * _attn * (_grad[0] * _dx + _grad[1] * _dy + _grad[2] * _dz);
					}
				}
			}
			return _value * NORMALIZE;
		}
		
		private int hash(int _x, int _y, int _z) {
			return _perm[(_perm[(_perm[_x & 255] + _y) & 255] + _z) & 255];
		}
	}
}
