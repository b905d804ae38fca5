package Elvetec.Car2003;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and primary application logic of the game
 */
public class RaceCanvas
	extends FullCanvas
	implements GameConstants, Runnable{
	/* === Constants === */
	public static Random  rnd = new Random();

	public static byte menuIndex;   // selected menu option
	private byte pauseFlag = 0;

	public static byte energy, maxEnergy;
	public static Sound introSound;
	public static Sound startSound;
	public static Sound goSound;
	public static Sound warningSound;

	/* === Static data tables ===*/
	public static short palette[] = new short[496];     // palette lookup, 16 entries per bank

	public static int intBuffer[] = new int[64];   // integer buffer
	public final static byte initialPattern[] = {(byte)0x50,0,0,0,0,(byte)0x50,(byte)0x50,(byte)0x50};


	/**
	 * 24 blocks across by 168 rows; each block is 24x24 pixels.
	 */
	public static byte trackMap[] = new byte[24*24*7];   // track map data (4032 tiles)
 	/**
 	 * 16 tile entries for each of 256 block numbers.
 	 */
 	public static short tileData[] = new short[4096];   // tile block data
	public static Image tileImages[] = new Image[64];   // tile images

	public static short spritePixels[] = new short[6912];   // sprite/tile pixel data

	/**
	 * Copy of the last drawn 90x60 track view in ARGB4444.
	 */
	public static short frameBuffer[] = new short[90*60];   // frame buffer

	public static byte playerCount;   // number of players (1-2)
	public static byte currentPlayer;   // current active player
	public static byte stageSeconds[];   // whole seconds of the stage time per player
	public static short stageThousandths[];   // thousandths of a second of the stage time per player
	public static short totalSeconds[];   // championship time in whole seconds per player
	public static byte totalTenths[]; // tenths of the championship time per player

	public static byte recordPlaces[];   // record table rank per player (0 = none)

	public static short pixelBuffer[] = new short[469];   // pixel buffer #1
	public static Image carImages[] = new Image[5];   // car body images (colors)
	public static Image wheelImages[] = new Image[4];   // wheel images (animation frames)
	public static byte pixelData[] = new byte[13*12*24];   // sprite pixel data
	public static Image flagImage;   // finish flag image
	public static Image digitImages[] = new Image[10];   // digit images (0-9)
	public static Image unitImage;   // speed unit image
	public static Image timeDigitImages[] = new Image[11];   // small digit images (0-9, separator) of the stage time

	public static byte lineBuffer[] = new byte[96/2];   // packed line buffer
	public static Image borderTop;   // top border image
	public static Image borderSide;   // side border image

	public static String statusMessage;   // current status message (blink)

	public static int timer = 0;   // general timer counter
	public static int frameMillis = 100;   // pause before each frame: the phone drew about 10 a second
	public static byte messageIndex;   // message/warning index
	public static int viewX, viewY;   // top-left of the track view, in map pixels
	private byte stage;   // current stage (0-4)
	private Font boldFont;
	private Font regularFont;
	private Font infoFont;
	public static byte gameState; // current game state
	private byte background; // background selector (0 = title image, 1 = stage screen image)
	public static boolean redrawAll;   // redraw flag
	public static Car car;
	public static byte lastKey;
	public static byte blinkTimer;   // blink timer
	public static boolean showFlag;   // flag visibility
	public static byte flagIndex; // index of current flag
	public static DirectGraphics directGraphics;
    private int deltaX, deltaY, lastViewX, lastViewY;   // movement deltas
    private int spareCounter; // unused
    private int spareValue; // unused
    // runtime variables
    private boolean keyPending;
    private int scrollX, scrollY;  // scroll offsets
    private int viewHeight, viewWidth;  // view dimensions
    private int clipX, clipY;   // clip offsets
    private int tileOffsetX; // start tile X offset
    private int tileCols; // number of columns
    private int tileStartX; // start tile X index
    private int tileOffsetY; // start tile Y offset
    private int tileRows; // number of rows
    private int tileStartY; // start tile Y index
    private byte rotation; // tile rotation flag

	/**
	 * Thousandths added to the counter per moving frame, one value per stage.
	 */
	private final short timeIncrements[] = {100,108,123,128,117};

	public static final short tileRefs[][] =
	{  {0,0} ,{1,0},  {2,0},	{0,90},	{3,0},
 		{4,0}  ,{1,90}  ,{3,16474}  ,{5,0}  ,{6,0},
  		{7,0}  ,{8,0}  ,{6,8192}  ,{9,0}    ,{10,0},
  		{3,270}  ,{11,0}  ,{12,0}  ,{5,8192}  ,{0,8192},
  		{13,0} ,{0,8282} ,{14,0}  ,{15,0}  ,{16,0},
	    {1,8282},{15,8192},{17,0}  ,{18,0}  ,{11,16474}  ,
	    {11,270} ,{19,0}  ,{9,90} ,{2,16474}  ,{20,0},
	    {10,90},{21,0} ,{8,270}   ,{21,8282},{19,16384},
	    {22,0}  ,{23,0}  ,{9,8282} ,{21,90},{2,8192},
	    {24,0}  ,{7,8192}  ,{25,0}  ,{26,0}  ,{11,8192},
	    {27,0}  ,{3,8192}  ,{28,0}  ,{29,0} ,{30,0},
        {31,0}  ,{32,0}  ,{28,8192} ,{33,0}  ,{34,0}  ,
        {35,0}  ,{36,0}  ,{37,0}  ,{38,0} };

	// DirectGraphics transformations selected by the tile rotation flag
	public static final short rotationFlags[] = {0, DirectGraphics.FLIP_HORIZONTAL,
		DirectGraphics.FLIP_VERTICAL, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL,
		DirectGraphics.ROTATE_90, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90,
		DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90,
		DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90};

	/**
	 * AI driver ids in the previous stage's finishing order.
	 */
	private byte positions[] = {0,1,2,3,4};
    /**
     * Cumulative standings order: ids 0..4 are AI drivers, 5..6 are players.
     */
    private byte driverOrder[] = {0,1,2,3,4,5,6};


    // stage start positions (X,Y pairs)
    public final static short startPositions[] = {0x3f,0xf93,0xd5,0xfa5,0x45,0xf75,0x39,0xf99,0x81,0xf99};
    // AI driver timing table per stage (opponents averages)
	public final static byte aiTable[][] = 	{{0x37,5,0x38,4,0x39,3,0x3a,2,0x3b,1},
						 {0x3a,9,0x3b,8,0x3c,7,0x3d,6,0x3e,5},
						 {0x3f,9,0x40,8,0x41,7,0x42,6,0x43,5},
						 {0x41,4,0x42,2,0x43,0,0x43,8,0x44,6},
						 {0x42,5,0x43,1,0x43,7,0x44,3,0x44,9}};
	// AI driver names
	public final static String driverNames[] = {"C Sainz","R Burds","M Grunl","S Loube","C McRea"};
	// race times buffer (14 shorts = 7 players * 2)
	public static short raceTimes[] = {0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	/**
	 * AI driver id per time slot, fastest first. 15 marks a free slot while assigning.
	 */
	public static byte finishOrder[] = new byte[5];   // AI finish order
	// AI placement probabilities per slot
	public final static byte skillThresholds[] = {0x41,0x4b,0x55,0x5f,0x64};
	/**
	 * Pairs of whole units and tenths, one per slot.
	 */
	public static byte aiTimes[] = new byte[10];   // AI computed times (5 drivers * 2)
	public static byte places[] = new byte[2];   // player final places (0=1st)
	public static boolean flagged[] = new boolean[2];   // per player: the stage ran out of time
	// championship result names
	public static String resultNames[] = new String[7];
	// championship result times
	public static byte resultTimes[] = new byte[14];
	private short offsetLeft;
	private short offsetTop;
	private byte scrollIndex;

	public RaceCanvas(){
		//inizializzo i font
		boldFont =Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,Font.SIZE_MEDIUM );
		regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		infoFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		directGraphics = null;

		initGame();
	}

	public static int randomInt(int per){
		// Random.nextInt can be negative, so the remainder is made positive. The result lies in
		// 0..per inclusive, for example randomInt(3) gives 0..3.
		int res = rnd.nextInt() % (per + 1);
		return res < 0 ? -res : res;
	}


	public static void vibrate(int dur){
		if(MainClass.vibrationEnabled){
	    	try{
	        	DeviceControl.startVibra(100, dur);
	       }
	        catch(IllegalStateException ex){
	        	DeviceControl.stopVibra();
	        }
		}
	}

	/**
	* Expands packed 4-bit nibbles into 16-bit pixel values via lookup table
	*/
	public static void unpackNibbles(byte[] data, short[] dest, int bank, int count, int offset, int index) {
        int j = 0;
        for (int i = 0; i < count; i += 2) {
            // The high nibble is the left pixel. Example: byte 0x3A writes bank entry 3 at index
            // and entry 10 at index+1. `bank` selects a 16-entry palette bank, and count is in pixels,
            // so each byte holds two.
            int v = data[j + offset] & 0xFF;
            dest[index + i + 1] = palette[bank*16+(v & 0xF)];
            dest[index + i] = palette[bank*16+((v >> 4 & 0xF))];
            j++;
        }
    }

	/**
	* Expands packed 3-bit pixel indices (3 bytes -> 8 pixels) into 16-bit pixel values via lookup table
	*/
	public static void unpackTriplets(byte[] data, short[] dest, int bank, int count, int offset, int index) {
        int j = 0;
        for (int i = 0; i < count; i += 8) {
        	// Three bytes hold eight 3-bit pixels, most significant bits first. Pixel 2 takes its
        	// top bits from the low 2 bits of d1 and its low bit from the top bit of d2. Pixel 5
        	// takes its top bit from the low bit of d2. Only entries 0..7 of the bank are
        	// reachable.
        	int d1 = data[j + offset] & 0xFF; 		//prelevo byte come int,  0xFF 1111 1111
        	int d2 = data[j + 1 + offset] & 0xFF;
        	int d3 = data[j + 2 + offset] & 0xFF; 
            dest[index + i + 7] = palette[bank*16 + (d3 & 7)];
            d3 >>= 3;
            dest[index + i + 6] = palette[bank*16 + (d3 & 7)];
            d3 = d3 >> 3;
            dest[index + i + 5] = palette[bank*16 + (d3 & 3 | d2 << 2 & 4)];
            d2 >>= 1;
            dest[index + i + 4] = palette[bank*16 + (d2 & 7)];
            d2 =d2 >> 3;
            dest[index + i + 3] = palette[bank*16 + (d2 & 7)];
            d2 =d2 >> 3;
            dest[index + i + 2] = palette[bank*16 + (d2 & 1 | d1 << 1 & 6)];
            d1 >>= 2;
            dest[index + i + 1] = palette[bank*16 + (d1 & 7)];
            d1 >>= 3;
            dest[index + i] = palette[bank*16 + (d1 & 7)];
            j += 3;
        }
    }

	public static void playSound(Sound sound){
		if(MainClass.soundEnabled)
        	sound.play(1);
	}

	/**
	 * 576 is the map width in pixels: 24 blocks of 24.
	 */
	public static int wrapAdd(int base, int offset){
		int result = base + offset;
		if(result >= 576)
			result -= 576;
		return result;
	}

	public static int wrapSubtract(int base, int offset){
		int result = base - offset;
		if(result < 0)
			result += 576;
		return result;
	}



	/**
	* Initializes the game state; when a new championship starts, resets the
	* player data and starts the first round
	*/
	private void initGame(){
		// State 0 only starts the opening sequence. Any other state resets the whole championship
		// and starts stage 0.
		if (gameState == 0)
			background = 0;
		else{
			Car.energyLevel = 15;
			energy = 15;
	  		maxEnergy = 15;
	  		totalSeconds[0] = totalSeconds[1] = 0;
	  		totalTenths[0] = totalTenths[1] = 0;
	  		stage = 0;
	  		currentPlayer = 0;
	  		showFlag = false;
	  		// 15 means no place. In one-player mode places[1] never changes from it.
	  		places[1] = 15;
	  		flagged[0] = flagged[1] = false;
	  		car.damagedSteering = car.damagedBrakes = car.damagedEngine = false;
	  		for (int i = 0; i < 7; i++) {
	            if (i < 5) {positions[i] = (byte)i;}
	            driverOrder[i] = (byte)i;
	            raceTimes[i * 2] = 0;
	            raceTimes[1 + i * 2] = 0;
	        }
	  		MainClass.instance.loadStage(stage);
	  		startRound();
		}
		// Runs the first update, whose repaint starts the paint/run loop.
		run();
	}

	private void switchScreen(byte nextScreen){
        MainClass.instance.showScreen(nextScreen);
    }

    private void startRound() {
        // init car position
        car.setPosition(startPositions[stage * 2], startPositions[1 + stage * 2]);
        updateCarPosition();
        lastViewX = viewX; lastViewY = viewY; deltaX=0; deltaY=0;
        Car.tickCount = 0; stageSeconds[currentPlayer] = 0; stageThousandths[currentPlayer] = 0;
        places[currentPlayer] = 15; car.skidCounter = car.crashCounter = 0; car.controlLocked = false;
        blinkTimer = 0;
        background = 1;
        // The next state is the driver card, which then leads to the status message and the race.
        timer = GameConstants.screenFrames[1]; gameState = 2;
    }

	    /**
     * Load background image from resource
     */
    private void loadBackground() {
        // The title screen is stored as 3-bit pixels with palette bank 1. The stage screen is
        // stored as 4-bit pixels with bank 2. Rows are streamed one at a time, so one 96-pixel
        // line buffer is enough.
        int bank = background + 1;
        try {
            System.gc(); InputStream in;
            	if(background==0) in = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/topgam.bin");
            	else in = new Object().getClass().getResourceAsStream("/Elvetec/Car2003/Images/screen_csainz.bin");
	            for (int row = 0; row < 65; row++) {
	               	if(background==0) {
	               		// 96/8*3 = 36 bytes per 3-bit row, against 48 for a 4-bit row.
	               		MainClass.readBytes(lineBuffer, in, 1, 96 / 8 * 3);
	               		unpackTriplets(lineBuffer, frameBuffer, bank, 96, 0, 0);
	               	}
	               	else{
	               		MainClass.readBytes(lineBuffer, in, 1, 96/2);
	               		unpackNibbles(lineBuffer, frameBuffer, bank, 96, 0, 0);
	            	}
	               	directGraphics.drawPixels(frameBuffer, false, 0, 96, 0, row, 96, 1, 0, 4444);
	            }
	            in.close();
	            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Screen flow: 0 opening, then 1 intro. Each stage goes 2 driver card, then 4 status message,
     * then 7 race. After 5 race end comes either the next driver or 3 stage placings, then 6
     * overall results. Those lead to the next stage or the record screens.
     */
    public void run() {
		try { Thread.sleep(frameMillis); } catch (InterruptedException e) {}
		if(pauseFlag==0){
			synchronized(this) {
				// A key pressed on a timed screen sets timer to 1, so this frame's decrement ends
				// the screen.
				if(keyPending){
					keyPending = false;
					timer = 1;
				}
			}
	        if (gameState == 6) {
	            updateStandings();
	        } else if (gameState == 4) {
	            updateStatusMessage();
	        } else if (gameState == 5) {
	        	updateRaceEnd();
	        } else if (gameState == 2) {
	            updateDriverCard();
	        } else if (gameState == 3) {
	            updatePlacings();
	        } else if (gameState == 0) {
	            updateStartSequence();
	        } else if (gameState == 1) {
	            updateIntro();
	        } else if (gameState == 7) {
	            updateRace();
	        }
        }
        repaint();
	}

	/**
     * Main race screen: update race logic
     */
    private void updateRace() {
        updateStageTime();
        car.update();
        updateCamera();
    }

	/**
	 * Intro screen: plays the intro sound, then switches screen
	 */
    private void updateIntro() {
        timer--;
        if (timer == 0) {
            introSound.stop(); introSound = null;
            switchScreen((byte) 6);
        } else if (timer == GameConstants.screenFrames[4] - 3) {
            playSound(introSound);
        }
    }

    /**
     * Opening screen: plays the start sound, then moves to the intro screen
     */
    private void updateStartSequence() {
        timer--;
        if (timer == 0) {
            background = 1; startSound.stop(); startSound = null;
            gameState = 1; timer = GameConstants.screenFrames[4];
        } else if (timer == GameConstants.screenFrames[0] - 3) {
            playSound(startSound);
        }
    }

	/**
	* Stage placings screen; moves on to the overall standings
	*/
    private void updatePlacings() {
        timer--;
        if (timer == 0) {
            timer = GameConstants.screenFrames[3]; background = 1;
            scrollIndex = 0; gameState = 6;
        }
    }

    /**
     * Driver card screen; then shows the first status message
     */
    private void updateDriverCard() {
        timer--;
        if (timer == 0) {
            timer = GameConstants.screenFrames[2]; statusMessage = GameConstants.messages[0];
            messageIndex = 0; redrawAll = true; gameState = 4;
        }
    }

	/**
	* updates game state after a race ends -show the rankings
	*/
	private void updateRaceEnd(){
		timer--;
		if (timer == 0){
			// A counter that reached 70 flags the player. Flagged players get 600 added to their
			// standing, show messages[6] instead of a time, cannot enter the record table, and can
			// end the championship early.
			if (stageSeconds[currentPlayer] == 70){flagged[currentPlayer] = true;}
			totalSeconds[currentPlayer] += stageSeconds[currentPlayer];
			// Only whole tenths (0..9) are kept, with a carry into totalSeconds at 10.
			totalTenths[currentPlayer] += stageThousandths[currentPlayer]/100;
			if(totalTenths[currentPlayer] >= 10){
				totalTenths[currentPlayer] -= 10;
				totalSeconds[currentPlayer]++;
			}
			// In two-player mode player 1 drives the same stage after player 0, unless already
			// flagged. The standings are computed only after the last driver of the stage.
			if(playerCount == 2 && currentPlayer == 0 && !flagged[1]){
				currentPlayer = 1;
				startRound();
			}else{
				computeStandings();
				timer = GameConstants.screenFrames[3]; background = 1;
		        scrollIndex = 0; gameState = 3;
			}
		}
	}

	/**
     * Shows the status message, then starts the race
     */
    private void updateStatusMessage() {
        timer--;
        if (timer == 0) {
            gameState = 7;
        } else if (timer == GameConstants.screenFrames[2] - 3) {
            playSound(goSound);
        }
    }

    /** Rally standings screen; then the next stage or the record table */
    private void updateStandings() {
        timer--;
        if (timer != 0)
        	return;

        stage++;

        // The championship continues while stages remain and at least one player is unflagged.
        if( stage != 5 && 		//check if the player finished the stages or can't continue
            (playerCount != 2 || !flagged[0] || !flagged[1]) &&
            (playerCount != 1 || !flagged[0])) {
            // next round
            MainClass.instance.loadStage(stage);
            // In two-player mode a flagged player 0 is skipped and player 1 starts the stage.
            if(playerCount != 1 && flagged[0]) {
		      currentPlayer = 1;
		    } else {
		      currentPlayer = 0;
		    }
            startRound();
            return;
        }

        // check championship records
        recordPlaces[0] = rankFor((byte) 0);

        if(playerCount == 1) {
	      if(recordPlaces[0] != 0) {   // good score
	      MainClass.instance.startRecordEntry(0);
	      switchScreen((byte) 5);
	      } else {   // no record ==> back without record entry
	      switchScreen((byte) 6);
	      }
	      return;
    	}

    	recordPlaces[1] = rankFor((byte) 1);
		// If player 1 ranks at or above player 0's slot, the insert pushed player 0 down one
		// place. Beyond third place player 0 is out of the table.
		if (recordPlaces[1] <= recordPlaces[0] && recordPlaces[1] != 0) {
			recordPlaces[0]++;
    		if(recordPlaces[0] > 3) {
		      // pushed out of the record table
		      recordPlaces[0] = 0;
		    }
		 }

		    if(recordPlaces[0] != 0 || recordPlaces[1] != 0) {    // good score
		      MainClass.instance.startRecordEntry(0); 
		      switchScreen((byte) 5);
		    } else {    // no record
		      switchScreen((byte) 6);
    }
  }

  /**
   * Updates the camera position when car moves offscreen, and wraps coordinates
   * if needed. If offscreen, adjusts both car and level coordinates.
   * Called every frame during race.
   */
  private void updateCamera() {
      updateCarPosition();
      if(car.halted){
          // A halted car reports no movement, so paintTrack blits the saved view without shifting
          // it.
          deltaX=0;deltaY=0;
      } else {
          deltaX=viewX-lastViewX;
          deltaY=viewY-lastViewY;
      }
      if(viewX>=576) {
          viewX-=576;
          // posX is 16.16 fixed point. Shifting posX by the same amount
          // as viewX keeps the car's screen position (posX >> 16 minus viewX) unchanged across the
          // wrap.
          car.posX-=576 << 16;
      } else if(viewX<0) {
          viewX+=576;
          car.posX+=576 << 16;
      }
      if(viewY<0) {
           viewY+=4032;
          // 4032 is the map height in pixels (168 block rows of 24), applied to the fixed-point
          // posY.
          car.posY+=4032 << 16;
      }
      lastViewX=viewX;
      lastViewY=viewY;
  }


    private void updateCarPosition() {
        int direction = car.targetAngle - car.cameraAngle;
        int distance = 0;

        // determine shortest path: forward or backward around the circle (320 units)
        if (direction < 0) {
            distance = -direction; direction = 1;
        } else {
            distance = direction; direction = 0;
        }

        // A gap over half the circle (160 units) is shorter the other way round. Example: target
        // 10 and camera 300 give a gap of 290, so the camera goes up through 319 and 0, covering
        // 30 units instead.
        if (distance > 0xa0) {
            distance = 0x140 - distance;
        } else {
            direction ^= 1;
        }

        // move camera angle toward target, 6 units per step
        if (distance < 0x6) {
            car.cameraAngle = car.targetAngle;
        } else if (direction != 0) {
            // The camera angle lives on a circle of 320 units (0x140). When it is within 6 units
            // of the target it snaps to it, so it never steps past the target and swings back.
            // Otherwise it steps 6 units and wraps into 0..319.
            car.cameraAngle += 0x6; if (car.cameraAngle >= 0x140) { car.cameraAngle -= 0x140;}
        } else {
            car.cameraAngle -= 0x6; if (car.cameraAngle < 0) {  car.cameraAngle += 0x140;}
        }

        // recompute track offset and pixel position based on new rotation
        updateTrackOffset(car.cameraAngle);

        int offsetX = 12 + offsetLeft + 3;
        int offsetY = 8 + offsetTop + 3;

        if (!car.halted) {
            // viewX/viewY is the top-left of the visible track in map pixels. It is placed so the
            // car sits at the rotation-dependent offset, pulled back by 6/8 of the direction
            // vector. While halted it is frozen and only screenX/screenY change.
            viewX = (car.posX >> 16) - 6 - Car.directionOffsets[car.direction * 2] * 6 / 8 - offsetX;
            viewY = (car.posY >> 16) - 6 - Car.directionOffsets[1 + car.direction * 2] * 6 / 8 - offsetY;
        }
        car.screenX = (short)((car.posX >> 16) - viewX);
        car.screenY = (short)((car.posY >> 16) - viewY);
    }

    /**
     * Updates the track offsets based on car's rotation angle, computing left/top offsets
     * for tile alignment. Called during car movement.
     */
    private void updateTrackOffset(short angle) {
        int segmentCount = 80;
        short widthScale = (short) (5400 / segmentCount);
        short heightScale = (short) (3200 / segmentCount);
        int side;
        // Counts how many whole 80-unit quarters of the 320-unit circle the angle has passed.
        for (side = 0; side < 4 && angle >= (side + 1) * 80; side++) {}
        short remainder = (short)(angle % 80);

        // With scales of 67 and 40 per 100, the offset runs round a rectangle as the angle turns.
        // Side 0 moves left from 53 to 0, side 1 moves down to 31, side 2 moves right along the
        // bottom, and side 3 moves back up at about 52.
        if (side == 0) {
            offsetLeft = (short)((segmentCount - remainder) * widthScale / 100);
        	offsetTop = 0;
        } else if (side == 1) {
        	offsetLeft = 0;
            offsetTop = (short)(remainder * heightScale / 100);
        } else if (side == 2) {
            offsetLeft = (short)(remainder * widthScale / 100);
            offsetTop = (short)((segmentCount - 1) * heightScale / 100);
        } else {
            offsetLeft = (short)((segmentCount - 1) * widthScale / 100);
            offsetTop = (short)((segmentCount - remainder) * heightScale / 100);
        }
    }

    /**
     * Runs the stage time while the car moves, at the stage's rate
     */
    private void updateStageTime() {
    	if(stageSeconds[currentPlayer] < 70) {
	       if(!car.halted) {
	        // Adds timeIncrements[stage] thousandths each moving frame and carries at 1000.
	        // Example: in stage 0 (100 per frame) the whole counter rises once every 10 frames.
	        stageThousandths[currentPlayer] += timeIncrements[stage];
	         if(stageThousandths[currentPlayer] >= 1000) {    // carry into the seconds
		        stageThousandths[currentPlayer] -= 1000;
		        stageSeconds[currentPlayer]++;
	          }
	        }
    	} else if(blinkTimer == 0) {
	        // The counter stops at 70. The first frame at 70 sets status message 2. After that
	        // blinkTimer cycles 15..2 and never returns to 0, so the message is set only once
	        // while paint blinks it.
	        stageThousandths[currentPlayer] = 0; blinkTimer = 15;
	        messageIndex = 2; statusMessage = GameConstants.messages[2];
	    } else {
	        blinkTimer--;
	    if(blinkTimer == 1) { blinkTimer = 15; }
      }
    }

    /**
     * Reads a tile/track index from the track map at a pixel x and a block row,
     * treating negative values as unsigned bytes (adds 256 to negative values)
     */
    private int trackIndex(int x, int row) {
        // Map bytes are block numbers 0..255 stored signed. The row stride is 24 blocks, so the
        // map is 576 pixels wide.
        int j = trackMap[row * 24 + x / 24];
        if (j < 0) j += 256;
        return j;
    }

    /**
     * Reads a tile/track index from the track map for a map column and pixel row,
     * treating negative values as unsigned bytes
     */
    private int trackRowIndex(int column, int y) {
        int j = trackMap[y / 24 * 24 + column];
        if (j < 0) j += 256;
        return j;
    }

    /**
     * Looks up a tile entry within a track block, stores its rotation flag
     * and returns the tile number
     */
    private int lookupTile(int col, int rowOffset, int index) {
    	int offset = col % 24 / 6;
        // Each 24-pixel block holds 4x4 tiles of 6x6 pixels, 16 entries per block. After the
        // shift, bits 0-2 are the rotation index and bits 3-10 are the tile number. The & 0xff
        // drops the sign bits that the short shift extends.
        short spriteEntry = (short)(tileData[index * 4 * 4 + rowOffset + offset] >> 5);
        rotation = (byte)(spriteEntry & 7);
        return (spriteEntry >> 3) & 0xff;
    }

    /**
     * Looks up sprite data for a column index within a tile block
     */
    private int lookupTileByColumn(int colInBlock, int row, int index) {
        int offset = row % 24 / 6 * 4;
        short spriteEntry = (short)(tileData[index * 4 * 4 + offset + colInBlock] >> 5);
        rotation = (byte)(spriteEntry & 7);
        return (spriteEntry >> 3) & 0xff;
    }

    /**
     * Renders the visible gameplay track region: reuses the saved frame buffer
     * shifted by the scroll and draws only the newly exposed tile strips.
     */
    private void paintTrack(Graphics g) {
        if (redrawAll) {
            // A full redraw covers a 16x11 tile grid (96x66) aligned to 6-pixel tile edges,
            // shifted left/up by viewX%6 and viewY%6.
            drawTilesHorizontal(viewX - viewX % 6, viewY - viewY % 6, 16, 11,
            				(-viewX % 6) + 3, (-viewY % 6) + 3, directGraphics, g);
            // The finished 90x60 view, starting at screen (3,3), is saved so the next frame can
            // reuse it shifted and draw only the strips that became visible.
            directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
            redrawAll = false;
        }else if (gameState != 4){
	            viewHeight = 60 - Math.abs(deltaY);
	            viewWidth = 90 - Math.abs(deltaX);
	            if (deltaX <= 0) {	//scroll left or no horizontal move
	                prepareScrollLeft();
	                if (deltaY <= 0) {	//scroll up
	                    prepareScrollUp();
	                    drawTrackBuffer();
	                    // The exposed side columns are drawn over the full 11 rows. The exposed
	                    // top or bottom rows then cover only the remaining 16 - tileCols columns,
	                    // so the corner is not drawn twice.
	                    drawTilesVertical(tileStartX, tileStartY, tileCols, 11,
	            				tileOffsetX + 3, tileOffsetY + 3, directGraphics, g);
	                    drawTilesHorizontal(wrapAdd(tileStartX, tileCols * 6), tileStartY, 16 - tileCols, tileRows,
	            				tileOffsetX + tileCols * 6 + 3, tileOffsetY + 3, directGraphics, g);
	                    // Track marks are drawn before the view is saved so they scroll with the
	                    // road. The car itself is drawn later in paint and is never saved.
	                    car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                } else if (deltaY > 0) {	//scroll down
	                    prepareScrollDown();
	                    drawTrackBuffer();
	                    drawTilesVertical(tileStartX, viewY - viewY % 6, tileCols, 11,
	            				tileOffsetX + 3, -viewY % 6 + 3, directGraphics, g);
	                    drawTilesHorizontal(wrapAdd(tileStartX, tileCols * 6), tileStartY, 16 - tileCols, tileRows,
	            				tileOffsetX + tileCols * 6 + 3, tileOffsetY + 3, directGraphics, g);
	                    car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                } else {
	                	clipY = 0;
		                scrollY = 0;
		                drawTrackBuffer();	
		                drawTilesVertical(tileStartX, viewY - viewY % 6, tileCols, 11,
		                			tileOffsetX + 3, -viewY % 6 + 3, directGraphics, g);
		                car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                }
	            } else if (deltaX > 0) { //scroll right
	            	prepareScrollRight();
	                if (deltaY < 0) {
	                	prepareScrollUp();
	                    drawTrackBuffer();
	                    drawTilesVertical(tileStartX, tileStartY, tileCols, 11,
	            				tileOffsetX + 3, tileOffsetY + 3, directGraphics, g);
	                    drawTilesHorizontal(viewX - viewX % 6, tileStartY, 16 - tileCols, tileRows,
	                    					-viewX % 6 + 3, tileOffsetY + 3, directGraphics, g);
	                    car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                } else if (deltaY > 0) {
	                	prepareScrollDown();
	                    drawTrackBuffer();
	                    drawTilesVertical(tileStartX, viewY - viewY % 6, tileCols, 11,
	            				tileOffsetX + 3, -viewY % 6 + 3, directGraphics, g);
	                    drawTilesHorizontal(viewX - viewX % 6, tileStartY, 16 - tileCols, tileRows,
        						-viewX % 6 + 3, tileOffsetY + 3, directGraphics, g);
	                    car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                } else {
	                	clipY = 0;
		                scrollY = 0;
		                drawTrackBuffer();	
		                drawTilesVertical(tileStartX, viewY - viewY % 6, tileCols, 11,
		                			tileOffsetX + 3, -viewY % 6 + 3, directGraphics, g);
		                car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                }
	            } else {
	                if (deltaY < 0) {
	                	prepareScrollUp();
	                	clipX = 0;
	                	scrollX = 0;
	                    drawTrackBuffer();
	                    drawTilesHorizontal(viewX - viewX % 6, tileStartY, 16, tileRows,
        						-viewX % 6 + 3, tileOffsetY + 3, directGraphics, g);
	                    car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                } else if(deltaY > 0) {	// simmetrico a scroll down
	                	prepareScrollDown();
		                clipX = 0;           
		                scrollX = 0;
		                drawTrackBuffer();
		                drawTilesHorizontal(viewX - viewX % 6, tileStartY, 16, tileRows,
        									-viewX % 6 + 3, tileOffsetY + 3, directGraphics, g);
		                car.drawTrackMarks();directGraphics.getPixels(frameBuffer, 0, 90, 3, 3, 90, 60, 4444);
	                }
	            }
	        }
       
    }
    
    private void prepareScrollLeft() {
    	clipX = 0;
        scrollX = -deltaX;
        tileOffsetX = -viewX % 6;
        // Counts the 6-pixel columns needed to cover the left strip, rounding up. Example: viewX
        // 100 gives tileOffsetX -4, and with deltaX -3 that makes (4+3+5)/6 = 2 columns starting
        // at map x 96.
        tileCols = ((-tileOffsetX - deltaX + 5) / 6);
        tileStartX = wrapSubtract(viewX, -tileOffsetX);
    }

    private void prepareScrollRight() {
	         clipX = deltaX;   	// copy the saved buffer starting deltaX pixels in
        	 scrollX = 0;
        	 int c = 6 - viewX % 6;
	         // Finds the first tile edge inside the reused area, so the new columns run from there
	         // to the right border. Example: viewX 100 and deltaX 3 give c 2 and viewWidth 87, so
	         // tileOffsetX is 2+84 = 86, one column, starting at map x 186.
	         tileOffsetX = c +((viewWidth - c) / 6 * 6);
	         tileCols = ((90 - tileOffsetX + 5) / 6);
	         tileStartX = wrapAdd(viewX, tileOffsetX);
    }

    private void prepareScrollUp() {
    	clipY = 0;
        scrollY = -deltaY;
        tileOffsetY = -viewY % 6;
        tileRows = ((-tileOffsetY - deltaY + 5) / 6);
        tileStartY = viewY + tileOffsetY;
    }

    private void prepareScrollDown() {
        clipY = deltaY;
        scrollY = 0;

        int c = 6 - viewY % 6;
        // Same as prepareScrollRight, but for rows against the 60-pixel view height.
        tileOffsetY = c +( (viewHeight - c) / 6 * 6);
        tileRows = ((60 - tileOffsetY + 5) / 6);
        tileStartY = viewY + tileOffsetY;
    }

    private void drawTrackBuffer(){
    	// clipX/clipY pick where to read in the saved buffer and scrollX/scrollY where to write on
    	// screen. One of each pair is zero, depending on the scroll direction.
    	directGraphics.drawPixels(frameBuffer, false, clipX + clipY * 90,
	                				90, scrollX + 3, scrollY + 3,
	                                viewWidth, viewHeight, 0, 4444);
    }

    /**
     * Draws tiles row by row from the tile map starting at the given map coordinates with the specified
     * number of columns and rows. Applies rotation flags and draws using either regular or direct
     * graphics depending on tile index.
     */
    private void drawTilesHorizontal(int x, int y, int cols, int rows, int dstX, int dstY, DirectGraphics direct, Graphics graphics) {
        int curX = x;
		int curY = y;
		int px = dstX;
		int py = dstY;

        for(int j = 0; j < rows; j++) {
            int savedX = curX;
            int savedPx = px;
            int tileY = curY / 24;
            int tileOffset = curY % 24 / 6 * 4;
            for(int col = 0; col < cols; col++) {

                int tileIndex = lookupTile(curX, tileOffset, trackIndex(curX, tileY));

                // Tile numbers 0..63 have prebuilt images. 64..255 index 36-short ARGB4444 blocks
                // in spritePixels, and the 192 such blocks fill its 6912 entries exactly.
                if (tileIndex < 64) {
                    if (rotationFlags[rotation] == 0) {
                        graphics.drawImage(tileImages[tileIndex], px, py, 0);
                    } else {
                        direct.drawImage(tileImages[tileIndex], px, py, 0, rotationFlags[rotation]);
                    }
                } else {
                    int spriteIndex = tileIndex - 64;
                    direct.drawPixels(spritePixels, false, spriteIndex * 6 * 6, 6, px, py, 6, 6, rotationFlags[rotation], 4444);
                }

	               	px += 6;
    	            // Only x wraps at 576. The y coordinate is used as given.
    	            curX = wrapAdd(curX, 6);
        }

            py += 6;
            curY += 6;
            px = savedPx;
            curX = savedX;
        }
    }

    /**
     * Draws tiles column by column from the tile map starting at the given map coordinates with the
     * specified number of columns and rows. Applies rotation flags and draws using either regular or
     * direct graphics depending on tile index.
     */
    private void drawTilesVertical(int x, int y, int cols, int rows, int dstX, int dstY, DirectGraphics direct, Graphics graphics) {
    	int curX = x;
		int curY = y;
		int px = dstX;
		int py = dstY;

		for(int col = 0; col < cols; col++) {
            int savedY = curY;
            int savedPy = py;
            int tileColumn = curX / 24;
            int colInBlock = curX % 24 / 6;

            for(int row = 0; row < rows; row++) {

	               int tileIndex = lookupTileByColumn(colInBlock, curY, trackRowIndex(tileColumn, curY));

	               if (tileIndex < 64) {
	                   if (rotationFlags[rotation] == 0) {
	                       graphics.drawImage(tileImages[tileIndex], px, py, 0);
	                   } else {
	                       direct.drawImage(tileImages[tileIndex], px, py, 0, rotationFlags[rotation]);
	                   }
	               } else {
	                   int spriteIndex = tileIndex - 64;
	                   direct.drawPixels(spritePixels, false, spriteIndex * 6 * 6, 6, px, py, 6, 6, rotationFlags[rotation], 4444);
	               }

	               py += 6;
	               curY += 6;

            }

            px += 6;
            curX = wrapAdd(curX, 6);
            py = savedPy;
            curY = savedY;
        }
    }

    private void drawFlag() {
        if (showFlag)
            directGraphics.drawImage(flagImage, 40, 12, 0, tileRefs[flagIndex][1]);
    }

    /**
     * draw the km that indicate circa the speed of the car
     */
    private void drawSpeedometer(Graphics graphics) {
        // Scales speed so that 12288 shows as 200. Example: 6144 shows as 100.
        short speed = (short)(car.speed * 200 / 12288);  // scaled to 0..200 km/h
        int x = 74;
        // draw hundreds digit
        byte hundreds = (byte)(speed / 100);
        directGraphics.drawImage(digitImages[hundreds], x, 4, 0, 0);
        // draw tens digit
        short tens = (short)(x + 5);
        short remainder = (short)(speed % 100);
        byte tensDigit = (byte)(remainder / 10);
        graphics.drawImage(digitImages[tensDigit], tens, 4, 0);   // secondo dig
        // draw ones digit
        short ones = (short)(remainder % 10);
        graphics.drawImage(digitImages[ones], tens + 5, 4, 0);   // terzo dig
        // draw unit
        graphics.drawImage(unitImage, 74, 9, 0);
    }

    /**
     * Draws the player's stage time at the top left of the screen.
     * The counter is displayed as three digits plus a separator symbol, made using smaller
     * number images.
     */
    private void drawStageTime(Graphics graphics) {
	       int x = 23;
	       // draw tenths of a second
	       byte tenths = (byte)(stageThousandths[currentPlayer] / 100);
	       graphics.drawImage(timeDigitImages[tenths], x, 4, 0);   // primo dig
	       // draw tens
	       short tens = (short)(x - 18);
	       byte tensDigit = (byte)(stageSeconds[currentPlayer] / 10);
	       graphics.drawImage(timeDigitImages[tensDigit], tens, 4, 0);   // secondo dig
	       // draw ones
	       byte ones = (byte)(stageSeconds[currentPlayer] % 10);
	       graphics.drawImage(timeDigitImages[ones], tens + 7, 4, 0);   // terzo dig
	       // draw separator symbol
	       graphics.drawImage(timeDigitImages[10], 17, 4, 0);
    }

    /**
     * Returns the record table rank (1-3) reached by the player, 0 if none,
     * and inserts the player into the table
     */
    private byte rankFor(byte player) {
        if (flagged[player])   // flagged players get no record
            return 0;
        // Lower totals rank higher. An equal total ranks above the stored entry, so ties go to the
        // newest result.
        if (totalSeconds[player] < MainClass.recordSeconds[0] ||
         (totalSeconds[player] == MainClass.recordSeconds[0] && totalTenths[player] <= MainClass.recordTenths[0])) {
            insertResult((byte) 0, player);
            return 1;
        }
        if (totalSeconds[player] < MainClass.recordSeconds[1] ||
         (totalSeconds[player] == MainClass.recordSeconds[1] && totalTenths[player] <= MainClass.recordTenths[1])) {
            insertResult((byte) 1, player);
            return 2;
        }
        if (totalSeconds[player] < MainClass.recordSeconds[2] ||
         (totalSeconds[player] == MainClass.recordSeconds[2] && totalTenths[player] <= MainClass.recordTenths[2])) {
            insertResult((byte) 2, player);
            return 3;
        } else {
            return 0;
        }
    }

    /**
     *  insert championship result for player
     */
    private void insertResult(byte slot, byte player) {
        String name = MainClass.playerNames[player];
        // Names shorter than 3 characters are padded with spaces to 3.
        if(name.length() < 3)
            name = name.concat("   ".substring(0, 3 - name.length()));
        // Entries from the slot downward move down one, and the old third entry is dropped.
        for(int j = 2; j > slot; j--) {
            MainClass.recordSeconds[j] = MainClass.recordSeconds[j-1];
            MainClass.recordTenths[j] = MainClass.recordTenths[j-1];
            MainClass.recordNames[j] = MainClass.recordNames[j-1];
        }

        MainClass.recordSeconds[slot] = totalSeconds[player];
        MainClass.recordTenths[slot] = totalTenths[player];
        MainClass.recordNames[slot] = name;
    }

    /**
     * computes all results when stage finishes
     */
    private void computeStandings() {
    	// compute AI times
		for(int i = 0; i < 5; i++) {
	         // Each AI time is the stage's table value with the tenths moved by up to 3 either
	         // way. The borrow and carry below keep the tenths within 0..9.
	         aiTimes[2 * i] = aiTable[stage][2 * i];
	         aiTimes[2 * i + 1] = randomInt(1) == 0 ?
	        			   (byte)(aiTable[stage][2 * i + 1] - randomInt(3)) :
	        			   (byte)(aiTable[stage][2 * i + 1] + randomInt(3));
	        // normalize
	         if(aiTimes[2 * i + 1] < 0) {
		       aiTimes[2 * i + 1] += 10;
		       aiTimes[2 * i]--;
		     }
		     if(aiTimes[2 * i + 1] > 9) {
		       aiTimes[2 * i + 1] -= 10;
		       aiTimes[2 * i]++;
	        }
      	}

   	     // compute order of AI driver's finishing
   	    for(int i = 0; i < 5; i++)
   	      finishOrder[i] = 15;

   	      // Assigns the AI drivers to the five time slots in their previous stage order. Each
   	      // driver scans from the fastest free slot and takes the first one whose random draw is
   	      // under that slot's threshold. The pass repeats until a slot is taken, so drivers placed
   	      // earlier tend to get the faster slots.
   	      for(byte i = 0; i < 5; i++) {
		     boolean done = false;

		     while(!done) {
		        for(byte j = 0; j < 5; j++) {
		            if(finishOrder[j] == 15 && randomInt(100) < skillThresholds[j]) {
		              finishOrder[j] = positions[i];
		              done = true; break;
		        }
		    }
		}
	}

    // update positions for next iteration
    for(byte i = 0; i < 5; i++)
      positions[i] = finishOrder[i];

    // compute times for each player
    for(int i = 0; i < playerCount + 5; i++) {
      // driverOrder holds 0..4 for AI drivers and 5..6 for players 0 and 1. Each cumulative entry
      // adds that driver's time for this stage.
      if(driverOrder[i] > 4) {
        // player segments
        raceTimes[i * 2] += stageSeconds[driverOrder[i] - 5];
        if(flagged[driverOrder[i] - 5])
          raceTimes[i * 2] += 600;

        raceTimes[1 + i * 2] += stageThousandths[driverOrder[i] - 5] / 100;
      } else {
        // AI driver - find position and add time
        int slot;
        for(slot = 0; slot < 5; slot++) {
            if(finishOrder[slot] == driverOrder[i])
                break;
        }

        raceTimes[i * 2] += aiTimes[2 * slot];
        raceTimes[1 + i * 2] += aiTimes[2 * slot + 1];
      }

      // normalize tenths
      if(raceTimes[1 + i * 2] > 9) {
        raceTimes[1 + i * 2] -= 10;
        raceTimes[i * 2]++;
      }
    }

    // sort
    sortStandings();

    // find player ranks
    rankPlayer((byte) 0);

    if(playerCount == 2) {
      rankPlayer((byte) 1);

      // if same place, choose next possible
      if(places[0] == places[1]) {
	        // Both players were placed against the AI only, so one of them moves down a place. On
	        // equal times player 0 keeps the better place.
	        if(stageSeconds[0] < stageSeconds[1] ||
	           (stageSeconds[0] == stageSeconds[1] &&
	                stageThousandths[0] / 100 <= stageThousandths[1] / 100))
	          places[1]++;
	        else
	          places[0]++;
      } else if(places[0] < places[1])
          places[1]++;
      else
          places[0]++;
    }

    byte humanCount = 0;
   	for(int i = 0; i < playerCount + 5; i++) {
	      boolean found = true;

	      for(int j = 0; j < playerCount; j++) {
	        if(i == places[j]) {
	    	      found = false;
	    	      resultNames[i] = MainClass.playerNames[j];
	    	      resultTimes[i * 2] = stageSeconds[j];
	    	      resultTimes[1 + i * 2] = (byte)(stageThousandths[j] / 100);
		    	  humanCount++;
		    	  break;
	        }
	    }

	    if(found) {
    	      // Places not held by a player take the next AI slot in time order. The driver name
    	      // comes from finishOrder for the same slot.
    	      resultNames[i] = driverNames[finishOrder[i - humanCount]];
    	      resultTimes[i * 2] = aiTimes[2 * (i - humanCount)];
    	      resultTimes[1 + i * 2] = aiTimes[1 + 2 * (i - humanCount)];
          	}
      }
    }

    private void rankPlayer(byte i) {
        int poz;
        // The place is the number of AI times strictly below the player's time. A player equal to
        // an AI time is placed ahead of it.
        for (poz = 0; poz < 5 &&
                (stageSeconds[i] >= aiTimes[2 * poz] &&
                        (stageSeconds[i] != aiTimes[2 * poz] ||
                                (stageThousandths[i] / 100) > aiTimes[1 + 2 * poz])); poz++) {
        }
         places[i] = (byte)poz;
    }

    /**
    * Sorts race times and corresponding driver order
    */
    private void sortStandings() {
        for(int i = 0; i < 4 + playerCount; i++) {
	        for(int j = 0; j < 4 + playerCount; j++) {
		    // Bubble sort over playerCount + 5 entries, ordered by whole units then tenths.
		    // driverOrder is swapped along with the times.
		    if(raceTimes[j * 2] > raceTimes[(j + 1) * 2] ||
		       (raceTimes[j * 2] == raceTimes[(j + 1) * 2] &&
			raceTimes[1 + j * 2] >= raceTimes[1 + (j + 1) * 2])) {
			  short tempSeconds = raceTimes[(j + 1) * 2];
			  raceTimes[(j + 1) * 2] = raceTimes[j * 2];
			  raceTimes[j * 2] = tempSeconds;

			  short tempFrac = raceTimes[1 + (j + 1) * 2];
			  raceTimes[1 + (j + 1) * 2] = raceTimes[1 + j * 2];
			  raceTimes[1 + j * 2] = tempFrac;

			  byte tempIndex = driverOrder[j + 1];
			  driverOrder[j + 1] = driverOrder[j];
			  driverOrder[j] = tempIndex;
		}
	    }
	}
    }

    /**
    * menu option when you hit pause during the game
	*/
    private void drawMenu(Graphics g){
	    g.setColor(0);
	    int y = 20;
	    g.fillRect(6,y, 82, 26);
	    g.setColor(-1);
	    g.fillRect(7,y+1,80,24);
	    g.setColor(0xff00ffff);
	    // Highlights the selected entry, 12 pixels per row.
	    g.fillRect(7, y+1+menuIndex*12, 80, 12);
	    g.setFont(regularFont);
	    g.setColor(0);
	    g.drawString(GameConstants.messages[3], 48, y+2, Graphics.HCENTER | Graphics.TOP);
	    g.drawString(GameConstants.messages[4], 48, y+15, Graphics.HCENTER | Graphics.TOP);
    }

	protected void hideNotify(){
		// Leaving the screen during a race opens the pause menu.
		if(gameState == 7){
			menuIndex = 0;
		    pauseFlag = 1;
		}
	}

	protected void paint(Graphics g){
		// DirectGraphics is taken from the first Graphics received and reused afterwards.
		if (directGraphics == null)
            directGraphics = DirectUtils.getDirectGraphics(g);
        g.setClip(0, 0, 96, 65);

        // race screens are drawn here, the other screens use a background image
        if ((gameState != 1) && (gameState != 2)
            && (gameState != 3) && (gameState != 0)
            && (gameState != 6)) {
            if (gameState == 7 || gameState == 4
            		|| gameState == 5) {
            	// While paused the track is not redrawn. The menu is drawn over the last frame.
            	if(pauseFlag == 0){
		            paintTrack(g);
		            car.draw();car.drawEffects();
		            drawFlag();
		            drawSpeedometer(g);
		            drawStageTime(g);
		            g.drawImage(borderTop, 0, 0, 0); //top
		            g.drawImage(borderTop, 0, 63, 0);	//bot
		            g.drawImage(borderSide, 0, 0, 0); //left side
		            g.drawImage(borderSide, 93, 0, 0); //right side
		            }else
		            	drawMenu(g);

		        // The message always shows during states 4 and 5. During the race it shows only
		        // while blinkTimer is above 11, which is 4 of every 14 frames.
		        if (gameState == 4 || gameState == 5
	            		|| blinkTimer > 11 && pauseFlag == 0) {
		            // draw warning message
		            g.setColor(0xff000000);
		            // messageBoxes[messageIndex] supplies the fill color, box width, x and y. The box
		            // is drawn black and then filled one pixel inside.
		            g.fillRoundRect(messageBoxes[messageIndex][2], messageBoxes[messageIndex][3],
		            		messageBoxes[messageIndex][1], 15, 8, 8);
		            g.setColor(messageBoxes[messageIndex][0]);
		            g.fillRoundRect(messageBoxes[messageIndex][2] + 1, messageBoxes[messageIndex][3] + 1,
		            		messageBoxes[messageIndex][1] - 2, 13, 8, 8);
		            g.setColor(0xff000000);
		            g.setFont(infoFont);
		            g.drawString(statusMessage, 45, messageBoxes[messageIndex][3] + 3, Graphics.HCENTER | Graphics.TOP);
		            // The warning sound starts only on the frame the blink cycle restarts, only
		            // when it reports state 1, and only while the car moves.
		            if(warningSound.getState() == 1 && blinkTimer == 15
		            &&  !car.halted) {
		              playSound(warningSound);
		            }
	          }
        	}
        }else {
      		// Non-race screens redraw the streamed background on every paint before their text.
      		loadBackground();
			if(gameState == 2)
				drawDriverCard(g);
			else if(gameState == 3)
				drawPlacings(g);
			else if(gameState == 6)
				drawStandings(g);
        }

        // Schedules run() after this paint, and run() calls repaint. Together they form the game
        // loop, which keeps going while paused.
        Display.getDisplay(MainClass.instance).callSerially(this);
	}

  /**
   * draw total result
   */
  private void drawStandings(Graphics g) {
    g.setColor(0);
    g.fillRect(0,0,96,65);
    g.setFont(regularFont);
    g.setColor(-1);
    g.drawString(GameConstants.messages[5], 48, 2, Graphics.HCENTER | Graphics.TOP);

    // One more row appears each frame as timer counts down. Once 4 rows show, the list scrolls by
    // one per frame until the last entry is in view. Example: with two players there are 7 entries
    // and scrollIndex stops at 3, showing rows 3..6.
    short numRecords = (short)(GameConstants.screenFrames[3] - timer);
    if(numRecords > 4) {
      numRecords = 4;   // max 4 records on screen

      scrollIndex++;   // scroll down one

      if(scrollIndex > playerCount + 1)
        scrollIndex = (byte)(playerCount + 1);
    }

    for(int i = 0; i < numRecords; i++) {
      // Color 15 marks an AI row. Otherwise it is the player index, which is used for the
      // highlight color and the flagged check.
      int color = 15;
      String name;

      if(driverOrder[i + scrollIndex] > 4) {
        // player record
        color = driverOrder[i + scrollIndex] - 5;

        g.setColor(playerColors[color]);
        g.fillRect(0, 18 + i * 11 - 1, 96, 11);
        g.setColor(-1);

        name = MainClass.playerNames[color];
      } else {
        // driver AI
        name = driverNames[driverOrder[i + scrollIndex]];
      }

      // Times are formatted as whole/60, then whole%60 padded to two digits, then tenths. Example:
      // 125 and 3 show as 2'05''3.
      String s = raceTimes[2 * (i + scrollIndex)] % 60 < 10 ? "0" : "";
      g.drawString(String.valueOf(i + scrollIndex + 1) + "  " + name, 0, 18 + i * 11, Graphics.LEFT | Graphics.TOP);

      if(color != 15 && flagged[color])
        g.drawString(GameConstants.messages[6], 40, 18 + i * 11, Graphics.LEFT | Graphics.TOP);
      else
      	g.drawString(raceTimes[2 * (i + scrollIndex)] / 60 + "'"+ s + raceTimes[2 * (i + scrollIndex)] % 60 +"''"+raceTimes[1 + 2 * (i + scrollIndex)], 58, 18 + i * 11, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * draw individual results
   */
  private void drawPlacings(Graphics g) {
    g.setColor(0);
    g.fillRect(0,0,96,65);
    g.setFont(regularFont);
    g.setColor(-1);
    g.drawString(GameConstants.messages[7] + (stage + 1), 48, 2, Graphics.HCENTER | Graphics.TOP);

    short numRecords = (short)(GameConstants.screenFrames[3] - timer);
    if(numRecords > 4) {
      numRecords = 4;   // max 4 records on screen

      scrollIndex++;   // scroll down one

      if(scrollIndex > playerCount + 1)
        scrollIndex = (byte)(playerCount + 1);
    }

    for(int i = 0; i < numRecords; i++) {
      int color = 15;
      // In one-player mode places[1] stays 15, so it never matches a row.
      if(i + scrollIndex == places[0]) {
        color = 0;

        g.setColor(playerColors[color]);
        g.fillRect(0, 18 + i * 11 - 1, 96, 11);
        g.setColor(-1);
      } else if(i + scrollIndex == places[1]) {
        color = 1;

        g.setColor(playerColors[color]);
        g.fillRect(0, 18 + i * 11 - 1, 96, 11);
        g.setColor(-1);
      }

      String s = resultTimes[2 * (i + scrollIndex)] % 60 < 10 ? "0" : "";
      g.drawString(String.valueOf(i + scrollIndex + 1) + "  " + resultNames[i + scrollIndex], 0, 18 + i * 11, Graphics.LEFT | Graphics.TOP);
      if(color != 15 && flagged[color])
        g.drawString(GameConstants.messages[6], 40, 18 + i * 11, Graphics.LEFT | Graphics.TOP);
      else
      	g.drawString(resultTimes[2 * (i + scrollIndex)] / 60 + "'"+ s + resultTimes[2 * (i + scrollIndex)] % 60 +"''"+resultTimes[1 + 2 * (i + scrollIndex)], 58, 18 + i * 11, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * draw the stage number and the name of the player who drives next
   */
  private void drawDriverCard(Graphics g) {
    g.setColor(-1);
    g.fillRect(42, 23, 54, 42);
    g.setFont(boldFont);
    g.setColor(0xff000000);
    g.drawString(messages[8]+ (stage + 1), 69, 26, Graphics.HCENTER | Graphics.TOP);
    g.setColor(playerColors[currentPlayer]);
    g.fillRect(53, 38, 32, 12);
    g.setFont(regularFont);
    g.setColor(-1);
    g.drawString(MainClass.playerNames[currentPlayer], 69, 40, Graphics.HCENTER | Graphics.TOP);
    g.setColor(0xff000000);
    g.drawString(messages[9], 69, 52, Graphics.HCENTER | Graphics.TOP);
  }

	protected synchronized void keyPressed(int keyCode) {
		if(gameState  == 7){
			// Only keys 4, 5 and 6 count as driving input, and only while controls are unlocked.
			// Any other key clears it.
			if((keyCode == KEY_NUM4 || keyCode == KEY_NUM5 || keyCode == KEY_NUM6) && !car.controlLocked)
				lastKey = (byte) keyCode;
			else
				lastKey = 0;
			//key menu pause state;
			if(keyCode == -6 || keyCode == -7){
				if(pauseFlag == 0){
					pauseFlag = 1;
					menuIndex = 0;
					return;
				}
				else {
					if(menuIndex == 0){ // resume
						pauseFlag = 0;
						return;
					}
					else
						switchScreen((byte) 6);
				}

			}else if(keyCode == -1 && menuIndex != 0){ // up: first menu entry
				menuIndex = 0;
			}else if(keyCode == -2 && menuIndex != 1){ // down: second menu entry
				menuIndex = 1;
			}else if(pauseFlag != 0)
				return;

		}else if(gameState !=  4){
		  	keyPending = true;
		}
	}

	protected synchronized void keyReleased(int keyCode){
		lastKey = 0;
	}

}
