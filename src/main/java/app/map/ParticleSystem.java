/*
 * Keeps fixed-size pools of screen effects: dust puffs, expanding rings, sparks, a falling star
 * field and full-screen flash overlays. Positions and velocities mostly use fixed point with 10
 * fractional bits, and motion is scaled by ticks >> 4. Game code spawns effects through the static
 * spawn methods. render then advances and draws dust, sparks, stars and overlays in that order,
 * and updateRings does the same for rings. initParticles must run first, because every pool and
 * the sprite sheet are created there.
 */
package app.map;

import javax.microedition.lcdui.Graphics;

public final class ParticleSystem{
	private static SpriteAnimation sprites;
	private static int lastCameraX;
	private static int lastCameraY;
	private int x;
	private int y;
	private int velocityX;
	private int velocityY;
	private int trailX;
	private int trailY;
	private int life;
	private int color;

	/**
	 * Scales with screen height, so a design height of 320 gives 64 stars and 640 gives 128.
	 */
	private static final int starCount = 64 * Screen.designHeight / 320;
	private static final int maxLife = 500 * Screen.designHeight / 320;
	public static int fadeTimer = 0;
	public static boolean flashing = false;
	private static int sparkIndex = 0;
	/**
	 * Eased count of drawn stars, in fixed point; starCount << 10 means the whole field.
	 */
	private static int starVisible = starCount << 10;
	private static int starTarget = starCount << 10;
	/**
	 * Change in starVisible per 16 ticks while it moves towards starTarget.
	 */
	private static int starEasing = 33;
	private static int dustHead;
	private static int dustTail;
	public static int blinkTimer = 0;
	private static int blinkPhase;
	public static int flashColor;
	private static ParticleSystem[] starField;
	private static ParticleSystem[] sparkPool;
	private static ParticleSystem[] ringPool;
	private static ParticleSystem[] dustPool;

	public static void initParticles(){
		sprites = ImageUtil.loadTile(11);

		dustPool = new ParticleSystem[64];
		for(int i = dustPool.length - 1; i >= 0; --i){
			dustPool[i] = new ParticleSystem();
			dustPool[i].life = -1;
		}
		dustHead = 0;
		dustTail = 0;

		sparkPool = new ParticleSystem[64];
		for(int i = 63; i >= 0; --i){
			sparkPool[i] = new ParticleSystem();
			sparkPool[i].life = -1;
		}

		ringPool = new ParticleSystem[8];
		for(int i = 7; i >= 0; --i){
			ringPool[i] = new ParticleSystem();
			ringPool[i].life = -1;
		}

		starField = new ParticleSystem[starCount];
		for(int i = starCount - 1; i >= 0; --i){
			starField[i] = new ParticleSystem();
			ParticleSystem star;
			int shade;
			if((shade = i & 3) == 0){
				star = starField[i];
				star.color = 6120851;
			} else if(shade == 1){
				star = starField[i];
				star.color = 6511461;
			} else {
				star = starField[i];
				star.color = 8160439;
			}

			star = starField[i];
			// Stars mostly fall: the vertical speed is large and positive, and the sideways drift
			// is mostly leftward.
			star.velocityX = Random.nextInRange(-2000, 100);
			star = starField[i];
			star.velocityY = Random.nextInRange(9000, 12000);
			star = starField[i];
			// The trail is the velocity >> 9, so a velocityY of 10240 gives a 20-pixel streak.
			star.trailX = star.velocityX >> 9;
			star = starField[i];
			star.trailY = star.velocityY >> 9;
			star = starField[i];
			star.y = Random.nextInRange(-Screen.viewHeight, 0) << 10;
			star = starField[i];
			star.x = Random.nextInRange(0, Screen.viewWidth + 26) << 10;
			star = starField[i];
			star.life = Random.nextInRange(10, maxLife);
		}
	}

	public static void spawnDust(int x, int y){
		int index = dustTail;
		// dust particles keep their lifetime in the color field
		int frame = Camera2.effects.durations[3];
		dustPool[index].color = frame;
		dustPool[index].life = 0;
		dustPool[index].x = x + Random.nextInRange(-3, 3);
		dustPool[index].y = y + Random.nextInRange(-3, 3);

		// Dust slots are reused in ring order, so spawning more than 64 live puffs overwrites the
		// oldest.
		if(++index >= 64){
			index = 0;
		}

		dustTail = index;
	}

