package com.miroto.soccerjump.engine;

import android.graphics.Canvas;

import com.miroto.soccerjump.game.Actor;
import com.miroto.soccerjump.game.Application;
import com.miroto.soccerjump.game.GameScreen;

/**
 * Fixed pool of particles emitted at a steady rate from one point. A particle flies, falls under
 * gravity, and is freed when it hits a world border, drops below the camera, or fades out. The
 * system goes inactive once every particle has been emitted and freed.
 */
public class ParticleSystem {
	
	class Particle {
		boolean inUse;
		boolean sprayMode;			// fly out to the spray distance before hovering
		float velX;					// current velocity
		float velY;
		float gravVelY;				// gravity velocity, accumulated as y velocity loss
		float posX;					// current position
		float posY;
		float lastPosX;
		float lastPosY;
		public float distTraveled;
		float rot;					// current rotation
		float sprayDistance; 		// distance to let the particle fly on its own, if applicable
		int width;
		int height;
		int image;
		int screenX;
		int screenY;
		int type;
		public int alpha;
		public long lastUpdate;
		public long hoverStart;
		public float startPosX;
		public float startPosY;
		public boolean sprayModePhase2;
		Particle ()
		{
			inUse = true;
			sprayMode = false;
		}
		
	}
	
	// maximum number of particles for each particle system
	int totalParticles;
	// # of active particles throughout lifetime of emitter, and at any given time
	int numParticles;
	/**
	 * numParticles is a high-water mark of slots handed out since init; numParticlesActive counts
	 * how many of them are still in use.
	 */
	int numParticlesActive;
	int partsCreated;
	long partCreationStart;
	
	// position (center) for particle emitter
	float posX;
	float posY;
	private boolean sprayMode = false;	// fly out to the spray distance before hovering
	private float creationRate;			// particles per second
	private float speed;				// pixels/sec
	private float angle;				// angle particles are sent out from emitter
	private float angleSpread;			// spray angle, random within
	private float sprayDistance; 		// distance to let the particle fly on its own, if applicable
	// our 'controller'			
	Application app;
	
	// class variable(s)
	private static final int PHYS_JUMP_ACCEL = 200;
	public static final int PHYS_JUMP_INIT_SPEED = 500;
	
	Particle[] particles;
	int particleImage;
	int particleImageWidth;
	int particleImageHeight;
	
	private boolean active;
	
	// c'tor, set up pool of particles
	public ParticleSystem(Application app, int totalParticles)
	{
		active = false;
		
		this.app = app;
		// totalParticles must not be negative, or the array allocation throws.
		particles = new Particle[totalParticles];
		this.totalParticles = totalParticles;
		
		for (int i=0; i<totalParticles; i++)
		{
			Particle particle = new Particle();
			particle.inUse = false;
			particles[i] = particle;
		}
	}
	
	public void setCreationRate(float rate)
	{
		creationRate = rate;
	}
	
	public float getCreationRate()
	{
		return creationRate;
	}
	
	public void setSpeed(float speed)
	{
		this.speed = speed;
	}
	
	public float getSpeed()
	{
		return speed;
	}
	
	public void setSprayMode(boolean s)
	{
		sprayMode = s;
	}
	
	public boolean isSprayMode()
	{
		return sprayMode;
	}
	
	public void setSprayDistance(float d)
	{
		sprayDistance = d;
	}

	public float getSprayDistance()
	{
		return sprayDistance;
	}

	public void setAngle(float angle)
	{
		// Takes degrees and stores radians. Because velX uses sin and velY uses cos, 0 sends
		// particles along +y and 90 along +x.
		this.angle = (float)Math.PI*angle/180;
	}
	
	public float getAngle()
	{
		return angle;
	}

	public void setAngleSpread(float spread)
	{
		this.angleSpread = (float)Math.PI*spread/180;
	}
	
	public float getAngleSpread()
	{
		return angleSpread;
	}

