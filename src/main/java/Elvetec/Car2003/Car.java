package Elvetec.Car2003;

import javax.microedition.lcdui.Canvas;

/**
 * The player's car: throttle, steering and brakes, and what the stage's tiles do to it.
 */
public class Car
	implements GameConstants{

	/**
	 * dx, dy pairs of the 16 directions, clockwise from 0 (up the map).
	 */
	public static final byte directionOffsets[] = {0,-8, 3,-7, 6,-6, 7,-3, 8,0, 7,3, 6,6, 3,7,
	                                               0,8, -3,7, -6,6, -7,3, -8,0, -7,-3, -6,-6, -3,-7};
	public static byte energyLevel;   // damage left; crashes take it down
	public static int tickCount;   // race frames of the current round

	public int posX, posY;   // map position of the car's centre, 16.16 fixed point
	public short targetAngle, cameraAngle;   // on the camera's circle of 320 units
	public short direction, speed, screenX, screenY;
	public boolean halted;   // past the finish line: the stage time stops, the camera stays
	public boolean controlLocked;
	public byte skidCounter, crashCounter;
	public boolean damagedSteering, damagedBrakes, damagedEngine;

	private byte jumpCounter;   // frames left in the air
	private byte finishCounter;   // frames left until the race ends
	private int ground;   // what the tile under the car is

	/**
	 * What a tile is: bits 0-4 of its tileData entry. A warning tile shows the flag turned by
	 * tileRefs[kind - WARNING].
	 */
	private static final int ROAD = 0, GRASS = 1, WALL = 2, JUMP = 3, FINISH = 4, WARNING = 8;
	/**
	 * Speed 12288 is 200 km/h on the speedometer and 3 map pixels a frame.
	 */
	private static final int TOP_SPEED = 12288;
	private static final short trackMark[] = {(short)0xf333,(short)0xf333,(short)0xf333,(short)0xf333};

	public void setPosition(int x, int y){
		posX = x << 16;
		posY = y << 16;
		speed = 0;
		halted = false;
		jumpCounter = 0;
		setDirection(0);
		cameraAngle = targetAngle;
	}

	/**
	 * The camera puts the car low on the screen when it heads up the map (angle 200) and turns
	 * with it, 20 units a direction.
	 */
	private void setDirection(int d){
		direction = (short) d;
		targetAngle = (short) ((520 - 20 * d) % 320);
	}

	private static int tileAt(int x, int y){
		x = (x + 576) % 576;
		int block = RaceCanvas.trackMap[y / 24 * 24 + x / 24] & 0xff;
		return RaceCanvas.tileData[block * 16 + y % 24 / 6 * 4 + x % 24 / 6] & 0x1f;
	}

	/**
	 * A wall 16 pixels ahead of a car at (x, y) that heads in direction d.
	 */
	private static boolean blocked(int x, int y, int d){
		return tileAt((x >> 16) + directionOffsets[d * 2] * 2,
				(y >> 16) + directionOffsets[d * 2 + 1] * 2) == WALL;
	}

	/**
	 * One race frame: RaceCanvas.lastKey steers (4, 6) and brakes (5); the throttle is
	 * automatic.
	 */
	public void update(){
		tickCount++;
		if (skidCounter > 0)
			skidCounter--;
		if (crashCounter > 0){
			if (--crashCounter == 0)
				controlLocked = false;
			return;
		}
		ground = tileAt(posX >> 16, posY >> 16);
		if (jumpCounter > 0)
			jumpCounter--;
		else
			drive();
		move();
		RaceCanvas.showFlag = ground >= WARNING && !halted;
		if (RaceCanvas.showFlag)
			RaceCanvas.flagIndex = (byte) (ground - WARNING);
		if (halted){
			if (--finishCounter == 0){
				RaceCanvas.timer = screenFrames[5];
				RaceCanvas.gameState = 5;
			}
		}else if (ground == FINISH){
			halted = true;
			finishCounter = 15;
			RaceCanvas.statusMessage = messages[1];
			RaceCanvas.messageIndex = 1;
		}
	}

	/**
	 * Throttle, brakes and steering on the ground. Off the road the top speed is halved.
	 */
	private void drive(){
		int key = halted ? 0 : RaceCanvas.lastKey;
		int top = damagedEngine ? TOP_SPEED * 3 / 4 : TOP_SPEED;
		if (ground == GRASS)
			top /= 2;
		if (halted)
			speed -= 400;
		else if (key == Canvas.KEY_NUM5)
			speed -= damagedBrakes ? 600 : 1200;
		else if (speed < top)
			speed = (short) Math.min(speed + 400, top);
		else
			speed = (short) Math.max(speed - 800, top);
		if (speed < 0)
			speed = 0;
		if ((key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) && speed > 0
				&& tickCount % (damagedSteering ? 4 : 2) == 0){
			int d = (direction + (key == Canvas.KEY_NUM4 ? 15 : 1)) & 15;
			// The nose can't turn into a wall.
			if (!blocked(posX, posY, d)){
				setDirection(d);
				if (speed > TOP_SPEED * 2 / 3){
					// a hard turn at speed skids
					skidCounter = 4;
					speed -= 400;
				}
			}
		}
		if (ground == JUMP && speed >= TOP_SPEED / 3)
			jumpCounter = (byte) (speed / 1024);
	}

	private void move(){
		int x = posX + directionOffsets[direction * 2] * speed * 2;
		int y = posY + directionOffsets[direction * 2 + 1] * speed * 2;
		if (!blocked(x, y, direction)){
			posX = x;
			posY = y;
		}else{
			if (speed > TOP_SPEED / 6)
				crash();
			speed = 0;
		}
	}

	/**
	 * A wall hit at speed: the car stands with its controls locked, and loses energy; low energy
	 * damages the brakes, then the steering, then the engine.
	 */
	private void crash(){
		crashCounter = 10;
		controlLocked = true;
		RaceCanvas.lastKey = 0;
		skidCounter = 0;
		jumpCounter = 0;
		RaceCanvas.vibrate(500);
		energyLevel = (byte) Math.max(energyLevel - 2, 0);
		damagedBrakes |= energyLevel < 12;
		damagedSteering |= energyLevel < 8;
		damagedEngine |= energyLevel < 4;
	}

	/**
	 * Draws the car at its place on the screen: the images show directions 0 to 4, and the
	 * others are flipped from them. In the air it is drawn higher.
	 */
	public void draw(){
		int x = screenX - 3;
		int y = screenY - 3 - (jumpCounter > 0 ? 3 : 0);
		int d = direction & 7;
		int flip = RaceCanvas.rotationFlags[(direction >= 5 && direction <= 12 ? 2 : 0) | (direction >= 9 ? 1 : 0)];
		RaceCanvas.directGraphics.drawImage(RaceCanvas.wheelImages[speed > 0 ? tickCount & 3 : 0], x, y, 0, flip);
		RaceCanvas.directGraphics.drawImage(RaceCanvas.carImages[d <= 4 ? d : 8 - d], x, y, 0, flip);
	}

	/**
	 * Crash, skid smoke or dust off the road: the first three sprites of spritePixels.
	 */
	public void drawEffects(){
		int sprite = crashCounter > 0 ? 2 : skidCounter > 0 ? 1 : ground == GRASS && speed > 0 ? 0 : -1;
		if (sprite >= 0)
			RaceCanvas.directGraphics.drawPixels(RaceCanvas.spritePixels, true, sprite * 36, 6,
					screenX, screenY, 6, 6, 0, 4444);
	}

	/**
	 * A skidding car marks the road under it; RaceCanvas keeps the marks with the view.
	 */
	public void drawTrackMarks(){
		if (skidCounter > 0)
			RaceCanvas.directGraphics.drawPixels(trackMark, false, 0, 2, screenX + 2, screenY + 2, 2, 2, 0, 4444);
	}
}
