import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements SineTable {
    private Font font;
    private IndexMapper indexMapper;
    public static boolean paused;
    public static int titleIndex;
    public static int messageStyle;
    public static int firstIndex;
    public static int lastIndex;
    public static int listY;
    public static int itemHeight;
    public static int cursor;
    public static int itemCount;
    public static String[] labels = {
            "AAAA", "AAAA", "AAAA"};
    public static int[] rankScores = new int[3];
    public static int animFrame;
    public static int counterA;
    public Sprite mainSprite;
    public SpriteSheet scene;
    public int nextState;
    public boolean confirmed;
    public static int exitCode;
    public static int counterB;
    public static int counterC;
    public int lineCount;
    public static String playerName = "ANON";
    public static int cursorPos;
    public static int blinkTimer;
    public static int anchorX;
    public static int anchorY;
    public static short[][] cTable;
    public static short[][] enemyData;
    public static short[][] boxData;
    public Sprite effectSprite;
    public Sprite[] bulletSprites;
    public Image buttonImage;
    public Image capRightImage;
    public Image capBottomImage;
    public Image capTopImage;
    public static int focusX;
    public static int focusY;
    public static RectShape flags;
    public static boolean paused2;
    public static boolean cameraLocked;
    public static int freezeTimer;
    public static int score;
    public boolean[][] blocked;
    public static int tileWidth;
    public static int tileHeight;
    public static int tileWidth2;
    public static int mapRows;
    public Camera camera;


    public void paintMainMenu(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.updateFrame(animFrame);
        if (done == 0) {
            mainSprite.setAction(3);
            mainSprite.updateFrame(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            drawTextAligned(graphics, indexMapper.getText(titleIndex), 180, 120, messageStyle, 17, 1);
            for (int i = 0; i < rankScores.length; i++) {
                // The rows land at y = 120, 160 and 200 for the three entries.
                drawText(graphics, labels[i], 70, 160 + (i - 1) * 40, 20, 0);
                drawText(graphics, new StringBuffer().append(rankScores[i]).toString(), 140, 160 + (i - 1) * 40, 20, 0);
            }
            paintLevelLabels(graphics);
        }
    }

    public void paintOptions(Graphics graphics) {
        drawBackground(graphics);
        int cursorY = 0;
        for (int i = 0; i <= lastIndex - firstIndex; i++) {
            scene.drawFrame(graphics, 41, 120, listY + i * itemHeight, 0);
            int style = 1;
            if (i == cursor) {
                style = 2;
                scene.drawFrame(graphics, 52, 120, listY + i * itemHeight, 0);
            }
            // The entry at text index 56 gets text 33 or 34 appended, chosen by paused, as its
            // on/off state.
            if (i == 56 - firstIndex) {
                drawText(graphics, new StringBuffer(String.valueOf(indexMapper.getText(i + firstIndex))).append(" ").append(indexMapper.getText(paused ? 33 : 34)).toString(), 120, listY + i * itemHeight, 17, style);
            } else {
                drawText(graphics, indexMapper.getText(i + firstIndex), 120, listY + i * itemHeight, 17, style);
            }
        }
        paintLevelLabels(graphics);
    }

    public void paintLevelSelect(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.updateFrame(animFrame);
        if (done == 0) {
            mainSprite.setAction(3);
            mainSprite.updateFrame(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            int cursorY = 0;
            for (int i = 0; i <= lastIndex - firstIndex; i++) {
                int style = 1;
                if (i == cursor) {
                    style = 2;
                }
                // The entry at text index 29 gets text 33 or 34 appended, chosen by paused.
                if (i == 29 - firstIndex) {
                    drawText(graphics, new StringBuffer(String.valueOf(indexMapper.getText(i + firstIndex))).append(" ").append(indexMapper.getText(paused ? 33 : 34)).toString(), 120, listY + i * itemHeight, 17, style);
                } else {
                    drawText(graphics, indexMapper.getText(i + firstIndex), 120, listY + i * itemHeight, 17, style);
                }
            }
        }
        paintLevelLabels(graphics);
    }

    public void paintPageList(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        if (!mainSprite.updateFrame(animFrame)) {
            mainSprite.updateFrame(animFrame);
            mainSprite.paint(graphics);
            mainSprite.setAction(3);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            int cursorY = 0;
            // This loop draws one row per page. For example, itemCount 10 with a page size of 4
            // gives (9) / 4 = 2, so rows 0 to 2.
            for (int i = 0; i <= (itemCount - 1) / (lastIndex - firstIndex + 1); i++) {
                int style = 1;
                if (i == cursor) {
                    style = 2;
                }
                drawText(graphics, indexMapper.getText(i + firstIndex), 120, listY + i * itemHeight, 17, style);
            }
            paintLevelLabels(graphics);
        }
    }

    public void paintPageIndicator(Graphics graphics) {
        drawBackground(graphics);
        scene.drawFrame(graphics, 28 + counterC, 0, 0, 0);
        for (int i = 0; i < lineCount; i++) {
            // A frame is drawn for each slot on the current page whose index lies past itemCount.
            if ((lineCount * counterC) + i >= itemCount) {
                scene.drawFrame(graphics, (43 + (lineCount * counterC)) + i, 0, 0, 0);
            }
        }
        // The list and cursor are shown only when the current page counterC equals counterB.
        if (counterC == counterB) {
            paintScrollList(graphics, counterB + 69, 128, 180, 60);
            scene.drawFrame(graphics, (31 + (lineCount * counterC)) + cursor, 0, 0, 0);
        } else {
            scene.drawFrame(graphics, 42, 0, 0, 0);
        }
        paintLevelLabels(graphics);
    }

    public void paintNameEntry(Graphics graphics) {
        drawBackground(graphics);
        drawOverlay(graphics);
        mainSprite.paint(graphics);
        int done = 0;
        mainSprite.updateFrame(animFrame);
        if (done == 0) {
            mainSprite.setAction(3);
            mainSprite.updateFrame(animFrame);
            mainSprite.paint(graphics);
            confirmed = true;
        }
        if (confirmed) {
            drawExtra(graphics);
            blinkTimer++;
            // The box is sized from a fixed four-character sample, not from the current name.
            int textW = font.stringWidth("WWWW");
            int textH = font.stringHeight("WWWW");
            drawText(graphics, "Enter your Name", 120, (160 - (textH / 2)) - 30, 17, 0);
            drawText(graphics, playerName, 120 - (textW / 2), 160 - (textH / 2), 20, 0);
            graphics.setColor(16777215);
            graphics.drawRect((120 - (textW / 2)) - 2, ((160 - (textH / 2)) - 3) + 0, textW + 4, textH + 7);
            // The cursor underline blinks every other frame. It sits under the character at
            // cursorPos and is as wide as that character.
            if (blinkTimer % 2 == 0) {
                graphics.setColor(65280);
                graphics.fillRect((120 - (textW / 2)) + font.substringWidth(playerName, 0, cursorPos), (160 + (textH / 2)) + 1, font.substringWidth(playerName, cursorPos, 1), 3);
            }
            drawText(graphics, new StringBuffer("Your Score: ").append(score).toString(), 120, 200, 17, 0);
            paintLevelLabels(graphics);
        }
    }

    /**
     * Squares are done in int, so the coordinate differences must stay below about 46340 or the
     * sum overflows before isqrt.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        return isqrt((dx * dx) + (dy * dy));
    }

    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // All comparisons are strict, so a point lying exactly on an edge of the rectangle is
        // outside.
        if (px > rx && px < rx + rw && py > ry && py < ry + rh) {
            return true;
        }
        return false;
    }

    // Walks from start to end in 8-bit fixed point: 0 = end reached, 1 = stopped by a wall or
    // obstacle (stop point in anchorX/anchorY), 2 = hit the flags rectangle.
    public int traceShot(int startX, int startY, int endX, int endY, int radius) {
        // The step length is never below a quarter tile, so one ray of a full tile span or more
        // takes at least a few steps and can never get stuck with a zero step.
        if (radius < tileWidth / 4) {
            radius = tileWidth / 4;
        }
        // All walking is done in 8-bit fixed point, so fractional minor-axis steps add up without
        // drift; a start of x = 10 becomes 2560, and every test shifts back down with >> 8.
        int fx = startX << 8;
        int fy = startY << 8;
        int tx = endX << 8;
        int ty = endY << 8;
        int dy = ty - fy;
        int dx = tx - fx;
        int stepX = 0;
        int stepY = 0;
        // The longer axis moves by exactly radius pixels per step and the shorter axis by the
        // matching fraction. For dx = 100 px, dy = 50 px and radius 4, stepX = 1024 (4 px) and
        // stepY = 512 (2 px).
        if (Math.abs(dx) > Math.abs(dy)) {
            stepX = dx < 0 ? -(radius << 8) : radius << 8;
            stepY = dy == 0 ? 0 : (dy * stepX) / dx;
        } else {
            stepY = dy < 0 ? -(radius << 8) : radius << 8;
            stepX = dx == 0 ? 0 : (dx * stepY) / dy;
        }
        // The walk stops once the point lies strictly inside a 6x6 box centred on the target, or
        // once the major-axis coordinate equals the target exactly. The 6x6 box is what normally
        // ends it, because the steps are whole radii and rarely land exactly on the target.
        while (!pointInRect(fx >> 8, fy >> 8, (tx >> 8) - 3, (ty >> 8) - 3, 6, 6)
                && ((fx != tx && Math.abs(dx) > Math.abs(dy)) || (fy != ty && Math.abs(dx) <= Math.abs(dy)))) {
            fx += stepX;
            fy += stepY;
            // Only points from the second tile column and row up to the far edge of the map are
            // checked against walls and objects. Anything else falls through to the clamped exit
            // below.
            if ((fx >> 8) >= tileWidth && (fx >> 8) < tileWidth2 * tileWidth && (fy >> 8) >= tileHeight && (fy >> 8) < mapRows * tileHeight) {
                // blocked is indexed [column][row], not [row][column].
                if (blocked[(fx >> 8) / tileWidth][(fy >> 8) / tileHeight]) {
                    anchorX = fx >> 8;
                    anchorY = fy >> 8;
                    return 1;
                }
                // flags is shared static storage. It is refilled with the effect sprite's bounds
                // on every step, and paintObjects later reads the same object.
                this.effectSprite.getBounds(flags);
                // flags holds screen coordinates, so the world point has the camera view
                // subtracted before the test. An empty rectangle never counts as a hit.
                if (flags.width > 0 && flags.height > 0 && pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), flags.x, flags.y, flags.width, flags.height)) {
                    anchorX = fx >> 8;
                    anchorY = fy >> 8;
                    return 2;
                }
                // Each boxData row holds x at [1], y at [2], width at [3] and height at [4] in
                // world coordinates. Both sides are shifted by the view, so the test works out the
                // same as one in world space.
                if (boxData != null) {
                    for (int k = 0; k < boxData.length; k++) {
                        if (pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), boxData[k][1] - this.camera.getViewX(), boxData[k][2] - this.camera.getViewY(), boxData[k][3], boxData[k][4])) {
                            anchorX = fx >> 8;
                            anchorY = fy >> 8;
                            return 1;
                        }
                    }
                }
                if (enemyData != null) {
                    for (int k = 0; k < enemyData.length; k++) {
                        // Only enemies within 320 px of the screen centre (view + 120, view + 160)
                        // are tested, which keeps far-off enemies from stopping shots.
                        if (distance(enemyData[k][1], enemyData[k][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160) <= 320) {
                            // bulletSprites must have one entry for each enemyData row at the same
                            // index, or this indexing fails.
                            CollisionBox box = this.bulletSprites[k].getCollisionBox();
                            if (box.width > 0 && box.height > 0 && pointInRect((fx >> 8) - this.camera.getViewX(), (fy >> 8) - this.camera.getViewY(), (enemyData[k][1] + box.offsetX) - this.camera.getViewX(), (enemyData[k][2] + box.offsetY) - this.camera.getViewY(), box.width, box.height)) {
                                anchorX = fx >> 8;
                                anchorY = fy >> 8;
                                return 1;
                            }
                        }
                    }
                }
                continue;
            }
            // Leaving the map counts as a blocked stop. The stop point is clamped to 0 or to the
            // map width or height in pixels, so callers draw the ray up to the edge.
            anchorX = fx >> 8;
            anchorY = fy >> 8;
            if (fx >> 8 < 0) {
                anchorX = 0;
            }
            if ((fx >> 8) >= tileWidth2 * tileWidth) {
                anchorX = tileWidth2 * tileWidth;
            }
            if (fy >> 8 < 0) {
                anchorY = 0;
            }
            if ((fy >> 8) >= mapRows * tileHeight) {
                anchorY = mapRows * tileHeight;
            }
            return 1;
        }
        return 0;
    }

    public void paintObjects(Graphics graphics) {
        // Each cTable row holds the type at [0], position at [1],[2], length at [3], angle at [4],
        // state at [5], tick counter at [6], the touching flag at [7], travel limits at [8],[9],
        // the current slide offset at [10] and a blink mode at [11]. Rows in state 9 are skipped
        // entirely.
        for (int i = 0; i < cTable.length; i++) {
            if (cTable[i][5] != 9) {
                // Distance culling applies only to types 0, 1, 4 and 5. Sliding types 2 and 3 are
                // always updated and drawn.
                if (cTable[i][0] < 2 || cTable[i][0] > 3) {
                    int dist1 = 0;
                    int dist2 = 0;
                    switch (cTable[i][0]) {
                        case 0:
                            // For a vertical beam, the measured end depends on which side of
                            // focusY it lies. The top end is used when the beam starts below
                            // focusY, otherwise the bottom end.
                            if (cTable[i][2] > focusY) {
                                dist1 = distance(cTable[i][1], cTable[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            }
                            if (cTable[i][2] <= focusY) {
                                dist2 = distance(cTable[i][1], cTable[i][2] + cTable[i][3], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                                break;
                            }
                            break;
                        case 1:
                            if (cTable[i][1] > focusX) {
                                dist1 = distance(cTable[i][1], cTable[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            }
                            if (cTable[i][1] <= focusX) {
                                dist2 = distance(cTable[i][1] + cTable[i][3], cTable[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                                break;
                            }
                            break;
                        case 4:
                        case 5:
                            dist1 = distance(cTable[i][1], cTable[i][2], this.camera.getViewX() + 120, this.camera.getViewY() + 160);
                            break;
                    }
                    // objects too far from the screen centre are skipped
                    if (dist1 > 480 || dist2 > 480) {
                        continue;
                    }
                }
                if (!paused2) {
                    // The tick counter advances only on every fifth counterA value, and only for
                    // triggered rows (states 7 and 8) or idle static beams. Every delay below is
                    // therefore counted in units of five frames.
                    if (freezeTimer == 0 && ((cTable[i][5] == 8 || cTable[i][5] == 7 || ((cTable[i][0] == 0 || cTable[i][0] == 1) && cTable[i][5] == 0)) && counterA % 5 == 0)) {
                        cTable[i][6] = (short) (cTable[i][6] + 1);
                    }
                }
                switch (cTable[i][0]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (!paused2 && freezeTimer == 0) {
                            RectShape rect = new RectShape();
                            switch (cTable[i][0]) {
                                case 0:
                                case 1:
                                    // A static beam never touches the player while its state is
                                    // not 0. It also never touches once [11] <= 0 and the tick has
                                    // passed 6, the point where it stops being drawn.
                                    if (cTable[i][5] != 0 || (cTable[i][11] <= 0 && cTable[i][6] > 6)) {
                                        cTable[i][7] = 0;
                                        break;
                                    } else {
                                        if (cTable[i][0] == 1) {
                                            rect.setBounds(cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), cTable[i][3], 1);
                                        }
                                        if (cTable[i][0] == 0) {
                                            rect.setBounds(cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 1, cTable[i][3]);
                                        }
                                        // The beam is a 1 px wide rectangle in screen coordinates,
                                        // compared against the player bounds left in flags.
                                        if (rect.intersects(flags)) {
                                            cTable[i][7] = 1;
                                        } else {
                                            cTable[i][7] = 0;
                                        }
                                        // A touch moves the row to state 7. The state switch just
                                        // below then sees 7 with the flag still set and moves it
                                        // to state 8 in the same call, which also locks the
                                        // camera.
                                        if (cTable[i][7] == 1 && cTable[i][5] <= 6) {
                                            cTable[i][5] = 7;
                                            break;
                                        }
                                    }
                                    break;
                                case 2:
                                    rect.setBounds((cTable[i][1] + cTable[i][10]) - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 1, cTable[i][3]);
                                    if (rect.intersects(flags)) {
                                        cTable[i][7] = 1;
                                    } else {
                                        cTable[i][7] = 0;
                                    }
                                    if (cTable[i][7] == 1 && cTable[i][5] <= 6) {
                                        cTable[i][5] = 7;
                                        break;
                                    }
                                    break;
                                case 3:
                                    rect.setBounds(cTable[i][1] - this.camera.getViewX(), (cTable[i][2] + cTable[i][10]) - this.camera.getViewY(), cTable[i][3], 1);
                                    if (rect.intersects(flags)) {
                                        cTable[i][7] = 1;
                                    } else {
                                        cTable[i][7] = 0;
                                    }
                                    if (cTable[i][7] == 1 && cTable[i][5] <= 6) {
                                        cTable[i][5] = 7;
                                        break;
                                    }
                                    break;
                            }
                            switch (cTable[i][5]) {
                                case 0:
                                    switch (cTable[i][0]) {
                                        case 0:
                                        case 1:
                                            if (cTable[i][6] > 18) {
                                                cTable[i][6] = 0;
                                                break;
                                            }
                                            break;
                                        case 2:
                                            // Sliding rows leave the idle state in the direction
                                            // their limits allow. When both limits are set, they
                                            // start toward [9].
                                            if (cTable[i][8] == 0 && cTable[i][9] > 0) {
                                                cTable[i][5] = 6;
                                            }
                                            if (cTable[i][9] == 0 && cTable[i][8] > 0) {
                                                cTable[i][5] = 5;
                                            }
                                            if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                                cTable[i][5] = 6;
                                                break;
                                            }
                                            break;
                                        case 3:
                                            if (cTable[i][8] == 0 && cTable[i][9] > 0) {
                                                cTable[i][5] = 4;
                                            }
                                            if (cTable[i][9] == 0 && cTable[i][8] > 0) {
                                                cTable[i][5] = 3;
                                            }
                                            if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                                cTable[i][5] = 4;
                                                break;
                                            }
                                            break;
                                    }
                                    break;
                                case 3:
                                    // In states 3 and 5 the offset moves 2 px at a time down to
                                    // -[8]. It then reverses if both limits are positive, or snaps
                                    // back to 0 otherwise. With [8] = 10 the offset runs 0, -2 …
                                    // -10 and then turns.
                                    if (cTable[i][10] > (-cTable[i][8])) {
                                        cTable[i][10] = (short) (cTable[i][10] - 2);
                                        break;
                                    } else if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                        cTable[i][5] = 4;
                                        break;
                                    } else {
                                        cTable[i][10] = 0;
                                        break;
                                    }
                                case 4:
                                    // In states 4 and 6 the offset moves 2 px at a time up to [9].
                                    // It then reverses if both limits are positive, or snaps back
                                    // to 0 otherwise.
                                    if (cTable[i][10] < cTable[i][9]) {
                                        cTable[i][10] = (short) (cTable[i][10] + 2);
                                        break;
                                    } else if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                        cTable[i][5] = 3;
                                        break;
                                    } else {
                                        cTable[i][10] = 0;
                                        break;
                                    }
                                case 5:
                                    if (cTable[i][10] > (-cTable[i][8])) {
                                        cTable[i][10] = (short) (cTable[i][10] - 2);
                                        break;
                                    } else if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                        cTable[i][5] = 6;
                                        break;
                                    } else {
                                        cTable[i][10] = 0;
                                        break;
                                    }
                                case 6:
                                    if (cTable[i][10] < cTable[i][9]) {
                                        cTable[i][10] = (short) (cTable[i][10] + 2);
                                        break;
                                    } else if (cTable[i][8] > 0 && cTable[i][9] > 0) {
                                        cTable[i][5] = 5;
                                        break;
                                    } else {
                                        cTable[i][10] = 0;
                                        break;
                                    }
                                case 7:
                                    // If the touch has ended by the time state 7 is handled, the
                                    // row returns to its type's moving or idle state with the tick
                                    // reset.
                                    if (cTable[i][7] == 0) {
                                        switch (cTable[i][0]) {
                                            case 0:
                                            case 1:
                                                cTable[i][5] = 0;
                                                break;
                                            case 2:
                                                cTable[i][5] = 5;
                                                break;
                                            case 3:
                                                cTable[i][5] = 3;
                                                break;
                                        }
                                        cTable[i][6] = 0;
                                        break;
                                    } else {
                                        cTable[i][5] = 8;
                                        cameraLocked = true;
                                        break;
                                    }
                                case 8:
                                    // Once a triggered row's tick passes 6, the screen requests
                                    // state 75 with exit code 20. It returns at once, so rows
                                    // after this one are neither updated nor drawn this frame.
                                    if (cTable[i][6] > 6) {
                                        nextState = 75;
                                        exitCode = 20;
                                        return;
                                    }
                                    break;
                            }
                        }
                        // Static beams are drawn only while idle. With [11] == 0 they show until
                        // the tick passes 6, then stay hidden. With [11] > 0 they show on every
                        // third tick, which makes them blink. Sliding beams and triggered rows are
                        // always drawn.
                        if (cTable[i][5] == 8 || cTable[i][0] == 2 || cTable[i][0] == 3 || (cTable[i][0] == 0 || cTable[i][0] == 1) && cTable[i][5] == 0 && (cTable[i][11] == 0 && cTable[i][6] <= 6 || cTable[i][11] > 0 && cTable[i][6] % 3 == 0)) {
                            // while triggered, the whole object is skipped on even ticks
                            if (cTable[i][5] == 8 && cTable[i][6] % 2 == 0) {
                                // This break leaves the outer type switch, so the end caps are
                                // skipped as well. A triggered object therefore flashes as a
                                // whole.
                                break;
                            }
                            graphics.setColor(16711680);
                            if (cTable[i][0] == 0) {
                                graphics.fillRect(cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 3, cTable[i][3]);
                            }
                            if (cTable[i][0] == 1) {
                                graphics.fillRect(cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), cTable[i][3], 3);
                            }
                            if (cTable[i][0] == 2) {
                                graphics.fillRect((cTable[i][1] + cTable[i][10]) - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 3, cTable[i][3]);
                            }
                            if (cTable[i][0] == 3) {
                                graphics.fillRect(cTable[i][1] - this.camera.getViewX(), (cTable[i][2] + cTable[i][10]) - this.camera.getViewY(), cTable[i][3], 3);
                            }
                        }
                        // The end caps are drawn whether or not the beam itself is shown this
                        // frame.
                        if (cTable[i][0] == 0) {
                            graphics.drawImage(this.capTopImage, cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capBottomImage, cTable[i][1] - this.camera.getViewX(), ((cTable[i][2] - this.camera.getViewY()) + cTable[i][3]) - this.capBottomImage.getHeight(), 20);
                        }
                        if (cTable[i][0] == 1) {
                            graphics.drawImage(this.buttonImage, cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capRightImage, (cTable[i][1] - this.camera.getViewX()) + cTable[i][3] - this.capRightImage.getWidth(), cTable[i][2] - this.camera.getViewY(), 20);
                        }
                        if (cTable[i][0] == 2) {
                            graphics.drawImage(this.capTopImage, (cTable[i][1] + cTable[i][10]) - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capBottomImage, (cTable[i][1] + cTable[i][10]) - this.camera.getViewX(), ((cTable[i][2] - this.camera.getViewY()) + cTable[i][3]) - this.capBottomImage.getHeight(), 20);
                        }
                        if (cTable[i][0] == 3) {
                            graphics.drawImage(this.buttonImage, cTable[i][1] - this.camera.getViewX(), (cTable[i][2] + cTable[i][10]) - this.camera.getViewY(), 20);
                            graphics.drawImage(this.capRightImage, (cTable[i][1] - this.camera.getViewX()) + cTable[i][3] - this.capRightImage.getWidth(), (cTable[i][2] + cTable[i][10]) - this.camera.getViewY(), 20);
                        }
                        break;
                    case 4:
                    case 5:
                        if (!paused2) {
                            if (freezeTimer == 0) {
                                switch (cTable[i][5]) {
                                    case 0:
                                        if (cTable[i][0] == 4) {
                                            cTable[i][5] = 1;
                                        }
                                        if (cTable[i][0] == 5) {
                                            cTable[i][5] = 2;
                                            break;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        if (cTable[i][0] == 4) {
                                            // Type 4 turns one degree per frame downward and wraps
                                            // from 0 to 360. Type 5 turns upward and wraps from
                                            // 360 to 0.
                                            if (cTable[i][4] > 0) {
                                                cTable[i][4] = (short) (cTable[i][4] - 1);
                                            } else {
                                                cTable[i][4] = 360;
                                            }
                                        }
                                        if (cTable[i][0] == 5) {
                                            if (cTable[i][4] < 360) {
                                                cTable[i][4] = (short) (cTable[i][4] + 1);
                                                break;
                                            } else {
                                                cTable[i][4] = 0;
                                                break;
                                            }
                                        }
                                        break;
                                    case 7:
                                        if (cTable[i][7] == 0) {
                                            switch (cTable[i][0]) {
                                                case 4:
                                                    cTable[i][5] = 1;
                                                    break;
                                                case 5:
                                                    cTable[i][5] = 2;
                                                    break;
                                            }
                                            cTable[i][6] = 0;
                                            break;
                                        } else {
                                            cTable[i][5] = 8;
                                            cameraLocked = true;
                                            break;
                                        }
                                    case 8:
                                        if (cTable[i][6] > 6) {
                                            nextState = 75;
                                            exitCode = 20;
                                            return;
                                        }
                                        break;
                                }
                            }
                        }
                        int hitIndex = 0;
                        // Each rotating object casts four rays 90 degrees apart. The ray that
                        // touches the player is remembered in hitIndex.
                        for (int side = 0; side < 4; side++) {
                            int angle = cTable[i][4] + (side * 90);
                            // The angle can reach 630, so it is folded back into range. For
                            // example, 300 + 90 = 390 becomes 30. An angle of exactly 360 is left
                            // unchanged.
                            if (angle > 360) {
                                angle %= 360;
                            }
                            // The ray length [3] is scaled in 8-bit fixed point. Sine gives the x
                            // offset and cosine the y offset, so angle 0 points along +y.
                            int endX = cTable[i][1] + (scaleSin(cTable[i][3] << 8, angle) >> 8);
                            int endY = cTable[i][2] + (scaleCos(cTable[i][3] << 8, angle) >> 8);
                            // The radius of 1 is raised inside traceShot to a quarter tile.
                            int hit = traceShot(cTable[i][1], cTable[i][2], endX, endY, 1);
                            // A ray stopped by a wall or object is drawn only up to the stop
                            // point.
                            if (hit == 1) {
                                endX = anchorX;
                                endY = anchorY;
                            }
                            if (hit == 2) {
                                hitIndex = side;
                                cTable[i][7] = 1;
                            }
                            // The touching flag is cleared only when the same side that last hit
                            // now misses. A miss on another side leaves it set.
                            if (hitIndex == side && hit != 2) {
                                cTable[i][7] = 0;
                            }
                            if (cTable[i][7] == 1 && cTable[i][5] <= 6) {
                                cTable[i][5] = 7;
                            }
                            // On even ticks while triggered, the remaining rays are not drawn,
                            // which makes the object flash.
                            if (cTable[i][5] == 8 && cTable[i][6] % 2 == 0) {
                                break;
                            }
                            graphics.setColor(16711680);
                            graphics.drawLine(cTable[i][1] - this.camera.getViewX(), cTable[i][2] - this.camera.getViewY(), endX - this.camera.getViewX(), endY - this.camera.getViewY());
                        }
                        break;
                }
            }
        }
    }
}
