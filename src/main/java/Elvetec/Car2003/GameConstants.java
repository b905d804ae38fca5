/*
 * Holds the fixed values for a rally driving game: menu, help and message text, a run of state
 * codes, sizes, timings, motion numbers, control codes and bit masks. All fields sit on one
 * interface, so any class that implements it reads them by bare name, with no instance and no
 * setup order. Primitive and String fields are compile-time constants, which Java copies into each
 * class that uses them, so changing one here only takes effect once those classes are recompiled
 * too. The arrays are shared objects, looked up at run time instead.
 */
package Elvetec.Car2003;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written below add
 * nothing, and there are no methods to implement.
 */
public interface GameConstants
{
//Menu Property
    public static final String     defaultDriverName                ="Carlos Sainz";

    /**
     * Five entries, indexes 0 to 4. Final fixes only the array reference, so writing to an element
     * changes it for every user of this interface.
     */
    public static final String[]   buttonLabels                     ={"Back","Ok","Clear","Exit","Select"};
    /**
     * Six entries, indexes 0 to 5. The spaces after the closing brace are outside the strings.
     */
    public static final String[]   menuLabels                       ={"Player Name","Players Names","Instructions","Options","High Scores","New Record"};                    
    public static final String[]   optionLabels                     ={"Sound","Vibration"};

    /**
     * Joined from literals with +, so the whole text is still one compile-time constant. Each \n
     * starts a new line, and the segments without one rely on their leading space to keep words
     * apart.
     */
    public static final String     helpText                         ="CONTROLS:\n'4' left\n"+
                                                                    "'6' right\n'5' brake\n"+
                                                                    "throtle is automatic.\n"+
                                                                    "\nHOW TO PLAY:\n"+
                                                                    "You have a time limit"+
                                                                    " to complete each stage."+
                                                                    " Beware of jumps and"+
                                                                    " narrow sections.\n"+
                                                                    "\n2 PLAYERS MODE:\n"+
                                                                    "Both players run each"+
                                                                    " stage by turns.";
    
    /**
     * The trailing space keeps anything appended after it from running into the prompt.
     */
    public static final String     namePrompt                       ="Name? ";
    
    /**
     * Five entries in the order written, indexes 0 to 4.
     */
    public static final String[]   mainMenuItems                    ={"1 Player Game",
                                                                      "2 Players Game",
                                                                      "Instructions",
                                                                      "High Score",
                                                                      "Options"};

    /**
     * Ten entries, indexes 0 to 9. Index 7 and index 8 end in a space, so a value appended to them
     * stays separate.
     */
    public static final String[]   messages                         ={"go!","stage complete",
                                                                      "time out","resume","new game",
                                                                      "Rally Standings","eliminated","Results: Stage ",
                                                                      "Stage ","get ready!"};
    
    /**
     * Hex literals keep all 32 bits, so as signed ints these are negative. For example, 0xffff0000
     * is -65536.
     */
    public static final int[]      playerColors                     ={0xffff0000,0xff2060ff};

    /**
     * Seven entries. The first three end in a space, and index 3 is padded on both sides.
     */
    public static final String[]   prefixLabels                     ={"1 ","2 ","3 "," --- ","###","Pl1","Pl2"};

//Misc Properties
    public static final byte       idleState                        =0;
    /**
     * Each state is the previous one plus one, so the codes from idleState to overState run 0 to 7
     * in the order written. Inserting a state in the middle shifts every later value.
     */
    public static final byte       startState                       =idleState+1;
    public static final byte       runState                         =startState+1;
    public static final byte       pauseState                       =runState+1;
    public static final byte       crashState                       =pauseState+1;
    public static final byte       stageClearState                  =crashState+1;
    public static final byte       resultState                      =stageClearState+1;
    /**
     * At 7, overState is the highest state code.
     */
    public static final byte       overState                        =resultState+1;
   
//Graphic Properties
    public static final short      cellWidth                        =96;
    public static final short      cellHeight                       =65;
    /**
     * Byte fields must stay within -128 to 127, because a larger literal fails to compile without
     * a cast.
     */
    public static final byte       gridColumns                      =15;
    public static final byte       gridRows                         =10;
    public static final short      timeLimit                        =90;
    public static final short      stageTime                        =60;
    public static final short      startupDelay                     =3;
    public static final short      lapCount                         =3;
    public static final byte       hudHeight                        =31;
    public static final byte       zeroIndex                        =0;
    public static final byte       oneIndex                         =1;
    public static final byte       carSlot                          =7;
    public static final byte       sideSlot                         =3;
    public static final byte       trackIndex                       =4;
    public static final byte       pitHeight                        =30;
    public static final byte       sprintCount                      =5;
    public static final byte       bonusPoints                      =6;
    public static final byte       roadWidth                        =27;
    public static final byte       horizonY                         =28;
    public static final byte       laneCount                        =29;
    public static final int        scoreStep                        =16;
    /**
     * This is a short because 256 is beyond the byte range.
     */
    public static final short      screenHeight                     =256;
    public static final short      textPadding                      =64;

//Game Mode
    public static final byte       modeOptions                      =0;
    public static final byte       modeTwoPlayer                    =1;
    public static final byte       modeSingle                       =2;
    
//Graphic Elements
    public static final int        menuWidth                        =168;
    /**
     * Integer division 168/7 gives exactly 24, the same value as fontSize.
     */
    public static final int        menuHeight                       =menuWidth/7;
    public static final short      trackWidth                       =256;
    public static final short      trackHeight                      =166;
    public static final short      horizonHeight                    =92;
    
//Audiovisual/Difficulty Property                         
    public static final int        soundOn                          =4;
    /**
     * Defined from soundOn, so both equal 4 and change together.
     */
    public static final int        vibrationOn                      =soundOn;

