package com.taltevik.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

public class curveFitTest {

	// 1.046 per degree: 3 minutes drop to 1.1 or below after 23 degrees (1.024 would take 43)
	@Test
	public void oneMinuteUsesGivenCoefficient() {
		HashMap<Double, Double> pts = new HashMap<Double, Double>();
		pts.put(100.0, 30.0);
		pts.put(150.0, 3.0);
		curveFit cf = new curveFit(pts, 1.046);
		assertEquals(123, cf.calcPredictedTempForOneMinute(1.046, 100, 3)[1]);
	}
}
