/*
 * Runs the racing game on a full-screen canvas: start() launches a thread whose run() loop sleeps,
 * lets handleInput act on the action code keyPressed stored, advances the logic of the current
 * state and repaints synchronously, while paint() draws whichever screen state selects, or the
 * main menu when showMainMenu overrides it. Static tables come from arraydata.dat, and images are
 * streamed from images.dat in a fixed order. A race is assembled by setTrackSizes and
 * readTrackData (tile grid and minimap), readLevelData (objects, starting entries, racing lines,
 * walls) and buildObjectSprites (sprites and starting grid). During a race each tick moves the
 * Kart objects, resolves collisions and updates place and camera; afterwards countWinnings,
 * recordTime and the results screen update money, track places and records, held in per-player
 * arrays indexed by playerIndex and persisted through app.save().
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends FullCanvas implements Runnable
{
	/**
	 * Owning application object; this class calls its save, load, pauseApp, startApp and
	 * destroyApp.
	 */
	public TFATF app;
	/**
	 * Thread that runs run(); start() makes a new one each time the loop is restarted after
	 * stop().
	 */
	public Thread gameThread;
	private short[] tempShorts=
	{0,0,0
	};
	private byte frameDivisor=1;
	/**
	 * playerIndex selects one of three save slots and indexes every per-player array; nameCursor
	 * is the letter being edited, 0 to 2; state picks the screen that handleInput, run and paint
	 * act on; returnState is where help and options go back to; racePhase is the sub-phase inside
	 * race state 12.
	 */
	public byte playerIndex,nameCursor,state,returnState,racePhase;
	/**
	 * elapsedTime counts race ticks since the start signal, menuTicks counts ticks of the intro
	 * screen, and stateTicks counts ticks inside one start phase.
	 */
	public long elapsedTime,menuTicks,stateTicks;
	public int fontHeight;
	/**
	 * 0 while a race runs; a value above 0 makes handleInput treat the race as over, and 3 also
	 * switches paint to the result panel and keeps stop() from pausing.
	 */
	public int raceResult;
	/**
	 * Decimal step that countWinnings moves per call; it starts high and is cut by ten until it no
	 * longer exceeds the amount left.
	 */
	public int scoreStep=10000000;
	/**
	 * Cycles 0 to 5, one step per tick; blinking items are drawn while it is below 4, so four
	 * ticks out of six.
	 */
	public int animFrame;
	/**
	 * Index into countdownLabels during the start sequence; -1 hides the countdown panel once the
	 * race is running.
	 */
	public int startCountdown;
	/**
	 * Three indices into letters, one per character of a new player name.
	 */
	public int[] nameLetters;
	/**
	 * showMainMenu overrides state in handleInput, run and paint; stopped ends the run loop;
	 * reverseSteering switches race keys from turn-and-accelerate to pointing the car in the
	 * pressed direction.
	 */
	public boolean showMainMenu=false,loaded=false,stopped=true,musicOn=true,reverseSteering=false;
	public boolean storeReady=false;
	public boolean dirty;
	/**
	 * Each confirm flag makes the first OK only show a question, so that the second OK carries out
	 * the exit, retire or overwrite.
	 */
	public boolean confirmExit;
	public boolean confirmRetire;
	public boolean confirmDelete;
	/**
	 * Best lap and best total line for the selected track, rebuilt whenever the track changes or a
	 * record is stored, and scrolled by drawInfoBar.
	 */
	public String statsText;
	public String countdownLabel;
	public String subtitle;
	/**
	 * Strings from TEXT.dat, addressed by index directly and through the key arrays.
	 */
	public String[] texts;
	public String[] helpTexts;
	/**
	 * playerNames, money, levelProgress, playerStats and trackPlaces are indexed by playerIndex
	 * first; an unused slot carries the name texts[0].
	 */
	public String[] playerNames;
	public int[] money;
	/**
	 * Track index the track screen opens on, set to the first locked track after each result.
	 */
	public byte[] levelProgress;
	/**
	 * Five upgrade levels per player, copied to and from cars[0].gearLevels by saveGears and
	 * loadGears.
	 */
	public byte[][] playerStats;
	public byte[][] trackPlaces;
	/**
	 * recordNames and recordValues are indexed by track, then 0 for best lap and 1 for best total
	 * time; a value of 0 means no record yet.
	 */
	public String[][] recordNames;
	public long[][] recordValues;
	public String copyright="THE FAST AND THE FURIOUS IS A TRADEMARK AND COPYRIGHT OF ACME PICTURES. LICENSED BY ACME PICTURES RIGHTS. ALL RIGHTS RESERVED. PUBLISHED BY SAMPLE PUBLISHING CO. DEVELOPED BY EXAMPLE GAMEWORKS. COPYRIGHT EXAMPLE GAMEWORKS. 2003";
	/**
	 * Tables filled by loadArrayData in the order they are read from arraydata.dat, so that read
	 * order must match the file.
	 */
	public static byte[] blockBytes;
	public static short[] logTable;
	public static byte[] cornerX;
	public static byte[] cornerY;
	public static byte[] angleTable;
	public static byte[] turnTable;
	public static byte[] spriteDx;
	public static byte[] spriteDy;
	public static byte[] tileMirror;
	public static byte[] aggressionTable;
	public static byte[] arrowOffsets;
	public static byte[] trackSizes;
	public static byte[] effectRects;
	public static byte[] mirrorPairs;
	public static byte[] laneTable;
	public static byte[] minimapIndex;
	public static byte[] trackOrder;
	public static byte[] sectorTable;
	public static byte[] spawnTable;
	/**
	 * Indexed by startCountdown: blank while waiting, then the three counts and the start label.
	 */
	public static final String[] countdownLabels={"","3","2","1","!!!"};
	/**
	 * Tuning value for each upgrade kind (row) at each level (column); upgradeEngine, loadGears
	 * and syncGears copy the entry for the car's level into Kart.tuning.
	 */
	public static final short[][] gearValues={
		{ 750, 830, 920, 1020 },
		{ 64, 88, 112, 136 },
		{ 14, 10, 6, 4 },
		{ 3, 2, 1 },
		{ 0, 1, 2, 3 } };
	/**
	 * Used in place of row 1 of gearValues for the computer cars in syncGears.
	 */
	public static final short[] midGearValues={82,108,130,167};
	/**
	 * Price of each upgrade level per kind; level 0 is free, and the row length is the number of
	 * levels: three for kind 3, four for the others.
	 */
	public static final int[][] gearPrices=
	{
		{0,700,5000,40000},
		{0,500,3000,25000},
		{0,500,3000,25000},
		{0,1000,10000},
		{0,600,4000,30000}
	};
	/**
	 * Cost to unlock each track, charged once from the track screen.
	 */
	public static final int[] trackPrices={
		0,500,1000,2000,3500,7000,14000,20000,50000,100000,200000,400000
	};
	/**
	 * Three prize amounts per track, shown on the track screen from index track*3 for first,
	 * second and third place.
	 */
	public static final int[] trackPrizes={
		1000,600,400,
		1500,1200,800,
		2500,1900,1400,
		4000,3200,2500,
		10000,5500,3000,
		18000,11000,4000,
		25000,15000,6000,
		60000,44000,10000,
		120000,50000,12000,
		250000,80000,15000,
		500000,100000,20000,
		1000000,250000,25000
	};
	public static final short[] rewardTable={
		50,50,100,100,250,400,650,800,2000,2500,3000,5000
	};
	/**
	 * Canvas size read once at construction; every layout below derives from it.
	 */
	public short screenWidth=(short)getWidth(),screenHeight=(short)getHeight();
	public int centerX=screenWidth/2,centerY=screenHeight/2;
	/**
	 * Camera limits in world pixels; loadTrack sets the maxima to the track size minus the screen
	 * size.
	 */
	private int scrollMinX=0,scrollMaxX=0,scrollMinY=0,scrollMaxY=0;
	/**
	 * Half the screen less 15 pixels is the largest camera lead; maxOffset holds the same limit in
	 * 1/128 pixel units, e.g. a 128 pixel width gives originX 49 and maxOffsetX 6272.
	 */
	private int originX=(screenWidth>>1)-15,originY=(screenHeight>>1)-15;
	private int maxOffsetX=originX<<7,maxOffsetY=originY<<7;
	/**
	 * cameraX and cameraY are the world pixel at the top left of the race view; smoothX and
	 * smoothY are the smoothed lead in 1/128 pixel units that updateCamera carries from call to
	 * call.
	 */
	public int cameraX,cameraY,smoothX,smoothY;
	private BitmapFont bigFont,smallFont;
	private Font systemFont;
	public ImageCarousel trackPanel;
	public OptionPicker mainMenu,shopMenu,playerMenu,optionsMenu,pauseMenu,nextMenu;
	private TileMap tileMap;
	public Image splashImage,logoImage,flashIcon,introImage;
	private TextPanel messageBox,dialogBox,infoBox;
	private Image sparkImage,pickupA,pickupB,dotImage,pickupC,houseImage,iconLeft,iconTop,pickupD,minimap,carImage;
	private Image[] obstacleImages,decorImages,dirImages,tileImages;
	public AnimatedSprite[] carSprites,objectSprites,decorSprites,smokeSprites;
	public int[] shadowX,shadowY,shadowSteps;
	/**
	 * keyPressed sets this to 1; handleInput acts only while it is nonzero and clears it after a
	 * menu key, while in a race keyReleased clears it, so held keys repeat every tick.
	 */
	public int keyPending=0;
	/**
	 * Action code chosen by keyPressed; -99 matches no action, which is how handlers discard a
	 * remembered key.
	 */
	public int lastKeyCode;
	private int spareCounter=0;
	public Image[] carouselImages;
	public Image slotImage,slotImageMid,slotImageEnd;
	public int lineHeight;
	/**
	 * Fill colour behind the race tiles.
	 */
	public int clearColor=-15178876;
	public int shadowWidth,shadowHeight,carWidth,carHeight,carSpriteWidth,carSpriteHeight;
	public static final int[] palette={0x0,0xffffff, 0xffffff,0x0,0x0,0xffffff, 0xffffff,0x0,0x0,0xffffff};
	public static final int[] colors={-16581071,-130398,-16589314,-256,-30435};
	public static int[] indexSetA={0,1,2,3,4 };
	public static int[] indexSetB={ 0,1,2,4};
	public static int[] indexSetC={ 0,1,2};
	/**
	 * Lines paint shows while storeReady is false.
	 */
	public String[] errorLines={"Not enough application","memory to save game","progress. Remove ", "applications to enable","save feature."};
	/**
	 * One row per rectangle of drawEffect (six) and one column per animation frame (four).
	 */
	private static final int[][] effectColors={
		{-6849476, -13489626, 0, 0},
		{13220430, 13220430, 13220430, -13489626},
		{-6849476, -13489626, -13489626, -13489626},
		{13220430, -6849476, -13489626, 0},
		{-6849476, -6849476, -13489626, -13489626},
		{13220430, 13220430, -6849476, -13489626}
	};
	/**
	 * Offsets added to a rotated decor sprite's position, indexed by its rotation 0 to 3.
	 */
	private static final int[] dropX={7,-2,7,7};
	private static final int[] dropY={-2,7,7,7};
	/**
	 * Up to 20 weather particles in screen coordinates; particleCount says how many are moved and
	 * drawn, and particleDx and particleDy are their step per tick.
	 */
	public int[] particleX=new int[20];
	public int[] particleY=new int[20];
	public int particleDx,particleDy,particleCount;
	private static Random rng=new Random();
	/**
	 * Four effect slots; an effectX of -1 marks a free slot.
	 */
	public static int[] effectX,effectY;
	public static byte[] effectFrame;
	/**
	 * Cars taking part: six for a normal race, one for the solo option; cars, carSprites and
	 * smokeSprites are built while it is 6.
	 */
	public byte carCount=6;
	/**
	 * Lap times in milliseconds for the three laps; -1 marks a lap not run, and pausing adds the
	 * running part to the current lap.
	 */
	public long[] raceTimes;
	public long bestRaceTime;
	/**
	 * cars[0] is the player, the rest are computer cars.
	 */
	public Kart[] cars;
	/**
	 * Sixty slots each; zoneCount and decorCount say how many are in use for the loaded track.
	 */
	public TileZone[] zones,decors;
	/**
	 * Prize and bonus not yet added to money; countWinnings moves them over frame by frame, and
	 * confirming the results adds whatever is left at once.
	 */
	public int pendingPrize,pendingReward;
	/**
	 * Counts race ticks; paint shows the last lap time only while it is below 50.
	 */
	public int raceTicks;
	/**
	 * raceStart is when the current stretch of lap time began; on pause the time from it to
	 * pauseStart is added to the running lap, and resuming from the menu sets raceStart again.
	 */
	public long raceStart,pauseStart;
	/**
	 * playerPlace is 0-based; particleMode is -1 for no weather, 0 for drops and 1 for streaks;
	 * playersLeft holds computePlace's result, shown as place over carCount.
	 */
	public byte playerPlace,particleMode,objectCount,decorCount,zoneCount,playersLeft;
	public byte bestRaceIndex;
	public boolean newBestTotal,newBestLap,redrawMessage;
	/**
	 * X position of the scrolling info text; drawInfoBar moves it and resets it to the bar's right
	 * edge.
	 */
	public int textScroll=40;
	public int selectedTrack;
	/**
	 * rawTrack holds one byte per block, trackHeight rows by trackWidth; trackCells is the
	 * expanded grid with twice as many rows and values shifted up by one, so 0 means empty.
	 */
	public byte[][] rawTrack;
	public byte[][] trackCells;
	/**
	 * Track size in blocks, static so class-level code can read it.
	 */
	public static byte trackWidth,trackHeight;
	/**
	 * Block size in pixels; scroll limits and mirroring use trackWidth*cellWidth and
	 * trackHeight*cellHeight.
	 */
	public byte cellWidth=16,cellHeight=32;
	public short trackArea;
	/**
	 * Two racing lines, index 0 and 1, each a list of points with a type per point; pathDirs holds
	 * the arrow index buildTurnTable derives for each point.
	 */
	public short[][] pathX,pathY;
	public byte[][] pathTypes,pathDirs;
	/**
	 * houseCount is the number of start and lane entries read from allhouses.dat; wallCount is the
	 * number of shadow entries.
	 */
	public byte houseCount,wallCount;
	/**
	 * Point count of the racing lines; after readLevelData it holds the second line's count and is
	 * used for both lines.
	 */
	public int trackPointCount;
	private ResourceReader reader;
	/**
	 * Per entry of allhouses.dat: the row, the span from houseMinX to houseMaxX, orientation, a
	 * locked flag and direction; entry 0 gives placeCars the starting grid.
	 */
	public boolean[] houseReversed;
	public boolean[] houseVertical;
	public boolean[] houseLocked;
	public byte[] houseRow;
	public byte[] houseMinX;
	public byte[] houseMaxX;
	/**
	 * Colour per minimap class, picked through minimapIndex for each tile.
	 */
	public static final int[] minimapColors={
		0,3654369,11184810,2007759,3654369,3654369
	};
	/**
	 * Indices into texts for the main, shop, pause and options menus and for the upgrade titles
	 * and help lines.
	 */
	public int[] mainMenuKeys,trackMenuKeys,tuneMenuKeys,garageMenuKeys,upgradeLabelKeys,upgradeTextKeys;
	public static final String arrowUp=new String(new char[]{'\u25b2'});
	public static final String arrowDown=new String(new char[]{'\u25bc'});
	public static final String arrowLeft=new String(new char[]{'\u25c4'});
	public static final String arrowRight=new String(new char[]{'\u25ba'});
	/**
	 * 1 marks a track with weather: spawnParticles adds particles and drag there, and the header
	 * shows texts[90] instead of texts[91].
	 */
	public static final byte[] weatherTracks={0,0,0,1,0,0,1,1,0,1,0,1};
	/**
	 * 1 marks a track loaded upside down: grid, paths, objects and walls are all flipped at load.
	 */
	public static final byte[] mirroredTracks={1,0,0,0,1,0,1,0,0,1,1,1};
	public static final char[] letters={'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P',
		'Q','R','S','T','U','V','W','X','Y','Z'};
	/**
	 * Placeholders, overwritten in the constructor from texts[95] to texts[106].
	 */
	public static final String[] trackNames={"1","2","3","4","5","6","7","8","9","10","11","12"};
	private static long[] checksumTable=new long[256];
	private static boolean checksumReady=false;
	private static int checksumBase=65521;

	/**
	 * Loads texts, menu key lists, tables, cars, fonts and the first image; images.dat is read as
	 * a stream, so the logo comes first and the later images are read by run and loadImages in a
	 * fixed order.
	 */
	public Game(TFATF tfatf)
	{
		// A failure while reading texts is printed and construction goes on; whatever was not
		// reached stays null.
		try
		{
			texts=ResourceReader.loadStrings("/TEXT.dat");
			// handleInput tells main menu choices apart by position here, comparing the selected
			// String with == against texts[mainMenuKeys[k]], so only the identical String object
			// matches, not an equal copy.
			mainMenuKeys=new int[ 12];
			mainMenuKeys[ 0]=28;
			mainMenuKeys[ 1]=29;
			mainMenuKeys[ 2]=30;
			mainMenuKeys[ 3]=31;
			mainMenuKeys[ 4]=92;
			mainMenuKeys[ 5]=32;
			mainMenuKeys[ 6]=33;
			mainMenuKeys[ 7]=34;
			mainMenuKeys[ 8]=35;
			mainMenuKeys[ 9]=36;
			mainMenuKeys[ 10]=93;
			mainMenuKeys[ 11]=37;
			trackMenuKeys=new int[ 12];
			trackMenuKeys[ 0]=38;
			trackMenuKeys[ 1]=40;
			trackMenuKeys[ 2]=39;
			trackMenuKeys[ 3]=30;
			trackMenuKeys[ 4]=41;
			trackMenuKeys[ 5]=42;
			trackMenuKeys[ 6]=43;
			trackMenuKeys[ 7]=45;
			trackMenuKeys[ 8]=44;
			trackMenuKeys[ 9]=35;
			trackMenuKeys[ 10]=46;
			trackMenuKeys[ 11]=47;
			// Items of the pause menu built by setMenu(2); handleInput acts on
			// pauseMenu.selectedIndex 0 to 3.
			tuneMenuKeys=new int[ 8];
			tuneMenuKeys[ 0]=42;
			tuneMenuKeys[ 1]=41;
			tuneMenuKeys[ 2]=30;
			tuneMenuKeys[ 3]=87;
			tuneMenuKeys[ 4]=88;
			tuneMenuKeys[ 5]=46;
			tuneMenuKeys[ 6]=89;
			tuneMenuKeys[ 7]=61;
			// Items of the options menu built by setMenu(3); the first two get the current
			// steering and sound labels appended.
			garageMenuKeys=new int[ 6];
			garageMenuKeys[ 0]=48;
			garageMenuKeys[ 1]=49;
			garageMenuKeys[ 2]=50;
			garageMenuKeys[ 3]=48;
			garageMenuKeys[ 4]=49;
			garageMenuKeys[ 5]=50;
			// Title and help line for each upgrade kind, indexed by trackPanel.selected 0 to 4.
			upgradeLabelKeys=new int[ 5];
			upgradeLabelKeys[ 0]=51;
			upgradeLabelKeys[ 1]=52;
			upgradeLabelKeys[ 2]=53;
			upgradeLabelKeys[ 3]=54;
			upgradeLabelKeys[ 4]=55;
			upgradeTextKeys=new int[ 5];
			upgradeTextKeys[ 0]=56;
			upgradeTextKeys[ 1]=57;
			upgradeTextKeys[ 2]=58;
			upgradeTextKeys[ 3]=59;
			upgradeTextKeys[ 4]=60;
			for(int i=0;i<12;i++)
			{
				trackNames[i]=this.texts[95+i];
			}
			helpTexts=ResourceReader.loadStrings("/HELP.dat");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		// Sounds load before the fonts and images; a failure there is swallowed inside loadSounds.
		loadSounds();
		statsText="";
		app=tfatf;
		loadArrayData();
		initCars();
		nameLetters=new int[3];
		// State 10 shows the logo first; run then steps through 27 and 11 to the main menu.
		state=10;
		bigFont=new BitmapFont("/Morpheme_8x8_black.font");
		smallFont=new BitmapFont("/TFATF_8x8_black.font");
		fontHeight=bigFont.height;
		lineHeight=(short)(bigFont.height+1);
		// Left open after the constructor: run reads the splash and intro images from it, and
		// loadImages reads the rest and closes it.
		reader=ResourceReader.open("/images.dat");
		initEffects();
		// Only the outer arrays exist here; readLevelData allocates each racing line's points.
		pathX=new short[2][];
		pathY=new short[2][];
		pathTypes=new byte[2][];
		try
		{
			logoImage=reader.readImage();
		}catch(Exception e)
		{}
	}
	public void start()
	{
		// Does nothing while the loop runs, so a second call cannot start a second thread.
		if(stopped)
		{
			stopped=false;
			gameThread=null;
			gameThread=new Thread(this);
			gameThread.start();
			// MIDP's serviceRepaints does nothing while the canvas is not shown; MicroEmulator may
			// call showNotify before the canvas is current, so only a shown canvas repaints here.
			if(isShown()) repaintNow();
		}
	}
	/*
	 * 
	 * Pauses the race and opens the pause menu when the game is interrupted.
	 * 
	 */
	public void stop()
	{
		// Only a race in progress with raceResult other than 3 is paused; lap time since raceStart
		// is banked into the current lap so the pause is not counted.
		if(state==12&&raceResult!=3)
		{
			pauseStart=System.currentTimeMillis();
			if(cars[0].lapCount>=0) raceTimes[cars[0].lapCount]+=pauseStart-raceStart;
			setMenu(2);
			state=23;
			repaintNow();
		}
		// run checks stopped at the top of each loop, so the thread ends after the current tick.
		stopped=true;
		Thread.yield();
	}
	public static void loadArrayData()
	{
		// Static tables shared by all code; an exception leaves the remaining tables null and is
		// ignored.
		ResourceReader lc;
		lc=ResourceReader.open("/arraydata.dat");
		try
		{
			blockBytes=lc.readByteArray();
			logTable=lc.readShortArray();
			cornerX=lc.readByteArray();
			cornerY=lc.readByteArray();
			angleTable=lc.readByteArray();
			turnTable=lc.readByteArray();
			spriteDx=lc.readByteArray();
			spriteDy=lc.readByteArray();
			tileMirror=lc.readByteArray();
			aggressionTable=lc.readByteArray();
			arrowOffsets=lc.readByteArray();
			trackSizes=lc.readByteArray();
			effectRects=lc.readByteArray();
			mirrorPairs=lc.readByteArray();
			laneTable=lc.readByteArray();
			minimapIndex=lc.readByteArray();
			trackOrder=lc.readByteArray();
			sectorTable=lc.readByteArray();
			spawnTable=lc.readByteArray();
			// The reader is closed and dropped before System.gc so its buffer can be freed.
			lc.close();
			lc=null;
			System.gc();
		}catch(Exception e)
		{}
	}
	/*
	 * 
	 * Processes the last key press for the current state.
	 * 
	 */
	public void handleInput()
	{
		// Each flag stands for one action, and the switch below sets at most one of them.
		int keyOk1=0;
		int keyUp1=0;
		int keyLeft=0;
		int keyDown1=0;
		int keyRight=0;
		int keyBack1=0;
		int key1=0;
		int key3=0;
		int key7=0;
		int key9=0;
		int keyOk2=0;
		int key0=0;
		// lastKeyCode already holds keyPressed's action codes, not device codes; an unmatched
		// value such as -99 leaves every flag 0.
		switch(lastKeyCode)
		{
			case Canvas.LEFT:
			{
				keyLeft=1;
				break;
			}
			case Canvas.RIGHT:
			{
				keyRight=1;
				break;
			}
			case Canvas.UP:
			{
				keyUp1=1;
				break;
			}
			case Canvas.DOWN:
			{
				keyDown1=1;
				break;
			}
			case Canvas.FIRE:
			{
				keyOk1=1;
				break;
			}
			case 777:
			{
				key7=1;
				break;
			}
			case 9999:
			{
				keyBack1=1;
				break;
			}
			case 111:
			{
				key1=1;
				break;
			}
			case 333:
			{
				key3=1;
				break;
			}
			case 999:
			{
				key9=1;
				break;
			}
			case 4800:
			{
				key0=1;
				break;
			}
			case 1111:
			{
				keyOk2=1;
				break;
			}
		}
		// showMainMenu takes precedence over state; setMenu(0) refills the main menu on every call
		// so it exists before its first use.
		if(showMainMenu)
		{
			setMenu(0);
			// Menu keys act once per press, because keyPending is cleared at the end of this
			// branch.
			if(keyPending!=0)
			{
				if(keyUp1!=0||keyLeft!=0)
				{
					mainMenu.selectPrevious();redrawMessage=true;
				}else if(keyDown1!=0||keyRight!=0)
				{
					mainMenu.selectNext();redrawMessage=true;
				}else if(keyBack1!=0)
				{
					if(confirmExit) confirmExit=false;
				}else if((keyOk1!=0)||(keyOk2!=0))
				{
					String c=mainMenu.getSelectedText();
					if(c==texts[mainMenuKeys[0]])
					{
						showLoadMenu(0);
					}else if(c==texts[mainMenuKeys[1]])
					{
						showLoadMenu(1);
					}else if(c==texts[mainMenuKeys[2]])
					{
						returnState=0;
						showMessage(helpTexts[0],texts[30]);
					}else if(c==texts[mainMenuKeys[3]])
					{
						setMenu(3);
						state=21;
						returnState=21;
						showMainMenu=false;
						repaintNow();
					}else if(c==texts[mainMenuKeys[4]])
					{
						returnState=0;
						showMessage(copyright,texts[92]);
					}else if(c==texts[mainMenuKeys[5]])
					{
						// The first OK on exit sets confirmExit and shows the question; the second
						// destroys the application.
						if(confirmExit)
						{
							app.destroyApp(true);
							return;
						}
						confirmExit=true;
						messageBox.setText("\\c"+texts[32]+"\n"+texts[75]);
					}
				}
			}
			keyPending=0;
		}else if(state==12&&racePhase==35)
		{
			// raceResult above 0 means the race is over. OK first scrolls the result text, then a
			// race started from shop item 0 goes to the results and any other returns to the shop.
			if(raceResult>0)
			{
				keyPending=0;
				if(keyOk1!=0||keyOk2!=0)
				{
					if(infoBox.pageIndex<infoBox.pageCount)
					{
						infoBox.scroll(2);
					}else if(shopMenu.selectedIndex==0)
					{
						recordTime();
						scoreStep=powerOfTen(new String(""+pendingPrize).length());
						state=13;
					}else
					{
						clearObjects();
						state=18;
					}
				}
				// -99 forgets the key so the released-key branch below does not act on it in the
				// next tick.
				lastKeyCode=-99;
				keyPending=0;
			}else if(keyPending!=0)
			{
				// A key is held: keyReleased clears keyPending during a race, so this branch
				// repeats every tick until release.
				if(!reverseSteering)
				{
					if(keyUp1!=0)
					{
						cars[0].drifting=false;
						cars[0].accelerate();
					}else if(keyDown1!=0)
					{
						cars[0].drifting=false;
						cars[0].slowDown();
					}else if(keyLeft!=0)
					{
						cars[0].startTurnLeft();
					}else if(keyRight!=0)
					{
						cars[0].startTurnRight();
					}
				}else
				{
					// Directions count 16 steps around, with right 0, down 4, left 8 and up 12;
					// the digit keys 1, 3, 7 and 9 give the diagonals.
					int direction=-1;
					if(keyUp1!=0)
					{
						direction=12;
					}else if(keyDown1!=0)
					{
						direction=4;
					}else if(keyLeft!=0)
					{
						direction=8;
					}else if(keyRight!=0)
					{
						direction=0;
					}else if(key1!=0)
					{
						direction=10;
					}else if(key3!=0)
					{
						direction=14;
					}else if(key7!=0)
					{
						direction=6;
					}else if(key9!=0)
					{
						direction=2;
					}else if(key0!=0)
					{
						cars[0].drifting=false;
						cars[0].slowDown();
					}
					// FIRE, back and 0 name no direction and do not steer.
					if(direction!=-1) steerCar(direction);
				}
				// FIRE uses the item once per press, since clearing keyPending stops the repeat.
				if(keyOk1!=0)
				{
					cars[0].useItem();
					keyPending=0;
				}
				// Back pauses the same way stop() does: running lap time is banked, then the pause
				// menu opens.
				if(keyBack1!=0)
				{
					if(cars[0].lapCount>-1)
					{
						pauseStart=System.currentTimeMillis();
						raceTimes[cars[0].lapCount]+=pauseStart-raceStart;
					}
					setMenu(2);
					state=23;
					keyPending=0;
				}
			}else if(!reverseSteering)
			{
				if(keyUp1!=0)
				{
					cars[0].drifting=true;
					lastKeyCode=-99;
					keyPending=0;
				}else if(keyDown1!=0)
				{
					cars[0].resetDragTimer();
					keyPending=0;
				}
				if(keyLeft!=0||keyRight!=0)
				{
					cars[0].cancelTurn();
					keyPending=0;
				}
			}else
			{
				keyPending=0;
			}
		}else if(state==14)
		{
			// Track screen: left and right browse tracks, OK buys a locked track if money allows
			// and starts a race on an unlocked one, back returns to the shop.
			if(keyPending!=0)
			{
				if(keyLeft==0&&keyRight==0)
				{
					if(keyOk1==0&&keyOk2==0)
					{
						if(keyBack1!=0)
						{
							state=18;
							setMenu(1);
						}
					}else
					{
						// Buying sets the place to 0, so the check that follows starts the race in
						// the same press.
						if(trackPlaces[playerIndex][selectedTrack]==-1&&money[playerIndex]>=trackPrices[selectedTrack])
						{
							levelProgress[playerIndex]=(byte)selectedTrack;
							money[playerIndex]-=trackPrices[selectedTrack];
							trackPlaces[playerIndex][selectedTrack]=0;
						}
						if(trackPlaces[playerIndex][selectedTrack]>-1)
						{
							levelProgress[playerIndex]=(byte)selectedTrack;
							// The grid for selectedTrack is already loaded by setTrackSizes; this
							// adds objects, lines and walls, then the sprites and car positions.
							readLevelData(selectedTrack);
							buildObjectSprites();
							// Set to -1 first so a track without weather draws no particles;
							// spawnParticles(0) sets it again only on a weather track.
							particleMode=-1;
							spawnParticles(0);
							state=12;
							raceResult=0;
							pendingPrize=0;
							pendingReward=0;
							dirty=false;
							for(int n=2;n>=0;n--)
							{
								raceTimes[n]=0;
							}
							// Each updateCamera call keeps 15/16 of the previous lead, so 35 calls
							// shrink any lead left from an earlier race to about a tenth before
							// the first frame.
							for(int n=0;n!=35;n++)
							{
								updateCamera();
							}
						}
					}
				}else
				{
					if(keyLeft!=0)
					{
						// Adding length-1 before the modulo steps back without going negative:
						// with 12 entries, track 0 goes to 11.
						selectedTrack=(selectedTrack+trackOrder.length-1)%trackOrder.length;
					}else
					{
						selectedTrack=(selectedTrack+1)%trackOrder.length;
					}
					// Reloads the grid and minimap for the new track so the screen can show it.
					setTrackSizes(selectedTrack);
					statsText="";
					statsText+=texts[5]+" "+formatBest(selectedTrack,0)+" "+bestHolder(selectedTrack,0)+"     ";
					statsText+=texts[6]+" "+formatBest(selectedTrack,1)+" "+bestHolder(selectedTrack,1);
				}
				keyPending=0;
			}
		}else if(state==21)
		{
			// Options: OK on item 0 or 1 toggles a setting and rebuilds the menu so its label
			// shows the new value; item 2 or back returns to the pause menu, the shop or the main
			// menu according to returnState.
			if(keyPending!=0)
			{
				if(keyUp1!=0)
				{
					optionsMenu.selectPrevious();redrawMessage=true;
				}else if(keyDown1!=0)
				{
					optionsMenu.selectNext();redrawMessage=true;
				}else if(keyOk1==0&&keyOk2==0)
				{
					if(keyBack1!=0)
					{
						if(returnState==23)
						{
							setMenu(2);
							state=23;
						}else if(returnState==18)
						{
							setMenu(1);
							state=returnState;
						}else
						{
							showMainMenu=true;
						}
					}
				}else
				{
					byte selectedIndex=optionsMenu.selectedIndex;
					if(selectedIndex==0)
					{
						reverseSteering=!reverseSteering;
						setMenu(3);
					}else if(selectedIndex==1)
					{
						musicOn=!musicOn;
						setMenu(3);
					}else if(selectedIndex==2)
					{
						if(returnState==23)
						{
							setMenu(2);
							state=23;
						}else if(returnState==18)
						{
							setMenu(1);
							state=returnState;
							// Leaving options for the shop saves, so the toggles are stored for
							// the player.
							app.save();
						}else
						{
							showMainMenu=true;
						}
					}
				}
				keyPending=0;
			}
		}else if(state==28)
		{
			// OK turns the dialog pages and goes to the main menu after the last one.
			if(keyPending!=0&&(keyOk1!=0||keyOk2!=0))
			{
				if(dialogBox.pageIndex!=dialogBox.pageCount)
				{
					dialogBox.scroll(2);
				}else
				{
					dialogBox.pageIndex=0;
					showMainMenu=true;
				}
			}
		}else if(state==24)
		{
			// Help or message screen: OK turns pages and leaves after the last one, back leaves at
			// once; returnState 0 means the main menu.
			if(keyPending!=0)
			{
				if(keyOk1==0&&keyOk2==0)
				{
					if(keyBack1!=0)
					{
						dialogBox.pageIndex=0;
						if(returnState!=0)
						{
							state=returnState;
						}else
						{
							showMainMenu=true;
						}
						// showMessage turned fixedDigits on for the dialog font, so every way out
						// turns it off.
						dialogBox.font.fixedDigits=false;
					}
				}else if(dialogBox.pageIndex!=dialogBox.pageCount)
				{
					dialogBox.scroll(2);
				}else
				{
					dialogBox.pageIndex=0;
					if(returnState!=0)
					{
						state=returnState;
						dialogBox.font.fixedDigits=false;
					}else
					{
						showMainMenu=true;
						dialogBox.font.fixedDigits=false;
					}
				}
				keyPending=0;
				repaintNow();
			}
		}else if(state==23)
		{
			if(keyPending!=0)
			{
				if(keyUp1!=0)
				{
					pauseMenu.selectPrevious();redrawMessage=true;
				}else if(keyDown1!=0)
				{
					pauseMenu.selectNext();redrawMessage=true;
				}else if(keyOk1==0&&keyOk2==0)
				{
					if(keyBack1!=0)
					{
						dialogBox.font.fixedDigits=false;
						if(!confirmRetire)
						{
							state=12;
						}else
						{
							state=23;
						}
						confirmRetire=false;
					}
				}else
				{
					byte selectedIndex=pauseMenu.selectedIndex;
					if(selectedIndex==0)
					{
						// Resuming starts a new stretch of lap time from now, so the paused time
						// is not counted.
						raceStart=System.currentTimeMillis();
						state=12;
					}else if(selectedIndex==1)
					{
						setMenu(3);
						state=21;
						returnState=23;
					}else if(selectedIndex==2)
					{
						returnState=23;
						showMessage(helpTexts[0],texts[30]);
						repaintNow();
					}else if(selectedIndex==3)
					{
						// Retiring asks first; the second OK drops the track objects and returns
						// to the main menu without results.
						if(!confirmRetire)
						{
							confirmRetire=true;
							messageBox.setText("\\c"+texts[87]+"\n"+texts[75]);
						}else
						{
							clearObjects();
							confirmRetire=false;
							showMainMenu=true;
							dialogBox.font.fixedDigits=false;
						}
					}
				}
				keyPending=0;
			}
		}else if(state==18)
		{
			// Shop items by index: 0 race with six cars, 1 upgrades, 2 race alone, 3 help, 4
			// options, 5 main menu; index 0 is read again after the race and in updateHit.
			if(keyPending!=0)
			{
				if(keyUp1!=0||keyLeft!=0)
				{
					shopMenu.selectPrevious();redrawMessage=true;
				}else if(keyDown1!=0||keyRight!=0)
				{
					shopMenu.selectNext();redrawMessage=true;
				}else if(keyOk1==0&&keyOk2==0)
				{
					if(keyBack1!=0)
					{
						showMainMenu=true;
						repaintNow();
					}
				}else
				{
					byte selectedIndex=shopMenu.selectedIndex;
					if(selectedIndex==0)
					{
						carCount=6;
						infoBox.pageIndex=0;
						openTrackScreen();
					}else if(selectedIndex==1)
					{
						// The carousel opens on its last item, the one that leaves the upgrade
						// screen.
						trackPanel.selected=(byte)(trackPanel.itemCount-1);
						updateHud();
						state=17;
						repaintNow();
					}else if(selectedIndex==2)
					{
						carCount=1;
						openTrackScreen();
					}else if(selectedIndex==3)
					{
						returnState=18;
						showMessage(helpTexts[0],texts[30]);
						repaintNow();
					}else if(selectedIndex==4)
					{
						setMenu(3);
						state=21;
						returnState=18;
						repaintNow();
					}else if(selectedIndex==5)
					{
						showMainMenu=true;
						repaintNow();
					}
				}
				keyPending=0;
			}
		}else if(state==17)
		{
			if(keyPending!=0)
			{
				// Upgrade screen: left and right move the carousel, up and down call onEnter and
				// onExit, OK buys the shown upgrade or leaves on the last item.
				if(keyLeft!=0)
				{
					trackPanel.scrollPrevious();updateHud();textScroll=screenWidth-16;
				}else if(keyRight!=0)
				{
					trackPanel.scrollNext();updateHud();textScroll=screenWidth-16;
				}else if(keyUp1!=0)
				{
					trackPanel.onEnter();
				}else if(keyDown1!=0)
				{
					trackPanel.onExit();
				}else if(keyOk1==0&&keyOk2==0)
				{
					if(keyBack1!=0)
					{
						// Leaving saves the player; the value firstLockedTrack returns is not kept
						// here.
						firstLockedTrack();
						app.save();
						state=18;
					}
				}else if(trackPanel.selected==trackPanel.itemCount-1)
				{
					firstLockedTrack();
					app.save();
					state=18;
				}else
				{
					// After a purchase the computer cars copy the player's first three levels.
					upgradeEngine();
					syncGears();
				}
				keyPending=0;
			}
		}else if(state==13)
		{
			if(keyPending!=0)
			{
				// Results: OK stores the place, checks whether every track is won, pays out what
				// countWinnings has left and moves on.
				if(keyOk1!=0||keyOk2!=0)
				{
					// Per track, trackPlaces holds -1 for locked, 0 for unlocked but never
					// placed, and otherwise the best finishing place counted from 1. A lower value
					// is a better place, so it is only overwritten when unset or beaten.
					if(trackPlaces[playerIndex][selectedTrack]<=0||trackPlaces[playerIndex][selectedTrack]>(byte)(playerPlace+1))
					{
						trackPlaces[playerIndex][selectedTrack]=(byte)(playerPlace+1);
					}
					// unlocked ends at 2 only when every track has place 1, at 1 when every track
					// has a place from 1 to 3 but not all 1, and at 0 otherwise; e.g. eleven wins
					// and one second place give 1.
					int unlocked=2;
					for(int i=0;i<12;i++)
					{
						if(trackPlaces[playerIndex][i]!=1)
						{
							unlocked=1;
						}
					}
					if(unlocked==1)
					{
						for(int i=0;i<12;i++)
						{
							byte place=trackPlaces[playerIndex][i];
							if(place<1||place>3)
							{
								unlocked=0;
							}
						}
					}
					if(unlocked==2)
					{
						state=26;
						setTextPosition(texts[82],1);
					}else if(unlocked==1)
					{
						state=25;
						setTextPosition(texts[83],0);
					}
					// Adds whatever countWinnings has not yet counted, so confirming early still pays
					// the full prize and bonus.
					money[playerIndex]+=pendingPrize;
					money[playerIndex]+=pendingReward;
					// The track screen next opens on the first locked track.
					levelProgress[playerIndex]=(byte)firstLockedTrack();
					app.save();
					clearObjects();
					// A full set leads to ending screen 26 or 25; otherwise the upgrade screen
					// opens on its exit item.
					if(unlocked>0)
					{
						playSound(1);
					}else
					{
						state=17;
						trackPanel.selected=(byte)(trackPanel.itemCount-1);
						updateHud();
					}
				}
				keyPending=0;
			}
		}else if(state==22)
		{
			if(keyPending!=0)
			{
				if(keyOk1!=0||keyOk2!=0)
				{
					clearObjects();
					state=18;
				}
				keyPending=0;
			}
		}else if(state==15)
		{
			// Name entry: up and down cycle the letter with wraparound, left moves the cursor
			// back, and right or FIRE on the first two letters moves it on.
			if(keyPending!=0)
			{
				if(keyUp1!=0)
				{
					// Adding 25 steps back without going negative: from A (0), up gives Z (25).
					nameLetters[nameCursor]=(nameLetters[nameCursor]+(letters.length-1))%letters.length;
					keyPending=0;
				}else if(keyDown1!=0)
				{
					nameLetters[nameCursor]=(nameLetters[nameCursor]+1)%letters.length;
					keyPending=0;
				}else if(keyLeft!=0)
				{
					// Adding 2 modulo 3 is one step back, e.g. from 0 to 2.
					nameCursor=(byte)((nameCursor+2)%3);
					keyPending=0;
				}else if(keyRight==0&&(keyOk1==0||nameCursor==2))
				{
					// The second OK code saves from any letter, FIRE only from the last letter.
					if(keyOk2!=0||keyOk1!=0&&nameCursor==2)
					{
						String newPlayerName="";
						for(byte i=0;i<3;i++)
							newPlayerName+=letters[nameLetters[i]];
						playerNames[playerIndex]=newPlayerName;
						// A new name starts the slot from scratch: no money, first track, every
						// track locked and a reset car, saved at once.
						resetProgress();
						syncGears();
						app.save();
						state=18;
						keyPending=0;
						setMenu(1);
						return;
					}
					if(keyBack1!=0)
					{
						showMainMenu=true;
						keyPending=0;
					}
				}else
				{
					nameCursor=(byte)((nameCursor+1)%3);
					keyPending=0;
				}
			}
		}else if(state==16)
		{
			// Slot menu: which main menu item opened it is read back from mainMenu.selectedIndex,
			// 0 for a new game and 1 for loading.
			if(keyPending!=0)
			{
				if(keyOk1==0&&keyOk2==0)
				{
					if(keyUp1!=0)
					{
						playerIndex=playerMenu.selectPrevious();
					}else if(keyDown1!=0)
					{
						playerIndex=playerMenu.selectNext();
					}else if(keyBack1!=0)
					{
						if(confirmDelete)
						{
							confirmDelete=false;
						}else
						{
							showMainMenu=true;
						}
					}
				}else if(mainMenu.selectedIndex==0)
				{
					// A new game over a named slot needs a second OK; an empty slot, named
					// texts[0], goes straight to name entry.
					if(!playerNames[playerIndex].equals(texts[0]))
					{
						if(!confirmDelete)
						{
							confirmDelete=true;
							messageBox.setText("\\c"+texts[76]+" "+playerNames[playerIndex]+"\n"+texts[75]);
						}else
						{
							confirmDelete=false;
							state=15;
						}
					}else
					{
						confirmDelete=false;
						state=15;
					}
				}else if(mainMenu.selectedIndex==1)
				{
					// Loading an empty slot turns into a new game.
					if(playerNames[playerIndex].equals(texts[0]))
					{
						mainMenu.selectedIndex=0;
						state=15;
					}else
					{
						app.load(playerIndex);
						syncGears();
						state=18;
						setMenu(1);
					}
				}
				keyPending=0;
				repaintNow();
			}
		}else if(state==26||state==25)
		{
			// Ending screens: after the last page the progress is wiped and saved and the main
			// menu returns.
			if(keyPending!=0&&(keyOk1!=0||keyOk2!=0))
			{
				if(infoBox.pageIndex!=infoBox.pageCount)
				{
					infoBox.scroll(2);
				}else
				{
					resetProgress();
					syncGears();
					mainMenu.selectedIndex=0;
					app.save();
					showMainMenu=true;
				}
			}
			// Cleared even without OK, so other keys are dropped on these screens.
			keyPending=0;
		}
	}
	/**
	 * Returns 10 to the power n+1, one decade above any n-digit number: a 3-digit amount such as
	 * 250 gets 10000. countWinnings then divides it by ten until it fits.
	 */
	public int powerOfTen(int n)
	{
		int i=10;
		for(int j=0;j<n;j++)
		{
			i*=10;
		}
		return i;
	}
	public void showLoadMenu(int p)
	{
		// p is the main menu item that leads here; fillSlotMenu uses its text as the title.
		state=16;
		setTextPosition(texts[78],0);
		showMainMenu=false;
		fillSlotMenu(p);
		repaintNow();
	}
	public void showMessage(String text1,String text2)
	{
		// text1 fills the paged dialog and text2 is its heading; the digit setting stays on until
		// handleInput leaves state 24.
		state=24;
		dialogBox.font.fixedDigits=true;
		dialogBox.setText(text1);
		subtitle=text2;
		showMainMenu=false;
		repaintNow();
	}
	public void openTrackScreen()
	{
		// Opens on the track in levelProgress and loads its grid and minimap before the first
		// draw.
		selectedTrack=levelProgress[playerIndex];
		setTrackSizes(selectedTrack);
		racePhase=30;
		state=14;
		statsText="";
		statsText+=texts[5]+" "+formatBest(selectedTrack,0)+" "+bestHolder(selectedTrack,0)+"     ";
		statsText+=texts[6]+" "+formatBest(selectedTrack,1)+" "+bestHolder(selectedTrack,1);
		redrawMessage=true;
		repaintNow();
	}
	public void resetProgress()
	{
		// Locks every track (-1) and zeroes money for the current slot; cars[0].reset handles the
		// car.
		cars[0].reset();
		money[playerIndex]=0;
		levelProgress[playerIndex]=0;
		for(int i=0;i<12;i++)
		{
			trackPlaces[playerIndex][i]=-1;
		}
	}
	public void clearObjects()
	{
		// Drops the track objects and their sprites so System.gc can free them; the counts stay as
		// they are until readLevelData resets them.
		for(int i=0;i<zoneCount;i++) zones[i]=null;
		for(int i=0;i<decorCount;i++) decors[i]=null;
		objectSprites=null;
		decorSprites=null;
		System.gc();
	}
	public int firstLockedTrack()
	{
		// Returns the lowest track still at -1; with none locked it returns 11, the same as when
		// only the last track is locked.
		for(int i=0;i<12;i++)
			if(trackPlaces[playerIndex][i]==-1) return i;
		return 11;
	}
	public void hideNotify()
	{
		// The platform calls this when the canvas is hidden; pausing goes through the application.
		app.pauseApp();
	}
	public void showNotify()
	{
		app.startApp();
	}
	public void run()
	{
		// One pass per tick until stopped: input first, then the logic of the current state, then
		// a synchronous repaint.
		try
		{
			while(!stopped)
			{
				// Sleeping 50 ms a frame gives the phone's pace of about 15 to 20 frames a second,
				// with input, logic and the synchronous repaint on top.
				sleepFor(50);
				handleInput();
				// While the main menu shows, only input and drawing run; state logic and animFrame
				// wait.
				if(showMainMenu)
				{
					repaintNow();
					continue;
				}
				animFrame++;
				if(animFrame==6) animFrame=0;
				// Logo is shown for 2.2 s, then the splash is read next from images.dat; the reads
				// follow the file's order, so these screens must stay in this sequence.
				if(state==10)
				{
					repaintNow();
					playSound(0);
					sleepFor(2200);
					try
					{
						logoImage=null;
						System.gc();
						splashImage=reader.readImage();
					}catch(Exception xcp)
					{}
					state=27;
				}else if(state==27)
				{
					repaintNow();
					splashImage=null;
					System.gc();
					sleepFor(2200);
					try
					{
						introImage=reader.readImage();
					}catch(Exception xcp)
					{}
					state=11;
				}else if(state==11)
				{
					// The first intro tick loads every image and builds the menus; the main menu
					// opens at tick 90.
					if(menuTicks==0)
					{
						repaintNow();
						introImage=null;
						System.gc();
						loadImages();
						loadTrackImages();
					}else if(menuTicks==90)
					{
						setMenu(0);
						// Keys pressed during the intro are discarded.
						lastKeyCode=-99;
						keyPending=0;
						showMainMenu=true;
					}
					menuTicks++;
				}else if(state==17)
				{
					trackPanel.animate();
					repaintNow();
				}else if(state==16)
				{
					repaintNow();
				}else if(state==14)
				{
					repaintNow();
				}else if(state==15)
				{
					repaintNow();
				}else if(state==18)
				{
					repaintNow();
				}else if(state==21)
				{
					repaintNow();
				}else if(state==23)
				{
					repaintNow();
				}else if(state==13)
				{
					// Counts the winnings one step per tick until both amounts are 0.
					if(pendingPrize>0||pendingReward>0) countWinnings();
					repaintNow();
				}else if(state==22)
				{
					repaintNow();
				}else if(state==12)
				{
					// Weather particles move in every phase, the countdown included.
					updateParticles();
					// racePhase 30 sets up the grid, 39 holds six ticks, 31 counts down and 35
					// races.
					if(racePhase!=35)
					{
						stateTicks++;
						if(racePhase==30)
						{
							// Grid setup: one tick with false for each car, then sprites, place
							// and camera, then the six-tick hold.
							for(int i=carCount-1;i>=0;i--) cars[i].tick(false);
							syncSprites();
							playersLeft=computePlace();
							startCountdown=0;
							updateCamera();
							countdownLabel=countdownLabels[0];
							racePhase=39;
							stateTicks=0;
						}else if(racePhase==39)
						{
							if(stateTicks>5)
							{
								racePhase=31;
								stateTicks=0;
								startCountdown=0;
							}
						}else if(racePhase==31)
						{
							// Every six ticks (stateTicks above 5) the label moves on and sounds
							// 8, 9, 10 and 11 play in turn; once the fourth label is up the race
							// starts at once.
							if(stateTicks>5)
							{
								stateTicks=0;
								startCountdown++;
								countdownLabel=countdownLabels[startCountdown];
								playSound(8+startCountdown-1);
							}
							if(startCountdown==4)
							{
								racePhase=35;
								stateTicks=0;
								lastKeyCode=-99;
								keyPending=0;
								elapsedTime=0;
							}
						}
						repaintNow();
					}else
					{
						// elapsedTime restarted at 0, so on the fourth race tick startCountdown
						// becomes -1, which stops paint drawing the countdown panel and brings up
						// the race HUD.
						if(elapsedTime==3L) startCountdown=-1;
						elapsedTime++;
						raceTicks++;
						// Order matters: cars move, collisions push them apart, and only then are
						// sprites, place and camera taken from the final positions.
						for(int i=carCount-1;i>=0;i--) cars[i].tick(true);
						checkCollisions();
						syncSprites();
						updateCarSprites();
						playersLeft=computePlace();
						updateCamera();
						cars[0].resetPauseTimer();
						repaintNow();
					}
				}else if(state==26||state==25)
				{
					repaintNow();
				}
			}
		}catch(Exception xp)
		{xp.printStackTrace();}
	}
	public void setMenu(int i)
	{
		// 0 main, 1 shop, 2 pause, 3 options; only the shop resets its selection, and options must
		// be rebuilt after each toggle to show it.
		if(i==0)
		{
			mainMenu.setItems(texts[13],texts(mainMenuKeys));
		}else if(i==1)
		{
			shopMenu.setItems(texts[14],texts(trackMenuKeys));
			shopMenu.selectedIndex=0;
			shopMenu.firstVisible=0;
		}else if(i==2)
		{
			pauseMenu.setItems(texts[62],texts(tuneMenuKeys));
		}else if(i==3)
		{
			// texts() returns a new array, so appending the labels leaves the texts array itself
			// unchanged.
			String[] optTxt=texts(garageMenuKeys);
			String reverse=texts[24];
			String music=texts[23];
			if(reverseSteering) reverse=texts[25];
			if(musicOn) music=texts[22];
			optTxt[0]+=" "+reverse;
			optTxt[1]+=" "+music;
			optionsMenu.setItems(texts[41],optTxt);
		}
	}
	/*
	 * 
	 * Turns the player's car towards one of the 16 directions.
	 * 
	 */
	public void steerCar(int targetAngle)
	{
		byte carAngle=cars[0].heading;
		// When the car points straight away from the target, 8 of 16 steps off, it does not turn;
		// it clears drifting and calls resetDragTimer.
		if(carAngle==(targetAngle+8)%16)
		{
			cars[0].drifting=false;
			cars[0].resetDragTimer();
		}else if(carAngle==targetAngle)
		{
			if(keyPending!=0)
			{
				cars[0].drifting=true;
				cars[0].accelerate();
			}else
			{
				cars[0].drifting=true;
				lastKeyCode=-99;
				keyPending=0;
			}
		}else
		{
			// Adding 16 keeps the difference non-negative; below 8 steers right, above 8 left.
			// Example: car 2 with target 12 gives 10, so startTurnLeft.
			int offset=(targetAngle-carAngle+16)%16;
			if(offset<8)
			{
				cars[0].startTurnRight();
			}else
			{
				cars[0].startTurnLeft();
			}
		}
	}
	/*
	 * 
	 * Counts the race winnings into the player's money, one decimal digit at a time.
	 * 
	 */
	public void countWinnings()
	{
		// Example: pendingPrize 250 starts with scoreStep 10000. The step drops to 1000, then 100,
		// pays 100 twice (250, 150, 50), drops to 10 and pays five times. Each call makes one
		// move, so the count-up runs over many frames. At exactly 0 the step is reset above
		// pendingReward, which is then counted the same way.
		if(scoreStep>pendingPrize&&pendingPrize>0)
		{
			scoreStep=scoreStep/10;
		}else if(pendingPrize>0)
		{
			pendingPrize-=scoreStep;
			money[playerIndex]+=scoreStep;
			if(pendingPrize==0)
				scoreStep=powerOfTen(new String(""+pendingReward).length());
		}else if(scoreStep>pendingReward)
		{
			scoreStep=scoreStep/10;
		}else if(pendingReward>0)
		{
			pendingReward-=scoreStep;
			money[playerIndex]+=scoreStep;
		}
	}
	public void upgradeEngine()
	{
		// Buys the next level of the kind shown in the carousel when a next price exists and money
		// covers it, then updates tuning and the panel and plays sound 6; e.g. kind 0 at level 0
		// with 900 money pays 700, leaves 200 and sets tuning to 830.
		if(trackPanel.selected==4)
		{
			if(cars[0].gearLevels[trackPanel.selected]<3&&gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]+1]<=money[playerIndex]&&money[playerIndex]>0)
			{
				cars[0].gearLevels[trackPanel.selected]++;
				// The price is read after the increment, so it is the cost of the level just
				// bought.
				money[playerIndex]-=gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]];
				cars[0].tuning[trackPanel.selected]=gearValues[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]];
				updateHud();
				playSound(6);
			}
		}else if(cars[0].gearLevels[trackPanel.selected]+1<gearPrices[trackPanel.selected].length&&gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]+1]<=money[playerIndex]&&money[playerIndex]>0)
		{
			cars[0].gearLevels[trackPanel.selected]++;
			money[playerIndex]-=gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]];
			cars[0].tuning[trackPanel.selected]=gearValues[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]];
			updateHud();
			playSound(6);
		}
	}
	public void syncSprites()
	{
		// Sprites are 24 pixels square, so subtracting 12 centres each one on its car's tile
		// position.
		for(byte i=0;i<carCount;i++)
		{
			carSprites[i].setPosition(cars[i].tileX-12,cars[i].tileY-12);
			carSprites[i].frameIndex=cars[i].drawnHeading;
		}
	}
	public String[] texts(int[] keys)
	{
		// Maps each key to its text; the array is new but holds the same String objects, which the
		// == tests in handleInput rely on.
		int size=keys.length;
		String[] arr=new String[size];
		for(byte i=0;i<size;i++)
		{
			arr[i]=texts[keys[i]];
		}
		return arr;
	}
	public void fillSlotMenu(int x)
	{
		// Three numbered slot names followed by three empty entries.
		String title=this.texts[this.mainMenuKeys[x]];
		String[] slotNames=new String[6];
		for(byte i=0;i<3;i++)
		{
			slotNames[i]=""+(i+1)+". "+this.playerNames[i];
			slotNames[i+3]="";
		}
		this.playerMenu.setItems(title,slotNames);
	}
	public void updateHud()
	{
		// Fills the upgrade carousel: title, next price or texts[11] when maxed, level count out
		// of total, money, next track price and whether the player is short of money.
		String text=texts[3];
		String text1=""+money[playerIndex];
		int count=0;
		int total=0;
		boolean empty=false;
		String mainTitle;
		String subtitle;
		if(trackPanel.selected==trackPanel.itemCount-1)
		{
			mainTitle=texts[15];
			subtitle=texts[11];
		}else
		{
			// Kind 4 counts its current level out of length-1, the others count level+1 out of
			// length; e.g. kind 0 at level 1 shows cost 5000 and 2 of 4.
			if(trackPanel.selected==4)
			{
				if(cars[0].gearLevels[trackPanel.selected]<gearPrices[trackPanel.selected].length-1)
				{
					int cost=gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]+1];
					subtitle=""+cost;
					count=cars[0].gearLevels[trackPanel.selected];
					total=gearPrices[trackPanel.selected].length-1;
					if(money[playerIndex]<cost) empty=true;
				}else
				{
					subtitle=texts[11];
					total=gearPrices[trackPanel.selected].length-1;
					count=total;
				}
			}else
			{
				if(cars[0].gearLevels[trackPanel.selected]+1<gearPrices[trackPanel.selected].length)
				{
					int cost=gearPrices[trackPanel.selected][cars[0].gearLevels[trackPanel.selected]+1];
					subtitle=""+cost;
					count=cars[0].gearLevels[trackPanel.selected]+1;
					total=gearPrices[trackPanel.selected].length;
					if(money[playerIndex]<cost) empty=true;
				}else
				{
					subtitle=texts[11];
					total=gearPrices[trackPanel.selected].length;
					count=total;
				}
			}
			mainTitle=texts[upgradeLabelKeys[trackPanel.selected]];
		}
		// Next track price; with nothing locked firstLockedTrack gives 11, and if that track is
		// unlocked but unplaced texts[11] is shown instead.
		int nextTrack=firstLockedTrack();
		String nextPrice=""+trackPrices[nextTrack];
		if(trackPlaces[playerIndex][nextTrack]==0)
		{
			if(nextTrack==11)
			{
				nextPrice=texts[11];
			}else
			{
				nextTrack++;
				nextPrice=""+trackPrices[nextTrack];
			}
		}
		trackPanel.setContent(mainTitle,subtitle,text,text1,count,total,nextPrice,empty);
	}
	public void loadImages()
	{
		// Reads the rest of images.dat in the file's order, so no read may be added, dropped or
		// moved; the menus, carousel and text panels are built afterwards because they need the
		// fonts and these images.
		try
		{
			splashImage=null;
			System.gc();
			systemFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			tileImages=reader.readImages();
			// Blank 42 by 40 image that buildMinimap draws into.
			minimap=Image.createImage(42,40);
			sparkImage=reader.readImage();
			dotImage=Image.createImage(1,1);
			pickupB=reader.readImage();
			pickupA=reader.readImage();
			pickupC=reader.readImage();
			pickupD=reader.readImage();
			houseImage=reader.readImage();
			slotImage=reader.readImage();
			slotImageMid=reader.readImage();
			slotImageEnd=reader.readImage();
			flashIcon=reader.readImage();
			iconLeft=reader.readImage();
			iconTop=reader.readImage();
			obstacleImages=new Image[5];
			obstacleImages[0]=reader.readImage();
			obstacleImages[1]=reader.readImage();
			obstacleImages[2]=reader.readImage();
			obstacleImages[3]=reader.readImage();
			obstacleImages[4]=reader.readImage();
			carouselImages=new Image[5];
			carouselImages[0]=reader.readImage();
			carouselImages[1]=reader.readImage();
			carouselImages[2]=reader.readImage();
			carouselImages[3]=reader.readImage();
			carouselImages[4]=reader.readImage();
			Image[] smokeImages=new Image[2];
			smokeImages[0]=reader.readImage();
			smokeImages[1]=reader.readImage();
			smokeSprites=new AnimatedSprite[6];
			// One smoke sprite per car slot, six in all.
			for(int i=0;i<6;i++) smokeSprites[i]=new AnimatedSprite(smokeImages,8,8,false);
			carImage=reader.readImage();
			shadowWidth=22;
			shadowHeight=2;
			carWidth=carImage.getWidth();
			carHeight=carImage.getHeight();
			carSpriteWidth=22;
			carSpriteHeight=38;
			// images.dat is finished here; the reader field is reused later for the track files.
			reader.close();
			reader=null;
			System.gc();
			mainMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[0]);
			shopMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[2]);
			playerMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[3]);
			optionsMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[2]);
			pauseMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[2]);
			nextMenu=new OptionPicker(screenWidth,screenHeight,bigFont,colors[2]);
			trackPanel=new ImageCarousel(carouselImages,screenWidth,screenHeight,bigFont);
			ImageCarousel.bottomLeft=texts[84];
			messageBox=new TextPanel("",null,75,50,bigFont);
			infoBox=new TextPanel("",null,62,slotImage.getHeight()-8,bigFont);
			dialogBox=new TextPanel(helpTexts[0],null,screenWidth-6,screenHeight-(lineHeight<<1)-10,bigFont);
			subtitle=texts[92];
		}catch(Exception xcp)
		{xcp.printStackTrace();}
	}
	/*
	 * 
	 * Loads the car frames and builds the rotated decor and direction images.
	 * 
	 */
	public void loadTrackImages()
	{
		try
		{
			// Car frames arrive as encoded image bytes: four for the player and four shared by
			// every computer car.
			ResourceReader lc=ResourceReader.open("/imagesrot.dat");
			carSprites=new AnimatedSprite[carCount];
			byte[][] playerData=new byte[4][];
			byte[][] rivalData=new byte[4][];
			for(int i=0;i<4;i++) playerData[i]=lc.readByteArray();
			for(int i=0;i<4;i++) rivalData[i]=lc.readByteArray();
			Image[] playerFrames=new Image[4];
			Image[] rivalFrames=new Image[4];
			for(int i=0;i<4;i++)
			{
				playerFrames[i]=Image.createImage(playerData[i],0,playerData[i].length);
				rivalFrames[i]=Image.createImage(rivalData[i],0,rivalData[i].length);
			}
			carSprites[0]=new AnimatedSprite(playerFrames,24,24,true);
			for(int i=1;i<carCount;i++)
			{
				carSprites[i]=new AnimatedSprite(rivalFrames,24,24,true);
			}
			decorImages=new Image[4];
			decorImages[0]=lc.readImage();
			// Each decor image is the previous one turned 90 degrees, with width and height
			// swapped, giving rotations 0 to 3.
			for(int i=1;i<4;i++)
			{
				decorImages[i]=DirectUtils.createImage(decorImages[i-1].getHeight(),decorImages[i-1].getWidth(),0);
				DirectUtils.getDirectGraphics(decorImages[i].getGraphics()).drawImage(decorImages[i-1],0,0,0,90);
			}
			// Two arrows are read into slots 0 and 1; the loops fill 2, 4 and 6 from slot 0 and 3,
			// 5 and 7 from slot 1, each a further 90 degree turn, giving the eight indices of
			// pathDirs.
			dirImages=new Image[8];
			dirImages[0]=lc.readImage();
			dirImages[1]=lc.readImage();
			for(int i=1;i<4;i++)
			{
				dirImages[i<<1]=DirectUtils.createImage(dirImages[i-1<<1].getHeight(),
					dirImages[i-1<<1].getWidth(),0);
				DirectUtils.getDirectGraphics(dirImages[i<<1].getGraphics()).drawImage(dirImages[i-1<<1],0,0,0,90);
			}
			for(int i=1;i<4;i++)
			{
				dirImages[(i<<1)+1]=DirectUtils.createImage(dirImages[(i-1<<1)+1].getHeight(),
					dirImages[(i-1<<1)+1].getWidth(),0);
				DirectUtils.getDirectGraphics(dirImages[(i<<1)+1].getGraphics()).drawImage(dirImages[(i-1<<1)+1],0,0,0,90);
			}
			lc.close();
			lc=null;
			System.gc();
		}catch(Exception xcp)
		{xcp.printStackTrace();}
	}
	private void drawPanel(Graphics tempGraphics,int height,int type)
	{
		// height -999 draws the countdown box at the top right; otherwise type 0 is the centred
		// result panel with a page arrow, type 1 a wide panel, and type 2 only the info text
		// centred at y=height.
		if(height==-999)
		{
			int extra=2;
			tempGraphics.setColor(8618883);
			tempGraphics.fillRect(screenWidth-slotImage.getWidth()-23+extra,extra,slotImage.getWidth()+19,slotImage.getHeight()+2);
			tempGraphics.setColor(0);
			tempGraphics.fillRect(screenWidth-slotImage.getWidth()-22+extra,extra+1,16,slotImage.getHeight());
			tempGraphics.drawImage(slotImage,screenWidth-extra-slotImage.getWidth()-1,extra+1,Graphics.TOP | Graphics.LEFT);
			smallFont.drawString(tempGraphics,countdownLabel,screenWidth-extra-slotImage.getWidth()-11,(extra+slotImage.getHeight()>>1)-2,Graphics.TOP | Graphics.HCENTER);
		}else if(type==0)
		{
			int extra=8;
			tempGraphics.setColor(12408833);
			tempGraphics.fillRect(extra+8+3,(screenHeight-slotImage.getHeight()>>1)+1+height+3,screenWidth-(extra<<1)-8,
				slotImage.getHeight()+1);
			tempGraphics.fillRect(extra+8+2,(screenHeight+slotImage.getHeight()>>1)+3+height,3,1);
			tempGraphics.fillRect(extra+8+1,(screenHeight+slotImage.getHeight()>>1)+2+height,3,1);
			tempGraphics.setColor(16777215);
			tempGraphics.fillRect(extra-1,(screenHeight-slotImage.getHeight()>>1)+height,screenWidth-(extra<<1)+1,1);
			tempGraphics.fillRect(extra-1,(screenHeight-slotImage.getHeight()>>1)+height,1,slotImage.getHeight()-7);
			tempGraphics.setColor(8618883);
			tempGraphics.fillRect(extra+8,(screenHeight-slotImage.getHeight()>>1)+1+height,screenWidth-(extra<<1)-8,
				slotImage.getHeight()+1);
			tempGraphics.drawLine(extra-1,(screenHeight+slotImage.getHeight()>>1)-8+height,extra+7,(screenHeight+slotImage.getHeight()>>1)+height);
			tempGraphics.drawImage(slotImage,screenWidth-extra-slotImage.getWidth()-1,(screenHeight-slotImage.getHeight()>>1)+height+1,Graphics.TOP | Graphics.LEFT);
			tempGraphics.setColor(3863647);
			for(int i=8;i>0;i--) tempGraphics.fillRect(extra+(8-i),(screenHeight-slotImage.getHeight()>>1)+1+height,1,slotImage.getHeight()-i);
			tempGraphics.fillRect(extra+8,(screenHeight-slotImage.getHeight()>>1)+1+height,screenWidth-(extra<<1)-10-slotImage.getWidth(),
				slotImage.getHeight());
			infoBox.paint(tempGraphics,extra+9,(screenHeight-slotImage.getHeight()>>1)+height+5);
			// The arrow shows while infoBox has pages left.
			if(infoBox.pageIndex<infoBox.pageCount) tempGraphics.drawImage(dirImages[4],extra+5+infoBox.width,(screenHeight>>1)+height+12,Graphics.TOP | Graphics.LEFT);
		}else if(type==1)
		{
			int extra=2;
			tempGraphics.setColor(8618883);
			tempGraphics.fillRect(extra,(screenHeight-slotImageEnd.getHeight()>>1)+height,screenWidth-(extra<<1),slotImageEnd.getHeight()+2);
			tempGraphics.drawImage(slotImageEnd,extra+1,(screenHeight-slotImageEnd.getHeight()>>1)+height+1,Graphics.TOP | Graphics.LEFT);
			tempGraphics.setColor(3863647);
			tempGraphics.fillRect(extra+2+slotImageEnd.getWidth(),(screenHeight-slotImageEnd.getHeight()>>1)+1+height,
				screenWidth-(extra<<1)-3-slotImageEnd.getWidth(),slotImageEnd.getHeight());
			infoBox.paint(tempGraphics,extra+5+slotImageEnd.getWidth(),(screenHeight-slotImageEnd.getHeight()>>1)+height+5);
		}else if(type==2)
		{
			infoBox.paint(tempGraphics,screenWidth-infoBox.width>>1,height);
		}
	}
	/*
	 * 
	 * Sets the info panel text and the panel width for the given layout.
	 * 
	 */
	public void setTextPosition(String text,int width)
	{
		// width 1 picks 81 pixels in state 25 and 90 otherwise; every other value gives 62.
		if(width==1)
		{
			if(state==25)
			{
				infoBox.width=81;
			}else
			{
				infoBox.width=90;
			}
		}else if(width==2)
		{
			infoBox.width=62;
		}else
		{
			infoBox.width=62;
		}
		infoBox.setText(text);
	}
	public void buildMinimap()
	{
		// One pixel per cell of trackCells, two rows per block; cells beyond 42 by 40 fall outside
		// the image.
		Graphics graphics=minimap.getGraphics();
		graphics.setColor(0);
		graphics.fillRect(0,0,minimap.getWidth(),minimap.getHeight());
		for(int x=0;x<trackWidth;x++)
		{
			for(int y=0;y<trackHeight*2;y++)
			{
				int idx=trackCells[y][x]-1;
				// Map value 0 is an empty block, left black.
				if(idx==-1) continue;
				graphics.setColor(minimapColors[minimapIndex[idx]]);
				graphics.fillRect(x,y,1,1);
			}
		}
		System.gc();
	}
	public void loadTrack(int n)
	{
		// Scroll limits are the track's pixel size less the screen, so the camera never shows past
		// the far edge.
		scrollMaxX=trackWidth*cellWidth-screenWidth;
		scrollMaxY=trackHeight*cellHeight-screenHeight;
		buildMinimap();
		// TileMap takes the expanded grid, so this must follow readTrackData.
		tileMap=new TileMap(trackWidth,trackHeight*2,tileImages,trackCells,screenWidth,screenHeight,false);
	}
	public void buildObjectSprites()
	{
		// Needs readLevelData's zones and decors and the pictures from loadImages; it ends by
		// placing the cars.
		objectSprites=new AnimatedSprite[zoneCount];
		decorSprites=new AnimatedSprite[decorCount];
		for(int i=zoneCount-1;i>=0;i--)
		{
			TileZone spriteData=zones[i];
			// Types 50 to 54 and 68 have fixed pictures; 68 is tested before the general case of
			// 55 and up, which indexes obstacleImages by type-55.
			if(spriteData.type==50)
			{
				objectSprites[i]=new AnimatedSprite(pickupA,32,32);
				objectSprites[i].setPosition(spriteData.originX,spriteData.originY);
			}else if(spriteData.type==51)
			{
				objectSprites[i]=new AnimatedSprite(sparkImage,24,24);
				objectSprites[i].setPosition(spriteData.originX,spriteData.originY);
			}else if(spriteData.type==53)
			{
				objectSprites[i]=new AnimatedSprite(pickupB,16,16);
				objectSprites[i].setPosition(spriteData.originX+4,spriteData.originY+4);
			}else if(spriteData.type==52)
			{
				objectSprites[i]=new AnimatedSprite(dotImage,1,1);
				objectSprites[i].setPosition(spriteData.originX,spriteData.originY);
			}else if(spriteData.type==54)
			{
				objectSprites[i]=new AnimatedSprite(pickupC,12,13);
				objectSprites[i].setPosition(spriteData.originX+6,spriteData.originY+6);
			}else if(spriteData.type==68)
			{
				objectSprites[i]=new AnimatedSprite(pickupD,13,20);
				objectSprites[i].setPosition(spriteData.originX+6,spriteData.originY+2);
			}else if(spriteData.type>=55)
			{
				objectSprites[i]=new AnimatedSprite(obstacleImages[spriteData.type-55],16,16);
				objectSprites[i].setPosition(spriteData.originX,spriteData.originY);
			}
		}
		for(int i=decorCount-1;i>=0;i--)
		{
			TileZone spriteData=decors[i];
			// Types 64 and up are the rotated halves added by readLevelData, drawn with
			// decorImages[type-64] and shifted by dropX and dropY; lower decor types use
			// houseImage.
			if(spriteData.type>=64)
			{
				int rotation=spriteData.type-64;
				decorSprites[i]=new AnimatedSprite(decorImages[rotation],decorImages[rotation].getWidth(),decorImages[rotation].getHeight());
				decorSprites[i].setPosition(spriteData.originX+dropX[rotation],spriteData.originY+dropY[rotation]);
				decorSprites[i].visible=true;
			}else
			{
				decorSprites[i]=new AnimatedSprite(houseImage,17,17);
				decorSprites[i].setPosition(spriteData.originX,spriteData.originY);
				decorSprites[i].visible=true;
			}
		}
		placeCars();
	}
	public void payEntryFee()
	{
		for(int i=2;i>=0;i--)
		{
			raceTimes[i]=-1;
		}
		bestRaceTime=-1;
		pendingPrize=0;
		pendingReward=0;
		// The fee is a fixed 1000. Without it, money drops to 0, the car is reset and raceResult
		// becomes 2; otherwise it becomes 1. The -1 times mark laps not yet run.
		int cost=1000;
		if(money[playerIndex]<cost)
		{
			raceResult=2;
			money[playerIndex]=0;
			setTextPosition(texts[80],2);
			cars[0].reset();
		}else
		{
			raceResult=1;
			money[playerIndex]-=cost;
			setTextPosition(texts[79]+" "+cost,2);
		}
		lastKeyCode=-99;
		// Saves at once so the fee or the reset is stored.
		app.save();
	}
	public void keyReleased(int k)
	{
		// Only race keys repeat while held; menus rely on handleInput clearing keyPending.
		if(state==12&&racePhase==35)
		{
			keyPending=0;
		}
	}
	/*
	 * 
	 * Maps device key codes to the game's action codes.
	 * 
	 */
	public void keyPressed(int k)
	{
		// Codes not listed below pass through unchanged as lastKeyCode and match no action in
		// handleInput.
		lastKeyCode=k;
		switch(k)
		{
			// Codes -6 and -21 give 1111, the second OK; -7 gives 9999, back; -1 to -4 give the
			// four directions; -14 gives FIRE.
			case -21:
			{
				lastKeyCode=1111;
				break;
			}
			case -14:
			{
				lastKeyCode=Canvas.FIRE;
				break;
			}
			case -7:
			{
				lastKeyCode=9999;
				break;
			}
			case -6:
			{
				lastKeyCode=1111;
				break;
			}
			case -4:
			{
				lastKeyCode=Canvas.RIGHT;
				break;
			}
			case -3:
			{
				lastKeyCode=Canvas.LEFT;
				break;
			}
			case -2:
			{
				lastKeyCode=Canvas.DOWN;
				break;
			}
			case -1:
			{
				lastKeyCode=Canvas.UP;
				break;
			}
			// Digits 2, 4, 6, 8 and 5 double as directions and FIRE; 0, 1, 3, 7 and 9 get their
			// own codes for direction steering.
			case Canvas.KEY_NUM0:
			{
				lastKeyCode=4800;
				break;
			}
			case Canvas.KEY_NUM1:
			{
				lastKeyCode=111;
				break;
			}
			case Canvas.KEY_NUM2:
			{
				lastKeyCode=Canvas.UP;
				break;
			}
			case Canvas.KEY_NUM3:
			{
				lastKeyCode=333;
				break;
			}
			case Canvas.KEY_NUM4:
			{
				lastKeyCode=Canvas.LEFT;
				break;
			}
			case Canvas.KEY_NUM5:
			{
				lastKeyCode=Canvas.FIRE;
				break;
			}
			case Canvas.KEY_NUM6:
			{
				lastKeyCode=Canvas.RIGHT;
				break;
			}
			case Canvas.KEY_NUM7:
			{
				lastKeyCode=777;
				break;
			}
			case Canvas.KEY_NUM8:
			{
				lastKeyCode=Canvas.DOWN;
				break;
			}
			case Canvas.KEY_NUM9:
			{
				lastKeyCode=999;
				break;
			}
		}
		// Marks a press for handleInput, which reads it on the game thread at its next tick.
		keyPending=1;
	}
	public void paint(Graphics tempGraphics)
	{
		// Draws the screen for showMainMenu or state; an exception is printed so one bad frame
		// does not stop later repaints.
		try
		{
			// While storeReady is false only the memory error text is drawn; every other screen
			// needs it set to true.
			if(!storeReady)
			{
				tempGraphics.setColor(0);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(16777215);
				tempGraphics.setFont(systemFont);
				tempGraphics.drawString("-Error-",centerX-systemFont.stringWidth("-Error-")/2,5,Graphics.LEFT | Graphics.TOP);
				tempGraphics.setFont(systemFont);
				for(int i=0;i<errorLines.length;i++)
				{
					tempGraphics.drawString(errorLines[i],centerX-systemFont.stringWidth(errorLines[i])/2,12*(i+1),Graphics
						.LEFT | Graphics.TOP);
				}
				return;
			}
			if(showMainMenu)
			{
				if(confirmExit)
				{
					// Exit question: drawFrame shows the message handleInput put in messageBox.
					drawFrame(tempGraphics,0,texts[65],texts[50]);
				}else
				{
					drawTopHud(tempGraphics,0);
					mainMenu.paint(tempGraphics);
					drawInfoBar(tempGraphics,mainMenu.values[mainMenu.selectedIndex],3863647,texts[65],"");
				}
			}else if(state==12)
			{
				// Race view: background and tiles, then objects, trails, cars, decor and shadows
				// in world coordinates, then particles, effects and HUD in screen coordinates.
				tempGraphics.setColor(clearColor);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tileMap.paint(tempGraphics,cameraX,cameraY);
				// Until the matching translate below, drawing uses world pixels.
				tempGraphics.translate(-cameraX,-cameraY);
				for(int i=zoneCount-1;i>=0;i--) objectSprites[i].paint(tempGraphics);
				drawTrails(tempGraphics);
				// Cars with the sector flag clear are drawn first, so those with it set appear on
				// top.
				for(int i=carCount-1;i>=0;i--)
				{
					if(!cars[i].sector)
					{
						smokeSprites[i].paint(tempGraphics);
						carSprites[i].paint(tempGraphics);
					}
				}
				for(int i=carCount-1;i>=0;i--)
				{
					if(cars[i].sector)
					{
						smokeSprites[i].paint(tempGraphics);
						carSprites[i].paint(tempGraphics);
					}
				}
				for(int i=decorCount-1;i>=0;i--)
				{
					decorSprites[i].paint(tempGraphics);
				}
				drawShadows(tempGraphics);
				tempGraphics.translate(cameraX,cameraY);
				drawSpeedLines(tempGraphics);
				tempGraphics.setColor(0);
				drawEffects(tempGraphics);
				// The lap shown stays at 3 once the last lap is done.
				int lapCounter=cars[0].lapCount+1;
				if(lapCounter>3) lapCounter=3;
				byte lap=cars[0].lapCount;
				// While lap is above 0 and raceTicks is below 50, the label shows the lap number
				// out of 3 and the time of the lap before.
				if(lap>0&&raceTicks<50)
				{
					String text=""+lapCounter+"/"+3;
					String lapText=text+" "+formatTime(raceTimes[lap-1]);
					tempGraphics.setColor(colors[3]);
					tempGraphics.fillRect(11,2,bigFont.getStringWidth(lapText)+2,fontHeight);
					bigFont.drawString(tempGraphics,lapText,12,2,Graphics.TOP | Graphics.LEFT);
					tempGraphics.drawImage(iconTop,2,2,Graphics.TOP | Graphics.LEFT);
				}
				// During the countdown only the panel and one soft key are drawn over the view.
				if(startCountdown!=-1)
				{
					drawPanel(tempGraphics,-999,0);
					drawBottomBar(tempGraphics,"",texts[86]);
					return;
				}
				if(raceResult==3)
				{
					drawPanel(tempGraphics,0,0);
					if(infoBox.pageIndex<infoBox.pageCount)
					{
						drawBottomBar(tempGraphics,texts[94],"");
						return;
					}
					drawBottomBar(tempGraphics,texts[65],"");
					return;
				}
				tempGraphics.setColor(16776960);
				tempGraphics.fillRect(screenWidth-10,1,9,9);
				// Arrow for the player's current point on its lane's racing line.
				tempGraphics.drawImage(dirImages[pathDirs[cars[0].lane][cars[0].progress%trackPointCount]],screenWidth-8,3,Graphics.TOP | Graphics.LEFT);
				tempGraphics.setColor(0);
				tempGraphics.fillRect(1,screenHeight-11,10,10);
				tempGraphics.drawImage(iconLeft,2,screenHeight-8,Graphics.TOP | Graphics.LEFT);
				tempGraphics.drawImage(iconLeft,6,screenHeight-10,Graphics.TOP | Graphics.LEFT);
				tempGraphics.setColor(colors[3]);
				// Position readout from computePlace over the car count.
				tempGraphics.fillRect(11,screenHeight-10,bigFont.getStringWidth(
					""+playersLeft+"/"+carCount)+2,fontHeight);
				bigFont.drawString(tempGraphics,""+playersLeft+"/"+carCount,12,screenHeight-10,Graphics.TOP | Graphics.LEFT);
				drawSpeedGauge(tempGraphics);
				return;
			}else if(state==18)
			{
				drawTopHud(tempGraphics,2);
				shopMenu.paint(tempGraphics);
				drawInfoBar(tempGraphics,shopMenu.values[shopMenu.selectedIndex],3863647,texts[65],texts[66]);
			}else if(state==23)
			{
				if(!confirmRetire)
				{
					drawTopHud(tempGraphics,2);
					pauseMenu.paint(tempGraphics);
					drawInfoBar(tempGraphics,pauseMenu.values[pauseMenu.selectedIndex],3863647,texts[65],texts[50]);
				}else
				{
					drawFrame(tempGraphics,2,texts[65],texts[50]);
				}
			}else if(state==21)
			{
				drawTopHud(tempGraphics,2);
				optionsMenu.paint(tempGraphics);
				drawInfoBar(tempGraphics,optionsMenu.values[optionsMenu.selectedIndex],3863647,texts[65],texts[42]);
			}else if(state==24)
			{
				drawTopHud(tempGraphics,2);
				bigFont.drawString(tempGraphics,subtitle,screenWidth-bigFont.getStringWidth(subtitle)>>1,2,Graphics.TOP | Graphics.LEFT);
				tempGraphics.setColor(16762950);
				tempGraphics.setClip(0,lineHeight+3,screenWidth,screenHeight);
				tempGraphics.fillRect(0,lineHeight+3,screenWidth,screenHeight);
				dialogBox.paint(tempGraphics,screenWidth-dialogBox.width>>1,lineHeight+7);
				if(dialogBox.pageIndex!=dialogBox.pageCount)
				{
					drawBottomBar(tempGraphics,texts[94],texts[15]);
				}else
				{
					drawBottomBar(tempGraphics,texts[65],texts[15]);
				}
			}else if(state==14)
			{
				// Track screen: header, minimap, browse arrows, status box and prize rows.
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(0);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawLevelHeader(tempGraphics,2);
				tempGraphics.drawImage(minimap,centerX-(minimap.getWidth()>>1),19,Graphics.TOP | Graphics.LEFT);
				int left=10;
				int top=67;
				int half=(screenWidth-(left<<1)>>1)-3;
				int right=left+half+5;
				trackPanel.drawArrow(tempGraphics,left<<1,28+minimap.getHeight()>>1,6,0);
				trackPanel.drawArrow(tempGraphics,screenWidth-(left<<1),28+minimap.getHeight()>>1,6,1);
				tempGraphics.setColor(8618883);
				tempGraphics.fillRect(left,top,screenWidth-(left<<1),45);
				tempGraphics.setColor(16763904);
				tempGraphics.fillRect(left+1,top+1,half,10);
				tempGraphics.fillRect(left+5+half,top+1,half,10);
				tempGraphics.fillRect(right,top+23,half,10);
				tempGraphics.fillRect(right-3,top+1,2,43);
				int cost=trackPrices[selectedTrack];
				int cash=money[playerIndex];
				byte selectedLevel=trackPlaces[playerIndex][selectedTrack];
				bigFont.drawString(tempGraphics,texts[17],left+4,top+2,Graphics.TOP | Graphics.LEFT);
				tempGraphics.setColor(16777215);
				tempGraphics.fillRect(right,top+12,half,10);
				tempGraphics.fillRect(right,top+34,half,10);
				// Locked shows the price, unlocked and unplaced shows texts[21], and a placed
				// track shows the place text texts[68+place-1].
				if(selectedLevel==-1)
				{
					bigFont.drawString(tempGraphics,texts[26],right+2,top+2,Graphics.TOP | Graphics.LEFT);
					bigFont.drawString(tempGraphics,""+cost,right+2,top+13,Graphics.TOP | Graphics.LEFT);
				}else if(selectedLevel==0)
				{
					bigFont.drawString(tempGraphics,texts[26],right+2,top+2,Graphics.TOP | Graphics.LEFT);
					bigFont.drawString(tempGraphics,texts[21],right+2,top+13,Graphics.TOP | Graphics.LEFT);
				}else
				{
					bigFont.drawString(tempGraphics,texts[67],right+2,top+2,Graphics.TOP | Graphics.LEFT);
					bigFont.drawString(tempGraphics,""+texts[68+selectedLevel-1],right+2,top+13,Graphics.TOP | Graphics.LEFT);
				}
				bigFont.drawString(tempGraphics,texts[3],right+2,top+24,Graphics.TOP | Graphics.LEFT);
				if(selectedLevel==-1)
				{
					// an unaffordable price makes the money value blink
					if(cost<=cash||animFrame<4)
					{
						bigFont.drawString(tempGraphics,""+cash,right+2,top+35,Graphics.TOP | Graphics.LEFT);
					}
				}else
				{
					bigFont.drawString(tempGraphics,""+cash,right+2,top+35,Graphics.TOP | Graphics.LEFT);
				}
				int rowY=77;
				tempGraphics.fillRect(left+1,rowY+2,half,10);
				bigFont.drawString(tempGraphics,texts[18],left+4,rowY+3,Graphics.TOP | Graphics.LEFT);
				tempGraphics.fillRect(left+1,rowY+13,half,10);
				bigFont.drawString(tempGraphics,texts[19],left+4,rowY+14,Graphics.TOP | Graphics.LEFT);
				tempGraphics.fillRect(left+1,rowY+24,half,10);
				bigFont.drawString(tempGraphics,texts[20],left+4,rowY+25,Graphics.TOP | Graphics.LEFT);
				bigFont.drawString(tempGraphics,""+trackPrizes[selectedTrack*3+0],centerX-6,rowY+3,Graphics.TOP | Graphics.RIGHT);
				bigFont.drawString(tempGraphics,""+trackPrizes[selectedTrack*3+1],centerX-6,rowY+14,Graphics.TOP | Graphics.RIGHT);
				bigFont.drawString(tempGraphics,""+trackPrizes[selectedTrack*3+2],centerX-6,rowY+25,Graphics.TOP | Graphics.RIGHT);
				String text=statsText;
				// A locked track the player cannot afford puts texts[74] in front of the records.
				if(cost>cash&&selectedLevel==-1) text=texts[74]+"  "+statsText;
				drawInfoBar(tempGraphics,text,3863647,texts[65],texts[50]);
			}else if(state==13)
			{
				// Results: best lap and total with blinking icons for new records, then place,
				// prize, bonus and money as countWinnings moves them.
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(0);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawLevelHeader(tempGraphics,2);
				drawGrid(tempGraphics);
				int leftX=flashIcon.getWidth()+2;
				int topY=20;
				int width=screenWidth-(leftX<<1)+1;
				tempGraphics.setColor(8618883);
				tempGraphics.fillRect(leftX+4,topY-1,width-8,(fontHeight<<1)+7);
				tempGraphics.setColor(16763904);
				tempGraphics.fillRect(leftX+5,topY,width-10,fontHeight+2);
				tempGraphics.setColor(16777215);
				tempGraphics.fillRect(leftX+5,topY+fontHeight+3,width-10,fontHeight+2);
				if(newBestLap&&animFrame<4) tempGraphics.drawImage(flashIcon,screenWidth-leftX-1,topY+1,Graphics.TOP | Graphics.LEFT);
				bigFont.fixedDigits=true;
				bigFont.drawString(tempGraphics,texts[5],17,topY+1,Graphics.TOP | Graphics.LEFT);
				String lapTime=formatTime(raceTimes[bestRaceIndex]);
				int lapX=screenWidth-51-bigFont.getStringWidth(lapTime);
				// texts[77] is what formatTime returns for -1; that text is drawn 34 pixels
				// further right.
				if(lapTime.equals(texts[77])) lapX+=34;
				bigFont.drawString(tempGraphics,lapTime,lapX,topY+1,Graphics.TOP | Graphics.LEFT);
				int totalY=32;
				if(newBestTotal&&animFrame<4) tempGraphics.drawImage(flashIcon,screenWidth-leftX-1,totalY,Graphics.TOP | Graphics.LEFT);
				String totalTime=formatTime(bestRaceTime);
				int totalX=screenWidth-51-bigFont.getStringWidth(totalTime);
				if(totalTime.equals(texts[77])) totalX+=34;
				bigFont.drawString(tempGraphics,texts[9],17,totalY,Graphics.TOP | Graphics.LEFT);
				bigFont.drawString(tempGraphics,totalTime,totalX,totalY,Graphics.TOP | Graphics.LEFT);
				bigFont.fixedDigits=false;
				int prizeY=60;
				tempGraphics.setColor(8618883);
				tempGraphics.fillRect(leftX+4,prizeY-1,width-8,(fontHeight<<2)-1);
				tempGraphics.setColor(16763904);
				tempGraphics.fillRect(leftX+5,prizeY,width-10,(fontHeight<<1)+2);
				bigFont.drawString(tempGraphics,""+(playerPlace+1)+". "+texts[7],17,prizeY,Graphics.TOP | Graphics.LEFT);
				bigFont.drawString(tempGraphics,""+pendingPrize,screenWidth-18,prizeY,Graphics.TOP | Graphics.RIGHT);
				int bonusY=70;
				bigFont.drawString(tempGraphics,texts[8],17,bonusY,Graphics.TOP | Graphics.LEFT);
				bigFont.drawString(tempGraphics,""+pendingReward,screenWidth-18,bonusY,Graphics.TOP | Graphics.RIGHT);
				int cashY=79;
				tempGraphics.setColor(16777215);
				tempGraphics.fillRect(leftX+5,cashY,width-10,fontHeight+2);
				bigFont.drawString(tempGraphics,texts[9],17,cashY+1,Graphics.TOP | Graphics.LEFT);
				bigFont.drawString(tempGraphics,""+money[playerIndex],screenWidth-18,cashY+1,Graphics.TOP | Graphics.RIGHT);
				drawInfoBar(tempGraphics,statsText,3863647,texts[65],"");
			}else if(state==22)
			{
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(0);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				drawInfoBar(tempGraphics,texts[27],3863647,texts[65],"");
			}else if(state==16)
			{
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(16724736);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				if(confirmDelete)
				{
					drawFrame(tempGraphics,0,texts[65],texts[50]);
				}else
				{
					drawTopHud(tempGraphics,2);
					playerMenu.paint(tempGraphics);
					// Money for the slot under the cursor is shown only when loading.
					if(mainMenu.getSelectedText()==texts[mainMenuKeys[1]])
					{
						drawInfoBar(tempGraphics," "+texts[3]+": "+money[playerMenu.selectedIndex],3863647,texts[65],texts[66]);
					}else
					{
						drawInfoBar(tempGraphics,"",3863647,texts[65],texts[66]);
					}
				}
			}else if(state==15)
			{
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setColor(0);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawTopHud(tempGraphics,1);
				drawGrid(tempGraphics);
				tempGraphics.setColor(16777215);
				bigFont.drawString(tempGraphics,texts[2],centerX-bigFont.getStringWidth(texts[2])/2,2,Graphics.TOP | Graphics.LEFT);
				drawPanel(tempGraphics,-20,0);
				// Three letter boxes 20 pixels apart around the centre; the one under nameCursor
				// gets a white box and arrows above and below.
				for(int i=0;i<3;i++)
				{
					int spacing=20;
					int baseX=centerX-spacing*1;
					int rowY=86;
					bigFont.drawString(tempGraphics,arrowLeft,centerX-30,rowY+1,Graphics.TOP | Graphics.LEFT);
					bigFont.drawString(tempGraphics,arrowRight,centerX+28,rowY+1,Graphics.TOP | Graphics.LEFT);
					int boxX=spacing*i-3;
					if(nameCursor==i)
					{
						bigFont.drawString(tempGraphics,arrowUp,spacing*i+baseX-1,rowY-8,Graphics.TOP | Graphics.LEFT);
						tempGraphics.setColor(16777215);
						tempGraphics.fillRect(boxX+baseX,rowY,11,10);
						bigFont.drawString(tempGraphics,arrowDown,spacing*i+baseX-1,rowY+9,Graphics.TOP | Graphics.LEFT);
						tempGraphics.setColor(13421772);
						tempGraphics.drawLine(boxX+baseX,rowY+10,boxX+baseX+10,rowY+10);
					}else
					{
						tempGraphics.setColor(16750848);
						tempGraphics.fillRect(boxX+baseX,rowY,11,10);
						tempGraphics.setColor(16777215);
						tempGraphics.drawRect(boxX+baseX,rowY,10,10);
						tempGraphics.setColor(8618883);
						tempGraphics.drawLine(boxX+baseX,rowY+10,boxX+baseX+10,rowY+10);
					}
					tempGraphics.fillRect(boxX+baseX+10,rowY,1,10);
					bigFont.drawString(tempGraphics,""+letters[nameLetters[i]],spacing*i+baseX+2,rowY+1,Graphics.TOP | Graphics.HCENTER);
				}
				drawInfoBar(tempGraphics,texts[63],3863647,texts[65],texts[66]);
				drawBottomBar(tempGraphics,texts[65],texts[66]);
				return;
			}else if(state==10)
			{
				tempGraphics.setColor(0);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.drawImage(logoImage,centerX-(logoImage.getWidth()>>1),centerY-(
					logoImage.getHeight()>>1),Graphics.TOP | Graphics.LEFT);
			}else if(state==27)
			{
				tempGraphics.setColor(16777215);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.drawImage(splashImage,centerX-(splashImage
					.getWidth()>>1),centerY-(splashImage
					.getHeight()>>1),Graphics.TOP | Graphics.LEFT);
			}else if(state==11)
			{
				tempGraphics.setColor(0);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.drawImage(introImage,centerX-(introImage.getWidth()>>1),centerY-(
					introImage.getHeight()>>1),Graphics.TOP | Graphics.LEFT);
			}else if(state==25)
			{
				tempGraphics.setColor(0);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawTopHud(tempGraphics,0);
				bigFont.drawString(tempGraphics,texts[85],centerX-bigFont.getStringWidth(texts[85])/2,2,Graphics
					.TOP | Graphics.LEFT);
				drawPanel(tempGraphics,0,1);
				drawBottomBar(tempGraphics,texts[94],"");
			}else if(state==26)
			{
				tempGraphics.setColor(0);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.fillRect(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawTopHud(tempGraphics,0);
				bigFont.drawString(tempGraphics,texts[85],centerX-bigFont.getStringWidth(texts[85])/2,
					2,Graphics.TOP | Graphics.LEFT);
				// Three slot images side by side, centred across the screen.
				int topLeftX0=screenWidth-slotImage.getWidth()*3>>1;
				int topLeftY0=20;
				tempGraphics.drawImage(slotImageEnd,topLeftX0,topLeftY0,Graphics.TOP | Graphics.LEFT);
				tempGraphics.drawImage(slotImageMid,topLeftX0+slotImageEnd.getWidth(),topLeftY0,Graphics.TOP | Graphics.LEFT);
				tempGraphics.drawImage(slotImage,topLeftX0+slotImageEnd.getWidth()+slotImage.getWidth(),topLeftY0,Graphics.TOP | Graphics.LEFT);
				tempGraphics.setColor(8618883);
				tempGraphics.fillRect(topLeftX0,topLeftY0+slotImageEnd.getHeight(),slotImage.getWidth()*3,48);
				tempGraphics.setColor(3863647);
				tempGraphics.fillRect(topLeftX0+1,topLeftY0+slotImageEnd.getHeight()+1,slotImage.getWidth()*3-2,46);
				drawPanel(tempGraphics,68,2);
				drawBottomBar(tempGraphics,texts[65],"");
			}else if(state==17)
			{
				// The carousel draws first, and the header and info bar go over it.
				trackPanel.paint(tempGraphics,animFrame);
				tempGraphics.setClip(0,0,screenWidth,screenHeight);
				tempGraphics.setClip(0,0,screenWidth,14);
				drawTopHud(tempGraphics,3);
				bigFont.drawString(tempGraphics,texts[40],centerX-bigFont.getStringWidth(texts[40])/2,2,Graphics.TOP | Graphics.LEFT);
				if(trackPanel.selected==trackPanel.itemCount-1)
				{
					drawInfoBar(tempGraphics,texts[16],3863647,texts[65],texts[42]);
				}else
				{
					drawInfoBar(tempGraphics,texts[upgradeTextKeys[trackPanel.selected]],3863647,texts[65],texts[42]);
				}
			}
		}catch(Exception xcp)
		{
			xcp.printStackTrace();
		}
	}
	public void drawBar(Graphics tempGraphics,int x,int y)
	{
		// Frame piece for drawFrame; it spans the screen width less x on each side.
		tempGraphics.setColor(16777215);
		tempGraphics.fillRect(x,y,screenWidth-(x<<1),10);
		tempGraphics.setColor(3863647);
		tempGraphics.fillRect(x+1,y+1,screenWidth-(x<<1)-2,8);
		tempGraphics.setColor(8618883);
		tempGraphics.fillRect(screenWidth-x-1,y,1,10);
	}
	public void drawDivider(Graphics tempGraphics,int x,int y)
	{
		// Four one-pixel rows, each one shorter at the right, make a slanted edge; y is offset by
		// x as in drawVerticalBar.
		tempGraphics.setColor(16777215);
		tempGraphics.fillRect(x,x+y+1,1,3);
		tempGraphics.setColor(3863647);
		tempGraphics.fillRect(x+1,x+y+1,screenWidth-(x<<1)-2,1);
		tempGraphics.fillRect(x+1,x+y+2,screenWidth-(x<<1)-3,1);
		tempGraphics.fillRect(x+1,x+y+3,screenWidth-(x<<1)-4,1);
		tempGraphics.fillRect(x+1,x+y+4,screenWidth-(x<<1)-5,1);
		tempGraphics.setColor(8618883);
		tempGraphics.drawLine(screenWidth-x-1,x+y+1,screenWidth-x-4,x+y+4);
	}
	public void drawVerticalBar(Graphics tempGraphics,int x,int y)
	{
		int height=62;
		tempGraphics.setColor(16777215);
		tempGraphics.fillRect(x,x+y,1,height);
		tempGraphics.setColor(8618883);
		tempGraphics.fillRect(screenWidth-x-5,x+y+2,1,height);
		tempGraphics.setColor(3863647);
		tempGraphics.fillRect(x+1,x+y,screenWidth-(x<<1)-5-1,height);
	}
	public void drawArrow(Graphics tempGraphics,int x,int y)
	{
		// Stacked lines in three shades draw a banner about 20 rows high from y with slanted ends.
		tempGraphics.setColor(16763904);
		tempGraphics.fillRect(x,y+9,screenWidth-(x<<1)-13,1);
		tempGraphics.fillRect(x+1,y+10,screenWidth-(x<<1)-12,1);
		tempGraphics.drawLine(screenWidth-x-5,y,screenWidth-x-14,y+9);
		tempGraphics.drawLine(screenWidth-x-5,y+1,screenWidth-x-14,y+10);
		tempGraphics.setColor(16750848);
		for(int i=9;i>=2;i--)
		{
			tempGraphics.fillRect(x+i,y+9+i,screenWidth-(x<<1)-(13+i),1);
			tempGraphics.drawLine(screenWidth-x-5,y+i,screenWidth-x-14,y+9+i);
		}
		tempGraphics.setColor(12408833);
		tempGraphics.fillRect(x+9,y+19,screenWidth-(x<<1)-22,1);
		tempGraphics.drawLine(screenWidth-x-5,y+10,screenWidth-x-14,y+19);
		tempGraphics.drawLine(x-1,y+9,x+8,y+18);
		tempGraphics.fillRect(screenWidth-x-4,y-1,1,11);
	}
	public void drawGrid(Graphics tempGraphics)
	{
		// Lines every 8 pixels counted from the right and bottom edges, clipped between two 8
		// pixel side strips.
		tempGraphics.setClip(8,15,this.screenWidth-16,this.screenHeight);
		tempGraphics.setColor(2565927);
		for(int lineX=this.screenWidth;lineX>0;lineX-=8)
			tempGraphics.fillRect(lineX,0,1,this.screenHeight);
		for(int lineY=this.screenHeight;lineY>0;lineY-=8)
			tempGraphics.fillRect(0,lineY,this.screenWidth,1);
		tempGraphics.setColor(2565927);
		tempGraphics.setClip(0,0,this.screenWidth,this.screenHeight);
		tempGraphics.fillRect(0,15,8,this.screenHeight-13);
		tempGraphics.fillRect(this.screenWidth-8,15,this.screenWidth,this.screenHeight-13);
	}
	public static void drawCornerTab(Graphics tempGraphics,int x,int y,int length)
	{
		int width=20;
		int depth=4;
		int height=20;
		tempGraphics.setColor(16777215);
		tempGraphics.fillRect(x,y,1,depth);
		tempGraphics.fillRect(x,y,width,1);
		tempGraphics.drawLine(x+width,y,x+width+depth,y+depth);
		tempGraphics.setColor(16763904);
		tempGraphics.fillRect(x+1,y+1,width,1);
		tempGraphics.drawLine(x+width,y+1,x+width+depth-1,y+depth);
		tempGraphics.setColor(16750848);
		tempGraphics.fillRect(x+1,y+2,width,1);
		tempGraphics.fillRect(x+1,y+3,width+1,1);
		tempGraphics.setColor(16777215);
		tempGraphics.fillRect(x+width+3,y+3,length+1,1);
		tempGraphics.fillRect(x,y+4,1,height);
		tempGraphics.setColor(16763904);
		tempGraphics.fillRect(x+width+3,y+4,length,1);
		tempGraphics.setColor(8618883);
		tempGraphics.fillRect(x+1,y-1+height+4,length+width+2,1);
		tempGraphics.fillRect(x+length+width+3,y+4,1,height);
	}
	public void drawSpeedGauge(Graphics tempGraphics)
	{
		// Gauge across the right half of the bottom edge with five ticks; the marker moves one
		// pixel per 20 units of cars[0].speed, and a 128 pixel width puts the ticks 13 pixels
		// apart.
		int margin=5;
		tempGraphics.setColor(16750848);
		tempGraphics.fillRect(centerX+margin,screenHeight-6,centerX-(margin<<1)+1,5);
		tempGraphics.setColor(0);
		tempGraphics.drawLine(centerX+margin+1,screenHeight-3,screenWidth-margin-1,screenHeight-3);
		int space=centerX-(margin<<1)>>2;
		for(int i=0;i<5;i++)
		{
			int lineX=centerX+margin+1+i*space;
			tempGraphics.drawLine(lineX,screenHeight-3,lineX,screenHeight-5);
		}
		tempGraphics.setColor(16777215);
		int speed=cars[0].speed/20;
		tempGraphics.fillRect(centerX+margin+speed,screenHeight-4,3,2);
		tempGraphics.setColor(16724736);
		tempGraphics.drawLine(centerX+margin+1+speed,screenHeight-3,centerX+margin+1+speed,screenHeight-5);
	}
	/*
	 * 
	 * Draws the soft key labels in the bottom corners.
	 * 
	 */
	public void drawBottomBar(Graphics tempGraphics,String left,String right)
	{
		// An empty label has width 0 and gets no box.
		int length=bigFont.getStringWidth(left);
		if(length>0)
		{
			tempGraphics.setColor(0);
			tempGraphics.fillRect(0,screenHeight-11,length+4,lineHeight+2);
			tempGraphics.setColor(16777215);
			tempGraphics.fillRect(1,screenHeight-10,length+2,lineHeight);
			bigFont.drawString(tempGraphics,left,2,screenHeight-10,Graphics.TOP | Graphics.LEFT);
		}
		int rightLength=bigFont.getStringWidth(right);
		if(rightLength>0)
		{
			tempGraphics.setColor(0);
			tempGraphics.fillRect(screenWidth-(rightLength+4),screenHeight-11,rightLength+4,lineHeight+2);
			tempGraphics.setColor(16777215);
			tempGraphics.fillRect(screenWidth-(rightLength+3),screenHeight-10,rightLength+2,lineHeight);
			bigFont.drawString(tempGraphics,right,screenWidth-(rightLength+2),screenHeight-10,Graphics.TOP | Graphics.LEFT);
		}
	}
	/*
	 * 
	 * Draws the confirmation frame with the message box.
	 * 
	 */
	public void drawFrame(Graphics tempGraphics,int x,String left,String right)
	{
		// Black screen, a framed panel from drawBar, drawDivider, drawVerticalBar and drawArrow,
		// and messageBox at about a quarter of the width.
		tempGraphics.setColor(0);
		tempGraphics.fillRect(0,0,screenWidth,screenHeight);
		drawBar(tempGraphics,6,20);
		drawDivider(tempGraphics,6,22);
		drawVerticalBar(tempGraphics,6,26);
		drawArrow(tempGraphics,6,85);
		messageBox.paint(tempGraphics,(screenWidth>>2)-7,(screenHeight>>1)-12);
		tempGraphics.setColor(0);
		tempGraphics.fillRect(0,screenHeight-lineHeight-1,screenWidth,lineHeight+1);
		drawBottomBar(tempGraphics,texts[65],texts[50]);
	}
	/*
	 * 
	 * Follows the player's car, leading the view in the direction of travel.
	 * 
	 */
	public void updateCamera()
	{
		// The lead in 1/128 pixels grows with velocity, scaled so a velocity equal to tuning[0]
		// gives about maxOffset; e.g. maxOffsetX 6272 and tuning 830 give a scale of 6272/6 =
		// 1045, so velX 128 leads by 1045, about 8 pixels.
		short carX=cars[0].velX;
		short carY=cars[0].velY;
		// tuning[0] maps to the full lead, so it must be at least 128 or this divides by zero.
		int scaleX=maxOffsetX/(cars[0].tuning[0]>>7);
		int scaleY=maxOffsetY/(cars[0].tuning[0]>>7);
		int offsetX0=carX*scaleX>>7;
		int offsetY0=carY*scaleY>>7;
		// Weights the new lead by 1/16 and the old one by 15/16, so the view eases towards the
		// lead instead of jumping.
		int x1=offsetX0+15*smoothX>>4;
		int y1=offsetY0+15*smoothY>>4;
		if(x1>maxOffsetX)
		{
			x1=maxOffsetX;
		}else if(x1<-maxOffsetX)
		{
			x1=-maxOffsetX;
		}
		if(y1>maxOffsetY)
		{
			y1=maxOffsetY;
		}else if(y1<-maxOffsetY)
		{
			y1=-maxOffsetY;
		}
		smoothX=x1;
		smoothY=y1;
		// Centres the car, adds the lead in whole pixels and clamps; a value below scrollMinX
		// snaps to 0.
		cameraX=(cars[0].posX>>7)-centerX;
		cameraY=(cars[0].posY>>7)-centerY;
		cameraX+=x1>>7;
		cameraY+=y1>>7;
		cameraX=cameraX<scrollMinX?0:cameraX>scrollMaxX?scrollMaxX:cameraX;
		cameraY=cameraY<scrollMinY?0:cameraY>scrollMaxY?scrollMaxY:cameraY;
	}
	public void drawShadows(Graphics tempGraphics)
	{
		int cameraX0=cameraX+centerX;
		int cameraY0=cameraY+centerY;
		for(int i=wallCount-1;i>=0;i--)
		{
			int clipX=tempGraphics.getClipX();
			int clipY=tempGraphics.getClipY();
			int clipR=clipX+tempGraphics.getClipWidth();
			int clipB=clipY+tempGraphics.getClipHeight();
			int x0=shadowX[i];
			int y0=shadowY[i];
			int shift=13;
			// Entries whose box misses the clip rectangle are skipped.
			if(x0<=clipR&&y0<=clipB&&x0+carSpriteWidth>=clipX&&y0+carSpriteHeight>=clipY)
			{
				x0+=11;
				y0+=19;
				int offsetX=0;
				int offsetY=0;
				int distX=x0+(carSpriteWidth>>1)-cameraX0-11;
				int distXSquared=distX*distX;
				int distY=y0+(carSpriteHeight>>1)-cameraY0-19;
				int distYSquared=distY*distY;
				int baseX;
				int stepX;
				// stepX and stepY point away from the view centre, so the pieces stretch outward
				// as the entry moves off-centre.
				if(x0<cameraX0)
				{
					baseX=x0+(carSpriteWidth-1);
					stepX=1;
					offsetX=shadowWidth*stepX+2;
				}else
				{
					baseX=x0+carWidth;
					stepX=-1;
				}
				int stepY;
				if(y0<cameraY0)
				{
					offsetY=carSpriteHeight-shadowHeight;
					stepY=-1;
				}else
				{
					stepY=1;
				}
				baseX-=11;
				y0-=19;
				// The number of carImage copies is distX squared shifted right by 9, capped at
				// shadowSteps; e.g. distX 40 gives 1600>>9 = 3.
				int steps=Math.min(shadowSteps[i],distXSquared>>9);
				tempGraphics.setColor(7557665);
				for(int j=0;j<shadowSteps[i];j++)
				{
					int k=steps-1;
					if(j<steps) k=j;
					tempGraphics.fillRect(baseX-(k*stepX*carWidth>>1)-offsetX+2,y0+(j*stepY*distYSquared>>shift)+offsetY,shadowWidth,shadowHeight);
				}
				for(int j=0;j<steps;j++)
				{
					int shiftX=j*stepX*carWidth-Math.min(0,stepX);
					tempGraphics.drawImage(carImage,baseX-shiftX,y0+(j*stepY*distYSquared>>shift),Graphics.TOP | Graphics.LEFT);
				}
				tempGraphics.setColor(-12956066);
				tempGraphics.fillRect(baseX-(steps-1)*stepX*carWidth-offsetX+2,y0+(shadowSteps[i]*stepY*distYSquared>>shift),22,38);
			}
		}
	}
	/*
	 * 
	 * Draws the weather particles.
	 * 
	 */
	public void drawSpeedLines(Graphics tempGraphics)
	{
		switch(particleMode)
		{
			// Mode 0 draws 1 by 4 pixel drops, mode 1 short slanted lines, and -1 draws nothing.
			case 0:
			{
				tempGraphics.setColor(10671316);
				int n=particleCount;
				while(--n>=0) tempGraphics.fillRect(particleX[n],particleY[n],1,4);
				break;
			}
			case 1:
			{
				tempGraphics.setColor(10671316);
				int n=particleCount;
				while(--n>=0) tempGraphics.drawLine(particleX[n],particleY[n],
				particleX[n]-1,particleY[n]+3);
				break;
			}
			default:
				break;
		}
	}
	public void spawnParticles(int mode)
	{
		// Zones are activated on every track; particles and drag only on weather tracks.
		updateHit(mode);
		if(weatherTracks[selectedTrack]==1)
		{
			switch(mode)
			{
				case 0:
				{
					particleMode=0;
					initParticles(0,8);
					particleCount=4;
					// Drag accumulates: each call adds to every car's drag, twice as much in mode
					// 2.
					for(int n=carCount-1;n>=0;n--) cars[n].drag++;
				}
				break;
				case 1:
				{
					particleMode=1;
					initParticles(-3,12);
					particleCount=8;
					for(int n=carCount-1;n>=0;n--) cars[n].drag++;
				}
				break;
				case 2:
				{
					particleMode=1;
					initParticles(-4,16);
					particleCount=20;
					for(int n=carCount-1;n>=0;n--) cars[n].drag+=2;
				}
				break;
				default:
					break;
			}
		}
	}
	public void updateHit(int mode0)
	{
		// Only zones with a trigger above 0 are touched: type 53 only when the race came from shop
		// item 0, type 68 always, type 54 only for trigger mode0+1, others for trigger at least
		// mode0+1, with type 52 left invisible.
		for(int i=zoneCount-1;i>=0;i--)
		{
			if(zones[i].trigger>0)
			{
				if(zones[i].type==53)
				{
					if(shopMenu.selectedIndex==0)
					{
						zones[i].active=1;
						objectSprites[i].visible=true;
					}
				}else if(zones[i].type==68)
				{
					zones[i].active=1;
					objectSprites[i].visible=true;
				}else if(zones[i].type==54)
				{
					if(zones[i].trigger==mode0+1)
					{
						zones[i].active=1;
						objectSprites[i].visible=true;
					}
				}else if(zones[i].trigger>=mode0+1)
				{
					zones[i].active=1;
					if(zones[i].type!=52)
						objectSprites[i].visible=true;
				}
			}
		}
	}
	public void repaintNow()
	{
		// serviceRepaints waits for paint to finish, so each tick's frame is drawn before the next
		// tick's logic runs.
		Thread.yield();
		repaint();
		serviceRepaints();
	}
	public void initParticles(int dX,int dY)
	{
		particleDx=dX;
		particleDy=dY;
		int n=20;
		while(--n>=0)
		{
			// Remainder and then abs give 0 to width-1 for any nextInt value.
			particleX[n]=Math.abs(rng.nextInt()%screenWidth);
			particleY[n]=Math.abs(rng.nextInt()%screenHeight);
		}
	}
	public void updateParticles()
	{
		int n=particleCount;
		while(--n>=0)
		{
			particleX[n]+=particleDx;
			particleY[n]+=particleDy;
			int px=particleX[n];
			int py=particleY[n];
			// Leaving at a side wraps to the other side; leaving at the top or bottom respawns at
			// a random point.
			if(px<0)
			{
				particleX[n]=screenWidth;
			}else if(px>screenWidth)
			{
				particleX[n]=0;
			}
			if(py<0||py>screenHeight)
			{
				particleX[n]=Math.abs(rng.nextInt()%screenWidth);
				particleY[n]=Math.abs(rng.nextInt()%screenHeight);
			}
		}
	}
	public void setSpriteShadow(byte i,byte n,short array,short array1)
	{
		// Call with i=0 first: that call allocates the arrays sized by wallCount, which
		// readLevelData sets before its loop.
		if(i==0)
		{
			shadowX=new int[wallCount];
			shadowY=new int[wallCount];
			shadowSteps=new int[wallCount];
		}
		// Stores the entry 3 pixels right and down, with four shadow steps.
		shadowX[i]=array+3;
		shadowY[i]=array1+3;
		shadowSteps[i]=4;
	}
	public void drawTopHud(Graphics tempGraphics,int offset)
	{
		// Header band with three slanted tabs at each end; it resets the clip to the whole screen,
		// which callers that clipped to the header rely on.
		tempGraphics.setColor(0);
		tempGraphics.fillRect(0,0,screenWidth,12);
		tempGraphics.setColor(8911774);
		tempGraphics.fillRect(0,0,screenWidth,2);
		tempGraphics.setColor(3863647);
		tempGraphics.fillRect(0,2,screenWidth,10);
		tempGraphics.setColor(1690428);
		tempGraphics.fillRect(10,12,screenWidth-20,14);
		tempGraphics.setColor(2565927);
		tempGraphics.fillRect(0,0,8,13);
		tempGraphics.fillRect(screenWidth-8,0,screenWidth,13);
		drawTab(tempGraphics,0,-5,0,12408833);
		drawTab(tempGraphics,0,2,0,16750848);
		drawTab(tempGraphics,0,9,0,16763904);
		drawTab(tempGraphics,1,screenWidth+5,0,12408833);
		drawTab(tempGraphics,1,screenWidth-2,0,16750848);
		drawTab(tempGraphics,1,screenWidth-9,0,16763904);
		tempGraphics.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawLevelHeader(Graphics tempGraphics,int width)
	{
		// Adds the track name and, at the right, the weather label box.
		drawTopHud(tempGraphics,2);
		bigFont.drawString(tempGraphics,trackNames[selectedTrack],centerX-bigFont.getStringWidth(
			trackNames[selectedTrack])/2-9,2,Graphics.TOP | Graphics.LEFT);
		tempGraphics.setColor(1690428);
		tempGraphics.fillRect(screenWidth-50,12,50,2);
		tempGraphics.setColor(12622338);
		String c;
		if(weatherTracks[selectedTrack]==1)
		{
			c=texts[90];
		}else
		{
			c=texts[91];
		}
		int labelWidth=bigFont.getStringWidth(c)+3;
		tempGraphics.fillRect(screenWidth-labelWidth-4,0,labelWidth+10,2);
		tempGraphics.setColor(16750848);
		tempGraphics.fillRect(screenWidth-labelWidth-4,2,labelWidth+10,11);
		tempGraphics.setColor(12408833);
		tempGraphics.fillRect(screenWidth-labelWidth-4,12,labelWidth+10,2);
		bigFont.drawString(tempGraphics,c,screenWidth-labelWidth,3,Graphics.TOP | Graphics.LEFT);
		tempGraphics.setColor(0);
		tempGraphics.fillRect(screenWidth-labelWidth-5,0,1,14);
		tempGraphics.setClip(0,0,screenWidth,screenHeight);
	}
	public void drawTab(Graphics tempGraphics,int inverted,int originX0,int originY0,int color)
	{
		tempGraphics.setColor(color);
		// Eight parallel 13 pixel diagonals, running right from originX0, or left when inverted.
		for(int i=7;i>=0;i--)
		{
			if(inverted==0)
			{
				tempGraphics.drawLine(originX0+i,originY0,originX0+i+13,originY0+13);
			}else
			{
				tempGraphics.drawLine(originX0-i-1,originY0,originX0-i-14,originY0+13);
			}
		}
	}
	public void sleepFor(int time)
	{
		try
		{
			// A non-positive time only yields.
			if(time<=0)
			{
				Thread.yield();
			}else
			{
				Thread.sleep(time);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	public static void initEffects()
	{
		effectX=new int[4];
		effectY=new int[4];
		effectFrame=new byte[4];
		// All four slots start free.
		for(byte i=3;i>=0;i--)
		{
			effectX[i]=-1;
		}
	}
	public static void spawnEffect(int x,int y)
	{
		// Takes the highest free slot; with all four busy the effect is dropped.
		for(int n=4;--n>=0;)
		{
			if(effectX[n]==-1)
			{
				effectX[n]=x;
				effectY[n]=y;
				effectFrame[n]=(byte)0;
				break;
			}
		}
	}
	public static void drawEffects(Graphics tempGraphics)
	{
		int count=4;
		while(--count>=0)
		{
			if(effectX[count]==-1)
				continue;
			drawEffect(tempGraphics,effectX[count],effectY[count],effectFrame[count]);
			// Each paint advances a frame, so an effect lasts four frames and then frees its slot.
			effectFrame[count]++;
			if(effectFrame[count]==4)
			{
				effectX[count]=-1;
			}
		}
	}
	public static void drawEffect(Graphics tempGraphics,int x,int y,byte frame)
	{
		for(int i=0;i<6;i++)
		{
			// Rectangle i in frame f is read at 4*(i+f) in effectRects as x, y, width and height
			// offsets from the effect point; e.g. i=2 in frame 1 reads entries 12 to 15.
			int cellIdx=(i<<2)+(frame<<2);
			byte byte0=effectRects[cellIdx+0];
			// 99 marks an unused rectangle
			if(byte0==99)
				continue;
			byte byte1=effectRects[cellIdx+1];
			byte byte2=effectRects[cellIdx+2];
			byte byte3=effectRects[cellIdx+3];
			tempGraphics.setColor(effectColors[i][frame]);
			tempGraphics.fillRect(x+byte0,y+byte1,byte2,byte3);
		}
	}
	/*
	 * 
	 * Draws the player's tyre marks.
	 * 
	 */
	public void drawTrails(Graphics tempGraphics)
	{
		tempGraphics.setColor(2960685);
		int limit=50;
		if(limit*limit>2)
		{
			// trailIndex points give trailIndex-1 segments, each drawn for both marks.
			byte b=(byte)(cars[0].trailIndex-1);
			for(byte byte1=0;byte1<b;byte1++)
			{
				short startX=cars[0].trailX1[byte1];
				short startY=cars[0].trailY1[byte1];
				short endX=cars[0].trailX1[byte1+1];
				short endY=cars[0].trailY1[byte1+1];
				short startX2=cars[0].trailX2[byte1];
				short startY2=cars[0].trailY2[byte1];
				short endX2=cars[0].trailX2[byte1+1];
				short endY2=cars[0].trailY2[byte1+1];
				tempGraphics.drawLine(startX,startY,endX,endY);
				tempGraphics.drawLine(startX2,startY2,endX2,endY2);
			}
			return;
		}
	}
	public void initCars()
	{
		rng=new Random();
		// carCount is 6 here, so six cars are built; car 0 gets false and the others true.
		cars=new Kart[carCount];
		cars[0]=new Kart(this,(byte)0,false);
		for(byte byte0=1;byte0<carCount;byte0++)
		{
			cars[byte0]=new Kart(this,byte0,true);
		}
		zones=new TileZone[60];
		decors=new TileZone[60];
		raceTimes=new long[3];
	}
	public void checkCollisions()
	{
		for(byte byte0=0;byte0<carCount;byte0++)
		{
			// Each pair is tested once, since the second index starts above the first. A paused or
			// crashing first car skips all its pairs, while the second car only needs turnTimer
			// at or below 0.
			if(!cars[byte0].paused&&cars[byte0].turnTimer<=0)
			{
				for(byte byte1=(byte)(byte0+1);byte1<carCount;byte1++)
				{
					if(cars[byte0].sector==cars[byte1].sector&&cars[byte1].turnTimer<=0)
					{
						resolveCollision(byte0,byte1);
					}
				}
			}
		}
	}
	/*
	 * 
	 * Tests the two cars' outlines edge against edge and pushes them apart on contact.
	 * 
	 */
	public void resolveCollision(byte carA,byte carB)
	{
		int ax=cars[carA].tileX;
		int ay=cars[carA].tileY;
		byte rot=cars[carA].heading;
		int bx=cars[carB].tileX;
		int by=cars[carB].tileY;
		byte rot1=cars[carB].heading;
		int diffX=ax-bx;
		int diffY=ay-by;
		// Only cars whose centres are closer than the square root of 440, about 21 pixels, are
		// tested edge by edge.
		int dist=diffX*diffX+diffY*diffY;
		if(dist<440)
		{
			for(byte byte4=0;byte4<4;byte4++)
			{
				for(byte byte5=0;byte5<4;byte5++)
				{
					// Each heading has four corner offsets at heading*4 in cornerX and cornerY;
					// corner k joins corner (k+1)%4 to form an edge.
					int a=rot<<2;
					int b=rot1<<2;
					int nextA=(byte4+1)%4;
					int nextB=(byte5+1)%4;
					if(segmentsIntersect(ax+cornerX[a+byte4],ay+cornerY[a+byte4],ax+cornerX[a+nextA],ay+cornerY[a+nextA],
						bx+cornerX[b+byte5],by+cornerY[b+byte5],bx+cornerX[b+nextB],by+cornerY[b+nextB]))
					{
						// Push along the line between centres, inversely to the squared distance:
						// diffX 10, diffY 0 gives 640/100 = 6, times 60 = 360, added to A and
						// taken from B.
						int scaledX=diffX<<6;
						int scaledY=diffY<<6;
						int move=scaledX/Math.max(dist,1)*60;
						int move1=scaledY/Math.max(dist,1)*60;
						int moveAngle=Kart.angleFromPoints(cars[carA].posX,cars[carA].posY,Kart
							.cosTable8[cars[carA].heading],Kart.sinTable8[cars[carA].heading],cars[carB].posX,
							cars[carB].posY);
						int moveAngle1=Kart.angleFromPoints(cars[carB].posX,cars[carB]
							.posY,Kart.cosTable8[cars[carB].heading],Kart.sinTable8[cars[carB]
							.heading],cars[carA].posX,cars[carA].posY);
						short sector0=classifyAngle(moveAngle);
						short sector1=classifyAngle(moveAngle1);
						cars[carA].posX+=move;
						cars[carA].posY+=move1;
						cars[carB].posX-=move;
						cars[carB].posY-=move1;
						// Only the first crossing edge pair is handled; a class 0 and 1 pairing
						// bounces one car into the other, anything else exchanges halved
						// velocities.
						if(sector0==0&&sector1==1)
						{
							bounceCars(carA,carB);
						}else if(sector0==1&&sector1==0)
						{
							bounceCars(carB,carA);
						}else
						{
							swapVelocities(carA,carB);
						}
						return;
					}
				}
			}
			return;
		}
	}
	public void bounceCars(byte carA,byte carB)
	{
		// The hitting car keeps a quarter of its velocity and passes a quarter to the other as
		// impulse.
		cars[carB].impulseX+=cars[carA].velX>>2;
		cars[carB].impulseY+=cars[carA].velY>>2;
		cars[carA].velX=(short)(cars[carA].velX>>2);
		cars[carA].velY=(short)(cars[carA].velY>>2);
		setPlayerFlag(carB,1);
		setPlayerFlag(carA,2);
	}
	public void swapVelocities(byte carA,byte carB)
	{
		Kart kartA=cars[carA];
		Kart kartB=cars[carB];
		// A's old velocity is kept before halving so B's impulse uses it; each car ends with half
		// its own velocity and half the other's as impulse, e.g. A at 100 and B at 0 give A 50 and
		// B an impulse of 50.
		short p1oldMoveX=kartA.velX;
		short p1oldMoveY=kartA.velY;
		kartA.velX>>=1;
		kartA.velY>>=1;
		kartA.impulseX=(short)(kartB.velX>>1);
		kartA.impulseY=(short)(kartB.velY>>1);
		kartB.velX>>=1;
		kartB.velY>>=1;
		kartB.impulseX=(short)(p1oldMoveX>>1);
		kartB.impulseY=(short)(p1oldMoveY>>1);
		setPlayerFlag(carB,1);
		setPlayerFlag(carA,1);
	}
	public void setPlayerFlag(int p,int flag)
	{
		// Only the player's car has drifting set; computer cars are left unchanged.
		if(p==0)
			cars[p].drifting=true;
	}
	/*
	 * 
	 * Sorts an angle into the side of the car it points at.
	 * 
	 */
	public short classifyAngle(int angle)
	{
		// Angles wrap at 360: 0 to 54 and 305 to 359 give 0, 125 to 234 give 1, 55 to 124 give 2,
		// 235 to 304 give 3, and anything outside 0 to 359 gives 0.
		if(angle>=0&&angle<55)
		{
			return 0;
		}
		if(angle>=55&&angle<125)
		{
			return 2;
		}
		if(angle>=125&&angle<235)
		{
			return 1;
		}
		if(angle>=235&&angle<305)
		{
			return 3;
		}
		if(angle>=305&&angle<360)
		{
			return 0;
		}
		return 0;
	}
	public static boolean segmentsIntersect(int x1,int y1,int x2,int y2,int x3,int y3,int x4,int y4)
	{
		// Each segment's end points must lie on opposite sides of the other's line, or on it,
		// since a 0 from orientation counts as touching.
		return orientation(x1,y1,x2,y2,x3,y3)*orientation(x1,y1,x2,y2,x4,y4)<=0&&orientation
			(x3,y3,x4,y4,x1,y1)*orientation(x3,y3,x4,y4,x2,y2)<=0;
	}
	public static int orientation(int x1,int y1,int x2,int y2,int x3,int y3)
	{
		// Sign of the cross product of u (p1 to p2) and v (p1 to p3); for collinear points, 1 if
		// p3 lies beyond p2, 0 if on the segment and -1 if behind p1, e.g. p1 (0,0), p2 (2,0), p3
		// (3,0) gives 1.
		int ux=x2-x1;
		int uy=y2-y1;
		int vx=x3-x1;
		int vy=y3-y1;
		if(ux*vy>uy*vx)
			return 1;
		if(ux*vy<uy*vx)
			return-1;
		if(ux*vx>=0&&uy*vy>=0)
		{
			if(ux*ux+uy*uy<vx*vx+vy*vy)
				return 1;
			return 0;
		}
		return-1;
	}
	/*
	 * 
	 * Works out the player's race position from path progress and distance to the next path point.
	 * 
	 */
	public byte computePlace()
	{
		// Starts at last place and moves up one for each rival behind; e.g. six cars with three
		// rivals behind give 3, a 1-based place.
		byte place=this.carCount;
		for(int i=this.carCount-1;i>0;i--)
		{
			if(cars[0].progress>cars[i].progress)
			{
				place--;
			}else if(cars[0].progress==cars[i].progress)
			{
				int startA=cars[0].progress%trackPointCount;
				int startB=cars[i].progress%trackPointCount;
				short targetX=pathX[0][startA];
				short targetY=pathY[0][startA];
				if(distanceSquared(cars[0].tileX,cars[0].tileY,targetX,targetY)<=distanceSquared(cars[i].tileX,cars[i].tileY,targetX,targetY))
					place--;
			}
		}
		return place;
	}
	/*
	 * 
	 * Lines the cars up on the starting grid.
	 * 
	 */
	public void placeCars()
	{
		playerPlace=0;
		// 2800 units between grid rows, in the same scaled units as the <<10 block positions.
		int carColumn=2800;
		int spawn=0;
		int angleType;
		if(houseVertical[0])
		{
			int length=houseMaxX[0]-houseMinX[0];
			byte b=houseRow[0];
			int verticalSpawn=1;
			if(houseReversed[0])
			{
				angleType=12;
			}else
			{
				angleType=4;
			}
			for(int i0=5;i0>=0;i0--)
			{
				// verticalSpawn alternates 1 and 0, putting cars at two thirds and one third of
				// the entry's span, e.g. a span from 10 of length 6 gives 14 and 12, then shifted
				// by 10.
				int laneX=houseMinX[0]+(1+verticalSpawn)*length/3<<10;
				cars[i0].setPosition(laneX,(b<<10)+(6-i0)*carColumn);
				verticalSpawn=(verticalSpawn+1)%2;
			}
		}else
		{
			int length=houseMaxX[0]-houseMinX[0];
			byte b=houseRow[0];
			if(!houseReversed[0])
			{
				// Not reversed runs the grid towards lower x with heading 0; reversed keeps
				// positive spacing with heading 8.
				carColumn=-carColumn;
				angleType=0;
			}else
			{
				angleType=8;
			}
			for(int i0=5;i0>=0;i0--)
			{
				cars[i0].setPosition((b<<10)+(carCount-i0)*carColumn,houseMinX[0]+(1+spawn)*length/3<<10);
				spawn=(spawn+1)%2;
			}
		}
		// Headings are set last, then every car is restarted.
		for(int i0=5;i0>=0;i0--)
		{
			cars[i0].heading=(byte)angleType;
			cars[i0].restart();
		}
	}
	/*
	 * 
	 * Stores new lap and race records after a race.
	 * 
	 */
	public void recordTime()
	{
		bestRaceIndex=0;
		newBestTotal=false;
		newBestLap=false;
		long bestLap=0;
		long totalTime=0;
		// With a first lap of -1 no record can be set, and only statsText is rebuilt.
		if(raceTimes[0]!=-1)
		{
			for(byte i=2;i>=0;i--)
			{
				totalTime+=raceTimes[i];
				// Replacing only on strictly less while counting down means a tie keeps the higher
				// lap index.
				if(bestLap==0||bestLap>raceTimes[i])
				{
					bestLap=raceTimes[i];
					bestRaceIndex=i;
				}
			}
			long bestLapRecord=recordValues[selectedTrack][0];
			long bestTotalRecord=recordValues[selectedTrack][1];
			// A stored 0 means no record, so the first finished race sets both records.
			if(bestLapRecord==0||bestLap<bestLapRecord)
			{
				recordValues[selectedTrack][0]=bestLap;
				recordNames[selectedTrack][0]=playerNames[playerIndex];
				newBestLap=true;
			}
			if(bestTotalRecord==0||totalTime<bestTotalRecord)
			{
				recordValues[selectedTrack][1]=totalTime;
				recordNames[selectedTrack][1]=playerNames[playerIndex];
				newBestTotal=true;
			}
		}
		statsText="";
		statsText+=texts[5]+" "+formatBest(selectedTrack,0)+" "+bestHolder(selectedTrack,0)+"     ";
		statsText+=texts[6]+" "+formatBest(selectedTrack,1)+" "+bestHolder(selectedTrack,1);
	}
	public int distanceSquared(int ax,int ay,int bx,int by)
	{
		int dx=bx-ax;
		int dy=by-ay;
		return dx*dx+dy*dy;
	}
	public static int random(int k)
	{
		// Gives 0 to k-1 for positive k.
		return Math.abs(rng.nextInt()%k);
	}
	/*
	 * 
	 * Draws the scrolling message bar between the soft key labels.
	 * 
	 */
	private void drawInfoBar(Graphics tempGraphics,String text,int color,String keyOk,String label)
	{
		// Bar between the soft key labels; the right label's width is left out when the label is
		// empty.
		int leftWidth=bigFont.getStringWidth(keyOk)+4;
		int offset=bigFont.getStringWidth(label)+5;
		if(label.equals(""))
			offset=0;
		int labelWidth=bigFont.getStringWidth(text);
		int availableWidth=screenWidth-leftWidth-offset;
		int rectHeight=bigFont.height;
		int leftX=leftWidth;
		int topY=screenHeight-(bigFont.height+1);
		tempGraphics.setColor(color);
		tempGraphics.fillRect(leftX,topY,availableWidth+1,rectHeight);
		// The text moves 4 pixels left per paint and restarts at the right edge once its end
		// passes the left edge or redrawMessage asks; e.g. an 80 pixel bar and a 100 pixel text
		// take 45 frames per pass.
		textScroll-=3;
		if(--textScroll<leftX-labelWidth||redrawMessage)
		{
			textScroll=leftX+availableWidth;
			redrawMessage=false;
		}
		if(color==5957631)
		{
			tempGraphics.setColor(12187135);
		}else
		{
			tempGraphics.setColor(8911774);
		}
		tempGraphics.drawLine(leftX,topY-1,leftX+availableWidth,topY-1);
		if(color==5957631)
		{
			tempGraphics.setColor(167847);
		}else
		{
			tempGraphics.setColor(1690428);
		}
		tempGraphics.drawLine(leftX,screenHeight-1,leftX+availableWidth,screenHeight-1);
		bigFont.drawString(tempGraphics,text,textScroll,topY+(rectHeight>>2)-2,Graphics.TOP | Graphics.LEFT);
		drawBottomBar(tempGraphics,keyOk,label);
	}
	public void updateCarSprites()
	{
		for(int i=0;i<carCount;i++)
		{
			// Smoke alternates frames 0 and 1 while boostTimer is above 0, placed at the spriteDx
			// and spriteDy offset for the car's heading.
			if(cars[i].boostTimer>0)
			{
				byte angle=cars[i].heading;
				int n=(smokeSprites[i].frameIndex+1)%2;
				smokeSprites[i].frameIndex=n;
				smokeSprites[i].setPosition(cars[i].tileX+spriteDx[angle],cars[i].tileY+spriteDy[angle]);
			}else
			{
				smokeSprites[i].visible=false;
				smokeSprites[i].frameIndex=0;
			}
		}
	}
	public static void loadSounds()
	{
		try
		{
			// Names come from TUNES.dat; a failure leaves the game silent without any message.
			String[] names=ResourceReader.loadStrings("/TUNES.dat");
			SoundPlayer.loadSounds(names);
		}catch(Exception e)
		{
		}
	}
	public void playSound(int sound)
	{
		// Every sound, not only music, is gated by musicOn.
		if(this.musicOn)
			SoundPlayer.playSound(sound,1);
	}
	public void setTrackSizes(int selectedTrack)
	{
		// trackSizes holds a width and height pair per layout index taken from trackOrder, so
		// several track numbers can share one layout.
		trackWidth=trackSizes[trackOrder[selectedTrack]<<1];
		trackHeight=trackSizes[(trackOrder[selectedTrack]<<1)+1];
		trackArea=(short)(trackWidth*trackHeight);
		// readTrackData reads the sizes again itself and then loads the grid; loadTrack builds the
		// minimap and TileMap from it.
		readTrackData(selectedTrack);
		loadTrack(trackOrder[selectedTrack]);
	}
	/*
	 * 
	 * Flips the track upside down, swapping tiles for their mirrored counterparts.
	 * 
	 */
	public byte[][] mirrorTrack(byte[][] block)
	{
		byte[][] mirrored=new byte[trackHeight][trackWidth];
		for(int row=0;row<trackHeight;row++)
		{
			for(int column=0;column<trackWidth;column++)
			{
				// Row r takes source row trackHeight-1-r; a tile found as the first of a
				// mirrorPairs pair becomes the second, first match only.
				byte tile=block[trackHeight-1-row][column];
				for(int pair=0;pair<mirrorPairs.length>>1;pair++)
				{
					if(tile==mirrorPairs[(pair<<1)+0])
					{
						tile=mirrorPairs[(pair<<1)+1];
						break;
					}
				}
				mirrored[row][column]=tile;
			}
		}
		return mirrored;
	}
	/*
	 * 
	 * Mirrors the racing lines, start data and objects to match a mirrored track.
	 * 
	 */
	public void mirrorLayout()
	{
		// The track's pixel height, used to flip every y value.
		int height=trackHeight*cellHeight;
		short[][] newX=new short[2][trackPointCount];
		short[][] newY=new short[2][trackPointCount];
		byte[][] newTypes=new byte[2][trackPointCount];
		int oldCount=pathX[0].length;
		// Both lines are reversed in order and flipped in y, so the points run the other way round
		// the flipped track.
		for(int i=0;i<oldCount;i++)
		{
			newX[0][i]=pathX[0][oldCount-1-i];
			newX[1][i]=pathX[1][oldCount-1-i];
			newY[0][i]=(short)(height-pathY[0][oldCount-1-i]);
			newY[1][i]=(short)(height-pathY[1][oldCount-1-i]);
			newTypes[0][i]=pathTypes[0][oldCount-1-i];
			newTypes[1][i]=pathTypes[1][oldCount-1-i];
		}
		// Types 1 and 2 swap, the two lines exchange types, and each point takes the type of the
		// following reversed point.
		for(int i=0;i<oldCount;i++)
		{
			byte byte1=newTypes[1][(i+1)%oldCount];
			byte byte0=newTypes[0][(i+1)%oldCount];
			if(byte1==1)
			{
				byte1=2;
			}else if(byte1==2)
			{
				byte1=1;
			}
			if(byte0==1)
			{
				byte0=2;
			}else if(byte0==2)
			{
				byte0=1;
			}
			newTypes[0][i]=byte1;
			newTypes[1][i]=byte0;
		}
		System.arraycopy(newX[0],0,pathX[0],0,oldCount);
		System.arraycopy(newX[1],0,pathX[1],0,oldCount);
		System.arraycopy(newY[0],0,pathY[0],0,oldCount);
		System.arraycopy(newY[1],0,pathY[1],0,oldCount);
		System.arraycopy(newTypes[0],0,pathTypes[0],0,oldCount);
		System.arraycopy(newTypes[1],0,pathTypes[1],0,oldCount);
		for(int i=0;i<houseCount;i++)
		{
			if(houseVertical[i])
			{
				// House values are flipped against height>>3, e.g. a height of 320 pixels turns
				// row 10 into 30.
				houseRow[i]=(byte)((height>>3)-houseRow[i]);
			}else
			{
				byte a=houseMinX[i];
				houseMinX[i]=(byte)((height>>3)-houseMaxX[i]);
				houseMaxX[i]=(byte)((height>>3)-a);
			}
		}
		// Entry 0 stays first and the others are reversed; horizontal entries also flip their
		// direction flag.
		if(houseCount>1)
		{
			byte[] y=new byte[houseCount];
			byte[] y1=new byte[houseCount];
			byte[] y2=new byte[houseCount];
			boolean[] b=new boolean[houseCount];
			boolean[] b1=new boolean[houseCount];
			boolean[] b2=new boolean[houseCount];
			y[0]=houseRow[0];
			y1[0]=houseMinX[0];
			y2[0]=houseMaxX[0];
			b[0]=houseVertical[0];
			b1[0]=houseLocked[0];
			b2[0]=houseReversed[0];
			for(byte i=1;i<houseCount;i++)
			{
				y[i]=houseRow[houseCount-i];
				y1[i]=houseMinX[houseCount-i];
				y2[i]=houseMaxX[houseCount-i];
				b[i]=houseVertical[houseCount-i];
				b1[i]=houseLocked[houseCount-i];
				b2[i]=houseReversed[houseCount-i];
				if(!b[i])
				{
					b2[i]=!houseReversed[houseCount-i];
				}
			}
			System.arraycopy(y,0,houseRow,0,houseCount);
			System.arraycopy(y1,0,houseMinX,0,houseCount);
			System.arraycopy(y2,0,houseMaxX,0,houseCount);
			System.arraycopy(b,0,houseVertical,0,houseCount);
			System.arraycopy(b1,0,houseLocked,0,houseCount);
			System.arraycopy(b2,0,houseReversed,0,houseCount);
		}
		for(int i=0;i<zoneCount;i++)
		{
			TileZone spriteData=zones[i];
			// Zone y flips about the track height, less its heightInTiles so the zone keeps its
			// extent; obstacle types 55 and 58 swap, as do 56 and 57.
			spriteData.originY=height-spriteData.originY-spriteData.heightInTiles;
			if(spriteData.type>=55&&spriteData.type!=68)
			{
				if(spriteData.type==55)
				{
					spriteData.type=58;
				}else if(spriteData.type==58)
				{
					spriteData.type=55;
				}else if(spriteData.type==57)
				{
					spriteData.type=56;
				}else if(spriteData.type==56)
				{
					spriteData.type=57;
				}
			}
		}
		// Decors come in pairs from readLevelData; the base type moves by 2 within 60 to 63, e.g.
		// 60 to 62, and the rotated partner's even rotations shift by 2, e.g. 64 to 66.
		for(int i=0;i<decorCount;i+=2)
		{
			if(decors[i].type>=60)
			{
				TileZone spriteData=decors[i];
				int newIdx=(spriteData.type-60+2)%4+60;
				spriteData.originY=height-spriteData.originY-spriteData.heightInTiles;
				spriteData.type=(byte)newIdx;
				TileZone pairData=decors[i+1];
				int pairIdx=pairData.type-64;
				if(pairIdx%2==0) pairIdx=(pairIdx+2)%4;
				int pairType=pairIdx+60+4;
				pairData.originY=height-pairData.originY-spriteData.heightInTiles;
				pairData.type=(byte)pairType;
			}
		}
	}
	public void readTrackData(int trackIndex)
	{
		// The old track data is released before reading the new, so memory is free for it.
		rawTrack=null;
		trackCells=null;
		tileMap=null;
		houseRow=null;
		houseMinX=null;
		houseMaxX=null;
		houseVertical=null;
		houseLocked=null;
		houseReversed=null;
		shadowX=null;
		shadowY=null;
		shadowSteps=null;
		System.gc();
		trackWidth=trackSizes[trackOrder[trackIndex]<<1];
		trackHeight=trackSizes[(trackOrder[trackIndex]<<1)+1];
		trackArea=(short)(trackHeight*trackWidth);
		try
		{
			// Grids are the first blocks of each file: layout k is block k in alltracks1.dat, or
			// block k-3 in alltracks2.dat.
			if(trackOrder[trackIndex]<3)
			{
				reader=ResourceReader.open("/alltracks1.dat");
				reader.skipBlocks(trackOrder[trackIndex]);
			}else
			{
				reader=ResourceReader.open("/alltracks2.dat");
				reader.skipBlocks(trackOrder[trackIndex]-3);
			}
			// A leading int of each block is read and discarded.
			reader.readInt();
			rawTrack=new byte[trackHeight][trackWidth];
			for(int row=0;row<trackHeight;row++)
			{
				reader.readFully(rawTrack[row],0,rawTrack[row].length);
			}
			reader.close();
			reader=null;
			System.gc();
			// Mirroring is chosen by selectedTrack, not trackIndex, so callers pass the selected
			// track.
			if(mirroredTracks[selectedTrack]==1)
			{
				rawTrack=mirrorTrack(rawTrack);
			}
			// On any failure trackCells stays null.
			trackCells=expandTrack(rawTrack);
		}catch(Exception xcp)
		{
		}
	}
	/*
	 * 
	 * Loads the objects, start data, racing lines and walls of a track.
	 * 
	 */
	public void readLevelData(int trackIndex)
	{
		try
		{
			// In each file the object block of a layout lies three blocks after its grid block.
			if(trackOrder[trackIndex]<3)
			{
				reader=ResourceReader.open("/alltracks1.dat");
				reader.skipBlocks(3+trackOrder[trackIndex]);
			}else
			{
				reader=ResourceReader.open("/alltracks2.dat");
				reader.skipBlocks(trackOrder[trackIndex]);
			}
			byte[] collisionData=reader.readByteArray();
			reader.close();
			reader=null;
			System.gc();
			byte numSpriteInstances=collisionData[0];
			objectCount=0;
			zoneCount=0;
			decorCount=0;
			for(byte i=0;i<numSpriteInstances;i++)
			{
				// Each object is four bytes: type, x, y and a trigger byte.
				int index=1+i*4;
				byte a=collisionData[index+0];
				byte x=collisionData[index+1];
				byte y=collisionData[index+2];
				byte overrideValue=collisionData[index+3];
				// A 0 trigger byte becomes 11, trigger 1 on both layouts.
				if(overrideValue==0) overrideValue=11;
				// tens digit applies to the mirrored layout, units digit to the normal one
				byte triggerId;
				if(mirroredTracks[selectedTrack]==1)
				{
					triggerId=(byte)(overrideValue/10);
				}else
				{
					triggerId=(byte)(overrideValue%10);
				}
				// Types below 50 are skipped; objectCount counts only types 50 and up.
				if(a>=50)
				{
					if(a==50)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)32,(byte)32,a,triggerId,zoneCount);
						zoneCount++;
					}else if(a==51)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)24,(byte)24,a,triggerId,zoneCount);
						zoneCount++;
					}else if(a==52)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)16,(byte)16,a,triggerId,zoneCount);
						zoneCount++;
					}else if(a==53)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)24,(byte)24,a,triggerId,zoneCount);
						zoneCount++;
					}else if(a==54)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)24,(byte)24,a,triggerId,zoneCount);
						zoneCount++;
					}else if(a==68)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)24,(byte)24,a,triggerId,zoneCount);
						zones[zoneCount].active=1;
						zoneCount++;
					}else if(a>=60)
					{
						decors[decorCount]=new TileZone(x,y,(byte)17,(byte)17,a,triggerId,decorCount);
						decors[decorCount].active=1;
						decorCount++;
						decors[decorCount]=new TileZone(x,y,(byte)17,(byte)17,(byte)(a+4),triggerId,decorCount);
						decors[decorCount].active=1;
						decorCount++;
					}else if(a>=55)
					{
						zones[zoneCount]=new TileZone(x,y,(byte)16,(byte)16,a,triggerId,zoneCount);
						zoneCount++;
					}
					objectCount++;
				}
			}
			// allhouses.dat per layout: a leading int, the entry count and six bytes per entry,
			// then two racing lines each as a count and points of x, y and type, then the wall
			// count and five bytes per wall.
			ResourceReader houseReader=ResourceReader.open("/allhouses.dat");
			houseReader.skipBlocks(trackOrder[trackIndex]);
			houseReader.readInt();
			houseCount=houseReader.readByte();
			houseRow=new byte[houseCount];
			houseMinX=new byte[houseCount];
			houseMaxX=new byte[houseCount];
			houseVertical=new boolean[houseCount];
			houseLocked=new boolean[houseCount];
			houseReversed=new boolean[houseCount];
			for(byte i=0;i<houseCount;i++)
			{
				houseRow[i]=houseReader.readByte();
				houseMinX[i]=houseReader.readByte();
				houseMaxX[i]=houseReader.readByte();
				houseVertical[i]=houseReader.readByte()==1;
				houseLocked[i]=houseReader.readByte()==1;
				houseReversed[i]=houseReader.readByte()==1;
			}
			trackPointCount=houseReader.readInt();
			pathX[0]=new short[trackPointCount];
			pathY[0]=new short[trackPointCount];
			pathTypes[0]=new byte[trackPointCount];
			for(int i=0;i<trackPointCount;i++)
			{
				pathX[0][i]=houseReader.readShort();
				pathY[0][i]=houseReader.readShort();
				pathTypes[0][i]=houseReader.readByte();
			}
			trackPointCount=houseReader.readInt();
			pathX[1]=new short[trackPointCount];
			pathY[1]=new short[trackPointCount];
			pathTypes[1]=new byte[trackPointCount];
			for(byte i=0;i<trackPointCount;i++)
			{
				pathX[1][i]=houseReader.readShort();
				pathY[1][i]=houseReader.readShort();
				pathTypes[1][i]=houseReader.readByte();
			}
			wallCount=(byte)houseReader.readInt();
			int height=trackHeight*cellHeight;
			for(byte i=0;i<wallCount;i++)
			{
				byte b=houseReader.readByte();
				short wallX=houseReader.readShort();
				short wallY=houseReader.readShort();
				// On mirrored tracks wall y flips about the track height, less 6 pixels and the
				// car sprite height.
				if(mirroredTracks[selectedTrack]==1) wallY=(short)(height-wallY-6-carSpriteHeight);
				setSpriteShadow(i,b,wallX,wallY);
			}
			// Point types hold two digits like triggers, tens for the mirrored layout and units
			// for the normal one; the digit must be picked before mirrorLayout swaps types.
			if(mirroredTracks[selectedTrack]==1)
			{
				for(int i=0;i<trackPointCount;i++)
				{
					pathTypes[0][i]=(byte)(pathTypes[0][i]/10);
					pathTypes[1][i]=(byte)(pathTypes[1][i]/10);
				}
				mirrorLayout();
			}else
			{
				for(int i=0;i<trackPointCount;i++)
				{
					pathTypes[0][i]=(byte)(pathTypes[0][i]%10);
					pathTypes[1][i]=(byte)(pathTypes[1][i]%10);
				}
			}
			houseReader.close();
			houseReader=null;
			System.gc();
			// Arrow directions are computed last, from the final, possibly mirrored, points.
			buildTurnTable();
		}catch(Exception xp)
		{
		}
	}
	/*
	 * 
	 * Precomputes, for every path point, which of the 8 direction arrows points along the track.
	 * 
	 */
	public void buildTurnTable()
	{
		pathDirs=new byte[2][trackPointCount];
		for(int i=0;i<2;i++)
		{
			for(int j=0;j<trackPointCount;j++)
			{
				int idx=j%trackPointCount;
				int wrapAheadIdx=(j+2)%trackPointCount;
				// The direction runs from point j to two points ahead, with y counted upward;
				// adding 22 before dividing by 45 rounds to the nearest of eight 45 degree
				// sectors, e.g. an angle of 30 gives 52/45 = 1.
				int trueAngle=Kart.normalizeAngle(Kart.atan2Deg(pathX[i][wrapAheadIdx]-pathX[i][idx],pathY[i][idx]-pathY[i][wrapAheadIdx])+22);
				pathDirs[i][j]=(byte)(trueAngle/45);
			}
		}
	}
	public int tileIndex(int x,int y)
	{
		// 32 pixel cells, eight per row: (70, 40) gives 2 + 1*8 = 10.
		return (x>>5)+(y>>5<<3);
	}
	/*
	 * 
	 * Splits every track block into an upper and a lower tile.
	 * 
	 */
	public byte[][] expandTrack(byte[][] block)
	{
		byte[][] expanded=new byte[trackHeight*2][trackWidth];
		for(int row=0;row<trackHeight*2;row++)
		{
			for(int column=0;column<trackWidth;column++)
			{
				// Each block row gives two rows: the even one takes tileMirror[2*tile], the odd
				// one tileMirror[2*tile+1].
				int tile=block[row>>1][column];
				if(tile!=-1)
				{
					int tableIdx=tile<<1;
					if((row&1)!=0)
					{
						tile=tileMirror[tableIdx+1];
					}else
					{
						tile=tileMirror[tableIdx];
					}
				}
				// Everything is stored plus one, so a -1 block becomes 0, the empty value
				// buildMinimap skips.
				tile++;
				expanded[row][column]=(byte)tile;
			}
		}
		return expanded;
	}
	public void saveGears()
	{
		// Copies all five levels of cars[0] into the slot; loadGears does the reverse and rebuilds
		// tuning from gearValues.
		for(int gear=0;gear<5;gear++)
		{
			playerStats[playerIndex][gear]=cars[0].gearLevels[gear];
		}
	}
	/*
	 * 
	 * Gives the computer cars the player's first three upgrade levels.
	 * 
	 */
	public void syncGears()
	{
		for(int i=1;i<carCount;i++)
		{
			for(int n=0;n<3;n++)
			{
				cars[i].gearLevels[n]=cars[0].gearLevels[n];
				cars[i].tuning[n]=gearValues[n][cars[i].gearLevels[n]];
				// Kind 1 takes midGearValues instead of gearValues for these cars.
				if(n==1) cars[i].tuning[n]=midGearValues[cars[i].gearLevels[n]];
			}
		}
	}
	public static int sqrt(int x)
	{
		// Branches bring the index below 256 and shift the looked-up value back; e.g. 65536 reads
		// logTable[64] shifted left by 1, and a negative input returns -1.
		if(x>=65536)
		{
			if(x>=16777216)
			{
				if(x>=268435456)
				{
					if(x>=1073741824)
					{
						return logTable[x>>24]<<8;
					}
					return logTable[x>>22]<<7;
				}
				if(x>=67108864)
				{
					return logTable[x>>20]<<6;
				}
				return logTable[x>>18]<<5;
			}
			if(x>=1048576)
			{
				if(x>=4194304)
				{
					return logTable[x>>16]<<4;
				}
				return logTable[x>>14]<<3;
			}
			if(x>=262144)
			{
				return logTable[x>>12]<<2;
			}
			return logTable[x>>10]<<1;
		}
		if(x>=256)
		{
			if(x>=4096)
			{
				if(x>=16384)
				{
					return logTable[x>>8];
				}
				return logTable[x>>6]>>1;
			}
			if(x>=1024)
			{
				return logTable[x>>4]>>2;
			}
			return logTable[x>>2]>>3;
		}
		if(x>=0)
		{
			return (logTable[x]&0xff)>>4;
		}
		return -1;
	}
	public void loadGears()
	{
		for(int gear=0;gear<5;gear++)
		{
			cars[0].gearLevels[gear]=playerStats[playerIndex][gear];
			cars[0].tuning[gear]=gearValues[gear][playerStats[playerIndex][gear]];
		}
	}
	public String formatBest(int track,int type)
	{
		// 0 means no record and gives the dashed placeholder.
		if(recordValues[track][type]==0)
			return "--:--:---";
		return formatTime(recordValues[track][type]);
	}
	public String bestHolder(int track,int type)
	{
		if(recordValues[track][type]==0)
			return "";
		return recordNames[track][type];
	}
	/*
	 * 
	 * Formats milliseconds as m:ss:mmm.
	 * 
	 */
	public String formatTime(long time)
	{
		if(time==-1)
			return texts[77];
		// E.g. 83456 ms gives 83 s, then 1 min, 456 ms and 23 s left, so 1:23:456; milliseconds
		// pad to three digits and seconds to two.
		int seconds=(int)time/1000;
		int minutes=seconds/60;
		time=time-(seconds*1000);
		seconds=seconds-minutes*60;
		String text=""+time;
		if(time<100) text="0"+text;
		if(time<10) text="0"+text;
		text=""+seconds+":"+text;
		if(seconds<10) text="0"+text;
		return ""+minutes+":"+text;
	}
}