	/**
	 * Resets the pool and the emission clock; start() must still be called to set active.
	 */
	public void init(float x, float y, int image)
	{	
		numParticles  = 0;
		numParticlesActive = 0;
		posX = x;
		posY = y;
		particleImage = image;
		particleImageWidth = Application.getInstance().rend.getWidth(image);
		particleImageHeight = Application.getInstance().rend.getHeight(image);
        // Emission timing counts from init, not from start().
        partCreationStart = System.currentTimeMillis();
		partsCreated = 0;
        
		for (int i=0;i<totalParticles;i++) 
		{
			particles[i].inUse = false;
		}
	}
	
	public void start()
	{
		active = true;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	private void spawnParticle(int newCounter)
	{
		Particle particle = null;
		// The search begins at numParticles, so slots freed earlier are not reused before the next
		// init.
		for (int i=numParticles; i<totalParticles; i++) {
			if (particles[i].inUse == false) {
				particle = particles[i];
				break;
			}
		}
		
		if (particle != null)
		{
			particle.inUse = true; 
			particle.posX = particle.lastPosX = posX;
			particle.posY = particle.lastPosY = posY;
			// The direction is randomised within ±spread/2 around the angle.
			double direction = getAngle() + Math.random()*getAngleSpread() - getAngleSpread()/2;
			particle.velX = (float)Math.sin(direction)*getSpeed();
			particle.velY = (float)Math.cos(direction)*getSpeed();
			// initial y velocity is always lost to gravity, so we keep the gravity velocity separated (it's negative)
			particle.gravVelY = 0;
			particle.distTraveled = 0;
			
			if (newCounter > 0)
			{
				// Particles spawned in the same update are pushed one image width further apart
				// each along their direction, so a burst does not stack. Speed must be non-zero
				// here.
				float offX = newCounter*(particle.velX/getSpeed()*particleImageWidth);
				float offY = newCounter*(particle.velY/getSpeed()*particleImageWidth);
				particle.posX += offX;
				particle.posY += offY;
			}
			particle.sprayModePhase2 = false;
			
			if (isSprayMode())
			{
				// shorten the spray distance as more particles are active - use the current number of particles active/total
				float curDist = 1 - (float)numParticlesActive / (float)totalParticles;
				particle.sprayDistance = getSprayDistance()*curDist;
				particle.sprayMode = true;
			}
			else
			{
				particle.sprayMode = false;
				particle.sprayDistance = 0;
			}
			
			particle.image = particleImage;					
			particle.width = particleImageWidth;
			particle.height = particleImageHeight;
			particle.alpha = 255;
			
			numParticles++;
			numParticlesActive++;
		}
	}
	
	// advance particle system in time
	public void update(float elapsed)
	{
		// create new particles if over 1/creationRate seconds since last creation start date
		long partCreationMillis = (long) (1000 / getCreationRate());
		long millis = System.currentTimeMillis();
		int partsCreatedByNow = (int) ((millis - partCreationStart) / partCreationMillis);
		// The cap keeps emission within the pool, so at most totalParticles spawn per init.
		partsCreatedByNow = Math.min(totalParticles, partsCreatedByNow);
		
		int numNewParts = partsCreatedByNow - partsCreated;
				
		for (int i=0; i<numNewParts; i++)
		{
			spawnParticle(i);
		}
		partsCreated = partsCreatedByNow;		
		
		// now update all active particles
		for (int i=0; i<numParticles; i++)
		{
			Particle part = particles[i];
			if (part.inUse)
			{
				// if in spray mode, stop and start fading after certain spray distance reached
				if (part.sprayMode)
				{
					// if we're past spray distance
					if (part.distTraveled > part.sprayDistance)
					{
						part.velX = 0;
						part.velY = 0;
						part.gravVelY = 0;
						part.sprayMode = false;
						part.sprayModePhase2 = true;
						part.hoverStart = app.mLastTime;
					}
					else
					{
						// While spraying, gravity is 200 × 6.5 = 1300 units/s²; otherwise it is
						// 200 × 0.7 = 140. World y points up, so the negative value pulls down.
						part.gravVelY -= PHYS_JUMP_ACCEL * elapsed * 6.5f;
					}
				}
				else
				{
					part.gravVelY -= PHYS_JUMP_ACCEL * elapsed * 0.7f;
					if (part.sprayModePhase2)
					{
						// Alpha drops 120 per second, so 255 reaches 0 in about 2.1 s. Only
						// particles that finished spraying fade.
						part.alpha = Math.max(0, 255 - (int)((app.mLastTime - part.hoverStart)*120/1000));
					}
				}
				
				// update location of part
				part.lastPosX = part.posX;
				part.lastPosY = part.posY;
				
				float moveX = part.velX*elapsed;
				float moveY = (part.velY + part.gravVelY)*elapsed;
				
				part.posX += moveX;
				part.posY += moveY;
				part.distTraveled += Math.sqrt(moveX*moveX + moveY*moveY);
				
				// total velocity for particle is velocityY + gravVelocityY
				float totalVelY = part.velY + part.gravVelY;
				float len = (float)Math.sqrt(part.velX * part.velX + totalVelY*totalVelY);
				// don't calc rotation if in spray mode phase 2, hovering
				if (len > 0 && !part.sprayModePhase2)
				{
					float velX = part.velX / len;
					float targetRot;
			        // Same compass angle as MathHelper.getAngleFromVec: 0 is up and angles run
			        // clockwise.
			        if (totalVelY/len >= 0)
			        {
			        	targetRot = (float)Math.asin(velX)*57.295776f;
			        	if (targetRot < 0)
			        	{
			        		targetRot += 360;
			        	}
			        }
			        else
			        {
			        	targetRot = (float)Math.asin(velX)*57.295776f;
			        	targetRot = 180 - targetRot;
			        }
			        part.rot = targetRot;
				}

				// check for collision with walls
				GameScreen.CollisionResult collRes = app.gameScreen.collideRectWorldBorders(part.lastPosX, part.lastPosY, part.posX, part.posY, part.width, part.height, 2);
				
				// delete particle and spawn a decal on collision
				if (collRes.collision)
				{
					part.inUse = false;
					numParticlesActive--;
					
					// On collision a decal actor is placed at the contact point with the
					// collision's rotation.
					Actor bloodSpot = app.gameScreen.getNewActor();
					bloodSpot.type = Actor.TYPE_WRECKAGE;						
					bloodSpot.image = app.gameScreen.bloodSpotImage;
					bloodSpot.width = app.gameScreen.bloodSpotWidth;
					bloodSpot.height = app.gameScreen.bloodSpotHeight;
					bloodSpot.rot = (int)collRes.rot;
					float xOff;
					if (collRes.normalX > 0)
						xOff = -collRes.normalX * (bloodSpot.width/2);
					else
						xOff = collRes.normalX * (bloodSpot.width/2);
					
					// Both branches give -|normalX| × width/2, so the decal always shifts toward
					// smaller x.
					bloodSpot.posX = (int)(collRes.posX + xOff);
					bloodSpot.posY = (int)collRes.posY;
				}
				else
				{
					// Frees particles that fall more than 30 units below the camera, or that have
					// fully faded.
					if (part.posY < app.gameScreen.camPosY - 30 || part.alpha <= 0)
					{
						part.inUse = false;
						numParticlesActive--;
					}
				}
			}
		}
		
		// If the rate is too low for every particle to be emitted, the system stays active.
		if (partsCreated == totalParticles && numParticlesActive == 0)
		{
			active = false;
		}
	}
	
	public int getNumActiveParticles()
	{
		return numParticlesActive;
	}
	
	// push particles to canvas
	public void draw(Canvas canvas)
	{
		int x,y;
		// Only slots below the high-water mark can be in use.
		for (int i=0; i<numParticles; i++)
		{
			Particle part = particles[i];
			if (part.inUse)
			{
				x = (int)part.posX - app.gameScreen.camPosX;				
				// Flips world y, which points up, to screen y, which points down.
				y = app.virtualScreenHeight - ((int)part.posY - app.gameScreen.camPosY);
				
				// A rotation of 0 uses the unrotated draw call.
				if (part.rot != 0)
				{
					app.rend.drawSpriteAlpha(canvas, part.image, x, y, part.rot, part.alpha);
				}
				else
				{
					app.rend.drawSpriteAlpha(canvas, part.image, x, y, part.alpha);
				}
			}
		}
	}
	
}
