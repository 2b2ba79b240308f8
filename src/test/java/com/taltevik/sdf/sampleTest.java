package com.taltevik.sdf;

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
}
