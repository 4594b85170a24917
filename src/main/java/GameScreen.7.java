import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameScreen: menu input handling, screen-state setup and text drawing.
 */
public class GameScreen extends BaseScreen implements SineTable {
    private SoundPlayer sound;
    private Font font;
    private Font buttonSprite;
    private Font cursorSprite;
    private WrappedText listRenderer;
    private IndexMapper indexMapper;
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
    public static int[] optionCodes;
    public static Image levelImage1;
    public static Image levelImage2;
    public static Image bonusImageA;
    public static Image bonusImageB;
    public static Image endImage;
    public static Image gameOverImage;
    public static int itemCount;
    public static String[] labels = {"AAAA", "AAAA", "AAAA"};
    public static int[] rankScores = new int[3];
    public static int elapsedSeconds;
    public Sprite mainSprite;
    public SpriteSheet scene;
    public CollisionBox[] elements;
    public int sceneHeight = 432;
    public int[] slots;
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
    public static String playerName = "ANON";
    public static StringBuffer nameBuffer = new StringBuffer("ANON");
    public static int cursorPos;
    public static char currentChar = 'A';
    public static int cCount;
    public static int eCount;
    public static int crystalCount;
    public static int jCount;
    public static int cHeight;
    public static int lCount;
    public static int mapIndexC;
    public static int chainCount;
    public static int phaseC;
    public static int boxCount;
    public static int coinCount;
    public static DigitGameScreen dialog;
    public static DialogB dialog2;
    public static int bonusLevel;
    public static int playerX;
    public static int playerY;
    public static int checkpointC;
    public static RectShape flags;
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
    public static int eaCount;

