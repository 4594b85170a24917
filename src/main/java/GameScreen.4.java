import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements SineTable {
    public static int scrollDx;
    public static int scrollDy;
    public static int focusX;
    public static int focusY;
    public static int probe1X;
    public static int probe1Y;
    public static int probe2X;
    public static int probe2Y;
    public static int probe3X;
    public static int probe3Y;
    public static boolean hitFlag;
    public static int hintVisible;
    public static int tileW;
    public static int tileH;
    public static int viewCenterX;
    public static int viewCenterY;
    public static int mapCols;
    public static int mapRows;
    public static int phase;
    public static int tick;
    public static int bobTimer;
    public static int exitCode;
    public static int playerFacing;
    public static short[][] mobData;
    public static short[][] triggerData;
    public static short[][] tileData;
    public static short[][] pathData;
    public static short[][] actorData;
    public static short[][] limits;
    public static short[][] switchData;
    public static RectShape spriteBounds;
    public static RectShape actorBounds;
    public Camera camera;
    public Entity[] tileSet;
    public Sprite[] triggerSprites;
    public Sprite[] pathSprites;
    public Sprite[] actorSprites;
    public Image hintImage;

    // Steps a path entity three pixels in its direction; once its limit is reached, advanceEnemy takes over.
    public void moveOnPath(int pathIndex) {
        switch (pathData[pathIndex][3]) {
            case 0:
                if (pathData[pathIndex][1] <= limits[pathData[pathIndex][8]][pathData[pathIndex][14]]) {
                    this.advanceEnemy(pathIndex);
                } else {
                    short[] row = pathData[pathIndex];
                    row[1] -= 3;
                    // Sprites are placed in screen space, which is the world position minus the
                    // camera. Every branch must redo this after stepping, or the sprite lags one
                    // frame behind its data.
                    this.pathSprites[pathIndex].setX(pathData[pathIndex][0] - this.camera.getX());
                    this.pathSprites[pathIndex].setY(pathData[pathIndex][1] - this.camera.getY());
                }
                break;
            case 1:
                if (pathData[pathIndex][1] >= limits[pathData[pathIndex][8]][pathData[pathIndex][14]]) {
                    this.advanceEnemy(pathIndex);
                } else {
                    short[] row = pathData[pathIndex];
                    row[1] += 3;
                    this.pathSprites[pathIndex].setX(pathData[pathIndex][0] - this.camera.getX());
                    this.pathSprites[pathIndex].setY(pathData[pathIndex][1] - this.camera.getY());
                }
                break;
            case 2:
                if (pathData[pathIndex][0] <= limits[pathData[pathIndex][8]][pathData[pathIndex][13]]) {
                    this.advanceEnemy(pathIndex);
                } else {
                    short[] row = pathData[pathIndex];
                    row[0] -= 3;
                    this.pathSprites[pathIndex].setX(pathData[pathIndex][0] - this.camera.getX());
                    this.pathSprites[pathIndex].setY(pathData[pathIndex][1] - this.camera.getY());
                }
                break;
            case 3:
                if (pathData[pathIndex][0] >= limits[pathData[pathIndex][8]][pathData[pathIndex][13]]) {
                    this.advanceEnemy(pathIndex);
                } else {
                    short[] row = pathData[pathIndex];
                    row[0] += 3;
                    this.pathSprites[pathIndex].setX(pathData[pathIndex][0] - this.camera.getX());
                    this.pathSprites[pathIndex].setY(pathData[pathIndex][1] - this.camera.getY());
                }
        }
    }

    public void updateTriggers(Graphics graphics) {
        for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
            // The world-to-screen offset is narrowed to short. This holds only while triggers stay
            // within the short range of the camera.
            this.triggerSprites[triggerIndex].screenX = (short) (triggerData[triggerIndex][2] - this.camera.getX());
            this.triggerSprites[triggerIndex].screenY = (short) (triggerData[triggerIndex][3] - this.camera.getY());
            int width = this.triggerSprites[triggerIndex].getWidth(0);
            int height = this.triggerSprites[triggerIndex].getHeight(0);
            // Column 4 is the trigger's state. 0 can still be activated and 1 has fired, so only
            // state 0 reacts to the action key and each trigger fires at most once. Any other
            // state does no hit test but is still painted below.
            switch (triggerData[triggerIndex][4]) {
                case 0:
                    // Not yet used: any probe point inside the trigger plus an action key activates it
                    if (pointInRect(probe1X - this.camera.getX(), probe1Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width, height)
                            || pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width, height)
                            || pointInRect(probe3X - this.camera.getX(), probe3Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width,
                            height)) {
                        hitFlag = true;
                        // Standing in the trigger is not enough; a menu or key-21 press in the
                        // same frame is required. The state is set to 1 before the effects, so a
                        // held key cannot fire it again next frame.
                        if (isMenuHeld() || isKey21Held()) {
                            this.refreshCursor();
                            triggerData[triggerIndex][4] = 1;
                            this.triggerSprites[triggerIndex].setSequence(1);
                            // Column 0 is the trigger kind and column 1 its link id. Kind 1 and
                            // unknown kinds only change the trigger's own state and sequence.
                            switch (triggerData[triggerIndex][0]) {
                                case 0:
                                    for (int actorIndex = 0; actorIndex < actorData.length; ++actorIndex) {
                                        // Every actor whose column 4 matches the link is reset to
                                        // state 0. Its closing sequence is 2 for the 0/2/4 group
                                        // and 3 for the 1/3/5 group. setSequence runs only on a
                                        // change, so an animation already playing is not
                                        // restarted.
                                        if (triggerData[triggerIndex][1] == actorData[actorIndex][4]) {
                                            actorData[actorIndex][3] = 0;
                                            switch (actorData[actorIndex][0]) {
                                                case 0:
                                                case 2:
                                                case 4:
                                                    if (this.actorSprites[actorIndex].getSequence() != 2) {
                                                        this.actorSprites[actorIndex].setSequence(2);
                                                    }
                                                    break;
                                                case 1:
                                                case 3:
                                                case 5:
                                                    if (this.actorSprites[actorIndex].getSequence() != 3) {
                                                        this.actorSprites[actorIndex].setSequence(3);
                                                    }
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int mobIndex = 0; mobIndex < mobData.length; ++mobIndex) {
                                        // Value 9 in mob column 5 is the same mark the phase-4
                                        // check below looks for to keep this trigger on sequence
                                        // 1.
                                        if (triggerData[triggerIndex][1] == mobData[mobIndex][11]) {
                                            this.triggerSprites[triggerIndex].setSequence(1);
                                            mobData[mobIndex][5] = 9;
                                        }
                                    }
                                    break;
                                case 3:
                                    for (int switchIndex = 0; switchIndex < switchData.length; ++switchIndex) {
                                        if (triggerData[triggerIndex][1] == switchData[switchIndex][13]) {
                                            // Clears column 3 of every switch whose column 13
                                            // matches the link. Switches with other ids stay as
                                            // they were.
                                            switchData[switchIndex][3] = 0;
                                        }
                                    }
                                    break;
                                case 4:
                                    // This scans all triggers of kind 4, not only the one just
                                    // fired. Every mob linked to any kind-4 trigger has its pair
                                    // swapped, so one activation flips them all at once.
                                    for (int otherTrigger = 0; otherTrigger < triggerData.length; ++otherTrigger) {
                                        if (triggerData[otherTrigger][0] == 4) {
                                            for (int mobIndex = 0; mobIndex < mobData.length; ++mobIndex) {
                                                if (triggerData[otherTrigger][1] == mobData[mobIndex][11]) {
                                                    // Swap the mob's two range values
                                                    short swap = mobData[mobIndex][8];
                                                    mobData[mobIndex][8] = mobData[mobIndex][9];
                                                    mobData[mobIndex][9] = swap;
                                                    // Mob kind 2 shifts along y (column 1) and kind 3
                                                    // along x (column 2). Other kinds only get their
                                                    // values swapped. Column 10 is reset to 0 whenever a
                                                    // shift happens.
                                                    switch (mobData[mobIndex][0]) {
                                                        case 2:
                                                            // After the swap, a zero in column 8 with a positive
                                                            // column 9 moves the mob back by column 9. For
                                                            // example, 0 and 20 subtract 20 from y and set state
                                                            // 6. The mirror case adds column 8 and sets state 5.
                                                            // When both are positive, only the state changes.
                                                            // When both are zero, nothing here changes.
                                                            if (mobData[mobIndex][8] == 0 && mobData[mobIndex][9] > 0) {
                                                                mobData[mobIndex][5] = 6;
                                                                short[] row = mobData[mobIndex];
                                                                row[1] -= mobData[mobIndex][9];
                                                                mobData[mobIndex][10] = 0;
                                                            }

                                                            if (mobData[mobIndex][9] == 0 && mobData[mobIndex][8] > 0) {
                                                                mobData[mobIndex][5] = 5;
                                                                short[] row = mobData[mobIndex];
                                                                row[1] += mobData[mobIndex][8];
                                                                mobData[mobIndex][10] = 0;
                                                            }

                                                            if (mobData[mobIndex][8] > 0 && mobData[mobIndex][9] > 0) {
                                                                mobData[mobIndex][5] = 6;
                                                            }
                                                            break;
                                                        case 3:
                                                            // Mirrors the kind-2 case along x, using states 4
                                                            // and 3.
                                                            if (mobData[mobIndex][8] == 0 && mobData[mobIndex][9] > 0) {
                                                                mobData[mobIndex][5] = 4;
                                                                short[] row = mobData[mobIndex];
                                                                row[2] -= mobData[mobIndex][9];
                                                                mobData[mobIndex][10] = 0;
                                                            }

                                                            if (mobData[mobIndex][9] == 0 && mobData[mobIndex][8] > 0) {
                                                                mobData[mobIndex][5] = 3;
                                                                short[] row = mobData[mobIndex];
                                                                row[2] += mobData[mobIndex][8];
                                                                mobData[mobIndex][10] = 0;
                                                            }

                                                            if (mobData[mobIndex][8] > 0 && mobData[mobIndex][9] > 0) {
                                                                mobData[mobIndex][5] = 4;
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
                    // Triggers that have fired still report overlap through hitFlag but have no
                    // further effect.
                    if (pointInRect(probe1X - this.camera.getX(), probe1Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width, height)
                            || pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width, height)
                            || pointInRect(probe3X - this.camera.getX(), probe3Y - this.camera.getY(), triggerData[triggerIndex][2] - this.camera.getX(), triggerData[triggerIndex][3] - this.camera.getY(), width,
                            height)) {
                        hitFlag = true;
                    }
            }

            // In phase 4, a trigger whose linked mob carries mark 9 is held on sequence 1 every
            // frame. This re-asserts it even if the sprite's sequence was changed elsewhere.
            if (mobData != null && phase == 4) {
                for (int mobIndex = 0; mobIndex < mobData.length; ++mobIndex) {
                    if (triggerData[triggerIndex][1] == mobData[mobIndex][11] && mobData[mobIndex][5] == 9) {
                        this.triggerSprites[triggerIndex].setSequence(1);
                    }
                }
            }

            // Painting happens before animate, so the frame drawn is the one current at the start
            // of the tick.
            this.triggerSprites[triggerIndex].paint(graphics);
            this.triggerSprites[triggerIndex].animate(tick);
        }
    }

    public void updateActors(Graphics graphics) {
        for (int actorIndex = 0; actorIndex < actorData.length; ++actorIndex) {
            // Actors in states above 1 are always updated, the rest only near the view
            if (actorData[actorIndex][3] > 1 || distance(actorData[actorIndex][1], actorData[actorIndex][2], this.camera.getX() + 120, this.camera.getY() + 160) <= 320) {
                this.actorSprites[actorIndex].setX(actorData[actorIndex][1] - this.camera.getX());
                this.actorSprites[actorIndex].setY(actorData[actorIndex][2] - this.camera.getY());
                // The result of animate is kept for state 1, which counts a hit only on a tick
                // where the sprite actually advanced.
                boolean animated = this.actorSprites[actorIndex].animate(tick);
                this.actorSprites[actorIndex].paint(graphics);
                // Column 3 is the actor state. States 0, 1, 2, 4 and 7 are handled, and any other
                // state is only drawn.
                switch (actorData[actorIndex][3]) {
                    case 0:
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        boolean blockedByPath = false;
                        if (pathData != null) {
                            scanPaths:
                            for (int pathIndex = 0; pathIndex < pathData.length; ++pathIndex) {
                                // Only paths whose column 16 is 0 or 1 take part. Column 17 is set
                                // to 1 on a path that overlaps, and state 1 clears it again.
                                switch (pathData[pathIndex][16]) {
                                    case 0:
                                    case 1:
                                        this.pathSprites[pathIndex].getBounds(spriteBounds);
                                        switch (actorData[actorIndex][0]) {
                                            case 0:
                                                // Actor kind 0 tests only against paths moving
                                                // horizontally (directions 2 and 3). Every branch
                                                // ends in continue, so control never falls into the
                                                // kind-1 case.
                                                switch (pathData[pathIndex][3]) {
                                                    case 2:
                                                    case 3:
                                                        if (spriteBounds.intersects(actorBounds)) {
                                                            pathData[pathIndex][17] = 1;
                                                            blockedByPath = true;
                                                        }
                                                    default:
                                                        continue scanPaths;
                                                }
                                            case 1:
                                                // Kind 1 decides by the player's facing instead of
                                                // the path's direction. Other actor kinds never
                                                // block on paths.
                                                switch (playerFacing) {
                                                    case 2:
                                                    case 3:
                                                        if (spriteBounds.intersects(actorBounds)) {
                                                            pathData[pathIndex][17] = 1;
                                                            blockedByPath = true;
                                                        }
                                                }
                                        }
                                }
                            }
                        }

                        // Bounds are fetched again because the trimming below changes actorBounds
                        // in place.
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        boolean playerHit = false;
                        switch (actorData[actorIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                // Group 0/2/4 is hit only by a player facing 2 or 3, and group
                                // 1/3/5 only by facing 0 or 1. The other facings collapse the
                                // rectangle to zero size so no test can match it.
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > actorData[actorIndex][1]) {
                                            // The box is trimmed by one and a half tiles on the
                                            // side the player is on. With tileW 16, the cut is 24
                                            // pixels.
                                            actorBounds.width -= tileW * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < actorData[actorIndex][1]) {
                                            actorBounds.x += tileW * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            playerHit = true;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > actorData[actorIndex][2]) {
                                            actorBounds.height -= tileH * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < actorData[actorIndex][2]) {
                                            actorBounds.y += tileH * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            playerHit = true;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                }
                        }

                        // Idle chain for group 0/2/4: sequence 2 at frame 8 goes to 4, and 4 at
                        // frame 0 goes to 9. The 4-to-9 test comes first, so a sequence switched
                        // to 4 in this call is not also moved on in the same call.
                        if (!playerHit && !blockedByPath) {
                            switch (actorData[actorIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    if (this.actorSprites[actorIndex].getSequence() == 4 && this.actorSprites[actorIndex].getFrame() == 0) {
                                        this.actorSprites[actorIndex].setSequence(9);
                                    }

                                    if (this.actorSprites[actorIndex].getSequence() == 2 && this.actorSprites[actorIndex].getFrame() == 8) {
                                        this.actorSprites[actorIndex].setSequence(4);
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    // For group 1/3/5, the chain runs 3 at frame 17 to 5, and 5 at
                                    // frame 9 to 7.
                                    if (this.actorSprites[actorIndex].getSequence() == 5 && this.actorSprites[actorIndex].getFrame() == 9) {
                                        this.actorSprites[actorIndex].setSequence(7);
                                    }

                                    if (this.actorSprites[actorIndex].getSequence() == 3 && this.actorSprites[actorIndex].getFrame() == 17) {
                                        this.actorSprites[actorIndex].setSequence(5);
                                    }
                            }
                        } else {
                            // While the player or a path blocks the actor, it replays sequence 2
                            // or 3. Reaching the final frame (8 or 17) puts the actor into state
                            // 1.
                            switch (actorData[actorIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    if (this.actorSprites[actorIndex].getSequence() != 2) {
                                        this.actorSprites[actorIndex].setSequence(2);
                                    } else if (this.actorSprites[actorIndex].getSequence() == 2 && this.actorSprites[actorIndex].getFrame() == 8) {
                                        actorData[actorIndex][3] = 1;
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    if (this.actorSprites[actorIndex].getSequence() != 3) {
                                        this.actorSprites[actorIndex].setSequence(3);
                                    } else if (this.actorSprites[actorIndex].getSequence() == 3 && this.actorSprites[actorIndex].getFrame() == 17) {
                                        actorData[actorIndex][3] = 1;
                                    }
                            }
                        }
                        break;
                    case 1:
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        boolean pathOverlap = false;
                        if (pathData != null) {
                            scanPaths:
                            for (int pathIndex = 0; pathIndex < pathData.length; ++pathIndex) {
                                switch (pathData[pathIndex][16]) {
                                    case 0:
                                    case 1:
                                        switch (actorData[actorIndex][0]) {
                                            case 0:
                                            case 2:
                                            case 4:
                                                // Paths are released (column 17 set to 0) only when
                                                // the actor sits on the last frame of its closing
                                                // sequence. This happens on every eligible path, not
                                                // only overlapping ones.
                                                if (this.actorSprites[actorIndex].getSequence() == 2 && this.actorSprites[actorIndex].getFrame() == 8) {
                                                    pathData[pathIndex][17] = 0;
                                                }
                                                break;
                                            case 1:
                                            case 3:
                                            case 5:
                                                if (this.actorSprites[actorIndex].getSequence() == 3 && this.actorSprites[actorIndex].getFrame() == 17) {
                                                    pathData[pathIndex][17] = 0;
                                                }
                                        }

                                        this.pathSprites[pathIndex].getBounds(spriteBounds);
                                        if (spriteBounds.intersects(actorBounds)) {
                                            pathOverlap = true;
                                        }
                                        continue scanPaths;
                                    default:
                                        continue scanPaths;
                                }
                            }
                        }

                        boolean playerInside = false;
                        // Being inside counts as a hit only on a tick where the closing sequence
                        // advanced.
                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                            switch (actorData[actorIndex][0]) {
                                case 0:
                                case 2:
                                case 4:
                                    if (animated && this.actorSprites[actorIndex].getSequence() == 2) {
                                        hitFlag = true;
                                    }
                                    break;
                                case 1:
                                case 3:
                                case 5:
                                    if (animated && this.actorSprites[actorIndex].getSequence() == 3) {
                                        hitFlag = true;
                                    }
                            }

                            playerInside = true;
                        }

                        // The actor returns to state 0 only once no path and no player point
                        // overlaps it.
                        if (!pathOverlap && !playerInside) {
                            actorData[actorIndex][3] = 0;
                        }
                        break;
                    case 2:
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        switch (actorData[actorIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > actorData[actorIndex][1]) {
                                            actorBounds.width -= tileW * 3 / 2;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < actorData[actorIndex][1]) {
                                            actorBounds.x += tileW * 3 / 2;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > actorData[actorIndex][2]) {
                                            actorBounds.height -= tileH * 3 / 2;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < actorData[actorIndex][2]) {
                                            actorBounds.y += tileH * 3 / 2;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                }
                        }

                        // Skipped if something earlier this pass already set hitFlag. Any of the
                        // three probe points can trigger it.
                        if (!hitFlag
                                && (pointInRect(probe1X - this.camera.getX(), probe1Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)
                                || pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)
                                || pointInRect(probe3X - this.camera.getX(), probe3Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height))) {
                            hitFlag = true;

                            // Scroll toward the linked trigger and show the hint once the camera is there
                            for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
                                if (actorData[actorIndex][4] == triggerData[triggerIndex][1]) {
                                    // Scroll one tile per frame in each axis toward the linked
                                    // trigger. An axis already equal to the target keeps its
                                    // previous scroll value.
                                    if (focusX > triggerData[triggerIndex][2]) {
                                        scrollDx = -tileW;
                                    }

                                    if (focusX < triggerData[triggerIndex][2]) {
                                        scrollDx = tileW;
                                    }

                                    if (focusY > triggerData[triggerIndex][3]) {
                                        scrollDy = -tileH;
                                    }

                                    if (focusY < triggerData[triggerIndex][3]) {
                                        scrollDy = tileH;
                                    }

                                    // The camera target is the trigger x minus 120, clamped
                                    // between 0 and map width minus 240. For example, with tileW
                                    // 16 and 40 columns the upper bound is 400. A trigger at x 500
                                    // gives 380, and scrolling stops once the camera is within one
                                    // tile of it, from 364 to 396. The vertical clamp uses 160 and
                                    // 288 in the same way.
                                    int minX = Math.min(tileW * mapCols - 240, Math.max(0, triggerData[triggerIndex][2] - 120));
                                    if (this.camera.getX() >= minX - tileW && this.camera.getX() <= minX + tileW) {
                                        scrollDx = 0;
                                    }

                                    int minY = Math.min(tileH * mapRows - 288, Math.max(0, triggerData[triggerIndex][3] - 160));
                                    if (this.camera.getY() >= minY - tileH && this.camera.getY() <= minY + tileH) {
                                        scrollDy = 0;
                                    }

                                    // The hint is marked visible while scrolling and is drawn only
                                    // once both axes have stopped.
                                    hintVisible = 1;
                                    if (scrollDx == 0 && scrollDy == 0) {
                                        // The hint sits above the trigger and rises by half a tile
                                        // on alternate 10-tick spans of bobTimer. Anchor 20 is
                                        // Graphics.TOP | Graphics.LEFT.
                                        graphics.drawImage(this.hintImage, triggerData[triggerIndex][2] - this.camera.getX(),
                                                triggerData[triggerIndex][3] - this.camera.getY() - this.hintImage.getHeight() - bobTimer / 10 % 2 * (tileH / 2), 20);
                                        if (isMenuHeld() || isKey21Held()) {
                                            // Confirming moves the actor to state 4, which scrolls
                                            // back.
                                            actorData[actorIndex][3] = 4;
                                            this.refreshCursor();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        switch (actorData[actorIndex][0]) {
                            case 0:
                            case 2:
                            case 4:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > actorData[actorIndex][1]) {
                                            actorBounds.width -= tileW * 3 / 2;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < actorData[actorIndex][1]) {
                                            actorBounds.x += tileW * 3 / 2;
                                        }
                                }
                                break;
                            case 1:
                            case 3:
                            case 5:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > actorData[actorIndex][2]) {
                                            actorBounds.height -= tileH * 3 / 2;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < actorData[actorIndex][2]) {
                                            actorBounds.y += tileH * 3 / 2;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                }
                        }

                        if (!hitFlag
                                && (pointInRect(probe1X - this.camera.getX(), probe1Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)
                                || pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)
                                || pointInRect(probe3X - this.camera.getX(), probe3Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height))) {
                            hitFlag = true;

                            // Scroll back toward the focus point
                            for (int triggerIndex = 0; triggerIndex < triggerData.length; ++triggerIndex) {
                                if (actorData[actorIndex][4] == triggerData[triggerIndex][1]) {
                                    // The signs are the reverse of state 2, so the camera heads
                                    // back toward the focus point. The stop test clamps around
                                    // focusX and focusY, not the trigger.
                                    if (focusX > triggerData[triggerIndex][2]) {
                                        scrollDx = tileW;
                                    }

                                    if (focusX < triggerData[triggerIndex][2]) {
                                        scrollDx = -tileW;
                                    }

                                    if (focusY > triggerData[triggerIndex][3]) {
                                        scrollDy = tileH;
                                    }

                                    if (focusY < triggerData[triggerIndex][3]) {
                                        scrollDy = -tileH;
                                    }

                                    int minX = Math.min(tileW * mapCols - 240, Math.max(0, focusX - 120));
                                    if (this.camera.getX() >= minX - tileW && this.camera.getX() <= minX + tileW) {
                                        scrollDx = 0;
                                    }

                                    int minY = Math.min(tileH * mapRows - 288, Math.max(0, focusY - 160));
                                    if (this.camera.getY() >= minY - tileH && this.camera.getY() <= minY + tileH) {
                                        scrollDy = 0;
                                    }

                                    hintVisible = 1;
                                    // hintVisible clears once the camera has arrived, but the
                                    // actor stays in state 4.
                                    if (scrollDx == 0 && scrollDy == 0) {
                                        hintVisible = 0;
                                    }
                                }
                            }
                        }
                        break;
                    case 7:
                        this.actorSprites[actorIndex].getBounds(actorBounds);
                        boolean exitHit = false;
                        // Only actor kinds 6 and 7 react in state 7, using the same facing and
                        // trim rules as the other groups.
                        switch (actorData[actorIndex][0]) {
                            case 6:
                                switch (playerFacing) {
                                    case 0:
                                    case 1:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                        break;
                                    case 2:
                                        if (probe2X > actorData[actorIndex][1]) {
                                            actorBounds.width -= tileW * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 3:
                                        if (probe2X < actorData[actorIndex][1]) {
                                            actorBounds.x += tileW * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            exitHit = true;
                                        }
                                }
                                break;
                            case 7:
                                switch (playerFacing) {
                                    case 0:
                                        if (probe2Y > actorData[actorIndex][2]) {
                                            actorBounds.height -= tileH * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 1:
                                        if (probe2Y < actorData[actorIndex][2]) {
                                            actorBounds.y += tileH * 3 / 2;
                                        }

                                        if (pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), actorBounds.x, actorBounds.y, actorBounds.width, actorBounds.height)) {
                                            hitFlag = true;
                                            exitHit = true;
                                        }
                                        break;
                                    case 2:
                                    case 3:
                                        actorBounds.width = 0;
                                        actorBounds.height = 0;
                                }
                        }

                        if (exitHit) {
                            // Sets the exit code and returns at once, so later actors are neither
                            // updated nor painted this frame.
                            exitCode = 16;
                            return;
                        }
                }
            }
        }
    }

    public void drawTiles(Graphics graphics) {
        int tileIndex;
        for (tileIndex = 0; tileIndex < tileData.length; ++tileIndex) {
            // Tiles are drawn only within 320 pixels of the camera-based view centre. Column 0
            // indexes tileSet, and columns 1 and 2 hold the world position.
            if (distance(tileData[tileIndex][1], tileData[tileIndex][2], this.camera.getX() + 120, this.camera.getY() + 160) <= 320) {
                this.tileSet[tileData[tileIndex][0]].drawAt(graphics, tileData[tileIndex][1] - this.camera.getX(), tileData[tileIndex][2] - this.camera.getY(), 0);
            }
        }

        for (tileIndex = 0; tileIndex < tileData.length; ++tileIndex) {
            // The overlap scan uses viewCenterX and viewCenterY with a wider 480 radius. Columns 3
            // and 4 give the tile size, and the scan stops at the first tile touched by any probe.
            if (distance(tileData[tileIndex][1], tileData[tileIndex][2], viewCenterX, viewCenterY) <= 480
                    && (pointInRect(probe1X - this.camera.getX(), probe1Y - this.camera.getY(), tileData[tileIndex][1] - this.camera.getX(), tileData[tileIndex][2] - this.camera.getY(), tileData[tileIndex][3],
                    tileData[tileIndex][4])
                    || pointInRect(probe2X - this.camera.getX(), probe2Y - this.camera.getY(), tileData[tileIndex][1] - this.camera.getX(), tileData[tileIndex][2] - this.camera.getY(), tileData[tileIndex][3],
                    tileData[tileIndex][4])
                    || pointInRect(probe3X - this.camera.getX(), probe3Y - this.camera.getY(), tileData[tileIndex][1] - this.camera.getX(), tileData[tileIndex][2] - this.camera.getY(), tileData[tileIndex][3],
                    tileData[tileIndex][4]))) {
                hitFlag = true;
                break;
            }
        }
    }
}
