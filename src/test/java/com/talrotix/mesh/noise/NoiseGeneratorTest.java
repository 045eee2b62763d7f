/*
 * Samples 20000 points along one straight line through an OpenSimplex field. It checks that a seed
 * fixes the values and another seed changes almost all of them. It also checks that values stay
 * within [-1, 1] yet reach past -0.3 and 0.3, and that a step of 0.001 changes a value by less
 * than 0.05. create() gives every generator the same octaves and persistence, so only the seed
 * differs.
 */
package com.talrotix.mesh.noise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class NoiseGeneratorTest {
	
	private static NoiseGenerator.OpenSimplex create(long _seed) {
		NoiseGenerator.OpenSimplex _noise = new NoiseGenerator.OpenSimplex(_seed);
		_noise.setOctaves(6);
		_noise.setPersistence(0.6);
		return _noise;
	}
	
	@Test
	public void theSeedFixesABoundedSmoothField() {
		NoiseGenerator.OpenSimplex _noise = create(42);
		NoiseGenerator.OpenSimplex _same = create(42);
		NoiseGenerator.OpenSimplex _other = create(7);
		// Both start at 0, so the spread check below passes only if the field itself goes under
		// -0.3 and over 0.3.
		double _min = 0;
		double _max = 0;
		int _differs = 0;
		for (int _idx = 0; _idx < 20000; _idx++) {
			double _x = _idx * 0.37;
			double _y = _idx * 0.11;
			double _z = _idx * 0.05;
			double _value = _noise.getNoise(_x, _y, _z);
			assertEquals(_value, _same.getNoise(_x, _y, _z));
			_differs += (_value != _other.getNoise(_x, _y, _z)) ? 1 : 0;
			_min = Math.min(_min, _value);
			_max = Math.max(_max, _value);
			// Neighbouring points differ by little
			assertTrue(Math.abs(_value - _noise.getNoise(_x + 0.001, _y, _z)) < 0.05);
		}
		assertTrue(_min >= -1 && _max <= 1);
		// The field varies over the whole range
		assertTrue(_min < -0.3 && _max > 0.3, _min + " " + _max);
		// At most 1000 of the 20000 samples may match the other seed.
		assertTrue(_differs > 19000);
		assertNotEquals(_noise.getNoise(0.5, 0.5, 0.5), _noise.getNoise(10.5, 0.5, 0.5));
	}
}