	/**
	 * Uses the first free slot of eight; when all eight are active, the ring is dropped. trailX
	 * holds the ring's duration.
	 */
	public static void spawnRing(int x, int y, int radius){
		for(int i = 0; i < 8; ++i){
			ParticleSystem ring;
			if((ring = ringPool[i]).life < 0){
				ring.x = x;
				ring.y = y;
				ring.color = 2;
				ring.trailX = Camera2.effects.durations[2];
				ring.life = 0;
				return;
			}
		}
	}

	/**
	 * Keeping the drawn index inside starField needs the result to stay at or below starCount <<
	 * 10. Non-immediate changes ease in and also arm the flash timer.
	 */
	public static void setScrollTarget(int cell, boolean immediate){
		if(immediate){
			starTarget = cell * starCount;
			starVisible = cell * starCount;
			fadeTimer = 0;
		} else {
			starTarget = cell * starCount;
			fadeTimer = Random.nextInRange(500, 5000);
		}
	}

	public static void updateRings(int ticks){
		for(int i = 0; i < 8; ++i){
			ParticleSystem ring;
			if((ring = ringPool[i]).life >= 0){
				ring.life += ticks;
				if(ring.life >= ring.trailX){
					ring.life = -1;
				} else {
					Camera2.effects.paint(ring.x - Camera2.scrollX, ring.y - Camera2.scrollY, ring.color, Camera2.effects.setTime(ring.color, ring.life));
				}
			}
		}
	}

	public static void spawnSparks(int x, int y, int dirX, int dirY){
		// When dirX and dirY are both zero, the loop spawns nothing.
		int count = Random.nextInRange(12, 16);

		for(int n = 0; n < count; ++n){
			int dy = dirY;
			int dx = dirX;
			int sy = y;
			int sx = x;
			if((dx | dy) != 0){
				int angle = Random.atan2(dx, dy) * 180 / 3217;
				// Spark slots are reused round-robin, overwriting the oldest sparks.
				if(++sparkIndex >= 64){
					sparkIndex = 0;
				}

				ParticleSystem spark = sparkPool[sparkIndex];
				int speed = Random.nextInRange(1000, 2000);
				int heading = angle + Random.nextInRange(-30, 30);
				spark.x = sx << 10;
				spark.y = sy << 10;
				spark.velocityX = Random.cos(heading) * speed >> 10;
				spark.velocityY = Random.sin(heading) * speed >> 10;
				spark.trailX = spark.velocityX >> 9;
				spark.trailY = spark.velocityY >> 9;
				// Places 150 to 255 in the red byte of an RGB colour, giving red shades.
				spark.color = Random.nextInRange(150, 255) << 16;
				spark.life = Random.nextInRange(300, 500);
			}
		}
	}

