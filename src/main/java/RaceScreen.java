/*
 * Runs one match screen: it loads and recolours the racer sprite sheets one step at a time,
 * advances a stage machine each frame, and paints the court in depth order with a HUD on top.
 * advanceLoad calls loadImage with a growing step index until the final layout step returns true;
 * reset then prepares a match, after which update and paint run every frame. update ticks both
 * racers and the ball and records their state into a ring buffer that stage 4 replays, while
 * winGame and beginRound move scoring between points, games and the match. projectToScreen writes
 * into the shared screenX and screenY fields, so each caller reads them before the next
 * projection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds both racers, the ball, the loaded images and every per-match counter; all of the timers
 * below count down or up by game.frameMillis, the time of the current frame.
 */
public class RaceScreen {
    /**
     * Supplies frame time, input flags, screen size, text drawing and sound; update clears its
     * input flags after acting on them so a key press is used once.
     */
    private final GameCanvas game;
    /**
     * Taken from game.resources in the constructor, so it is the same object that later code
     * sometimes reaches as game.resources.
     */
    public final SpriteBank resources;
    /**
     * Next step for loadImage: 0 loads the background, step n from 1 upward loads image slot
     * SpriteBank.loadBase + n - 1, and the first step past the image range computes the layout.
     */
    public int loadStep;
    public boolean pauseMenuOpen;
    /**
     * Forces one full repaint; paint clears it, and it is what lets the scene be drawn once more
     * while the pause menu is open.
     */
    public boolean redraw;
    private boolean retry;
    public boolean hasStarted;
    public boolean playerWon;
    /**
     * Projection origin used by projectToScreen; centerX comes from the canvas and centerY is -17
     * shifted by half of the space the background leaves free.
     */
    private int centerX;
    private int centerY;
    /**
     * Scratch output of projectToScreen, overwritten by every projection, so values must be copied
     * out before the next call.
     */
    public int screenX;
    public int screenY;
    /**
     * Top-left corner of the power bar; paint sets hudY to -1 each frame and only the serving
     * racer's draw method places it, so -1 means no bar this frame.
     */
    public int hudX;
    public int hudY;
    /**
     * Fill level of the power bar; at 1440 or more paint treats it as full and makes it blink.
     */
    public int power;
    /**
     * Takes values 1 to 4; beginRound swaps 1 with 2 and 3 with 4 on each new point unless told to
     * keep them, and resetRound picks 1 or 4 from the serving side.
     */
    public int phase;
    /**
     * Stage machine read by update: 0 is the opening countdown, 1 live play, 2 waiting after a
     * game is won, 3 the match result and 4 the replay of the last point.
     */
    public int stage;
    /**
     * Indexes timeLimits, so it must be 0, 1 or 2; mode 2 turns on the trainer bars in the HUD,
     * skips replays and flips the colour swap for the first racer's sheets.
     */
    public int mode;
    /**
     * Indexes backgroundNames, so it must be 0 to 3.
     */
    public int skin;
    /**
     * Set by the final load step and cleared by releaseImages, so images are released only after a
     * load has finished.
     */
    private boolean ready;
    /**
     * Screen row of the overlay image's bottom edge, fixed once by the layout step.
     */
    private int overlayY;
    public Image background;
    public int backgroundHeight;
    /**
     * Resource names without the leading slash or extension; loadImage adds both.
     */
    private static final String[] backgroundNames;
    /**
     * Recolour records read once from /Clothes.pal: 2880 bytes, read by buildImage as records of
     * 288 bytes, one per skin index.
     */
    byte[] palette;
    /**
     * Screen anchors of the three fixed court sprites, computed once in the layout step so paint
     * does not project them every frame.
     */
    private int slot3X;
    private int slot3Y;
    private int slot1X;
    private int slot1Y;
    private int slot2X;
    private int slot2Y;
    /**
     * Side index of the winner of each game in play order, -1 for games not yet played; three
     * entries because a match ends at two wins.
     */
    private int[] gameWinners;
    /**
     * Priority a new message must match or beat to replace the current one; -1 once the message is
     * cleared, so any message can then take over.
     */
    private int pendingPriority;
    /**
     * String id of the message on screen, -1 for none; messageFlag holds an optional second line's
     * string id, also -1 for none.
     */
    public int messageId;
    private int messageFlag;
    private int messageValue;
    private int messageTimer;
    /**
     * Opening countdown length in milliseconds per mode, copied into countdown by reset.
     */
    public static final int[] timeLimits;
    /**
     * Milliseconds left before stage 0 moves to live play.
     */
    public int countdown;
    /**
     * Milliseconds the match result stays up in stage 3 before the match ends on its own.
     */
    public int resultTimer;
    public int pendingAnim;
    /**
     * Games finished in this match; it indexes gameWinners, and a side winning twice ends the
     * match before a third game can be recorded.
     */
    public int gamesPlayed;
    public int round;
    public int roundProgress;
    /**
     * Number of laps per value of round; reset compares roundProgress + 1 against it to set
     * lastRound.
     */
    public static final int[] roundCounts;
    public boolean lastRound;
    public boolean tiebreak;
    public int servesLeft;
    public int stakeA;
    public int servingSide;
    /**
     * When exactly 1 at the end of a point, beginRound keeps the current phase; any other value
     * lets the phase swap and resets faults to 0.
     */
    public int faults;
    public int lastHitter;
    /**
     * Set once a point has been decided; it starts the score display and limits how much longer
     * recordState keeps recording.
     */
    public boolean pointOver;
    public int pointWinner;
    /**
     * scoreDelay is the pause in ms before the score appears; scoreTime then counts how long it
     * has been shown, and stage 1 waits for 2000 ms of it outside mode 2.
     */
    public int scoreDelay;
    public int scoreTime;
    public int bonusTimer;
    public boolean gamesShown;
    public boolean matchOver;
    public int matchWinner;
    /**
     * Read and write indexes into history plus the time left to record after a point; equal
     * indexes mean nothing is stored.
     */
    public int historyRead;
    public int historyWrite;
    public int historyTimer;
    /**
     * Depth of the current effect, compared with the racers' depths in paint to choose when the
     * effect is drawn.
     */
    public int position;
    public int effectX;
    public int effectY;
    public int effectFrame;
    public boolean effectActive;
    Projectile ball;
    Racer[] racers;
    /**
     * One row per trainer stat: column 0 is the label's string id, 1 counts calls toward the next
     * step, 2 is the progress at match start, 3 the progress 0 to 99, 4 level-ups this match, 5
     * the blink time left in ms.
     */
    public int[][] upgrades;
    /**
     * Calls to addProgress needed for one step of progress, per stat and per tier; a tier is
     * upgradeLevels / 5, so rows need 20 entries for levels 0 to 99.
     */
    public static final int[][] upgradeThresholds;
    /**
     * Room for 65 records of 11 ints each; see recordState for the layout.
     */
    public int[] history;
    /**
     * Sprite frames for score values 0 to 4, one set per value of GameCanvas.language; the value-4
     * lists differ by language while 0 to 3 are the same digits.
     */
    public static final int[][][] scoreGlyphs;
    /**
     * The CRC-32 lookup table is built on first use by buildImage and then reused for every
     * recoloured sheet.
     */
    boolean crcReady;
    long[] crcTable;
    /**
     * Sprite frame rows for the first and second racer: source x and y in the sheet, width,
     * height, x and y offset from the racer's anchor, and the 1-based sheet number.
     */
    public static final int[][] frameTableA;
    public static final int[][] frameTableB;
    /**
     * Indexed by animation id, 18 entries: the first row of that animation in the frame tables;
     * for example id 4 starts at row 10, so its animFrame 35 draws row 10 + (35 >> 4) = 12.
     */
    public static final int[] frameOffsets;
    /**
     * Row counts used by drawFirstRacer to step back over the dodge, spin and brake rows when
     * drawing a crash animation.
     */
    public static final int[] frameSteps;
    public static final int[] frameCounts;
    
