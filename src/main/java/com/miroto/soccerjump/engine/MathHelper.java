package com.miroto.soccerjump.engine;

/**
 * Table-based sin and cos with 2000 steps per full turn, a resolution of about 0.00314 rad
 * (0.18°).
 */
public class MathHelper
{
	public static final double DEG2RAD = Math.PI/180.0; 
	public static final int SCALE = 2000; 
	public static final float SCALEf = 2000f; 
	public static final float PI2 = 2*(float)Math.PI;
	public static final float PI_SLICE = PI2/SCALE;

	public static final float[] sinTable = new float[SCALE];
	public static final float[] cosTable = new float[SCALE];
	
	static {
		// build sine table, radian index
		int i;
		for( i=0; i < sinTable.length; i++ ) {
			// sinTable in radians, from 0 to 2*PI
			sinTable[i] = (float)(Math.sin(i*PI_SLICE));
		}
		for( i=0; i < sinTable.length; i++ ) {
			// cosTable
			cosTable[i] = (float)(Math.cos(i*PI_SLICE));
		}
	}

	public static float sin( float rad )
	{
		// Only one turn is added, so input must be at least -2π; below that the index goes
		// negative and the lookup throws. For example, -π/2 becomes 3π/2, which is index 1500.
		// Large positive angles wrap through the modulo.
		if (rad < 0)
			rad += PI2;
		// an angle rounding up to a full turn wraps to index 0
		return sinTable[Math.round(rad/PI2*SCALEf) % SCALE];
	}
	
	public static float cos( float rad )
	{
		if (rad < 0)
			rad += PI2;
		// an angle rounding up to a full turn wraps to index 0
		return cosTable[Math.round(rad/PI2*SCALEf) % SCALE];
	}
		
	// rotate a vec2 angle expressed in radians
	public static void rot( Vec2 v, double rad )
	{		
		float radf = (float)rad;
		float cosA = cos(radf);
		float sinA = sin(radf);
		
		// x is saved because v.x is overwritten before the y formula uses it.
		float x = v.x;
		
		v.x = x*cosA-v.y*sinA;
		v.y = x*sinA+v.y*cosA;
	}	

	// rotate a vec2 angle pre-calculated with sin/cos
	public static void rot( Vec2 v, float sinA, float cosA  )
	{	
		float x = v.x;
		
		v.x = x*cosA-v.y*sinA;
		v.y = x*sinA+v.y*cosA;
	}
	
	// return length of a 2 comp vector
	public static float vecLen(float x, float y)
	{
		return (float)Math.sqrt(x*x + y*y);
	}
	
	// from a vector return an angle in 0-360 degrees, clock acording to compass
	// 0 deg. = up, 90 deg. = right, 180 deg. = down, 270 deg. = left
	public static float getAngleFromVec(float x, float y)
	{
		// make sure not to divide with velocity 0 (will be NaN)
		float rot = 0;
        float len = (float)Math.sqrt(x*x+y*y);
        if (len > 0)
        {
	        float velX = x / len;
	        float velY = y / len;
	        
	        if (velY >= 0)
	        {
	        	// 57.295776 is 180/π. For example, (1,0) gives asin(1) = 90, and (-1,0) gives -90
	        	// + 360 = 270.
	        	rot = (float)Math.asin(velX)*57.295776f;
	        	if (rot < 0)
	        		rot += 360;
	        }
	        else
	        {
	        	// Lower half: (0,-1) gives 180 - 0 = 180.
	        	rot = (float)Math.asin(velX)*57.295776f;
	        	rot = 180 - rot;
	        }
        }
        // A zero-length vector returns 0.
        return rot;
	}
	
	static public class Vec2
	{
		public float x;
		public float y;
	}
}