    public static final byte       difficultyEasy                   =2;
    public static final byte       difficultyHard                   =6;

    public static final byte       soundVolume                      =8;
    public static final int        fontSize                         =24;
    public static final int        lineHeight                       =fontSize;
    /**
     * This is 24/2 = 12. The explicit cast lets it compile even if half of lineHeight passed 127,
     * in which case it would wrap instead of failing: 300/2 = 150 would become -106.
     */
    public static final byte       bannerHeight                     =(byte)(lineHeight/2);
    public static final byte       iconSize                         =32;

//Misc Constants
    public static final short      spriteFrames                     =10;
    public static final short      frameDelay                       =6;
    public static final short      speedStep                        =5;
    public static final short      highlightColor                   =0x3000;
    /**
     * 0x3000 is 12288, so this is 12288/4 = 3072 (0x0C00). Both values fit in a short.
     */
    public static final short      shadowColor                      =highlightColor/4;

//Position and Motion
    public static final byte       nitro                            =4;
    public static final byte       brakeForce                       =14;
    /**
     * This is a short because 202 is above the byte maximum of 127.
     */
    public static final short      stageCount                       =202;
    public static final byte       boostDuration                    =16;
    public static final byte       stepSize                         =8;
    public static final byte       maxSpeed                         =16;
    public static final byte       gameDuration                     =39;
    public static final byte       minSpeed                         =0;

//Player controls/Stage regions
    public static final byte       turnLeft                         =1;
    /**
     * The codes in this group run 1 to 7 consecutively, and none of them uses 0.
     */
    public static final byte       turnRight                        =2;
    public static final byte       accelerate                       =3;
    public static final byte       brake                            =4;
    public static final byte       jumpHeight                       =5;
    public static final byte       wreckPenalty                     =6;
    public static final byte       maxDamage                        =7;
    /**
     * bitmaskA is bitmaskB shifted left 16 bits (0x240 << 16 = 0x2400000), and bitmaskC is
     * bitmaskD shifted the same way. B's set bits 6 and 9 lie within D's bits 6 to 11, so A's bits
     * likewise lie within C's.
     */
    public static final long       bitmaskA                         =0x2400000L;
    public static final long       bitmaskB                         =0x240;
    public static final long       bitmaskC                         =0xFC00000L;
    public static final long       bitmaskD                         =0xFC0;
    
//Finite States                            
    public static final byte       defaultState                     =idleState;

    /**
     * Four rows of four ints. The first entry is 0xff04ff04 in rows 0 and 1 and 0xffff0404 in rows
     * 2 and 3, and rows 1 and 3 end with the same 88, 4, 40.
     */
    public static final int[][]    messageBoxes                     ={{0xff04ff04,40,25,20},
                                                                      {0xff04ff04,88,4,40},
													                  {0xffff0404,80,8,20},
											                          {0xffff0404,88,4,40}};

    /**
     * Six shorts, indexes 0 to 5.
     */
    public static final short[]    screenFrames                     ={35,8,58,12,40,10};
    
    /**
     * 70 fits within the byte range.
     */
    public static final byte       fuelLevel                        =70;
                                                                 
}