    static {
        backgroundNames = new String[] { "Sand_240x320", "Grass_240x320", "Lilac_240x320", "Synth_240x320" };
        timeLimits = new int[] { 3500, 2500, 1000 };
        roundCounts = new int[] { 1, 2, 3 };
        upgradeThresholds = new int[][] { { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 }, { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 }, { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 }, { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 }, { 2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100 } };
        scoreGlyphs = new int[][][] { { { SpriteBank.digit0 }, { SpriteBank.digit1, SpriteBank.digit5 }, { SpriteBank.digit3, SpriteBank.digit0 }, { SpriteBank.digit4, SpriteBank.digit0 }, { SpriteBank.scoreWord1, SpriteBank.scoreWord4, SpriteBank.scoreWord13, SpriteBank.scoreWord14 } }, { { SpriteBank.digit0 }, { SpriteBank.digit1, SpriteBank.digit5 }, { SpriteBank.digit3, SpriteBank.digit0 }, { SpriteBank.digit4, SpriteBank.digit0 }, { SpriteBank.scoreWord1, SpriteBank.scoreWord13, SpriteBank.scoreWord3, SpriteBank.scoreWord9, SpriteBank.scoreWord14 } }, { { SpriteBank.digit0 }, { SpriteBank.digit1, SpriteBank.digit5 }, { SpriteBank.digit3, SpriteBank.digit0 }, { SpriteBank.digit4, SpriteBank.digit0 }, { SpriteBank.scoreWord2, SpriteBank.scoreWord10, SpriteBank.scoreWord11, SpriteBank.scoreWord12, SpriteBank.scoreWord5, SpriteBank.scoreWord7, SpriteBank.scoreWord8 } }, { { SpriteBank.digit0 }, { SpriteBank.digit1, SpriteBank.digit5 }, { SpriteBank.digit3, SpriteBank.digit0 }, { SpriteBank.digit4, SpriteBank.digit0 }, { SpriteBank.scoreWord2, SpriteBank.scoreWord5, SpriteBank.scoreWord9, SpriteBank.scoreWord12, SpriteBank.scoreWord14 } }, { { SpriteBank.digit0 }, { SpriteBank.digit1, SpriteBank.digit5 }, { SpriteBank.digit3, SpriteBank.digit0 }, { SpriteBank.digit4, SpriteBank.digit0 }, { SpriteBank.scoreWord2, SpriteBank.scoreWord9, SpriteBank.scoreWord12, SpriteBank.scoreWord6, SpriteBank.scoreWord14 } } };
        frameTableA = new int[][] { { 0, 0, 20, 35, 10, 21, 1 }, { 39, 36, 23, 36, 10, 20, 1 }, { 20, 0, 24, 35, 12, 22, 1 }, { 86, 36, 27, 36, 5, 20, 1 }, { 0, 72, 31, 36, 0, 20, 1 }, { 0, 74, 28, 37, 3, 19, 2 }, { 44, 37, 24, 37, 6, 19, 2 }, { 68, 37, 24, 37, 6, 19, 2 }, { 18, 38, 19, 39, 14, 20, 3 }, { 78, 0, 21, 37, 14, 19, 2 }, { 81, 72, 19, 37, 16, 19, 1 }, { 21, 37, 23, 37, 18, 19, 2 }, { 62, 36, 24, 36, 17, 19, 1 }, { 63, 72, 18, 37, 14, 20, 1 }, { 0, 38, 18, 39, 14, 20, 3 }, { 99, 0, 18, 38, 15, 19, 3 }, { 18, 36, 21, 36, 11, 19, 1 }, { 37, 38, 27, 41, 5, 14, 3 }, { 64, 38, 24, 42, 9, 12, 3 }, { 88, 38, 18, 51, 14, 4, 3 }, { 0, 0, 19, 37, 14, 19, 2 }, { 96, 0, 16, 36, 17, 18, 1 }, { 0, 36, 18, 36, 14, 19, 1 }, { 28, 74, 32, 37, 9, 17, 2 }, { 60, 74, 33, 37, 10, 17, 2 }, { 44, 0, 26, 35, 16, 19, 1 }, { 0, 0, 33, 37, 10, 17, 3 }, { 31, 72, 32, 36, 8, 18, 1 }, { 66, 0, 33, 37, 6, 17, 3 }, { 70, 0, 26, 35, 7, 19, 1 }, { 33, 0, 33, 37, 6, 17, 3 }, { 38, 0, 20, 37, 14, 19, 2 }, { 58, 0, 20, 37, 14, 19, 2 }, { 0, 37, 21, 37, 13, 19, 2 }, { 19, 0, 19, 37, 15, 19, 2 }, { 0, 25, 26, 35, 11, 21, 4 }, { 52, 25, 45, 35, 2, 20, 4 }, { 56, 60, 57, 36, -3, 20, 4 }, { 0, 0, 38, 17, 3, 40, 4 }, { 76, 0, 24, 25, 13, 32, 4 }, { 0, 25, 26, 35, 10, 21, 4 }, { 26, 25, 26, 35, 14, 21, 4 }, { 97, 25, 45, 35, 2, 20, 4 }, { 0, 60, 56, 36, -5, 20, 4 }, { 38, 0, 38, 17, 4, 40, 4 }, { 100, 0, 24, 25, 15, 32, 4 }, { 26, 25, 26, 35, 14, 21, 4 }, { 0, 0, 19, 35, 11, 21, 1 }, { 87, 35, 22, 36, 11, 20, 1 }, { 19, 0, 24, 35, 12, 22, 1 }, { 26, 71, 27, 36, 5, 20, 1 }, { 0, 74, 31, 37, 0, 19, 2 }, { 92, 37, 28, 37, 3, 19, 2 }, { 44, 37, 24, 37, 6, 19, 2 }, { 68, 37, 24, 37, 6, 19, 2 }, { 37, 0, 19, 39, 14, 20, 3 }, { 95, 0, 21, 37, 14, 19, 2 }, { 36, 0, 19, 37, 16, 19, 2 }, { 21, 37, 23, 37, 18, 19, 2 }, { 0, 71, 26, 36, 15, 19, 1 }, { 0, 0, 18, 37, 14, 20, 2 }, { 19, 0, 18, 39, 14, 20, 3 }, { 97, 74, 17, 38, 16, 19, 2 }, { 66, 35, 21, 36, 11, 19, 1 }, { 56, 0, 27, 41, 5, 14, 3 }, { 83, 0, 24, 42, 9, 12, 3 }, { 107, 0, 18, 51, 14, 4, 3 }, { 18, 0, 18, 37, 15, 19, 2 }, { 32, 35, 16, 36, 17, 18, 1 }, { 48, 35, 18, 36, 14, 19, 1 }, { 96, 0, 32, 35, 9, 19, 1 }, { 53, 71, 33, 36, 10, 18, 1 }, { 69, 0, 27, 35, 16, 19, 1 }, { 31, 74, 33, 37, 10, 17, 2 }, { 0, 35, 32, 35, 8, 19, 1 }, { 86, 71, 33, 36, 6, 18, 1 }, { 43, 0, 26, 35, 7, 19, 1 }, { 64, 74, 33, 37, 6, 17, 2 }, { 55, 0, 20, 37, 14, 19, 2 }, { 75, 0, 20, 37, 14, 19, 2 }, { 0, 37, 21, 37, 13, 19, 2 }, { 0, 0, 19, 38, 15, 18, 3 }, { 0, 25, 26, 35, 11, 21, 4 }, { 52, 25, 45, 35, 2, 20, 4 }, { 56, 60, 57, 36, -3, 20, 4 }, { 0, 0, 38, 17, 3, 40, 4 }, { 76, 0, 24, 25, 13, 32, 4 }, { 0, 25, 26, 35, 10, 21, 4 }, { 26, 25, 26, 35, 14, 21, 4 }, { 97, 25, 45, 35, 2, 20, 4 }, { 0, 60, 56, 36, -5, 20, 4 }, { 38, 0, 38, 17, 4, 40, 4 }, { 100, 0, 24, 37, 3, 32, 4 }, { 26, 25, 26, 35, 14, 21, 4 } };
        frameTableB = new int[][] { { 147, 47, 27, 48, 11, 21, 1 }, { 0, 95, 27, 48, 13, 21, 1 }, { 95, 47, 26, 48, 13, 21, 1 }, { 27, 95, 27, 48, 15, 21, 1 }, { 108, 95, 31, 48, 16, 21, 1 }, { 0, 47, 37, 47, 13, 22, 1 }, { 0, 0, 44, 48, 11, 21, 2 }, { 0, 0, 31, 53, 12, 15, 3 }, { 61, 0, 21, 49, 14, 20, 2 }, { 54, 95, 27, 48, 12, 21, 1 }, { 111, 0, 27, 50, 10, 19, 2 }, { 30, 50, 33, 50, 1, 19, 2 }, { 0, 101, 31, 51, 4, 18, 2 }, { 142, 0, 23, 59, 13, 9, 3 }, { 99, 0, 21, 58, 16, 10, 3 }, { 133, 50, 19, 51, 17, 16, 2 }, { 55, 47, 20, 48, 19, 19, 1 }, { 82, 0, 29, 49, 18, 18, 2 }, { 21, 0, 24, 46, 19, 21, 1 }, { 33, 59, 18, 63, 16, 4, 3 }, { 44, 0, 17, 49, 17, 18, 2 }, { 121, 47, 26, 48, 15, 21, 1 }, { 81, 95, 27, 48, 15, 21, 1 }, { 101, 101, 37, 51, 12, 19, 2 }, { 31, 101, 35, 51, 14, 19, 2 }, { 138, 0, 30, 50, 18, 19, 2 }, { 63, 50, 35, 50, 15, 20, 2 }, { 138, 101, 37, 51, 9, 19, 2 }, { 66, 101, 35, 51, 9, 19, 2 }, { 0, 50, 30, 50, 9, 19, 2 }, { 98, 50, 35, 50, 4, 20, 2 }, { 119, 0, 21, 47, 12, 20, 1 }, { 61, 0, 18, 47, 13, 20, 1 }, { 45, 0, 16, 47, 16, 20, 1 }, { 37, 47, 18, 48, 15, 20, 1 }, { 79, 0, 20, 47, 14, 20, 1 }, { 140, 0, 21, 47, 14, 20, 1 }, { 99, 0, 20, 47, 15, 20, 1 }, { 0, 0, 21, 46, 13, 20, 1 }, { 71, 0, 28, 57, 17, 10, 3 }, { 0, 59, 33, 59, 18, 8, 3 }, { 114, 59, 34, 66, 15, 0, 3 }, { 84, 59, 30, 66, 20, 0, 3 }, { 51, 59, 33, 64, 20, 2, 3 }, { 152, 50, 22, 51, 18, 16, 2 }, { 31, 0, 20, 56, 14, 11, 3 }, { 51, 0, 20, 56, 17, 11, 3 }, { 120, 0, 22, 59, 18, 8, 3 }, { 75, 47, 20, 48, 18, 19, 1 }, { 0, 40, 23, 40, 15, 27, 4 }, { 54, 80, 54, 52, 0, 14, 4 }, { 23, 40, 66, 40, -7, 26, 4 }, { 38, 0, 38, 21, 9, 46, 4 }, { 101, 0, 25, 30, 5, 36, 4 }, { 0, 40, 23, 40, 13, 27, 4 }, { 126, 0, 23, 40, 13, 27, 4 }, { 0, 80, 54, 52, -3, 14, 4 }, { 89, 40, 67, 40, -8, 26, 4 }, { 0, 0, 38, 21, 3, 46, 4 }, { 76, 0, 25, 30, 11, 36, 4 }, { 126, 0, 23, 40, 13, 27, 4 }, { 0, 91, 26, 46, 12, 23, 1 }, { 78, 91, 27, 46, 13, 23, 1 }, { 26, 91, 26, 46, 13, 23, 1 }, { 105, 91, 27, 46, 15, 23, 1 }, { 54, 0, 31, 46, 16, 23, 2 }, { 60, 45, 37, 45, 13, 24, 1 }, { 118, 0, 44, 46, 11, 23, 2 }, { 0, 0, 31, 51, 12, 17, 3 }, { 35, 93, 21, 48, 14, 21, 2 }, { 132, 91, 27, 46, 12, 23, 1 }, { 0, 0, 27, 46, 10, 23, 2 }, { 85, 0, 33, 46, 1, 23, 2 }, { 29, 46, 31, 47, 4, 22, 2 }, { 119, 0, 23, 56, 13, 12, 3 }, { 98, 0, 21, 56, 16, 12, 3 }, { 124, 93, 19, 49, 17, 18, 2 }, { 132, 45, 20, 46, 19, 21, 1 }, { 0, 46, 29, 47, 18, 20, 2 }, { 22, 0, 24, 44, 19, 23, 1 }, { 33, 57, 18, 61, 16, 6, 3 }, { 97, 45, 17, 46, 17, 21, 1 }, { 52, 91, 26, 46, 15, 23, 1 }, { 27, 0, 27, 46, 15, 23, 2 }, { 128, 46, 35, 47, 14, 22, 2 }, { 56, 93, 34, 48, 14, 21, 2 }, { 0, 45, 30, 45, 18, 22, 1 }, { 60, 46, 34, 47, 15, 22, 2 }, { 0, 93, 35, 47, 9, 22, 2 }, { 90, 93, 34, 48, 10, 21, 2 }, { 30, 45, 30, 45, 9, 21, 1 }, { 94, 46, 34, 47, 6, 21, 2 }, { 120, 0, 21, 45, 12, 22, 1 }, { 62, 0, 18, 45, 13, 22, 1 }, { 46, 0, 16, 45, 16, 22, 1 }, { 114, 45, 18, 46, 15, 22, 1 }, { 80, 0, 20, 45, 14, 22, 1 }, { 141, 0, 21, 45, 14, 22, 1 }, { 100, 0, 20, 45, 15, 22, 1 }, { 0, 0, 22, 44, 13, 22, 1 }, { 71, 0, 27, 55, 17, 12, 3 }, { 0, 57, 33, 57, 18, 10, 3 }, { 114, 57, 34, 65, 15, 1, 3 }, { 84, 57, 30, 64, 20, 2, 3 }, { 51, 57, 33, 62, 20, 4, 3 }, { 143, 93, 22, 49, 18, 18, 2 }, { 31, 0, 20, 54, 14, 13, 3 }, { 51, 0, 20, 54, 17, 13, 3 }, { 142, 0, 22, 57, 18, 10, 3 }, { 152, 45, 20, 46, 18, 21, 1 }, { 0, 40, 23, 40, 15, 27, 4 }, { 54, 80, 54, 52, 0, 14, 4 }, { 23, 40, 66, 40, -7, 26, 4 }, { 38, 0, 38, 21, 9, 46, 4 }, { 101, 0, 25, 30, 5, 36, 4 }, { 0, 40, 23, 40, 13, 27, 4 }, { 126, 0, 23, 40, 13, 27, 4 }, { 0, 80, 54, 52, -3, 14, 4 }, { 89, 40, 67, 40, -8, 26, 4 }, { 0, 0, 38, 21, 3, 46, 4 }, { 76, 0, 25, 30, 11, 36, 4 }, { 126, 0, 23, 40, 13, 27, 4 } };
        frameOffsets = new int[] { 0, 3, 3, 3, 10, 10, 10, 16, 23, 27, 31, 31, 35, 35, 39, 44, 49, 54 };
        frameSteps = new int[] { 3, 6, 6, 6, 6, 6, 6, 7, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6 };
        frameCounts = new int[] { 4, 5, 7, 9, 4, 6, 8, 7, 10, 10, 10, 10, 10, 10, 8, 5, 8, 8 };
    }
    
