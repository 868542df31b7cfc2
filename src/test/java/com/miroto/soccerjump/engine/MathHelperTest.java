/*
 * Compares MathHelper's sine and cosine with Math's over several turns of both signs, and checks
 * that getAngleFromVec gives a bearing in degrees measured clockwise from the positive y axis,
 * with 0 for the zero vector.
 */
package com.miroto.soccerjump.engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MathHelperTest {
	@Test
	public void tableSinAndCosFollowTheCurveAndWrap() {
		// Steps of 0.37 from -6.2 while below 20 give 71 angles, covering negative inputs and
		// inputs past several full turns.
		for (float rad = -6.2f; rad < 20; rad += 0.37f) {
			assertEquals(Math.sin(rad), MathHelper.sin(rad), 0.005);
			assertEquals(Math.cos(rad), MathHelper.cos(rad), 0.005);
		}
		// an angle that rounds up to a full turn wraps to index 0
		assertEquals(0, MathHelper.sin(MathHelper.PI2 - 0.0001f), 0);
	}

	@Test
	public void angleFromVectorIsACompassBearing() {
		assertEquals(0, MathHelper.getAngleFromVec(0, 1), 0.01);
		assertEquals(90, MathHelper.getAngleFromVec(1, 0), 0.01);
		assertEquals(180, MathHelper.getAngleFromVec(0, -1), 0.01);
		assertEquals(270, MathHelper.getAngleFromVec(-1, 0), 0.01);
		// (2, -2) points right and down, halfway between the bearings of 90 and 180.
		assertEquals(135, MathHelper.getAngleFromVec(2, -2), 0.01);
		assertEquals(225, MathHelper.getAngleFromVec(-1, -1), 0.01);
		assertEquals(0, MathHelper.getAngleFromVec(0, 0), 0);
	}
}
