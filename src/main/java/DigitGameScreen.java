/*
 * Runs a timed five-digit entry minigame. resetDigits draws the digits, paintGame draws them,
 * steps the scene animation and counts the clock down, and processInput checks the held digit key
 * against the slot picked by the scene's current frame. Nothing runs until fire or 5 is pressed,
 * and a wrong key draws five new digits. Completing all five plays animation 1 and then 2 before
 * time is credited to GameScreen, while a timeout sets game-over text and the next scene; both
 * paths clear GameScreen.digitGame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DigitGameScreen {

	public final GameScreen host;

	public final int screenWidth;

	public final int screenHeight;

	public final Random random;

	public int secondsLeft;

	public int[] digits;

	// Per slot: 0 = pending, -1 = entered correctly, 1 = wrong key (shown once)
	public final byte[] digitStates = new byte[5];

	public byte digitsEntered;

	public byte pressedKey;

	public int difficulty;

	public static int lastKey;

	public static boolean active;

	/**
	 * Bit n set means low+n was already drawn by uniqueRandomInRange; being static, this history
	 * carries over between rounds and instances.
	 */
	public static int usedMask;

	public static int usedCount;

	public int lastDigit;

	/**
	 * Slot the next key is checked against, copied from the scene's frame number on each running
	 * paint, so it stays 0 until the first paint.
	 */
	public int currentSlot;

	public int tickCount;

	public Sprite scene;

	public SpriteSheet spriteSheet;

	public Entity[] frames;

	public Image timerImage;

	/**
	 * random and digits must exist before resetDigits runs; host is assigned last, after resources
	 * load.
	 */
	public DigitGameScreen(GameScreen owner) {
		secondsLeft = 90;
		lastDigit = 0;
		difficulty = 3;
		screenWidth = 240;
		screenHeight = 320;
		tickCount = 0;
		random = new Random();
		digits = new int[5];
		digitsEntered = 0;
		active = false;
		resetDigits();
		loadResources();
		host = owner;
	}

	public void render(Graphics g) {
		paintGame(g);
		if (!active) {
			host.paintLevelLabels(g);
		}
	}

	public void paintGame(Graphics g) {
		int dx = 120;
		int dy = 45;
		scene.paint(g);
		boolean animDone = false;
		if (active) {
			animDone = scene.update(GameScreen.animFrame);
		}
		if (digitsEntered == 5) {
			if (scene.getAnimation() == 2 && !animDone) {
				// Runs once: clearing GameScreen.digitGame below ends the paints that call this.
				GameScreen.elapsedSeconds += 300 - secondsLeft;
				GameScreen.crystalCount = 103;
				GameScreen.scrollLine = 0;
				GameScreen.textY = 0;
				GameScreen.digitGame = null;
			}
			if (scene.getAnimation() == 1) {
				if (scene.getFrame() == 11) {
					scene.setAnimation(2);
				}
			}
		} else if (secondsLeft > 0) {
			currentSlot = scene.getFrame();

			// Each digit owns 15 frames, 5 slots times 3 states; e.g. digit 3 in slot 2 uses frame
			// 69 while pending, 74 when correct and 79 when wrong.
			for (int i = 0; i < 5; i++) {
				if (digitStates[i] == -1) {
					spriteSheet.drawFrame(g, i + 12, 0, 0, 0);
					spriteSheet.drawFrame(g, digits[i] * 15 + i + 27, 0, 0, 0);
				} else if (digitStates[i] == 1) {
					spriteSheet.drawFrame(g, i + 17, 0, 0, 0);
					spriteSheet.drawFrame(g, digits[i] * 15 + i + 32, 0, 0, 0);
					digitStates[i] = 0;
				} else {
					spriteSheet.drawFrame(g, digits[i] * 15 + i + 22, 0, 0, 0);
				}
			}
			if (active) {
				tickCount++;
			}
		} else {
			GameScreen.scrollLine = 0;
			GameScreen.textY = 0;
			host.gameOverText = 77;
			GameScreen.nextScene = 20;
			GameScreen.digitGame = null;
		}
		// With 75 seconds left this builds "01:15"; anchor 17 is HCENTER|TOP, centring the timer
		// on x 120.
		int minutes = secondsLeft / 60 % 60;
		int seconds = secondsLeft % 60;
		String timeText = new StringBuffer(String.valueOf(minutes < 10 ? "0" : "")).append(minutes).append(":")
				.append(seconds < 10 ? "0" : "").append(seconds).toString();
		g.drawImage(timerImage, dx, dy, 17);
		host.drawText(g, timeText, dx, dy + 6, 17, 0);
		// The clock loses a second only when GameScreen.bobTimer is a multiple of 10, and it stops
		// once all five digits are in.
		if (active && digitsEntered < 5 && GameScreen.bobTimer % 10 == 0) {
			secondsLeft--;
		}
	}

	public void resetDigits() {
		for (int i = 0; i < 5; i++) {
			lastDigit = uniqueRandomInRange(0, 9);
			digits[i] = lastDigit;
			digitStates[i] = 0;
		}
		digitsEntered = 0;
	}

	public int randomInRange(int low, int high) {
		// nextInt % n lies in -(n-1)..n-1, so abs gives 0..n-1; for 0..9, n is 10.
		return Math.abs(random.nextInt() % (high + 1 - low)) + low;
	}

	public void resetUsedMask() {
		usedCount = 0;
		usedMask = 0;
	}

	public int uniqueRandomInRange(int low, int high) {
		int value;
		// Mask tracks values already handed out; it is cleared after 32 draws or once the whole range is used
		do {
			// Once every value in the range is marked no draw could leave the loop, so the mask is
			// cleared first; for 0..9 that happens after ten draws, and 32 is the width of the int
			// mask.
			if (usedCount >= 32 || usedCount >= high - low + 1) {
				resetUsedMask();
			}
			value = randomInRange(low, high);
		} while ((usedMask & 1 << value - low) != 0);
		usedMask |= 1 << value - low;
		usedCount++;
		return value;
	}

	public void processInput() {
		// Before the game starts, only fire or 5 is accepted, and that press just activates it.
		if (digitsEntered >= 5) {
			return;
		}
		if (!active) {
			if (host.isFireHeld() || host.isDigit5Held()) {
				active = true;
				host.refreshCursor();
			}
			return;
		}
		if (host.isDigit0Held()) {
			pressedKey = 0;
		} else if (host.isDigit1Held()) {
			pressedKey = 1;
		} else if (host.isDigit2Held()) {
			pressedKey = 2;
		} else if (host.isDigit3Held()) {
			pressedKey = 3;
		} else if (host.isDigit4Held()) {
			pressedKey = 4;
		} else if (host.isDigit5Held()) {
			pressedKey = 5;
		} else if (host.isDigit6Held()) {
			pressedKey = 6;
		} else if (host.isDigit7Held()) {
			pressedKey = 7;
		} else if (host.isDigit8Held()) {
			pressedKey = 8;
		} else if (host.isDigit9Held()) {
			pressedKey = 9;
		} else {
			pressedKey = -2;
		}

		lastKey = pressedKey;
		// A mismatch draws new digits, which zeroes digitsEntered and every state, then flags this
		// slot so the next paint shows it as wrong; a match counts only if the slot is still
		// pending.
		if (lastKey != digits[currentSlot]) {
			resetDigits();
			digitStates[currentSlot] = 1;
		} else if (digitStates[currentSlot] == 0) {
			digitStates[currentSlot] = -1;
			digitsEntered++;
			if (digitsEntered == 5 && scene.getAnimation() != 1) {
				scene.setAnimation(1);
			}
		}
		lastKey = 999;
	}

	public void loadResources() {
		timerImage = ResourceLoader.getImage(3080);
		frames = ResourceLoader.getSprites(31745);
		spriteSheet = ResourceLoader.getSpriteSheet(31744);
		spriteSheet.setFrames(frames);
		scene = new Sprite();
		scene.setSheet(spriteSheet);
		scene.setAnimation(0);
	}
}
