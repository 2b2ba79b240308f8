package com.taltevik.sdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

public class sampleTest {

	// the band reaches five pixels on both sides of the centre line
	@Test
	public void traceBandBothSides() throws Exception {
		sample h = new sample(16, 16, 1e-6, 1), v = new sample(16, 16, 1e-6, 1);
		Method m = sample.class.getDeclaredMethod("generateTrace", int.class);
		m.setAccessible(true);
		m.invoke(h, 1);
		m.invoke(v, 2);
		for (int d = -5; d <= 5; d++) {
			assertTrue(h.traceMap[3][7 + d], "horizontal " + d);
			assertTrue(v.traceMap[7 + d][3], "vertical " + d);
		}
	}

	// one region: 3 joins 2 on row 2, then 1 reaches 3 on row 4
	@Test
	public void labelsJoinedTwiceStayOneRegion() {
		sample s = new sample(12, 8, 1e-6, 1);
		int[] source = new int[12 * 8], target = new int[12 * 8];
		int[][] pixels = { { 1, 1 }, { 1, 4 }, { 1, 6 }, { 2, 1 }, { 2, 5 }, { 2, 7 }, { 3, 1 }, { 3, 8 },
				{ 4, 1 }, { 4, 2 }, { 4, 3 }, { 4, 4 }, { 4, 5 }, { 4, 6 }, { 4, 7 } };
		for (int[] p : pixels)
			source[p[0] * 12 + p[1]] = 255;
		assertEquals(0, s.rtr_label(target, source));
		for (int[] p : pixels)
			assertEquals(target[12 + 1], target[p[0] * 12 + p[1]], p[0] + "," + p[1]);
	}

	// a surface sloped at 45 degrees, with a border of 16 pixels discarded on each side
	@Test
	public void sdqOfAPlaneWithADiscardedBorder() throws Exception {
		sample s = new sample(64, 64, 1e-6, 1);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				s.roughness[y][x] = 100 * x;
		s.discard = 0.1f;
		Method m = sample.class.getDeclaredMethod("calcSdq", int.class);
		m.setAccessible(true);
		assertEquals(45, (double) m.invoke(s, 160), 1.5);
	}
}
