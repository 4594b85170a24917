import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseScreen implements SineTable {
	public static int stage;
	public static int tick;
	public static int bobTimer;
	public int nextState;
	public static int exitCode;
	public static int anchorX;
	public static int anchorY;
	public static short[][] eTable;
	public static short[][] directionTable;
	public static short[][] enemies;
	public static int alertLevel;
	public static int drMode;
	public Sprite[] enemySprites;
	public static int focusX, focusY;

	public static RectShape flags;
	public static RectShape hitBox;

	public static int leftFootX, leftFootY;
	public static int bonusA, bonusB;
	public static int comboCount, multiplier;
	public static boolean paused2;
	public static boolean cameraLocked;
	public static boolean alarmed;
	public static int freezeTimer;
	public static int tileWidth;
	public static int tileHeight;
	public Camera camera;

	/**
	 * Draws and updates every turret in eTable within 480 of the view point offset (120, 160) from
	 * the camera origin. Column 3 drives a small state machine: 1 sweeps, 2 has spotted the
	 * player, 3 counts alarm ticks until the game switches to state 74.
	 */
	public void paintTurrets(Graphics g) {
		for (int i = 0; i < eTable.length; i++) {
			if (eTable[i][3] != 0
					&& distance(eTable[i][1], eTable[i][2],
							camera.getViewX() + 120,
							camera.getViewY() + 160) <= 480) {
				// once the alarm is raised the cone blinks with the alarm ticks
				if (eTable[i][3] != 3 || eTable[i][3] == 3 && (eTable[i][10] & 1) == 0) {
					final short face = eTable[i][5];
					int leftFace = face - eTable[i][4] >= 0 ? face - eTable[i][4]
							: 360 + (face - eTable[i][4]);
					// Wraps the right edge past 360 the same way: a facing of 350 with half-width
					// 30 gives 380, stored as 20.
					int rightFace = face + eTable[i][4] <= 360 ? face
							+ eTable[i][4] : face + eTable[i][4] - 360;
					int hx = eTable[i][1];
					int hy = eTable[i][2];
					int hr = eTable[i][8];
					// States 2 and 3 draw the cone red, state 1 yellow.
					if (eTable[i][3] > 1) {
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

					// These four results are discarded, so the calls have no effect on the values
					// used below.
					scaleSin(tileWidth * 6 << 8, leftFace);
					scaleCos(tileHeight * 6 << 8, leftFace);
					scaleSin(tileWidth * 6 << 8, rightFace);
					scaleCos(tileHeight * 6 << 8, rightFace);
					// Column 9 is cleared before the sight test, so the check below uses the full
					// column 8 range.
					eTable[i][9] = 0;

					int camX = camera.getViewX();
					int camY = camera.getViewY();
					fillTranslucentTriangle(g, x - camX,
							y - camY,
							leftX - camX, leftY - camY, rightX
									- camX, rightY - camY, 80);
					if (!paused2 && freezeTimer == 0) {
						if (drMode != 1
								&& (eTable[i][3] == 1 || eTable[i][3] == 2)) {
							// Unused: each failing corner just resets it to 1000.
							int distance = 1000;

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
								int distanceSmall = distance(foX[ii], foY[ii],
										eTable[i][1], eTable[i][2]);
								// A corner further away than the cone radius is pulled to 16
								// inside the radius. Only the angle then decides whether it
								// counts.
								if (distanceSmall > eTable[i][8]
										- eTable[i][9]) {
									distanceSmall = eTable[i][8]
											- eTable[i][9]
											- 16;
								}
								int angle = angleTo(foX[ii], foY[ii], eTable[i][1],
										eTable[i][2], 1);
								x = eTable[i][1]
										+ (scaleSin(distanceSmall << 8, angle) >> 8);
								y = eTable[i][2]
										+ (scaleCos(distanceSmall << 8, angle) >> 8);
								// This plain range test assumes leftFace <= rightFace. A cone
								// wrapped across 0 degrees (left 340, right 20) never passes here.
								// The enemy test further down handles both cases.
								if ((angle >= leftFace) && (angle <= rightFace)
										&& pointInRect(x - camera.getViewX(), y
												- camera.getViewY(), flags.x,
												flags.y, flags.width,
												flags.height)) {
									// Column 11 is the spotted flag that switch case 1 reads
									// below. One corner inside the cone and inside flags is
									// enough.
									eTable[i][11] = 1;
									break;
								} else {
									distance = 1000;
									eTable[i][11] = 0;
								}
							}
						}
						// a sweeping camera turns back and forth between its two limits
						if (eTable[i][3] == 1) {
							// When the facing reaches limit 6, the sweep turns upward; at limit 7
							// it turns downward. Both limits must be reachable by steps of one
							// degree, or the sweep never reverses.
							if ((eTable[i][5]) == eTable[i][6]) {
								eTable[i][12] = 1;
							}
							if ((eTable[i][5]) == (eTable[i][7])) {
								eTable[i][12] = 0;
							}
							if (eTable[i][12] == 1) {
								// The facing steps one degree per frame and wraps at the ends, so
								// it stays in 0..360.
								if ((eTable[i][5]) >= 360) {
									eTable[i][5] = 0;
								} else
									(eTable[i][5])++;
							} else {
								if ((eTable[i][5]) <= 0) {
									eTable[i][5] = 360;
								} else
									(eTable[i][5])--;
							}
						}
					}
				}
				// While the game is paused or frozen, no turret counts ticks or changes state.
				if (!paused2 && freezeTimer == 0) {
					if ((eTable[i][3] == 3 || eTable[i][3] == 2)
							&& (bobTimer % 5) == 0) {
						eTable[i][10]++;
					}
					switch (eTable[i][3]) {
					case 1:
						if ((eTable[i][11]) == 1) {
							// Transitions run one per frame: 1 → 2 when spotted, then 2 → 3 on the
							// next frame, which also locks the camera.
							eTable[i][3] = 2;
						}
						break;
					case 2:
						cameraLocked = true;

						eTable[i][3] = 3;
						break;
					case 3:
						// Once more than 5 alarm ticks have counted, the method returns at once
						// and leaves the remaining turrets unprocessed this frame.
						if ((eTable[i][10]) > 5) {
							nextState = 74;
							exitCode = 20;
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
	 * state 73.
	 */
	public void paintEnemies(final Graphics g) {
		for (int i = 0; i < enemies.length; i++) {
			int dist = distance(enemies[i][0], enemies[i][1],
					camera.getViewX() + 120,
					camera.getViewY() + 160);
			if (enemies[i][16] > 1
					|| dist <= 320 * (stage == 5 ? 2 : 1) + 160) {
				enemySprites[i].setScreenX(enemies[i][0]
						- camera.getViewX());
				enemySprites[i].setScreenY(enemies[i][1]
						- camera.getViewY());
				enemySprites[i].paint(g);
				if (enemies[i][2] != 33 || enemies[i][2] == 33
						&& (enemies[i][11] & 1) == 0) {
					final short face = (short) (enemies[i][5]);
					final short endFace = enemies[i][6];
					// Columns 5 and 6 hold the cone's start and end angles. They may sit just
					// outside 0..360 after a facing change, so they are folded back here. For
					// example, 360 + 45 / 2 keeps 382 and wraps it to 22.
					int leftFace = face >= 0 ? face : 360 + face;
					int rightFace = endFace <= 360 ? endFace : endFace - 360;
					// Enemies in states 8–19 draw no cone.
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
						// The wall trim runs only for enemies with column 16 at 0 or 1. Column 10
						// records how much of the radius a wall cut off, and the sight check below
						// subtracts it.
						if (enemies[i][16] <= 1) {
							enemies[i][10] = 0;
							if (enemies[i][2] < 32) {
								// cut the view cone where it hits a wall
								if (traceShot(x, y, leftX, leftY, tileWidth
										/ 4) == 1) {
									// traceShot returns 1 on a hit and leaves the hit point in
									// anchorX/anchorY. The cone edge is cut off there.
									leftX = anchorX;
									leftY = anchorY;
								}
								if (traceShot(x, y, rightX, rightY, tileWidth
										/ 4) == 1) {
									rightX = anchorX;
									rightY = anchorY;
								}
								switch (enemies[i][3]) {
								case 0:
								case 1:
									// For vertical facings (0, 1), both edges are flattened to the
									// nearer y so the cut cone ends square. Horizontal facings (2,
									// 3) do the same with x.
									if (leftY < rightY) {
										rightY = leftY;
									} else {
										leftY = rightY;
									}
									// The value is cast to short. A radius smaller than the traced
									// distance gives a negative shortening.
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
					if (!paused2 && freezeTimer == 0) {
						if (enemies[i][2] < 32) {
							int distanceHit = 1000;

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
								// The hitBox is rebuilt from the sprite for each corner, because
								// it was widened on the pass before.
								enemySprites[i].copyBounds(hitBox);
								if (enemies[i][16] <= 1) {
									// Grows the box by half a tile on each side, one tile in total
									// per axis.
									hitBox.x = hitBox.x - (tileWidth / 2);
									hitBox.y = hitBox.y - (tileHeight / 2);
									hitBox.width = hitBox.width
											+ (tileWidth * 1);
									hitBox.height = hitBox.height
											+ (tileHeight * 1);
								}
								if (hitBox.intersects(flags)) {
									// In mode 1, touching an enemy marks it in column 17, which
									// stops it turning this frame. Any of the three tracked points
									// inside its box raises the alarm, and alertLevel is capped at
									// 20.
									if (drMode == 1) {
										enemies[i][17] = 1;
										if (!alarmed) {
											if (pointInRect(leftFootX
													- camera.getViewX(), leftFootY
													- camera.getViewY(), hitBox.x,
													hitBox.y, hitBox.width,
													hitBox.height)
													|| pointInRect(bonusA
															- camera.getViewX(),
															bonusB
																	- camera
																			.getViewY(),
															hitBox.x, hitBox.y,
															hitBox.width,
															hitBox.height)
													|| pointInRect(comboCount
															- camera.getViewX(),
															multiplier
																	- camera
																			.getViewY(),
															hitBox.x, hitBox.y,
															hitBox.width,
															hitBox.height)) {
												alarmed = true;

												if (alertLevel > 20) {
													alertLevel = 20;
												}
											}
										}
									} else {
										// turn towards the player when bumped into
										if (((angle >= 315 && angle <= 360) || (angle >= 0 && angle < 45))
												&& (enemies[i][3] != 3)) {
											enemies[i][3] = 3;
											// Re-centres the cone on the new direction: half of
											// the width in column 4 goes on each side.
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
										enemySprites[i].setScreenX(
												enemies[i][0]
														- camera.getViewX());
										enemySprites[i].setScreenY(
												enemies[i][1]
														- camera.getViewY());
										enemies[i][12] = 1;
										// Sets the enemy to state 32 at once and stops checking
										// corners.
										enemies[i][2] = 32;
										break;
									}
								}

								else if (drMode != 1
										&& (enemies[i][2] < 8
												|| enemies[i][2] > 19)
										&& (leftFace >= rightFace
												&& (angle >= leftFace && angle <= 360 || angle >= 0 && angle <= rightFace)
												|| leftFace < rightFace && angle >= leftFace && angle <= rightFace)
										&& pointInRect(endX - camera.getViewX(), endY
												- camera.getViewY(), flags.x,
												flags.y, flags.width,
												flags.height)) {
									enemies[i][12] = 1;
									break;
								}
							}
						}
					}
				}
				if (!paused2 && freezeTimer == 0) {
					// The tick counter in column 11 advances every fifth bobTimer value in all
					// non-patrol states.
					if ((enemies[i][2] == 33
							|| enemies[i][2] == 32
							|| (enemies[i][2] >= 20 && enemies[i][2] <= 31)
							|| (enemies[i][2] >= 8 && enemies[i][2] <= 19))
							&& (bobTimer % 5) == 0) {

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
						if ((enemies[i][17]) == 0) {
							startTurn(i);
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
							// Two ticks before the pause limit in column 18, the turn animation
							// starts early so it is already playing when the state switches.
							if ((enemies[i][11]) == (enemies[i][18] - 2)) {
								enemySprites[i].setAnimation(20 + enemies[i][3]);
							} else {
								if ((enemies[i][11]) > (enemies[i][18])) {

									enemies[i][2] = (short) (20 + enemies[i][3]);
									enemies[i][11] = 0;

								}
							}
						}
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
							// Each turn state goes back to its pause state after the column 19
							// limit: 20–23 → 8–11, 24–27 → 12–15, 28–31 → 16–19.
							if ((enemies[i][11]) > (enemies[i][19])) {
								enemies[i][2] = (short) (8 + enemies[i][3]);
								enemies[i][11] = 0;
								enemySprites[i].setAnimation(8 + enemies[i][3]);
							}
						}
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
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
						// State 32 lasts one frame. It resets the counter, locks the camera and
						// moves to state 33.
						enemies[i][11] = 0;
						enemies[i][2] = 33;

						cameraLocked = true;
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
								- camera.getViewY());
						break;
					case 33:
						// The method returns as soon as more than 5 alarm ticks have counted, so
						// later enemies miss this frame.
						if ((enemies[i][11]) > 5) {
							nextState = 73;
							exitCode = 20;
							return;
						}
						enemySprites[i].setScreenX(enemies[i][0]
								- camera.getViewX());
						enemySprites[i].setScreenY(enemies[i][1]
								- camera.getViewY());
						break;
					default:
						break;
					}
					// Touched (column 17) and alerted enemies don't animate. The touch flag is
					// cleared every frame, so it must be set again each frame to keep holding the
					// enemy.
					if (enemies[i][2] < 32 && (enemies[i][17]) == 0) {
						enemySprites[i].updateFrame(tick);
					}
					enemies[i][17] = 0;
				}
			}
		}
	}

	// moves the enemy to the next step of its patrol route and faces it accordingly
	public void advanceEnemy(int i) {
		// Each patrol route row holds triples of values. Column 15 indexes the direction slot, and
		// columns 13 and 14 point at the other two slots of the same triple.
		enemies[i][3] = directionTable[enemies[i][8]][enemies[i][15]];
		switch (enemies[i][3]) {
		case 0:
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
		enemies[i][13] += 3;
		enemies[i][14] += 3;
		enemies[i][15] += 3;

		// Past the last triple, the route restarts from the first one.
		if (enemies[i][15] >= directionTable[enemies[i][8]].length) {
			enemies[i][13] = 0;
			enemies[i][14] = 1;
			enemies[i][15] = 2;

		}
		enemySprites[i].setAnimation((enemies[i][16] == 0 ? 0 : 4)
				+ enemies[i][3]);
		enemySprites[i].setScreenX(enemies[i][0]
				- camera.getViewX());
		enemySprites[i].setScreenY(enemies[i][1]
				- camera.getViewY());
	}

}
