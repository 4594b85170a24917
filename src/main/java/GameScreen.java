/*
 * Runs a whole phone game from one screen object: a chain of menus, story and result pages, a
 * loading scene, and the stealth levels themselves, all chosen by the static sceneState.
 * paintState picks the drawing routine and handleInput the key handling for the current scene.
 * Every scene change sets sceneState and then calls enterState, which resets the shared menu
 * fields and fills in that scene's labels, list range and images. Scene 13 loads assets on fixed
 * ticks and then moves to nextScene. During play (scene 14), paintWorld draws and steps the
 * lasers, cameras, guards, gates, switches, objects and plates from the static short tables that
 * loadLevel fills. These write shared flags such as moveBlocked, playerFrozen, panning and
 * nextScene, which updatePlay reads on the next update to move the player or to end the level.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Methods called here but not defined in the class, such as loadRecord, readInt, storeRecord,
 * isKeyDown, enterState helpers of the base, scaleSin, scaleCos and angleTo, come from its
 * supertypes. Nearly all game state is static, so it lives as long as the class, not the instance.
 */
public class GameScreen
  extends BaseScreen
  implements SineTable
{
  /**
   * Plays menu and level music. It is created once on event 0, and resetMenu and selectOption
   * drive it.
   */
  private SoundPlayer sound;
  /**
   * Default font. The text methods fall back to it for any style other than 1 or 2, and
   * paintScrollList always lays text out with it.
   */
  private Font font;
  /**
   * Font used by drawText and drawTextAligned for style 1. The menus draw unselected rows with it.
   */
  private Font buttonSprite;
  /**
   * Font used for style 2. The menus draw the row under the cursor with it.
   */
  private Font cursorSprite;
  /**
   * Lays out and draws wrapped text. Its line height and line count drive the scroll fields
   * textLines, paneLines, scrollLine and textY.
   */
  private WrappedText listRenderer;
  /**
   * Turns a text index into its string. Menu rows, headings and soft labels are all stored as
   * indices and looked up at draw time.
   */
  private IndexMapper indexMapper;
  public static Random random;
  public static boolean soundOn;
  /**
   * Current scene. It selects the routine in paintState and the branch in handleInput, and it
   * should only be changed just before a call to enterState, which prepares the new scene.
   */
  public static int sceneState = 0;
  /**
   * Tick counter for the title, intro and loading scenes. Whoever enters scene 13 or 1 resets it
   * to 0, and the loader switches scenes once it passes 20.
   */
  public static int sceneTimer;
  /**
   * Text index of the lower-left soft key label. paintLevelLabels skips it when it is -1, which
   * enterState sets before each scene fills it in.
   */
  public static int leftSoftLabel;
  public static int rightSoftLabel;
  /**
   * Text index of the heading for menus and result pages, or -1 after enterState when the scene
   * has none.
   */
  public static int titleIndex;
  /**
   * Passed as the y argument of drawTextAligned when the heading is drawn, so it holds a screen y
   * such as 20 or 160 rather than a style number.
   */
  public static int messageStyle;
  public static int scrollTextId;
  public static int focusIndex;
  public static int scrollOffset;
  /**
   * First text index in the current menu list. Row i shows text firstIndex + i.
   */
  public static int firstIndex;
  /**
   * Last text index in the current menu list, inclusive, so a list holds lastIndex - firstIndex +
   * 1 rows and the cursor runs from 0 to lastIndex - firstIndex.
   */
  public static int lastIndex;
  /**
   * Together with listTop, set to 60 and 62 in scene 22, this gives the stage select its page size
   * of listTop - listStart + 1 = 3.
   */
  public static int listStart;
  public static int listTop;
  /**
   * Screen y of the first menu row. Each later row sits itemHeight pixels lower.
   */
  public static int listY;
  public static int itemHeight;
  /**
   * Row index within the visible list, not a text index. Handlers wrap it from the top to the
   * bottom row and back.
   */
  public static int cursor;
  /**
   * Current level, 0 to 8. It picks the level asset, the music group (0–2, 3–5, 6–8), the gate
   * sheet in loadResources and the crystal drain rate in updateGame.
   */
  public static int stage;
  /**
   * Count of saved option slots. Event 0 sets it to 9, and it sizes optionCodes and the record
   * layout in transferRecords.
   */
  public static int recordCount;
  /**
   * One code per stage-select slot. handleInput scene 22 reads optionCodes[cursor + 3 * page] and
   * maps 20..28 to stages 0..8.
   */
  public static int[] optionCodes;
  public static Image logoImage;
  public static Image backgroundImage;
  public static Image fadeImageA;
  public static Image fadeImageB;
  public static Image levelImage1;
  public static Image levelImage2;
  public static Image bonusImageA;
  public static Image bonusImageB;
  public static Image endImage;
  public static Image gameOverImage;
  /**
   * Number of unlocked stages. It is saved in the record, set to 1 when no record exists, raised
   * by one when the highest unlocked stage is completed, and capped at 9.
   */
  public static int itemCount;
  /**
   * Names of the three high scores, kept in the same order as rankScores. insertScore shifts both
   * arrays together.
   */
  public static String[] labels = {"AAAA", "AAAA", "AAAA"};
  /**
   * High score table, highest first. insertScore keeps that order, and scene 18 replaces it with
   * three zeros.
   */
  public static int[] rankScores = new int[3];
  /**
   * Copied from currentTick at the start of every updateGame and passed to every sprite update.
   * canMove lets the player step only once it has reached 50.
   */
  public static int animFrame;
  /**
   * Counts updateGame calls. Modulo tests on it pace the clock (every 10th call), the laser,
   * camera and guard tick counters (every 5th) and the bob of hint arrows (bobTimer / 10 % 2).
   */
  public static int bobTimer;
  /**
   * Raised by one every tenth update in play while no plate is showing. drawClock prints it as
   * minutes and seconds, and enterState scene 16 subtracts it from 3600 for the level score.
   */
  public static int elapsedSeconds;
  public Sprite mainSprite;
  public SpriteSheet scene;
  public CollisionBox[] elements;
  public int rowStride;
  public int[] rowOffsets;
  /**
   * Set on result pages once the page's intro animation has ended. handleInput then allows
   * scrolling and accepts select only while it is true.
   */
  public boolean hasNext;
  /**
   * Text index shown under the game-over heading. 78 is the resting value. Failures set 73
   * (guard), 74 (camera), 75 (laser) and 76 or 77 (time), and drawGameOver titles 76 and 77 as
   * TIME OVER.
   */
  public int gameOverText;
  public boolean flagA;
  /**
   * Set by the menu draw routines once the menu's opening animation step has run. The options,
   * page list and text screens accept select only after that.
   */
  public boolean confirmed;
  /**
   * Scene that the loading scene 13 switches to when it ends. In play, paint routines set it to 16
   * (level done) or 20 (caught or timed out), and updatePlay acts on it at the next update.
   */
  public static int nextScene;
  /**
   * Animated sprite shown during the loading scene. drawTitle and drawIntro build it, and
   * enterState scene 13 resets its animation, so it must exist before scene 13 is entered.
   */
  public Sprite introSprite;
  /**
   * Progress of the opening cutscene (scene 3). 1 once its first animation has ended, then 2 after
   * the player presses select, which starts the closing animation.
   */
  public static int cutsceneStep;
  public Sprite outroSprite;
  /**
   * Set by drawLevelList once the main menu's opening animation step has run. handleInput scene 4
   * accepts select only while it is true.
   */
  public boolean listReady;
  /**
   * Decides where story pages 24 to 26 lead on select. 0 starts that page's first stage, anything
   * else returns to stage select. Scene 5 sets it to 0 for both entries.
   */
  public static int counterA;
  /**
   * Stage-select page whose entries the cursor can pick, 0 to 2. It never goes past the last page
   * holding unlocked stages.
   */
  public static int selectedPage;
  /**
   * Stage-select page currently drawn, 0 to 2. It may run ahead of selectedPage onto a locked
   * page, which is then shown greyed and cannot be chosen.
   */
  public static int viewedPage;
  /**
   * Entries per stage-select page in paintPageIndicator. It matches the three slots per page used
   * by the selection code.
   */
  public int lineCount;
  /**
   * Name stored with a new high score. It is rebuilt from nameBuffer after each edit, so the two
   * always hold the same four characters.
   */
  public static String playerName = "ANON";
  public static StringBuffer nameBuffer = new StringBuffer("ANON");
  /**
   * Index of the character being edited in nameBuffer, kept within 0 to 3 by handleInput.
   */
  public static int cursorPos;
  public static int blinkTimer;
  public static char currentChar = 'A';
  /**
   * Point where the last traceRay call stopped, in map pixels. It is written only when traceRay
   * returns 1 or 2.
   */
  public static int rayStopX;
  public static int rayStopY;
  public static int laserCount;
  public static short[][] layerTable;
  /**
   * Number of guard paths, set by loadLevel to the highest path id in waypointData plus one. It
   * sizes directionTable.
   */
  public static int pathCount;
  public static short[][] pathTable;
  /**
   * Level countdown. It is set to 103 when the first terminal or switch is used, drained in
   * updateGame by 1, 2, 3 or 9 per tenth update depending on the stage, drawn as a bar by
   * drawClock, and ends the level as a time-out in updatePlay once it reaches 0 while dirty is
   * set.
   */
  public static int crystalCount;
  public static int waypointCount;
  public static int gridHeight;
  /**
   * Guard paths built by resetLevel, one row per path id. Each waypoint takes three shorts: x, y
   * and the direction to walk next.
   */
  public static short[][] directionTable;
  public static short[][] spotTable;
  public static int enemyCount;
  /**
   * Guard rows of 20 shorts: 0,1 position; 2 state; 3 direction; 4 cone width in degrees; 5,6 cone
   * edges; 7 view range; 8 path id; 9 start waypoint; 10 cone cut; 11 tick counter; 12 spotted
   * flag; 13–15 indices into the path for the next x, y and direction; 16 variant; 17 hold flag;
   * 18 pause length; 19 turn length.
   */
  public static short[][] enemies;
  public static int mapIndexC;
  public static short[][] doorData;
  public Sprite[] npcSprites;
  /**
   * Index into gateData and gateSprites of the door that drawPlates opens when a case-49 plate
   * finishes panning back on stages below 6.
   */
  public static int activeGateIndex;
  public static int chainCount;
  public static short[][] enemyData;
  /**
   * Per-frame camera pan step in pixels, one tile or zero per axis. updateGame adds it to the
   * camera view while it is non-zero. Gate states 2 and 4 and the plates set it.
   */
  public static int scrollX;
  public static int scrollY;
  /**
   * Number of rows in objectData. drawObjects loops only up to it.
   */
  public static int objectCount;
  public static short[][] boxData;
  public static int boxCount;
  public static short[][] cellData;
  public Sprite cellSprite;
  public static int coinCount;
  public static short[][] ceilingCodes;
  public Sprite cutsceneSprite;
  public int blinkFrame;
  public boolean blink;
  public static short markX;
  public static short markY;
  /**
   * Set when the player first uses a terminal or switch object. It starts the countdown, hides the
   * marker sprite, keeps kind-3 objects from blocking and allows a time-out failure.
   */
  public static boolean dirty;
  public static short exitX;
  public static short exitY;
  public static int kitX;
  public static int kitY;
  public static int drawState;
  /**
   * Counts down from 200 while disguised. The sprite swap happens at 180, the player blinks
   * outside 20..180, and the disguise ends at 0.
   */
  public static int disguiseTimer;
  public static int drawMode;
  public Sprite clockSprite;
  public Sprite playerSprite;
  public Sprite bulletSprite;
  public Sprite coinSprite;
  public Sprite doorSprite;
  public Sprite[] enemySprites;
  public Sprite[] bulletSprites;
  public Sprite[] boxSprites;
  public Entity[] mainFrames;
  public Entity[] playerFrames;
  public Entity[] guardFrames;
  public Entity[] extraFrames;
  public Entity[] clockFrames;
  public Image hudImage;
  public Image capLeftImage;
  public Image capRightImage;
  public Image capBottomImage;
  public Image capTopImage;
  public Image arrowImage;
  public Image iconImage;
  /**
   * While non-null in scene 14, this mini game replaces both drawing and input of the level.
   */
  public static DigitGameScreen digitGame;
  /**
   * While non-null in scene 14 and digitGame is null, this dialog replaces both drawing and input
   * of the level.
   */
  public static BonusDialog bonusDialog;
  /**
   * Extra mode for stages 6 to 8. 0 and 4 run the map level with the clock, 1 loads only the
   * dialog, 2 makes updatePlay restart the level, and 3 makes it switch to 4 and reload the stage.
   */
  public static int bonusLevel;
  /**
   * Player position in map pixels. The sprite is placed at this minus the camera view.
   */
  public static int playerX;
  public static int playerY;
  /**
   * Centre of playerBounds in map pixels, refreshed whenever the player moves or its sprite is
   * replaced. Laser culling, the camera checks and the guard checks use it.
   */
  public static int focusX;
  public static int focusY;
  /**
   * Facing set by updatePlay: 0 up, 1 down, 2 left, 3 right. It picks the walk animation, the
   * probe side in updateHitBoxes and how gates shrink their boxes.
   */
  public static int playerFacing;
  public static int stepSize = 6;
  /**
   * Player sprite bounds in screen coordinates. They are refreshed by updateHitBoxes and after
   * each step, and every contact test against the player reads them.
   */
  public static RectShape playerBounds;
  /**
   * Scratch rectangle for guard bounds. paintEnemies and updateGates overwrite it for each guard
   * they test.
   */
  public static RectShape hitBox;
  public static RectShape enemyRect;
  /**
   * First of three probe points in map pixels, set by updateHitBoxes just beyond the side the
   * player faces. Movement, gates, switches, objects and obstacles test them.
   */
  public static int probe1X;
  public static int probe1Y;
  public static int probe2X;
  public static int probe2Y;
  public static int probe3X;
  public static int probe3Y;
  /**
   * True while a plate message or its pan is on screen. It pauses the clock, the laser, camera and
   * guard logic, the disguise countdown and player movement.
   */
  public static boolean plateShowing;
  /**
   * Set when a laser, camera or guard catches the player, and for the kit pick-up. updatePlay then
   * ignores movement keys until resetLevel or the kit swap clears it.
   */
  public static boolean playerFrozen;
  public static boolean alarmed;
  /**
   * 1 while the camera is being panned to show a target. Laser, camera and guard logic pause, the
   * camera stops following the player, and canMove refuses steps.
   */
  public static int panning;
  /**
   * Frames that the walk animation keeps running after the last step. Each step resets it to
   * standDelay, and when it reaches 0 the sprite shows frame 0.
   */
  public static int standTimer;
  public static int standDelay = 4;
  /**
   * Score of the last finished level, set by enterState scene 16 and added to score there.
   */
  public static int levelScore;
  public static int score;
  public static int contentHeight;
  /**
   * Lines the current text pane is scrolled by. textY moves one line height for each line, so both
   * change together.
   */
  public static int scrollLine;
  public static int textY;
  /**
   * Total lines of the last text drawn by paintScrollList. paneLines holds how many of them fit in
   * its pane, and the pair bounds scrolling.
   */
  public static int textLines;
  public static int paneLines;
  public int scrollMarker;
  public int paneHeight;
  /**
   * Image drawn by paintScrollList when lines are scrolled past above. hudImageB is drawn when
   * more lines are below.
   */
  public Image downArrow;
  public Image hudImageB;
  public static int cameraX;
  public static int cameraY;
  /**
   * Wall grid indexed [column][row]. loadLevel sets a cell true for each '#' in the map text, and
   * traceRay and the movement check read it.
   */
  public boolean[][] blocked;
  /**
   * Tile size in pixels from the level's cell line. Clamps, probe margins, pan steps and gate
   * trims are all in multiples of it.
   */
  public static int tileWidth;
  public static int tileHeight;
  /**
   * Map size in tiles from the map block. The camera clamps use width mapColumns * tileWidth - 240
   * and height mapRows * tileHeight - 288.
   */
  public static int mapColumns;
  public static int mapRows;
  public Camera camera;
  public int cameraLimit;
  public boolean[] keyStates;
  public Entity[] cacheFrames;
  public static int cacheCount;
  /**
   * Laser rows of 12 shorts. The column layout is given in paintLasers. Types 0 and 1 are fixed
   * beams, 2 and 3 sliding beams, 4 and 5 rotating beams.
   */
  public static short[][] laserData;
  /**
   * Security camera rows of 14 shorts: 1,2 position; 3 state; 4 half-width of the cone; 5 facing;
   * 6,7 sweep limits; 8 range; 9 cut; 10 tick counter; 11 spotted flag; 12 sweep direction; 13
   * link id.
   */
  public static short[][] cameraData;
  /**
   * Waypoint rows of 5 shorts: waypoint number from 1 (0 rows are skipped), path id, x, y and the
   * direction to walk from there.
   */
  public static short[][] waypointData;
  /**
   * Switch rows of 5 shorts: action kind, link id, x, y, and state (0 ready, 1 used).
   */
  public static short[][] triggerData;
  /**
   * Door rows of 5 shorts: kind (0–5 doors, 6 and 7 exits), x, y, state and the link id shared
   * with a switch or plate.
   */
  public static short[][] gateData;
  /**
   * Object rows of 8 shorts: x, y, width, height, kind (1 terminal, 2 and 3 switches, 4 exit),
   * link id to a plate, and at index 7 the flag that unlocks a kind-4 exit.
   */
  public static short[][] objectData;
  /**
   * Obstacle rows of 5 shorts: frame index into obstacleFrames, then x, y, width and height in map
   * pixels.
   */
  public static short[][] obstacleData;
  /**
   * Plate rows of 8 shorts: text offset (text = value + 38), x, y, width, height, state, link id,
   * and pan step (0 out, 1 back, 2 done).
   */
  public static short[][] plateData;
  public static int cameraCount;
  public Entity[] obstacleFrames;
  public Sprite[] gateSprites;
  public Sprite[] triggerSprites;
  public Sprite[] objectSprites;
  public Sprite terminalSprite;
  public Sprite markerSprite;
  public Sprite exitSprite;
  public Sprite kitSprite;
  public static short markerX;
  public static short markerY;
  /**
   * Disguise progress: 0 kit available, 1 disguised, 2 used up. While it is 1, cameras and guard
   * cones ignore the player.
   */
  public static int disguiseMode;
  /**
   * Chooses the animation range while disguised: set 0 uses animations 4 to 7, set 1 uses 0 to 3.
   */
  public static int disguiseSet;
  /**
   * Set during a frame by anything that should stop the player's next step (doors, switches,
   * objects, plates, guards in disguise). updatePlay reads it and then clears it.
   */
  public static boolean moveBlocked;
  /**
   * Scratch bounds of the door being tested. updateGates refetches and trims it in place for each
   * door.
   */
  public static RectShape gateBounds;
  public Image coinImage;
  /**
   * Map point at the screen centre, view plus (120, 160), recorded by updateScroll. drawObstacles
   * uses it to skip far obstacles when testing the probes.
   */
  public static int viewCenterX;
  public static int viewCenterY;
  
  public GameScreen(MIDlet midlet)
  {
    super(midlet);
    // With offsets[0] left at 0, a stride of 432 makes the eight offsets 0, -432, -864 and so on
    // down to -3024.
    rowStride = 432;
    // Each of the eight rows lies one stride further up than the one before
    int[] offsets = new int[8];
    offsets[1] = 0 - rowStride;
    offsets[2] = 0 - 2 * rowStride;
    offsets[3] = 0 - 3 * rowStride;
    offsets[4] = 0 - 4 * rowStride;
    offsets[5] = 0 - 5 * rowStride;
    offsets[6] = 0 - 6 * rowStride;
    offsets[7] = 0 - 7 * rowStride;
    rowOffsets = offsets;
    
    // 78 is the neutral value that the game-over screen restores after it closes. Only 76 and 77
    // make drawGameOver print TIME OVER.
    gameOverText = 78;
    lineCount = 3;
    blinkFrame = 0;
    blink = false;
    scrollMarker = 0;
    paneHeight = 0;
  }
  
  /**
   * Handles events coming from the base screen. Event 0 builds sound, fonts, images, the random
   * source and the saved records. Event 1 stops the music and moves an active level to the pause
   * menu. Event 5 replays the current scene's music. Event 3 saves the records. The event is
   * always passed on to super afterwards.
   */
  public void dispatchEvent(int event)
  {
    if (event == 0)
    {
      // Timing is set before setActive so the first updates run at the chosen pace.
      setStepDelay(50);
      setTimeout(500);
      setActive(true);
      sound = new MenuSoundPlayer(this, 8);
      sound.playTrack(0, 1036, -1, 0);
      
      // The three fonts are built from sprite sets, and buttonSprite and cursorSprite become text
      // styles 1 and 2.
      font = Font.fromSprites(ResourceLoader.getSprites(1026));
      cursorSprite = Font.fromSprites(ResourceLoader.getSprites(1024));
      buttonSprite = Font.fromSprites(ResourceLoader.getSprites(1025));
      listRenderer = new WrappedText(this);
      indexMapper = new IndexMapper(1037);
      logoImage = ResourceLoader.getImage(1035);
      downArrow = ResourceLoader.getImage(1034);
      hudImageB = ResourceLoader.getImage(1028);
      
      backgroundImage = ResourceLoader.getImage(27650);
      
      // Drops the loader's cached data once everything needed for the menus has been taken out of
      // it.
      ResourceLoader.releaseCache();
      random = new Random();
      
      // One saved record per option code
      recordCount = 0;
      // Nine increments give recordCount 9, one slot per stage.
      recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;
      
      optionCodes = new int[recordCount];
      
      // Reads the saved record, if any, into itemCount, optionCodes, labels and rankScores.
      // optionCodes must already be sized, which is why the array is created first.
      transferRecords(0);
      // The body writes nine slots per pass, so recordCount must be a multiple of nine. With 9 it
      // runs once and gives codes 20 through 28 in slot order.
      for (int i = 0; i < recordCount;)
      {
        optionCodes[(i++)] = 20;
        optionCodes[(i++)] = 21;
        optionCodes[(i++)] = 22;
        optionCodes[(i++)] = 23;
        optionCodes[(i++)] = 24;
        optionCodes[(i++)] = 25;
        optionCodes[(i++)] = 26;
        optionCodes[(i++)] = 27;
        optionCodes[(i++)] = 28;
      }
    }
    else if (event == 1)
    {
      resetMenu();
      // Only the level scene is paused: scroll state is reset and scene 12, the pause menu with
      // resume, sound and quit entries, is entered.
      if (sceneState == 14)
      {
        scrollLine = 0;
        textY = 0;
        scrollMarker = 0;
        sceneState = 12;
        enterState();
      }
    }
    else if (event == 2) {}
    if (event == 5)
    {
      // The music choice mirrors enterState: track 0 for the menus, 2, 3 or 4 by stage group in
      // play, 6 for level complete and 7 for game over. selectOption plays nothing in scene 12 or
      // while sound is off.
      switch (sceneState)
      {
      case 3: 
        selectOption(0);
        break;
      case 4: 
        selectOption(0);
        break;
      case 14: 
        switch (stage)
        {
        case 0: 
        case 1: 
        case 2: 
          selectOption(2);
          break;
        case 3: 
        case 4: 
        case 5: 
          selectOption(3);
          break;
        case 6: 
        case 7: 
        case 8: 
          selectOption(4);
        }
        break;
      case 16: 
        selectOption(6);
        break;
      case 20: 
        selectOption(7);
        break;
      }
      
    }
    else if (event == 3)
    {
      // Saves the current records so unlocked stages and scores survive.
      transferRecords(1);
    }
    super.dispatchEvent(event);
  }
  
  /**
   * Stops the sound player's channel 0. enterState calls it on every scene change before choosing
   * new music.
   */
  public void resetMenu()
  {
    sound.stop(0);
  }
  
  /**
   * Plays track option on channel 0 after stopping what was playing.
   */
  public void selectOption(int option)
  {
    // In scene 12, selectOption plays nothing. Otherwise it plays only while the sound is on.
    if (sceneState == 12) {
      return;
    }
    if (soundOn)
    {
      // Stopping first keeps two tracks from overlapping when a scene is re-entered.
      resetMenu();
      sound.setEnabled(true);
      sound.play(0, option);
    }
  }
  
  /**
   * Inserts score into the table at the first rank it beats and saves the records. A score of 0,
   * or one not above any entry, changes nothing. A tie does not displace the existing entry.
   */
  public void insertScore()
  {
    for (int i = 0; i < rankScores.length; i++)
    {
      // For example, with ranks {500, 300, 100} and score 400, i is 1. The loop moves 300 down to
      // rank 2, dropping 100, and 400 with playerName goes into rank 1.
      if ((rankScores[i] < score) && (score != 0))
      {
        // Shifts from the bottom up so each entry is copied before being overwritten. The last
        // rank falls off.
        for (int j = rankScores.length - 1; j > i; j--)
        {
          rankScores[j] = rankScores[(j - 1)];
          labels[j] = labels[(j - 1)];
        }
        labels[i] = playerName;
        rankScores[i] = score;
        // The table is saved as soon as it changes, and the return keeps the score from being
        // inserted twice.
        transferRecords(1);
        return;
      }
    }
  }
  
  /**
   * Moves the saved record 0 in or out. direction 0 loads and 1 saves, and any other value does
   * nothing. Both sides use the same order: itemCount, recordCount option codes, three labels,
   * three rank scores. Any change to one side must be made to the other, or loaded fields shift.
   */
  public void transferRecords(int direction)
  {
    if (direction == 0)
    {
      // readInt and readString consume loadedData from readPos, so readPos must be reset before
      // the first read.
      loadedData = loadRecord(0);
      readPos = 0;
      if (loadedData != null)
      {
        itemCount = readInt();
        for (int i = 0; i < recordCount; i++) {
          optionCodes[i] = readInt();
        }
        for (int i = 0; i < labels.length; i++) {
          labels[i] = readString();
        }
        for (int i = 0; i < rankScores.length; i++) {
          rankScores[i] = readInt();
        }
      }
      else
      {
        // Without a saved record only the first stage is unlocked, and the other fields keep their
        // current values.
        itemCount = 1;
      }
      // The buffer is dropped so it does not stay in memory after loading.
      loadedData = null;
    }
    else
    {
      if (direction != 1) {
        return;
      }
      // A fresh 256-byte buffer holds the whole record. writePos starts at 0 so the write begins
      // at its start.
      writeBuffer = new byte[256];
      writePos = 0;
      
      writeInt(itemCount);
      for (int i = 0; i < recordCount; i++) {
        writeInt(optionCodes[i]);
      }
      for (int i = 0; i < labels.length; i++) {
        writeString(labels[i]);
      }
      for (int i = 0; i < rankScores.length; i++) {
        writeInt(rankScores[i]);
      }
      storeRecord(0, writeBuffer);
      // Dropped after storeRecord so the buffer is not kept between saves.
      writeBuffer = null;
    }
  }
  
  /**
   * Runs once per tick. It advances the timers, steps the clock and camera during play, and then
   * polls keys and runs handleInput for the current scene.
   */
  public void updateGame()
  {
    animFrame = currentTick();
    bobTimer += 1;
    // The clock and camera only run in the level scene, and only in bonus modes 0 and 4. Dialog
    // mode 1 has no map.
    if ((sceneState == 14) && ((bonusLevel == 0) || (bonusLevel == 4)))
    {
      if ((!plateShowing) && (bobTimer % 10 == 0)) {
        elapsedSeconds += 1;
      }
      // Drain per tenth update: 1 on stages 0 to 5, 3 on stage 6, 2 on stage 7, 9 on stage 8. For
      // example, 103 units on stage 8 last 12 steps before going below zero.
      if ((!plateShowing) && (crystalCount > 0) && (bobTimer % 10 == 0)) {
        switch (stage)
        {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
          crystalCount -= 1;
          break;
        case 6: 
          crystalCount -= 3;
          break;
        case 7: 
          crystalCount -= 2;
          break;
        case 8: 
          crystalCount -= 9;
        }
      }
      if ((scrollX != 0) || (scrollY != 0))
      {
        // Clamps the panned view to the map. With tileWidth 16 and 40 columns the x range is 0 to
        // 400, and with tileHeight 16 and 30 rows the y range is 0 to 192.
        camera.setPosition(Math.min(tileWidth * mapColumns - 240, Math.max(0, camera.getViewX() + scrollX)), Math.min(tileHeight * mapRows - 288, Math.max(0, camera.getViewY() + scrollY)));
        
        // The player sprite is placed in screen space, so every camera move needs it repositioned,
        // or it would drift with the view.
        playerSprite.setX(playerX - camera.getViewX());
        playerSprite.setY(playerY - camera.getViewY());
      }
      if ((camera != null) && (panning == 0))
      {
        // The player sprite is kept in screen space by subtracting the camera position after every
        // camera move.
        updateScroll();
        playerSprite.setX(playerX - camera.getViewX());
        playerSprite.setY(playerY - camera.getViewY());
      }
    }
    // Keys are polled before handleInput so the handlers see this tick's key state.
    pollKeys();
    handleInput();
    if (sceneState != 14) {
      // Outside play, a repaint is requested every tick. In play, repaints are requested by the
      // code that changes what is shown.
      refreshCursor();
    }
  }
  
  /**
   * Clears the 240 by 320 screen to black and draws the shared background at its top-left corner.
   * Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  public final void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    // releaseSprites drops the image before a level loads, so it is fetched again on the first
    // later use.
    if (backgroundImage == null) {
      backgroundImage = ResourceLoader.getImage(27650);
    }
    graphics.drawImage(backgroundImage, 0, 0, 20);
  }
  
  /**
   * Title scene 0. Draws the logo centred on a white screen. The first call builds the loading
   * sprite that scene 13 needs. After that, every 50th call moves on to scene 2, the sound prompt.
   */
  public void drawTitle(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x 120 centres the logo on the 240-pixel
    // screen.
    graphics.drawImage(logoImage, 120, 140, 17);
    if (introSprite == null)
    {
      Entity[] frames = ResourceLoader.getSprites(28673);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(28672);
      sheet.setFrames(frames);
      introSprite = new Sprite();
      introSprite.setSheet(sheet);
      introSprite.setAnimation(0);
      ResourceLoader.releaseCache();
    }
    else if (++sceneTimer % 50 == 0)
    {
      // The logo is released before the scene changes, since it is not drawn again.
      logoImage = null;
      sceneState = 2;
      enterState();
    }
  }
  
  /**
   * Scene 1: draws the two fade images above and below the screen middle, builds the loading
   * sprite on the first call, and goes to scene 0 after 50 more calls.
   */
  public void drawIntro(Graphics graphics)
  {
    graphics.setColor(155, 155, 0);
    drawBackground(graphics);
    // The first image sits with its bottom at y 140, the second starts at y 160, which leaves a 20
    // px gap.
    graphics.drawImage(fadeImageA, 120, 140 - fadeImageA.getHeight(), 17);
    graphics.drawImage(fadeImageB, 120, 160, 17);
    
    
    if (introSprite == null)
    {
      Entity[] frames = ResourceLoader.getSprites(28673);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(28672);
      sheet.setFrames(frames);
      introSprite = new Sprite();
      introSprite.setSheet(sheet);
      introSprite.setAnimation(0);
      ResourceLoader.releaseCache();
    }
    else if (++sceneTimer % 50 == 0)
    {
      fadeImageA = null;
      fadeImageB = null;
      sceneTimer = 0;
      sceneState = 0;
      enterState();
    }
  }
  
  public void drawOverlay(Graphics graphics) {}
  
  /**
   * Called on loading tick 5 for sprite scenes. Next scene 3 needs the outro sprite, and scenes 4,
   * 16 and 20 need the menu sheet as scene and mainSprite. Other scenes load nothing here.
   */
  public void loadLevelSprites()
  {
    switch (nextScene)
    {
    case 3: 
      Entity[] frames = ResourceLoader.getSprites(25601);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(25600);
      sheet.setFrames(frames);
      outroSprite = new Sprite();
      outroSprite.setSheet(sheet);
      outroSprite.setAnimation(0);
      break;
    case 4: 
    case 16: 
    case 20: 
      // The same sheet (27648 with frames 27649) is also loaded by enterState scene 12, and the
      // menu and result draw routines use frame numbers from it.
      frames = ResourceLoader.getSprites(27649);
      scene = ResourceLoader.getSpriteSheet(27648);
      scene.setFrames(frames);
      mainSprite = new Sprite();
      mainSprite.setSheet(scene);
      mainSprite.setAnimation(0);
    }
  }
  
  /**
   * Drops the menu sheet, sprite and background before a level is loaded, freeing memory for level
   * assets.
   */
  public void releaseSprites()
  {
    mainSprite = null;
    scene = null;
    elements = null;
    backgroundImage = null;
  }
  
  /**
   * Scene 21, the story page before stage select. The content only appears once the page's
   * animation has ended, which also sets hasNext so handleInput starts to accept keys.
   */
  public void drawStageStart(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      graphics.drawImage(levelImage2, 25, 20, 20);
      // Heading width 240, centre x 120, y 4, default font.
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 4, 17, 0);
      // Text 68 in a pane at y 200, 180 wide and 90 high.
      paintScrollList(graphics, 68, 200, 180, 90);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 24, the page-0 story. It follows the same pattern: animation, then image, heading and
   * text 69.
   */
  public void drawWinScreen(Graphics graphics)
  {
    drawBackground(graphics);
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      graphics.drawImage(levelImage1, 25, 20, 20);
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 2, 17, 0);
      paintScrollList(graphics, 69, 190, 150, 100);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 25, the page-1 story, showing text 70 under bonusImageA.
   */
  public void drawBonusScreen(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(bonusImageA, 25, 20, 20);
      
      scrollTextId = 70;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 2, 17, 0);
      paintScrollList(graphics, 70, 190, 150, 100);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 26, the page-2 story, showing text 71 under bonusImageB.
   */
  public void drawBonusScreen2(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(bonusImageB, 25, 20, 20);
      
      scrollTextId = 71;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 2, 17, 0);
      paintScrollList(graphics, 71, 190, 150, 100);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 27, the ending page after stage 8, showing text 72 under endImage.
   */
  public void drawLevelFail(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(endImage, 25, 35, 20);
      
      scrollTextId = 72;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 15, 17, 0);
      
      paintScrollList(graphics, 72, 215, 200, 100);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 20. After the animation, it shows the failure reason text gameOverText and then the
   * shared text 54 below it.
   */
  public void drawGameOver(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      graphics.drawImage(gameOverImage, 25, 35, 20);
      // Only time-outs (76 and 77) get the TIME OVER heading. Guard, camera and laser failures get
      // GAME OVER.
      drawTextAligned(graphics, (gameOverText == 76) || (gameOverText == 77) ? "TIME OVER" : "GAME OVER", 240, 120, 15, 17, 0);
      
      scrollTextId = 54;
      paintScrollList(graphics, gameOverText, 210, 200, 100);
      paintScrollList(graphics, 54, 260, 200, 100);
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Scene 16. Draws frame 23 of the menu sheet, the level image and both scores. No animation
   * gating is needed because the scores are already final from enterState.
   */
  public void drawLevelComplete(Graphics graphics)
  {
    drawBackground(graphics);
    
    scene.drawFrame(graphics, 23, 0, 0, 0);
    scene.select(23);
    
    graphics.drawImage(endImage, 25, 35, 20);
    drawText(graphics, "LEVEL COMPLETE", 120, 15, 17, 0);
    // levelScore and score were computed by enterState scene 16 before this first draw.
    drawText(graphics, new StringBuffer().append("Level Score: ").append(levelScore).toString(), 120, 220, 17, 0);
    drawText(graphics, new StringBuffer().append("Total Score: ").append(score).toString(), 120, 240, 17, 0);
    
    paintLevelLabels(graphics);
  }
  
  /**
   * Shared drawing for the prompt scenes 2, 11 and 18, which show only a heading, and for the text
   * scenes 6, 9 and 10, which show heading and scrolling text after the menu animation. Scene 19
   * also lands here and gets only the animation.
   */
  public void drawHud(Graphics graphics)
  {
    drawBackground(graphics);
    if ((sceneState == 2) || (sceneState == 11) || (sceneState == 18))
    {
      // Prompt scenes draw the heading 180 wide at y messageStyle, which enterState sets to 160
      // for them.
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 180, 120, messageStyle, 17, 0);
    }
    else
    {
      drawOverlay(graphics);
      
      mainSprite.paint(graphics);
      
      boolean finished = false;
      mainSprite.update(animFrame);
      if (!finished)
      {
        // Animation 3 is the menu's idle loop. Setting confirmed lets handleInput scroll the text
        // in scenes 6, 9 and 10.
        mainSprite.setAnimation(3);
        mainSprite.update(animFrame);
        mainSprite.paint(graphics);
        confirmed = true;
      }
      switch (sceneState)
      {
      case 6: 
        if (confirmed)
        {
          drawExtra(graphics);
          scrollTextId = 35;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          // The text scenes draw their text in a 180 by 220 pane below the heading, at y 60 or 90.
          paintScrollList(graphics, 35, 60, 180, 220);
        }
        break;
      case 9: 
        if (confirmed)
        {
          drawExtra(graphics);
          scrollTextId = 36;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          paintScrollList(graphics, 36, 90, 180, 220);
        }
        break;
      case 10: 
        if (confirmed)
        {
          drawExtra(graphics);
          scrollTextId = 37;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          paintScrollList(graphics, 37, 60, 180, 220);
        }
        break;
      }
    }
    paintLevelLabels(graphics);
  }
  
  /**
   * Loading scene 13. It draws the loading sprite and steps sceneTimer from 0 to 21. It loads
   * resources on fixed ticks for nextScene and then enters nextScene. Spreading the loads over
   * ticks keeps each frame's work short.
   */
  public void updateIntro(Graphics graphics)
  {
    drawBackground(graphics);
    
    introSprite.paint(graphics);
    introSprite.update(animFrame);
    // The intro runs for 21 ticks. Resources load on fixed ticks, 5 for the sprite scenes and 2,
    // 10 and 18 for the stages. Then, once sceneTimer is past 20, control passes to nextScene.
    if (sceneTimer < 21)
    {
      sceneTimer += 1;
      // During the first 11 ticks the loading sprite is kept out of animation 3.
      if ((sceneTimer < 12) && (introSprite.getAnimation() == 3)) {
        introSprite.setAnimation(0);
      }
      switch (nextScene)
      {
      case 3: 
      case 4: 
      case 16: 
      case 20: 
        switch (sceneTimer)
        {
        case 5: 
          // Ticks that are not 5 load nothing for these scenes, so each resource is loaded exactly
          // once.
          loadLevelSprites();
          ResourceLoader.releaseCache();
        }
        break;
      case 14: 
        // Runs on each loading tick for a level, so the menu assets are gone before the level data
        // arrives.
        releaseSprites();
        switch (stage)
        {
        // Every stage follows the same order: tick 2 parses the level file, tick 10 builds sprites
        // from the parsed tables, and tick 18 starts music, centres the camera and resets the
        // level. resetLevel needs both the camera from loadLevel and the sprites from
        // loadResources, so the order cannot be swapped.
        case 0: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 0;
            // Each stage reads its own level asset id. These run from 0x1000 for stage 0 to 0x3800
            // for stage 8.
            loadLevel(0x1000);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            // Track 2 serves stages 0 to 2, track 3 stages 3 to 5 and track 4 stages 6 to 8, the
            // same grouping selectOption uses.
            sound.playTrack(2, 3083, -1, 0);
            clearCache();
            // The loader cache is released only after all three load ticks, so data shared between
            // them is still available.
            ResourceLoader.releaseCache();
            // The camera has to be centred on the player before resetLevel places the sprites
            // relative to it.
            updateScroll();
            resetLevel();
          }
          break;
        case 1: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 1;
            loadLevel(0x1400);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            sound.playTrack(2, 3083, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 2: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 2;
            loadLevel(0x1800);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            sound.playTrack(2, 3083, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 3: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 3;
            loadLevel(0x2000);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            sound.playTrack(3, 7203, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 4: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 4;
            loadLevel(0x2400);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            sound.playTrack(3, 7203, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 5: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 5;
            loadLevel(0x2800);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            sound.playTrack(3, 7203, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 6: 
          // Dialog mode loads only the clock sheet and the dialog on tick 5, without a map, so the
          // level objects stay unloaded.
          if (bonusLevel == 1)
          {
            switch (sceneTimer)
            {
            case 5: 
              sound.playTrack(5, 30747, -1, 0);
              
              clockFrames = ResourceLoader.getSprites(16385);
              SpriteSheet sheet = ResourceLoader.getSpriteSheet(16384);
              sheet.setFrames(clockFrames);
              // cutsceneSprite shares the clock sheet here, as it does in loadResources.
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setAnimation(1);
              
              // Creating the dialog here makes paintState and handleInput hand scene 14 to it as
              // soon as the scene starts.
              bonusDialog = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 6;
              loadLevel(0x3000);
              break;
            case 10: 
              loadResources();
              // For stages 6 to 8 the cache is released on tick 10 rather than tick 18.
              ResourceLoader.releaseCache();
              break;
            case 18: 
              sound.playTrack(4, 11275, -1, 0);
              clearCache();
              updateScroll();
              resetLevel();
            }
          }
          break;
        case 7: 
          if (bonusLevel == 1)
          {
            switch (sceneTimer)
            {
            case 5: 
              sound.playTrack(5, 30747, -1, 0);
              
              clockFrames = ResourceLoader.getSprites(16385);
              SpriteSheet sheet = ResourceLoader.getSpriteSheet(16384);
              sheet.setFrames(clockFrames);
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setAnimation(1);
              
              bonusDialog = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 7;
              loadLevel(0x3400);
              break;
            case 10: 
              loadResources();
              ResourceLoader.releaseCache();
              break;
            case 18: 
              sound.playTrack(4, 11275, -1, 0);
              clearCache();
              updateScroll();
              resetLevel();
            }
          }
          break;
        case 8: 
          if (bonusLevel == 1)
          {
            switch (sceneTimer)
            {
            case 5: 
              sound.playTrack(5, 30747, -1, 0);
              
              clockFrames = ResourceLoader.getSprites(16385);
              SpriteSheet sheet = ResourceLoader.getSpriteSheet(16384);
              sheet.setFrames(clockFrames);
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setAnimation(1);
              
              bonusDialog = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 8;
              loadLevel(0x3800);
              break;
            case 10: 
              loadResources();
              ResourceLoader.releaseCache();
              break;
            case 18: 
              sound.playTrack(4, 11275, -1, 0);
              clearCache();
              updateScroll();
              resetLevel();
            }
          }
          break;
        }
        break;
      }
    }
    else if (sceneTimer > 20)
    {
      // The switch happens on the call after sceneTimer reaches 21, so loading spans 22 calls in
      // all. sceneTimer is reset for the next scene that uses it.
      sceneTimer = 0;
      sceneState = nextScene;
      enterState();
    }
  }
  
  /**
   * Cutscene scene 3, played after the sound prompt. It needs outroSprite from loadLevelSprites.
   * Afterwards it goes to the loading scene with nextScene 4, the main menu.
   */
  public void drawCutscene(Graphics graphics)
  {
    drawBackground(graphics);
    // Steps 0 and 1 play the outro and show the labels. Later steps replay it until it ends, then
    // hand off to scene 13 with nextScene 4.
    if (cutsceneStep <= 1)
    {
      outroSprite.paint(graphics);
      if (!outroSprite.update(animFrame))
      {
        cutsceneStep = 1;
        paintLevelLabels(graphics);
      }
    }
    else
    {
      // In the closing step the sprite is updated before being painted, and the scene ends as soon
      // as update reports the animation over.
      boolean finished = outroSprite.update(animFrame);
      outroSprite.paint(graphics);
      if (!finished)
      {
        // The sprite is dropped because the cutscene is not shown again.
        outroSprite = null;
        sceneTimer = 0;
        nextScene = 4;
        sceneState = 13;
        enterState();
      }
    }
  }
  
  public void drawExtra(Graphics graphics) {}
  
  /**
   * Main menu scene 4. It plays the menu animation, then lists texts 14 to 19 with a bar frame
   * behind each row and a highlight frame behind the cursor row.
   */
  public void drawLevelList(Graphics graphics)
  {
    drawBackground(graphics);
    
    drawOverlay(graphics);
    
    mainSprite.paint(graphics);
    
    boolean finished = false;
    mainSprite.update(animFrame);
    if (!finished)
    {
      mainSprite.setAnimation(3);
      mainSprite.update(animFrame);
      mainSprite.paint(graphics);
      listReady = true;
    }
    if (listReady)
    {
      drawExtra(graphics);
      // Row i is drawn at listY + i * itemHeight. With the scene-4 values, listY 85 and height 30,
      // rows sit at 85, 115 and so on up to 235.
      for (int i = 0; i <= lastIndex - firstIndex; i++)
      {
        scene.drawFrame(graphics, 41, 120, listY + i * itemHeight, 0);
        int textStyle;
        if (i == cursor)
        {
          textStyle = 2;
          scene.drawFrame(graphics, 52, 120, listY + i * itemHeight, 0);
        }
        else
        {
          textStyle = 1;
        }
        drawText(graphics, indexMapper.lookup(i + firstIndex), 120, listY + i * itemHeight, 17, textStyle);
        paintLevelLabels(graphics);
      }
    }
  }
  
  /**
   * Scene 5 lists texts 31 and 32. With only one stage unlocked (itemCount 1) only the first row
   * is drawn, and handleInput then ignores up and down too.
   */
  public void drawOptions(Graphics graphics)
  {
    drawBackground(graphics);
    
    drawOverlay(graphics);
    
    mainSprite.paint(graphics);
    
    boolean finished = false;
    finished = mainSprite.update(animFrame);
    if (!finished)
    {
      finished = mainSprite.update(animFrame);
      mainSprite.paint(graphics);
      mainSprite.setAnimation(3);
      confirmed = true;
    }
    if (confirmed)
    {
      drawExtra(graphics);
      for (int i = 0; i <= (itemCount == 1 ? 0 : lastIndex - firstIndex); i++)
      {
        int textStyle;
        if (i == cursor) {
          textStyle = 2;
        } else {
          textStyle = 1;
        }
        drawText(graphics, indexMapper.lookup(i + firstIndex), 120, listY + i * itemHeight, 17, textStyle);
      }
      paintLevelLabels(graphics);
    }
  }

    /**
     * Scene 7 shows the high score table under the heading. Names are drawn at x 70 and scores at
     * x 140, both top-left anchored.
     */
    public void paintMainMenu(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.update(animFrame);
        if (done == 0) {
            mainSprite.setAnimation(3);
            mainSprite.update(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            drawTextAligned(graphics, indexMapper.lookup(titleIndex), 180, 120, messageStyle, 17, 1);
            // Rows are placed at 160 + (i - 1) * 40, so the three ranks sit at y 120, 160 and 200.
            for (int i = 0; i < rankScores.length; i++) {
                drawText(graphics, labels[i], 70, 160 + (i - 1) * 40, 20, 0);
                drawText(graphics, new StringBuffer().append(rankScores[i]).toString(), 140, 160 + (i - 1) * 40, 20, 0);
            }
            paintLevelLabels(graphics);
        }
    }

    /**
     * Pause menu scene 12. It lists texts 55 to 57 with the same bar and highlight frames as the
     * main menu. It needs the menu sheet that enterState scene 12 loads into scene.
     */
    public void paintOptions(Graphics graphics) {
        drawBackground(graphics);
        for (int i = 0; i <= lastIndex - firstIndex; i++) {
            scene.drawFrame(graphics, 41, 120, listY + i * itemHeight, 0);
            int style = 1;
            if (i == cursor) {
                style = 2;
                scene.drawFrame(graphics, 52, 120, listY + i * itemHeight, 0);
            }
            // The entry at text index 56 gets text 33 or 34 appended, chosen by soundOn, as its
            // on/off state.
            if (i == 56 - firstIndex) {
                drawText(graphics, new StringBuffer(String.valueOf(indexMapper.lookup(i + firstIndex))).append(" ").append(indexMapper.lookup(soundOn ? 33 : 34)).toString(), 120, listY + i * itemHeight, 17, style);
            } else {
                drawText(graphics, indexMapper.lookup(i + firstIndex), 120, listY + i * itemHeight, 17, style);
            }
        }
        paintLevelLabels(graphics);
    }

    /**
     * Settings scene 8 lists texts 29 and 30, with the sound state appended to the first.
     */
    public void paintLevelSelect(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.update(animFrame);
        if (done == 0) {
            mainSprite.setAnimation(3);
            mainSprite.update(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            for (int i = 0; i <= lastIndex - firstIndex; i++) {
                int style = 1;
                if (i == cursor) {
                    style = 2;
                }
                // The entry at text index 29 gets text 33 or 34 appended, chosen by soundOn.
                if (i == 29 - firstIndex) {
                    drawText(graphics, new StringBuffer(String.valueOf(indexMapper.lookup(i + firstIndex))).append(" ").append(indexMapper.lookup(soundOn ? 33 : 34)).toString(), 120, listY + i * itemHeight, 17, style);
                } else {
                    drawText(graphics, indexMapper.lookup(i + firstIndex), 120, listY + i * itemHeight, 17, style);
                }
            }
        }
        paintLevelLabels(graphics);
    }

    /**
     * Scene 23 lists one row per stage page that holds unlocked stages: (itemCount - 1) / 3 + 1
     * rows. For example, itemCount 4 gives rows for pages 0 and 1.
     */
    public void paintPageList(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        if (!mainSprite.update(animFrame)) {
            mainSprite.update(animFrame);
            mainSprite.paint(graphics);
            mainSprite.setAnimation(3);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            // The divisor is the visible list length, 3 with the 60..62 range that enterState
            // scene 23 sets.
            for (int i = 0; i <= (itemCount - 1) / (lastIndex - firstIndex + 1); i++) {
                int style = 1;
                if (i == cursor) {
                    style = 2;
                }
                drawText(graphics, indexMapper.lookup(i + firstIndex), 120, listY + i * itemHeight, 17, style);
            }
            paintLevelLabels(graphics);
        }
    }

    /**
     * Stage select scene 22. It draws the page's background frame, greys out locked slots, and on
     * the selectable page adds the page text and the cursor frame.
     */
    public void paintPageIndicator(Graphics graphics) {
        drawBackground(graphics);
        // Page backgrounds are frames 28, 29 and 30 of the menu sheet.
        scene.drawFrame(graphics, 28 + viewedPage, 0, 0, 0);
        for (int i = 0; i < lineCount; i++) {
            // Slot index lineCount * viewedPage + i counts from the first stage. For example, on
            // page 1 with itemCount 4, slots 4 and 5 are locked and get frames 47 and 48.
            if ((lineCount * viewedPage) + i >= itemCount) {
                scene.drawFrame(graphics, (43 + (lineCount * viewedPage)) + i, 0, 0, 0);
            }
        }
        // The list and cursor are shown only when the current page viewedPage equals selectedPage.
        if (viewedPage == selectedPage) {
            // Page texts are 69, 70 and 71 for pages 0, 1 and 2.
            paintScrollList(graphics, selectedPage + 69, 128, 180, 60);
            // Cursor frames start at 31, three per page. Page 1 entry 2 uses frame 36.
            scene.drawFrame(graphics, (31 + (lineCount * viewedPage)) + cursor, 0, 0, 0);
        } else {
            // A page that cannot be selected gets frame 42 instead of text and cursor.
            scene.drawFrame(graphics, 42, 0, 0, 0);
        }
        paintLevelLabels(graphics);
    }

    /**
     * Name entry scene 15. It draws the four-letter name centred in a white box and blinks an
     * underline under the character at cursorPos, with the final score below.
     */
    public void paintNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.update(animFrame);
        if (done == 0) {
            mainSprite.setAnimation(3);
            mainSprite.update(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            blinkTimer++;
            // The box is sized for "WWWW", four wide letters, so any four-character name fits.
            int textW = font.stringWidth("WWWW");
            int textH = font.stringHeight("WWWW");
            drawText(graphics, "Enter your Name", 120, (160 - (textH / 2)) - 30, 17, 0);
            drawText(graphics, playerName, 120 - (textW / 2), 160 - (textH / 2), 20, 0);
            graphics.setColor(16777215);
            // The box reaches 2 px beyond the text on the left and right and from 3 px above the
            // text to 4 px below it.
            graphics.drawRect((120 - (textW / 2)) - 2, ((160 - (textH / 2)) - 3) + 0, textW + 4, textH + 7);
            // blinkTimer rises once per draw, so the underline shows on every other draw.
            if (blinkTimer % 2 == 0) {
                graphics.setColor(65280);
                // The underline starts at the width of the characters before cursorPos and is as
                // wide as the character at cursorPos, 1 px below the text.
                graphics.fillRect((120 - (textW / 2)) + font.substringWidth(playerName, 0, cursorPos), (160 + (textH / 2)) + 1, font.substringWidth(playerName, cursorPos, 1), 3);
            }
            drawText(graphics, new StringBuffer("Your Score: ").append(score).toString(), 120, 200, 17, 0);
            paintLevelLabels(graphics);
        }
    }

    /**
     * Returns isqrt of the squared separation of the two points. Every range check in this class,
     * such as the 320 and 480 limits, compares against this value.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return isqrt((dx * dx) + (dy * dy));
    }

    /**
     * Strict comparisons make the edges exclusive. With rx 10 and rw 6, only px 11 to 15 count. A
     * rectangle of width or height 0 or 1 never contains a point.
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    // Walks from start to end in 8-bit fixed point: 0 = end reached, 1 = stopped by a wall or
    // obstacle (stop point in rayStopX/rayStopY), 2 = hit the playerBounds rectangle.
    public int traceRay(int startX, int startY, int endX, int endY, int radius) {
        // Each step moves at least a quarter tile along the longer axis. With tileWidth 16 the
        // smallest step is 4 px.
        if (radius < tileWidth / 4) {
            radius = tileWidth / 4;
        }
        // Positions are kept in 8-bit fixed point so that the shorter axis can move by fractions
        // of a pixel per step.
        int fx = startX << 8;
        int fy = startY << 8;
        int tx = endX << 8;
        int ty = endY << 8;
        int dy = ty - fy;
        int dx = tx - fx;
        int stepX = 0;
        int stepY = 0;
        // The longer axis moves a full radius per step and the other follows in proportion. For
        // example, from (0,0) to (100,50) with radius 4, each step is 4 px in x and 2 px in y.
        if (Math.abs(dx) > Math.abs(dy)) {
            stepX = dx < 0 ? -(radius << 8) : radius << 8;
            stepY = dy == 0 ? 0 : (dy * stepX) / dx;
        } else {
            stepY = dy < 0 ? -(radius << 8) : radius << 8;
            stepX = dx == 0 ? 0 : (dx * stepY) / dy;
        }
        // The walk ends inside a 6 by 6 box centred on the end point, or once the longer-axis
        // coordinate equals the end exactly, and then returns 0.
        while (!pointInRect(fx >> 8, fy >> 8, (tx >> 8) - 3, (ty >> 8) - 3, 6, 6)
                && ((fx != tx && Math.abs(dx) > Math.abs(dy)) || (fy != ty && Math.abs(dx) <= Math.abs(dy)))) {
            fx += stepX;
            fy += stepY;
            // Points in the outer first column or first row, or beyond the map, leave this branch
            // and end the ray as blocked with the stop point clamped to the map size.
            if ((fx >> 8) >= tileWidth && (fx >> 8) < mapColumns * tileWidth && (fy >> 8) >= tileHeight && (fy >> 8) < mapRows * tileHeight) {
                // blocked is indexed by column then row, so x comes first.
                if (blocked[(fx >> 8) / tileWidth][(fy >> 8) / tileHeight]) {
                    rayStopX = fx >> 8;
                    rayStopY = fy >> 8;
                    return 1;
                }
                // playerBounds is shared static storage. It is refilled with the player sprite's bounds
                // on every step, and paintLasers later reads the same object.
                this.playerSprite.getBounds(playerBounds);
                // playerBounds holds screen coordinates, so the world point has the camera view
                // subtracted before the test. An empty rectangle never counts as a hit.
                if (playerBounds.width > 0 && playerBounds.height > 0 && pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), playerBounds.x, playerBounds.y, playerBounds.width, playerBounds.height)) {
                    rayStopX = fx >> 8;
                    rayStopY = fy >> 8;
                    return 2;
                }
                // Each obstacleData row holds x at [1], y at [2], width at [3] and height at [4] in
                // world coordinates. Both sides are shifted by the view, so the test works out the
                // same as one in world space.
                if (obstacleData != null) {
                    for (int k = 0; k < obstacleData.length; k++) {
                        if (pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), obstacleData[k][1] - this.camera.getViewX(), obstacleData[k][2] - this.camera.getViewY(), obstacleData[k][3], obstacleData[k][4])) {
                            rayStopX = fx >> 8;
                            rayStopY = fy >> 8;
                            return 1;
                        }
                    }
                }
                if (gateData != null) {
                    for (int k = 0; k < gateData.length; k++) {
                        // Only gates within 320 px of the screen centre (view + 120, view + 160)
                        // are tested, which keeps far-off gates from stopping rays.
                        if (distance(gateData[k][1], gateData[k][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160) <= 320) {
                            // gateSprites must have one entry for each gateData row at the same
                            // index, or this indexing fails.
                            CollisionBox box = this.gateSprites[k].getCollisionBox();
                            if (box.width > 0 && box.height > 0 && pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), (gateData[k][1] + box.offsetX) - this.camera.getViewX(), (gateData[k][2] + box.offsetY) - this.camera.getViewY(), box.width, box.height)) {
                                rayStopX = fx >> 8;
                                rayStopY = fy >> 8;
                                return 1;
                            }
                        }
                    }
                }
                // Nothing was hit at this point, so the ray takes another step.
                continue;
            }
            rayStopX = fx >> 8;
            rayStopY = fy >> 8;
            if (fx >> 8 < 0) {
                rayStopX = 0;
            }
            if ((fx >> 8) >= mapColumns * tileWidth) {
                rayStopX = mapColumns * tileWidth;
            }
            if (fy >> 8 < 0) {
                rayStopY = 0;
            }
            if ((fy >> 8) >= mapRows * tileHeight) {
                rayStopY = mapRows * tileHeight;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Runs every laser row: it culls far rows, advances each row's tick counter, tests beams
     * against playerBounds, moves sliding and rotating beams, runs the touch states 7 and 8, and
     * draws beams and end caps. A state 8 row whose tick passes 6 sets nextScene 20 and returns at
     * once.
     */
    public void paintLasers(Graphics graphics) {
        // Each laserData row holds the type at [0], position at [1],[2], length at [3], angle at [4],
        // state at [5], tick counter at [6], the touching flag at [7], travel limits at [8],[9],
        // the current slide offset at [10] and a blink mode at [11]. Rows in state 9 are skipped
        // entirely.
        for (int i = 0; i < laserData.length; i++) {
            if (laserData[i][5] != 9) {
                // Types 0, 1, 4 and 5 can be skipped when far away. Sliding types 2 and 3 are
                // always handled, so their positions keep moving off screen.
                if (laserData[i][0] < 2 || laserData[i][0] > 3) {
                    int dist1 = 0;
                    int dist2 = 0;
                    switch (laserData[i][0]) {
                        case 0:
                            // A vertical type-0 beam measures from its top when that lies below
                            // the focus point and from its bottom otherwise, giving the end nearer
                            // the player. Type 1 does the same horizontally.
                            if (laserData[i][2] > focusY) {
                                dist1 = distance(laserData[i][1], laserData[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            }
                            if (laserData[i][2] <= focusY) {
                                dist2 = distance(laserData[i][1], laserData[i][2] + laserData[i][3], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                                break;
                            }
                            break;
                        case 1:
                            if (laserData[i][1] > focusX) {
                                dist1 = distance(laserData[i][1], laserData[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            }
                            if (laserData[i][1] <= focusX) {
                                dist2 = distance(laserData[i][1] + laserData[i][3], laserData[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                                break;
                            }
                            break;
                        case 4:
                        case 5:
                            dist1 = distance(laserData[i][1], laserData[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            break;
                    }
                    // objects too far from the screen centre are skipped
                    if (dist1 > 480 || dist2 > 480) {
                        continue;
                    }
                }
                if (!plateShowing) {
                    // The tick counter advances only on every fifth bobTimer value, and only for
                    // triggered rows (states 7 and 8) or idle static beams. Every delay below is
                    // therefore counted in units of five frames.
                    if (panning == 0 && ((laserData[i][5] == 8 || laserData[i][5] == 7 || ((laserData[i][0] == 0 || laserData[i][0] == 1) && laserData[i][5] == 0)) && bobTimer % 5 == 0)) {
                        laserData[i][6] = (short) (laserData[i][6] + 1);
                    }
                }
                switch (laserData[i][0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Touch tests and state changes wait while a plate or a pan is active, but
                        // the drawing further down still runs.
                        if (!plateShowing && panning == 0) {
                            // A fresh beam rectangle is made for each row on each frame.
                            RectShape rect = new RectShape();
                            switch (laserData[i][0]) {
                                case 0:
                                case 1:
                                    // A fixed beam with blink mode 0 is off once its tick passes
                                    // 6. It can only touch while in state 0, and being off clears
                                    // the touch flag.
                                    if (laserData[i][5] != 0 || (laserData[i][11] <= 0 && laserData[i][6] > 6)) {
                                        laserData[i][7] = 0;
                                        break;
                                    } else {
                                        if (laserData[i][0] == 1) {
                                            // Type 1 runs horizontally, a 1 px high rectangle as
                                            // long as the beam. Type 0 runs vertically.
                                            rect.setBounds(laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), laserData[i][3], 1);
                                        }
                                        if (laserData[i][0] == 0) {
                                            rect.setBounds(laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 1, laserData[i][3]);
                                        }
                                        // The beam is a 1 px wide rectangle in screen coordinates,
                                        // compared against the player bounds left in playerBounds.
                                        if (rect.intersects(playerBounds)) {
                                            laserData[i][7] = 1;
                                        } else {
                                            laserData[i][7] = 0;
                                        }
                                        // A touch moves the row to state 7. The state switch just
                                        // below then sees 7 with the flag still set and moves it
                                        // to state 8 in the same call, which also freezes the
                                        // player.
                                        if (laserData[i][7] == 1 && laserData[i][5] <= 6) {
                                            laserData[i][5] = 7;
                                            break;
                                        }
                                    }
                                    break;
                                case 2:
                                    // A type-2 beam is vertical and is shifted sideways by its
                                    // slide offset in column 10.
                                    rect.setBounds((laserData[i][1] + laserData[i][10]) - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 1, laserData[i][3]);
                                    if (rect.intersects(playerBounds)) {
                                        laserData[i][7] = 1;
                                    } else {
                                        laserData[i][7] = 0;
                                    }
                                    if (laserData[i][7] == 1 && laserData[i][5] <= 6) {
                                        laserData[i][5] = 7;
                                        break;
                                    }
                                    break;
                                case 3:
                                    // A type-3 beam is horizontal and is shifted vertically by its
                                    // slide offset.
                                    rect.setBounds(laserData[i][1] - this.camera.getViewX(), (laserData[i][2] + laserData[i][10]) - this.camera.getViewY(), laserData[i][3], 1);
                                    if (rect.intersects(playerBounds)) {
                                        laserData[i][7] = 1;
                                    } else {
                                        laserData[i][7] = 0;
                                    }
                                    if (laserData[i][7] == 1 && laserData[i][5] <= 6) {
                                        laserData[i][5] = 7;
                                        break;
                                    }
                                    break;
                            }
                            // Column 5 is the beam's state. 0 waits or picks the first slide
                            // direction, 3 to 6 slide, 7 means just touched, 8 means alarm, 9
                            // means switched off.
                            switch (laserData[i][5]) {
                                case 0:
                                    switch (laserData[i][0]) {
                                        case 0:
                                        case 1:
                                            // The fixed-beam cycle restarts after tick 18. With
                                            // the off-rule above, the beam is on for ticks 0 to 6
                                            // and off for 7 to 18, each tick being five updates.
                                            if (laserData[i][6] > 18) {
                                                laserData[i][6] = 0;
                                                break;
                                            }
                                            break;
                                        case 2:
                                            // A type-2 beam starts in the direction that has room:
                                            // state 6 raises the offset toward the column 9 limit,
                                            // state 5 lowers it toward minus the column 8 limit.
                                            if (laserData[i][8] == 0 && laserData[i][9] > 0) {
                                                laserData[i][5] = 6;
                                            }
                                            if (laserData[i][9] == 0 && laserData[i][8] > 0) {
                                                laserData[i][5] = 5;
                                            }
                                            if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                                laserData[i][5] = 6;
                                                break;
                                            }
                                            break;
                                        case 3:
                                            if (laserData[i][8] == 0 && laserData[i][9] > 0) {
                                                laserData[i][5] = 4;
                                            }
                                            if (laserData[i][9] == 0 && laserData[i][8] > 0) {
                                                laserData[i][5] = 3;
                                            }
                                            if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                                laserData[i][5] = 4;
                                                break;
                                            }
                                            break;
                                    }
                                    break;
                                // States 3 and 5 lower the offset by 2 per frame down to minus the
                                // column 8 limit, and states 4 and 6 raise it up to the column 9
                                // limit. With both limits set they bounce between them. With one
                                // limit 0, the offset snaps back to 0 and the same direction
                                // repeats.
                                case 3:
                                    // For example, limits 10 and 20 make the offset run 0, -2,
                                    // ..., -10, then up to 20 in state 4, then back down in state
                                    // 3.
                                    if (laserData[i][10] > (-laserData[i][8])) {
                                        laserData[i][10] = (short) (laserData[i][10] - 2);
                                        break;
                                    } else if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                        laserData[i][5] = 4;
                                        break;
                                    } else {
                                        laserData[i][10] = 0;
                                        break;
                                    }
                                case 4:
                                    if (laserData[i][10] < laserData[i][9]) {
                                        laserData[i][10] = (short) (laserData[i][10] + 2);
                                        break;
                                    } else if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                        laserData[i][5] = 3;
                                        break;
                                    } else {
                                        laserData[i][10] = 0;
                                        break;
                                    }
                                case 5:
                                    if (laserData[i][10] > (-laserData[i][8])) {
                                        laserData[i][10] = (short) (laserData[i][10] - 2);
                                        break;
                                    } else if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                        laserData[i][5] = 6;
                                        break;
                                    } else {
                                        laserData[i][10] = 0;
                                        break;
                                    }
                                case 6:
                                    if (laserData[i][10] < laserData[i][9]) {
                                        laserData[i][10] = (short) (laserData[i][10] + 2);
                                        break;
                                    } else if (laserData[i][8] > 0 && laserData[i][9] > 0) {
                                        laserData[i][5] = 5;
                                        break;
                                    } else {
                                        laserData[i][10] = 0;
                                        break;
                                    }
                                case 7:
                                    // If the player stepped off before the next frame, the beam
                                    // returns to its normal state and its tick counter restarts.
                                    if (laserData[i][7] == 0) {
                                        switch (laserData[i][0]) {
                                            case 0:
                                            case 1:
                                                laserData[i][5] = 0;
                                                break;
                                            case 2:
                                                laserData[i][5] = 5;
                                                break;
                                            case 3:
                                                laserData[i][5] = 3;
                                                break;
                                        }
                                        laserData[i][6] = 0;
                                        break;
                                    } else {
                                        laserData[i][5] = 8;
                                        playerFrozen = true;
                                        break;
                                    }
                                case 8:
                                    // Once a triggered row's tick passes 6, the game ends
                                    // with text 75 and nextScene 20. It returns at once, so rows
                                    // after this one are neither updated nor drawn this frame.
                                    if (laserData[i][6] > 6) {
                                        gameOverText = 75;
                                        nextScene = 20;
                                        return;
                                    }
                                    break;
                            }
                        }
                        // A beam is drawn while in alarm, always when sliding, and for fixed beams
                        // either while on (blink mode 0) or on every third tick (blink mode above
                        // 0).
                        if (laserData[i][5] == 8 || laserData[i][0] == 2 || laserData[i][0] == 3 || (laserData[i][0] == 0 || laserData[i][0] == 1) && laserData[i][5] == 0 && (laserData[i][11] == 0 && laserData[i][6] <= 6 || laserData[i][11] > 0 && laserData[i][6] % 3 == 0)) {
                            // while triggered, the whole object is skipped on even ticks
                            if (laserData[i][5] == 8 && laserData[i][6] % 2 == 0) {
                                break;
                            }
                            // Beams are filled 3 px wide in red, wider than the 1 px rectangle
                            // used for the touch test.
                            graphics.setColor(16711680);
                            if (laserData[i][0] == 0) {
                                graphics.fillRect(laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 3, laserData[i][3]);
                            }
                            if (laserData[i][0] == 1) {
                                graphics.fillRect(laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), laserData[i][3], 3);
                            }
                            if (laserData[i][0] == 2) {
                                graphics.fillRect((laserData[i][1] + laserData[i][10]) - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 3, laserData[i][3]);
                            }
                            if (laserData[i][0] == 3) {
                                graphics.fillRect(laserData[i][1] - this.camera.getViewX(), (laserData[i][2] + laserData[i][10]) - this.camera.getViewY(), laserData[i][3], 3);
                            }
                        }
                        // End caps are drawn even while the beam itself is off, so the emitters
                        // stay visible.
                        if (laserData[i][0] == 0) {
                            graphics.drawImage(this.capTopImage, laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 20);
                            // The bottom cap is moved up by its own height so it ends where the
                            // beam ends.
                            graphics.drawImage(this.capBottomImage, laserData[i][1] - this.camera.getViewX(), ((laserData[i][2] - this.camera.getViewY()) + laserData[i][3]) - this.capBottomImage.getHeight(), 20);
                        }
                        if (laserData[i][0] == 1) {
                            graphics.drawImage(this.capLeftImage, laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capRightImage, (laserData[i][1] - this.camera.getViewX()) + laserData[i][3] - this.capRightImage.getWidth(), laserData[i][2] - this.camera.getViewY(), 20);
                        }
                        if (laserData[i][0] == 2) {
                            graphics.drawImage(this.capTopImage, (laserData[i][1] + laserData[i][10]) - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capBottomImage, (laserData[i][1] + laserData[i][10]) - this.camera.getViewX(), ((laserData[i][2] - this.camera.getViewY()) + laserData[i][3]) - this.capBottomImage.getHeight(), 20);
                        }
                        if (laserData[i][0] == 3) {
                            graphics.drawImage(this.capLeftImage, laserData[i][1] - this.camera.getViewX(), (laserData[i][2] + laserData[i][10]) - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capRightImage, (laserData[i][1] - this.camera.getViewX()) + laserData[i][3] - this.capRightImage.getWidth(), (laserData[i][2] + laserData[i][10]) - this.camera.getViewY(), 20);
                        }
                        break;
                    case 4:
                    case 5:
                        if (!plateShowing) {
                            if (panning == 0) {
                                switch (laserData[i][5]) {
                                    case 0:
                                        // A rotating beam starts turning on its first frame: type
                                        // 4 enters state 1 and type 5 state 2.
                                        if (laserData[i][0] == 4) {
                                            laserData[i][5] = 1;
                                        }
                                        if (laserData[i][0] == 5) {
                                            laserData[i][5] = 2;
                                            break;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        if (laserData[i][0] == 4) {
                                            // Type 4 turns one degree down per frame and wraps
                                            // from 0 to 360. Type 5 turns one degree up and wraps
                                            // from 360 to 0.
                                            if (laserData[i][4] > 0) {
                                                laserData[i][4] = (short) (laserData[i][4] - 1);
                                            } else {
                                                laserData[i][4] = 360;
                                            }
                                        }
                                        if (laserData[i][0] == 5) {
                                            if (laserData[i][4] < 360) {
                                                laserData[i][4] = (short) (laserData[i][4] + 1);
                                                break;
                                            } else {
                                                laserData[i][4] = 0;
                                                break;
                                            }
                                        }
                                        break;
                                    case 7:
                                        if (laserData[i][7] == 0) {
                                            switch (laserData[i][0]) {
                                                case 4:
                                                    laserData[i][5] = 1;
                                                    break;
                                                case 5:
                                                    laserData[i][5] = 2;
                                                    break;
                                            }
                                            laserData[i][6] = 0;
                                            break;
                                        } else {
                                            laserData[i][5] = 8;
                                            playerFrozen = true;
                                            break;
                                        }
                                    case 8:
                                        if (laserData[i][6] > 6) {
                                            gameOverText = 75;
                                            nextScene = 20;
                                            return;
                                        }
                                        break;
                                }
                            }
                        }
                        // Rotating beams cast four rays 90 degrees apart, each cut short where
                        // traceRay meets a wall or obstacle.
                        int hitIndex = 0;
                        for (int side = 0; side < 4; side++) {
                            int angle = laserData[i][4] + (side * 90);
                            // For example, angle 300 plus 270 gives 570, which becomes 210.
                            // Exactly 360 is left as it is.
                            if (angle > 360) {
                                angle %= 360;
                            }
                            // The end point lies column 3 pixels away. Sine gives the x part and
                            // cosine the y part, at 8-bit fixed point.
                            int endX = laserData[i][1] + (scaleSin(laserData[i][3] << 8, angle) >> 8);
                            int endY = laserData[i][2] + (scaleCos(laserData[i][3] << 8, angle) >> 8);
                            // The radius of 1 is raised inside traceRay to a quarter tile.
                            int hit = traceRay(laserData[i][1], laserData[i][2], endX, endY, 1);
                            if (hit == 1) {
                                endX = rayStopX;
                                endY = rayStopY;
                            }
                            if (hit == 2) {
                                // hitIndex records which side touched the player, so only that
                                // same side can clear the touch flag later in the loop.
                                hitIndex = side;
                                laserData[i][7] = 1;
                            }
                            if (hitIndex == side && hit != 2) {
                                laserData[i][7] = 0;
                            }
                            if (laserData[i][7] == 1 && laserData[i][5] <= 6) {
                                laserData[i][5] = 7;
                            }
                            // The break leaves the side loop, so while in alarm on even ticks none
                            // of the remaining rays is drawn.
                            if (laserData[i][5] == 8 && laserData[i][6] % 2 == 0) {
                                break;
                            }
                            graphics.setColor(16711680);
                            graphics.drawLine(laserData[i][1] - this.camera.getViewX(), laserData[i][2] - this.camera.getViewY(), endX - this.camera.getViewX(), endY - this.camera.getViewY());
                        }
                        break;
                }
            }
        }
    }

	/**
	 * Draws and updates every camera in cameraData within 480 of the view point offset (120, 160) from
	 * the camera origin. Column 3 drives a small state machine: 1 sweeps, 2 has spotted the
	 * player, 3 counts alarm ticks until the game ends with text 74.
	 */
	public void paintCameras(Graphics g) {
		for (int i = 0; i < cameraData.length; i++) {
			if (cameraData[i][3] != 0
					&& distance(cameraData[i][1], cameraData[i][2],
							camera.getViewX() + 120,
							camera.getViewY() + 160) <= 480) {
				// once the alarm is raised the cone blinks with the alarm ticks
				if (cameraData[i][3] != 3 || cameraData[i][3] == 3 && (cameraData[i][10] & 1) == 0) {
					final short face = cameraData[i][5];
					// Cone edges are face minus and plus column 4, wrapped into 0 to 360. For
					// example, face 10 with half-width 30 gives 340 and 40.
					int leftFace = face - cameraData[i][4] >= 0 ? face - cameraData[i][4]
							: 360 + (face - cameraData[i][4]);
					int rightFace = face + cameraData[i][4] <= 360 ? face
							+ cameraData[i][4] : face + cameraData[i][4] - 360;
					int hx = cameraData[i][1];
					int hy = cameraData[i][2];
					int hr = cameraData[i][8];
					// The cone is red once the camera has spotted the player (state 2 or 3) and
					// yellow while sweeping.
					if (cameraData[i][3] > 1) {
						g.setColor(0xff0000);
					} else
						g.setColor(0xffff00);
					int x = hx;
					int y = hy;
					int leftX = x
							+ (scaleSin(hr
									<< 8, leftFace) >> 8);
					int leftY = y
							+ (scaleCos(hr
									<< 8, leftFace) >> 8);
					int rightX = x
							+ (scaleSin(hr
									<< 8, rightFace) >> 8);
					int rightY = y
							+ (scaleCos(hr
									<< 8, rightFace) >> 8);

					scaleSin(tileWidth * 6 << 8, leftFace);
					scaleCos(tileHeight * 6 << 8, leftFace);
					scaleSin(tileWidth * 6 << 8, rightFace);
					scaleCos(tileHeight * 6 << 8, rightFace);
					// The cut is always reset here, so a camera's reach stays at its full range.
					cameraData[i][9] = 0;

					int camX = camera.getViewX();
					int camY = camera.getViewY();
					// The cone is a triangle from the camera to its two edge points, converted to
					// screen space.
					fillTranslucentTriangle(g, x - camX,
							y - camY,
							leftX - camX, leftY - camY, rightX
									- camX, rightY - camY, 80);
					if (!plateShowing && panning == 0) {
						// While disguised (mode 1) cameras do not look for the player, but they
						// still sweep.
						if (disguiseMode != 1
								&& (cameraData[i][3] == 1 || cameraData[i][3] == 2)) {
							// the four corners around the player's focus point
							int[] foX = {
									focusX - 4,
									focusX + 4,
									focusX - 4,
									focusX + 4 };
							int[] foY = {
									focusY - 4,
									focusY - 4,
									focusY + 4,
									focusY + 4, };
							for (int ii = 0; ii < 4; ii++) {
								// Each corner is sampled along its own angle from the camera. A
								// corner beyond range is replaced by a point 16 px inside the
								// range, so only a player within reach can be seen.
								int distanceSmall = distance(foX[ii], foY[ii],
										cameraData[i][1], cameraData[i][2]);
								if (distanceSmall > cameraData[i][8]
										- cameraData[i][9]) {
									distanceSmall = cameraData[i][8]
											- cameraData[i][9]
											- 16;
								}
								int angle = angleTo(foX[ii], foY[ii], cameraData[i][1],
										cameraData[i][2], 1);
								x = cameraData[i][1]
										+ (scaleSin(distanceSmall << 8, angle) >> 8);
								y = cameraData[i][2]
										+ (scaleCos(distanceSmall << 8, angle) >> 8);
								// A cone wrapped across 0 degrees (left 340, right 20) takes the
								// angles on either side of 0, as in the enemy test further down.
								if ((leftFace > rightFace ? angle >= leftFace || angle <= rightFace
										: angle >= leftFace && angle <= rightFace)
										&& pointInRect(x - camera.getViewX(), y
												- camera.getViewY(), playerBounds.x,
												playerBounds.y, playerBounds.width,
												playerBounds.height)) {
									// Column 11 is the spotted flag that switch case 1 reads
									// below. One corner inside the cone and inside playerBounds is
									// enough.
									cameraData[i][11] = 1;
									break;
								} else {
									cameraData[i][11] = 0;
								}
							}
						}
						// a sweeping camera turns back and forth between its two limits
						if (cameraData[i][3] == 1) {
							// Reaching the column 6 limit turns the sweep upward and reaching the
							// column 7 limit turns it downward, one degree per frame. The facing
							// wraps across 0 and 360 in both directions.
							if ((cameraData[i][5]) == cameraData[i][6]) {
								cameraData[i][12] = 1;
							}
							if ((cameraData[i][5]) == (cameraData[i][7])) {
								cameraData[i][12] = 0;
							}
							if (cameraData[i][12] == 1) {
								if ((cameraData[i][5]) >= 360) {
									cameraData[i][5] = 0;
								} else
									(cameraData[i][5])++;
							} else {
								if ((cameraData[i][5]) <= 0) {
									cameraData[i][5] = 360;
								} else
									(cameraData[i][5])--;
							}
						}
					}
				}
				// While a plate shows or a pan runs, no camera counts ticks or changes state.
				if (!plateShowing && panning == 0) {
					if ((cameraData[i][3] == 3 || cameraData[i][3] == 2)
							&& (bobTimer % 5) == 0) {
						// The alarm counter only runs in states 2 and 3, once per five updates.
						// State 3 ends the game after more than 5 counts.
						cameraData[i][10]++;
					}
					switch (cameraData[i][3]) {
					case 1:
						if ((cameraData[i][11]) == 1) {
							// Transitions run one per frame: 1 → 2 when spotted, then 2 → 3 on the
							// next frame, which also freezes the player.
							cameraData[i][3] = 2;
						}
						break;
					case 2:
						playerFrozen = true;

						cameraData[i][3] = 3;
						break;
					case 3:
						// Once more than 5 alarm ticks have counted, the method returns at once
						// and leaves the remaining cameras unprocessed this frame.
						if ((cameraData[i][10]) > 5) {
							gameOverText = 74;
							nextScene = 20;
							return;
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws every enemy near the view, plus any enemy whose column 16 is above 1 at any distance.
	 * The range doubles on stage 5. It also runs each enemy's state machine in column 2: 0–7
	 * patrol, 8–31 three pause and turn groups, 32 just alerted, 33 alarm countdown that ends in
	 * text 73.
	 */
	public void paintEnemies(final Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			int dist = distance(enemies[i][0], enemies[i][1],
					camera.getViewX() + 120,
					camera.getViewY() + 160);
			// Guards are handled within 480 px of the screen-centre point, or 800 px on stage 5.
			// Guards out of range neither move nor run their state logic.
			if (enemies[i][16] > 1
					|| dist <= 320 * (stage == 5 ? 2 : 1) + 160) {
				enemySprites[i].setX(enemies[i][0]
						- camera.getViewX());
				enemySprites[i].setY(enemies[i][1]
						- camera.getViewY());
				enemySprites[i].paint(g);
				// In alarm (state 33) the cone and the checks are skipped on odd ticks, which
				// makes the cone blink.
				if (enemies[i][2] != 33 || enemies[i][2] == 33
						&& (enemies[i][11] & 1) == 0) {
					final short face = enemies[i][5];
					final short endFace = enemies[i][6];
					// A negative left edge is brought into range. For example, -20 becomes 340,
					// and a right edge of 380 becomes 20.
					int leftFace = face >= 0 ? face : 360 + face;
					int rightFace = endFace <= 360 ? endFace : endFace - 360;
					// Pausing states 8 to 19 draw no cone and do not use the cone test below.
					if (enemies[i][2] < 8
							|| enemies[i][2] > 19) {
						int hx = enemies[i][0];
						int hy = enemies[i][1];
						int hr = enemies[i][7];
						int x = hx;
						int y = enemies[i][1];
						if (enemies[i][2] >= 32) {
							g.setColor(0xff0000);
						} else
							g.setColor(0x00ff00);

						int leftX = hx
								+ (scaleSin(enemies[i][7]
										<< 8, leftFace) >> 8);
						int leftY = hy
								+ (scaleCos(enemies[i][7]
										<< 8, leftFace) >> 8);
						int rightX = hx
								+ (scaleSin(enemies[i][7]
										<< 8, rightFace) >> 8);
						int rightY = hy
								+ (scaleCos(enemies[i][7]
										<< 8, rightFace) >> 8);
						// Variants 0 and 1 have their cones cut by walls. Other variants keep the
						// full range at any distance.
						if (enemies[i][16] <= 1) {
							enemies[i][10] = 0;
							if (enemies[i][2] < 32) {
								// cut the view cone where it hits a wall
								if (traceRay(x, y, leftX, leftY, tileWidth
										/ 4) == 1) {
									// traceRay returns 1 on a hit and leaves the hit point in
									// rayStopX/rayStopY. The cone edge is cut off there.
									leftX = rayStopX;
									leftY = rayStopY;
								}
								if (traceRay(x, y, rightX, rightY, tileWidth
										/ 4) == 1) {
									rightX = rayStopX;
									rightY = rayStopY;
								}
								switch (enemies[i][3]) {
								case 0:
								case 1:
									// A guard facing up or down gets a flat cone end at the nearer
									// of the two edge y values. A guard facing left or right gets
									// one at the nearer x.
									if (leftY < rightY) {
										rightY = leftY;
									} else {
										leftY = rightY;
									}
									// Column 10 records how much of the range the wall removed,
									// and the detection below shortens its reach by the same
									// amount.
									enemies[i][10] = (short) (enemies[i][7] - distance(x, y,
											leftX, leftY));
									break;
								case 2:
								case 3:
									if (leftX < rightX) {
										rightX = leftX;
									} else {
										leftX = rightX;
									}
									enemies[i][10] = (short) (enemies[i][7] - distance(x, y,
											leftX, leftY));
									break;
								default:
									break;
								}
							}
						}
						int camX = camera.getViewX();
						int camY = camera.getViewY();
						fillTranslucentTriangle(g, x - camX, y
								- camY, leftX
								- camX, leftY - camY, rightX
								- camX, rightY - camY, 80);
					}
					if (!plateShowing && panning == 0) {
						if (enemies[i][2] < 32) {
							int[] foX = {
									focusX - 4,
									focusX + 4,
									focusX - 4,
									focusX + 4 };
							int[] foY = {
									focusY - 4,
									focusY - 4,
									focusY + 4,
									focusY + 4, };

							int ii = 0;
							for (; ii < 4; ii++) {
								int distanceSmall = distance(foX[ii], foY[ii],
										enemies[i][0],
										enemies[i][1]);
								// A corner beyond the shortened range is pulled back to 16 px
								// inside it along the same angle.
								if (distanceSmall > enemies[i][7]
										- enemies[i][10] - 16) {
									distanceSmall = enemies[i][7]
											- enemies[i][10]
											- 16;
								}
								int angle = angleTo(foX[ii], foY[ii],
										enemies[i][0],
										enemies[i][1], 1);

								int endX = enemies[i][0]
										+ (scaleSin(distanceSmall << 8, angle) >> 8);
								int endY = enemies[i][1]
										+ (scaleCos(distanceSmall << 8, angle) >> 8);
								// For variants 0 and 1 the guard's box grows by half a tile on
								// every side. With 16 px tiles the box is 8 px larger each way.
								enemySprites[i].getBounds(hitBox);
								if (enemies[i][16] <= 1) {
									hitBox.x = hitBox.x - (tileWidth / 2);
									hitBox.y = hitBox.y - (tileHeight / 2);
									hitBox.width = hitBox.width
											+ (tileWidth * 1);
									hitBox.height = hitBox.height
											+ (tileHeight * 1);
								}
								if (hitBox.intersects(playerBounds)) {
									// In mode 1, touching an enemy marks it in column 17, which
									// stops it turning this frame. Any of the three tracked points
									// inside its box raises the alarm, and disguiseTimer is capped at
									// 20.
									if (disguiseMode == 1) {
										enemies[i][17] = 1;
										if (!moveBlocked) {
											if (pointInRect(probe1X
													- camera.getViewX(), probe1Y
													- camera.getViewY(), hitBox.x,
													hitBox.y, hitBox.width,
													hitBox.height)
													|| pointInRect(probe2X
															- camera.getViewX(),
															probe2Y
																	- camera
																			.getViewY(),
															hitBox.x, hitBox.y,
															hitBox.width,
															hitBox.height)
													|| pointInRect(probe3X
															- camera.getViewX(),
															probe3Y
																	- camera
																			.getViewY(),
															hitBox.x, hitBox.y,
															hitBox.width,
															hitBox.height)) {
												moveBlocked = true;

												if (disguiseTimer > 20) {
													disguiseTimer = 20;
												}
											}
										}
									} else {
										// turn towards the player when bumped into
										if (((angle >= 315 && angle <= 360) || (angle >= 0 && angle < 45))
												&& (enemies[i][3] != 3)) {
											enemies[i][3] = 3;
											// For example, width 60 facing right gives edges 330
											// and 30, a cone wrapped across 0.
											enemies[i][5] = (short) (360 - (enemies[i][4] / 2));
											enemies[i][6] = (short) (0 + (enemies[i][4] / 2));
										} else {
											if (angle >= 45 && angle < 135
													&& (enemies[i][3] != 0)) {

												enemies[i][3] = 0;
												enemies[i][5] = (short) (90 - (enemies[i][4] / 2));
												enemies[i][6] = (short) (90 + (enemies[i][4] / 2));

											} else {
												if (angle >= 135 && angle < 225
														&& (enemies[i][3] != 2)) {
													enemies[i][3] = 2;
													enemies[i][5] = (short) (180 - (enemies[i][4] / 2));
													enemies[i][6] = (short) (180 + (enemies[i][4] / 2));

												} else {
													if (angle >= 225 && angle < 315
															&& (enemies[i][3] != 1)) {
														enemies[i][3] = 1;
														enemies[i][5] = (short) (270 - (enemies[i][4] / 2));
														enemies[i][6] = (short) (270 + (enemies[i][4] / 2));

													} else
														continue;
												}
											}
										}
										// Animation bases per variant: 0 and 4 for walking, 20, 24
										// and 28 for variants 2 to 4. The direction is added to
										// the base.
										switch (enemies[i][16]) {
										case 0:
											enemySprites[i].setAnimation(
													0 + enemies[i][3]);
											break;
										case 1:
											enemySprites[i].setAnimation(
													4 + enemies[i][3]);

											break;
										case 2:
											enemySprites[i].setAnimation(
													20 + enemies[i][3]);

											break;
										case 3:
											enemySprites[i].setAnimation(
													24 + enemies[i][3]);

											break;
										case 4:
											enemySprites[i].setAnimation(
													28 + enemies[i][3]);

											break;
										default:
											break;
										}
										enemySprites[i].setX(
												enemies[i][0]
														- camera.getViewX());
										enemySprites[i].setY(
												enemies[i][1]
														- camera.getViewY());
										enemies[i][12] = 1;
										enemies[i][2] = 32;
										// A bumped guard goes straight to state 32, and the break
										// stops testing further corners.
										break;
									}
								}

								else if (disguiseMode != 1
										&& (enemies[i][2] < 8
												|| enemies[i][2] > 19)
										&& (leftFace >= rightFace
												&& (angle >= leftFace && angle <= 360 || angle >= 0 && angle <= rightFace)
												|| leftFace < rightFace && angle >= leftFace && angle <= rightFace)
										&& pointInRect(endX - camera.getViewX(), endY
												- camera.getViewY(), playerBounds.x,
												playerBounds.y, playerBounds.width,
												playerBounds.height)) {
									// Only the spotted flag is set here. The state switch below
									// turns it into state 32 during the same call.
									enemies[i][12] = 1;
									break;
								}
							}
						}
					}
				}
				if (!plateShowing && panning == 0) {
					if ((enemies[i][2] == 33
							|| enemies[i][2] == 32
							|| (enemies[i][2] >= 20 && enemies[i][2] <= 31)
							|| (enemies[i][2] >= 8 && enemies[i][2] <= 19))
							&& (bobTimer % 5) == 0) {

						// Pause, turn and alarm states count ticks once per five updates. Patrol
						// states 0 to 7 do not count.
						enemies[i][11]++;
					}
					switch (enemies[i][2]) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						// A guard held by a door (column 17) does not walk this frame.
						if ((enemies[i][17]) == 0) {
							moveOnPath(i);
						}

						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;

						}

						break;
					case 8:
					case 9:
					case 10:
					case 11:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;

							if (enemySprites[i]
									.getAnimation() != 20 + enemies[i][3]) {
								enemySprites[i].setAnimation(20 + enemies[i][3]);

							}
						} else {
							// In the pause groups the turn animation starts two ticks before
							// column 18 is reached, and once the count passes column 18 the guard
							// moves on to the matching turn state.
							if ((enemies[i][11]) == (enemies[i][18] - 2)) {
								enemySprites[i].setAnimation(20 + enemies[i][3]);
							} else {
								if ((enemies[i][11]) > (enemies[i][18])) {

									enemies[i][2] = (short) (20 + enemies[i][3]);
									enemies[i][11] = 0;

								}
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 12:
					case 13:
					case 14:
					case 15:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;
							if (enemySprites[i]
									.getAnimation() != 24 + enemies[i][3]) {
								enemySprites[i].setAnimation(24 + enemies[i][3]);
							}
						} else {
							if ((enemies[i][11]) == (enemies[i][18] - 2)) {
								enemySprites[i].setAnimation(24 + enemies[i][3]);
							} else {
								if ((enemies[i][11]) > (enemies[i][18])) {
									enemies[i][2] = (short) (24 + enemies[i][3]);
									enemies[i][11] = 0;
								}
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 16:
					case 17:
					case 18:
					case 19:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;
							if (enemySprites[i]
									.getAnimation() != 28 + enemies[i][3]) {
								enemySprites[i].setAnimation(28 + enemies[i][3]);
							}
						} else {
							if ((enemies[i][11]) == (enemies[i][18] - 2)) {
								enemySprites[i].setAnimation(28 + enemies[i][3]);
							} else {
								if ((enemies[i][11]) > (enemies[i][18])) {
									enemies[i][2] = (short) (28 + enemies[i][3]);
									enemies[i][11] = 0;
								}
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 20:
					case 21:
					case 22:
					case 23:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;
							if (enemySprites[i]
									.getAnimation() != 20 + enemies[i][3]) {
								enemySprites[i].setAnimation(20 + enemies[i][3]);
							}
						} else {
							// Turn states 20 to 31 go back to their pause group once the count
							// passes column 19: 20s to 8s, 24s to 12s and 28s to 16s. So pause and
							// turn alternate.
							if ((enemies[i][11]) > (enemies[i][19])) {
								enemies[i][2] = (short) (8 + enemies[i][3]);
								enemies[i][11] = 0;
								enemySprites[i].setAnimation(8 + enemies[i][3]);
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 24:
					case 25:
					case 26:
					case 27:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;
							if (enemySprites[i]
									.getAnimation() != 24 + enemies[i][3]) {
								enemySprites[i].setAnimation(24 + enemies[i][3]);
							}
						} else {
							if ((enemies[i][11]) > (enemies[i][19])) {
								enemies[i][2] = (short) (12 + enemies[i][3]);
								enemies[i][11] = 0;
								enemySprites[i].setAnimation(12 + enemies[i][3]);
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 28:
					case 29:
					case 30:
					case 31:
						if ((enemies[i][12]) == 1) {
							enemies[i][2] = 32;
							if (enemySprites[i]
									.getAnimation() != 28 + enemies[i][3]) {
								enemySprites[i].setAnimation(28 + enemies[i][3]);
							}
						} else {
							if ((enemies[i][11]) > (enemies[i][19])) {
								enemies[i][2] = (short) (16 + enemies[i][3]);
								enemies[i][11] = 0;
								enemySprites[i].setAnimation(16 + enemies[i][3]);
							}
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 32:
						switch (enemies[i][16]) {
						case 0:
							if (enemySprites[i].getAnimation() != 0
									+ enemies[i][3]) {
								enemySprites[i].setAnimation(0
										+ enemies[i][3]);
							}
							break;
						case 1:
							if (enemySprites[i].getAnimation() != 4
									+ enemies[i][3]) {
								enemySprites[i].setAnimation(4
										+ enemies[i][3]);
							}
							break;
						case 2:
							if (enemySprites[i].getAnimation() != 20
									+ enemies[i][3]) {
								enemySprites[i].setAnimation(20
										+ enemies[i][3]);
							}

							break;
						case 3:
							if (enemySprites[i].getAnimation() != 24
									+ enemies[i][3]) {
								enemySprites[i].setAnimation(24
										+ enemies[i][3]);
							}

							break;
						case 4:
							if (enemySprites[i].getAnimation() != 28
									+ enemies[i][3]) {
								enemySprites[i].setAnimation(28
										+ enemies[i][3]);
							}

							break;
						default:
							break;
						}
						// State 32 lasts one frame. It resets the counter, freezes the player and
						// moves to state 33.
						enemies[i][11] = 0;
						enemies[i][2] = 33;

						playerFrozen = true;
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					case 33:
						if ((enemies[i][11]) > 5) {
							gameOverText = 73;
							nextScene = 20;
							return;
						}
						enemySprites[i].setX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setY(enemies[i][1]
								- camera.getViewY());
						break;
					default:
						break;
					}
					// Animations only advance for guards that are not alerted and not held.
					if (enemies[i][2] < 32 && (enemies[i][17]) == 0) {
						enemySprites[i].update(animFrame);
					}
					// The hold flag only lasts one frame. Doors and disguise contact must set it
					// again every frame to keep a guard still.
					enemies[i][17] = 0;
				}
			}
		}
	}

	// moves the enemy to the next step of its patrol route and faces it accordingly
	public void advanceEnemy(int i) {
		// The next direction is read from the slot at index column 15. With three shorts per
		// waypoint that is the third short of the waypoint just reached.
		enemies[i][3] = directionTable[enemies[i][8]][enemies[i][15]];
		switch (enemies[i][3]) {
		case 0:
			// Cone edges are centred on the new heading: up 90, down 270, left 180, right 0, each
			// spread by half the width in column 4.
			enemies[i][5] = (short) (90 - (enemies[i][4] / 2));
			enemies[i][6] = (short) (90 + (enemies[i][4] / 2));
			break;
		case 1:
			enemies[i][5] = (short) (270 - (enemies[i][4] / 2));
			enemies[i][6] = (short) (270 + (enemies[i][4] / 2));
			break;
		case 2:
			enemies[i][5] = (short) (180 - (enemies[i][4] / 2));
			enemies[i][6] = (short) (180 + (enemies[i][4] / 2));
			break;
		case 3:
			enemies[i][5] = (short) (360 - (enemies[i][4] / 2));
			enemies[i][6] = (short) (0 + (enemies[i][4] / 2));
			break;
		default:
			break;
		}
		// All three indices move on to the next waypoint together.
		enemies[i][13] += 3;
		enemies[i][14] += 3;
		enemies[i][15] += 3;

		// For example, a four-waypoint path has 12 shorts. Column 15 moving from 11 to 14 wraps
		// the indices back to 0, 1 and 2.
		if (enemies[i][15] >= directionTable[enemies[i][8]].length) {
			enemies[i][13] = 0;
			enemies[i][14] = 1;
			enemies[i][15] = 2;

		}
		// Variant 0 walks with animations 0 to 3 and every other variant with 4 to 7.
		enemySprites[i].setAnimation((enemies[i][16] == 0 ? 0 : 4)
				+ enemies[i][3]);
		enemySprites[i].setX(enemies[i][0]
				- camera.getViewX());
		enemySprites[i].setY(enemies[i][1]
				- camera.getViewY());
	}

    // Steps an enemy three pixels in its direction; once its limit is reached, advanceEnemy takes over.
    public void moveOnPath(int enemyIndex) {
        // Direction 0 walks up until y reaches the target y at index column 14, 1 walks down, 2
        // walks left to the target x at index column 13, 3 walks right. For example, from y 100
        // toward 95 the guard moves to 97, then 94, and then turns.
        switch (enemies[enemyIndex][3]) {
            case 0:
                if (enemies[enemyIndex][1] <= directionTable[enemies[enemyIndex][8]][enemies[enemyIndex][14]]) {
                    this.advanceEnemy(enemyIndex);
                } else {
                    enemies[enemyIndex][1] -= 3;
                    this.enemySprites[enemyIndex].setX(enemies[enemyIndex][0] - this.camera.getViewX());
                    this.enemySprites[enemyIndex].setY(enemies[enemyIndex][1] - this.camera.getViewY());
                }
                break;
            case 1:
                if (enemies[enemyIndex][1] >= directionTable[enemies[enemyIndex][8]][enemies[enemyIndex][14]]) {
                    this.advanceEnemy(enemyIndex);
                } else {
                    enemies[enemyIndex][1] += 3;
                    this.enemySprites[enemyIndex].setX(enemies[enemyIndex][0] - this.camera.getViewX());
                    this.enemySprites[enemyIndex].setY(enemies[enemyIndex][1] - this.camera.getViewY());
                }
                break;
            case 2:
                if (enemies[enemyIndex][0] <= directionTable[enemies[enemyIndex][8]][enemies[enemyIndex][13]]) {
                    this.advanceEnemy(enemyIndex);
                } else {
                    enemies[enemyIndex][0] -= 3;
                    this.enemySprites[enemyIndex].setX(enemies[enemyIndex][0] - this.camera.getViewX());
                    this.enemySprites[enemyIndex].setY(enemies[enemyIndex][1] - this.camera.getViewY());
                }
                break;
            case 3:
                if (enemies[enemyIndex][0] >= directionTable[enemies[enemyIndex][8]][enemies[enemyIndex][13]]) {
                    this.advanceEnemy(enemyIndex);
                } else {
                    enemies[enemyIndex][0] += 3;
                    this.enemySprites[enemyIndex].setX(enemies[enemyIndex][0] - this.camera.getViewX());
                    this.enemySprites[enemyIndex].setY(enemies[enemyIndex][1] - this.camera.getViewY());
                }
        }
    }

    /**
     * Positions and draws every switch. Its probes set moveBlocked while the player touches it,
     * and on a fire or 5 press it applies its action to the linked doors, lasers or cameras. Stage
     * 4 switches linked to a switched-off laser keep showing animation 1.
     */
    public void updateTriggers(Graphics graphics) {
        for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
            // Screen position is written directly so that getWidth and getHeight can be read
            // before the paint call.
            this.triggerSprites[triggerIndex].screenX = (short) (triggerData[triggerIndex][2] - this.camera.getViewX());
            this.triggerSprites[triggerIndex].screenY = (short) (triggerData[triggerIndex][3] - this.camera.getViewY());
            int width = this.triggerSprites[triggerIndex].getWidth(0);
            int height = this.triggerSprites[triggerIndex].getHeight(0);
            switch (triggerData[triggerIndex][4]) {
                case 0:
                    // Not yet used: any probe point inside the trigger plus an action key activates it
                    if (pointInRect(probe1X - this.camera.getViewX(), probe1Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width, height)
                            || pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width, height)
                            || pointInRect(probe3X - this.camera.getViewX(), probe3Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width,
                            height)) {
                        moveBlocked = true;
                        // Standing in the trigger is not enough; a fire or 5 press in the
                        // same frame is required. The state is set to 1 before the effects, so a
                        // held key cannot fire it again next frame.
                        if (isFireHeld() || isDigit5Held()) {
                            this.refreshCursor();
                            triggerData[triggerIndex][4] = 1;
                            this.triggerSprites[triggerIndex].setAnimation(1);
                            // Column 0 picks the action. 0 opens the doors with a matching link, 2
                            // switches off lasers whose column 11 matches, 3 disables matching
                            // cameras, 4 reverses the slide of every kind-4 switch's lasers. Kind
                            // 1 and other values do nothing.
                            switch (triggerData[triggerIndex][0]) {
                                case 0:
                                    for (int gateIndex = 0; gateIndex < gateData.length; ++gateIndex) {
                                        if (triggerData[triggerIndex][1] == gateData[gateIndex][4]) {
                                            // A door in state 0 is checked again by updateGates.
                                            // The animation here only starts its opening, with 2
                                            // for kinds 0, 2 and 4 and 3 for kinds 1, 3 and 5.
                                            gateData[gateIndex][3] = 0;
                                            switch (gateData[gateIndex][0]) {
                                                case 0:
                                                case 2:
                                                case 4:
                                                    if (this.gateSprites[gateIndex].getAnimation() != 2) {
                                                        this.gateSprites[gateIndex].setAnimation(2);
                                                    }
                                                    break;
                                                case 1:
                                                case 3:
                                                case 5:
                                                    if (this.gateSprites[gateIndex].getAnimation() != 3) {
                                                        this.gateSprites[gateIndex].setAnimation(3);
                                                    }
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int laserIndex = 0; laserIndex < laserData.length; ++laserIndex) {
                                        // Value 9 in mob column 5 is the same mark the stage-4
                                        // check below looks for to keep this trigger on sequence
                                        // 1.
                                        if (triggerData[triggerIndex][1] == laserData[laserIndex][11]) {
                                            this.triggerSprites[triggerIndex].setAnimation(1);
                                            laserData[laserIndex][5] = 9;
                                        }
                                    }
                                    break;
                                case 3:
                                    for (int cameraIndex = 0; cameraIndex < cameraData.length; ++cameraIndex) {
                                        if (triggerData[triggerIndex][1] == cameraData[cameraIndex][13]) {
                                            // Clears column 3 of every camera whose column 13
                                            // matches the link. Cameras with other ids stay as
                                            // they were.
                                            cameraData[cameraIndex][3] = 0;
                                        }
                                    }
                                    break;
                                case 4:
                                    // Every kind-4 switch's lasers are flipped, not only this
                                    // switch's own link, so one press reverses all such groups.
                                    for (int otherTrigger = 0; otherTrigger < triggerData.length; ++otherTrigger) {
                                        if (triggerData[otherTrigger][0] == 4) {
                                            for (int laserIndex = 0; laserIndex < laserData.length; ++laserIndex) {
                                                if (triggerData[otherTrigger][1] == laserData[laserIndex][11]) {
                                                    // Swap the mob's two range values
                                                    short swap = laserData[laserIndex][8];
                                                    // Swapping the two limits reverses the slide. A beam
                                                    // with only one limit also moves its base position
                                                    // by that limit and restarts its offset at 0. For
                                                    // example, limits 0 and 20 become 20 and 0, state 5,
                                                    // with x raised by 20.
                                                    laserData[laserIndex][8] = laserData[laserIndex][9];
                                                    laserData[laserIndex][9] = swap;
                                                    switch (laserData[laserIndex][0]) {
                                                        case 2:
                                                            if (laserData[laserIndex][8] == 0 && laserData[laserIndex][9] > 0) {
                                                                laserData[laserIndex][5] = 6;
                                                                laserData[laserIndex][1] -= laserData[laserIndex][9];
                                                                laserData[laserIndex][10] = 0;
                                                            }

                                                            if (laserData[laserIndex][9] == 0 && laserData[laserIndex][8] > 0) {
                                                                laserData[laserIndex][5] = 5;
                                                                laserData[laserIndex][1] += laserData[laserIndex][8];
                                                                laserData[laserIndex][10] = 0;
                                                            }

                                                            if (laserData[laserIndex][8] > 0 && laserData[laserIndex][9] > 0) {
                                                                laserData[laserIndex][5] = 6;
                                                            }
                                                            break;
                                                        case 3:
                                                            if (laserData[laserIndex][8] == 0 && laserData[laserIndex][9] > 0) {
                                                                laserData[laserIndex][5] = 4;
                                                                laserData[laserIndex][2] -= laserData[laserIndex][9];
                                                                laserData[laserIndex][10] = 0;
                                                            }

                                                            if (laserData[laserIndex][9] == 0 && laserData[laserIndex][8] > 0) {
                                                                laserData[laserIndex][5] = 3;
                                                                laserData[laserIndex][2] += laserData[laserIndex][8];
                                                                laserData[laserIndex][10] = 0;
                                                            }

                                                            if (laserData[laserIndex][8] > 0 && laserData[laserIndex][9] > 0) {
                                                                laserData[laserIndex][5] = 4;
                                                            }
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    }
                    break;
                case 1:
                    // Triggers that have fired still report overlap through moveBlocked but have no
                    // further effect.
                    if (pointInRect(probe1X - this.camera.getViewX(), probe1Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width, height)
                            || pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width, height)
                            || pointInRect(probe3X - this.camera.getViewX(), probe3Y - this.camera.getViewY(), triggerData[triggerIndex][2] - this.camera.getViewX(), triggerData[triggerIndex][3] - this.camera.getViewY(), width,
                            height)) {
                        moveBlocked = true;
                    }
            }

            // In stage 4, a trigger whose linked mob carries mark 9 is held on sequence 1 every
            // frame. This re-asserts it even if the sprite's sequence was changed elsewhere.
            if (laserData != null && stage == 4) {
                for (int laserIndex = 0; laserIndex < laserData.length; ++laserIndex) {
                    if (triggerData[triggerIndex][1] == laserData[laserIndex][11] && laserData[laserIndex][5] == 9) {
                        this.triggerSprites[triggerIndex].setAnimation(1);
                    }
                }
            }

            // Painted before its animation is advanced, as the other level objects are.
            this.triggerSprites[triggerIndex].paint(graphics);
            this.triggerSprites[triggerIndex].update(animFrame);
        }
    }

    /**
     * Runs each door's state machine. 0 closed, opening when pushed. 1 open until clear. 2 panning
     * the camera to the linked switch. 4 panning back. 7 open exit, where walking in ends the
     * level with nextScene 16. Doors far from the view that are still in state 0 or 1 are skipped.
     */
    public void updateGates(Graphics graphics) {
        for (int gateIndex = 0; gateIndex < gateData.length; ++gateIndex) {
            // Actors in states above 1 are always updated, the rest only near the view
            if (gateData[gateIndex][3] > 1 || distance(gateData[gateIndex][1], gateData[gateIndex][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160) <= 320) {
                this.gateSprites[gateIndex].setX(gateData[gateIndex][1] - this.camera.getViewX());
                this.gateSprites[gateIndex].setY(gateData[gateIndex][2] - this.camera.getViewY());
                // The return value tells whether the animation is still running. State 1 uses it
                // to block the player only during the opening.
                boolean animated = this.gateSprites[gateIndex].update(animFrame);
                this.gateSprites[gateIndex].paint(graphics);
                switch (gateData[gateIndex][3]) {
                    case 0:
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        boolean blockedByEnemy = false;
                        if (enemies != null) {
                            scanEnemies:
                            for (int enemyIndex = 0; enemyIndex < enemies.length; ++enemyIndex) {
                                // Only guard variants 0 and 1 open doors.
                                switch (enemies[enemyIndex][16]) {
                                    case 0:
                                    case 1:
                                        this.enemySprites[enemyIndex].getBounds(hitBox);
                                        switch (gateData[gateIndex][0]) {
                                            case 0:
                                                // A kind-0 door is pushed by a guard walking left or
                                                // right through it. The guard is held in place while
                                                // the door opens.
                                                switch (enemies[enemyIndex][3]) {
                                                    case 2:
                                                    case 3:
                                                        if (hitBox.intersects(gateBounds)) {
                                                            enemies[enemyIndex][17] = 1;
                                                            blockedByEnemy = true;
                                                        }
                                                    default:
                                                        continue scanEnemies;
                                                }
                                            case 1:
                                                // For kind 1 this tests playerFacing, not the
                                                // guard's direction, before the same overlap.
                                                switch (playerFacing) {
                                                    case 2:
                                                    case 3:
                                                        if (hitBox.intersects(gateBounds)) {
                                                            enemies[enemyIndex][17] = 1;
                                                            blockedByEnemy = true;
                                                        }
                                                }
                                        }
                                }
                            }
                        }

                        // Bounds are fetched again because the trimming below changes gateBounds
                        // in place.
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        boolean playerHit = false;
                        // Doors of kinds 0, 2 and 4 are passed left or right, so a player facing
                        // up or down cannot push them. Kinds 1, 3 and 5 work the other way round.
                        switch (gateData[gateIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > gateData[gateIndex][1]) {
                                            // The box is trimmed by one and a half tiles on the
                                            // side the player is on. With tileWidth 16, the cut is 24
                                            // pixels.
                                            gateBounds.width -= tileWidth * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < gateData[gateIndex][1]) {
                                            gateBounds.x += tileWidth * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            playerHit = true;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > gateData[gateIndex][2]) {
                                            gateBounds.height -= tileHeight * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < gateData[gateIndex][2]) {
                                            gateBounds.y += tileHeight * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                }
                        }

                        if (!playerHit && !blockedByEnemy) {
                            switch (gateData[gateIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    // With nothing pushing, a door on the last frame of animation
                                    // 2 moves to 4, and one back at frame 0 of animation 4 moves
                                    // to 9. Kinds 1, 3 and 5 use 3 to 5 and 5 to 7 the same way.
                                    if (this.gateSprites[gateIndex].getAnimation() == 4 && this.gateSprites[gateIndex].getFrame() == 0) {
                                        this.gateSprites[gateIndex].setAnimation(9);
                                    }

                                    if (this.gateSprites[gateIndex].getAnimation() == 2 && this.gateSprites[gateIndex].getFrame() == 8) {
                                        this.gateSprites[gateIndex].setAnimation(4);
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    if (this.gateSprites[gateIndex].getAnimation() == 5 && this.gateSprites[gateIndex].getFrame() == 9) {
                                        this.gateSprites[gateIndex].setAnimation(7);
                                    }

                                    if (this.gateSprites[gateIndex].getAnimation() == 3 && this.gateSprites[gateIndex].getFrame() == 17) {
                                        this.gateSprites[gateIndex].setAnimation(5);
                                    }
                            }
                        } else {
                            switch (gateData[gateIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    // Something is pushing: the opening animation starts, and once
                                    // it reaches its last checked frame (8 or 17) the door enters
                                    // state 1.
                                    if (this.gateSprites[gateIndex].getAnimation() != 2) {
                                        this.gateSprites[gateIndex].setAnimation(2);
                                    } else if (this.gateSprites[gateIndex].getAnimation() == 2 && this.gateSprites[gateIndex].getFrame() == 8) {
                                        gateData[gateIndex][3] = 1;
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    if (this.gateSprites[gateIndex].getAnimation() != 3) {
                                        this.gateSprites[gateIndex].setAnimation(3);
                                    } else if (this.gateSprites[gateIndex].getAnimation() == 3 && this.gateSprites[gateIndex].getFrame() == 17) {
                                        gateData[gateIndex][3] = 1;
                                    }
                            }
                        }
                        break;
                    case 1:
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        boolean enemyOverlap = false;
                        if (enemies != null) {
                            scanEnemies:
                            for (int enemyIndex = 0; enemyIndex < enemies.length; ++enemyIndex) {
                                switch (enemies[enemyIndex][16]) {
                                    case 0:
                                    case 1:
                                        switch (gateData[gateIndex][0]) {
                                            case 0:
                                            case 2:
                                            case 4:
                                                // Guards are released from their hold once the door
                                                // shows its open frame.
                                                if (this.gateSprites[gateIndex].getAnimation() == 2 && this.gateSprites[gateIndex].getFrame() == 8) {
                                                    enemies[enemyIndex][17] = 0;
                                                }
                                                break;
                                            case 1:
                                            case 3:
                                            case 5:
                                                if (this.gateSprites[gateIndex].getAnimation() == 3 && this.gateSprites[gateIndex].getFrame() == 17) {
                                                    enemies[enemyIndex][17] = 0;
                                                }
                                        }

                                        this.enemySprites[enemyIndex].getBounds(hitBox);
                                        if (hitBox.intersects(gateBounds)) {
                                            enemyOverlap = true;
                                        }
                                        continue scanEnemies;
                                    default:
                                        continue scanEnemies;
                                }
                            }
                        }

                        boolean playerInside = false;
                        // Only the middle probe counts for an open door. The player is blocked
                        // while the opening still plays, and any contact keeps the door open.
                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                            switch (gateData[gateIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    if (animated && this.gateSprites[gateIndex].getAnimation() == 2) {
                                        moveBlocked = true;
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    if (animated && this.gateSprites[gateIndex].getAnimation() == 3) {
                                        moveBlocked = true;
                                    }
                            }

                            playerInside = true;
                        }

                        // The door closes again (state 0) only when no guard and no probe are
                        // inside it.
                        if (!enemyOverlap && !playerInside) {
                            gateData[gateIndex][3] = 0;
                        }
                        break;
                    case 2:
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        // The same orientation trimming as state 0 applies before the probe test.
                        switch (gateData[gateIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > gateData[gateIndex][1]) {
                                            gateBounds.width -= tileWidth * 3 / 2;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < gateData[gateIndex][1]) {
                                            gateBounds.x += tileWidth * 3 / 2;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > gateData[gateIndex][2]) {
                                            gateBounds.height -= tileHeight * 3 / 2;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < gateData[gateIndex][2]) {
                                            gateBounds.y += tileHeight * 3 / 2;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                }
                        }

                        // Skipped if something earlier this pass already set moveBlocked. Any of the
                        // three probe points can trigger it.
                        if (!moveBlocked
                                && (pointInRect(probe1X - this.camera.getViewX(), probe1Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)
                                || pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)
                                || pointInRect(probe3X - this.camera.getViewX(), probe3Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height))) {
                            moveBlocked = true;

                            // Scroll toward the linked trigger and show the hint once the camera is there
                            for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
                                // The pan target is the switch with the same link id as this door.
                                if (gateData[gateIndex][4] == triggerData[triggerIndex][1]) {
                                    if (focusX > triggerData[triggerIndex][2]) {
                                        // Each frame moves the camera one tile toward the switch
                                        // on each axis that still needs it, through scrollX and
                                        // scrollY in updateGame.
                                        scrollX = -tileWidth;
                                    }

                                    if (focusX < triggerData[triggerIndex][2]) {
                                        scrollX = tileWidth;
                                    }

                                    if (focusY > triggerData[triggerIndex][3]) {
                                        scrollY = -tileHeight;
                                    }

                                    if (focusY < triggerData[triggerIndex][3]) {
                                        scrollY = tileHeight;
                                    }

                                    // The camera target is the trigger x minus 120, clamped
                                    // between 0 and map width minus 240. For example, with tileWidth
                                    // 16 and 40 columns the upper bound is 400. A trigger at x 500
                                    // gives 380, and scrolling stops once the camera is within one
                                    // tile of it, from 364 to 396. The vertical clamp uses 160 and
                                    // 288 in the same way.
                                    int minX = Math.min(tileWidth * mapColumns - 240, Math.max(0, triggerData[triggerIndex][2] - 120));
                                    if (this.camera.getViewX() >= minX - tileWidth && this.camera.getViewX() <= minX + tileWidth) {
                                        scrollX = 0;
                                    }

                                    int minY = Math.min(tileHeight * mapRows - 288, Math.max(0, triggerData[triggerIndex][3] - 160));
                                    if (this.camera.getViewY() >= minY - tileHeight && this.camera.getViewY() <= minY + tileHeight) {
                                        scrollY = 0;
                                    }

                                    // panning pauses guards, cameras and lasers and keeps the
                                    // camera from following the player.
                                    panning = 1;
                                    if (scrollX == 0 && scrollY == 0) {
                                        // The arrow bobs half a tile every ten updates above the
                                        // switch.
                                        graphics.drawImage(this.arrowImage, triggerData[triggerIndex][2] - this.camera.getViewX(),
                                                triggerData[triggerIndex][3] - this.camera.getViewY() - this.arrowImage.getHeight() - bobTimer / 10 % 2 * (tileHeight / 2), 20);
                                        if (isFireHeld() || isDigit5Held()) {
                                            // The press moves the door to state 4, which pans the
                                            // camera back.
                                            gateData[gateIndex][3] = 4;
                                            this.refreshCursor();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        switch (gateData[gateIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > gateData[gateIndex][1]) {
                                            gateBounds.width -= tileWidth * 3 / 2;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < gateData[gateIndex][1]) {
                                            gateBounds.x += tileWidth * 3 / 2;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > gateData[gateIndex][2]) {
                                            gateBounds.height -= tileHeight * 3 / 2;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < gateData[gateIndex][2]) {
                                            gateBounds.y += tileHeight * 3 / 2;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                }
                        }

                        if (!moveBlocked
                                && (pointInRect(probe1X - this.camera.getViewX(), probe1Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)
                                || pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)
                                || pointInRect(probe3X - this.camera.getViewX(), probe3Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height))) {
                            moveBlocked = true;

                            // Scroll back toward the focus point
                            for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
                                if (gateData[gateIndex][4] == triggerData[triggerIndex][1]) {
                                    // The signs are the reverse of state 2, so the camera moves
                                    // from the switch back toward the player.
                                    if (focusX > triggerData[triggerIndex][2]) {
                                        scrollX = tileWidth;
                                    }

                                    if (focusX < triggerData[triggerIndex][2]) {
                                        scrollX = -tileWidth;
                                    }

                                    if (focusY > triggerData[triggerIndex][3]) {
                                        scrollY = tileHeight;
                                    }

                                    if (focusY < triggerData[triggerIndex][3]) {
                                        scrollY = -tileHeight;
                                    }

                                    // The camera target here is the player's focus point, clamped
                                    // the same way.
                                    int minX = Math.min(tileWidth * mapColumns - 240, Math.max(0, focusX - 120));
                                    if (this.camera.getViewX() >= minX - tileWidth && this.camera.getViewX() <= minX + tileWidth) {
                                        scrollX = 0;
                                    }

                                    int minY = Math.min(tileHeight * mapRows - 288, Math.max(0, focusY - 160));
                                    if (this.camera.getViewY() >= minY - tileHeight && this.camera.getViewY() <= minY + tileHeight) {
                                        scrollY = 0;
                                    }

                                    panning = 1;
                                    // panning clears once the camera has arrived, but the
                                    // actor stays in state 4.
                                    if (scrollX == 0 && scrollY == 0) {
                                        panning = 0;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        this.gateSprites[gateIndex].getBounds(gateBounds);
                        boolean exitHit = false;
                        // Only exit kinds 6 and 7 can be entered. Kind 6 is passed left or right,
                        // kind 7 up or down.
                        switch (gateData[gateIndex][0]) {
                            case 6:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > gateData[gateIndex][1]) {
                                            gateBounds.width -= tileWidth * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < gateData[gateIndex][1]) {
                                            gateBounds.x += tileWidth * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            exitHit = true;
                                        }
                                }
                                break;
                            case 7:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > gateData[gateIndex][2]) {
                                            gateBounds.height -= tileHeight * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < gateData[gateIndex][2]) {
                                            gateBounds.y += tileHeight * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), gateBounds.x, gateBounds.y, gateBounds.width, gateBounds.height)) {
                                            moveBlocked = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        gateBounds.width = 0;
                                        gateBounds.height = 0;
                                }
                        }

                        if (exitHit) {
                            nextScene = 16;
                            // Returning at once leaves the remaining doors unprocessed this frame.
                            // updatePlay ends the level on the next update.
                            return;
                        }
                }
            }
        }
    }

    /**
     * Draws obstacles near the view, then sets moveBlocked when a probe lies inside one, testing
     * only obstacles within 480 px of the view centre.
     */
    public void drawObstacles(Graphics graphics) {
        int obstacleIndex;
        for (obstacleIndex = 0; obstacleIndex < obstacleData.length; ++obstacleIndex) {
            // Tiles are drawn only within 320 pixels of the camera-based view centre. Column 0
            // indexes obstacleFrames, and columns 1 and 2 hold the world position.
            if (distance(obstacleData[obstacleIndex][1], obstacleData[obstacleIndex][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160) <= 320) {
                this.obstacleFrames[obstacleData[obstacleIndex][0]].drawAt(graphics, obstacleData[obstacleIndex][1] - this.camera.getViewX(), obstacleData[obstacleIndex][2] - this.camera.getViewY(), 0);
            }
        }

        for (obstacleIndex = 0; obstacleIndex < obstacleData.length; ++obstacleIndex) {
            if (distance(obstacleData[obstacleIndex][1], obstacleData[obstacleIndex][2], viewCenterX, viewCenterY) <= 480
                    && (pointInRect(probe1X - this.camera.getViewX(), probe1Y - this.camera.getViewY(), obstacleData[obstacleIndex][1] - this.camera.getViewX(), obstacleData[obstacleIndex][2] - this.camera.getViewY(), obstacleData[obstacleIndex][3],
                    obstacleData[obstacleIndex][4])
                    || pointInRect(probe2X - this.camera.getViewX(), probe2Y - this.camera.getViewY(), obstacleData[obstacleIndex][1] - this.camera.getViewX(), obstacleData[obstacleIndex][2] - this.camera.getViewY(), obstacleData[obstacleIndex][3],
                    obstacleData[obstacleIndex][4])
                    || pointInRect(probe3X - this.camera.getViewX(), probe3Y - this.camera.getViewY(), obstacleData[obstacleIndex][1] - this.camera.getViewX(), obstacleData[obstacleIndex][2] - this.camera.getViewY(), obstacleData[obstacleIndex][3],
                    obstacleData[obstacleIndex][4]))) {
                moveBlocked = true;
                // One blocking obstacle is enough, so the search stops there.
                break;
            }
        }
    }

    /**
     * Draws terminals and kind-3 objects and handles contact: objects block movement, a first fire
     * or 5 press activates terminals and switches, and a kind-4 exit ends the level once unlocked.
     */
    public void drawObjects(Graphics g) {
        for (int i = 0; i < objectCount; i++) {
            // Objects of kind 0 are only handled near the view. Any other kind is handled at any
            // distance.
            if (objectData[i][4] != 0 || distance(objectData[i][0], objectData[i][1], camera.getViewX() + 120, camera.getViewY() + 160) <= 320) {
                if (objectData[i][4] == 1) {
                    // All kind-1 rows share one terminal sprite, moved to each row in turn before
                    // it is painted.
                    terminalSprite.setX(objectData[i][0] - camera.getViewX());
                    terminalSprite.setY(objectData[i][1] - camera.getViewY());
                    terminalSprite.paint(g);
                    terminalSprite.update(animFrame);
                }

                if (objectData[i][4] == 3) {
                    objectSprites[i].setX(objectData[i][0] - camera.getViewX());
                    objectSprites[i].setY(objectData[i][1] - camera.getViewY());
                    objectSprites[i].paint(g);
                    objectSprites[i].update(animFrame);
                }
                // Three probe points are tested against the row's rectangle in screen space:
                // (probe1X, probe1Y), (probe2X, probe2Y) and (probe3X, probe3Y). Touching
                // with any one of them counts as contact.
                if (pointInRect(probe1X - camera.getViewX(), probe1Y - camera.getViewY(), objectData[i][0] - camera.getViewX(), objectData[i][1] - camera.getViewY(), objectData[i][2], objectData[i][3])
                        || pointInRect(probe2X - camera.getViewX(), probe2Y - camera.getViewY(), objectData[i][0] - camera.getViewX(), objectData[i][1] - camera.getViewY(), objectData[i][2], objectData[i][3])
                        || pointInRect(probe3X - camera.getViewX(), probe3Y - camera.getViewY(), objectData[i][0] - camera.getViewX(), objectData[i][1] - camera.getViewY(), objectData[i][2], objectData[i][3])) {
                    // Kind 4 never raises the alarm. It only ends the level, by setting nextScene
                    // to 16, once column 7 has been set to 1; the case-49 pan in drawPlates does
                    // that at objectData[k][7].
                    if (objectData[i][4] == 4) {
                        if (objectData[i][7] == 1) {
                            nextScene = 16;
return;
                        }
                    } else if (!dirty || dirty && objectData[i][4] != 3) {
                        moveBlocked = true;
                    }

                    // Column 4 picks the behaviour. Kinds 1, 2 and 3 act only on the first press
                    // of fire or 5 while dirty is false, because that press sets
                    // dirty and blocks the branch afterwards.
                    switch (objectData[i][4]) {
                        case 1 :
                            if (!dirty) {
                                if (isFireHeld() || isDigit5Held()) {
                                    // The first activation starts the level countdown at 103 and
                                    // opens the digit game, which paintState and handleInput then
                                    // serve.
                                    dirty = true;
                                    terminalSprite.setAnimation(1);
                                    // The clock starts on animation 0, which makes drawClock draw
                                    // the countdown bar.
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    scrollLine = 0;
                                    textY = 0;
                                    refreshCursor();
                                    if (digitGame == null) {
                                        digitGame = new DigitGameScreen(this);
                                    }

                                }
                            } else if (objectData[i][5] > 0) {
                                for (int k = 0; k < plateData.length; k++) {
                                    if (plateData[k][6] == objectData[i][5]) {
                                        // A plate set to state 0 waits for the player to step on
                                        // it. Clearing column 5 makes the link single use.
                                        objectData[i][5] = 0;
                                        plateData[k][5] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2 :
                            if (!dirty) {
                                if (isFireHeld() || isDigit5Held()) {
                                    dirty = true;
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    refreshCursor();
                                    for (int k = 0; k < plateData.length; k++) {
                                        if (plateData[k][6] == objectData[i][5]) {
                                            objectData[i][5] = 0;
                                            plateData[k][5] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3 :
                            if (!dirty) {
                                if (isFireHeld() || isDigit5Held()) {
                                    dirty = true;
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    refreshCursor();
                                    // This loop runs over every row up to objectData.length, not
                                    // just up to objectCount. It shifts every kind-3 sprite's
                                    // animation index up by 9, so objectSprites must hold an entry
                                    // with an animation +9 for each such row.
                                    for (int k = 0; k < objectData.length; k++) {
                                        if (objectData[k][4] == 3)
                                            objectSprites[k].setAnimation(objectSprites[k].getAnimation() + 9);
                                    }
                                    for (int k = 0; k < plateData.length; k++) {
                                        if (plateData[k][6] == objectData[i][5]) {
                                            objectData[i][5] = 0;
                                            plateData[k][5] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    public void drawPlates(Graphics g) {
        // blinkFrame cycles 0 to 10, and blink is true for 6 to 10, so the prompt text is hidden
        // for 5 of every 11 frames.
        if (blinkFrame < 10) {
            blinkFrame++;
        } else {
            blinkFrame = 0;
        }
        blink = blinkFrame > 5;

        // plate state in column 5: 0 = waiting for the player, 1 = showing, 2 = done
        for (int i = 0; i < plateData.length; i++) {
            if (plateData[i][5] != 2) {
                if (plateData[i][5] == 0) {
                    // The plate rectangle is moved into screen space so it can be tested against
                    // playerBounds, which is likewise relative to the view.
                    RectShape hitBox = new RectShape();
                    // Plates placed in the map are tested each frame while in state 0, the armed
                    // state.
                    hitBox.setBounds(plateData[i][1] - camera.getViewX(), plateData[i][2] - camera.getViewY(), plateData[i][3], plateData[i][4]);
                    if (hitBox.intersects(playerBounds)) {
                        scrollLine = 0;
                        textY = 0;
                        // Only one plate is expected to be showing at a time, since plateShowing is a
                        // single shared flag. It is cleared only when a showing plate reaches
                        // state 2.
                        plateData[i][5] = 1;
                        plateShowing = true;
                        refreshCursor();
                    }
                } else if (plateData[i][5] == 1) {
                    // The plate's text is shown in a 220 by 55 pane at the top over the card
                    // sprite, and the player can scroll it.
                    cutsceneSprite.paint(g);
                    paintScrollList(g, plateData[i][0] + 38, 5, 220, 55);
                    scrollText();
                    if (plateData[i][6] > 0) {
                        // Plates with a link pan the camera. Texts 46 to 48 pan to the linked
                        // switch and back, and text 49 pans to the exit, which is an object on
                        // stages 6 and up and a door otherwise.
                        switch (plateData[i][0] + 38) {
                            case 46 :
                            case 47 :
                                // Step 0 pans out to the switch and waits there for a fire or 5
                                // press. Step 1 pans back to the player. Finishing step 1 ends the
                                // plate.
                                if (plateData[i][7] == 0) {
                                    moveBlocked = true;
                                    for (int k = 0; k < triggerData.length; k++) {
                                        if (plateData[i][6] == triggerData[k][1]) {
                                            // scrollX and scrollY are used here as per-frame pan
                                            // steps of one tile in the direction of the target. On
                                            // the way out the sign points from the player toward
                                            // the target.
                                            if (playerX > triggerData[k][2]) {
                                                scrollX = -tileWidth;
                                            }
                                            if (playerX < triggerData[k][2]) {
                                                scrollX = tileWidth;
                                            }
                                            if (playerY > triggerData[k][3]) {
                                                scrollY = -tileHeight;
                                            }
                                            if (playerY < triggerData[k][3]) {
                                                scrollY = tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, triggerData[k][2] - 120));
                                            // The camera counts as arrived within one tile either
                                            // side of the clamped target, which stops one-tile
                                            // pans from overshooting back and forth.
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollX = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, triggerData[k][3] - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                scrollY = 0;
                                            }
                                            // panning is held at 1 every frame while a pan is
                                            // in progress and is dropped to 0 only when the plate
                                            // completes.
                                            panning = 1;
                                            if (scrollX == 0 && scrollY == 0) {
                                                g.drawImage(arrowImage, triggerData[k][2] - camera.getViewX(), triggerData[k][3] - camera.getViewY() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                // Hidden on blink frames, so the prompt flashes.
                                                drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                if (isFireHeld() || isDigit5Held()) {
                                                    plateData[i][7] = 1;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    moveBlocked = true;
                                    for (int k = 0; k < triggerData.length; k++) {
                                        if (plateData[i][6] == triggerData[k][1]) {
                                            if (playerX > triggerData[k][2]) {
                                                scrollX = tileWidth;
                                            }
                                            if (playerX < triggerData[k][2]) {
                                                scrollX = -tileWidth;
                                            }
                                            if (playerY > triggerData[k][3]) {
                                                scrollY = tileHeight;
                                            }
                                            if (playerY < triggerData[k][3]) {
                                                scrollY = -tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollX = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                scrollY = 0;
                                            }
                                            panning = 1;
                                            if (scrollX == 0 && scrollY == 0) {
                                                // The next step ends the plate only while plateShowing is
                                                // still set. If something else has cleared it, the
                                                // plate stays at step 1 and keeps re-panning each
                                                // frame.
                                                logMessage(new StringBuffer().append("mapPannedTo ")
                                                        .append(panning).toString());
                                                if (plateShowing) {
                                                    panning = 0;
                                                    plateData[i][7] = 2;
                                                    plateData[i][5] = 2;
                                                    plateShowing = false;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 48 :
                                if (plateData[i][7] == 0) {
                                    moveBlocked = true;
                                    for (int k = 0; k < triggerData.length; k++) {
                                        if (plateData[i][6] == triggerData[k][1]) {
                                            if (playerX > triggerData[k][2]) {
                                                scrollX = -tileWidth;
                                            }
                                            if (playerX < triggerData[k][2]) {
                                                scrollX = tileWidth;
                                            }
                                            if (playerY > triggerData[k][3]) {
                                                scrollY = -tileHeight;
                                            }
                                            if (playerY < triggerData[k][3]) {
                                                scrollY = tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, triggerData[k][2] - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollX = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, triggerData[k][3] - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                scrollY = 0;
                                            }
                                            panning = 1;
                                            if (scrollX == 0 && scrollY == 0) {
                                                g.drawImage(arrowImage, triggerData[k][2] - camera.getViewX(), triggerData[k][3] - camera.getViewY() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                if (isFireHeld() || isDigit5Held()) {
                                                    plateData[i][7] = 1;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    moveBlocked = true;
                                    for (int k = 0; k < triggerData.length; k++) {
                                        if (plateData[i][6] == triggerData[k][1]) {
                                            if (playerX > triggerData[k][2]) {
                                                scrollX = tileWidth;
                                            }
                                            if (playerX < triggerData[k][2]) {
                                                scrollX = -tileWidth;
                                            }
                                            if (playerY > triggerData[k][3]) {
                                                scrollY = tileHeight;
                                            }

                                            if (playerY < triggerData[k][3]) {
                                                scrollY = -tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollX = 0;
                                            }

                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                scrollY = 0;
                                            }

                                            panning = 1;
                                            if (scrollX == 0 && scrollY == 0) {
                                                logMessage(new StringBuffer().append("mapPannedTo ")
                                                        .append(panning).toString());
                                                if (plateShowing) {
                                                    panning = 0;
                                                    plateData[i][7] = 2;
                                                    plateData[i][5] = 2;
                                                    plateShowing = false;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 49 :
                                if (plateData[i][7] == 0) {
                                    moveBlocked = true;
                                    if (stage >= 6) {
                                        for (int k = 0; k < objectData.length; k++) {
                                            if (objectData[k][4] == 4) {
                                                if (plateData[i][6] == objectData[k][5]) {
                                                    if (playerX > objectData[k][0]) {
                                                        scrollX = -tileWidth;
                                                    }
                                                    if (playerX < objectData[k][0]) {
                                                        scrollX = tileWidth;
                                                    }
                                                    if (playerY > objectData[k][1]) {
                                                        scrollY = -tileHeight;
                                                    }
                                                    if (playerY < objectData[k][1]) {

                                                        scrollY = tileHeight;
                                                    }
                                                    int viewW = tileWidth * mapColumns - 240;
                                                    int vx = Math.min(viewW, Math.max(0, objectData[k][0] - 120));
                                                    // Here arrival is tested only between the target
                                                    // minus one tile and the target on x, and between
                                                    // the target and one tile beyond on y.
                                                    if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx) {
                                                        scrollX = 0;
                                                    }

                                                    int viewH = tileHeight * mapRows - 288;
                                                    int vy = Math.min(viewH, Math.max(0, objectData[k][1] - 160));
                                                    if (camera.getViewY() >= vy && camera.getViewY() <= vy + tileHeight) {
                                                        scrollY = 0;
                                                    }
                                                    panning = 1;
                                                    if (scrollX == 0 && scrollY == 0) {
                                                        // A coin image bobs sideways half a tile every ten
                                                        // updates below the exit object.
                                                        g.drawImage(coinImage, objectData[k][0] + tileWidth / 2 - coinImage.getWidth() / 2 - camera.getViewX() + (bobTimer / 10) % 2 * (tileHeight / 2), objectData[k][1] - camera.getViewY() + tileHeight, 20);
                                                        drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                        if (isFireHeld() || isDigit5Held()) {
                                                            plateData[i][7] = 1;
                                                            refreshCursor();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < gateData.length; k++) {
                                            if (plateData[i][6] == gateData[k][4]) {
                                                if (playerX > gateData[k][1]) {
                                                    scrollX = -tileWidth;
                                                }
                                                if (playerX < gateData[k][1]) {
                                                    scrollX = tileWidth;
                                                }
                                                if (playerY > gateData[k][2]) {
                                                    scrollY = -tileHeight;
                                                }
                                                if (playerY < gateData[k][2]) {
                                                    scrollY = tileHeight;
                                                }
                                                int viewW = tileWidth * mapColumns - 240;
                                                int vx = Math.min(viewW, Math.max(0, gateData[k][1] - 120));
                                                if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx) {
                                                    scrollX = 0;
                                                }
                                                int viewH = tileHeight * mapRows - 288;
                                                int vy = Math.min(viewH, Math.max(0, gateData[k][2] - 160));
                                                if (camera.getViewY() >= vy && camera.getViewY() <= vy + tileHeight) {
                                                    scrollY = 0;
                                                }
                                                panning = 1;
                                                if (scrollX == 0 && scrollY == 0) {
                                                    // A door that is not closed is sent back to state 0
                                                    // with its opening animation, so the player sees it
                                                    // open while the camera looks at it.
                                                    if (gateData[k][3] != 0) {
                                                        switch (gateData[k][0]) {
                                                            case 6 :
                                                                if (gateSprites[k].getAnimation() != 2) {
                                                                    gateSprites[k].setAnimation(2);
                                                                }
                                                                break;
                                                            case 7 :
                                                                if (gateSprites[k].getAnimation() != 3) {
                                                                    gateSprites[k].setAnimation(3);
                                                                }
                                                                break;
                                                        }
                                                        gateData[k][3] = 0;
                                                    } else {
                                                        switch (gateData[k][0]) {
                                                            case 6 :
                                                                if (gateSprites[k].getAnimation() == 4 && gateSprites[k].getFrame() == 0) {
                                                                    gateSprites[k].setAnimation(9);
                                                                }

                                                                if (gateSprites[k].getAnimation() == 2 && gateSprites[k].getFrame() == 8) {
                                                                    gateSprites[k].setAnimation(4);
                                                                }
                                                                break;
                                                            case 7 :
                                                                if (gateSprites[k].getAnimation() == 5 && gateSprites[k].getFrame() == 9) {
                                                                    gateSprites[k].setAnimation(7);
                                                                }

                                                                if (gateSprites[k].getAnimation() == 3 && gateSprites[k].getFrame() == 17) {
                                                                    gateSprites[k].setAnimation(5);
                                                                }
                                                                break;
                                                        }
                                                    }
                                                    // Stages 0, 2, 3 and 4 point at the door with an
                                                    // arrow. Stages 1 and 5 show the coin image below
                                                    // it.
                                                    switch(stage) {
                                                        case 0:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                            g.drawImage(arrowImage, gateData[k][1] + tileWidth / 2 - camera.getViewX(), gateData[k][2] - tileHeight - camera.getViewY() - arrowImage.getHeight() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                            break;
                                                        case 1:
                                                        case 5:
                                                            g.drawImage(coinImage, gateData[k][1] + tileWidth / 2 - coinImage.getWidth() / 2 - camera.getViewX() + (bobTimer / 10) % 2 * (tileHeight / 2), gateData[k][2] - tileHeight - camera.getViewY(), 20);
                                                            break;
                                                    }
                                                    drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                    if (isFireHeld() || isDigit5Held()) {
                                                        plateData[i][7] = 1;
                                                        refreshCursor();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    moveBlocked = true;
                                    if (stage >= 6) {
                                        for (int k = 0; k < objectData.length; k++) {
                                            if (objectData[k][4] == 4) {
                                                if (plateData[i][6] == objectData[k][5]) {
                                                    if (playerX > objectData[k][0]) {
                                                        scrollX = tileWidth;
                                                    }
                                                    if (playerX < objectData[k][0]) {
                                                        scrollX = -tileWidth;
                                                    }
                                                    if (playerY > objectData[k][1]) {
                                                        scrollY = tileHeight;
                                                    }
                                                    if (playerY < objectData[k][1]) {

                                                        scrollY = -tileHeight;
                                                    }
                                                    int viewW = tileWidth * mapColumns - 240;
                                                    int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                                    if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                        scrollX = 0;
                                                    }
                                                    int viewH = tileHeight * mapRows - 288;
                                                    int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                                    if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                        scrollY = 0;
                                                    }
                                                    panning = 1;
                                                    if (scrollX == 0 && scrollY == 0) {
                                                        if (plateShowing) {

                                                            logMessage(new StringBuffer().append(activeGateIndex).append(" mapPannedTo exit door ").append(panning).toString());

                                                            // Column 7 unlocks the exit object, which
                                                            // drawObjects then accepts as the level end.
                                                            objectData[k][7] = 1;
                                                            panning = 0;
                                                            plateData[i][7] = 2;
                                                            plateData[i][5] = 2;
                                                            plateShowing = false;
                                                            refreshCursor();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < gateData.length; k++) {
                                            if (plateData[i][6] == gateData[k][4]) {
                                                if (playerX > gateData[k][1]) {
                                                    scrollX = tileWidth;
                                                }
                                                if (playerX < gateData[k][1]) {
                                                    scrollX = -tileWidth;
                                                }
                                                if (playerY > gateData[k][2]) {
                                                    scrollY = tileHeight;
                                                }
                                                if (playerY < gateData[k][2]) {
                                                    scrollY = -tileHeight;
                                                }
                                                int viewW = tileWidth * mapColumns - 240;
                                                int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                                if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                    scrollX = 0;
                                                }
                                                int viewH = tileHeight * mapRows - 288;
                                                int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                                if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                    scrollY = 0;
                                                }
                                                panning = 1;
                                                if (scrollX == 0 && scrollY == 0) {
                                                    if (plateShowing) {
                                                        // This indexes gateData and gateSprites by
                                                        // activeGateIndex rather than by the matched k, so
                                                        // activeGateIndex must be a valid index into both
                                                        // arrays when this runs.
                                                        switch (gateData[activeGateIndex][0]) {
                                                            case 6 :
                                                                if (gateSprites[activeGateIndex].getAnimation() != 9) {
                                                                    gateSprites[activeGateIndex].setAnimation(9);
                                                                }
                                                                break;
                                                            case 7 :
                                                                if (gateSprites[activeGateIndex].getAnimation() != 7) {
                                                                    gateSprites[activeGateIndex].setAnimation(7);
                                                                }
                                                                break;
                                                        }
                                                        // The door enters state 7, the open exit that
                                                        // updateGates lets the player walk into.
                                                        gateData[activeGateIndex][3] = 7;

                                                        panning = 0;
                                                        plateData[i][7] = 2;
                                                        plateData[i][5] = 2;
                                                        plateShowing = false;
                                                        refreshCursor();
                                                    }
                                                }
                                            }
                                        }

                                    }
                                }
                                break;
                        }
                    } else {
                        // Plates with no target are dismissed by the key press alone. The check on
                        // plateShowing stops a press from ending a plate that another one already
                        // closed this frame.
                        drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                        if (plateShowing) {
                            if (isFireHeld() || isDigit5Held()) {
                                plateData[i][5] = 2;
                                plateShowing = false;
                                refreshCursor();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the marker at its map position and advances its animation. paintWorld calls it only
     * until dirty is set.
     */
    public void drawMarker(Graphics g) {
        markerSprite.setX(markerX - camera.getViewX());
        markerSprite.setY(markerY - camera.getViewY());
        markerSprite.paint(g);
        markerSprite.update(animFrame);
    }

    /**
     * The exit's animation pauses while a plate is showing, but it is still painted.
     */
    public void drawExit(Graphics g) {
        exitSprite.setX(exitX - camera.getViewX());
        exitSprite.setY(exitY - camera.getViewY());
        exitSprite.paint(g);
        if (!plateShowing) exitSprite.update(animFrame);
    }

    /**
     * Handles the disguise kit. In mode 0 the kit is drawn and a key press while touching it
     * starts the disguise. In mode 1 the timer runs down, the player sprite is swapped at 180 and
     * swapped back at 0.
     */
    public void drawKit(Graphics g) {
        switch (disguiseMode) {
            case 0 :
                kitSprite.setX(kitX - camera.getViewX());
                kitSprite.setY(kitY - camera.getViewY());
                kitSprite.paint(g);
                kitSprite.update(animFrame);

                // The disguise starts only while a key is held and playerBounds overlaps
                // the kit bounds. The 200-frame countdown begins on the first such frame.
                if (isFireHeld() || isDigit5Held()) {
                    RectShape hitBox = new RectShape();
                    kitSprite.getBounds(hitBox);
                    if (playerBounds.intersects(hitBox)) {
                        refreshCursor();
                        disguiseMode = 1;
                        // The player is frozen until the sprite swap at 180 clears it, 20 steps of
                        // the timer later.
                        disguiseTimer = 200;
                        playerFrozen = true;
                    }
                }
                break;
            case 1:
                if (disguiseTimer > 0) {
                    // swap in the transformed sprite partway through the countdown
                    if (disguiseTimer == 180) {
                        // The old sprite reference is dropped before the sheet load, and the cache
                        // is released afterwards, to keep only one player sheet in use at a time.
                        playerSprite = null;
                        SpriteSheet sheet = ResourceLoader.getSpriteSheet(2048);
                        sheet.setFrames(guardFrames);
                        playerSprite = new Sprite();
                        playerSprite.setSheet(sheet);

                        ResourceLoader.releaseCache();
                        // Variant 0 uses animations 4 to 7 and variant 1 uses 0 to 3, with
                        // playerFacing choosing within each range. A playerFacing outside 0 to 3
                        // leaves the new sprite's animation at its default.
                        switch(disguiseSet) {
                            case 0:
                                switch (playerFacing) {
                                    case 0:
                                        playerSprite.setAnimation(4);
                                        break;
                                    case 1:
                                        playerSprite.setAnimation(5);
                                        break;
                                    case 2:
                                        playerSprite.setAnimation(6);
                                        break;
                                    case 3:
                                        playerSprite.setAnimation(7);
                                        break;
                                }
                                break;
                            case 1:
                                switch (playerFacing) {
                                    case 0:
                                        playerSprite.setAnimation(0);
                                        break;
                                    case 1:
                                        playerSprite.setAnimation(1);
                                        break;
                                    case 2:
                                        playerSprite.setAnimation(2);
                                        break;
                                    case 3:
                                        playerSprite.setAnimation(3);
                                        break;
                                }
                                break;
                        }
                        playerSprite.setX(playerX - camera.getViewX());
                        playerSprite.setY(playerY - camera.getViewY());
                        playerSprite.update(animFrame);
                        // The new sprite has new bounds, so the probes and focus point are rebuilt
                        // from it at once.
                        updateHitBoxes();
                        // The focus point is the centre of playerBounds, turned from screen back
                        // into map coordinates by adding the view offset.
                        focusX = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
                        focusY = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
                        playerFrozen = false;
                    }
                    // The countdown pauses while plateShowing is set, so a plate prompt shown during a
                    // transformation delays its end.
                    if (!plateShowing) disguiseTimer--;
                } else {
                    // When the timer runs out, the player sprite switches to sheet 2049 with
                    // playerFrames, and mode 2 stops any further kit handling, because neither
                    // case matches it.
                    disguiseMode = 2;
                    disguiseTimer = 0;
                    playerSprite = null;
                    // Sheet 2049 uses the ordinary player frames, so the player walks with
                    // animations 0 to 3 again.
                    SpriteSheet sheet = ResourceLoader.getSpriteSheet(2049);
                    sheet.setFrames(playerFrames);
                    playerSprite = new Sprite();
                    playerSprite.setSheet(sheet);
                    ResourceLoader.releaseCache();
                    switch (playerFacing) {
                        case 0:
                            playerSprite.setAnimation(0);
                            break;
                        case 1:
                            playerSprite.setAnimation(1);
                            break;
                        case 2:
                            playerSprite.setAnimation(2);
                            break;
                        case 3:
                            playerSprite.setAnimation(3);
                            break;
                    }
                    playerSprite.setX(playerX - camera.getViewX());
                    playerSprite.setY(playerY - camera.getViewY());
                    playerSprite.update(animFrame);
                    updateHitBoxes();
                    focusX = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
                    focusY = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
                }
                break;
        }
    }

    public void drawPlayer(Graphics g) {
        // playerSprite is null until drawKit first builds it, and it is only set to null just
        // before being rebuilt, so this must not be called before the disguise sequence reaches
        // timer 180.
        playerSprite.paint(g);
    }

    /**
     * Draws and steps one frame of the level in a fixed order. The view and exit come first, then
     * the hit boxes, objects, kit, switches, lasers, obstacles and doors, then the player, marker,
     * guards, cameras and clock, and finally the pan card and plates. Items that set moveBlocked
     * run before the doors, which skip their prompts once it is set, and plates draw last so their
     * text is on top.
     */
    public void paintWorld(Graphics g) {
        drawBackground(g);

        if (camera != null)
            camera.draw(g);

        if (exitSprite != null)
            drawExit(g);

        if (playerSprite != null)
            updateHitBoxes();

        if (objectData != null)
            drawObjects(g);

        if (kitSprite != null)
            drawKit(g);

        if (triggerData != null) {
            updateTriggers(g);
        }
        if (laserData != null)
            paintLasers(g);

        if (obstacleData != null)
            drawObstacles(g);

        if (gateData != null)
            updateGates(g);

        // While disguised, the player only shows on every fourth tick outside the 20..180 window
        if ((playerSprite != null) && (disguiseTimer == 0 || (disguiseTimer >= 20 && disguiseTimer <= 180) || ((disguiseTimer < 20 || disguiseTimer > 180) && disguiseTimer % 4 == 0)))
            drawPlayer(g);

        if (markerSprite != null && !dirty)
            drawMarker(g);

        if (enemies != null)
            paintEnemies(g);

        if (cameraData != null)
            paintCameras(g);
        if (clockSprite != null)
            drawClock(g);

        // The cutscene card only shows while a pan is in progress.
        if (cutsceneSprite != null && panning == 1) {
            // This advances the same blink counter as drawPlates, so during a plate pan the prompt
            // flashes faster.
            if (blinkFrame < 10)
                blinkFrame++;
            else
                blinkFrame = 0;
            blink = blinkFrame > 5;
            cutsceneSprite.paint(g);
            // The card shows text 40 during any pan.
            drawTextAligned(g, indexMapper.lookup(40), 240, 120, 10, 17, 0);
            drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
        }

        if (plateData != null)
            drawPlates(g);
    }

    /**
     * Draws the clock. During animation 0, once that animation has ended, or during animation 4,
     * it draws the countdown bar, then it always draws the elapsed time.
     */
    public void drawClock(Graphics g) {
        clockSprite.paint(g);
        boolean ready = clockSprite.update(animFrame);
        if (clockSprite.getAnimation() == 4 || (!ready && clockSprite.getAnimation() == 0)) {
            // One bar frame is drawn for every 3 units, shifted 3 px each. For example, 103 units
            // give 35 frames spanning x 0 to 102.
            for (int i = 0; i < crystalCount; i += 3)
                clockFrames[9].draw(g, clockSprite.screenX + i, clockSprite.screenY + 0, 0);
            // Animation 4 starts when the count equals 20 exactly.
            if (crystalCount == 20)
                clockSprite.setAnimation(4);
        }
        // For example, 125 gives "02:05". Minutes wrap at 60, so 3600 shows as "00:00".
        int minutes = elapsedSeconds / 60 % 60;
        int seconds = elapsedSeconds % 60;
        drawText(g, new StringBuffer(String.valueOf((minutes < 10) ? "0" : "")).append(minutes).append(":").append((seconds < 10) ? "0" : "").append(seconds).toString(), 190, 301, 20, 0);
    }

    /**
     * Draws the soft key labels at y 304, the left one top-left anchored at x 5 and the right one
     * top-right anchored at x 235 (anchor 24, Graphics.TOP | Graphics.RIGHT).
     */
    public final void paintLevelLabels(Graphics g) {
        g.setColor(0x00FFFFFF);
        if (leftSoftLabel != -1) {
            drawText(g, indexMapper.lookup(leftSoftLabel), 5, 304, 20, 0);
        }
        if (rightSoftLabel != -1) {
            drawText(g, indexMapper.lookup(rightSoftLabel), 235, 304, 24, 0);
        }
    }

    /**
     * Routes each frame to the draw routine for sceneState. Scenes not listed, such as 17, draw
     * nothing.
     */
    public void paintState(Graphics g) {
        switch (sceneState) {
        case 0: // '\0'
            drawTitle(g);
            break;

        case 1: // '\001'
            drawIntro(g);
            break;

        case 2: // '\002'
        case 6: // '\006'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 18: // '\022'
        case 19: // '\023'
            drawHud(g);
            break;

        case 3: // '\003'
            drawCutscene(g);
            break;

        case 4: // '\004'
            drawLevelList(g);
            break;

        case 5: // '\005'
            drawOptions(g);
            break;

        case 7: // '\007'
            paintMainMenu(g);
            break;

        case 8: // '\b'
            paintLevelSelect(g);
            break;

        case 12: // '\f'
            paintOptions(g);
            break;

        case 13: // '\r'
            updateIntro(g);
            break;

        case 14: // '\016'
            // In the level scene an open mini game or dialog replaces the whole world view, and
            // the world is drawn only when both are null.
            if (digitGame != null) {
                digitGame.render(g);
                // digitGame is checked again because render may clear it.
                if (digitGame != null && !DigitGameScreen.active) {
                    if (blinkFrame < 10)
                        blinkFrame++;
                    else
                        blinkFrame = 0;
                    blink = blinkFrame > 5;
                    drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
                    scrollText();
                }
                break;
            }
            if (bonusDialog != null) {
                bonusDialog.render(g);
                // bonusDialog is checked again because render may clear it.
                if (bonusDialog != null && !bonusDialog.active) {
                    if (blinkFrame < 10) {
                        blinkFrame++;
                    } else {
                        blinkFrame = 0;
                    }
                    blink = blinkFrame > 5;
                    drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
                    scrollText();
                }
                break;
            }
            paintWorld(g);
            break;

        case 15: // '\017'
            paintNameEntry(g);
            break;

        case 16: // '\020'
            drawLevelComplete(g);
            break;

        case 20: // '\024'
            drawGameOver(g);
            break;

        case 21: // '\025'
            drawStageStart(g);
            break;

        case 22: // '\026'
            paintPageIndicator(g);
            break;

        case 23: // '\027'
            paintPageList(g);
            break;

        case 24: // '\030'
            drawWinScreen(g);
            break;

        case 25: // '\031'
            drawBonusScreen(g);
            break;

        case 26: // '\032'
            drawBonusScreen2(g);
            break;

        case 27: // '\033'
            drawLevelFail(g);
            break;
        }
    }

    /**
     * A step is allowed only while no pan is running and animFrame has reached 50.
     */
    public boolean canMove() {
        if (panning != 0)
            return false;
        if (animFrame >= 50)
            return true;
        return false;
    }

    /**
     * Builds the level sprites from the tables that loadLevel filled. It must run after loadLevel,
     * because enemySprites and gateSprites are sized from enemies and gateData and are read by the
     * same indices.
     */
    public void loadResources() {
        clockFrames = ResourceLoader.getSprites(0x4001);
        // One clock sheet serves both the clock and the pan card sprite.
        SpriteSheet clockSheet = ResourceLoader.getSpriteSheet(0x4000);

        clockSheet.setFrames(clockFrames);

        clockSprite = new Sprite();
        clockSprite.setSheet(clockSheet);

        cutsceneSprite = new Sprite();
        cutsceneSprite.setSheet(clockSheet);

        arrowImage = ResourceLoader.getImage(0x808);
        coinImage = ResourceLoader.getImage(0x80f);
        hudImage = ResourceLoader.getImage(0x80e);
        capLeftImage = ResourceLoader.getImage(0x80b);
        capRightImage = ResourceLoader.getImage(0x80c);
        capBottomImage = ResourceLoader.getImage(0x80d);
        capTopImage = ResourceLoader.getImage(2058);

        // Stages 0..8 share the same player and enemy setup; only stages 6..8 use a different
        // gate sheet. Any other stage loads none of these, so the sprites stay null.
        switch (stage) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        {
            playerFrames = ResourceLoader.getSprites(2053);
            SpriteSheet playerSheet = ResourceLoader.getSpriteSheet(0x801);

            playerSheet.setFrames(playerFrames);
            playerSprite = new Sprite();
            playerSprite.setSheet(playerSheet);
            // playerBounds is created here, so updateHitBoxes and every contact test need
            // loadResources to have run first.
            playerBounds = new RectShape();
            if (enemies != null && enemies.length > 0) {
                guardFrames = ResourceLoader.getSprites(2052);
                SpriteSheet guardSheet = ResourceLoader.getSpriteSheet(0x800);

                guardSheet.setFrames(guardFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(guardSheet);
                }

                // hitBox is created only when the level has guards, and the gate code only uses it
                // for guards.
                hitBox = new RectShape();
            }
            // One gate sprite is made per row of gateData.
            if (gateData != null && gateData.length > 0) {
                Entity gateFrames[] = ResourceLoader.getSprites(15362);
                SpriteSheet gateSheet = ResourceLoader.getSpriteSheet(0x3c00);

                gateSheet.setFrames(gateFrames);
                gateSprites = new Sprite[gateData.length];
                for (int i = 0; i < gateSprites.length; i++) {
                    gateSprites[i] = new Sprite();
                    gateSprites[i].setSheet(gateSheet);
                }

                // gateBounds likewise exists only when the level has doors.
                gateBounds = new RectShape();
            }
            break;
        }

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        {
            playerFrames = ResourceLoader.getSprites(2053);
            SpriteSheet playerSheet = ResourceLoader.getSpriteSheet(0x801);

            playerSheet.setFrames(playerFrames);
            playerSprite = new Sprite();
            playerSprite.setSheet(playerSheet);
            playerBounds = new RectShape();
            if (enemies != null && enemies.length > 0) {
                guardFrames = ResourceLoader.getSprites(2052);
                SpriteSheet guardSheet = ResourceLoader.getSpriteSheet(0x800);

                guardSheet.setFrames(guardFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(guardSheet);
                }
                hitBox = new RectShape();
            }
            if (gateData != null && gateData.length > 0) {
                Entity gateFrames[] = ResourceLoader.getSprites(15362);
                SpriteSheet gateSheet = ResourceLoader.getSpriteSheet(0x3c00);

                gateSheet.setFrames(gateFrames);
                gateSprites = new Sprite[gateData.length];
                for (int i = 0; i < gateSprites.length; i++) {
                    gateSprites[i] = new Sprite();
                    gateSprites[i].setSheet(gateSheet);
                }

                gateBounds = new RectShape();
            }
            break;
        }

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        {
            playerFrames = ResourceLoader.getSprites(2053);
            SpriteSheet playerSheet = ResourceLoader.getSpriteSheet(0x801);

            playerSheet.setFrames(playerFrames);
            playerSprite = new Sprite();
            playerSprite.setSheet(playerSheet);
            playerBounds = new RectShape();
            if (enemies != null && enemies.length > 0) {
                guardFrames = ResourceLoader.getSprites(2052);
                SpriteSheet guardSheet = ResourceLoader.getSpriteSheet(0x800);

                guardSheet.setFrames(guardFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(guardSheet);
                }

                hitBox = new RectShape();
            }
            if (gateData != null && gateData.length > 0) {
                // Stages 6 to 8 draw their doors and exits from sheet 0x2c00.
                Entity gateFrames[] = ResourceLoader.getSprites(11266);
                SpriteSheet gateSheet = ResourceLoader.getSpriteSheet(0x2c00);

                gateSheet.setFrames(gateFrames);
                gateSprites = new Sprite[gateData.length];
                for (int i = 0; i < gateSprites.length; i++) {
                    gateSprites[i] = new Sprite();
                    gateSprites[i].setSheet(gateSheet);
                }
                gateBounds = new RectShape();
            }
            break;
        }
        }
    }

    /**
     * Run after loadResources and the camera setup, because it uses clockSprite, playerSprite,
     * playerBounds and the camera offsets.
     */
    public void resetLevel() {
        crystalCount = 0;
        elapsedSeconds = 0;
        // A new level starts with no pan, no plate, no freeze, no disguise and no countdown.
        scrollY = scrollX = 0;
        panning = 0;
        plateShowing = false;
        playerFrozen = false;
        moveBlocked = false;
        disguiseMode = 0;
        dirty = false;
        // Animation 2 keeps the clock from drawing the countdown bar until the countdown starts.
        clockSprite.setAnimation(2);
        cutsceneSprite.setAnimation(1);
        switch (playerFacing) {
        case 0: // '\0'
            playerSprite.setAnimation(0);
            break;

        case 1: // '\001'
            playerSprite.setAnimation(1);
            break;

        case 2: // '\002'
            playerSprite.setAnimation(2);
            break;

        case 3: // '\003'
            playerSprite.setAnimation(3);
            break;
        }
        playerSprite.setX(playerX - camera.getViewX());
        playerSprite.setY(playerY - camera.getViewY());
        // The sprite is updated once so its bounds are valid for updateHitBoxes.
        playerSprite.update(animFrame);
        updateHitBoxes();
        focusX = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
        focusY = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
        if (enemies != null && enemies.length > 0) {
            // Group the waypoint rows by path, three shorts per waypoint
            directionTable = new short[pathCount][];
            int temp = 0;
            // Counts waypoint rows per path and reserves three shorts for each. For example, a
            // path with 3 waypoints gets 9 shorts.
            for (int i = 0; i < pathCount; i++) {
                for (int j = 0; j < waypointData.length; j++)
                    if (waypointData[j][1] == i)
                        temp++;

                directionTable[i] = new short[temp * 3];
                temp = 0;
            }

            for (int i = 0; i < waypointData.length; i++)
                if (waypointData[i][0] != 0) {
                    // Waypoint numbers start at 1, so waypoint n fills shorts 3(n-1) to 3(n-1)+2
                    // of its path.
                    int t1 = waypointData[i][0] - 1;
                    directionTable[waypointData[i][1]][t1 * 3] = waypointData[i][2];
                    directionTable[waypointData[i][1]][t1 * 3 + 1] = waypointData[i][3];
                    directionTable[waypointData[i][1]][t1 * 3 + 2] = waypointData[i][4];
                }
            for (int i = 0; i < enemies.length; i++) {
                // Each guard starts at its column 9 waypoint and faces that waypoint's direction.
                // Its indices point at the next waypoint. For example, start waypoint 2 puts it at
                // shorts 3 to 5 and sets the indices to 6, 7 and 8.
                enemies[i][0] = directionTable[enemies[i][8]][0 + 3 * (enemies[i][9] - 1)];
                enemies[i][1] = directionTable[enemies[i][8]][1 + 3 * (enemies[i][9] - 1)];
                enemies[i][3] = directionTable[enemies[i][8]][2 + 3 * (enemies[i][9] - 1)];
                enemies[i][13] = (short) (0 + 3 * (enemies[i][9] - 1) + 3);
                enemies[i][14] = (short) (1 + 3 * (enemies[i][9] - 1) + 3);
                enemies[i][15] = (short) (2 + 3 * (enemies[i][9] - 1) + 3);
                // Wrap around to the first waypoint at the end of the path
                if (enemies[i][15] >= directionTable[enemies[i][8]].length) {
                    enemies[i][13] = 0;
                    enemies[i][14] = 1;
                    enemies[i][15] = 2;
                }
                // Column 2 holds the starting state, which also serves as the first animation
                // number.
                enemySprites[i].setAnimation(enemies[i][2]);
                enemySprites[i].setX(enemies[i][0] - camera.getViewX());
                enemySprites[i].setY(enemies[i][1] - camera.getViewY());
            }

        }
        if (gateSprites != null && gateSprites.length > 0) {
            for (int i = 0; i < gateSprites.length; i++) {
                // Gates whose kind is outside 0..7 keep their current animation.
                switch (gateData[i][0]) {
                case 0: // '\0'
                    gateSprites[i].setAnimation(9);
                    break;

                case 1: // '\001'
                    gateSprites[i].setAnimation(7);
                    break;

                case 2: // '\002'
                    gateSprites[i].setAnimation(8);
                    break;

                case 3: // '\003'
                    gateSprites[i].setAnimation(6);
                    break;

                case 4: // '\004'
                    gateSprites[i].setAnimation(8);
                    break;

                case 5: // '\005'
                    gateSprites[i].setAnimation(6);
                    break;

                case 6: // '\006'
                    gateSprites[i].setAnimation(8);
                    break;

                case 7: // '\007'
                    gateSprites[i].setAnimation(6);
                    break;
                }
                gateSprites[i].setX(gateData[i][1] - camera.getViewX());
                gateSprites[i].setY(gateData[i][2] - camera.getViewY());
            }

        }
    }

    /**
     * Stages 6 and up drop the second dialog; every stage drops the first (the terminal's game:
     * quitting while it is open must not carry it into the next stage).
     */
    public void releaseResources() {
        // Drops the level's sprites, images, camera, wall grid, tables and counts. Only stages 0
        // to 8 take this path, so for any other stage only the dialogs are dropped.
        if (stage >= 6)
            bonusDialog = null;
        digitGame = null;
        switch (stage) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            hudImage = null;
            capLeftImage = null;
            capRightImage = null;
            capBottomImage = null;
            capTopImage = null;
            exitSprite = null;
            arrowImage = null;
            coinImage = null;
            mainFrames = null;
            playerFrames = null;
            guardFrames = null;
            extraFrames = null;
            objectSprites = null;
            clockFrames = null;
            clockSprite = null;
            kitSprite = null;
            triggerSprites = null;
            playerSprite = null;
            markerSprite = null;
            terminalSprite = null;
            hitBox = gateBounds = playerBounds = null;
            // The camera is released before the reference is dropped.
            if (camera != null)
                camera.release(0);
            camera = null;
            blocked = null;
            directionTable = (short[][]) null;
            waypointData = (short[][]) null;
            plateData = (short[][]) null;
            cameraData = (short[][]) null;
            laserData = (short[][]) null;
            enemies = (short[][]) null;
            gateData = (short[][]) null;
            triggerData = (short[][]) null;
            objectData = (short[][]) null;
            obstacleData = (short[][]) null;
            enemySprites = null;
            gateSprites = null;
            cacheCount = pathCount = cameraCount = laserCount = enemyCount = waypointCount = coinCount = chainCount = objectCount = mapIndexC = boxCount = 0;
            break;
        }
    }

    /**
     * Drops the frame cache and key state arrays, which the loader calls before starting a level.
     */
    public void clearCache() {
        cacheFrames = null;
        keyStates = null;
    }

    /**
     * Refreshes playerBounds from the player sprite, then sets three probe points a quarter of its size
     * beyond the side it faces.
     */
    public void updateHitBoxes() {
        playerSprite.getBounds(playerBounds);
        // All four quarter sizes are the same here. For example, bounds x 100, y 50, width 16,
        // height 24 facing up with view 0 give probes (104,44), (108,44) and (112,44).
        int w2 = playerBounds.width / 4;
        int h2 = playerBounds.height / 4;
        int w1 = playerBounds.width / 4;
        int h1 = playerBounds.height / 4;
        // Three probe points just ahead of the player in the facing direction
        switch (playerFacing) {
        case 0: // '\0'
            // The view offset is added because playerBounds is in screen space while the probes
            // are kept in map pixels.
            probe1X = playerBounds.x + w2 + camera.getViewX();
            probe1Y = playerBounds.y - h1 + camera.getViewY();
            probe2X = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
            probe2Y = playerBounds.y - h1 + camera.getViewY();
            probe3X = playerBounds.x - w2 + playerBounds.width + camera.getViewX();
            probe3Y = playerBounds.y - h1 + camera.getViewY();
            break;

        case 1: // '\001'
            probe1X = playerBounds.x + w2 + camera.getViewX();
            probe1Y = playerBounds.y + playerBounds.height + h1 + camera.getViewY();
            probe2X = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
            probe2Y = playerBounds.y + playerBounds.height + h1 + camera.getViewY();
            probe3X = playerBounds.x - w2 + playerBounds.width + camera.getViewX();
            probe3Y = playerBounds.y + playerBounds.height + h1 + camera.getViewY();
            break;

        case 2: // '\002'
            probe1X = playerBounds.x - w1 + camera.getViewX();
            probe1Y = playerBounds.y + h2 + camera.getViewY();
            probe2X = playerBounds.x - w1 + camera.getViewX();
            probe2Y = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
            probe3X = playerBounds.x - w1 + camera.getViewX();
            probe3Y = playerBounds.y - h2 + playerBounds.height + camera.getViewY();
            break;

        case 3: // '\003'
            probe1X = playerBounds.x + playerBounds.width + w1 + camera.getViewX();
            probe1Y = playerBounds.y + h2 + camera.getViewY();
            probe2X = playerBounds.x + playerBounds.width + w1 + camera.getViewX();
            probe2Y = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
            probe3X = playerBounds.x + playerBounds.width + w1 + camera.getViewX();
            probe3Y = playerBounds.y - h2 + playerBounds.height + camera.getViewY();
            break;
        }
    }

    /**
     * Drops the level and goes through the loading scene to the game-over scene 20, from which the
     * stage can be retried.
     */
    public void restartLevel() {
        refreshCursor();
        releaseResources();
        nextScene = 20;
        sceneTimer = 0;
        sceneState = 13;
        enterState();
    }

    /**
     * Level update while no dialog is open. It handles bonus mode changes, time-out, failure and
     * completion, then reads the direction keys and moves the player one step when nothing blocks.
     */
    public void updatePlay() {
        // Mode 3 turns into the map mode 4 and reloads the same stage through the loading scene.
        if (bonusLevel == 3) {
            sound.play(5);
            bonusLevel = 4;
            nextScene = 14;
            sceneTimer = 0;
            sceneState = 13;
            enterState();
            return;
        }
        if (bonusLevel == 2) {
            sound.play(5);
            restartLevel();
            return;
        }
        if (crystalCount <= 0 && dirty) {
            // A time-out shows text 77 if it is already set and 76 otherwise.
            gameOverText = (gameOverText == 77) ? 77 : 76;
            nextScene = 20;
        }
        // Failure from any source (laser, camera, guard or time-out) plays the stage group's track
        // and restarts through scene 20.
        if (nextScene == 20) {
            switch (stage) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
                sound.play(2);
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                sound.play(3);
                break;

            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                sound.play(4);
                break;
            }

            restartLevel();
            return;
        }
        if (nextScene == 16) {
            // Finishing the highest unlocked stage unlocks the next one. For example, itemCount 3
            // and stage 2 give 4.
            if (stage < 8) {
                if (stage == itemCount - 1)
                    itemCount++;
            }
            if (itemCount > 9)
                itemCount = 9;
            // Saves the records right away, so the unlock survives even if the player quits now.
            advanceStage(1);
            refreshCursor();
            releaseResources();
            // Releasing resources does not touch nextScene, so the value 16 set here is what the
            // scene change reads.
            nextScene = 16;
            sceneTimer = 0;
            sceneState = 13;
            enterState();
            return;
        }
        // While a plate shows or the player is frozen, it shows a standing frame and input is ignored.
        if (plateShowing || playerFrozen) {
            playerSprite.setFrame(0);
            return;
        }
        // Digit keys 2, 8, 4 and 6 work the same as the arrow keys.
        int upKey = ((isDigit2Held()) || isUpHeld()) ? 1 : 0;
        int downKey = ((isDigit8Held()) || isDownHeld()) ? 1 : 0;
        int leftKey = ((isDigit4Held()) || isLeftHeld()) ? 1 : 0;
        int rightKey = ((isDigit6Held()) || isRightHeld()) ? 1 : 0;
        if (!isDigit5Held()) {
            isFireHeld();
        }
        int moveX = playerX;
        int moveY = playerY;
        boolean move = false;

        // Pressing a new direction only turns the player; moving needs the same direction again
        if (upKey != 0 && canMove()) {
            if (playerFacing == 0) {
                // The player moves by stepSize pixels per step, 6 by default.
                moveY -= stepSize;
                move = true;
                standTimer = standDelay;
            } else {
                playerFacing = 0;
            }
            if (disguiseMode == 1) {
                switch (disguiseSet) {
                case 0: // '\0'
                    if (playerSprite.getAnimation() != 4) {
                        playerSprite.setAnimation(4);
                    }
                    break;

                case 1: // '\001'
                    if (playerSprite.getAnimation() != 0)
                        playerSprite.setAnimation(0);
                    break;
                }
            } else if (playerSprite.getAnimation() != 0) {
                playerSprite.setAnimation(0);
            }
        } else if (downKey != 0 && canMove()) {
            if (playerFacing == 1) {
                moveY += stepSize;
                move = true;
                standTimer = standDelay;
            } else {
                playerFacing = 1;
            }
            if (disguiseMode == 1) {
                switch (disguiseSet) {
                case 0: // '\0'
                    if (playerSprite.getAnimation() != 5)
                        playerSprite.setAnimation(5);
                    break;

                case 1: // '\001'
                    if (playerSprite.getAnimation() != 1)
                        playerSprite.setAnimation(1);
                    break;
                }
            } else if (playerSprite.getAnimation() != 1)
                playerSprite.setAnimation(1);
        } else if (leftKey != 0 && canMove()) {
            if (playerFacing == 2) {
                moveX -= stepSize;
                move = true;
                standTimer = standDelay;
            } else {
                playerFacing = 2;
            }
            if (disguiseMode == 1) {
                switch (disguiseSet) {
                case 0: // '\0'
                    if (playerSprite.getAnimation() != 6)
                        playerSprite.setAnimation(6);
                    break;

                case 1: // '\001'
                    if (playerSprite.getAnimation() != 2)
                        playerSprite.setAnimation(2);
                    break;
                }
            } else if (playerSprite.getAnimation() != 2)
                playerSprite.setAnimation(2);
        } else if (rightKey != 0 && canMove()) {
            if (playerFacing == 3) {
                moveX += stepSize;
                move = true;
                standTimer = standDelay;
            } else {
                playerFacing = 3;
            }
            if (disguiseMode == 1) {
                switch (disguiseSet) {
                case 0: // '\0'
                    if (playerSprite.getAnimation() != 7)
                        playerSprite.setAnimation(7);
                    break;

                case 1: // '\001'
                    if (playerSprite.getAnimation() != 3)
                        playerSprite.setAnimation(3);
                    break;
                }
            } else if (playerSprite.getAnimation() != 3)
                playerSprite.setAnimation(3);
        } else if (standTimer > 0) {
            standTimer--;
        } else {
            playerSprite.setFrame(0);
        }

        if (move) {
            // updateHitBoxes places the probes beyond the current sprite position, on the side
            // being walked toward, so these checks test the cells just ahead.
            updateHitBoxes();
            // Cancel the step when a probe point leaves the map or hits a blocked tile
            if (probe1X >= tileWidth && probe1X <= (mapColumns - 1) * tileWidth && probe1Y >= tileHeight && probe1Y <= (mapRows - 1) * tileHeight
                    && probe2X >= tileWidth && probe2X <= (mapColumns - 1) * tileWidth && probe2Y >= tileHeight && probe2Y <= (mapRows - 1) * tileHeight
                    && probe3X >= tileWidth && probe3X <= (mapColumns - 1) * tileWidth && probe3Y >= tileHeight && probe3Y <= (mapRows - 1) * tileHeight) {
                // Probes are turned into cells by dividing by the tile size, column first.
                if (blocked[probe1X / tileWidth][probe1Y / tileHeight] || blocked[probe2X / tileWidth][probe2Y / tileHeight] || blocked[probe3X / tileWidth][probe3Y / tileHeight])
                    move = false;
            } else {
                move = false;
            }
        }
        // Being blocked cancels even a step that passed the checks, and the flag only lasts one
        // update.
        if (moveBlocked) {
            move = false;
            playerSprite.setFrame(0);
        }
        moveBlocked = false;
        // A pan in progress still commits the position even when no step was taken.
        if (move || panning != 0) {
            playerX = moveX;
            playerY = moveY;
            playerSprite.setX(playerX - camera.getViewX());
            playerSprite.setY(playerY - camera.getViewY());
            if (panning == 0)
                playerSprite.update(animFrame);
            // Bounds and focus follow the new position at once, so the next frame's tests use
            // them.
            playerSprite.getBounds(playerBounds);
            focusX = playerBounds.x + playerBounds.width / 2 + camera.getViewX();
            focusY = playerBounds.y + playerBounds.height / 2 + camera.getViewY();
        }
        // The pan flag is cleared on every update that reaches this point, so it only acts for
        // one tick.
        panning = 0;
    }

    /**
     * The scroll offset changes by one line height per step, and scrollLine stays in the range
     * 0..textLines - paneLines.
     */
    public void scrollText() {
        // Each press moves one line per update. It scrolls down only while lines remain below and
        // up only while scrolled.
        if (isDownHeld()) {
            if (textLines > paneLines + scrollLine) {
                scrollLine++;
                textY -= listRenderer.getLineHeight();
            }
        } else if (isUpHeld() && scrollLine > 0) {
            scrollLine--;
            textY += listRenderer.getLineHeight();
        }
        // In the level, digit keys 8 and 2 scroll too, because the arrows there also move the
        // player.
        if (sceneState == 14)
            if (isDigit8Held()) {
                if (textLines > paneLines + scrollLine) {
                    scrollLine++;
                    textY -= listRenderer.getLineHeight();
                }
            } else if (isDigit2Held() && scrollLine > 0) {
                scrollLine--;
                textY += listRenderer.getLineHeight();
            }
    }

    /**
     * Reads the keys once, then runs the handler for sceneState. Most handlers change scene
     * through enterState and refresh the lists they own.
     */
    public void handleInput() {
        boolean selectHeld = isSelectHeld();
        boolean backHeld = isBackHeld();
        boolean upHeld = isUpHeld();
        boolean downHeld = isDownHeld();
        boolean leftHeld = isLeftHeld();
        boolean rightHeld = isRightHeld();
        isFireHeld();
        isKey4Held();
        switch (sceneState) {
            case 2: {
                // Scene 2 is the sound prompt. Select turns sound on and back turns it off, and
                // either way the cutscene is loaded next.
                if (selectHeld) {
                    soundOn = true;
                    sceneTimer = 0;
                    nextScene = 3;
                    sceneState = 13;
                    enterState();
                } else if (backHeld) {
                    soundOn = false;
                    sceneTimer = 0;
                    nextScene = 3;
                    sceneState = 13;
                    enterState();
                }
                break;
            }
            case 3: {
                // Select only ends the cutscene after its first animation has finished (step 1).
                if (selectHeld && cutsceneStep == 1) {
                    cutsceneStep = 2;
                    this.outroSprite.setAnimation(2);
                }
                break;
            }
            case 4: {
                // Up and down wrap around the six main-menu rows.
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = lastIndex - firstIndex;
                    }
                } else if (downHeld) {
                    if (cursor < lastIndex - firstIndex) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld && listReady) {
                    if (!flagA) {
                        this.mainSprite.setAnimation(2);
                    }
                    // Rows map to scenes by text index: 14 story, 15 text scene 6, 16 high scores,
                    // 17 settings, 18 text scene 9, 19 exit prompt.
                    switch (cursor + 14) {
                        case 14: {
                            sceneState = 21;
                            enterState();
                            break;
                        }
                        case 15: {
                            sceneState = 6;
                            enterState();
                            break;
                        }
                        case 16: {
                            sceneState = 15;
                            sceneState = 7;
                            enterState();
                            break;
                        }
                        case 17: {
                            sceneState = 8;
                            enterState();
                            break;
                        }
                        case 18: {
                            sceneState = 9;
                            enterState();
                            break;
                        }
                        case 19: {
                            sceneState = 11;
                            enterState();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 5: {
                if (upHeld) {
                    if (itemCount > 1) {
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = lastIndex - firstIndex;
                        }
                    }
                } else if (downHeld) {
                    if (itemCount > 1) {
                        if (cursor < lastIndex - firstIndex) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                    }
                } else if (selectHeld && confirmed) {
                    // Both entries start a new run with score 0. Entry 31 opens the story page,
                    // entry 32 the page list.
                    score = 0;
                    switch (cursor + 31) {
                        case 31: {
                            counterA = 0;
                            sceneState = 21;
                            enterState();
                            break;
                        }
                        case 32: {
                            counterA = 0;
                            sceneState = 23;
                            enterState();
                            break;
                        }
                        default:
                            break;
                    }
                } else if (backHeld) {
                    flagA = false;
                    confirmed = false;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 6:
            case 9:
            case 10: {
                // The text scenes only scroll once their animation step has set confirmed.
                if (confirmed) {
                    scrollText();
                }
                if (backHeld) {
                    flagA = false;
                    confirmed = false;
                    scrollMarker = 0;
                    scrollLine = 0;
                    textY = 0;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 7: {
                if (backHeld) {
                    flagA = false;
                    confirmed = false;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 8: {
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = lastIndex - firstIndex;
                    }
                } else if (downHeld) {
                    if (cursor < lastIndex - firstIndex) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld) {
                    switch (cursor + 29) {
                        // Entry 29 toggles sound in place and entry 30 opens the score reset
                        // prompt.
                        case 29: {
                            soundOn = !soundOn;
                            break;
                        }
                        case 30: {
                            sceneState = 18;
                            enterState();
                            break;
                        }
                        default:
                            break;
                    }
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 11: {
                if (selectHeld) {
                    // Records are saved before switchMode(3) is called.
                    transferRecords(1);
                    this.switchMode(3);
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 12: {
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        cursor = lastIndex - firstIndex;
                    }
                } else if (downHeld) {
                    if (cursor < lastIndex - firstIndex) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld) {
                    switch (cursor + 55) {
                        // Entry 55 resumes the level, 56 toggles sound, and 57 drops the level and
                        // returns to the main menu through the loading scene.
                        case 55: {
                            sceneState = 14;
                            enterState();
                            break;
                        }
                        case 56: {
                            soundOn = !soundOn;
                            break;
                        }
                        case 57: {
                            releaseResources();
                            nextScene = 4;
                            sceneState = 13;
                            enterState();
                            break;
                        }
                        default:
                            break;
                    }
                    // A repaint is requested after any choice so the sound state shown is current.
                    refreshCursor();
                }
                break;
            }
            case 14: {
                // An active dialog takes the frame over the game update. digitGame is checked before
                // bonusDialog, and the game updates only when both are null.
                if (digitGame != null) {
                    if (this.hasKeyPress()) {
                        digitGame.processInput();
                    }
                } else if (bonusDialog != null) {
                    bonusDialog.update();
                } else {
                    updatePlay();
                }
                // Back pauses even while a mini game or dialog is open.
                if (backHeld) {
                    sceneState = 12;
                    enterState();
                }
                break;
            }
            case 15: {
                // Name entry: up/down cycle the letter under the cursor, left/right move the cursor
                if (upHeld) {
                    // Up cycles A to Z, then a space, then A again. Down runs the same cycle
                    // backward, so from A it goes to a space and then Z.
                    if (currentChar == ' ') {
                        currentChar = 'A';
                    } else if (currentChar < 'Z') {
                        currentChar++;
                    } else {
                        currentChar = ' ';
                    }
                    // The edited character is written into nameBuffer, and playerName is copied
                    // from it so both stay equal.
                    nameBuffer.setCharAt(cursorPos, currentChar);
                    playerName = nameBuffer.toString();
                    refreshCursor();
                }
                if (downHeld) {
                    if (currentChar == ' ') {
                        currentChar = 'Z';
                    } else if (currentChar > 'A') {
                        currentChar--;
                    } else {
                        currentChar = ' ';
                    }
                    nameBuffer.setCharAt(cursorPos, currentChar);
                    playerName = nameBuffer.toString();
                    refreshCursor();
                }
                if (leftHeld && cursorPos > 0) {
                    cursorPos--;
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                // cursorPos stays within 0 to 3, the four characters of the name.
                if (rightHeld && cursorPos < 3) {
                    cursorPos++;
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                if (selectHeld) {
                    playerName = nameBuffer.toString();
                    // insertScore saves the records if the score ranks, and the high score table
                    // is shown next.
                    insertScore();
                    sceneState = 7;
                    enterState();
                }
                break;
            }
            case 16: {
                if (selectHeld) {
                    sound.stop(6);
                    // After stage 8 the ending page follows instead of another stage.
                    if (stage == 8) {
                        sceneState = 27;
                        enterState();
                    } else if (stage < 8) {
                        // Stages 2 and 5 do not advance directly. They open stage select on page 1
                        // or 2 (selectedPage/viewedPage) with the cursor at its first entry. The break
                        // leaves case 16.
                        if (stage == 2) {
                            selectedPage = 1;
                            viewedPage = 1;
                            cursor = 0;
                            sceneState = 22;
                            enterState();
                            break;
                        }
                        if (stage == 5) {
                            selectedPage = 2;
                            viewedPage = 2;
                            cursor = 0;
                            sceneState = 22;
                            enterState();
                            break;
                        }
                        // Advance to the next stage and start it
                        if (stage < 8) {
                            // The stage advances here, before the loading scene reads it.
                            stage++;
                        }
                        if (stage >= 6) {
                            bonusLevel = 4;
                        } else {
                            bonusLevel = 0;
                        }
                        nextScene = 14;
                        sceneState = 13;
                        enterState();
                    }
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 18: {
                if (selectHeld) {
                    // Fresh arrays replace the table, and the cleared table is saved at once.
                    labels = new String[]{"AAAA", "AAAA", "AAAA"};
                    rankScores = new int[3];
                    transferRecords(1);
                    sceneState = 7;
                    enterState();
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 20: {
                if (hasNext) {
                    scrollText();
                }
                // Retry reloads the same stage. Stages 6 and up are forced back to the map mode 4.
                if (selectHeld && hasNext) {
                    sound.stop(7);
                    gameOverImage = null;
                    if (stage >= 6) {
                        bonusLevel = 4;
                    }
                    nextScene = 14;
                    sceneState = 13;
                    enterState();
                    // gameOverText is set after enterState returns, so enterState cannot observe it.
                    gameOverText = 78;
                } else if (backHeld) {
                    sound.stop(7);
                    gameOverImage = null;
                    sceneState = 4;
                    enterState();
                    gameOverText = 78;
                }
                break;
            }
            case 21: {
                if (hasNext) {
                    scrollText();
                }
                if (selectHeld && hasNext) {
                    // The story image is dropped when leaving, and enterState reloads it on
                    // return.
                    levelImage2 = null;
                    sceneState = 22;
                    enterState();
                } else if (backHeld) {
                    levelImage2 = null;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 22: {
                // Stage select: left/right change the page, up/down the entry on it
                if (leftHeld) {
                    if (viewedPage > 0) {
                        viewedPage--;
                    }
                    // The page size is listTop-listStart+1, which is 3 with the 60..62 set in
                    // enterState. selectedPage follows viewedPage only while viewedPage is below the last
                    // page index.
                    if (viewedPage < (itemCount - 1) / (listTop - listStart + 1)) {
                        selectedPage = viewedPage;
                    }
                    cursor = 0;
                } else if (rightHeld) {
                    // selectedPage may advance only up to the last page that holds entries, and never
                    // past page 2. viewedPage goes up to 2 either way, so the two can differ.
                    if (selectedPage < (itemCount - 1) / (listTop - listStart + 1) && selectedPage < 2) {
                        selectedPage++;
                    }
                    if (viewedPage < 2) {
                        viewedPage++;
                    }
                    cursor = 0;
                }
                // The visible id range must follow selectedPage every frame, because left/right may
                // have just changed the page.
                switch (selectedPage) {
                    case 0: {
                        firstIndex = 20;
                        lastIndex = 22;
                        break;
                    }
                    case 1: {
                        firstIndex = 23;
                        lastIndex = 25;
                        break;
                    }
                    case 2: {
                        firstIndex = 26;
                        lastIndex = 28;
                        break;
                    }
                    default:
                        break;
                }
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        // Moving up from the top wraps to the last usable row. On the last
                        // unlocked page that is (itemCount - 1) % 3. For example, itemCount 5
                        // wraps to row 1 on page 1.
                        cursor = selectedPage == (itemCount - 1) / (lastIndex - firstIndex + 1) ? (itemCount - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex;
                    }
                } else if (downHeld) {
                    if (cursor < (selectedPage == (itemCount - 1) / (lastIndex - firstIndex + 1) ? (itemCount - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex)) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld && viewedPage == selectedPage) {
                    bonusLevel = 0;
                    switch (selectedPage) {
                        case 0: {
                            // Each page reads its own three option slots: page 0 slots 0 to 2,
                            // page 1 slots 3 to 5, page 2 slots 6 to 8. Codes outside the expected
                            // range leave stage unchanged.
                            switch (optionCodes[cursor + 0]) {
                                case 20: {
                                    stage = 0;
                                    break;
                                }
                                case 21: {
                                    stage = 1;
                                    break;
                                }
                                case 22: {
                                    stage = 2;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            switch (optionCodes[cursor + 3]) {
                                case 23: {
                                    stage = 3;
                                    break;
                                }
                                case 24: {
                                    stage = 4;
                                    break;
                                }
                                case 25: {
                                    stage = 5;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 2: {
                            switch (optionCodes[cursor + 6]) {
                                case 26: {
                                    // Stages 6 to 8 are started in map mode 4.
                                    stage = 6;
                                    bonusLevel = 4;
                                    break;
                                }
                                case 27: {
                                    stage = 7;
                                    bonusLevel = 4;
                                    break;
                                }
                                case 28: {
                                    stage = 8;
                                    bonusLevel = 4;
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    nextScene = 14;
                    sceneState = 13;
                    enterState();
                    // The pages and cursor are reset after enterState, so the next visit to stage
                    // select starts on page 0.
                    selectedPage = 0;
                    cursor = 0;
                    viewedPage = 0;
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                    selectedPage = 0;
                    cursor = 0;
                    viewedPage = 0;
                }
                break;
            }
            case 23: {
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        // The page list has one row per page with unlocked stages, and the cursor
                        // wraps between 0 and the last of those pages.
                        cursor = (itemCount - 1) / (lastIndex - firstIndex + 1);
                    }
                } else if (downHeld) {
                    if (cursor < (itemCount - 1) / (lastIndex - firstIndex + 1)) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld && confirmed) {
                    selectedPage = cursor + 0;
                    // Page 0, 1 or 2 opens state 24, 25 or 26. selectedPage records the page.
                    sceneState = 24 + cursor;
                    enterState();
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 24: {
                if (hasNext) {
                    scrollText();
                }
                if (selectHeld && hasNext) {
                    // From a new game (counterA 0) the page's first stage starts straight away:
                    // stage 0, 3 or 6. Otherwise the player returns to stage select on that page.
                    if (counterA == 0) {
                        levelImage1 = null;
                        bonusLevel = 0;
                        stage = 0;
                        nextScene = 14;
                        sceneState = 13;
                        enterState();
                    } else {
                        levelImage1 = null;
                        selectedPage = 0;
                        sceneState = 22;
                        enterState();
                    }
                } else if (backHeld) {
                    levelImage1 = null;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 25: {
                if (hasNext) {
                    scrollText();
                }
                if (selectHeld && hasNext) {
                    if (counterA == 0) {
                        bonusImageA = null;
                        bonusLevel = 0;
                        stage = 3;
                        nextScene = 14;
                        sceneState = 13;
                        enterState();
                    } else {
                        bonusImageA = null;
                        selectedPage = 1;
                        sceneState = 22;
                        enterState();
                    }
                } else if (backHeld) {
                    bonusImageA = null;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 26: {
                if (hasNext) {
                    scrollText();
                }
                if (selectHeld && hasNext) {
                    if (counterA == 0) {
                        bonusImageB = null;
                        bonusLevel = 4;
                        stage = 6;
                        nextScene = 14;
                        sceneState = 13;
                        enterState();
                    } else {
                        bonusImageB = null;
                        selectedPage = 2;
                        sceneState = 22;
                        enterState();
                    }
                } else if (backHeld) {
                    bonusImageB = null;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 27: {
                if (hasNext) {
                    scrollText();
                }
                if (selectHeld && hasNext) {
                    endImage = null;
                    sceneState = 15;
                    enterState();
                }
                break;
            }
            default:
                break;
        }
    }

    // ---- State machine: enterState ----

    public void enterState() {
        // Every scene starts with no labels, no heading, no list and no scrolling. Each case below
        // then fills in only what that scene uses.
        leftSoftLabel = -1;
        rightSoftLabel = -1;
        titleIndex = -1;
        messageStyle = -1;
        scrollTextId = -1;
        focusIndex = -1;
        scrollOffset = 0;
        firstIndex = -1;
        lastIndex = -1;
        listY = -1;
        itemHeight = -1;
        hasNext = false;
        flagA = false;
        confirmed = false;
        listReady = false;
        scrollLine = 0;
        textY = 0;
        // The current music is stopped on every scene change. Scenes that want music restart it
        // below.
        resetMenu();
        switch (sceneState) {
            case 2: {
                leftSoftLabel = 12;
                rightSoftLabel = 13;
                titleIndex = 0;
                // Prompt headings are drawn at y 160.
                messageStyle = 160;
                break;
            }
            case 3: {
                leftSoftLabel = 6;
                rightSoftLabel = -1;
                // Track 0 is the menu music. Scenes 3 and 4 start it, and the menus reached from
                // scene 4 keep it running.
                selectOption(0);
                break;
            }
            case 4: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 3;
                rightSoftLabel = -1;
                firstIndex = 14;
                lastIndex = 19;
                itemHeight = 30;
                // Centres the six rows on y 160. (5 / 2 + 1) * 30 = 90 gives listY 85, and half a
                // row is added back.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight + itemHeight / 2;
                cursor = 0;
                selectOption(0);
                break;
            }
            case 5: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 3;
                rightSoftLabel = 10;
                firstIndex = 31;
                lastIndex = 32;
                itemHeight = 25;
                // Two rows of 25 give listY 160 - 25 = 135.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                scrollLine = 0;
                textY = 0;
                break;
            }
            case 6: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = -1;
                rightSoftLabel = 10;
                titleIndex = 15;
                // Headings of the text screens are drawn at y 20.
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 7: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = -1;
                rightSoftLabel = 10;
                titleIndex = 16;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 8: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 3;
                rightSoftLabel = 10;
                firstIndex = 29;
                lastIndex = 30;
                itemHeight = 25;
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                break;
            }
            case 9: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = -1;
                rightSoftLabel = 10;
                titleIndex = 18;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 10: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = -1;
                rightSoftLabel = 10;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 11: {
                leftSoftLabel = 12;
                rightSoftLabel = 13;
                titleIndex = 1;
                messageStyle = 160;
                break;
            }
            case 12: {
                // The pause menu reloads the menu sheet, because releaseSprites dropped it when
                // the level was loaded.
                Entity[] sprites = ResourceLoader.getSprites(27649);
                scene = ResourceLoader.getSpriteSheet(27648);
                scene.setFrames(sprites);
                leftSoftLabel = 3;
                rightSoftLabel = -1;
                firstIndex = 55;
                lastIndex = 57;
                itemHeight = 30;
                // Three rows of 30 give listY 160 - 60 + 15 = 115.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight + itemHeight / 2;
                cursor = 0;
                break;
            }
            case 13: {
                leftSoftLabel = -1;
                rightSoftLabel = -1;
                sceneTimer = 0;
                // The loading sprite must already exist, since drawTitle or drawIntro built it.
                this.introSprite.setAnimation(0);
                break;
            }
            case 14: {
                leftSoftLabel = -1;
                // The level shows only a right soft label, text 4.
                rightSoftLabel = 4;
                switch (stage) {
                    case 0:
                    case 1:
                    case 2: {
                        selectOption(2);
                        break;
                    }
                    case 3:
                    case 4:
                    case 5: {
                        selectOption(3);
                        break;
                    }
                    case 6:
                    case 7:
                    case 8: {
                        // Dialog mode 1 plays track 5 and map mode 4 plays track 4. Other modes on
                        // these stages start no music here.
                        if (bonusLevel == 1) {
                            selectOption(5);
                            break;
                        }
                        if (bonusLevel == 4) {
                            selectOption(4);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 15: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 6;
                rightSoftLabel = -1;
                break;
            }
            case 16: {
                leftSoftLabel = 11;
                rightSoftLabel = 4;
                // The score rewards a fast finish and leftover countdown. For example, 600 elapsed
                // and 40 left give 3600 - 560 = 3040.
                levelScore = 3600 - (elapsedSeconds - crystalCount);
                score += levelScore;
                // Level-complete music plays once (repeat count 1), not looped as the level music
                // is.
                sound.play(6, 19457, 1, 0);
                endImage = ResourceLoader.getImage(19456);
                ResourceLoader.releaseCache();
                selectOption(6);
                break;
            }
            case 18: {
                leftSoftLabel = 12;
                rightSoftLabel = 13;
                titleIndex = 2;
                messageStyle = 160;
                break;
            }
            case 20: {
                titleIndex = 54;
                messageStyle = 160;
                leftSoftLabel = 12;
                rightSoftLabel = 13;
                gameOverImage = ResourceLoader.getImage(18432);
                // Animation 4 is the result-page opening. When it ends, drawGameOver sets hasNext.
                this.mainSprite.setAnimation(4);
                sound.play(7, 18433, 1, 0);
                ResourceLoader.releaseCache();
                selectOption(7);
                break;
            }
            case 21: {
                titleIndex = 63;
                messageStyle = 10;
                leftSoftLabel = 6;
                rightSoftLabel = 4;
                levelImage2 = ResourceLoader.getImage(17408);
                ResourceLoader.releaseCache();
                this.mainSprite.setAnimation(4);
                break;
            }
            case 22: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 3;
                rightSoftLabel = 4;
                // 60 to 62 sets the page size 3 used by the stage-select arithmetic in handleInput
                // and paintPageIndicator.
                listStart = 60;
                listTop = 62;
                switch (selectedPage) {
                    case 0: {
                        firstIndex = 20;
                        lastIndex = 22;
                        break;
                    }
                    case 1: {
                        firstIndex = 23;
                        lastIndex = 25;
                        break;
                    }
                    case 2: {
                        firstIndex = 26;
                        lastIndex = 28;
                        break;
                    }
                    default:
                        break;
                }
                itemHeight = 25;
                // Three rows of 25 give listY 160 - 50 = 110.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                break;
            }
            case 23: {
                this.mainSprite.setAnimation(0);
                leftSoftLabel = 3;
                rightSoftLabel = 10;
                firstIndex = 60;
                lastIndex = 62;
                itemHeight = 25;
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                scrollLine = 0;
                textY = 0;
                break;
            }
            case 24: {
                titleIndex = 64;
                messageStyle = 10;
                leftSoftLabel = 6;
                rightSoftLabel = 4;
                levelImage1 = ResourceLoader.getImage(20480);
                ResourceLoader.releaseCache();
                this.mainSprite.setAnimation(4);
                break;
            }
            case 25: {
                titleIndex = 65;
                messageStyle = 10;
                leftSoftLabel = 6;
                rightSoftLabel = 4;
                bonusImageA = ResourceLoader.getImage(21504);
                ResourceLoader.releaseCache();
                this.mainSprite.setAnimation(4);
                break;
            }
            case 26: {
                titleIndex = 66;
                messageStyle = 10;
                leftSoftLabel = 6;
                rightSoftLabel = 4;
                bonusImageB = ResourceLoader.getImage(22528);
                ResourceLoader.releaseCache();
                this.mainSprite.setAnimation(4);
                break;
            }
            case 27: {
                titleIndex = 67;
                messageStyle = 10;
                leftSoftLabel = 6;
                rightSoftLabel = -1;
                endImage = ResourceLoader.getImage(19456);
                ResourceLoader.releaseCache();
                this.mainSprite.setAnimation(4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks the base screen for a repaint. Callers use it after any change that must show at once.
     */
    public void refreshCursor() {
        requestRepaint();
    }

    // ---- Input: key state queries ----

    public boolean isDigit1Held() {
        // Each key query below asks isKeyDown about one key code. Digit codes are 16 to 25 for 0
        // to 9, and the direction keys use 1, 2, 5 and 6.
        return isKeyDown((byte) 17);
    }

    public boolean isDigit2Held() {
        return isKeyDown((byte) 18);
    }

    public boolean isDigit3Held() {
        return isKeyDown((byte) 19);
    }

    public boolean isDigit4Held() {
        return isKeyDown((byte) 20);
    }

    public boolean isDigit5Held() {
        return isKeyDown((byte) 21);
    }

    public boolean isDigit6Held() {
        return isKeyDown((byte) 22);
    }

    public boolean isDigit7Held() {
        return isKeyDown((byte) 23);
    }

    public boolean isDigit8Held() {
        return isKeyDown((byte) 24);
    }

    public boolean isDigit9Held() {
        return isKeyDown((byte) 25);
    }

    public boolean isDigit0Held() {
        return isKeyDown((byte) 16);
    }

    public boolean isUpHeld() {
        return isKeyDown((byte) 1);
    }

    public boolean isDownHeld() {
        return isKeyDown((byte) 6);
    }

    public boolean isLeftHeld() {
        return isKeyDown((byte) 2);
    }

    public boolean isRightHeld() {
        return isKeyDown((byte) 5);
    }

    public boolean isSelectHeld() {
        // Select accepts either key 27 or key 8. Key 8 is also the one isFireHeld reads.
        return isKeyDown((byte) 27) || isKeyDown((byte) 8);
    }

    public boolean isBackHeld() {
        return isKeyDown((byte) 29);
    }

    public boolean isFireHeld() {
        return isKeyDown((byte) 8);
    }

    public boolean isKey4Held() {
        return isKeyDown((byte) 4);
    }

    // ---- Menu/drawing: scroll-list paint ----

    public void paintScrollList(Graphics g, int textId, int paneY, int paneW, int paneH) {
        this.listRenderer.layout(this.font, this.indexMapper.lookup(textId), paneW);
        // While unscrolled (scrollLine 0) the text starts at the pane top. textY holds the
        // current draw y.
        if (scrollLine == 0) {
            textY = paneY;
        }
        // Visible height rounded down to whole lines
        int clipHeight = paneH / this.listRenderer.getLineHeight() * this.listRenderer.getLineHeight();
        int bRowH = clipHeight;
        // refreshScroll uses paneLines from the previous draw to pull scrollLine back inside the
        // newly laid-out text.
        refreshScroll();
        paneHeight = bRowH;
        if (textLines - paneLines != 0) {
            scrollMarker = scrollLine * paneHeight / (textLines - paneLines);
        }
        // The clip keeps wrapped lines from spilling out of the pane. It is restored to the whole
        // 240 by 320 screen afterwards.
        g.setClip(0, paneY, 240, clipHeight);
        // The text block is centred horizontally on x 120.
        this.listRenderer.draw(g, 120 - this.listRenderer.getWidth() / 2, textY, 17);
        g.setClip(0, 0, 240, 320);
        contentHeight = this.listRenderer.getLineHeight() * this.listRenderer.getLineCount();
        // textLines is the total line count and paneLines the number of lines that fit. Both are
        // read on the next paint and by the scroll code.
        textLines = this.listRenderer.getLineCount();
        paneLines = bRowH / this.listRenderer.getLineHeight();
        // Scroll markers: more lines below / lines scrolled past above
        if (textLines > paneLines + scrollLine) {
            if (sceneState == 14) {
                // In the level the indicators sit 1 px below the pane, and on other screens 10 px
                // below.
                g.drawImage(this.hudImageB, 114, paneY + bRowH + 1, 24);
            } else {
                g.drawImage(this.hudImageB, 114, paneY + bRowH + 10, 24);
            }
        }
        if (scrollLine > 0) {
            if (sceneState == 14) {
                g.drawImage(this.downArrow, 132, paneY + bRowH + 1, 24);
            } else {
                g.drawImage(this.downArrow, 132, paneY + bRowH + 10, 24);
            }
        }
    }

    // ---- Draw: wrapped text in font styles 1-2 or the default font ----

    public void drawTextAligned(Graphics g, String s, int maxWidth, int color, int y, int anchor, int style) {
        switch (style) {
            case 1: {
                this.listRenderer.layout(this.buttonSprite, s, maxWidth);
                break;
            }
            case 2: {
                this.listRenderer.layout(this.cursorSprite, s, maxWidth);
                break;
            }
            default: {
                this.listRenderer.layout(this.font, s, maxWidth);
                break;
            }
        }
        this.listRenderer.draw(g, anchor == 17 ? color - this.listRenderer.getWidth() / 2 : color, y, anchor);
    }

    // ---- Draw: single-line text in font styles 1-2 or the default font ----

    public void drawText(Graphics g, String s, int color, int y, int anchor, int style) {
        switch (style) {
            case 1: {
                this.buttonSprite.drawString(g, s, color, y, anchor);
                break;
            }
            case 2: {
                this.cursorSprite.drawString(g, s, color, y, anchor);
                break;
            }
            default: {
                this.font.drawString(g, s, color, y, anchor);
                break;
            }
        }
    }

    /**
     * Accepts a message and does nothing with it.
     */
    public static void logMessage(String msg) {
    }

    // ---- Game loop: resetStats ----

    public void resetStats() {
        cacheCount = 0;
        pathCount = 0;
        cameraCount = 0;
        laserCount = 0;
        enemyCount = 0;
        waypointCount = 0;
        coinCount = 0;
        chainCount = 0;
        objectCount = 0;
        mapIndexC = 0;
        boxCount = 0;
    }

    public void loadSettings(int state) {
        playerX = this.randomInt(32);
        playerY = this.randomInt(32);
        playerFacing = this.randomInt(2);
    }

  /**
   * The stage's level loader: reads the level asset (a text, see README) and fills the map, the
   * camera, the player's start, the level tables and the level's own sprites.
   */
  public void loadLevel(int levelId)
  {
    // Each table keyword has a fixed row width. A row keeps its first values in order, any value
    // beyond the width is dropped, and a missing column stays 0. For example, "gate 1 320 64"
    // gives {1, 320, 64, 0, 0}.
    String[] names = {"laser", "camera", "waypoint", "guard", "switch", "gate", "object", "obstacle", "plate"};
    int[] widths = {12, 14, 5, 20, 5, 5, 8, 5, 8};
    Vector[] rows = new Vector[names.length];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = new Vector();
    }
    Vector map = new Vector();
    boolean inMap = false;
    // The level asset is read as text and split into lines. Every line is trimmed before it is
    // checked.
    String[] lines = TextUtil.lines(new String(ResourceLoader.getBytes(levelId)));
    for (int l = 0; l < lines.length; l++)
    {
      String line = lines[l].trim();
      // After "map", each line up to "end" is taken as one map row exactly as written, including
      // lines that would otherwise count as blank or comments.
      if (inMap)
      {
        if (line.equals("end")) {
          inMap = false;
        } else {
          map.addElement(line);
        }
        continue;
      }
      // Blank lines and lines starting with '#' are skipped outside the map block.
      if ((line.length() == 0) || (line.charAt(0) == '#')) {
        continue;
      }
      String[] words = TextUtil.words(line);
      String key = words[0];
      // Every word after the keyword must be an integer. Integer.parseInt throws on anything else,
      // which stops the load.
      int[] v = new int[words.length - 1];
      for (int i = 0; i < v.length; i++) {
        v[i] = Integer.parseInt(words[i + 1]);
      }
      if (key.equals("map"))
      {
        inMap = true;
      }
      else if (key.equals("cell"))
      {
        tileWidth = v[0];
        tileHeight = v[1];
      }
      else if (key.equals("player"))
      {
        playerX = v[0];
        playerY = v[1];
        playerFacing = v[2];
      }
      else if (key.equals("marker"))
      {
        markerX = (short) v[0];
        markerY = (short) v[1];
        // Marker, exit and kit each build their sprite as soon as their line is read.
        markerSprite = levelSprite(0x1016);
      }
      else if (key.equals("exit"))
      {
        exitX = (short) v[0];
        exitY = (short) v[1];
        exitSprite = levelSprite(0x1018);
      }
      else if (key.equals("kit"))
      {
        kitX = v[0];
        kitY = v[1];
        kitSprite = levelSprite(0x101a);
      }
      else
      {
        for (int i = 0; i < names.length; i++) {
          if (key.equals(names[i]))
          {
            // Columns a row leaves out are 0
            short[] row = new short[widths[i]];
            for (int j = 0; (j < v.length) && (j < row.length); j++) {
              row[j] = (short) v[j];
            }
            rows[i].addElement(row);
          }
        }
      }
    }
    // Width comes from the first map row, so the map block must hold at least one line. A longer
    // later row would index past the grid.
    mapColumns = ((String) map.elementAt(0)).length();
    mapRows = map.size();
    blocked = new boolean[mapColumns][mapRows];
    for (int row = 0; row < mapRows; row++)
    {
      String cells = (String) map.elementAt(row);
      for (int col = 0; col < cells.length(); col++) {
        // Only '#' blocks. Any other character, and any cell past the end of a shorter row, stays
        // open.
        blocked[col][row] = cells.charAt(col) == '#';
      }
    }
    // The camera receives the wall grid and the tile size.
    camera = new Camera(blocked, tileWidth, tileHeight);
    short[][][] tables = new short[names.length][][];
    for (int i = 0; i < tables.length; i++)
    {
      tables[i] = new short[rows[i].size()][];
      // copyInto turns each keyword's rows into a short[][] table in file order, so a row's index
      // is its order among lines with the same keyword.
      rows[i].copyInto(tables[i]);
    }
    laserData = tables[0];
    cameraData = tables[1];
    waypointData = tables[2];
    enemies = tables[3];
    triggerData = tables[4];
    gateData = tables[5];
    objectData = tables[6];
    obstacleData = tables[7];
    plateData = tables[8];
    laserCount = laserData.length;
    cameraCount = cameraData.length;
    waypointCount = waypointData.length;
    enemyCount = enemies.length;
    objectCount = objectData.length;
    pathCount = 0;
    for (int i = 0; i < waypointData.length; i++) {
      // pathCount is one more than the highest path id. For example, ids 0, 0 and 2 give 3, and
      // path 1 gets an empty row in resetLevel.
      pathCount = Math.max(pathCount, waypointData[i][1] + 1);
    }
    // Every switch gets its own sprite, parallel to triggerData.
    triggerSprites = new Sprite[triggerData.length];
    for (int i = 0; i < triggerSprites.length; i++) {
      triggerSprites[i] = levelSprite(0x1010);
    }
    objectSprites = new Sprite[objectData.length];
    for (int i = 0; i < objectData.length; i++)
    {
      if (objectData[i][4] == 1) {
        // All terminals share one sprite. Only kind-3 objects get their own entry, and other kinds
        // leave theirs null.
        terminalSprite = levelSprite(0x1012);
      }
      if (objectData[i][4] == 3) {
        objectSprites[i] = levelSprite(0x1014);
      }
    }
    if (obstacleData.length > 0) {
      // Obstacle frames are loaded only when there is at least one obstacle, and column 0 of each
      // row indexes them.
      obstacleFrames = ResourceLoader.getSprites(0x101d);
    }
  }
  
  /** A sprite of the level's own: its sheet has the given id, its frames the next one. */
  public Sprite levelSprite(int sheetId)
  {
    // Each new sprite starts on animation 0.
    SpriteSheet sheet = ResourceLoader.getSpriteSheet(sheetId);
    sheet.setFrames(ResourceLoader.getSprites(sheetId + 1));
    Sprite sprite = new Sprite();
    sprite.setSheet(sheet);
    sprite.setAnimation(0);
    return sprite;
  }
  
  /** Keeps the view on the player, inside the map. */
  public void updateScroll()
  {
    // The view is placed 120 px left of and 144 px above the player, then clamped to the map. For
    // example, player (500,300) on a 40 by 30 map of 16 px tiles gives view (380,156), and
    // viewCenter becomes (500,316).
    camera.setPosition(Math.min(tileWidth * mapColumns - 240, Math.max(0, playerX - 120)), Math.min(tileHeight * mapRows - 288, Math.max(0, playerY - 144)));
    viewCenterX = camera.getViewX() + 120;
    viewCenterY = camera.getViewY() + 160;
  }
  
  /** Keeps the stage reached on the phone. */
  public void advanceStage(int direction)
  {
    // Passes the direction straight to transferRecords, so 1 saves the records and 0 loads them.
    transferRecords(direction);
  }
  
  /** Keeps the scroll inside the text just laid out. */
  public void refreshScroll()
  {
    // Steps back one line at a time, moving textY back one line height each time, until scrollLine
    // no longer goes past the last full pane. For example, scrollLine 5 with 8 lines and 4 per
    // pane ends at 4.
    while ((scrollLine > 0) && (scrollLine > listRenderer.getLineCount() - paneLines))
    {
      scrollLine -= 1;
      textY += listRenderer.getLineHeight();
    }
  }
}