	public static void render(Graphics graphics, int ticks){
		graphics.setClip(0, 0, Screen.viewWidth, Screen.viewHeight);

		// Camera movement since the last frame in fixed point, used to make screen-space stars
		// scroll with the world.
		int dx = Camera2.scrollX - lastCameraX << 10;
		int dy = Camera2.scrollY - lastCameraY << 10;
		lastCameraX = Camera2.scrollX;
		lastCameraY = Camera2.scrollY;

		// dust particles form a ring buffer running from dustHead to dustTail
		int index = dustHead;
		ImageUtil.clipToView();
		graphics.translate(-Camera2.scrollX, -Camera2.scrollY);
		// The test comes at the end, so when dustHead equals dustTail the loop still visits all 64
		// slots.
		do{
			ParticleSystem dust = dustPool[index];
			dust.life += ticks;
			if(dust.life >= dust.color){
				++dustHead;
			} else {
				Camera2.effects.paint(dust.x, dust.y, 3, Camera2.effects.setTime(3, dust.life));
			}

			if(++index >= 64){
				index = 0;
			}
		} while(index != dustTail);
		graphics.translate(Camera2.scrollX, Camera2.scrollY);

		// dustHead may pass 64 during the loop and is wrapped once here.
		if(dustHead >= 64){
			dustHead -= 64;
		}

		graphics.setClip(0, 0, Screen.designWidth, Screen.designHeight);
		graphics.translate(-Camera2.scrollX, -Camera2.scrollY);

		int i;
		int px;
		int py;
		for(i = 0; i < 64; ++i){
			ParticleSystem spark;
			if((spark = sparkPool[i]).life >= 0){
				// With velocityX 1600 and 16 ticks, x gains 1600, about 1.56 pixels; odd slots
				// draw a 2-pixel head and even slots 1 pixel.
				spark.x += spark.velocityX * ticks >> 4;
				spark.y += spark.velocityY * ticks >> 4;
				px = spark.x >> 10;
				py = spark.y >> 10;
				graphics.setColor(spark.color);
				graphics.drawLine(px, py, px - spark.trailX, py - spark.trailY);
				graphics.fillRect(px, py, 1 + (i & 1), 1 + (i & 1));
				spark.life -= ticks;
			}
		}

		graphics.translate(Camera2.scrollX, Camera2.scrollY);
		if(starVisible < starTarget){
			starVisible += starEasing * ticks >> 4;
		} else if(starVisible > starTarget){
			starVisible -= starEasing * ticks >> 4;
		}

		graphics.setClip(0, 0, Screen.designWidth, Screen.designHeight);
		graphics.setColor(8421536);

		// Only the first starVisible >> 10 stars are processed, so easing adds or removes stars
		// from the end of the array.
		for(i = (starVisible >> 10) - 1; i >= 0; --i){
			ParticleSystem star = starField[i];
			star.life -= ticks;
			if(star.life < 0){
				star.x -= dx;
				star.y -= dy;
				// After its life runs out a star stops falling but still scrolls. It shows sprite
				// frames 0/1 down to -250, then frames 2/3, and respawns at the top once life
				// reaches -500.
				if(star.life <= -500 && star.life <= -250){
					star.x = Random.nextInRange(0, Screen.viewWidth + 26) << 10;
					star.y = 0;
					star.life = Random.nextInRange(10, maxLife);
				} else {
					px = star.x >> 10;
					py = star.y >> 10;
					if(star.life > -250){
						sprites.drawFrame(px, py, i & 1);
					} else {
						sprites.drawFrame(px, py, 2 + (i & 1));
					}
				}
			} else {
				star.x += (star.velocityX * ticks >> 4) - dx;
				star.y += (star.velocityY * ticks >> 4) - dy;
				px = star.x >> 10;
				py = star.y >> 10;
				graphics.setColor(star.color);
				graphics.drawLine(px, py, px - star.trailX, py - star.trailY);
				graphics.fillRect(px, py, 2, 2);
			}
		}

		px = graphics.getTranslateX();
		py = graphics.getTranslateY();
		graphics.translate(-px, -py);
		ImageUtil.clipToView();
		// A negative blinkTimer disables the overlay, and at 0 it is filled every frame. Otherwise
		// it is filled in the lower half of each blinkTimer cycle while blinkPhase, reset to 100
		// in the upper half, stays positive.
		if(blinkTimer >= 0){
			if((blinkTimer -= ticks) < 0){
				blinkTimer = 0;
			}

			if(blinkTimer != 0 && Camera2.tick % blinkTimer >= blinkTimer >> 1){
				blinkPhase = 100;
			} else if(blinkTimer == 0 || blinkPhase > 0){
				graphics.setColor(flashColor);
				graphics.fillRect(0, 0, Screen.designWidth, Screen.designHeight);
				blinkPhase -= ticks;
			}
		}

		// Once fadeTimer runs out, white fills the screen while it is above -100 and again between
		// -350 and -400. Below -1000 it re-arms for 7500 to 15000 ticks.
		if((starVisible != 0 || flashing) && (fadeTimer -= ticks) < 0){
			if(fadeTimer < -1000){
				flashing = false;
				fadeTimer = Random.nextInRange(7500, 15000);
			} else if(fadeTimer > -100 || (fadeTimer < -350 && fadeTimer > -400)){
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, Screen.designWidth, Screen.designHeight);
			}
		}

		graphics.translate(px, py);
	}
}