    /**
     * Writes the training trackers' progress (column 3) when skip is set, and reads it back
     * otherwise.
     */
    public void serialize(final DataInputStream in, final DataOutputStream out, final boolean skip) throws IOException {
        // Exactly five records, one per trainer stat; reading overwrites only column 3, so the
        // labels, counters and per-match columns keep their current values.
        for (int i = 0; i < 5; ++i) {
            if (skip) {
                out.writeInt(this.upgrades[i][3]);
            }
            else {
                this.upgrades[i][3] = in.readInt();
            }
        }
    }
    
    /**
     * Runs one load step and reports progress; returns true only when the step that computes the
     * layout has run, after which loading is done.
     */
    public boolean advanceLoad() {
        final boolean loaded = this.loadImage(this.loadStep);
        if (!loaded) {
            // Progress grows linearly with the step; with 20 images between loadBase and loadEnd,
            // 100 / 20 + 1 = 6, so step 10 shows 60. A failed step still advances loadStep, so one
            // bad image never stalls the load.
            this.game.resources.setProgress(this.loadStep * (100 / (SpriteBank.loadEnd - SpriteBank.loadBase) + 1));
            ++this.loadStep;
        }
        else {
            // The last step jumps straight to 100 whatever the linear formula would reach.
            this.game.resources.setProgress(100);
            this.game.resources.finishLoad();
        }
        System.gc();
        return loaded;
    }
    
    /**
     * Loads the background at index 0, one image slot for each following index, and the screen
     * layout once the index passes the image range; returns true only for that layout step.
     */
    public boolean loadImage(final int index) {
        boolean ok = false;
        // Step 1 maps to loadBase, so the image slots loadBase to loadEnd - 1 need steps 1 to
        // loadEnd - loadBase.
        final int imageIndex = SpriteBank.loadBase + (index - 1);
        // In mode 2 the first racer's sheets are built with the colour swap that buildImage
        // applies when its first argument is true.
        final boolean flipSide = this.mode == 2;
        try {
            // Asks the VM to collect garbage, yields and pauses 100 ms before the step; an
            // interrupt only cuts the pause short.
            System.gc();
            Thread.yield();
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
            if (index == 0) {
                try {
                    this.background = Image.createImage("/" + RaceScreen.backgroundNames[this.skin] + ".png");
                    this.backgroundHeight = this.background.getHeight();
                    // Centres the background vertically and keeps -17 as a fixed lift; a 320-high
                    // screen with a 280-high image gives -17 + 20 = 3.
                    this.centerY = -17;
                    this.centerY += this.game.height - this.backgroundHeight >> 1;
                }
                catch (Exception e2) {
                    // A missing background leaves background null, and backgroundHeight 0 makes
                    // paint fill the whole screen black instead.
                    this.backgroundHeight = 0;
                }
            }
            else if (imageIndex < SpriteBank.loadEnd) {
                // A slot that already holds an image is kept, so a reload only fills slots that
                // releaseImages or a failure left empty.
                if (this.resources.images[imageIndex] == null) {
                    // Each racer has two ranges of sheets and only one is built: the second
                    // racer's depends on upgradeLevels[6], the first racer's on whether totalWins
                    // has reached 10. The draw methods apply the same tests when they choose a
                    // range.
                    if (imageIndex >= SpriteBank.sideBStart && imageIndex <= SpriteBank.sideBEnd) {
                        if (this.resources.upgradeLevels[6] == 0) {
                            // sheetLengths gives each sheet's full file length; the second racer's
                            // base sheets use entries from 1, its other range from 10, the first
                            // racer's from 5 and 14.
                            this.resources.images[imageIndex] = this.buildImage(true, SpriteBank.imagePaths[imageIndex], SpriteBank.sheetLengths[1 + (imageIndex - SpriteBank.sideBStart)], this.racers[1].skinA, this.racers[1].skinB, this.racers[1].skinC, this.racers[1].skinD, this.racers[1].skinE);
                        }
                    }
                    else if (imageIndex >= SpriteBank.sideBAltStart && imageIndex <= SpriteBank.sideBAltEnd) {
                        if (this.resources.upgradeLevels[6] != 0) {
                            this.resources.images[imageIndex] = this.buildImage(true, SpriteBank.imagePaths[imageIndex], SpriteBank.sheetLengths[10 + (imageIndex - SpriteBank.sideBAltStart)], this.racers[1].skinA, this.racers[1].skinB, this.racers[1].skinC, this.racers[1].skinD, this.racers[1].skinE);
                        }
                    }
                    else if (imageIndex >= SpriteBank.sideAStart && imageIndex <= SpriteBank.sideAEnd) {
                        if (this.resources.totalWins < 10) {
                            this.resources.images[imageIndex] = this.buildImage(flipSide, SpriteBank.imagePaths[imageIndex], SpriteBank.sheetLengths[5 + (imageIndex - SpriteBank.sideAStart)], this.racers[0].skinA, this.racers[0].skinB, this.racers[0].skinC, this.racers[0].skinD, this.racers[0].skinE);
                        }
                    }
                    else if (imageIndex >= SpriteBank.sideAAltStart && imageIndex <= SpriteBank.sideAAltEnd) {
                        if (this.resources.totalWins >= 10) {
                            this.resources.images[imageIndex] = this.buildImage(flipSide, SpriteBank.imagePaths[imageIndex], SpriteBank.sheetLengths[14 + (imageIndex - SpriteBank.sideAAltStart)], this.racers[0].skinA, this.racers[0].skinB, this.racers[0].skinC, this.racers[0].skinD, this.racers[0].skinE);
                        }
                    }
                    else {
                        // Slots outside both racers' ranges are plain images loaded as they are; a
                        // failure leaves the slot null, which the draw code checks before use.
                        try {
                            this.resources.images[imageIndex] = Image.createImage(SpriteBank.imagePaths[imageIndex]);
                        }
                        catch (Exception ex2) {
                            this.resources.images[imageIndex] = null;
                        }
                    }
                }
            }
            else {
                // Layout step: projects the court origin and three fixed points, then lifts each
                // anchor by part of its sprite's height from column 3 of the frame row, a quarter
                // for the overlay, an eighth for slot 3 and a third for slots 1 and 2.
                this.projectToScreen(0, 0, 0);
                this.overlayY = this.screenY + (SpriteBank.frameTable[SpriteBank.overlayFrame][3] >> 2);
                this.projectToScreen(-4480, 0, 0);
                this.slot3X = this.screenX;
                this.slot3Y = this.screenY + (SpriteBank.frameTable[SpriteBank.slot3Sprite][3] >> 3);
                this.projectToScreen(-3680, 0, 800);
                this.slot1X = this.screenX;
                this.slot1Y = this.screenY + SpriteBank.frameTable[SpriteBank.slot1Sprite][3] / 3;
                this.projectToScreen(3680, 0, -640);
                this.slot2X = this.screenX;
                this.slot2Y = this.screenY + SpriteBank.frameTable[SpriteBank.slot2Sprite][3] / 3;
                // Marks the images as loaded so releaseImages will free them later.
                this.ready = true;
                ok = true;
            }
        }
        catch (Exception e3) {}
        return ok;
    }
    
