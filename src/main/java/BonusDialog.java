import javax.microedition.lcdui.Graphics;

/**
 * The card shown before a bonus stage while bonusLevel is 1: the clock cutscene and the stage's
 * name. Once the cutscene has played, 5/OK asks for the stage itself (bonusLevel 3).
 */
public class BonusDialog {
	public boolean active;

	private final GameScreen host;

	public BonusDialog(GameScreen owner) {
		host = owner;
		active = true;
	}

	public void render(Graphics g) {
		host.drawBackground(g);
		host.cutsceneSprite.paint(g);
		// Stays true while the cutscene plays; update accepts a key only once it is false.
		active = host.cutsceneSprite.update(GameScreen.animFrame);
		host.paintScrollList(g, 20 + GameScreen.stage, 120, 200, 100);
	}

	public void update() {
		// Fire or 5 is taken only after the cutscene has finished.
		if (!active && (host.isFireHeld() || host.isDigit5Held())) {
			GameScreen.bonusLevel = 3;
			GameScreen.bonusDialog = null;
			host.refreshCursor();
		}
	}
}
