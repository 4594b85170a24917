import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen
  extends BaseScreen
  implements SineTable
{
  private SoundPlayer sound;
  private Font font;
  private Font buttonSprite;
  private Font cursorSprite;
  private WrappedText listRenderer;
  private IndexMapper indexMapper;
  public static Random random;
  public static boolean paused;
  public static int sceneState = 0;
  public static int sceneTimer;
  public static int iconLeft;
  public static int hintIndex;
  public static int titleIndex;
  public static int messageStyle;
  public static int hoverIndex;
  public static int focusIndex;
  public static int scrollOffset;
  public static int firstIndex;
  public static int lastIndex;
  public static int listStart;
  public static int listTop;
  public static int listY;
  public static int itemHeight;
  public static int cursor;
  public static int stage;
  public static int recordCount;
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
  public static int itemCount;
  public static String[] labels = {"AAAA", "AAAA", "AAAA"};
  public static int[] rankScores = new int[3];
  public static int animFrame;
  public static int bobTimer;
  public static int elapsedSeconds;
  public Sprite mainSprite;
  public SpriteSheet scene;
  public CollisionBox[] elements;
  public int rowStride;
  public int[] rowOffsets;
  public boolean hasNext;
  public int nextState;
  public boolean flagA;
  public boolean confirmed;
  public static int exitCode;
  public Sprite introSprite;
  public static int cutsceneStep;
  public Sprite outroSprite;
  public boolean listReady;
  public static int counterA;
  public static int counterB;
  public static int counterC;
  public int lineCount;
  public static String playerName = "ANON";
  public static StringBuffer nameBuffer = new StringBuffer("ANON");
  public static int cursorPos;
  public static int blinkTimer;
  public static char currentChar = 'A';
  public static int anchorX;
  public static int anchorY;
  public static int layerCount;
  public static short[][] layerTable;
  public static int pathCount;
  public static short[][] pathTable;
  public static int crystalCount;
  public static int spotCount;
  public static int gridHeight;
  public static short[][] directionTable;
  public static short[][] spotTable;
  public static int enemyCount;
  public static short[][] enemies;
  public static int mapIndexC;
  public static short[][] doorData;
  public Sprite[] npcSprites;
  public static int activeGateIndex;
  public static int chainCount;
  public static short[][] enemyData;
  public static int scrollX;
  public static int scrollY;
  public static int phaseC;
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
  public static boolean dirty;
  public static short dirX;
  public static short dirY;
  public static int drawX;
  public static int drawY;
  public static int drawState;
  public static int alertLevel;
  public static int drawMode;
  public Sprite clockSprite;
  public Sprite effectSprite;
  public Sprite bulletSprite;
  public Sprite coinSprite;
  public Sprite doorSprite;
  public Sprite[] enemySprites;
  public Sprite[] bulletSprites;
  public Sprite[] boxSprites;
  public Entity[] mainFrames;
  public Entity[] introFrames;
  public Entity[] outroFrames;
  public Entity[] extraFrames;
  public Entity[] clockFrames;
  public Image hudImage;
  public Image buttonImage;
  public Image capRightImage;
  public Image capBottomImage;
  public Image capTopImage;
  public Image arrowImage;
  public Image iconImage;
  public static DigitGameScreen dialog;
  public static BonusDialog dialog2;
  public static int bonusLevel;
  public static int playerX;
  public static int playerY;
  public static int focusX;
  public static int focusY;
  public static int checkpointC;
  public static int maxLives = 6;
  public static RectShape flags;
  public static RectShape hitBox;
  public static RectShape enemyRect;
  public static int leftFootX;
  public static int leftFootY;
  public static int bonusA;
  public static int bonusB;
  public static int comboCount;
  public static int multiplier;
  public static boolean paused2;
  public static boolean cameraLocked;
  public static boolean alarmed;
  public static int freezeTimer;
  public static int heroState;
  public static int difficulty = 4;
  public static int elapsedTime;
  public static int score;
  public static int contentHeight;
  public static int bonusCount;
  public static int bonusTotal;
  public static int bonusLimit;
  public static int bonusBase;
  public int menuCursor;
  public int menuPage;
  public Image downArrow;
  public Image hudImageB;
  public static int cameraX;
  public static int cameraY;
  public boolean[][] blocked;
  public static int tileWidth;
  public static int tileHeight;
  public static int tileWidth2;
  public static int mapRows;
  public Camera camera;
  public int cameraLimit;
  public boolean[] keyStates;
  public Entity[] cacheFrames;
  public static int cacheCount;
  
  public GameScreen(MIDlet midlet)
  {
    super(midlet);
    rowStride = 432;
    // Each of the eight rows lies one stride further up than the one before
    int[] offsets = new int[8];
    // Offsets are negative multiples of rowStride; with a stride of 432, row 3 sits at -1296.
    // offsets[0] stays at 0.
    offsets[1] = 0 - rowStride;
    offsets[2] = 0 - 2 * rowStride;
    offsets[3] = 0 - 3 * rowStride;
    offsets[4] = 0 - 4 * rowStride;
    offsets[5] = 0 - 5 * rowStride;
    offsets[6] = 0 - 6 * rowStride;
    offsets[7] = 0 - 7 * rowStride;
    rowOffsets = offsets;
    
    nextState = 78;
    lineCount = 3;
    blinkFrame = 0;
    blink = false;
    menuCursor = 0;
    menuPage = 0;
  }
  
  public void dispatchEvent(int event)
  {
    if (event == 0)
    {
      setStepDelay(50);
      setTimeout(500);
      setActive(true);
      sound = new MenuSoundPlayer(this, 8);
      sound.playTrack(0, 1036, -1, 0);
      
      font = Font.fromSprites(ResourceLoader.getSprites(1026));
      cursorSprite = Font.fromSprites(ResourceLoader.getSprites(1024));
      buttonSprite = Font.fromSprites(ResourceLoader.getSprites(1025));
      listRenderer = new WrappedText(this);
      indexMapper = new IndexMapper(1037);
      logoImage = ResourceLoader.getImage(1035);
      downArrow = ResourceLoader.getImage(1034);
      hudImageB = ResourceLoader.getImage(1028);
      
      backgroundImage = ResourceLoader.getImage(27650);
      
      ResourceLoader.releaseCache();
      random = new Random();
      
      // One saved record per option code
      recordCount = 0;
      // Counts one record per option code assigned below; the count must match the number of
      // assignments in the fill loop, or that loop writes past the end of optionCodes.
      recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;recordCount += 1;
      
      optionCodes = new int[recordCount];
      
      // Loading runs before the fill loop, so any codes read from storage are overwritten with the
      // fixed codes 20 to 28 right afterwards.
      transferRecords(0);
      // Each pass writes nine entries, so recordCount must be a multiple of nine; with nine
      // records the loop body runs exactly once.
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
      if (sceneState == 14)
      {
        bonusCount = 0;
        bonusTotal = 0;
        menuCursor = 0;
        sceneState = 12;
        switchScene();
      }
    }
    else if (event == 2) {}
    // This is a separate if rather than part of the chain above, so event 5 is still checked after
    // event 0, 1 or 2 has been handled.
    if (event == 5)
    {
      switch (sceneState)
      {
      case 3: 
        selectOption(0);
        break;
      case 4: 
        selectOption(0);
        break;
      case 14: 
        // Stages come in groups of three, and each group uses its own option sound: stages 0–2 use
        // option 2, 3–5 use option 3, and 6–8 use option 4.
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
      transferRecords(1);
    }
    // The base class handles every event after the screen-specific work above.
    super.dispatchEvent(event);
  }
  
  public void resetMenu()
  {
    sound.stop(0);
  }
  
  public void selectOption(int option)
  {
    // In scene 12, selectOption plays nothing. Otherwise it plays only while paused.
    if (sceneState == 12) {
      return;
    }
    if (paused)
    {
      resetMenu();
      sound.setEnabled(true);
      sound.play(0, option);
    }
  }
  
  public void insertScore()
  {
    for (int i = 0; i < rankScores.length; i++)
    {
      // Ranks are kept in descending order. A score of zero never enters the table, and a tie does
      // not displace an existing entry because the comparison is strict.
      if ((rankScores[i] < score) && (score != 0))
      {
        // Shifts lower entries down one slot, dropping the last, before the new score is written
        // at slot i.
        for (int j = rankScores.length - 1; j > i; j--)
        {
          rankScores[j] = rankScores[(j - 1)];
          labels[j] = labels[(j - 1)];
        }
        labels[i] = playerName;
        rankScores[i] = score;
        // Saves right away after inserting, so a new rank persists even if the session ends before
        // the next event 3 save.
        transferRecords(1);
        return;
      }
    }
  }
  
  public void transferRecords(int direction)
  {
    if (direction == 0)
    {
      // Field order here must mirror the write branch exactly: itemCount, then recordCount ints,
      // then the labels, then the scores. Changing one side without the other misreads every later
      // field.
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
        // With no stored record, the remaining fields keep their defaults and only itemCount is
        // set.
        itemCount = 1;
      }
      loadedData = null;
    }
    else
    {
      if (direction != 1) {
        return;
      }
      // The record is built in a fixed 256-byte buffer, so itemCount, the option codes, the three
      // labels and the three scores together must fit in it.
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
      writeBuffer = null;
    }
  }
  
  public void updateGame()
  {
    animFrame = currentTick();
    bobTimer += 1;
    if ((sceneState == 14) && ((bonusLevel == 0) || (bonusLevel == 4)))
    {
      // bobTimer counts ticks, so elapsedSeconds goes up once every 10 unpaused ticks.
      if ((!paused2) && (bobTimer % 10 == 0)) {
        elapsedSeconds += 1;
      }
      // The per-second drain depends on the stage: 1 for stages 0–5, then 3, 2 and 9 for stages 6,
      // 7 and 8. With a drain of 9, crystalCount can fall below zero, since the only guard is that
      // it is above zero before the step.
      if ((!paused2) && (crystalCount > 0) && (bobTimer % 10 == 0)) {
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
        // Clamps the camera to the map. The maximum x is the map width minus 240 and the maximum y
        // is the map height minus 288, so the view never shows past the right or bottom edge.
        camera.setPosition(Math.min(tileWidth * tileWidth2 - 240, Math.max(0, camera.getX() + scrollX)), Math.min(tileHeight * mapRows - 288, Math.max(0, camera.getY() + scrollY)));
        
        effectSprite.setX(playerX - camera.getX());
        effectSprite.setY(playerY - camera.getY());
      }
      if ((camera != null) && (freezeTimer == 0))
      {
        // The effect sprite is kept in screen space by subtracting the camera position after every
        // camera move.
        updateScroll();
        effectSprite.setX(playerX - camera.getX());
        effectSprite.setY(playerY - camera.getY());
      }
    }
    advanceBase();
    handleInput();
    if (sceneState != 14) {
      refreshCursor();
    }
  }
  
  public final void drawBackground(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    // The background is reloaded on demand because releaseSprites clears it between scenes.
    if (backgroundImage == null) {
      backgroundImage = ResourceLoader.getImage(27650);
    }
    graphics.drawImage(backgroundImage, 0, 0, 20);
  }
  
  public void drawTitle(Graphics graphics)
  {
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    graphics.drawImage(logoImage, 120, 140, 17);
    if (introSprite == null)
    {
      Entity[] frames = ResourceLoader.getSprites(28673);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(28672);
      sheet.setEntities(frames);
      introSprite = new Sprite();
      introSprite.setSheet(sheet);
      introSprite.setSequence(0);
      ResourceLoader.releaseCache();
    }
    else if (++sceneTimer % 50 == 0)
    {
      logoImage = null;
      sceneState = 2;
      switchScene();
    }
  }
  
  public void drawIntro(Graphics graphics)
  {
    graphics.setColor(155, 155, 0);
    drawBackground(graphics);
    graphics.drawImage(fadeImageA, 120, 140 - fadeImageA.getHeight(), 17);
    graphics.drawImage(fadeImageB, 120, 160, 17);
    
    
    if (introSprite == null)
    {
      Entity[] frames = ResourceLoader.getSprites(28673);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(28672);
      sheet.setEntities(frames);
      introSprite = new Sprite();
      introSprite.setSheet(sheet);
      introSprite.setSequence(0);
      ResourceLoader.releaseCache();
    }
    else if (++sceneTimer % 50 == 0)
    {
      fadeImageA = null;
      fadeImageB = null;
      sceneTimer = 0;
      sceneState = 0;
      switchScene();
    }
  }
  
  public void drawOverlay(Graphics graphics) {}
  
  public void loadLevelSprites()
  {
    switch (exitCode)
    {
    case 3: 
      Entity[] frames = ResourceLoader.getSprites(25601);
      SpriteSheet sheet = ResourceLoader.getSpriteSheet(25600);
      sheet.setEntities(frames);
      outroSprite = new Sprite();
      outroSprite.setSheet(sheet);
      outroSprite.setSequence(0);
      break;
    case 4: 
    case 16: 
    case 20: 
      frames = ResourceLoader.getSprites(27649);
      scene = ResourceLoader.getSpriteSheet(27648);
      scene.setEntities(frames);
      mainSprite = new Sprite();
      mainSprite.setSheet(scene);
      mainSprite.setSequence(0);
    }
  }
  
  public void releaseSprites()
  {
    mainSprite = null;
    scene = null;
    elements = null;
    backgroundImage = null;
  }
  
  public void drawStageStart(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      graphics.drawImage(levelImage2, 25, 20, 20);
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 4, 17, 0);
      paintScrollList(graphics, 68, 200, 180, 90);
    }
    paintLevelLabels(graphics);
  }
  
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
  
  public void drawBonusScreen(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(bonusImageA, 25, 20, 20);
      
      hoverIndex = 70;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 2, 17, 0);
      paintScrollList(graphics, 70, 190, 150, 100);
    }
    paintLevelLabels(graphics);
  }
  
  public void drawBonusScreen2(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(bonusImageB, 25, 20, 20);
      
      hoverIndex = 71;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 2, 17, 0);
      paintScrollList(graphics, 71, 190, 150, 100);
    }
    paintLevelLabels(graphics);
  }
  
  public void drawLevelFail(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      
      graphics.drawImage(endImage, 25, 35, 20);
      
      hoverIndex = 72;
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, 15, 17, 0);
      
      paintScrollList(graphics, 72, 215, 200, 100);
    }
    paintLevelLabels(graphics);
  }
  
  public void drawGameOver(Graphics graphics)
  {
    drawBackground(graphics);
    
    mainSprite.paint(graphics);
    if (!mainSprite.update(animFrame))
    {
      hasNext = true;
      graphics.drawImage(gameOverImage, 25, 35, 20);
      drawTextAligned(graphics, (nextState == 76) || (nextState == 77) ? "TIME OVER" : "GAME OVER", 240, 120, 15, 17, 0);
      
      hoverIndex = 54;
      paintScrollList(graphics, nextState, 210, 200, 100);
      paintScrollList(graphics, 54, 260, 200, 100);
    }
    paintLevelLabels(graphics);
  }
  
  public void drawLevelComplete(Graphics graphics)
  {
    drawBackground(graphics);
    
    scene.drawFrame(graphics, 23, 0, 0, 0);
    scene.select(23);
    
    graphics.drawImage(endImage, 25, 35, 20);
    drawText(graphics, "LEVEL COMPLETE", 120, 15, 17, 0);
    drawText(graphics, new StringBuffer().append("Level Score: ").append(elapsedTime).toString(), 120, 220, 17, 0);
    drawText(graphics, new StringBuffer().append("Total Score: ").append(score).toString(), 120, 240, 17, 0);
    
    paintLevelLabels(graphics);
  }
  
  public void drawHud(Graphics graphics)
  {
    drawBackground(graphics);
    if ((sceneState == 2) || (sceneState == 11) || (sceneState == 18))
    {
      drawTextAligned(graphics, indexMapper.lookup(titleIndex), 180, 120, messageStyle, 17, 0);
    }
    else
    {
      drawOverlay(graphics);
      
      mainSprite.paint(graphics);
      
      // finished is always false, so this block runs every frame. It forces sequence 3 and sets
      // confirmed, so the text below is drawn on every frame.
      boolean finished = false;
      mainSprite.update(animFrame);
      if (!finished)
      {
        mainSprite.setSequence(3);
        mainSprite.update(animFrame);
        mainSprite.paint(graphics);
        confirmed = true;
      }
      switch (sceneState)
      {
      case 6: 
        // confirmed is a field and is never reset here, so once set it stays set on later frames.
        if (confirmed)
        {
          drawExtra(graphics);
          hoverIndex = 35;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          paintScrollList(graphics, 35, 60, 180, 220);
        }
        break;
      case 9: 
        if (confirmed)
        {
          drawExtra(graphics);
          hoverIndex = 36;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          paintScrollList(graphics, 36, 90, 180, 220);
        }
        break;
      case 10: 
        if (confirmed)
        {
          drawExtra(graphics);
          hoverIndex = 37;
          drawTextAligned(graphics, indexMapper.lookup(titleIndex), 240, 120, messageStyle, 17, 1);
          paintScrollList(graphics, 37, 60, 180, 220);
        }
        break;
      }
    }
    paintLevelLabels(graphics);
  }
  
  public void updateIntro(Graphics graphics)
  {
    drawBackground(graphics);
    
    introSprite.paint(graphics);
    introSprite.update(animFrame);
    // The intro runs for 21 ticks. Resources load on fixed ticks, 5 for the sprite scenes and 2,
    // 10 and 18 for the stages. Then, once sceneTimer is past 20, control passes to exitCode.
    if (sceneTimer < 21)
    {
      sceneTimer += 1;
      if ((sceneTimer < 12) && (introSprite.getSequence() == 3)) {
        introSprite.setState(0);
      }
      switch (exitCode)
      {
      case 3: 
      case 4: 
      case 16: 
      case 20: 
        switch (sceneTimer)
        {
        case 5: 
          loadLevelSprites();
          ResourceLoader.releaseCache();
        }
        break;
      case 14: 
        // Scene 14 releases the menu sprites on every tick of its load sequence, not just once.
        releaseSprites();
        switch (stage)
        {
        case 0: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 0;
            // Each stage passes its own sound id, spaced 0x400 apart, for stages 0 to 5; the bonus
            // stages 6 to 8 follow the same spacing.
            playSound(0x1000);
            break;
          case 10: 
            loadResources();
            break;
          case 18: 
            // Stages 0–2 share track 2, stages 3–5 share track 3, and the bonus stages share track
            // 4. The track has to start before the level is reset.
            sound.playTrack(2, 3083, -1, 0);
            clearCache();
            ResourceLoader.releaseCache();
            updateScroll();
            resetLevel();
          }
          break;
        case 1: 
          switch (sceneTimer)
          {
          case 2: 
            stage = 1;
            playSound(0x1400);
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
            playSound(0x1800);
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
            playSound(0x2000);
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
            playSound(0x2400);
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
            playSound(0x2800);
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
          // When bonusLevel is 1, stages 6 to 8 load the clock cutscene and BonusDialog instead of
          // a level. When bonusLevel is 4, they load a playable level.
          if (bonusLevel == 1)
          {
            switch (sceneTimer)
            {
            case 5: 
              sound.playTrack(5, 30747, -1, 0);
              
              clockFrames = ResourceLoader.getSprites(16385);
              SpriteSheet sheet = ResourceLoader.getSpriteSheet(16384);
              sheet.setEntities(clockFrames);
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setSequence(1);
              
              dialog2 = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 6;
              playSound(0x3000);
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
        case 7: 
          if (bonusLevel == 1)
          {
            switch (sceneTimer)
            {
            case 5: 
              sound.playTrack(5, 30747, -1, 0);
              
              clockFrames = ResourceLoader.getSprites(16385);
              SpriteSheet sheet = ResourceLoader.getSpriteSheet(16384);
              sheet.setEntities(clockFrames);
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setSequence(1);
              
              dialog2 = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 7;
              playSound(0x3400);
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
              sheet.setEntities(clockFrames);
              cutsceneSprite = new Sprite();
              cutsceneSprite.setSheet(sheet);
              cutsceneSprite.setSequence(1);
              
              dialog2 = new BonusDialog(this);
              ResourceLoader.releaseCache();
            }
          }
          else if (bonusLevel == 4)
          {
            switch (sceneTimer)
            {
            case 2: 
              stage = 8;
              playSound(0x3800);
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
      sceneTimer = 0;
      sceneState = exitCode;
      switchScene();
    }
  }
  
  public void drawCutscene(Graphics graphics)
  {
    drawBackground(graphics);
    // Steps 0 and 1 play the outro and show the labels. Later steps replay it until it ends, then
    // hand off to scene 13 with exitCode 4.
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
      boolean finished = outroSprite.update(animFrame);
      outroSprite.paint(graphics);
      if (!finished)
      {
        outroSprite = null;
        sceneTimer = 0;
        exitCode = 4;
        sceneState = 13;
        switchScene();
      }
    }
  }
  
  public void drawExtra(Graphics graphics) {}
  
  public void drawLevelList(Graphics graphics)
  {
    drawBackground(graphics);
    
    drawOverlay(graphics);
    
    mainSprite.paint(graphics);
    
    boolean finished = false;
    mainSprite.update(animFrame);
    if (!finished)
    {
      mainSprite.setSequence(3);
      mainSprite.update(animFrame);
      mainSprite.paint(graphics);
      listReady = true;
    }
    if (listReady)
    {
      drawExtra(graphics);
      int tileIndex = 1;
      // Draws lastIndex - firstIndex + 1 rows. The cursor is relative to firstIndex, so row i
      // shows entry i + firstIndex.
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
      mainSprite.setSequence(3);
      confirmed = true;
    }
    if (confirmed)
    {
      drawExtra(graphics);
      int tileIndex = 0;
      // When itemCount is 1, only the first row is drawn, whatever the index range.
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
}