    /**
     * Frees the background, the recolour palette and every image slot in the load range, but only
     * after a completed load; loadStep is not touched here.
     */
    public void releaseImages() {
        if (this.ready) {
            this.ready = false;
            System.gc();
            this.background = null;
            this.palette = null;
            for (int i = SpriteBank.loadBase; i < SpriteBank.loadEnd; ++i) {
                this.resources.images[i] = null;
            }
            System.gc();
            Thread.yield();
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    /**
     * Prepares a new match: stops the current sound, restores the countdown for the mode, clears
     * each side's games and card flags, resets the per-match trainer columns and starts the first
     * point through resetRound.
     */
    public void reset(final boolean hardReset) {
        this.game.soundPlayer.stopCurrent();
        this.game.matchActive = true;
        this.hasStarted = false;
        this.retry = false;
        this.stage = 0;
        // Stage 0 will count this down by frameMillis; mode 1 gives a 2500 ms opening.
        this.countdown = RaceScreen.timeLimits[this.mode];
        this.playerWon = false;
        this.pauseMenuOpen = false;
        this.game.frameMillis = 0L;
        this.effectActive = false;
        for (int side = 0; side < 2; ++side) {
            this.racers[side].games = 0;
            this.racers[side].spareCount = 0;
            for (int card = 0; card < 6; ++card) {
                this.racers[side].cardFlags[card] = 0;
            }
        }
        this.gamesPlayed = 0;
        this.roundProgress = 0;
        // roundProgress was just set to 0, so the result depends only on roundCounts[round]; with one
        // lap the first lap is also the final one.
        if (this.roundProgress + 1 >= RaceScreen.roundCounts[this.round]) {
            this.lastRound = true;
        }
        else {
            this.lastRound = false;
        }
        this.tiebreak = false;
        // The second racer serves first outside mode 2 and the first racer in mode 2; resetRound
        // turns that into phase 4 or phase 1.
        this.bonusTimer = 1000;
        if (this.mode == 2) {
            this.servingSide = 0;
        }
        else {
            this.servingSide = 1;
        }
        // Clears any message and drops pendingPriority to 0 so the next message of any priority
        // can show.
        this.messageId = -1;
        this.messageFlag = -1;
        this.messageTimer = 0;
        this.pendingPriority = 0;
        for (int i = 0; i < 3; ++i) {
            this.gameWinners[i] = -1;
        }
        // Columns 4 and 5 are per-match, so they restart at zero, and column 2 snapshots the
        // progress carried in from earlier matches.
        for (int i = 0; i < 5; ++i) {
            this.upgrades[i][4] = 0;
            this.upgrades[i][5] = 0;
            this.upgrades[i][2] = this.upgrades[i][3];
        }
        this.resetRound();
    }
    
    /**
     * Tiebreaks start both players at 100 points, so the tiebreak checks in beginRound use
     * 106 as their threshold.
     */
    private void resetRound() {
        int startPos = 0;
        if (this.tiebreak) {
            startPos = 100;
        }
        for (int side = 0; side < 2; ++side) {
            this.racers[side].points = startPos;
        }
        // Serving side 0 starts in phase 1 and side 1 in phase 4; beginRound(true) keeps that
        // choice instead of swapping it.
        if (this.servingSide == 0) {
            this.phase = 1;
        }
        else {
            this.phase = 4;
        }
        this.faults = 0;
        this.beginRound(true);
        // Clears the message unless a message of priority above 0 is still pending.
        this.showMessage(-1, -1, 0, 0, 0);
    }
    
    /**
     * Called once per frame; while the pause menu is open only the menu is updated and the stage
     * machine is frozen.
     */
    public void update() {
        if (this.pauseMenuOpen) {
            this.game.repaintRequested = true;
            this.game.resources.updatePauseMenu();
            return;
        }
        this.game.repaintRequested = true;
        switch (this.stage) {
            case 0: {
                // Stage 0 holds both racers on frame 1 of the straight animation until the
                // countdown runs out, then hands over to live play with a full repaint.
                this.tickTimers();
                this.countdown -= this.game.frameMillis;
                if (this.countdown <= 0) {
                    this.stage = 1;
                    this.redraw = true;
                }
                this.racers[0].setAnimation(Racer.ANIM_STRAIGHT, false);
                this.racers[0].animFrame = 16;
                this.racers[1].setAnimation(Racer.ANIM_STRAIGHT, false);
                this.racers[1].animFrame = 16;
                break;
            }
            case 1: {
                if (this.retry) {
                    this.tickTimers();
                    break;
                }
                // Racers tick before the ball, and recordState runs after both, so each stored
                // record shows the frame's final positions.
                this.racers[0].tick(0);
                this.racers[1].tick(1);
                this.ball.update();
                this.tickTimers();
                this.recordState();
                // A round ends once the ball is back in state 0. Outside mode 2 it also has to
                // be at least 2000 ms into the race.
                if (this.ball.state == 0 && (this.mode == 2 || this.scoreTime >= 2000)) {
                    boolean replay = false;
                    // Only a point won by a human-controlled racer outside mode 2 is replayed;
                    // otherwise the next point starts at once, keeping the phase when faults is 1.
                    if (this.mode != 2 && !this.racers[this.pointWinner].computerControlled) {
                        replay = true;
                    }
                    if (replay) {
                        this.game.clearInput();
                        this.stage = 4;
                        this.redraw = true;
                        break;
                    }
                    this.beginRound(this.faults == 1);
                }
                break;
            }
            case 2: {
                this.racers[0].tick(0);
                this.racers[1].tick(1);
                this.ball.update();
                this.tickTimers();
                // After a game, play keeps animating until action or skip is pressed; input is
                // cleared on both the canvas and the racers so the press does not carry into the
                // next point.
                if (!this.game.skipPressed && !this.game.actionPressed) {
                    break;
                }
                this.game.clearInput();
                this.racers[0].clearInputs();
                this.racers[1].clearInputs();
                if (this.matchOver) {
                    if (!this.racers[this.matchWinner].computerControlled) {
                        // The result message depends on whether the match winner is human: 149 if
                        // so, 150 if not, shown for 6000 ms at priority 3 while stage 3 waits 5000
                        // ms.
                        this.showMessage(149, -1, this.game.midY, 6000, 3);
                    }
                    else {
                        this.showMessage(150, -1, this.game.midY, 6000, 3);
                    }
                    this.stage = 3;
                    this.resultTimer = 5000;
                    break;
                }
                this.stage = 1;
                // Service passes to the other side for the next game: 0 becomes 1 and 1 becomes 0.
                ++this.servingSide;
                this.servingSide &= 0x1;
                this.resetRound();
                break;
            }
            case 3: {
                this.racers[0].tick(0);
                this.racers[1].tick(1);
                this.ball.update();
                this.tickTimers();
                this.resultTimer -= this.game.frameMillis;
                // The match ends when the timer runs out or a key is pressed; endMatch hands
                // control back to the resources object.
                if (this.resultTimer <= 0 || this.game.actionPressed || this.game.skipPressed) {
                    this.game.skipPressed = false;
                    this.game.actionPressed = false;
                    this.game.matchActive = false;
                    this.game.resources.endMatch();
                    break;
                }
                break;
            }
            case 4: {
                // The replay advances one record per frame; it ends when playbackState reports the
                // buffer caught up or on a key press, and then the next point starts.
                if (this.playbackState() || this.game.actionPressed || this.game.skipPressed) {
                    this.game.clearInput();
                    this.racers[0].clearInputs();
                    this.racers[1].clearInputs();
                    this.stage = 1;
                    this.beginRound(this.faults == 1);
                    break;
                }
                break;
            }
        }
        // An exit request is handled after the stage step: it clears the key flags, opens the
        // pause menu, saves progress and forces one more full repaint.
        if (this.game.exitRequested) {
            this.game.actionPressed = false;
            this.game.skipPressed = false;
            this.game.exitRequested = false;
            this.pauseMenuOpen = true;
            this.resources.saveProgress();
            this.game.repaintRequested = true;
            this.redraw = true;
        }
    }
    
    /**
     * Paints the court, then sprites in depth order, then the HUD, the power bar and the soft
     * keys; while paused the menu is drawn on top.
     */
    public void paint(final Graphics g) {
        // With the pause menu open and no redraw pending, the scene is skipped and only the menu
        // is painted again.
        if (!this.pauseMenuOpen || this.redraw) {
            // drawFirstRacer or drawSecondRacer sets hudY again only for the serving racer, so a
            // racer that is culled or unloaded leaves no power bar.
            this.hudY = -1;
            g.setClip(0, 0, this.game.width, this.game.height);
            // Both black strips are as tall as the whole gap, top and bottom, and the centred
            // background then covers the middle; on a 320-high screen with a 280-high image, rows
            // 0 to 40 and 280 to 320 are filled.
            if (this.backgroundHeight < this.game.height) {
                final int strip = this.game.height - this.backgroundHeight;
                g.setColor(0);
                g.fillRect(0, 0, this.game.width, strip);
                g.fillRect(0, this.game.height - strip, this.game.width, strip);
            }
            if (this.background != null) {
                g.drawImage(this.background, this.game.centerX, this.game.height >> 1, 3);
            }
            this.redraw = false;
            // The ball is projected at ground level and its screen position is passed to the
            // Projectile for drawing; the black rectangle is half the sprite's height and marks
            // that ground spot.
            this.projectToScreen(this.ball.posX, 0, this.ball.distance);
            this.screenX -= this.ball.spriteWidth >> 1;
            this.screenY -= this.ball.spriteHeight >> 1;
            this.ball.screenX = this.screenX;
            this.ball.screenY = this.screenY;
            g.setColor(0);
            g.fillRect(this.screenX, this.screenY, this.ball.spriteWidth, this.ball.spriteHeight >> 1);
            // Draw order follows depth: effects and the ball are interleaved with the two racers
            // by comparing z, so nearer objects draw later.
            if (this.position > this.racers[0].targetPos) {
                this.drawEffect(g);
            }
            if (this.ball.distance > this.racers[0].targetPos) {
                this.ball.draw(g);
            }
            this.drawFirstRacer(g);
            if (this.position <= this.racers[0].targetPos && this.position > 0) {
                this.drawEffect(g);
            }
            if (this.ball.distance <= this.racers[0].targetPos && this.ball.distance > 0) {
                this.ball.draw(g);
            }
            g.setClip(0, 0, this.game.width, this.game.height);
            // The overlay and the three court sprites lie at depth 0, between the two racers'
            // halves of the court.
            if (this.resources.images[SpriteBank.overlayImage] != null) {
                g.drawImage(this.resources.images[SpriteBank.overlayImage], this.game.centerX, this.overlayY, 33);
            }
            this.resources.drawSprite(g, SpriteBank.slot1Sprite, this.slot1X, this.slot1Y, 0, 33);
            this.resources.drawSprite(g, SpriteBank.slot2Sprite, this.slot2X, this.slot2Y, 0, 33);
            this.resources.drawSprite(g, SpriteBank.slot3Sprite, this.slot3X, this.slot3Y, 0, 33);
            if (this.position <= 0 && this.position >= this.racers[1].targetPos) {
                this.drawEffect(g);
            }
            if (this.ball.distance <= 0 && this.ball.distance >= this.racers[1].targetPos) {
                this.ball.draw(g);
            }
            this.drawSecondRacer(g);
            if (this.position < this.racers[1].targetPos) {
                this.drawEffect(g);
            }
            if (this.ball.distance < this.racers[1].targetPos) {
                this.ball.draw(g);
            }
            this.drawHud(g);
            // The power bar shows only for a human server in state 1 or 2, with power above zero
            // and a bar position placed during this paint.
            if (!this.racers[this.servingSide].computerControlled && this.hudY != -1 && this.power > 0 && (this.racers[this.servingSide].state == 1 || this.racers[this.servingSide].state == 2)) {
                // Scales power to the 41-pixel bar: power 800 gives (800 >> 4) * 41 / 100 = 20
                // pixels. From 1440 on the bar is forced full and alternates colour with bit 0 of
                // blinkBits.
                int barHeight = (this.power >> 4) * 41 / 100;
                if (barHeight > 41) {
                    barHeight = 41;
                }
                g.setClip(0, 0, this.game.width, this.game.height);
                g.setColor(0);
                g.fillRect(this.hudX, this.hudY, 9, 41);
                if (this.power >= 1440) {
                    barHeight = 41;
                    if ((GameCanvas.blinkBits & 0x1) == 0x0) {
                        g.setColor(16711680);
                    }
                    else {
                        g.setColor(16776960);
                    }
                }
                else {
                    g.setColor(16752640);
                }
                // The fill grows upward from the bar's bottom edge, and the outline is drawn last
                // so it stays visible over the fill.
                g.fillRect(this.hudX, this.hudY + 41 - barHeight, 9, barHeight);
                g.setColor(16777215);
                g.drawRect(this.hudX, this.hudY, 9, 41);
            }
            if (!this.pauseMenuOpen) {
                g.setColor(0);
                int leftLabel = -1;
                // The left soft key offers continue only when a key press would act: stage 2 or 3
                // with no message up, or any time in the replay.
                if ((this.stage == 2 && this.messageId == -1) || (this.stage == 3 && this.messageId == -1) || this.stage == 4) {
                    leftLabel = GameCanvas.continueLabel;
                }
                this.game.drawSoftKeys(g, leftLabel, GameCanvas.pauseLabel);
            }
        }
        if (this.pauseMenuOpen) {
            this.game.resources.drawPauseMenu(g);
            this.game.drawSoftKeys(g, GameCanvas.selectLabel, GameCanvas.backLabel);
        }
    }
    
    /**
     * Draws the first racer's current frame by clipping to the frame's rectangle and drawing the
     * whole sheet shifted so only that frame shows through.
     */
    private void drawFirstRacer(final Graphics g) {
        // animFrame>>4 picks the frame within the animation. The update loop holds animFrame at 16
        // in stage 0, which selects frame 1.
        int frame = RaceScreen.frameOffsets[this.racers[0].animId] + (this.racers[0].animFrame >> 4);
        int spriteBase = SpriteBank.sideAStart;
        if (this.racers[0].animId == Racer.ANIM_CRASH_LEFT || this.racers[0].animId == Racer.ANIM_CRASH_RIGHT) {
            // The crash animations reuse frame rows placed before the dodge, spin and brake rows,
            // which frameTableA lacks, so those row counts are subtracted.
            frame -= RaceScreen.frameSteps[Racer.ANIM_DODGE_LEFT] + RaceScreen.frameSteps[Racer.ANIM_SPIN] + RaceScreen.frameSteps[Racer.ANIM_BRAKE];
        }
        // With 10 or more total wins the alternate sheets are used, and their rows sit 47 rows
        // further down frameTableA.
        if (this.resources.totalWins >= 10) {
            spriteBase = SpriteBank.sideAAltStart;
            frame += 47;
        }
        // A sheet that failed to load or build is null and the racer is simply not drawn, with no
        // HUD anchor placed.
        if (this.resources.images[spriteBase + RaceScreen.frameTableA[frame][6] - 1] == null) {
            return;
        }
        // Projects the racer's feet, then moves to a fixed top-left anchor; drawX and drawY are
        // read by the stage 0 label code in drawHud.
        this.projectToScreen(this.racers[0].lateralPos, 0, this.racers[0].targetPos);
        this.screenX -= 23;
        this.screenY -= 54;
        this.racers[0].drawX = this.screenX;
        this.racers[0].drawY = this.screenY;
        // The power bar sits 20 pixels above the anchor with its right edge 35 pixels to the right
        // of it.
        if (0 == this.servingSide) {
            this.hudX = this.screenX + 35 - 9;
            this.hudY = this.screenY - 20;
        }
        this.screenX += RaceScreen.frameTableA[frame][4];
        this.screenY += RaceScreen.frameTableA[frame][5];
        // Skips frames lying fully off screen; the tests use the frame's width and height, so a
        // frame only partly visible is still drawn.
        if (this.screenX <= -RaceScreen.frameTableA[frame][2] || this.screenX >= this.game.width || this.screenY <= -RaceScreen.frameTableA[frame][3] || this.screenY >= this.game.height) {
            return;
        }
        g.setClip(this.screenX, this.screenY, RaceScreen.frameTableA[frame][2], RaceScreen.frameTableA[frame][3]);
        g.drawImage(this.resources.images[spriteBase + RaceScreen.frameTableA[frame][6] - 1], this.screenX - RaceScreen.frameTableA[frame][0], this.screenY - RaceScreen.frameTableA[frame][1], 20);
    }
    
    /**
     * Draws the second racer the same way as the first, using frameTableB with its own anchor of
     * 29 by 65 pixels and no crash adjustment.
     */
    private void drawSecondRacer(final Graphics g) {
        int frame = RaceScreen.frameOffsets[this.racers[1].animId] + (this.racers[1].animFrame >> 4);
        int spriteBase = SpriteBank.sideBStart;
        // A nonzero upgradeLevels[6] selects the alternate sheets, whose rows begin 61 rows
        // further down frameTableB.
        if (this.resources.upgradeLevels[6] != 0) {
            spriteBase = SpriteBank.sideBAltStart;
            frame += 61;
        }
        if (this.resources.images[spriteBase + RaceScreen.frameTableB[frame][6] - 1] == null) {
            return;
        }
        this.projectToScreen(this.racers[1].lateralPos, 0, this.racers[1].targetPos);
        this.screenX -= 29;
        this.screenY -= 65;
        this.racers[1].drawX = this.screenX;
        this.racers[1].drawY = this.screenY;
        if (1 == this.servingSide) {
            this.hudX = this.screenX + 51 - 9;
            this.hudY = this.screenY - 20;
        }
        this.screenX += RaceScreen.frameTableB[frame][4];
        this.screenY += RaceScreen.frameTableB[frame][5];
        if (this.screenX <= -RaceScreen.frameTableB[frame][2] || this.screenX >= this.game.width || this.screenY <= -RaceScreen.frameTableB[frame][3] || this.screenY >= this.game.height) {
            return;
        }
        g.setClip(this.screenX, this.screenY, RaceScreen.frameTableB[frame][2], RaceScreen.frameTableB[frame][3]);
        g.drawImage(this.resources.images[spriteBase + RaceScreen.frameTableB[frame][6] - 1], this.screenX - RaceScreen.frameTableB[frame][0], this.screenY - RaceScreen.frameTableB[frame][1], 20);
    }
    
    /**
     * Starts a point: swaps the phase unless keepSides is set, clears per-point flags and the
     * replay buffer, restarts racers and ball, then shows deuce or game-point messages from the
     * current points.
     */
    public void beginRound(final boolean keepSides) {
        this.redraw = true;
        if (!keepSides) {
            this.faults = 0;
            if (this.phase == 1) {
                this.phase = 2;
            }
            else if (this.phase == 2) {
                this.phase = 1;
            }
            else if (this.phase == 3) {
                this.phase = 4;
            }
            else if (this.phase == 4) {
                this.phase = 3;
            }
        }
        this.pointOver = false;
        this.scoreDelay = 2000;
        this.scoreTime = 0;
        this.gamesShown = false;
        this.matchOver = false;
        this.clearHistory();
        this.racers[0].begin(0);
        this.racers[1].begin(1);
        this.ball.start();
        // Ties count side 1 as the leader, so the trailer is side 0 when points are equal.
        int leader;
        if (this.racers[0].points > this.racers[1].points) {
            leader = 0;
        }
        else {
            leader = 1;
        }
        final int trailer = leader + 1 & 0x1;
        boolean gamePoint = false;
        if (!this.tiebreak) {
            // In a normal game the points run 0 to 4: 3 all shows message 143 at priority 1, while
            // a side at 3 against fewer, or either side at 4, is game point.
            if (this.racers[0].points == 3 && this.racers[1].points == 3) {
                this.showMessage(143, -1, this.game.midY, 2000, 1);
            }
            else if ((this.racers[0].points == 3 && this.racers[1].points < 3) || (this.racers[1].points == 3 && this.racers[0].points < 3) || this.racers[0].points == 4 || this.racers[1].points == 4) {
                gamePoint = true;
            }
        }
        else if (this.racers[leader].points >= 106 && this.racers[trailer].points <= this.racers[leader].points - 1) {
            gamePoint = true;
        }
        if (gamePoint) {
            // A leader who already has one game could win the match with this point, which shows
            // message 147 instead of 145.
            if (this.racers[leader].games == 1) {
                this.showMessage(147, -1, this.game.midY, 2000, 3);
            }
            else {
                this.showMessage(145, -1, this.game.midY, 2000, 3);
            }
        }
    }
    
    /**
     * Closes a game: the side with more points wins, and a tie goes to side 1. It records the
     * game, moves to stage 2, checks for a match win and sets both racers' states and animations.
     */
    public void winGame() {
        final boolean tail = false;
        int winner = -1;
        int loser = -1;
        this.gamesShown = false;
        this.matchOver = false;
        this.pointOver = false;
        if (this.racers[0].points > this.racers[1].points) {
            winner = 0;
        }
        else {
            winner = 1;
        }
        loser = winner + 1 & 0x1;
        this.game.clearInput();
        this.stage = 2;
        this.resultTimer = 4000;
        this.gamesShown = true;
        // gameWinners holds three entries. A second win for the same side sets matchOver, which
        // stage 2 turns into the end of the match; this keeps gamesPlayed below 3.
        this.gameWinners[this.gamesPlayed] = winner;
        ++this.gamesPlayed;
        ++this.racers[winner].games;
        // Two games win the match; playerWon is set only when the winner is human.
        if (this.racers[winner].games == 2) {
            this.matchOver = true;
            this.matchWinner = winner;
            if (!this.racers[winner].computerControlled) {
                this.playerWon = true;
            }
        }
        // Plays the sound with id bgm3Id through soundPlayer for a finished game.
        this.game.soundPlayer.play(SoundPlayer.bgm3Id, 64, 1);
        // If side 1 wins, it takes state 7 and side 0 state 6; when the match is over, the spin
        // animation is used for mode 0 at progressStep 6, and brake otherwise, with pendingAnim
        // set to match.
        if (winner == 1) {
            this.racers[winner].state = 7;
            this.racers[winner + 1 & 0x1].state = 6;
            this.pendingAnim = 0;
            if (this.matchOver) {
                if (this.game.resources.progressStep == 6 && this.mode == 0) {
                    this.racers[winner].setAnimation(Racer.ANIM_SPIN, true);
                    this.pendingAnim = 5;
                }
                else {
                    this.racers[winner].setAnimation(Racer.ANIM_BRAKE, true);
                    this.pendingAnim = 3;
                }
            }
            else if (tail) {
                this.racers[winner].setAnimation(Racer.ANIM_BRAKE, true);
                this.pendingAnim = 2;
            }
        }
        else {
            // If side 0 wins, both racers go to state 6 and the straight animation.
            this.racers[0].state = 6;
            this.racers[0].setAnimation(Racer.ANIM_STRAIGHT, true);
            this.racers[1].state = 6;
            this.racers[1].setAnimation(Racer.ANIM_STRAIGHT, true);
        }
    }
    
    /**
     * Projects a world point into screenX and screenY: it moves the point by a fixed camera
     * offset, rotates it by a fixed angle through GameCanvas's sin and cos scaled by 1024, then
     * divides by depth for perspective.
     */
    public void projectToScreen(final int wx, final int wy, final int wz) {
        final int angle = 138;
        final int cx = wz + 29884;
        final int cy = wy - 16542;
        // The shift by 10 removes the 1024 scale of the sine and cosine values.
        final int rx = cx * GameCanvas.cos(angle) - cy * GameCanvas.sin(angle) >> 10;
        final int ry = cy * GameCanvas.cos(angle) + cx * GameCanvas.sin(angle) >> 10;
        // A depth of zero becomes 1, so no point divides by zero, at the cost of a huge offset for
        // points that land there.
        final int depth = (rx == 0) ? 1 : rx;
        // Larger depth pulls points toward the centre; with a depth of 9370, wx -4480 lands 448
        // pixels right of centerX.
        this.screenX = this.centerX - wx * 937 / depth;
        this.screenY = this.centerY - ry * 706 / depth;
        // cy + 16542 is just wy again, so height above the ground lowers the point on screen in
        // proportion to 706 / depth.
        this.screenY += (cy + 16542) * 706 / depth;
    }
    
    /**
     * Replaces the current message if priority is at least pendingPriority; an id of -1 clears it
     * and drops pendingPriority to -1 so any later message wins.
     */
    public void showMessage(final int id, final int arg, final int y, final int duration, final int priority) {
        if (priority >= this.pendingPriority) {
            // Moving from no message to a message needs a full repaint, since the message area was
            // not drawn before.
            if (this.messageId == -1) {
                this.redraw = true;
            }
            this.messageId = id;
            this.messageFlag = arg;
            this.messageValue = y;
            this.messageTimer = duration;
            if (id == -1) {
                this.pendingPriority = -1;
                this.redraw = true;
            }
            else {
                this.pendingPriority = priority;
            }
        }
    }
    
    /**
     * Draws the message line centred about midY using the sprite font, and the optional second
     * line below it at one and a half glyph heights.
     */
    public void drawMessage(final Graphics g) {
        if (this.messageId == -1) {
            return;
        }
        int tall = this.game.midY - (SpriteBank.frameTable[SpriteBank.letterBase][3] >> 1);
        this.drawText(g, Strings.get(this.messageId), this.game.centerX, tall, 17);
        if (this.messageFlag == -1) {
            return;
        }
        tall += SpriteBank.frameTable[SpriteBank.letterBase][3] + (SpriteBank.frameTable[SpriteBank.letterBase][3] >> 1);
        this.drawText(g, Strings.get(this.messageFlag), this.game.centerX, tall, 17);
    }
    
    /**
     * Sums the sprite widths of s: spaces use the space frame's width, uppercase A to Z, four
     * accented capitals and the period have frames, and every other character adds nothing.
     */
    public int measureText(final String s) {
        final int length = s.length();
        int total = 0;
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            if (ch == ' ') {
                total += SpriteBank.frameTable[SpriteBank.spaceFrame][2];
            }
            else {
                int frame = -1;
                if (ch == '\u00c9') {
                    frame = SpriteBank.eAcuteFrame;
                }
                else if (ch == '\u00c0') {
                    frame = SpriteBank.aGraveFrame;
                }
                else if (ch == '\u00dc') {
                    frame = SpriteBank.uDiaeresisFrame;
                }
                else if (ch == '\u00d3') {
                    frame = SpriteBank.oAcuteFrame;
                }
                else if (ch == '.') {
                    frame = SpriteBank.periodFrame;
                }
                else if (ch >= 'A' && ch <= 'Z') {
                    frame = SpriteBank.letterBase + (ch - 'A');
                }
                if (frame != -1) {
                    total += SpriteBank.frameTable[frame][2];
                }
            }
        }
        return total;
    }
    
    /**
     * Draws s with the sprite font; anchor bit 1 centres it on x and bit 8 right-aligns it, while
     * y is always the top edge.
     */
    public void drawText(final Graphics g, final String s, int x, final int y, final int anchor) {
        // Without the font image nothing is drawn, so callers see no error and no text.
        if (this.resources.images[SpriteBank.fontImage] == null) {
            return;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= this.measureText(s) >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= this.measureText(s);
        }
        final int length = s.length();
        for (int i = 0; i < length; ++i) {
            final char ch = s.charAt(i);
            if (ch == ' ') {
                x += SpriteBank.frameTable[SpriteBank.spaceFrame][2];
            }
            else {
                int frame = -1;
                if (ch == '\u00c9') {
                    frame = SpriteBank.eAcuteFrame;
                }
                else if (ch == '\u00c0') {
                    frame = SpriteBank.aGraveFrame;
                }
                else if (ch == '\u00dc') {
                    frame = SpriteBank.uDiaeresisFrame;
                }
                else if (ch == '\u00d3') {
                    frame = SpriteBank.oAcuteFrame;
                }
                else if (ch == '.') {
                    frame = SpriteBank.periodFrame;
                }
                else if (ch >= 'A' && ch <= 'Z') {
                    frame = SpriteBank.letterBase + (ch - 'A');
                }
                // Characters with no frame are skipped without advancing x, so lowercase letters
                // vanish instead of leaving gaps.
                if (frame == -1) {
                    continue;
                }
                this.resources.drawSprite(g, frame, x, y, 0, 20);
                x += SpriteBank.frameTable[frame][2];
            }
        }
    }
    
    /**
     * Advances the blink timers of the trainer bars in mode 2 and expires the current message when
     * its time runs out.
     */
    private void tickTimers() {
        if (this.mode == 2) {
            for (int i = 0; i < 5; ++i) {
                if (this.upgrades[i][5] > 0) {
                    this.upgrades[i][5] -= this.game.frameMillis;
                }
            }
        }
        if (this.messageId == -1) {
            return;
        }
        this.messageTimer -= this.game.frameMillis;
        if (this.messageTimer <= 0) {
            // While retry is set, message 151 running out chains into 152 at priority 6; any other
            // expiry clears the message and retry together.
            if (this.retry && this.messageId == 151) {
                this.showMessage(152, -1, this.game.midY, 2000, 6);
            }
            else {
                this.retry = false;
                this.messageId = -1;
                this.pendingPriority = -1;
                this.redraw = true;
            }
        }
    }
    
    private void drawHud(final Graphics g) {
        // During the replay the HUD shows only the blinking replay label, and the message is not
        // drawn.
        if (this.stage == 4) {
            if ((GameCanvas.blinkBits & 0x2) == 0x0) {
                this.drawText(g, Strings.get(144), 4, 4, 20);
            }
            return;
        }
        else if (this.mode == 2) {
            // Mode 2 draws the trainer panel: a title box sized to its text, then one row per stat
            // with a bar filled in proportion to progress.
            final int width = 4 + this.game.textWidth(Strings.get(89), 3);
            final int textHeight = this.game.lineHeights[3] + 2;
            int x = 2;
            int y = 3;
            final int labelWidth = 44;
            final int lineWidth = 40;
            final int spareHeight = 6;
            final int ruleGap = spareHeight - 1;
            final int entryGap = textHeight;
            g.setColor(0);
            g.setClip(0, 0, this.game.width, this.game.height);
            g.fillRect(x, y, width, textHeight);
            this.game.drawText(g, Strings.get(89), x + 2, y + 1, 20, -1, 3, false);
            final int lineX = x + labelWidth;
            y = 8 + entryGap;
            for (int i = 0; i < 5; ++i) {
                g.setClip(0, 0, this.game.width, this.game.height);
                g.setColor(0);
                g.fillRect(x, y, labelWidth + lineWidth, spareHeight);
                // A stat that was just stepped by addProgress blinks its bar on bit 1 of blinkBits
                // for 1000 ms; progress 50 fills (40 - 2) * 50 / 100 = 19 pixels.
                if (this.upgrades[i][5] > 0) {
                    if ((GameCanvas.blinkBits & 0x2) != 0x0) {
                        g.setColor(16777215);
                        g.fillRect(lineX, y, (lineWidth - 2) * this.upgrades[i][3] / 100, spareHeight);
                    }
                }
                else {
                    g.setColor(16777215);
                    g.fillRect(lineX, y, (lineWidth - 2) * this.upgrades[i][3] / 100, spareHeight);
                }
                g.setColor(8421504);
                g.drawLine(lineX, y, x + labelWidth, y + ruleGap);
                g.drawLine(lineX + lineWidth - 2, y, lineX + lineWidth - 2, y + ruleGap);
                // A freshly upgraded label blinks together with its bar
                if (this.upgrades[i][5] <= 0 || (GameCanvas.blinkBits & 0x2) != 0x0) {
                    this.game.drawText(g, Strings.get(this.upgrades[i][0]), x + 2, y - 4, 20, -1, 3, false);
                }
                y += entryGap;
            }
        }
        else {
            // Stage 0 puts each racer's label next to its sprite using the drawX and drawY saved
            // by the draw methods, over a banner that names the level or mode.
            if (this.stage == 0) {
                this.game.drawText(g, this.racers[0].label, this.racers[0].drawX + 23, this.racers[0].drawY + 59, 17, -1, 3, false);
                this.game.drawText(g, this.racers[1].label, this.racers[1].drawX + 29, this.racers[1].drawY, 17, -1, 3, false);
                g.setClip(0, 0, this.game.width, this.game.height);
                g.setColor(0);
                g.fillRect(0, this.game.midY - this.game.lineHeights[3], this.game.width, this.game.lineHeights[3] << 1);
                g.setColor(16777215);
                g.drawLine(0, this.game.midY - this.game.lineHeights[3], this.game.width, this.game.midY - this.game.lineHeights[3]);
                g.drawLine(0, this.game.midY + this.game.lineHeights[3], this.game.width, this.game.midY + this.game.lineHeights[3]);
                String str;
                if (this.mode == 0) {
                    if (this.resources.progressStep == 6) {
                        str = Strings.get(115);
                    }
                    else if (this.resources.progressStep == 5) {
                        str = Strings.get(114);
                    }
                    else {
                        // The level number counts from the start of the selected court's level
                        // group; progressStep 3 with a group starting at 2 shows level 2.
                        final int levelStart = SpriteBank.levelStarts[SpriteBank.levelTable[this.resources.selectedCourt][1]];
                        final int levelNum = 1 + (this.resources.progressStep - levelStart);
                        str = this.resources.formatString(Strings.get(113), levelNum);
                    }
                }
                else if (this.mode == 1) {
                    str = Strings.get(41);
                }
                else {
                    str = Strings.get(23);
                }
                this.game.drawText(g, str, this.game.centerX, this.game.midY, 3, -1, 3, false);
            }
            // The score timers advance only here, once per painted frame, so the 2000 ms delay and
            // the scoreTime check in update both depend on paint being called.
            if (this.pointOver) {
                this.scoreDelay -= this.game.frameMillis;
                if (this.scoreDelay <= 0) {
                    this.scoreTime += this.game.frameMillis;
                    g.setClip(0, 0, this.game.width, this.game.height);
                    final int glyphY = this.game.midY - (SpriteBank.frameTable[SpriteBank.digit0][3] >> 1);
                    if (this.resources.images[SpriteBank.tableImage] != null) {
                        final int pointsA = this.racers[0].points;
                        final int pointsB = this.racers[1].points;
                        final int language = GameCanvas.language;
                        // points indexes the five glyph lists, so it must be 0..4 here; tiebreak
                        // points of 100 and up are out of range.
                        final int glyphCountA = RaceScreen.scoreGlyphs[language][pointsA].length;
                        final int glyphCountB = RaceScreen.scoreGlyphs[language][pointsB].length;
                        int totalWidth = SpriteBank.frameTable[SpriteBank.separatorFrame][2] + 4;
                        for (int i = 0; i < glyphCountA; ++i) {
                            totalWidth += SpriteBank.frameTable[RaceScreen.scoreGlyphs[language][pointsA][i]][2];
                        }
                        for (int i = 0; i < glyphCountB; ++i) {
                            totalWidth += SpriteBank.frameTable[RaceScreen.scoreGlyphs[language][pointsB][i]][2];
                        }
                        int drawX = this.game.centerX - (totalWidth >> 1);
                        for (int i = 0; i < glyphCountB; ++i) {
                            final int frame = RaceScreen.scoreGlyphs[language][pointsB][i];
                            this.resources.drawSprite(g, frame, drawX, glyphY, 0, 20);
                            drawX += SpriteBank.frameTable[frame][2];
                        }
                        this.resources.drawSprite(g, SpriteBank.separatorFrame, drawX + 2, glyphY, 0, 20);
                        drawX += SpriteBank.frameTable[SpriteBank.separatorFrame][2] + 4;
                        for (int i = 0; i < glyphCountA; ++i) {
                            final int frame = RaceScreen.scoreGlyphs[language][pointsA][i];
                            this.resources.drawSprite(g, frame, drawX, glyphY, 0, 20);
                            drawX += SpriteBank.frameTable[frame][2];
                        }
                    }
                    final int nameY = glyphY + (SpriteBank.frameTable[SpriteBank.digit0][3] + 4);
                    // Side 1's label is right-aligned 8 pixels left of centre and side 0's is
                    // left-aligned 8 pixels right of it, under their own scores.
                    this.game.drawText(g, this.racers[1].label, this.game.centerX - 8, nameY, 24, -1, 3, false);
                    this.game.drawText(g, this.racers[0].label, this.game.centerX + 8, nameY, 20, -1, 3, false);
                }
            }
            // The game tally panel appears once a game has been won, except in the result stage or
            // while a message covers the centre.
            if (this.gamesShown && this.stage != 3 && this.messageId == -1) {
                final int boxX = this.game.centerX - (SpriteBank.frameTable[SpriteBank.panelFrame][2] >> 1);
                final int boxY = this.game.midY - (SpriteBank.frameTable[SpriteBank.panelFrame][3] >> 1);
                this.resources.drawSprite(g, SpriteBank.panelFrame, boxX, boxY, 0, 20);
                for (int i = 0; i < this.gamesPlayed; ++i) {
                    // One marker per finished game, in the column for its order and the row for
                    // its winner.
                    this.resources.drawSprite(g, SpriteBank.markerFrame, boxX + SpriteBank.markerX[i], boxY + SpriteBank.markerY[this.gameWinners[i]], 0, 20);
                }
                // After a 2-0 start the third column is filled for both rows with the tie frame,
                // since the third game is never played.
                if (this.gamesPlayed == 2 && this.gameWinners[0] == this.gameWinners[1]) {
                    this.resources.drawSprite(g, SpriteBank.tieFrame, boxX + SpriteBank.markerX[2], boxY + SpriteBank.markerY[0], 0, 20);
                    this.resources.drawSprite(g, SpriteBank.tieFrame, boxX + SpriteBank.markerX[2], boxY + SpriteBank.markerY[1], 0, 20);
                }
                this.game.drawText(g, this.racers[0].label, boxX + 40, boxY + 22, 3, -1, 3, false);
                this.game.drawText(g, this.racers[1].label, boxX + 40, boxY + 45, 3, -1, 3, false);
            }
        }
        this.drawMessage(g);
    }
    
    /**
     * Counts one call toward the current tier's threshold; on reaching it, adds delta to the
     * stat's progress, and a crossing of 100 raises the level by 5 and the matching second-racer
     * attribute by 5, both capped at 100.
     */
    public void addProgress(final int upgrade, final int delta) {
        final int tier = this.resources.upgradeLevels[upgrade] / 5;
        // Levels of 100 or more give tier 20 and beyond, which has no threshold, so the stat stops
        // growing.
        if (tier < 20) {
            ++this.upgrades[upgrade][1];
            // Example: level 10 is tier 2 with threshold 5, so the fifth call adds delta; delta 30
            // on progress 80 gives 110, which wraps to 10 and counts one level-up.
            if (this.upgrades[upgrade][1] >= RaceScreen.upgradeThresholds[upgrade][tier]) {
                this.upgrades[upgrade][1] = 0;
                this.upgrades[upgrade][3] += delta;
                if (this.upgrades[upgrade][3] >= 100) {
                    this.upgrades[upgrade][3] -= 100;
                    ++this.upgrades[upgrade][4];
                    if (this.resources.upgradeLevels[upgrade] <= 95) {
                        this.resources.upgradeLevels[upgrade] += 5;
                    }
                    switch (upgrade) {
                        case 0: {
                            if (this.racers[1].skill <= 95) {
                                this.racers[1].skill += 5;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (this.racers[1].aggression <= 95) {
                                this.racers[1].aggression += 5;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (this.racers[1].fear <= 95) {
                                this.racers[1].fear += 5;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (this.racers[1].accuracy <= 95) {
                                this.racers[1].accuracy += 5;
                                break;
                            }
                            break;
                        }
                        case 4: {
                            if (this.racers[1].caution <= 95) {
                                this.racers[1].caution += 5;
                                break;
                            }
                            break;
                        }
                    }
                }
                // Every threshold step, even one that does not level up, starts the 1000 ms blink
                // shown in the trainer panel.
                this.upgrades[upgrade][5] = 1000;
            }
        }
    }
    
    /**
     * Empties the replay buffer and gives recording 1000 ms to run on after the point is decided.
     */
    public void clearHistory() {
        this.historyWrite = 0;
        this.historyRead = 0;
        this.historyTimer = 1000;
    }
    
    /**
     * Appends the ball position, then for each racer its lateral and depth position and its
     * animation id and frame, as one 11-int record.
     */
    public void recordState() {
        // After the point, recording stops once historyTimer drops below zero, so the replay ends
        // about a second after the point.
        if (this.pointOver) {
            this.historyTimer -= this.game.frameMillis;
            if (this.historyTimer < 0) {
                return;
            }
        }
        // Ring buffer of eleven values per frame used for the replay
        this.history[this.historyWrite++] = this.ball.posX;
        this.history[this.historyWrite++] = this.ball.height;
        this.history[this.historyWrite++] = this.ball.distance;
        this.history[this.historyWrite++] = this.racers[0].lateralPos;
        this.history[this.historyWrite++] = this.racers[0].targetPos;
        this.history[this.historyWrite++] = this.racers[0].animId;
        this.history[this.historyWrite++] = this.racers[0].animFrame;
        this.history[this.historyWrite++] = this.racers[1].lateralPos;
        this.history[this.historyWrite++] = this.racers[1].targetPos;
        this.history[this.historyWrite++] = this.racers[1].animId;
        this.history[this.historyWrite++] = this.racers[1].animFrame;
        // 715 is 65 records of 11, so the write index wraps exactly on a record boundary.
        if (this.historyWrite >= 715) {
            this.historyWrite = 0;
        }
        // Equal indexes would mean empty, so when writing catches up with reading the oldest
        // record is dropped; at most 64 records are kept.
        if (this.historyRead == this.historyWrite) {
            this.historyRead += 11;
            if (this.historyRead >= 715) {
                this.historyRead = 0;
            }
        }
    }
    
    /**
     * Restores one recorded frame into the ball and racers and returns true once the buffer is
     * used up, or at once if it was empty.
     */
    public boolean playbackState() {
        if (this.historyWrite == this.historyRead) {
            return true;
        }
        this.ball.posX = this.history[this.historyRead++];
        this.ball.height = this.history[this.historyRead++];
        this.ball.distance = this.history[this.historyRead++];
        this.racers[0].lateralPos = this.history[this.historyRead++];
        this.racers[0].targetPos = this.history[this.historyRead++];
        this.racers[0].animId = this.history[this.historyRead++];
        this.racers[0].animFrame = this.history[this.historyRead++];
        this.racers[1].lateralPos = this.history[this.historyRead++];
        this.racers[1].targetPos = this.history[this.historyRead++];
        this.racers[1].animId = this.history[this.historyRead++];
        this.racers[1].animFrame = this.history[this.historyRead++];
        if (this.historyRead >= 715) {
            this.historyRead = 0;
        }
        return this.historyRead == this.historyWrite;
    }
    
    /**
     * Places an effect at a world point: position keeps the depth for paint's draw order, and the
     * screen point is fixed at once, so the effect stays where it started.
     */
    public void startEffect(final int wx, final int wz) {
        this.position = wz;
        this.projectToScreen(wx, 0, wz);
        this.effectX = this.screenX;
        this.effectY = this.screenY;
        this.effectFrame = 0;
        this.effectActive = true;
    }
    
    /**
     * Advances the effect on each call, which paint makes once per frame: effectFrame steps by 4
     * and the shown frame is effectFrame >> 4, so frame 0 lasts 3 paints, frames 1 to 3 last 4
     * each, and the 16th call ends it.
     */
    public void drawEffect(final Graphics g) {
        if (!this.effectActive) {
            return;
        }
        this.effectFrame += 4;
        final int f = this.effectFrame >> 4;
        if (f > 3) {
            this.effectActive = false;
            return;
        }
        this.resources.drawSprite(g, SpriteBank.effectFrameBase + f, this.effectX, this.effectY, 0, 33);
    }
    
    /**
     * Rebuilds all of the first racer's sheets in the range its win count selects, with the colour
     * swap off, so new skin values show without a full reload.
     */
    public void reloadOpponentImages() {
        int start = SpriteBank.sideAStart;
        int end = SpriteBank.sideAEnd;
        int paletteOffset = 5;
        if (this.resources.totalWins >= 10) {
            start = SpriteBank.sideAAltStart;
            end = SpriteBank.sideAAltEnd;
            paletteOffset = 14;
        }
        for (int i = start; i < end + 1; ++i) {
            if (this.resources.images[i] != null) {
                this.resources.images[i] = null;
            }
            this.resources.images[i] = this.buildImage(false, SpriteBank.imagePaths[i], SpriteBank.sheetLengths[paletteOffset + (i - start)], this.racers[0].skinA, this.racers[0].skinB, this.racers[0].skinC, this.racers[0].skinD, this.racers[0].skinE);
        }
    }
    
    /**
     * Reads a whole PNG resource, overwrites parts of its palette chunk with colour runs from the
     * skin records, fixes the chunk's CRC-32 and decodes the patched bytes; returns null when the
     * palette file or the palette chunk cannot be found.
     */
    public Image buildImage(final boolean mirror, final String path, final int fileLength, final int skinA, final int skinB, final int skinC, final int skinD, final int skinE) {
        Image result = null;
        // fileLength is the whole file's length, so the buffer must hold the entire PNG
        // for readFully and createImage to see every byte.
        final byte[] chunk = new byte[fileLength];
        int colorC = skinC;
        // With the first argument true, skin C 0 and the default skin trade places; any other
        // value passes through unchanged.
        if (mirror) {
            if (colorC == 0) {
                colorC = this.resources.defaultSkin;
            }
            else if (colorC == this.resources.defaultSkin) {
                colorC = 0;
            }
        }
        if (this.palette == null) {
            this.palette = new byte[2880];
            DataInputStream pal = null;
            try {
                pal = new DataInputStream(this.getClass().getResourceAsStream("/Clothes.pal"));
                pal.readFully(this.palette);
            }
            catch (Exception e) {
                // A failed palette read leaves palette null, so the next call tries the file
                // again.
                this.palette = null;
                return null;
            }
            if (pal != null) {
                try {
                    pal.close();
                }
                catch (Exception ex) {}
                pal = null;
            }
        }
        DataInputStream src = new DataInputStream(this.getClass().getResourceAsStream(path));
        try {
            // A short or missing resource leaves the rest of the buffer zeroed; the palette search
            // then usually fails and null is returned.
            src.readFully(chunk);
        }
        catch (Exception ex2) {}
        try {
            src.close();
        }
        catch (Exception ex3) {}
        // Locate the PNG "PLTE" chunk
        int palOffset = -1;
        // The search stops at the first match, and pos + 5 < fileLength keeps the four-byte
        // compare inside the buffer.
        for (int pos = 0; pos + 5 < fileLength && palOffset == -1; ++pos) {
            if (chunk[pos] == 80 && chunk[pos + 1] == 76 && chunk[pos + 2] == 84 && chunk[pos + 3] == 69) {
                palOffset = pos;
            }
        }
        if (palOffset == -1) {
            return null;
        }
        // Moves past the four tag bytes to the RGB entries, three bytes per colour.
        palOffset += 4;
        // Five runs are copied, each from its own offset in the 288-byte skin record: 16 colours
        // from skin A, 8 from B, 16 from C, 8 from D and 48 from E. Entries 24 to 31 and 56 to 175
        // keep the file's colours.
        for (int b = 0; b < 48; ++b) {
            chunk[palOffset + 0 + b] = this.palette[288 * skinA + 0 + b];
        }
        for (int b = 0; b < 24; ++b) {
            chunk[palOffset + 48 + b] = this.palette[288 * skinB + 48 + b];
        }
        for (int b = 0; b < 48; ++b) {
            chunk[palOffset + 96 + b] = this.palette[288 * colorC + 72 + b];
        }
        for (int b = 0; b < 24; ++b) {
            chunk[palOffset + 144 + b] = this.palette[288 * skinD + 120 + b];
        }
        for (int b = 0; b < 144; ++b) {
            chunk[palOffset + 528 + b] = this.palette[288 * skinE + 144 + b];
        }
        // Back to the tag, because the PNG CRC covers the chunk type as well as its data.
        palOffset -= 4;
        // Builds the standard CRC-32 table with the reflected polynomial that PNG uses, once for
        // the object's lifetime.
        if (!this.crcReady) {
            for (int entry = 0; entry < 256; ++entry) {
                long crc = entry;
                for (int bit8 = 0; bit8 < 8; ++bit8) {
                    if ((crc & 0x1L) != 0x0L) {
                        crc = (0xEDB88320L ^ crc >> 1);
                    }
                    else {
                        crc >>= 1;
                    }
                }
                this.crcTable[entry] = crc;
            }
            this.crcReady = true;
        }
        // Recompute the CRC of the patched PLTE chunk
        long crc2 = 4294967295L;
        // 772 bytes are the 4 tag bytes and 768 palette bytes, so the chunk must hold all 256
        // colours for the CRC to match.
        for (int entry2 = 0; entry2 < 772; ++entry2) {
            crc2 = (this.crcTable[(int)((crc2 ^ chunk[palOffset + entry2]) & 0xFFL)] ^ crc2 >> 8);
        }
        crc2 ^= 4294967295L;
        // The CRC is stored big-endian right after the 768 palette bytes; with the tag at byte 37
        // it fills bytes 809 to 812.
        chunk[palOffset + 4 + 768] = (byte)(crc2 >> 24 & 0xFFL);
        chunk[palOffset + 4 + 768 + 1] = (byte)(crc2 >> 16 & 0xFFL);
        chunk[palOffset + 4 + 768 + 2] = (byte)(crc2 >> 8 & 0xFFL);
        chunk[palOffset + 4 + 768 + 3] = (byte)(crc2 & 0xFFL);
        // createImage can throw on bad data; loadImage catches that and leaves the slot empty.
        result = Image.createImage(chunk, 0, fileLength);
        return result;
    }
    
    /**
     * Sets up per-match defaults, then builds the ball and both racers, which receive this screen,
     * so every field they might read is set first.
     */
    public RaceScreen(final GameCanvas game) {
        this.loadStep = 0;
        this.pauseMenuOpen = false;
        this.redraw = false;
        this.retry = false;
        this.hasStarted = false;
        this.playerWon = false;
        this.power = 0;
        this.phase = 1;
        this.stage = 0;
        this.mode = 0;
        this.skin = 0;
        this.ready = false;
        this.background = null;
        this.palette = null;
        this.gameWinners = new int[] { -1, -1, -1 };
        this.pendingPriority = 0;
        this.messageId = -1;
        this.messageFlag = -1;
        this.messageValue = 0;
        this.messageTimer = 0;
        this.countdown = 0;
        this.resultTimer = 0;
        this.pendingAnim = 0;
        this.gamesPlayed = 0;
        this.round = 0;
        this.roundProgress = 0;
        this.lastRound = false;
        this.tiebreak = false;
        this.servesLeft = 0;
        this.stakeA = 0;
        this.servingSide = 0;
        this.faults = 0;
        this.lastHitter = 0;
        this.pointOver = false;
        this.pointWinner = 0;
        this.scoreDelay = 0;
        this.scoreTime = 0;
        this.bonusTimer = 0;
        this.gamesShown = false;
        this.matchOver = false;
        this.matchWinner = 0;
        this.racers = new Racer[2];
        // Column 0 holds each stat's label string id; the other columns start at zero until
        // serialize or addProgress fills them.
        this.upgrades = new int[][] { { 84, 0, 0, 0, 0, 0 }, { 86, 0, 0, 0, 0, 0 }, { 88, 0, 0, 0, 0, 0 }, { 85, 0, 0, 0, 0, 0 }, { 87, 0, 0, 0, 0, 0 } };
        this.history = new int[715];
        this.historyRead = 0;
        this.historyWrite = 0;
        this.historyTimer = 0;
        this.effectActive = false;
        this.crcReady = false;
        this.crcTable = new long[256];
        this.game = game;
        this.resources = game.resources;
        // The horizontal projection centre is fixed here, while loadImage sets centerY again once
        // the background height is known.
        this.centerX = this.game.centerX;
        this.centerY = -17;
        this.ball = new Projectile(game, this);
        // The first racer gets both flags true and the second both false; the ball is shared so
        // both racers and the screen act on the same Projectile.
        this.racers[0] = new Racer(game, this, this.ball, true, true);
        this.racers[1] = new Racer(game, this, this.ball, false, false);
    }
}
