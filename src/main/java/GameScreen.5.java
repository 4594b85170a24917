import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements SineTable {
    public static int stage;
    public static int partFrame;
    public static int bobTimer;
    public static int exitCode;
    public static int crystalCount;
    public static short[][] teleportData;
    public static int activeGateIndex;
    public static short[][] grappleData;
    public static int scrollY;
    public static int goalFlag;
    public static int crateIndex;
    public static short[][] tileRows;
    public Sprite cSprite;
    public static short[][] plateData;
    public Sprite cutsceneSprite;
    public int blinkFrame;
    public boolean blink;
    public static short markerX;
    public static short markerY;
    public static boolean dirty;
    public static short dirX;
    public static short dirY;
    public static int drawX;
    public static int drawY;
    public static int portalVariant;
    public static int portalTimer;
    public static int portalMode;
    public Sprite clockSprite;
    public Sprite effectSprite;
    public Sprite optionMarker;
    public Sprite portalSprite;
    public Sprite exitSprite;
    public Sprite[] gateSprites;
    public Sprite[] playerSprites;
    public FrameSet[] foeFrames;
    public FrameSet[] friendFrames;
    public Image arrowImage;
    public Image coinImage;
    public static DigitGameScreen dialog;
    public static int playerX;
    public static int playerY;
    public static int focusX;
    public static int focusY;
    public static int checkpointC;
    public static RectShape flags;
    public static int leftFootX;
    public static int leftFootY;
    public static int bonusA;
    public static int bonusB;
    public static int comboCount;
    public static int multiplier;
    public static boolean paused2;
    public static boolean portalActive;
    public static boolean alarmed;
    public static int freezeTimer;
    public static int bonusCount;
    public static int bonusTotal;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapColumns;
    public static int mapRows;
    public Camera camera;

    public void drawObjects(Graphics g) {
        for (int i = 0; i < crateIndex; i++) {
            // Rows with column 4 set to a nonzero kind are always processed, so the 320-pixel
            // distance test from the point (viewX + 120, viewY + 160) only culls rows whose kind
            // is 0; any other kind is drawn and hit-tested however far away it is.
            if (tileRows[i][4] != 0 || distance(tileRows[i][0], tileRows[i][1], camera.getViewX() + 120, camera.getViewY() + 160) <= 320) {
                if (tileRows[i][4] == 1) {
                    cSprite.setX(tileRows[i][0] - camera.getViewX());
                    cSprite.setY(tileRows[i][1] - camera.getViewY());
                    cSprite.paint(g);
                    cSprite.advance(partFrame);
                }

                if (tileRows[i][4] == 3) {
                    playerSprites[i].setX(tileRows[i][0] - camera.getViewX());
                    playerSprites[i].setY(tileRows[i][1] - camera.getViewY());
                    playerSprites[i].paint(g);
                    playerSprites[i].advance(partFrame);
                }
                // Three probe points are tested against the row's rectangle in screen space:
                // (leftFootX, leftFootY), (bonusA, bonusB) and (comboCount, multiplier). Touching
                // with any one of them counts as contact.
                if (pointInRect(leftFootX - camera.getViewX(), leftFootY - camera.getViewY(), tileRows[i][0] - camera.getViewX(), tileRows[i][1] - camera.getViewY(), tileRows[i][2], tileRows[i][3])
                        || pointInRect(bonusA - camera.getViewX(), bonusB - camera.getViewY(), tileRows[i][0] - camera.getViewX(), tileRows[i][1] - camera.getViewY(), tileRows[i][2], tileRows[i][3])
                        || pointInRect(comboCount - camera.getViewX(), multiplier - camera.getViewY(), tileRows[i][0] - camera.getViewX(), tileRows[i][1] - camera.getViewY(), tileRows[i][2], tileRows[i][3])) {
                    // Kind 4 never raises the alarm. It only ends the level, by setting exitCode
                    // to 16, once column 7 has been set to 1; the case-49 pan in drawPlates does
                    // that at tileRows[k][7].
                    if (tileRows[i][4] == 4) {
                        if (tileRows[i][7] == 1) {
                            exitCode = 16;
// The return stops the loop, so rows after this exit row are neither drawn nor tested on this
// frame.
return;
                        }
                    } else if (!dirty || dirty && tileRows[i][4] != 3) {
                        alarmed = true;
                    }

                    // Column 4 picks the behaviour. Kinds 1, 2 and 3 act only on the first press
                    // of the menu key or key 21 while dirty is false, because that press sets
                    // dirty and blocks the branch afterwards.
                    switch (tileRows[i][4]) {
                        case 1 :
                            if (!dirty) {
                                if (isMenuHeld() || isKey21Held()) {
                                    dirty = true;
                                    cSprite.setAnimation(1);
                                    // Each of the three cases writes the same value, 103, to
                                    // crystalCount and restarts the clock animation, so they share
                                    // one start state.
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    bonusCount = 0;
                                    bonusTotal = 0;
                                    refreshCursor();
                                    if (dialog == null) {
                                        // The dialog is built only once and kept in a static
                                        // field. Later entries into this branch reuse it.
                                        dialog = new DigitGameScreen(this);
                                    }

                                }
                            } else if (tileRows[i][5] > 0) {
                                // Only the first plate with a matching id is reset, because of the
                                // break. When column 5 is 0 or less, no plate is touched.
                                for (int k = 0; k < plateData.length; k++) {
                                    if (plateData[k][6] == tileRows[i][5]) {
                                        tileRows[i][5] = 0;
                                        plateData[k][5] = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        case 2 :
                            if (!dirty) {
                                if (isMenuHeld() || isKey21Held()) {
                                    dirty = true;
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    refreshCursor();
                                    // Unlike kind 1, kind 2 resets the linked plate on the press
                                    // itself. It does so even when column 5 is 0, in which case
                                    // the loop matches any plate whose column-6 id is 0.
                                    for (int k = 0; k < plateData.length; k++) {
                                        if (plateData[k][6] == tileRows[i][5]) {
                                            tileRows[i][5] = 0;
                                            plateData[k][5] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3 :
                            if (!dirty) {
                                if (isMenuHeld() || isKey21Held()) {
                                    dirty = true;
                                    crystalCount = 103;
                                    clockSprite.setAnimation(0);
                                    refreshCursor();
                                    // This loop runs over every row up to tileRows.length, not
                                    // just up to crateIndex. It shifts every kind-3 sprite's
                                    // animation index up by 9, so playerSprites must hold an entry
                                    // with an animation +9 for each such row.
                                    for (int k = 0; k < tileRows.length; k++) {
                                        if (tileRows[k][4] == 3)
                                            playerSprites[k].setAnimation(playerSprites[k].getAnimation() + 9);
                                    }
                                    for (int k = 0; k < plateData.length; k++) {
                                        if (plateData[k][6] == tileRows[i][5]) {
                                            tileRows[i][5] = 0;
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
        // blinkFrame cycles through 0..10, so blink is true for 5 of every 11 frames (6 to 10).
        // The prompt text is hidden while blink is true.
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
                    // flags, which is likewise relative to the view.
                    RectShape hitBox = new RectShape();
                    hitBox.setBounds(plateData[i][1] - camera.getViewX(), plateData[i][2] - camera.getViewY(), (int) plateData[i][3], plateData[i][4]);
                    if (hitBox.intersects(flags)) {
                        bonusCount = 0;
                        bonusTotal = 0;
                        // Only one plate is expected to be showing at a time, since paused2 is a
                        // single shared flag. It is cleared only when a showing plate reaches
                        // state 2.
                        plateData[i][5] = 1;
                        paused2 = true;
                        refreshCursor();
                    }
                } else if (plateData[i][5] == 1) {
                    cutsceneSprite.paint(g);
                    // The switch below uses the same value, column 0 plus 38, that selects the
                    // list content. This ties each plate type to an id from 46 to 49.
                    paintScrollList(g, plateData[i][0] + 38, 5, 220, 55);
                    updateMeter();
                    // A plate with a column-6 target of 0 or less skips the pan sequence and goes
                    // straight to the plain "Press 5/OK" dismissal in the else branch.
                    if (plateData[i][6] > 0) {
                        switch (plateData[i][0] + 38) {
                            case 46 :
                            case 47 :
                                if (plateData[i][7] == 0) {
                                    alarmed = true;
                                    for (int k = 0; k < teleportData.length; k++) {
                                        if (plateData[i][6] == teleportData[k][1]) {
                                            // scrollY and goalFlag are used here as per-frame pan
                                            // steps of one tile in the direction of the target. On
                                            // the way out the sign points from the player toward
                                            // the target.
                                            if (playerX > (int) teleportData[k][2]) {
                                                scrollY = -tileWidth;
                                            }
                                            if (playerX < (int) teleportData[k][2]) {
                                                scrollY = tileWidth;
                                            }
                                            if (playerY > (int) teleportData[k][3]) {
                                                goalFlag = -tileHeight;
                                            }
                                            if (playerY < (int) teleportData[k][3]) {
                                                goalFlag = tileHeight;
                                            }

                                            // The camera target is the point centred on the
                                            // teleport, with a 240-by-288 view clamped to the map.
                                            // For example, with tileWidth 16 and 40 columns, viewW
                                            // is 400; a target at x 500 gives vx = min(400, 380) =
                                            // 380.
                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, (int) teleportData[k][2] - 120));
                                            // When the camera is already within one tile of the
                                            // target on an axis, the step on that axis is zeroed.
                                            // The pan counts as finished once both steps are 0.
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollY = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, (int) teleportData[k][3] - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                goalFlag = 0;
                                            }
                                            // freezeTimer is held at 1 every frame while a pan is
                                            // in progress and is dropped to 0 only when the plate
                                            // completes.
                                            freezeTimer = 1;
                                            if (scrollY == 0 && goalFlag == 0) {
                                                // The arrow bobs by half a tile. (bobTimer / 10) % 2
                                                // flips between 0 and 1 every 10 ticks of bobTimer.
                                                g.drawImage(arrowImage, (int) teleportData[k][2] - camera.getViewX(), (int) teleportData[k][3] - camera.getViewY() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                if (isMenuHeld() || isKey21Held()) {
                                                    plateData[i][7] = 1;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    alarmed = true;
                                    for (int k = 0; k < teleportData.length; k++) {
                                        if (plateData[i][6] == teleportData[k][1]) {
                                            // On the way back the signs are reversed relative to
                                            // step 0, so the camera moves from the target back
                                            // toward the player. The camera target is now the
                                            // player's clamped position.
                                            if (playerX > (int) teleportData[k][2]) {
                                                scrollY = tileWidth;
                                            }
                                            if (playerX < (int) teleportData[k][2]) {
                                                scrollY = -tileWidth;
                                            }
                                            if (playerY > (int) teleportData[k][3]) {
                                                goalFlag = tileHeight;
                                            }
                                            if (playerY < (int) teleportData[k][3]) {
                                                goalFlag = -tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollY = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                goalFlag = 0;
                                            }
                                            freezeTimer = 1;
                                            if (scrollY == 0 && goalFlag == 0) {
                                                // The next step ends the plate only while paused2 is
                                                // still set. If something else has cleared it, the
                                                // plate stays at step 1 and keeps re-panning each
                                                // frame.
                                                logMessage(new StringBuffer().append("mapPannedTo ")
                                                        .append(freezeTimer).toString());
                                                if (paused2) {
                                                    freezeTimer = 0;
                                                    // Setting both column 7 and column 5 to 2 retires
                                                    // the plate for good, because the outer loop skips
                                                    // state 2.
                                                    plateData[i][7] = 2;
                                                    plateData[i][5] = 2;
                                                    paused2 = false;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 48 :
                                if (plateData[i][7] == 0) {
                                    alarmed = true;
                                    for (int k = 0; k < teleportData.length; k++) {
                                        if (plateData[i][6] == teleportData[k][1]) {
                                            if (playerX > (int) teleportData[k][2]) {
                                                scrollY = -tileWidth;
                                            }
                                            if (playerX < (int) teleportData[k][2]) {
                                                scrollY = tileWidth;
                                            }
                                            if (playerY > (int) teleportData[k][3]) {
                                                goalFlag = -tileHeight;
                                            }
                                            if (playerY < (int) teleportData[k][3]) {
                                                goalFlag = tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, (int) teleportData[k][2] - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollY = 0;
                                            }
                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, (int) teleportData[k][3] - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                goalFlag = 0;
                                            }
                                            freezeTimer = 1;
                                            if (scrollY == 0 && goalFlag == 0) {
                                                g.drawImage(arrowImage, (int) teleportData[k][2] - camera.getViewX(), (int) teleportData[k][3] - camera.getViewY() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                if (isMenuHeld() || isKey21Held()) {
                                                    plateData[i][7] = 1;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    alarmed = true;
                                    for (int k = 0; k < teleportData.length; k++) {
                                        if (plateData[i][6] == teleportData[k][1]) {
                                            if (playerX > (int) teleportData[k][2]) {
                                                scrollY = tileWidth;
                                            }
                                            if (playerX < (int) teleportData[k][2]) {
                                                scrollY = -tileWidth;
                                            }
                                            if (playerY > (int) teleportData[k][3]) {
                                                goalFlag = tileHeight;
                                            }

                                            if (playerY < (int) teleportData[k][3]) {
                                                goalFlag = -tileHeight;
                                            }

                                            int viewW = tileWidth * mapColumns - 240;
                                            int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                            if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                scrollY = 0;
                                            }

                                            int viewH = tileHeight * mapRows - 288;
                                            int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                            if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                goalFlag = 0;
                                            }

                                            freezeTimer = 1;
                                            if (scrollY == 0 && goalFlag == 0) {
                                                logMessage(new StringBuffer().append("mapPannedTo ")
                                                        .append(freezeTimer).toString());
                                                if (paused2) {
                                                    freezeTimer = 0;
                                                    plateData[i][7] = 2;
                                                    plateData[i][5] = 2;
                                                    paused2 = false;
                                                    refreshCursor();
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 49 :
                                if (plateData[i][7] == 0) {
                                    alarmed = true;
                                    // From stage 6 onward a case-49 plate targets the exit row,
                                    // kind 4, whose column 5 matches the plate id. Earlier stages
                                    // target the grapple or gate entry whose column 4 matches
                                    // instead.
                                    if (stage >= 6) {
                                        for (int k = 0; k < tileRows.length; k++) {
                                            if (tileRows[k][4] == 4) {
                                                if (plateData[i][6] == tileRows[k][5]) {
                                                    if (playerX > tileRows[k][0]) {
                                                        scrollY = -tileWidth;
                                                    }
                                                    if (playerX < tileRows[k][0]) {
                                                        scrollY = tileWidth;
                                                    }
                                                    if (playerY > tileRows[k][1]) {
                                                        goalFlag = -tileHeight;
                                                    }
                                                    if (playerY < tileRows[k][1]) {

                                                        goalFlag = tileHeight;
                                                    }
                                                    int viewW = tileWidth * mapColumns - 240;
                                                    int vx = Math.min(viewW, Math.max(0, tileRows[k][0] - 120));
                                                    // This pan uses a one-sided tolerance, a tile left
                                                    // of the target on x and a tile below it on y, where
                                                    // the other cases use one tile on each side.
                                                    if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx) {
                                                        scrollY = 0;
                                                    }

                                                    int viewH = tileHeight * mapRows - 288;
                                                    int vy = Math.min(viewH, Math.max(0, tileRows[k][1] - 160));
                                                    if (camera.getViewY() >= vy && camera.getViewY() <= vy + tileHeight) {
                                                        goalFlag = 0;
                                                    }
                                                    freezeTimer = 1;
                                                    if (scrollY == 0 && goalFlag == 0) {
                                                        // The coin is centred horizontally on the tile and
                                                        // drawn one tile below the exit row's origin. It
                                                        // bobs sideways by half a tile instead of
                                                        // vertically.
                                                        g.drawImage(coinImage, tileRows[k][0] + tileWidth / 2 - coinImage.getWidth() / 2 - camera.getViewX() + (bobTimer / 10) % 2 * (tileHeight / 2), tileRows[k][1] - camera.getViewY() + tileHeight, 20);
                                                        drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                        if (isMenuHeld() || isKey21Held()) {
                                                            plateData[i][7] = 1;
                                                            refreshCursor();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < grappleData.length; k++) {
                                            if (plateData[i][6] == grappleData[k][4]) {
                                                if (playerX > (int) grappleData[k][1]) {
                                                    scrollY = -tileWidth;
                                                }
                                                if (playerX < (int) grappleData[k][1]) {
                                                    scrollY = tileWidth;
                                                }
                                                if (playerY > (int) grappleData[k][2]) {
                                                    goalFlag = -tileHeight;
                                                }
                                                if (playerY < (int) grappleData[k][2]) {
                                                    goalFlag = tileHeight;
                                                }
                                                int viewW = tileWidth * mapColumns - 240;
                                                int vx = Math.min(viewW, Math.max(0, (int) grappleData[k][1] - 120));
                                                if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx) {
                                                    scrollY = 0;
                                                }
                                                int viewH = tileHeight * mapRows - 288;
                                                int vy = Math.min(viewH, Math.max(0, (int) grappleData[k][2] - 160));
                                                if (camera.getViewY() >= vy && camera.getViewY() <= vy + tileHeight) {
                                                    goalFlag = 0;
                                                }
                                                freezeTimer = 1;
                                                if (scrollY == 0 && goalFlag == 0) {
                                                    // A nonzero column 3 marks the gate as not yet
                                                    // animated. The first frame of the completed pan
                                                    // starts the opening animation (2 for type 6, 3 for
                                                    // type 7) and clears the flag, so it runs only once.
                                                    if (grappleData[k][3] != 0) {
                                                        switch (grappleData[k][0]) {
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
                                                        grappleData[k][3] = 0;
                                                    } else {
                                                        switch (grappleData[k][0]) {
                                                            case 6 :
                                                                // Type 6 chains animation 2 to 4 when frame 8 is
                                                                // reached, then 4 to 9 when it wraps to frame 0.
                                                                // Type 7 chains 3 to 5 at frame 17, then 5 to 7 at
                                                                // frame 9. These frame numbers must match the sprite
                                                                // sheet.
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
                                                    // Stages 0, 2, 3 and 4 mark the gate with a bobbing
                                                    // arrow above it, and stages 1 and 5 with a
                                                    // sideways-bobbing coin. Any other stage below 6
                                                    // draws no marker, but still shows the prompt.
                                                    switch(stage) {
                                                        case 0:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                            g.drawImage(arrowImage, (int) grappleData[k][1] + tileWidth / 2 - camera.getViewX(), (int) grappleData[k][2] - tileHeight - camera.getViewY() - arrowImage.getHeight() - (bobTimer / 10) % 2 * (tileHeight / 2), 20);
                                                            break;
                                                        case 1:
                                                        case 5:
                                                            g.drawImage(coinImage, (int) grappleData[k][1] + tileWidth / 2 - coinImage.getWidth() / 2 - camera.getViewX() + (bobTimer / 10) % 2 * (tileHeight / 2), (int) grappleData[k][2] - tileHeight - camera.getViewY(), 20);
                                                            break;
                                                    }
                                                    drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                                                    if (isMenuHeld() || isKey21Held()) {
                                                        plateData[i][7] = 1;
                                                        refreshCursor();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if (plateData[i][7] == 1) {
                                    alarmed = true;
                                    if (stage >= 6) {
                                        for (int k = 0; k < tileRows.length; k++) {
                                            if (tileRows[k][4] == 4) {
                                                if (plateData[i][6] == tileRows[k][5]) {
                                                    if (playerX > tileRows[k][0]) {
                                                        scrollY = tileWidth;
                                                    }
                                                    if (playerX < tileRows[k][0]) {
                                                        scrollY = -tileWidth;
                                                    }
                                                    if (playerY > tileRows[k][1]) {
                                                        goalFlag = tileHeight;
                                                    }
                                                    if (playerY < tileRows[k][1]) {

                                                        goalFlag = -tileHeight;
                                                    }
                                                    int viewW = tileWidth * mapColumns - 240;
                                                    int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                                    if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                        scrollY = 0;
                                                    }
                                                    int viewH = tileHeight * mapRows - 288;
                                                    int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                                    if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                        goalFlag = 0;
                                                    }
                                                    freezeTimer = 1;
                                                    if (scrollY == 0 && goalFlag == 0) {
                                                        if (paused2) {

                                                            // The exit door is unlocked by writing 1 to column 7
                                                            // of the matched row. drawObjects then treats
                                                            // contact with that row as the level end.
                                                            logMessage(new StringBuffer().append(activeGateIndex).append(" mapPannedTo exit door ").append(freezeTimer).toString());

                                                            tileRows[k][7] = 1;
                                                            freezeTimer = 0;
                                                            plateData[i][7] = 2;
                                                            plateData[i][5] = 2;
                                                            paused2 = false;
                                                            refreshCursor();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < grappleData.length; k++) {
                                            if (plateData[i][6] == grappleData[k][4]) {
                                                if (playerX > (int) grappleData[k][1]) {
                                                    scrollY = tileWidth;
                                                }
                                                if (playerX < (int) grappleData[k][1]) {
                                                    scrollY = -tileWidth;
                                                }
                                                if (playerY > (int) grappleData[k][2]) {
                                                    goalFlag = tileHeight;
                                                }
                                                if (playerY < (int) grappleData[k][2]) {
                                                    goalFlag = -tileHeight;
                                                }
                                                int viewW = tileWidth * mapColumns - 240;
                                                int vx = Math.min(viewW, Math.max(0, playerX - 120));
                                                if (camera.getViewX() >= vx - tileWidth && camera.getViewX() <= vx + tileWidth) {
                                                    scrollY = 0;
                                                }
                                                int viewH = tileHeight * mapRows - 288;
                                                int vy = Math.min(viewH, Math.max(0, playerY - 160));
                                                if (camera.getViewY() >= vy - tileHeight && camera.getViewY() <= vy + tileHeight) {
                                                    goalFlag = 0;
                                                }
                                                freezeTimer = 1;
                                                if (scrollY == 0 && goalFlag == 0) {
                                                    if (paused2) {
                                                        // This indexes grappleData and gateSprites by
                                                        // activeGateIndex rather than by the matched k, so
                                                        // activeGateIndex must be a valid index into both
                                                        // arrays when this runs.
                                                        switch (grappleData[activeGateIndex][0]) {
                                                            case 6 :
                                                                if (gateSprites[activeGateIndex].getAnimation() != 9) {
                                                                    gateSprites[activeGateIndex].setAnimation(9);
                                                                }
                                                                break;
                                                            case 7 :
                                                                if (gateSprites[activeGateIndex].getAnimation() != 5) {
                                                                    gateSprites[activeGateIndex].setAnimation(7);
                                                                }
                                                                break;
                                                        }
                                                        // Column 3 is set to 7 here, which is nonzero, so
                                                        // the gate counts as not yet animated again if this
                                                        // entry is panned to later.
                                                        grappleData[activeGateIndex][3] = 7;

                                                        freezeTimer = 0;
                                                        plateData[i][7] = 2;
                                                        plateData[i][5] = 2;
                                                        paused2 = false;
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
                        // paused2 stops a press from ending a plate that another one already
                        // closed this frame.
                        drawText(g, blink ? "" : "Press 5/OK", 120, 300, 17, 0);
                        if (paused2) {
                            if (isMenuHeld() || isKey21Held()) {
                                plateData[i][5] = 2;
                                paused2 = false;
                                refreshCursor();
                            }
                        }
                    }
                }
            }
        }
    }

    public void drawMarker(Graphics g) {
        optionMarker.setX((int) markerX - camera.getViewX());
        optionMarker.setY((int) markerY - camera.getViewY());
        optionMarker.paint(g);
        optionMarker.advance(partFrame);
    }

    public void drawExit(Graphics g) {
        exitSprite.setX((int) dirX - camera.getViewX());
        exitSprite.setY((int) dirY - camera.getViewY());
        exitSprite.paint(g);
        // The exit animation is held still while a plate has the game paused.
        if (!paused2) exitSprite.advance(partFrame);
    }

    public void drawPortal(Graphics g) {
        switch (portalMode) {
            case 0 :
                portalSprite.setX((int) drawX - camera.getViewX());
                portalSprite.setY((int) drawY - camera.getViewY());
                portalSprite.paint(g);
                portalSprite.advance(partFrame);

                // The portal starts only while a key is held and the player's flags box overlaps
                // the portal bounds. The 200-frame countdown begins on the first such frame.
                if (isMenuHeld() || isKey21Held()) {
                    RectShape hitBox = new RectShape();
                    portalSprite.copyBounds(hitBox);
                    if (flags.intersects(hitBox)) {
                        refreshCursor();
                        portalMode = 1;
                        portalTimer = 200;
                        portalActive = true;
                    }
                }
                break;
            case 1:
                if (portalTimer > 0) {
                    // swap in the transformed sprite partway through the countdown
                    if (portalTimer == 180) {
                        // The old sprite reference is dropped before the sheet load, and the cache
                        // is released afterwards, to keep only one effect sheet in use at a time.
                        effectSprite = null;
                        SpriteSheet sheet = ResourceLoader.getSpriteSheet(2048);
                        sheet.setFrames(friendFrames);
                        effectSprite = new Sprite();
                        effectSprite.setSheet(sheet);

                        ResourceLoader.releaseCache();
                        // Variant 0 uses animations 4 to 7 and variant 1 uses 0 to 3, with
                        // checkpointC choosing within each range. A checkpointC outside 0 to 3
                        // leaves the new sprite's animation at its default.
                        switch(portalVariant) {
                            case 0:
                                switch (checkpointC) {
                                    case 0:
                                        effectSprite.setAnimation(4);
                                        break;
                                    case 1:
                                        effectSprite.setAnimation(5);
                                        break;
                                    case 2:
                                        effectSprite.setAnimation(6);
                                        break;
                                    case 3:
                                        effectSprite.setAnimation(7);
                                        break;
                                }
                                break;
                            case 1:
                                switch (checkpointC) {
                                    case 0:
                                        effectSprite.setAnimation(0);
                                        break;
                                    case 1:
                                        effectSprite.setAnimation(1);
                                        break;
                                    case 2:
                                        effectSprite.setAnimation(2);
                                        break;
                                    case 3:
                                        effectSprite.setAnimation(3);
                                        break;
                                }
                                break;
                        }
                        effectSprite.setX(playerX - camera.getViewX());
                        effectSprite.setY(playerY - camera.getViewY());
                        effectSprite.advance(partFrame);
                        updateHitBoxes();
                        // The focus point is the centre of the flags box, turned from screen back
                        // into map coordinates by adding the view offset.
                        focusX = flags.x + flags.width / 2 + camera.getViewX();
                        focusY = flags.y + flags.height / 2 + camera.getViewY();
                        portalActive = false;
                    }
                    // The countdown pauses while paused2 is set, so a plate prompt shown during a
                    // transformation delays its end.
                    if (!paused2) portalTimer--;
                } else {
                    // When the timer runs out, the effect sprite switches to sheet 2049 with
                    // foeFrames, and mode 2 stops any further portal handling, because neither
                    // case matches it.
                    portalMode = 2;
                    portalTimer = 0;
                    effectSprite = null;
                    SpriteSheet sheet = ResourceLoader.getSpriteSheet(2049);
                    sheet.setFrames(foeFrames);
                    effectSprite = new Sprite();
                    effectSprite.setSheet(sheet);
                    ResourceLoader.releaseCache();
                    switch (checkpointC) {
                        case 0:
                            effectSprite.setAnimation(0);
                            break;
                        case 1:
                            effectSprite.setAnimation(1);
                            break;
                        case 2:
                            effectSprite.setAnimation(2);
                            break;
                        case 3:
                            effectSprite.setAnimation(3);
                            break;
                    }
                    effectSprite.setX(playerX - camera.getViewX());
                    effectSprite.setY(playerY - camera.getViewY());
                    effectSprite.advance(partFrame);
                    updateHitBoxes();
                    focusX = flags.x + flags.width / 2 + camera.getViewX();
                    focusY = flags.y + flags.height / 2 + camera.getViewY();
                }
                break;
        }
    }

    public void drawEffect(Graphics g) {
        // effectSprite is null until drawPortal first builds it, and it is only set to null just
        // before being rebuilt, so this must not be called before the portal sequence reaches
        // timer 180.
        effectSprite.paint(g);
    }

}
