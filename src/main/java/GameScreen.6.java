import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements SineTable {
    private SoundPlayer sound;
    private WrappedText listRenderer;
    private IndexMapper indexMapper;

    public static int sceneState = 0;
    public static int sceneTimer;

    public static int iconLeft;
    public static int hintIndex;

    public static int stage;
    public static int itemCount;

    public static int animFrame;
    public static int elapsedSeconds;
    public int[] scratch;
    public int nextState;
    public static int exitCode;
    public static int objectCount;
    public static short objectTable[][];
    public static int turretCount;
    public static short turretTable[][];
    public static int crystalCount;
    public static int waypointCount;
    public static int pathCount;
    public static short directionTable[][];
    public static short waypointData[][];
    public static int enemyCount;
    public static short enemies[][];
    public static int mapIndexC;
    public static short doorData[][];
    public Sprite npcSprites[];
    public static int chainCount;
    public static short enemyData[][];
    public static int scrollX;
    public static int scrollY;
    public static int phaseC;
    public static short boxData[][];
    public static int boxCount;
    public static short cellData[][];
    public Sprite extraSprite;
    public static int coinCount;
    public static short ceilingCodes[][];
    public Sprite cutsceneSprite;
    public int blinkFrame;
    public boolean blink;
    public static boolean dirty;
    public static int drState;
    public static int alertLevel;
    public static int drMode;
    public Sprite clockSprite;
    public Sprite effectSprite;
    public Sprite bulletSprite;
    public Sprite coinSprite;
    public Sprite doorSprite;
    public Sprite enemySprites[];
    public Sprite bulletSprites[];
    public Sprite boxSprites[];
    public Entity miscFrames[];
    public Entity introFrames[];
    public Entity outroFrames[];
    public Entity extraFrames[];
    public Entity clockFrames[];
    public Image hudImage;
    public Image buttonImage;
    public Image capRightImage;
    public Image capBottomImage;
    public Image capTopImage;
    public Image arrowImage;
    public Image iconImage;
    public static DigitGameScreen dialog;
    public static DialogB dialog2;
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
    public static int bonusCount;
    public static int bonusTotal;
    public static int bonusLimit;
    public static int bonusBase;
    public boolean blocked[][];
    public static int tileWidth;
    public static int tileHeight;
    public static int tileWidth2;
    public static int mapRows;
    public Camera camera;
    public boolean keyStates[];
    public Entity cacheFrames[];
    public static int cacheCount;

    public void paintWorld(Graphics g) {
        drawBackground(g);

        if (camera != null)
            camera.draw(g);

        if (doorSprite != null)
            drawExit(g);

        if (effectSprite != null)
            updateHitBoxes();

        if (boxData != null)
            drawObjects(g);

        if (coinSprite != null)
            drawPortal(g);

        if (doorData != null) {
            drawDoors(g);
        }
        if (objectTable != null)
            paintObjects(g);

        if (cellData != null)
            drawCells(g);

        if (enemyData != null)
            drawEnemyData(g);

        // While alerted, the effect only shows on every fourth tick outside the 20..180 window
        if ((effectSprite != null) && (alertLevel == 0 || (alertLevel >= 20 && alertLevel <= 180) || ((alertLevel < 20 || alertLevel > 180) && alertLevel % 4 == 0)))
            drawEffect(g);

        if (bulletSprite != null && !dirty)
            drawMarker(g);

        if (enemies != null)
            paintEnemies(g);

        if (turretTable != null)
            paintTurrets(g);
        if (clockSprite != null)
            drawClock(g);

        // The cutscene card only shows while the freeze timer is exactly 1.
        if (cutsceneSprite != null && freezeTimer == 1) {
            // blinkFrame runs from 0 to 10 and back, so the prompt is hidden on the frames where
            // it is above 5.
            if (blinkFrame < 10)
                blinkFrame++;
            else
                blinkFrame = 0;
            blink = blinkFrame > 5;
            cutsceneSprite.paint(g);
            drawWrappedText(g, indexMapper.getString(40), 240, 120, 10, 17, 0);
            drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
        }

        if (ceilingCodes != null)
            drawPlates(g);
    }

    public void drawClock(Graphics g) {
        clockSprite.paint(g);
        boolean ready = clockSprite.animate(animFrame);
        // Crystal marks are drawn every 3 pixels; at 20 crystals seven marks show and the clock
        // switches to animation 4.
        if (clockSprite.getAnimation() == 4 || (!ready && clockSprite.getAnimation() == 0)) {
            for (int i = 0; i < crystalCount; i += 3)
                clockFrames[9].draw(g, clockSprite.screenX + i, clockSprite.screenY + 0, 0);
            if (crystalCount == 20)
                clockSprite.setAnimation(4);
        }
        // With 125 seconds elapsed the label reads "02:05"; minutes wrap after 59.
        int minutes = elapsedSeconds / 60 % 60;
        int seconds = elapsedSeconds % 60;
        drawText(g, new StringBuffer(String.valueOf((minutes < 10) ? "0" : "")).append(minutes).append(":").append((seconds < 10) ? "0" : "").append(seconds).toString(), 190, 301, 20, 0);
    }

    public final void paintLevelLabels(Graphics g) {
        g.setColor(0x00FFFFFF);
        if (iconLeft != -1) {
            drawText(g, indexMapper.getString(iconLeft), 5, 304, 20, 0);
        }
        if (hintIndex != -1) {
            drawText(g, indexMapper.getString(hintIndex), 235, 304, 24, 0);
        }
    }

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
            paintIntroState(g);
            break;

        case 14: // '\016'
            if (dialog != null) {
                dialog.render(g);
                // dialog is checked again because render may clear it.
                if (dialog != null && !DigitGameScreen.active) {
                    if (blinkFrame < 10)
                        blinkFrame++;
                    else
                        blinkFrame = 0;
                    blink = blinkFrame > 5;
                    drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
                    // The meter only scrolls once the dialog is no longer active.
                    updateMeter();
                }
                break;
            }
            if (dialog2 != null) {
                dialog2.render(g);
                // dialog2 is checked again because render may clear it.
                if (dialog2 != null && !dialog2.active) {
                    if (blinkFrame < 10) {
                        blinkFrame++;
                    } else {
                        blinkFrame = 0;
                    }
                    blink = blinkFrame > 5;
                    drawText(g, (blink) ? "" : "Press 5/OK", 120, 300, 17, 0);
                    updateMeter();
                }
                break;
            }
            // The world is drawn only when neither dialog is present.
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
     * Moving needs no freeze in progress and an animation frame of at least 50.
     */
    public boolean canMove() {
        if (freezeTimer != 0)
            return false;
        if (animFrame >= 50)
            return true;
        return false;
    }

    public void loadResources() {
        clockFrames = ResourceLoader.getSprites(0x4001);
        SpriteSheet s1 = ResourceLoader.getSpriteSheet(0x4000);

        s1.setFrames(clockFrames);

        clockSprite = new Sprite();
        clockSprite.setSheet(s1);

        cutsceneSprite = new Sprite();
        cutsceneSprite.setSheet(s1);

        arrowImage = ResourceLoader.getImage(0x808);
        iconImage = ResourceLoader.getImage(0x80f);
        hudImage = ResourceLoader.getImage(0x80e);
        buttonImage = ResourceLoader.getImage(0x80b);
        capRightImage = ResourceLoader.getImage(0x80c);
        capBottomImage = ResourceLoader.getImage(0x80d);
        capTopImage = ResourceLoader.getImage(2058);

        // Stages 0..8 share the same player and enemy setup; only stages 6..8 use a different
        // turret sheet. Any other stage loads none of these, so the sprites stay null.
        switch (stage) {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        {
            introFrames = ResourceLoader.getSprites(2053);
            SpriteSheet introSheet = ResourceLoader.getSpriteSheet(0x801);

            introSheet.setFrames(introFrames);
            effectSprite = new Sprite();
            effectSprite.setSheet(introSheet);
            flags = new RectShape();
            // Enemy sprites are built only when the level defines enemies, one per enemy row.
            if (enemies != null && enemies.length > 0) {
                outroFrames = ResourceLoader.getSprites(2052);
                SpriteSheet s3 = ResourceLoader.getSpriteSheet(0x800);

                s3.setFrames(outroFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(s3);
                }

                hitBox = new RectShape();
            }
            // One turret sprite is made per row of enemyData.
            if (enemyData != null && enemyData.length > 0) {
                Entity turretFrames[] = ResourceLoader.getSprites(15362);
                SpriteSheet turretSheet = ResourceLoader.getSpriteSheet(0x3c00);

                turretSheet.setFrames(turretFrames);
                bulletSprites = new Sprite[enemyData.length];
                for (int i = 0; i < bulletSprites.length; i++) {
                    bulletSprites[i] = new Sprite();
                    bulletSprites[i].setSheet(turretSheet);
                }

                enemyRect = new RectShape();
            }
            break;
        }

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        {
            introFrames = ResourceLoader.getSprites(2053);
            SpriteSheet introSheet = ResourceLoader.getSpriteSheet(0x801);

            introSheet.setFrames(introFrames);
            effectSprite = new Sprite();
            effectSprite.setSheet(introSheet);
            flags = new RectShape();
            if (enemies != null && enemies.length > 0) {
                outroFrames = ResourceLoader.getSprites(2052);
                SpriteSheet s3 = ResourceLoader.getSpriteSheet(0x800);

                s3.setFrames(outroFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(s3);
                }
                hitBox = new RectShape();
            }
            if (enemyData != null && enemyData.length > 0) {
                Entity turretFrames[] = ResourceLoader.getSprites(15362);
                SpriteSheet turretSheet = ResourceLoader.getSpriteSheet(0x3c00);

                turretSheet.setFrames(turretFrames);
                bulletSprites = new Sprite[enemyData.length];
                for (int i = 0; i < bulletSprites.length; i++) {
                    bulletSprites[i] = new Sprite();
                    bulletSprites[i].setSheet(turretSheet);
                }

                enemyRect = new RectShape();
            }
            break;
        }

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        {
            introFrames = ResourceLoader.getSprites(2053);
            SpriteSheet introSheet = ResourceLoader.getSpriteSheet(0x801);

            introSheet.setFrames(introFrames);
            effectSprite = new Sprite();
            effectSprite.setSheet(introSheet);
            flags = new RectShape();
            if (enemies != null && enemies.length > 0) {
                outroFrames = ResourceLoader.getSprites(2052);
                SpriteSheet s3 = ResourceLoader.getSpriteSheet(0x800);

                s3.setFrames(outroFrames);
                enemySprites = new Sprite[enemies.length];
                for (int i = 0; i < enemySprites.length; i++) {
                    enemySprites[i] = new Sprite();
                    enemySprites[i].setSheet(s3);
                }

                hitBox = new RectShape();
            }
            if (enemyData != null && enemyData.length > 0) {
                Entity turretFrames[] = ResourceLoader.getSprites(11266);
                SpriteSheet turretSheet = ResourceLoader.getSpriteSheet(0x2c00);

                turretSheet.setFrames(turretFrames);
                bulletSprites = new Sprite[enemyData.length];
                for (int i = 0; i < bulletSprites.length; i++) {
                    bulletSprites[i] = new Sprite();
                    bulletSprites[i].setSheet(turretSheet);
                }
                enemyRect = new RectShape();
            }
            break;
        }
        }
    }

    /**
     * Run after loadResources and the camera setup, because it uses clockSprite, effectSprite,
     * flags and the camera offsets.
     */
    public void resetLevel() {
        crystalCount = 0;
        elapsedSeconds = 0;
        scrollY = scrollX = 0;
        freezeTimer = 0;
        paused2 = false;
        cameraLocked = false;
        alarmed = false;
        drMode = 0;
        dirty = false;
        clockSprite.setAnimation(2);
        cutsceneSprite.setAnimation(1);
        // The facing value 0..3 picks the player's matching standing animation.
        switch (checkpointC) {
        case 0: // '\0'
            effectSprite.setAnimation(0);
            break;

        case 1: // '\001'
            effectSprite.setAnimation(1);
            break;

        case 2: // '\002'
            effectSprite.setAnimation(2);
            break;

        case 3: // '\003'
            effectSprite.setAnimation(3);
            break;
        }
        effectSprite.setX(playerX - camera.getOffsetX());
        effectSprite.setY(playerY - camera.getOffsetY());
        effectSprite.animate(animFrame);
        updateHitBoxes();
        // focusX and focusY hold the centre of the player's bounds in map coordinates.
        focusX = flags.x + flags.width / 2 + camera.getOffsetX();
        focusY = flags.y + flags.height / 2 + camera.getOffsetY();
        if (enemies != null && enemies.length > 0) {
            // Group the waypoint rows by path, three shorts per waypoint
            directionTable = new short[pathCount][];
            int temp = 0;
            for (int i = 0; i < pathCount; i++) {
                // Each path's row holds three shorts per waypoint row tagged with that path, so a
                // path with 4 rows gets a length of 12.
                for (int j = 0; j < waypointData.length; j++)
                    if (waypointData[j][1] == i)
                        temp++;

                directionTable[i] = new short[temp * 3];
                // The counter is reset so each path is counted on its own.
                temp = 0;
            }

            for (int i = 0; i < waypointData.length; i++)
                if (waypointData[i][0] != 0) {
                    // Waypoint numbers in column 0 are 1-based, and a zero marks a row that is
                    // skipped; waypoint 3 fills slots 6, 7 and 8 of its path's row.
                    int t1 = waypointData[i][0] - 1;
                    directionTable[waypointData[i][1]][t1 * 3] = waypointData[i][2];
                    directionTable[waypointData[i][1]][t1 * 3 + 1] = waypointData[i][3];
                    directionTable[waypointData[i][1]][t1 * 3 + 2] = waypointData[i][4];
                }
            for (int i = 0; i < enemies.length; i++) {
                // An enemy's start point comes from its path (column 8) and its 1-based waypoint
                // (column 9); waypoint 2 reads entries 3..5 of the path's row.
                enemies[i][0] = directionTable[enemies[i][8]][0 + 3 * (enemies[i][9] - 1)];
                enemies[i][1] = directionTable[enemies[i][8]][1 + 3 * (enemies[i][9] - 1)];
                enemies[i][3] = directionTable[enemies[i][8]][2 + 3 * (enemies[i][9] - 1)];
                // Columns 13..15 point at the next waypoint's three entries; for waypoint 2 they
                // become 6, 7 and 8.
                enemies[i][13] = (short) (0 + 3 * (enemies[i][9] - 1) + 3);
                enemies[i][14] = (short) (1 + 3 * (enemies[i][9] - 1) + 3);
                enemies[i][15] = (short) (2 + 3 * (enemies[i][9] - 1) + 3);
                // Wrap around to the first waypoint at the end of the path
                if (enemies[i][15] >= directionTable[enemies[i][8]].length) {
                    enemies[i][13] = 0;
                    enemies[i][14] = 1;
                    enemies[i][15] = 2;
                }
                enemySprites[i].setAnimation(enemies[i][2]);
                enemySprites[i].setX(enemies[i][0] - camera.getOffsetX());
                enemySprites[i].setY(enemies[i][1] - camera.getOffsetY());
            }

        }
        if (bulletSprites != null && bulletSprites.length > 0) {
            for (int i = 0; i < bulletSprites.length; i++) {
                // Turrets whose direction is outside 0..7 keep their current animation.
                switch (enemyData[i][0]) {
                case 0: // '\0'
                    bulletSprites[i].setAnimation(9);
                    break;

                case 1: // '\001'
                    bulletSprites[i].setAnimation(7);
                    break;

                case 2: // '\002'
                    bulletSprites[i].setAnimation(8);
                    break;

                case 3: // '\003'
                    bulletSprites[i].setAnimation(6);
                    break;

                case 4: // '\004'
                    bulletSprites[i].setAnimation(8);
                    break;

                case 5: // '\005'
                    bulletSprites[i].setAnimation(6);
                    break;

                case 6: // '\006'
                    bulletSprites[i].setAnimation(8);
                    break;

                case 7: // '\007'
                    bulletSprites[i].setAnimation(6);
                    break;
                }
                bulletSprites[i].setX(enemyData[i][1] - camera.getOffsetX());
                bulletSprites[i].setY(enemyData[i][2] - camera.getOffsetY());
            }

        }
    }

    /**
     * Stages 6 and up drop the second dialog and stages 0..2 drop the first; stages 3..5 keep
     * both.
     */
    public void releaseResources() {
        if (stage >= 6)
            dialog2 = null;
        if (stage <= 2)
            dialog = null;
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
            buttonImage = null;
            capRightImage = null;
            capBottomImage = null;
            capTopImage = null;
            doorSprite = null;
            arrowImage = null;
            iconImage = null;
            miscFrames = null;
            introFrames = null;
            outroFrames = null;
            extraFrames = null;
            boxSprites = null;
            clockFrames = null;
            clockSprite = null;
            coinSprite = null;
            npcSprites = null;
            effectSprite = null;
            bulletSprite = null;
            extraSprite = null;
            hitBox = enemyRect = flags = null;
            // The camera is released before being cleared so its own data is let go.
            if (camera != null)
                camera.release(0);
            camera = null;
            blocked = null;
            directionTable = (short[][]) null;
            waypointData = (short[][]) null;
            ceilingCodes = (short[][]) null;
            turretTable = (short[][]) null;
            objectTable = (short[][]) null;
            enemies = (short[][]) null;
            enemyData = (short[][]) null;
            doorData = (short[][]) null;
            boxData = (short[][]) null;
            cellData = (short[][]) null;
            enemySprites = null;
            bulletSprites = null;
            // All level counters go back to zero so the next level starts its counts fresh.
            cacheCount = pathCount = turretCount = objectCount = enemyCount = waypointCount = coinCount = chainCount = phaseC = mapIndexC = boxCount = 0;
            break;
        }
    }

    public void clearCache() {
        cacheFrames = null;
        keyStates = null;
    }

    /**
     * Refreshes flags from the player sprite, then sets three probe points a quarter of its size
     * beyond the side it faces.
     */
    public void updateHitBoxes() {
        effectSprite.getBounds(flags);
        // With a bounds width of 16, the probes reach 4 pixels past the edge.
        int w2 = flags.width / 4;
        int h2 = flags.height / 4;
        int w1 = flags.width / 4;
        int h1 = flags.height / 4;
        // Three probe points just ahead of the player in the facing direction
        switch (checkpointC) {
        case 0: // '\0'
            leftFootX = flags.x + w2 + camera.getOffsetX();
            leftFootY = flags.y - h1 + camera.getOffsetY();
            bonusA = flags.x + flags.width / 2 + camera.getOffsetX();
            bonusB = flags.y - h1 + camera.getOffsetY();
            comboCount = flags.x - w2 + flags.width + camera.getOffsetX();
            multiplier = flags.y - h1 + camera.getOffsetY();
            break;

        case 1: // '\001'
            leftFootX = flags.x + w2 + camera.getOffsetX();
            leftFootY = flags.y + flags.height + h1 + camera.getOffsetY();
            bonusA = flags.x + flags.width / 2 + camera.getOffsetX();
            bonusB = flags.y + flags.height + h1 + camera.getOffsetY();
            comboCount = flags.x - w2 + flags.width + camera.getOffsetX();
            multiplier = flags.y + flags.height + h1 + camera.getOffsetY();
            break;

        case 2: // '\002'
            leftFootX = flags.x - w1 + camera.getOffsetX();
            leftFootY = flags.y + h2 + camera.getOffsetY();
            bonusA = flags.x - w1 + camera.getOffsetX();
            bonusB = flags.y + flags.height / 2 + camera.getOffsetY();
            comboCount = flags.x - w1 + camera.getOffsetX();
            multiplier = flags.y - h2 + flags.height + camera.getOffsetY();
            break;

        case 3: // '\003'
            leftFootX = flags.x + flags.width + w1 + camera.getOffsetX();
            leftFootY = flags.y + h2 + camera.getOffsetY();
            bonusA = flags.x + flags.width + w1 + camera.getOffsetX();
            bonusB = flags.y + flags.height / 2 + camera.getOffsetY();
            comboCount = flags.x + flags.width + w1 + camera.getOffsetX();
            multiplier = flags.y - h2 + flags.height + camera.getOffsetY();
            break;
        }
    }

    /**
     * Releases the level and goes to the intro scene with exit code 20.
     */
    public void restartLevel() {
        refreshCursor();
        releaseResources();
        exitCode = 20;
        sceneTimer = 0;
        sceneState = 13;
        enterScene();
    }

    public void updateGame() {
        // A bonusLevel of 3 moves to 4 and opens the scene with exit code 14; a value of 2
        // restarts the level.
        if (bonusLevel == 3) {
            sound.play(5);
            bonusLevel = 4;
            exitCode = 14;
            sceneTimer = 0;
            sceneState = 13;
            enterScene();
            return;
        }
        if (bonusLevel == 2) {
            sound.play(5);
            restartLevel();
            return;
        }
        // Running out of crystals once the level is marked dirty ends the run; 77 is kept if
        // already set, otherwise 76 is used.
        if (crystalCount <= 0 && dirty) {
            nextState = (nextState == 77) ? 77 : 76;
            exitCode = 20;
        }
        // All stage groups restart the level after their own sound; a stage outside 0..8 restarts
        // without a sound.
        if (exitCode == 20) {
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
        if (exitCode == 16) {
            // A new entry opens only when the highest open stage is cleared, and the count is
            // capped at 9.
            if (stage < 8) {
                if (stage == itemCount - 1)
                    itemCount++;
            }
            if (itemCount > 9)
                itemCount = 9;
            advanceStage(1);
            refreshCursor();
            releaseResources();
            // Releasing resources does not touch exitCode, so the value 16 set here is what the
            // scene change reads.
            exitCode = 16;
            sceneTimer = 0;
            sceneState = 13;
            enterScene();
            return;
        }
        // While paused or camera-locked, the player shows a standing frame and input is ignored.
        if (paused2 || cameraLocked) {
            effectSprite.setFrame(0);
            return;
        }
        // Each direction counts as held on either its keypad key or its arrow key.
        int key5 = ((isKey18Held()) || isUpHeld()) ? 1 : 0;
        int key2 = ((isKey24Held()) || isDownHeld()) ? 1 : 0;
        int key4 = ((isKey20Held()) || isLeftHeld()) ? 1 : 0;
        int key6 = ((isKey22Held()) || isRightHeld()) ? 1 : 0;
        if (!isKey21Held()) {
            isMenuHeld();
        }
        int moveX = playerX;
        int moveY = playerY;
        boolean move = false;

        // Pressing a new direction only turns the player; moving needs the same direction again
        if (key5 != 0 && canMove()) {
            if (checkpointC == 0) {
                // The player moves by maxLives pixels per step, 6 by default.
                moveY -= maxLives;
                move = true;
                heroState = difficulty;
            } else {
                checkpointC = 0;
            }
            if (drMode == 1) {
                switch (drState) {
                case 0: // '\0'
                    if (effectSprite.getAnimation() != 4) {
                        effectSprite.setAnimation(4);
                    }
                    break;

                case 1: // '\001'
                    if (effectSprite.getAnimation() != 0)
                        effectSprite.setAnimation(0);
                    break;
                }
            } else if (effectSprite.getAnimation() != 0) {
                effectSprite.setAnimation(0);
            }
        } else if (key2 != 0 && canMove()) {
            if (checkpointC == 1) {
                moveY += maxLives;
                move = true;
                heroState = difficulty;
            } else {
                checkpointC = 1;
            }
            if (drMode == 1) {
                switch (drState) {
                case 0: // '\0'
                    if (effectSprite.getAnimation() != 5)
                        effectSprite.setAnimation(5);
                    break;

                case 1: // '\001'
                    if (effectSprite.getAnimation() != 1)
                        effectSprite.setAnimation(1);
                    break;
                }
            } else if (effectSprite.getAnimation() != 1)
                effectSprite.setAnimation(1);
        } else if (key4 != 0 && canMove()) {
            if (checkpointC == 2) {
                moveX -= maxLives;
                move = true;
                heroState = difficulty;
            } else {
                checkpointC = 2;
            }
            if (drMode == 1) {
                switch (drState) {
                case 0: // '\0'
                    if (effectSprite.getAnimation() != 6)
                        effectSprite.setAnimation(6);
                    break;

                case 1: // '\001'
                    if (effectSprite.getAnimation() != 2)
                        effectSprite.setAnimation(2);
                    break;
                }
            } else if (effectSprite.getAnimation() != 2)
                effectSprite.setAnimation(2);
        } else if (key6 != 0 && canMove()) {
            if (checkpointC == 3) {
                moveX += maxLives;
                move = true;
                heroState = difficulty;
            } else {
                checkpointC = 3;
            }
            if (drMode == 1) {
                switch (drState) {
                case 0: // '\0'
                    if (effectSprite.getAnimation() != 7)
                        effectSprite.setAnimation(7);
                    break;

                case 1: // '\001'
                    if (effectSprite.getAnimation() != 3)
                        effectSprite.setAnimation(3);
                    break;
                }
            } else if (effectSprite.getAnimation() != 3)
                effectSprite.setAnimation(3);
        } else if (heroState > 0) {
            heroState--;
        } else {
            effectSprite.setFrame(0);
        }

        if (move) {
            updateHitBoxes();
            // Cancel the step when a probe point leaves the map or hits a blocked tile
            if (leftFootX >= tileWidth && leftFootX <= (tileWidth2 - 1) * tileWidth && leftFootY >= tileHeight && leftFootY <= (mapRows - 1) * tileHeight
                    && bonusA >= tileWidth && bonusA <= (tileWidth2 - 1) * tileWidth && bonusB >= tileHeight && bonusB <= (mapRows - 1) * tileHeight
                    && comboCount >= tileWidth && comboCount <= (tileWidth2 - 1) * tileWidth && multiplier >= tileHeight && multiplier <= (mapRows - 1) * tileHeight) {
                // Any one of the three probes landing on a blocked tile cancels the whole step.
                if (blocked[leftFootX / tileWidth][leftFootY / tileHeight] || blocked[bonusA / tileWidth][bonusB / tileHeight] || blocked[comboCount / tileWidth][multiplier / tileHeight])
                    move = false;
            } else {
                move = false;
            }
        }
        // Being alarmed cancels even a step that passed the checks, and the flag only lasts one
        // update.
        if (alarmed) {
            move = false;
            effectSprite.setFrame(0);
        }
        alarmed = false;
        // A nonzero freeze timer still commits the position even when no step was taken.
        if (move || freezeTimer != 0) {
            playerX = moveX;
            playerY = moveY;
            effectSprite.setX(playerX - camera.getOffsetX());
            effectSprite.setY(playerY - camera.getOffsetY());
            if (freezeTimer == 0)
                effectSprite.animate(animFrame);
            effectSprite.getBounds(flags);
            focusX = flags.x + flags.width / 2 + camera.getOffsetX();
            focusY = flags.y + flags.height / 2 + camera.getOffsetY();
        }
        // The freeze timer is cleared on every update that reaches this point, so it only acts for
        // one tick.
        freezeTimer = 0;
    }

    /**
     * The scroll offset changes by one line height per step, and bonusCount stays in the range
     * 0..bonusLimit - bonusBase.
     */
    public void updateMeter() {
        if (isDownHeld()) {
            if (bonusLimit > bonusBase + bonusCount) {
                bonusCount++;
                bonusTotal -= listRenderer.getLineHeight();
            }
        } else if (isUpHeld() && bonusCount > 0) {
            bonusCount--;
            bonusTotal += listRenderer.getLineHeight();
        }
        // In scene 14 the keypad keys scroll as well, so a key held on both paths can scroll twice
        // in one update.
        if (sceneState == 14)
            if (isKey24Held()) {
                if (bonusLimit > bonusBase + bonusCount) {
                    bonusCount++;
                    bonusTotal -= listRenderer.getLineHeight();
                }
            } else if (isKey18Held() && bonusCount > 0) {
                bonusCount--;
                bonusTotal += listRenderer.getLineHeight();
            }
    }
}