    /**
     * Reads every key once at the top so all branches of one frame see the same key state. Each
     * state below acts on at most one of up/down/select/back per frame, in that order of priority.
     */
    public void handleInput() {
        boolean selectHeld = isSelectHeld();
        boolean backHeld = isBackHeld();
        boolean upHeld = isUpHeld();
        boolean downHeld = isDownHeld();
        boolean leftHeld = isLeftHeld();
        boolean rightHeld = isRightHeld();
        isMenuHeld();
        isKey4Held();
        switch (sceneState) {
            case 2: {
                if (selectHeld) {
                    paused = true;
                    sceneTimer = 0;
                    exitCode = 3;
                    sceneState = 13;
                    enterState();
                } else if (backHeld) {
                    paused = false;
                    sceneTimer = 0;
                    exitCode = 3;
                    sceneState = 13;
                    enterState();
                }
                break;
            }
            case 3: {
                if (selectHeld && cutsceneStep == 1) {
                    cutsceneStep = 2;
                    this.outroSprite.setState(2);
                }
                break;
            }
            case 4: {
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
                        this.mainSprite.setState(2);
                    }
                    // Adding 14 turns the cursor into the entry's text id, so cases 14..19 match
                    // firstIndex..lastIndex set for state 4.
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
                    // With a single item, up/down leave the cursor where it is.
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
                    // The score is cleared before either start option is taken.
                    score = 0;
                    // The offset 31 matches firstIndex 31 for state 5.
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
                // The meter advances only once the screen is marked confirmed. enterState clears
                // that flag on every entry.
                if (confirmed) {
                    updateMeter();
                }
                if (backHeld) {
                    flagA = false;
                    confirmed = false;
                    menuCursor = 0;
                    // The scroll position is cleared on leaving, so the text opens at the top on
                    // the next visit.
                    bonusCount = 0;
                    bonusTotal = 0;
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
                    // The offset 29 matches the entry ids 29..30 of state 8.
                    switch (cursor + 29) {
                        case 29: {
                            paused = !paused;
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
                    // The offset 55 matches the entry ids 55..57 of state 12.
                    switch (cursor + 55) {
                        case 55: {
                            sceneState = 14;
                            enterState();
                            break;
                        }
                        case 56: {
                            paused = !paused;
                            break;
                        }
                        case 57: {
                            // Resources are released before the exit state with code 4 is entered.
                            releaseResources();
                            exitCode = 4;
                            sceneState = 13;
                            enterState();
                            break;
                        }
                        default:
                            break;
                    }
                    refreshCursor();
                }
                break;
            }
            case 14: {
                // An active dialog takes the frame over the game update. dialog is checked before
                // dialog2, and the game updates only when both are null.
                if (dialog != null) {
                    if (this.isActive()) {
                        dialog.update();
                    }
                } else if (dialog2 != null) {
                    dialog2.update();
                } else {
                    updateGame();
                }
                // Back is checked after the update, so this frame's update still runs before
                // returning to state 12.
                if (backHeld) {
                    sceneState = 12;
                    enterState();
                }
                break;
            }
            case 15: {
                // Name entry: up/down cycle the letter under the cursor, left/right move the cursor
                if (upHeld) {
                    // Up cycles space -> A -> ... -> Z -> space.
                    if (currentChar == ' ') {
                        currentChar = 'A';
                    } else if (currentChar < 'Z') {
                        currentChar++;
                    } else {
                        currentChar = ' ';
                    }
                    // setCharAt needs cursorPos inside the buffer. The buffer starts as four
                    // characters and cursorPos stays in 0..3.
                    nameBuffer.setCharAt(cursorPos, currentChar);
                    playerName = nameBuffer.toString();
                    refreshCursor();
                }
                if (downHeld) {
                    // Down runs the same cycle in reverse: space -> Z -> ... -> A -> space.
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
                    // The current letter is reloaded from the buffer, so up/down continue from the
                    // character now under the cursor.
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                // The limit of 3 keeps the cursor on the last of the four name characters.
                if (rightHeld && cursorPos < 3) {
                    cursorPos++;
                    currentChar = nameBuffer.charAt(cursorPos);
                }
                if (selectHeld) {
                    // The name is copied out of the buffer before insertScore.
                    playerName = nameBuffer.toString();
                    insertScore();
                    sceneState = 7;
                    enterState();
                }
                break;
            }
            case 16: {
                if (selectHeld) {
                    sound.stop(6);
                    if (stage == 8) {
                        sceneState = 27;
                        enterState();
                    } else if (stage < 8) {
                        // Stages 2 and 5 do not advance directly. They open stage select on page 1
                        // or 2 (counterB/counterC) with the cursor at its first entry. The break
                        // leaves case 16.
                        if (stage == 2) {
                            counterB = 1;
                            counterC = 1;
                            cursor = 0;
                            sceneState = 22;
                            enterState();
                            break;
                        }
                        if (stage == 5) {
                            counterB = 2;
                            counterC = 2;
                            cursor = 0;
                            sceneState = 22;
                            enterState();
                            break;
                        }
                        // Advance to the next stage and start it
                        if (stage < 8) {
                            stage++;
                        }
                        // Stages 6 and above run with bonusLevel 4, and lower stages with 0. This
                        // matches how stage select sets it for pages 0-1 and page 2.
                        if (stage >= 6) {
                            bonusLevel = 4;
                        } else {
                            bonusLevel = 0;
                        }
                        exitCode = 14;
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
                    // The rank table is reset to three placeholder names with zero scores before
                    // transferRecords(1).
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
                    updateMeter();
                }
                if (selectHeld && hasNext) {
                    sound.stop(7);
                    // The image is dropped on either exit so it can be collected once the screen
                    // is left.
                    gameOverImage = null;
                    if (stage >= 6) {
                        bonusLevel = 4;
                    }
                    exitCode = 14;
                    sceneState = 13;
                    enterState();
                    // nextState is set after enterState returns, so enterState cannot observe it.
                    nextState = 78;
                } else if (backHeld) {
                    sound.stop(7);
                    gameOverImage = null;
                    sceneState = 4;
                    enterState();
                }
                break;
            }
            case 21: {
                if (hasNext) {
                    updateMeter();
                }
                if (selectHeld && hasNext) {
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
                    if (counterC > 0) {
                        counterC--;
                    }
                    // The page size is listTop-listStart+1, which is 3 with the 60..62 set in
                    // enterState. counterB follows counterC only while counterC is below the last
                    // page index.
                    if (counterC < (itemCount - 1) / (listTop - listStart + 1)) {
                        counterB = counterC;
                    }
                    cursor = 0;
                } else if (rightHeld) {
                    // counterB may advance only up to the last page that holds entries, and never
                    // past page 2. counterC goes up to 2 either way, so the two can differ.
                    if (counterB < (itemCount - 1) / (listTop - listStart + 1) && counterB < 2) {
                        counterB++;
                    }
                    if (counterC < 2) {
                        counterC++;
                    }
                    cursor = 0;
                }
                // The visible id range must follow counterB every frame, because left/right may
                // have just changed the page.
                switch (counterB) {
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
                        // Up from the top wraps to the last entry of the current page. On the
                        // final page that is (itemCount-1)%pageSize. With itemCount 7 and pages of
                        // 3, page 2 is last and 6%3 = 0, so the cursor wraps to 0.
                        cursor = counterB == (itemCount - 1) / (lastIndex - firstIndex + 1) ? (itemCount - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex;
                    }
                } else if (downHeld) {
                    // Down uses the same bound as up, so the cursor never reaches an empty slot on
                    // a short final page.
                    if (cursor < (counterB == (itemCount - 1) / (lastIndex - firstIndex + 1) ? (itemCount - 1) % (lastIndex - firstIndex + 1) : lastIndex - firstIndex)) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld && counterC == counterB) {
                    bonusLevel = 0;
                    switch (counterB) {
                        case 0: {
                            // optionCodes is read at cursor plus page*3, matching three entries
                            // per page. The code found there picks the stage.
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
                    // The stage is chosen first, then state 13 is entered with exit code 14, the
                    // same exit used for starting a stage elsewhere.
                    exitCode = 14;
                    sceneState = 13;
                    enterState();
                    // The page and cursor are cleared after entering the new state, so the next
                    // visit to stage select opens on page 0.
                    counterB = 0;
                    cursor = 0;
                    counterC = 0;
                } else if (backHeld) {
                    sceneState = 4;
                    enterState();
                    counterB = 0;
                    cursor = 0;
                    counterC = 0;
                }
                break;
            }
            case 23: {
                if (upHeld) {
                    if (cursor > 0) {
                        cursor--;
                    } else {
                        // Here the cursor ranges over page indices, from 0 up to
                        // (itemCount-1)/pageSize.
                        cursor = (itemCount - 1) / (lastIndex - firstIndex + 1);
                    }
                } else if (downHeld) {
                    if (cursor < (itemCount - 1) / (lastIndex - firstIndex + 1)) {
                        cursor++;
                    } else {
                        cursor = 0;
                    }
                } else if (selectHeld && confirmed) {
                    counterB = cursor + 0;
                    // Page 0, 1 or 2 opens state 24, 25 or 26. counterB records the page.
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
                    updateMeter();
                }
                if (selectHeld && hasNext) {
                    if (counterA == 0) {
                        levelImage1 = null;
                        bonusLevel = 0;
                        stage = 0;
                        exitCode = 14;
                        sceneState = 13;
                        enterState();
                    } else if (counterA == 0) {
                        levelImage1 = null;
                        counterB = 0;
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
                    updateMeter();
                }
                if (selectHeld && hasNext) {
                    if (counterA == 0) {
                        bonusImageA = null;
                        bonusLevel = 0;
                        stage = 3;
                        exitCode = 14;
                        sceneState = 13;
                        enterState();
                    } else if (counterA == 0) {
                        bonusImageA = null;
                        counterB = 1;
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
                    updateMeter();
                }
                if (selectHeld && hasNext) {
                    if (counterA == 0) {
                        bonusImageB = null;
                        bonusLevel = 4;
                        stage = 6;
                        exitCode = 14;
                        sceneState = 13;
                        enterState();
                    } else if (counterA == 0) {
                        bonusImageB = null;
                        counterB = 2;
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
                    updateMeter();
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
        // Every entry first clears the shared list, title and scroll fields to -1 or 0, then sets
        // only what the new state uses. Callers must assign sceneState before calling this.
        iconLeft = -1;
        hintIndex = -1;
        titleIndex = -1;
        messageStyle = -1;
        hoverIndex = -1;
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
        bonusCount = 0;
        bonusTotal = 0;
        resetMenu();
        switch (sceneState) {
            case 2: {
                iconLeft = 12;
                hintIndex = 13;
                titleIndex = 0;
                messageStyle = 160;
                break;
            }
            case 3: {
                iconLeft = 6;
                hintIndex = -1;
                selectOption(0);
                break;
            }
            case 4: {
                this.mainSprite.setState(0);
                iconLeft = 3;
                hintIndex = -1;
                firstIndex = 14;
                lastIndex = 19;
                itemHeight = 30;
                // Centres the list around y=160. For entries 14..19 at 30 px: (5/2+1)*30 = 90, so
                // listY = 160-90+15 = 85.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight + itemHeight / 2;
                cursor = 0;
                selectOption(0);
                break;
            }
            case 5: {
                this.mainSprite.setState(0);
                iconLeft = 3;
                hintIndex = 10;
                firstIndex = 31;
                lastIndex = 32;
                itemHeight = 25;
                // For entries 31..32 at 25 px: (1/2+1)*25 = 25, so listY = 135.
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                bonusCount = 0;
                bonusTotal = 0;
                break;
            }
            case 6: {
                this.mainSprite.setState(0);
                iconLeft = -1;
                hintIndex = 10;
                titleIndex = 15;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 7: {
                this.mainSprite.setState(0);
                iconLeft = -1;
                hintIndex = 10;
                titleIndex = 16;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 8: {
                this.mainSprite.setState(0);
                iconLeft = 3;
                hintIndex = 10;
                firstIndex = 29;
                lastIndex = 30;
                itemHeight = 25;
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                break;
            }
            case 9: {
                this.mainSprite.setState(0);
                iconLeft = -1;
                hintIndex = 10;
                titleIndex = 18;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 10: {
                this.mainSprite.setState(0);
                iconLeft = -1;
                hintIndex = 10;
                messageStyle = 20;
                cursor = 0;
                break;
            }
            case 11: {
                iconLeft = 12;
                hintIndex = 13;
                titleIndex = 1;
                messageStyle = 160;
                break;
            }
            case 12: {
                // The sprites are loaded before the sheet so they can be attached right after it
                // is fetched.
                Entity[] sprites = ResourceLoader.getSprites(27649);
                scene = ResourceLoader.getSpriteSheet(27648);
                scene.setEntities(sprites);
                iconLeft = 3;
                hintIndex = -1;
                firstIndex = 55;
                lastIndex = 57;
                itemHeight = 30;
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight + itemHeight / 2;
                cursor = 0;
                break;
            }
            case 13: {
                iconLeft = -1;
                hintIndex = -1;
                sceneTimer = 0;
                this.introSprite.setState(0);
                break;
            }
            case 14: {
                iconLeft = -1;
                hintIndex = 4;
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
                        // Stages 6-8 pick option 5 for bonusLevel 1 and option 4 for bonusLevel 4.
                        // Any other value selects nothing.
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
                this.mainSprite.setState(0);
                iconLeft = 6;
                hintIndex = -1;
                break;
            }
            case 16: {
                iconLeft = 11;
                hintIndex = 4;
                // The time bonus is 3600 minus elapsed seconds, with crystalCount subtracted from
                // the seconds first. For 500 seconds and 20 crystals: 3600-480 = 3120 is added to
                // score. Nothing clamps it, so a long run gives a negative bonus.
                elapsedTime = 3600 - (elapsedSeconds - crystalCount);
                score += elapsedTime;
                sound.play(6, 19457, 1, 0);
                // The image is fetched before releaseCache. The loaded Image stays referenced in
                // endImage while the loader's cache is dropped.
                endImage = ResourceLoader.getImage(19456);
                ResourceLoader.releaseCache();
                selectOption(6);
                break;
            }
            case 18: {
                iconLeft = 12;
                hintIndex = 13;
                titleIndex = 2;
                messageStyle = 160;
                break;
            }
            case 20: {
                titleIndex = 54;
                messageStyle = 160;
                iconLeft = 12;
                hintIndex = 13;
                // Each image screen loads its picture, then releases the loader cache. The picture
                // stays alive through the static field until the screen clears it.
                gameOverImage = ResourceLoader.getImage(18432);
                this.mainSprite.setState(4);
                sound.play(7, 18433, 1, 0);
                ResourceLoader.releaseCache();
                selectOption(7);
                break;
            }
            case 21: {
                titleIndex = 63;
                messageStyle = 10;
                iconLeft = 6;
                hintIndex = 4;
                levelImage2 = ResourceLoader.getImage(17408);
                ResourceLoader.releaseCache();
                this.mainSprite.setState(4);
                break;
            }
            case 22: {
                this.mainSprite.setState(0);
                iconLeft = 3;
                hintIndex = 4;
                listStart = 60;
                listTop = 62;
                switch (counterB) {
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
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                break;
            }
            case 23: {
                this.mainSprite.setState(0);
                iconLeft = 3;
                hintIndex = 10;
                firstIndex = 60;
                lastIndex = 62;
                itemHeight = 25;
                listY = 160 - ((lastIndex - firstIndex) / 2 + 1) * itemHeight;
                cursor = 0;
                bonusCount = 0;
                bonusTotal = 0;
                break;
            }
            case 24: {
                titleIndex = 64;
                messageStyle = 10;
                iconLeft = 6;
                hintIndex = 4;
                levelImage1 = ResourceLoader.getImage(20480);
                ResourceLoader.releaseCache();
                this.mainSprite.setState(4);
                break;
            }
            case 25: {
                titleIndex = 65;
                messageStyle = 10;
                iconLeft = 6;
                hintIndex = 4;
                bonusImageA = ResourceLoader.getImage(21504);
                ResourceLoader.releaseCache();
                this.mainSprite.setState(4);
                break;
            }
            case 26: {
                titleIndex = 66;
                messageStyle = 10;
                iconLeft = 6;
                hintIndex = 4;
                bonusImageB = ResourceLoader.getImage(22528);
                ResourceLoader.releaseCache();
                this.mainSprite.setState(4);
                break;
            }
            case 27: {
                titleIndex = 67;
                messageStyle = 10;
                iconLeft = 6;
                hintIndex = -1;
                endImage = ResourceLoader.getImage(19456);
                ResourceLoader.releaseCache();
                this.mainSprite.setState(4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cursor changes only need a repaint. No layout is recomputed here.
     */
    public void refreshCursor() {
        requestRepaint();
    }

    // ---- Input: key state queries ----

    public boolean isKey17Held() {
        return isKeyDown((byte) 17);
    }

    public boolean isKey18Held() {
        return isKeyDown((byte) 18);
    }

    public boolean isKey19Held() {
        return isKeyDown((byte) 19);
    }

    public boolean isKey20Held() {
        return isKeyDown((byte) 20);
    }

    public boolean isKey21Held() {
        return isKeyDown((byte) 21);
    }

    public boolean isKey22Held() {
        return isKeyDown((byte) 22);
    }

    public boolean isKey23Held() {
        return isKeyDown((byte) 23);
    }

    public boolean isKey24Held() {
        return isKeyDown((byte) 24);
    }

    public boolean isKey25Held() {
        return isKeyDown((byte) 25);
    }

    public boolean isKey16Held() {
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
        // Select accepts either key 27 or key 8. Key 8 is also the one isMenuHeld reads.
        return isKeyDown((byte) 27) || isKeyDown((byte) 8);
    }

    public boolean isBackHeld() {
        return isKeyDown((byte) 29);
    }

    public boolean isMenuHeld() {
        return isKeyDown((byte) 8);
    }

    public boolean isKey4Held() {
        return isKeyDown((byte) 4);
    }

    // ---- Menu/drawing: scroll-list paint ----

    public void paintScrollList(Graphics g, int textId, int paneY, int paneW, int paneH) {
        this.listRenderer.layout(this.font, this.indexMapper.getString(textId), paneW);
        // While unscrolled (bonusCount 0) the text starts at the pane top. bonusTotal holds the
        // current draw y.
        if (bonusCount == 0) {
            bonusTotal = paneY;
        }
        // Visible height rounded down to whole lines
        int clipHeight = paneH / this.listRenderer.getLineHeight() * this.listRenderer.getLineHeight();
        int bRowH = clipHeight;
        refreshScroll();
        menuPage = bRowH;
        // Guarded because the line count can equal the visible line count. The values used are the
        // ones stored at the end of the previous paint.
        if (bonusLimit - bonusBase != 0) {
            // The marker position is proportional to the scroll, for example 2 lines scrolled of
            // 10 extra over a 96 px page gives 2*96/10 = 19.
            menuCursor = bonusCount * menuPage / (bonusLimit - bonusBase);
        }
        g.setClip(0, paneY, 240, clipHeight);
        // Centred on x=120, the middle of the 240 px width used by the clip.
        this.listRenderer.draw(g, 120 - this.listRenderer.getWidth() / 2, bonusTotal, 17);
        // The full 240x320 clip is restored so later drawing is not cut to the pane.
        g.setClip(0, 0, 240, 320);
        contentHeight = this.listRenderer.getLineHeight() * this.listRenderer.getLineCount();
        // bonusLimit is the total line count and bonusBase the number of lines that fit. Both are
        // read on the next paint and by the scroll code.
        bonusLimit = this.listRenderer.getLineCount();
        bonusBase = bRowH / this.listRenderer.getLineHeight();
        // Scroll markers: more lines below / lines scrolled past above
        if (bonusLimit > bonusBase + bonusCount) {
            // In state 14 the markers sit 1 px under the pane. Other states leave 10 px.
            if (sceneState == 14) {
                g.drawImage(this.hudImageB, 114, paneY + bRowH + 1, 24);
            } else {
                g.drawImage(this.hudImageB, 114, paneY + bRowH + 10, 24);
            }
        }
        // The second marker is shown once at least one line has been scrolled past.
        if (bonusCount > 0) {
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
        // The color argument is used as the x position. With anchor 17 it is shifted left by half
        // the laid-out width, so the text centres on it.
        this.listRenderer.draw(g, anchor == 17 ? color - this.listRenderer.getWidth() / 2 : color, y, anchor);
    }

    // ---- Draw: single-line text in font styles 1-2 or the default font ----

    public void drawText(Graphics g, String s, int color, int y, int anchor, int style) {
        switch (style) {
            case 1: {
                // Style 1 draws with buttonSprite, style 2 with cursorSprite, and any other value
                // with the default font.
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

    public static void logMessage(String msg) {
    }

    // ---- Game loop: resetStats ----

    public void resetStats() {
        // Clears the per-run counters. Score, stage and the name are left untouched.
        eaCount = 0;
        cHeight = 0;
        eCount = 0;
        cCount = 0;
        lCount = 0;
        jCount = 0;
        coinCount = 0;
        chainCount = 0;
        phaseC = 0;
        mapIndexC = 0;
        boxCount = 0;
    }

    public void loadSettings(int state) {
        // The player position and checkpoint come from randomInt. The state argument is not used.
        playerX = this.randomInt(32);
        playerY = this.randomInt(32);
        checkpointC = this.randomInt(2);
    }
}
