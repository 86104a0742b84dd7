/*
 * Runs one match of a two-player court game, from loading its images to painting each frame. A
 * caller first calls loadNext() repeatedly until it returns true; that loads the backdrop and then
 * one image per call, recolouring player sheets through buildCardImage(). reset() then starts the
 * match. After that, durationUpdate() and boardRender() run once per frame, sharing the state,
 * message, reveal and replay fields. The players and the ball (hands[] and hud) move themselves in
 * update(); takeCard(), beginTurn(), showMessage(), startChipFly() and addTrackerProgress() are
 * public hooks that change the score, the messages and the effects. recordHistory() fills a ring
 * buffer that replayStep() plays back in state 4.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * One match on the court.
 *
 * Loads the court background and the recoloured player images step by step,
 * runs the state machine of a point (serve, rally, point won, match over,
 * replay), records the positions of the ball and both players for the replay
 * and paints the court, the players, the ball, the score and the messages.
 */
public class GameBoard
{
    // ---- Court geometry ---------------------------------------------------
    // originX / originY: screen origin of the projection; originY is moved
    //   when the background is loaded so the court stays centred.
    // bottomY: screen y at which the net sprite is drawn.
    public final Assets sprites;
    /**
     * Owner loop: supplies screen size, key flags, deltaTime, fonts, audio and the menu assets
     * that this board reads and writes every frame.
     */
    private final GameLoop game;
    private int originX;
    private int originY;
    private int bottomY;

    // ---- Court background -------------------------------------------------
    // backdropNames[]: background images, chosen by backdropIndex.
    private static final String[] backdropNames= {
        "Sand_132x176", "Grass_132x176", "Lilac_132x176", "Synth_132x176"
    };

    // ---- Loading ------------------------------------------------------------
    // loadStep: next step of the staggered loading (0 = background, then one
    //   image per step); loadNext() advances it.
    // finished: the pause menu is shown.
    // redraw:   the whole screen has to be painted again.
    public  int     loadStep= 0;
    public  boolean finished= false, redraw= false;
    /**
     * While true, the playing state only ticks timers, so the players and the ball freeze;
     * tickTimers() clears it when the current message expires.
     */
    private boolean waiting= false;
    /**
     * hasDouble is set in takeCard() only when a human-controlled player reaches two sets won.
     */
    public  boolean paused= false, hasDouble= false;

    // ---- Projected screen position ------------------------------------------
    // screenX / screenY: result of the last projectPosition() call.
    // markerX / markerY: position of the power bar of the active player
    //   (markerY == -1 hides it).
    // state: 0 = intro, 1 = playing, 2 = point won, 3 = match over,
    //   4 = replay.
    // mode: 2 is the training mode with the skill trackers.
    public  int     screenX, screenY, markerX, markerY;
    /**
     * barValue is shown as the power bar, where 1440 or more counts as full. beginTurn(false)
     * swaps phase 1 with 2 and 3 with 4; startTurn() picks 1 or 4 from activeHand.
     */
    public  int     barValue= 0, phase= 1, state= 0, mode= 0;

    // ---- Background and palette ---------------------------------------------
    // loaded: true once all images of the match have been loaded.
    // paletteData: colour rows read once from Clothes.pal, used by
    //   buildCardImage() to recolour the player images.
    public  int     backdropIndex= 0;
    private boolean loaded= false;
    private int bottomPad;
    public  Image   backdrop= null;
    public  int     backdropHeight;
    byte[] paletteData= null;

    // ---- Message overlay ------------------------------------------------------
    // message / messageSlot: text ids of the first and second line; -1 = none.
    // messageTimer: milliseconds until the message is hidden.
    // priority: a message only replaces one of the same or a lower priority.
    // playOrder[]: which player won each set so far, for the scoreboard.
    private int[] playOrder= {-1,-1,-1};
    /**
     * Starts at 0 and is set to -1 when a message is cleared, so any level can then replace it.
     */
    private int priority= 0;
    public  int     message= -1;
    private int messageSlot= -1, messageArg= 0, messageTimer= 0;

    // ---- Timing and rounds ------------------------------------------------------
    // duration[mode]: length of the intro in milliseconds.
    // roundCounts[round]: number of rounds to play.
    public  final static int[] duration= {3500, 2500, 1000};
    /**
     * timeLeft counts the intro down; delay counts the match-over screen down. bonusPoints is set
     * by takeCard() (2, 3 or 5, else 0). playCount is the number of sets written into playOrder[].
     */
    public  int timeLeft= 0, delay= 0, bonusPoints= 0, playCount= 0, round= 0, roundProgress= 0;
    public  final static int[] roundCounts= new int[]{1, 2, 3};
    /**
     * lastRound is true when the current round is the last of roundCounts[round]. hardMode makes
     * startTurn() begin at 100 points and changes the game-point rule in beginTurn().
     */
    public  boolean lastRound= false, hardMode= false;
    public  int actionCount= 0, drawCount= 0, activeHand= 0, choice= 0, counter= 0;
    public  boolean reveal= false;
    /**
     * revealTimer is the delay in ms before the score shows once reveal is set. revealElapsed is
     * how long the score has been shown, and durationUpdate() waits for 2000 of it. countdown is
     * set to 1000 by reset().
     */
    public  int choiceSlot= 0, revealTimer= 0, revealElapsed= 0, countdown= 0;
    /**
     * showTally shows the set scoreboard after a point. doubleFlag means a player has just won two
     * sets, and doubleHand is that player.
     */
    public  boolean showTally= false, doubleFlag= false;
    public  int doubleHand= 0;
    /**
     * The ball, whose state, position and size are read for depth sorting and for the end-of-point
     * test; hands[0] and hands[1] are the two players, indexed the same way in every array here.
     */
    Ball hud;
    Player[] hands= new Player[2];

    // ---- Skill trackers (training mode) ----------------------------------------
    // trng[][]: per skill {label text id, action counter, saved progress,
    //   progress, level-ups this match, notice timer in ms}.
    // thrhd[][]: actions needed per progress step, indexed by skill level / 5.
    public  int[][]   trng= {{73, 0, 0, 0, 0, 0}, {75, 0, 0, 0, 0, 0}, {77, 0, 0, 0, 0, 0}, {74, 0, 0, 0, 0, 0},
        {76, 0, 0, 0, 0, 0}};
    /**
     * Row per skill, column per level, where level = skill value / 5. For example, a skill of 37
     * gives level 7, so 12 counted actions earn one progress step.
     */
    public static final int[][] thrhd= new int[][] {
        {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100},
        {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100},
        {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100},
        {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100},
        {2, 3, 5, 7, 8, 8, 10, 12, 15, 18, 20, 25, 30, 40, 50, 60, 70, 80, 90, 100}
    };

    // ---- Replay ---------------------------------------------------------------
    // rec[]: ring buffer of 65 frames with 11 values each (ball x/y/z and,
    //   per player, x, z, animation and animation time).
    // recRd / recWr: read and write positions; recTmr limits recording
    //   after the point is over.
    public int[] rec= new int[715];
    /**
     * Both indices always move in steps of 11 and wrap at 715, which is exactly 65 frames.
     */
    public int recRd=0, recWr=0, recTmr=0;
    public boolean animating= false;

    // ---- Impact animation ---------------------------------------------------
    // flyValue: world z of the impact, flyX/flyY its screen position,
    //   flyFrame the animation time.
    public int flyValue, flyX, flyY, flyFrame;

    // ---- Score glyphs ---------------------------------------------------------
    // cardGroups[language][points]: glyph sprites that spell a player's score.
    public static final int[][][] cardGroups= new int[][][]{
    {{Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_1,Assets.SPR_DIGIT_5},{Assets.SPR_DIGIT_3,Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_4,Assets.SPR_DIGIT_0},{Assets.SPR_SCORE_WORD_1,Assets.SPR_SCORE_WORD_4,Assets.SPR_SCORE_WORD_13,Assets.SPR_SCORE_WORD_14}},
    {{Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_1,Assets.SPR_DIGIT_5},{Assets.SPR_DIGIT_3,Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_4,Assets.SPR_DIGIT_0},{Assets.SPR_SCORE_WORD_1,Assets.SPR_SCORE_WORD_13,Assets.SPR_SCORE_WORD_3,Assets.SPR_SCORE_WORD_9,Assets.SPR_SCORE_WORD_14}},
    {{Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_1,Assets.SPR_DIGIT_5},{Assets.SPR_DIGIT_3,Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_4,Assets.SPR_DIGIT_0},{Assets.SPR_SCORE_WORD_2,Assets.SPR_SCORE_WORD_10,Assets.SPR_SCORE_WORD_11,Assets.SPR_SCORE_WORD_12,Assets.SPR_SCORE_WORD_5,Assets.SPR_SCORE_WORD_7,Assets.SPR_SCORE_WORD_8}},
    {{Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_1,Assets.SPR_DIGIT_5},{Assets.SPR_DIGIT_3,Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_4,Assets.SPR_DIGIT_0},{Assets.SPR_SCORE_WORD_2,Assets.SPR_SCORE_WORD_5,Assets.SPR_SCORE_WORD_9,Assets.SPR_SCORE_WORD_12,Assets.SPR_SCORE_WORD_14}},
    {{Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_1,Assets.SPR_DIGIT_5},{Assets.SPR_DIGIT_3,Assets.SPR_DIGIT_0},{Assets.SPR_DIGIT_4,Assets.SPR_DIGIT_0},{Assets.SPR_SCORE_WORD_2,Assets.SPR_SCORE_WORD_9,Assets.SPR_SCORE_WORD_12,Assets.SPR_SCORE_WORD_6,Assets.SPR_SCORE_WORD_14}}
    };

    // ---- CRC32 table used by buildCardImage() --------------------------------
    // crcOk: true once crcT[] has been built.
    boolean crcOk= false;
    /**
     * Standard reflected CRC-32 lookup table, built on first use in buildCardImage() and reused
     * for every later image.
     */
    long[] crcT= new long[256];

    // ---- Player animation frames ---------------------------------------------
    // spriteTable[] (near player) and altSpriteTable[] (far player): per frame
    //   {source x, source y, width, height, offset x, offset y, image number}.
    // stepOffsets[animation]: first frame of each animation.
    // frameCounts[animation]: number of frames of each animation.
    public static final int[][] spriteTable= {{52, 0, 13, 22, 6, 12, 1}, {13, 22, 14, 22, 6, 12, 1},
            {27, 22, 16, 22, 7, 12, 1}, {56, 23, 17, 23, 3, 11, 2}, {18, 46, 20, 23, 0, 11, 2},
            {0, 46, 18, 23, 2, 11, 2}, {12, 24, 15, 24, 4, 10, 3}, {41, 23, 15, 23, 4, 11, 2},
            {63, 0, 12, 24, 8, 11, 3}, {13, 23, 14, 23, 8, 11, 2}, {42, 44, 11, 23, 10, 11, 1},
            {27, 23, 14, 23, 11, 11, 2}, {43, 22, 16, 22, 10, 11, 1}, {0, 0, 12, 23, 8, 11, 2},
            {0, 24, 12, 24, 8, 11, 3}, {53, 44, 11, 23, 9, 11, 1}, {0, 22, 13, 22, 7, 11, 1}, {27, 24, 17, 25, 3, 8, 3},
            {44, 24, 15, 26, 5, 6, 3}, {59, 24, 12, 31, 8, 2, 3}, {12, 0, 12, 23, 8, 11, 2}, {31, 0, 9, 22, 11, 10, 1},
            {40, 0, 12, 22, 8, 11, 1}, {20, 44, 22, 22, 5, 10, 1}, {41, 0, 22, 23, 6, 9, 3}, {0, 0, 15, 21, 10, 11, 1},
            {20, 0, 21, 23, 6, 9, 3}, {0, 44, 20, 22, 5, 10, 1}, {0, 0, 20, 23, 4, 9, 3}, {15, 0, 16, 21, 5, 11, 1},
            {38, 46, 20, 23, 4, 9, 2}, {24, 0, 13, 23, 8, 11, 2}, {37, 0, 13, 23, 8, 11, 2}, {50, 0, 13, 23, 8, 11, 2},
            {0, 23, 13, 23, 8, 11, 2}, {73, 0, 15, 21, 6, 11, 4}, {16, 21, 26, 21, 3, 11, 4},
            {0, 42, 31, 21, -2, 11, 4}, {0, 0, 21, 10, 3, 23, 4}, {60, 0, 13, 16, 7, 17, 4}, {73, 0, 15, 21, 6, 11, 4},
            {0, 21, 16, 21, 10, 11, 4}, {31, 42, 26, 22, 3, 10, 4}, {42, 21, 30, 21, 3, 11, 4},
            {21, 0, 26, 12, 0, 21, 4}, {47, 0, 13, 15, 9, 18, 4}, {0, 21, 16, 21, 10, 11, 4}};
    public static final int[][] altSpriteTable= {{0, 28, 15, 28, 8, 12, 1}, {60, 28, 16, 28, 8, 12, 1},
            {15, 28, 15, 28, 8, 12, 1}, {16, 56, 17, 28, 9, 12, 1}, {50, 56, 20, 28, 9, 12, 1},
            {59, 0, 22, 27, 8, 13, 1}, {42, 0, 26, 28, 7, 12, 2}, {14, 0, 20, 31, 7, 9, 3}, {22, 29, 12, 29, 9, 11, 2},
            {76, 28, 16, 28, 7, 12, 1}, {0, 58, 17, 29, 6, 11, 2}, {53, 58, 20, 29, 0, 11, 2},
            {17, 58, 18, 29, 3, 11, 2}, {71, 0, 14, 34, 8, 6, 3}, {45, 0, 13, 33, 10, 7, 3},
            {93, 58, 12, 30, 10, 10, 2}, {34, 29, 12, 29, 13, 11, 2}, {35, 58, 18, 29, 12, 11, 2},
            {30, 28, 15, 28, 13, 12, 1}, {35, 34, 11, 37, 11, 3, 3}, {88, 0, 11, 29, 11, 11, 2},
            {45, 28, 15, 28, 11, 12, 1}, {0, 56, 16, 28, 11, 12, 1}, {17, 0, 21, 27, 10, 13, 1},
            {70, 56, 20, 28, 10, 12, 1}, {0, 0, 17, 27, 14, 13, 1}, {0, 0, 21, 28, 10, 12, 2},
            {38, 0, 21, 27, 7, 13, 1}, {73, 58, 20, 29, 7, 11, 2}, {33, 56, 17, 28, 5, 12, 1},
            {21, 0, 21, 28, 3, 12, 2}, {70, 29, 13, 29, 8, 11, 2}, {0, 29, 11, 29, 9, 11, 2},
            {68, 0, 10, 29, 11, 11, 2}, {11, 29, 11, 29, 10, 11, 2}, {78, 0, 10, 29, 11, 11, 2},
            {46, 29, 12, 29, 10, 11, 2}, {58, 29, 12, 29, 10, 11, 2}, {81, 0, 13, 28, 9, 11, 1},
            {85, 0, 17, 34, 11, 6, 3}, {15, 34, 20, 35, 11, 5, 3}, {63, 34, 20, 38, 11, 1, 3},
            {46, 34, 17, 38, 14, 1, 3}, {83, 34, 20, 38, 11, 1, 3}, {0, 0, 14, 30, 12, 10, 3},
            {34, 0, 11, 33, 10, 7, 3}, {58, 0, 13, 33, 11, 7, 3}, {0, 34, 15, 35, 12, 5, 3},
            {83, 29, 13, 29, 12, 11, 2}, {73, 0, 14, 22, 15, 15, 4}, {30, 45, 30, 30, 6, 7, 4},
            {15, 22, 38, 23, 1, 14, 4}, {22, 0, 22, 11, 6, 26, 4}, {44, 0, 14, 17, 13, 20, 4},
            {73, 0, 14, 22, 15, 15, 4}, {0, 22, 15, 22, 11, 15, 4}, {0, 45, 30, 30, 4, 7, 4},
            {53, 22, 39, 23, 0, 14, 4}, {0, 0, 22, 11, 12, 26, 4}, {58, 0, 15, 17, 13, 20, 4},
            {0, 22, 15, 22, 11, 15, 4}};
    /**
     * The frame row is stepOffsets[animation] + (animTime >> 4). For example, animation 7 with
     * animTime 40 uses row 16 + 2 = 18. Several animations share a start, such as 1, 2 and 3 at
     * row 3.
     */
    public static final int[] stepOffsets= {0, 3, 3, 3, 10, 10, 10, 16, 23, 27, 31, 31, 35, 35, 39, 44, 49, 54};
    public static final int[] frameCounts= {3, 6, 6, 6, 6, 6, 6, 7, 4, 4, 4, 4, 4, 4, 5, 5, 6, 6};
    public static final int[] frameTimes= {4, 5, 7, 9, 4, 6, 8, 7, 10, 10, 10, 10, 10, 10, 8, 5, 8, 8};

    /**
     * originY starts at -21; loadStage(0) recomputes it once the backdrop height is known.
     */
    public GameBoard(GameLoop parent)
    {
        game= parent;
        sprites= parent.assets;
        originX= game.centerX;
        originY= -21;
        hud= new Ball(parent, this);
        hands[0]= new Player(parent, this, hud, true, true);
        hands[1]= new Player(parent, this, hud, false, false);
    } // GameBoard()

    public void serialize(DataInputStream input, DataOutputStream output, boolean write) throws IOException
    {
    }

    /**
     * The progress value is loadStep * (100 / imageCount + 1). For example, with 20 game images
     * each step adds 6, so step 5 reports 30. A step that fails inside loadStage() still advances,
     * so a broken image is skipped, not retried.
     */
    public boolean loadNext()
    {
        boolean done= loadStage(loadStep);

        if(!done)
        {
            game.assets.setProgress(loadStep * (100 / (Assets.IMG_GAME_END - Assets.IMG_GAME_FIRST) + 1));
            ++loadStep;
        }
        else
        {
            game.assets.setProgress(100);
            game.assets.finishLoading();
        }

        System.gc();
        return done;
    } // loadNext()

    public boolean loadStage(int step)
    {
        boolean done= false;
        // Step 0 is the backdrop, step k loads image IMG_GAME_FIRST + k - 1, and the step after
        // the last image finishes the load.
        int index= Assets.IMG_GAME_FIRST + (step - 1);
        // Only in training mode are the near player's palettes built with the mirror swap; the far
        // player always uses it.
        boolean mirrorNear= mode == 2;
        try
        {
            // The collection, yield and short sleep run before every step, giving the device time
            // to free memory between large image loads.
            System.gc();
            Thread.yield();

            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException e) {}

            if(step == 0)
            {
                try
                {
                    backdrop= Image.createImage("/" + backdropNames[backdropIndex] + ".png");
                    backdropHeight= backdrop.getHeight();
                    // Centres the court vertically. For example, a screen 208 high and a backdrop
                    // 176 high give originY = -21 + 16 = -5.
                    originY= -21;
                    originY+= (game.height - backdropHeight) >> 1;
                }
                catch(Exception e)
                {
                    // With no backdrop, the whole screen counts as border and boardRender() paints
                    // it black.
                    backdropHeight= 0;
                }
            }
            else if(index < Assets.IMG_GAME_END)
            {
                // Images that are already loaded are kept, so running the load again after a
                // partial unload only rebuilds what is missing.
                if(sprites.images[index] == null)
                {
                    if(index >= Assets.IMG_FAR_PLAYER_FIRST && index <= Assets.IMG_FAR_PLAYER_LAST)
                    {
                        // imageSizes[] holds the exact byte length of each recoloured file, since
                        // buildCardImage() reads that many bytes; far-player sizes start at entry
                        // 1 and near-player sizes at entry 5.
                        sprites.images[index]= buildCardImage(true, Assets.imageNames[index], Assets.imageSizes[1 + (index - Assets.IMG_FAR_PLAYER_FIRST)], hands[1].bodyPalette, hands[1].glowPalette, hands[1].codePalette, hands[1].outlinePalette, hands[1].backPalette);
                    }
                    else if(index < Assets.IMG_NEAR_PLAYER_FIRST || index > Assets.IMG_NEAR_PLAYER_LAST)
                    {
                        try
                        {
                            // Plain images load directly; a failure leaves the slot null, and the
                            // paint methods test for null before drawing.
                            sprites.images[index]= Image.createImage(Assets.imageNames[index]);
                        }
                        catch(Exception e)
                        {
                            sprites.images[index]= null;
                        }
                    }
                    else
                    {
                        sprites.images[index]= buildCardImage(mirrorNear, Assets.imageNames[index], Assets.imageSizes[5 + (index - Assets.IMG_NEAR_PLAYER_FIRST)], hands[0].bodyPalette, hands[0].glowPalette, hands[0].codePalette, hands[0].outlinePalette, hands[0].backPalette);
                    }
                }
            }
            else
            {
                // Projecting the court origin gives the net's screen row, moved down by a quarter
                // of the net sprite height; it is only computed here, so the backdrop must already
                // be placed.
                projectPosition(0, 0, 0);
                bottomY= screenY + (Assets.spriteRects[Assets.SPR_NET][3] >> 2);
                loaded= true;
                done= true;
            }
        }
        catch(Exception e) {}

        return done;
    } // loadStage()

    public void unloadNext()
    {
        // Runs only after a complete load. It drops the backdrop, the cached palette file and
        // every game image, so the next load rereads Clothes.pal.
        if(loaded)
        {
            loaded= false;
            System.gc();
            backdrop= null;
            paletteData= null;

            for(int index= Assets.IMG_GAME_FIRST; index < Assets.IMG_GAME_END; ++index)
                sprites.images[index]= null;

            System.gc();
            Thread.currentThread();
            Thread.yield();

            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException e) {}
        }
    } // unloadNext()

    public void reset(boolean restart)
    {
        // Clears all match state, set scores and skill notices. The saved tracker progress takes
        // the current progress, so the match's own gains can be told apart later.
        game.playing= true;
        paused= false;
        waiting= false;
        state= 0;
        timeLeft= duration[mode];
        hasDouble= false;
        finished= false;
        game.deltaTime= 0L;
        animating= false;

        for(int hand= 0; hand < 2; ++hand)
        {
            hands[hand].setsWon= 0;
            hands[hand].gamesWon= 0;

            for(int set= 0; set < 6; ++set)
                hands[hand].setScores[set]= 0;
        }

        playCount= 0;
        roundProgress= 0;

        // roundProgress is 0 here, so lastRound is true only when roundCounts[round] is 1, that
        // is, when round is 0.
        if(roundProgress + 1 >= roundCounts[round])
            lastRound= true;
        else
            lastRound= false;

        hardMode= false;
        countdown= 1000;

        // In training mode hands[0] serves first; otherwise hands[1] does.
        if(mode == 2)
            activeHand= 0;
        else
            activeHand= 1;

        message= -1;
        messageSlot= -1;
        messageTimer= 0;
        priority= 0;

        for(int set= 0; set < 3; ++set)
            playOrder[set]= -1;

        // Per skill, this clears the level-ups and the notice timer, and copies progress into the
        // saved-progress column.
        for(int skill= 0; skill < 5; ++skill)
        {
            trng[skill][4]= 0;
            trng[skill][5]= 0;
            trng[skill][2]= trng[skill][3];
        }

        startTurn();
    } // reset()

    private void startTurn()
    {
        // Both players start each game level, at 0 points or at 100 in hardMode, where beginTurn()
        // needs 106 to reach game point.
        int startPoints= 0;

        if(hardMode)
            startPoints= 100;

        for(int hand= 0; hand < 2; ++hand)
            hands[hand].points= startPoints;

        if(activeHand == 0)
            phase= 1;
        else
            phase= 4;

        choice= 0;
        // keepPhase is true, so the phase just chosen from activeHand is kept; then a level-0
        // clear removes any message whose priority is 0 or lower.
        beginTurn(true);
        showMessage(-1, -1, 0, 0, 0);
    } // startTurn()

/**
 * durationUpdate() --- per-frame logic of the match.
 *
 * State machine (state field):
 *   0 = intro: player names and round title are shown until timeLeft runs
 *       out, then state 1.
 *   1 = playing: players and ball are updated and recorded; when the ball
 *       is dead the next point starts, or the replay (state 4) is shown
 *       if the player with choiceSlot is not computer controlled.
 *   2 = point won: waits for a key, then either the match-over message
 *       (state 3) or the next game.
 *   3 = match over: after delay ms or a key the match ends.
 *   4 = replay of the last point.
 * The pause key opens the pause menu (finished == true).
 */
    public void durationUpdate()
    {
        // While the pause menu is open, only the menu updates; the match timers and players stand
        // still.
        if(finished)
        {
            game.fullRepaint= true;
            game.assets.updatePauseMenu();
        }
        else
        {
            game.fullRepaint= true;

            switch(state)
            {
            case 0:
                tickTimers();
                timeLeft-= game.deltaTime;

                if(timeLeft <= 0)
                {
                    state= 1;
                    redraw= true;
                }

                // Setting animTime to 16 every frame holds both players on the second idle frame,
                // since 16 >> 4 = 1, until play starts.
                hands[0].setAnimation(Player.ANIM_IDLE, false);
                hands[0].animTime= 16;
                hands[1].setAnimation(Player.ANIM_IDLE, false);
                hands[1].animTime= 16;
                break;
            case 1:
                if(waiting)
                {
                    tickTimers();
                }
                else
                {
                    hands[0].update(0);
                    hands[1].update(1);
                    hud.update();
                    tickTimers();
                    recordHistory();

                    // The ball state 0 ends the rally. Outside training mode, the next point also
                    // waits until the score overlay has been shown for 2000 ms; paintOverlay()
                    // counts that time, not this method.
                    if(hud.state == 0 && (mode == 2 || revealElapsed >= 2000))
                    {
                        boolean showReplay= false;

                        // The replay is offered only when the player at choiceSlot is
                        // human-controlled; computer-only points go straight on.
                        if(mode != 2 && !hands[choiceSlot].cpu)
                            showReplay= true;

                        if(!showReplay)
                        {
                            // beginTurn(true) keeps the serve phase when choice is 1; any other
                            // choice makes it swap.
                            beginTurn(choice == 1);
                        }
                        else
                        {
                            game.resetKeys();
                            state= 4;
                            redraw= true;
                        }
                    }
                }

                break;
            case 2:
                hands[0].update(0);
                hands[1].update(1);
                hud.update();
                tickTimers();

                if(game.firePressed || game.selectPressed)
                {
                    game.resetKeys();
                    hands[0].resetInput();
                    hands[1].resetInput();

                    // doubleFlag comes from takeCard() when a player reaches two sets, so the
                    // match ends; text 138 or 139 is chosen by whether that player is human.
                    if(doubleFlag)
                    {
                        if(!hands[doubleHand].cpu)
                            showMessage(138, -1, game.centerY, 6000, 3);
                        else
                            showMessage(139, -1, game.centerY, 6000, 3);

                        state= 3;
                        delay= 5000;
                    }
                    else
                    {
                        state= 1;
                        // Incrementing and masking with 1 toggles between 0 and 1, so the serve
                        // alternates between games.
                        ++activeHand;
                        activeHand&= 1;
                        startTurn();
                    }
                }

                break;
            case 3:
                hands[0].update(0);
                hands[1].update(1);
                hud.update();
                tickTimers();
                delay-= game.deltaTime;

                // Either the 5000 ms delay running out or a key press ends the match; the key
                // flags are cleared so the press does not reach the next screen.
                if(delay > 0 && !game.firePressed && !game.selectPressed)
                    break;

                game.firePressed= false;
                game.selectPressed= false;
                game.playing= false;
                game.assets.endMatch();
                break;
            case 4:
                // The replay advances one recorded frame per update and ends when the buffer is
                // empty or a key is pressed; beginTurn() then resets the players and ball that the
                // replay moved.
                if(replayStep() || game.firePressed || game.selectPressed)
                {
                    game.resetKeys();
                    hands[0].resetInput();
                    hands[1].resetInput();
                    state= 1;
                    beginTurn(choice == 1);
                }

                break;
            default:
                break;
            }

            // Checked after the state switch, so the current frame's update finishes before the
            // pause menu opens; redraw asks for one more full court paint beneath the menu.
            if(game.pausePressed)
            {
                game.selectPressed= false;
                game.pausePressed= false;
                finished= true;
                sprites.openPauseMenu();
                game.fullRepaint= true;
                redraw= true;
            }
        }
    } // durationUpdate()

/**
 * boardRender() --- paints the match screen.
 *
 * Draw order, back to front: background, ball shadow, ball and impact when
 * behind the near player, near player, ball and impact between near player
 * and net, net, ball and impact between net and far player, far player,
 * ball and impact in front of it, texts and score, power bar, soft keys.
 * While paused only the pause menu is painted.
 */
    public void boardRender(Graphics graphics)
    {
        // redraw lets the court paint once more while paused, so it stays visible behind the menu.
        if(!finished || redraw)
        {
            markerY= -1; // hidden unless the active player sets it below

            graphics.setClip(0, 0, game.width, game.height);

            if(backdropHeight < game.height)
            {
                // Both black bands are as high as the whole height difference; the centred
                // backdrop, drawn with anchor 3 (horizontal and vertical centre), then covers the
                // middle.
                int border= game.height - backdropHeight;
                graphics.setColor(0);
                graphics.fillRect(0, 0, game.width, border);
                graphics.fillRect(0, game.height - border, game.width, border);
            }

            if(backdrop != null)
                graphics.drawImage(backdrop, game.centerX, game.height >> 1, 3);

            redraw= false;

            // Ball shadow on the ground
            projectPosition(hud.x, 0, hud.z);
            screenX-= hud.width >> 1;
            screenY-= hud.height >> 1;
            hud.screenX= screenX;
            hud.screenY= screenY;
            graphics.setColor(0);
            graphics.fillRect(screenX, screenY, hud.width, hud.height >> 1);

            // Items are painted in falling z. A larger z gives a larger divisor in
            // projectPosition(), so larger z lies farther from the camera. The ball and the impact
            // take the first slot whose z range contains them.
            if(flyValue > hands[0].worldZ)
                paintChipFly(graphics);

            if(hud.z > hands[0].worldZ)
                hud.paint(graphics);

            paintFirstHand(graphics);

            if(flyValue <= hands[0].worldZ && flyValue > 0)
                paintChipFly(graphics);

            if(hud.z <= hands[0].worldZ && hud.z > 0)
                hud.paint(graphics);

            // The player paint methods leave a clip around their sprite, so the full-screen clip
            // is restored before the net, which uses anchor 33 (horizontal centre and bottom).
            graphics.setClip(0, 0, game.width, game.height);

            if(sprites.images[Assets.IMG_NET] != null)
                graphics.drawImage(sprites.images[Assets.IMG_NET], game.centerX, bottomY, 33);

            if(flyValue <= 0 && flyValue >= hands[1].worldZ)
                paintChipFly(graphics);

            if(hud.z <= 0 && hud.z >= hands[1].worldZ)
                hud.paint(graphics);

            paintSecondHand(graphics);

            if(flyValue < hands[1].worldZ)
                paintChipFly(graphics);

            if(hud.z < hands[1].worldZ)
                hud.paint(graphics);

            paintOverlay(graphics);

            // Power bar of the human player while a shot is charged
            if(!hands[activeHand].cpu && markerY != -1 && barValue > 0
                    && (hands[activeHand].action == 1 || hands[activeHand].action == 2))
            {
                // For example, barValue 800 gives (800 >> 4) = 50, and 50 * 24 / 100 = 12 pixels.
                // From 1440 on, the bar is forced full and blinks by frame parity.
                int fill= (barValue >> 4) * 24 / 100;

                if(fill > 24)
                    fill= 24;

                graphics.setClip(0, 0, game.width, game.height);
                graphics.setColor(0);
                graphics.fillRect(markerX, markerY, 5, 24);

                if(barValue >= 1440)
                {
                    fill= 24;

                    if((GameLoop.frameCount & 1) == 0)
                        graphics.setColor(16711680);
                    else
                        graphics.setColor(16776960);
                }
                else
                {
                    graphics.setColor(16752640);
                }

                graphics.fillRect(markerX, markerY + 24 - fill, 5, fill);
                graphics.setColor(16777215);
                graphics.drawRect(markerX, markerY, 5, 24);
            }

            if(!finished)
            {
                graphics.setColor(0);

                int leftKey= -1;

                // The Continue soft key is offered only where durationUpdate() accepts a key:
                // after a point or at match end with no message showing, and during the replay.
                if(state == 2 && message == -1 || state == 3 && message == -1 || state == 4)
                    leftKey= GameLoop.SOFTKEY_CONTINUE;

                game.drawSoftKeys(graphics, leftKey, GameLoop.SOFTKEY_PAUSE);
            }
        }

        if(finished)
        {
            game.assets.paintPauseMenu(graphics);
            game.drawSoftKeys(graphics, GameLoop.SOFTKEY_SELECT, GameLoop.SOFTKEY_BACK);
        }
    } // boardRender()

    private void paintFirstHand(Graphics graphics)
    {
        // animTime >> 4 picks the frame within the animation, so each frame lasts 16 animTime
        // units.
        int frame= stepOffsets[hands[0].animation] + (hands[0].animTime >> 4);
        int firstImage= Assets.IMG_NEAR_PLAYER_FIRST;

        // The near player's frame table has no frames for these three animations
        if(hands[0].animation == Player.ANIM_BOW || hands[0].animation == Player.ANIM_SHRUG)
            frame-= frameCounts[Player.ANIM_CHEER] + frameCounts[Player.ANIM_VICTORY] + frameCounts[Player.ANIM_CELEBRATE];

        // The last column of a frame row is a 1-based image number within the near player's
        // images; if that image is not loaded, nothing is drawn and no power-bar position is set.
        if(sprites.images[firstImage + spriteTable[frame][6] - 1] == null)
            return;

        projectPosition(hands[0].worldX, 0, hands[0].worldZ);
        // The fixed offsets move from the projected feet to the top-left of the player cell, where
        // paintOverlay() also places the names. The power bar sits to the right of the cell and 12
        // pixels above it.
        screenX-= 14;
        screenY-= 32;
        hands[0].screenX= screenX;
        hands[0].screenY= screenY;

        if(0 == activeHand)
        {
            markerX= screenX + 21 - 5;
            markerY= screenY - 12;
        }

        screenX+= spriteTable[frame][4];
        screenY+= spriteTable[frame][5];

        // The frame is drawn only if its rectangle touches the screen. The clip is the frame's
        // rectangle, and the whole sheet is drawn shifted by the frame's source x/y, so only that
        // frame shows.
        if(screenX > -spriteTable[frame][2] && screenX < game.width && screenY > -spriteTable[frame][3] && screenY < game.height)
        {
            graphics.setClip(screenX, screenY, spriteTable[frame][2], spriteTable[frame][3]);
            graphics.drawImage(sprites.images[firstImage + spriteTable[frame][6] - 1], screenX - spriteTable[frame][0], screenY - spriteTable[frame][1], 20);
        }
    } // paintFirstHand()

    private void paintSecondHand(Graphics graphics)
    {
        // Uses the same frame lookup as the near player, but with altSpriteTable, whose rows cover
        // every animation, so no rows are skipped.
        int frame= stepOffsets[hands[1].animation] + (hands[1].animTime >> 4);
        int firstImage= Assets.IMG_FAR_PLAYER_FIRST;

        if(sprites.images[firstImage + altSpriteTable[frame][6] - 1] == null)
            return;

        projectPosition(hands[1].worldX, 0, hands[1].worldZ);
        screenX-= 17;
        // The far cell is larger, so its offsets (17, 37) and the bar position (30 - 5) differ
        // from the near player's.
        screenY-= 37;
        hands[1].screenX= screenX;
        hands[1].screenY= screenY;

        if(1 == activeHand)
        {
            markerX= screenX + 30 - 5;
            markerY= screenY - 12;
        }

        screenX+= altSpriteTable[frame][4];
        screenY+= altSpriteTable[frame][5];

        if(screenX > -altSpriteTable[frame][2] && screenX < game.width && screenY > -altSpriteTable[frame][3] && screenY < game.height)
        {
            graphics.setClip(screenX, screenY, altSpriteTable[frame][2], altSpriteTable[frame][3]);
            graphics.drawImage(sprites.images[firstImage + altSpriteTable[frame][6] - 1], screenX - altSpriteTable[frame][0], screenY - altSpriteTable[frame][1], 20);
        }
    } // paintSecondHand()

    public void beginTurn(boolean keepPhase)
    {
        redraw= true;

        // With keepPhase false, the choice is cleared and the phase swaps within its pair (1 and
        // 2, or 3 and 4).
        if(!keepPhase)
        {
            choice= 0;

            if(phase == 1)
                phase= 2;
            else if(phase == 2)
                phase= 1;
            else if(phase == 3)
                phase= 4;
            else if(phase == 4)
                phase= 3;
        }

        reveal= false;
        revealTimer= 2000;
        revealElapsed= 0;
        showTally= false;
        doubleFlag= false;
        // Every point starts with an empty replay buffer, fresh player and ball positions, and the
        // reveal timers rearmed.
        resetHistory();
        hands[0].resetPosition(0);
        hands[1].resetPosition(1);
        hud.reset();
        int leader;

        // On equal points hands[1] counts as leader; this only matters for the set check below.
        if(hands[0].points > hands[1].points)
            leader= 0;
        else
            leader= 1;

        int other= leader + 1 & 1;
        boolean gamePoint= false;

        // In normal scoring, 3 points each shows the message at level 1. A player on 3 against
        // fewer, or either player on 4, is game point. In hardMode, game point needs the leader on
        // at least 106 and strictly ahead.
        if(!hardMode)
        {
            if(hands[0].points == 3 && hands[1].points == 3)
                showMessage(132, -1, game.centerY, 2000, 1);
            else if(hands[0].points == 3 && hands[1].points < 3 || hands[1].points == 3 && hands[0].points < 3 || hands[0].points == 4 || hands[1].points == 4)
                gamePoint= true;
        }
        else if(hands[leader].points >= 106 && hands[other].points <= hands[leader].points - 1)
            gamePoint= true;

        if(gamePoint)
        {
            int unused= 0;

            // The game-point message is 136 when the leader already has one set, else 134, at
            // priority 3 for 2000 ms.
            if(hands[leader].setsWon == 1)
                showMessage(136, -1, game.centerY, 2000, 3);
            else
                showMessage(134, -1, game.centerY, 2000, 3);
        }

    } // beginTurn()

    public void takeCard()
    {
        boolean dblRaise= false;
        int unusedA= -1;
        int unusedB= -1;
        showTally= false;
        doubleFlag= false;
        reveal= false;
        int winner;

        // The game goes to the player with more points, and to hands[1] on a tie. The result is
        // stored in playOrder[] for the scoreboard, and playCount indexes that three-slot array.
        if(hands[0].points > hands[1].points)
            winner= 0;
        else
            winner= 1;

        int loser= winner + 1 & 1;
        game.resetKeys();
        state= 2;
        delay= 4000;
        showTally= true;
        playOrder[playCount]= winner;
        ++playCount;

        // Two sets win the match; doubleFlag then makes the next key in state 2 end the match
        // instead of starting a game.
        ++hands[winner].setsWon;
        if(hands[winner].setsWon == 2)
        {
            doubleFlag= true;
            doubleHand= winner;

            if(!hands[winner].cpu)
                hasDouble= true;
        }
        game.audio.play(Sounds.POINT, 64, 1);

        // When hands[0] wins, both players get action 6 and the idle animation. Only a hands[1]
        // win gives the winner action 7 and a celebration animation.
        if(winner != 1)
        {
            hands[0].action= 6;
            hands[0].setAnimation(Player.ANIM_IDLE, true);
            hands[1].action= 6;
            hands[1].setAnimation(Player.ANIM_IDLE, true);
        }
        else
        {
            hands[winner].action= 7;
            hands[winner + 1 & 1].action= 6;
            bonusPoints= 0;

            if(doubleFlag)
            {
                // The match-winning animation and bonus depend on the level: level 6 in mode 0
                // gives the victory animation and 5 points; otherwise celebrate and 3.
                if(game.assets.level == 6 && mode == 0)
                {
                    hands[winner].setAnimation(Player.ANIM_VICTORY, true);
                    bonusPoints= 5;
                }
                else
                {
                    hands[winner].setAnimation(Player.ANIM_CELEBRATE, true);
                    bonusPoints= 3;
                }
            }
            else if(dblRaise)
            {
                hands[winner].setAnimation(Player.ANIM_CELEBRATE, true);
                bonusPoints= 2;
            }
        }
    } // takeCard()

/**
 * projectPosition() --- projects a world position onto the screen.
 *
 * The height and depth are rotated by a fixed camera angle (138) and
 * divided by the rotated depth; the result is stored in screenX/screenY.
 */
    public void projectPosition(int x, int y, int z)
    {
        int angle= 138; // camera tilt

        // The world point is moved into camera space, with the camera at z = -42984 and y = 19322,
        // before rotating.
        int depth= z - -42984;
        int height= y - 19322;
        // Each product is shifted right by 10 bits after multiplying by the cos/sin values of the
        // fixed angle.
        int rotatedDepth= (depth * GameLoop.cos((short) angle) - height * GameLoop.sin((short) angle)) >> 10;
        int rotatedHeight= (height * GameLoop.cos((short) angle) + depth * GameLoop.sin((short) angle)) >> 10;

        // A zero depth would divide by zero below, so it is nudged to 1.
        if(rotatedDepth == 0)
            ++rotatedDepth;

        // x is scaled by 690 and y by 632 over the depth, so farther points sit closer to the
        // origin; a positive x moves the point left on screen.
        screenX= originX - x * 690 / rotatedDepth;
        screenY= originY - rotatedHeight * 632 / rotatedDepth;
        // height + 19322 is the original y, so the ground row from the rotation is raised again by
        // the point's own height at the same scale.
        screenY+= (height + 19322) * 632 / rotatedDepth;
    }

    public void showMessage(int text, int secondText, int position, int time, int level)
    {
        // A request below the current priority is ignored. Clearing with text -1 drops the
        // priority to -1, so any later message is accepted.
        if(level >= priority)
        {
            // A message appearing where none was asks for a full repaint.
            if(message == -1)
                redraw= true;
            message= text;
            messageSlot= secondText;
            messageArg= position;
            messageTimer= time;

            if(text == -1)
            {
                priority= -1;
                redraw= true;
            }
            else
                priority= level;
        }

    } // showMessage()

/**
 * paintMessages() --- draws the current message, centred on the screen,
 * with the sprite font; a second line follows when messageSlot is set.
 */
    public void paintMessages(Graphics graphics)
    {
        if(message != -1)
        {
            // The first line is centred vertically on the screen by half a letter height; the
            // second starts one and a half letter heights lower.
            int top= game.centerY - (Assets.spriteRects[Assets.SPR_LETTER_A][3] >> 1);
            drawText(graphics, Strings.get(message), game.centerX, top, 17);

            if(messageSlot != -1)
            {
                int secondTop= top + (Assets.spriteRects[Assets.SPR_LETTER_A][3] + (Assets.spriteRects[Assets.SPR_LETTER_A][3] >> 1));
                drawText(graphics, Strings.get(messageSlot), game.centerX, secondTop, 17);
            }
        }

    } // paintMessages()

    /**
     * Only capital A to Z, the dot, space, É, À, Ü and Ó have widths; other characters, including
     * lowercase and digits, add nothing, so drawText() skips them too.
     */
    public int measureText(String text)
    {
        int length= text.length();
        int width= 0;

        for(int pos= 0; pos < length; ++pos)
        {
            char ch= text.charAt(pos);
            int glyph;

            if(ch == ' ')
            {
                width+= Assets.spriteRects[Assets.SPR_SPACE][2];
            }
            else
            {
                glyph= -1;

                if(ch == 201)
                    glyph= Assets.SPR_E_ACUTE;
                else if(ch == 192)
                    glyph= Assets.SPR_A_GRAVE;
                else if(ch == 220)
                    glyph= Assets.SPR_U_DIAERESIS;
                else if(ch == 211)
                    glyph= Assets.SPR_O_ACUTE;
                else if(ch == 46)
                    glyph= Assets.SPR_DOT;
                else if(ch >= 65 && ch <= 90)
                    glyph= Assets.SPR_LETTER_A + (ch - 65);

                if(glyph != -1)
                    width+= Assets.spriteRects[glyph][2];
            }
        }

        return width;
    } // measureText()

    public void drawText(Graphics graphics, String text, int x, int y, int anchor)
    {
        if(sprites.images[Assets.IMG_FONT] == null)
            return;

        // Anchor bit 1 (horizontal centre) moves x back by half the width and bit 8 (right) by the
        // full width; the glyphs are then drawn left to right from there.
        if((anchor & 1) != 0)
            x-= measureText(text) >> 1;
        else if((anchor & 8) != 0)
            x-= measureText(text);

        int length= text.length();

        // The character-to-glyph mapping must stay the same as in measureText(), or centred text
        // will be misplaced.
        for(int pos= 0; pos < length; ++pos)
        {
            char ch= text.charAt(pos);
            int glyph;

            if(ch == ' ')
            {
                x+= Assets.spriteRects[Assets.SPR_SPACE][2];
            }
            else
            {
                glyph= -1;

                if(ch == 201)
                    glyph= Assets.SPR_E_ACUTE;
                else if(ch == 192)
                    glyph= Assets.SPR_A_GRAVE;
                else if(ch == 220)
                    glyph= Assets.SPR_U_DIAERESIS;
                else if(ch == 211)
                    glyph= Assets.SPR_O_ACUTE;
                else if(ch == 46)
                    glyph= Assets.SPR_DOT;
                else if(ch >= 65 && ch <= 90)
                    glyph= Assets.SPR_LETTER_A + (ch - 65);

                if(glyph != -1)
                {
                    sprites.drawSprite(graphics, glyph, x, y, 0, 20);
                    x+= Assets.spriteRects[glyph][2];
                }
            }
        }

    } // drawText()

    private void tickTimers()
    {
        // In training mode each skill's notice timer counts down toward zero, and paintOverlay()
        // shows the label while it is positive.
        if(mode == 2)
        {
            for(int skill= 0; skill < 5; ++skill)
            {
                if(trng[skill][5] > 0)
                    trng[skill][5]-= game.deltaTime;
            }
        }

        if(message != -1)
        {
            messageTimer-= game.deltaTime;

            if(messageTimer <= 0)
            {
                // While waiting, message 140 expiring chains to message 141 at priority 6; waiting
                // is only cleared when that next message expires.
                if(waiting && message == 140)
                {
                    showMessage(141, -1, game.centerY, 2000, 6);
                }
                else
                {
                    waiting= false;
                    message= -1;
                    priority= -1;
                    redraw= true;
                }
            }
        }
    } // tickTimers()

    private void paintOverlay(Graphics graphics)
    {
        if(state == 4)
        {
            // (frameCount & 2) is 0 for two frames and then set for two, so the replay label
            // blinks at a four-frame period.
            if((GameLoop.frameCount & 2) == 0)
                drawText(graphics, Strings.get(133), 4, 4, 20);
            return;
        }

        if(mode == 2)
        {
            // Notices for skills that just made progress
            int x= 2;
            int y= 2;

            // Each skill keeps a fixed row, so notices do not move when another notice ends.
            for(int skill= 0; skill < 5; ++skill)
            {
                if(trng[skill][5] > 0)
                {
                    if((GameLoop.frameCount & 2) == 0)
                    {
                        graphics.setClip(0, 0, game.width, game.height);
                        graphics.setColor(0);
                        graphics.fillRect(x - 1, y - 1, game.stringWidth(Strings.get(trng[skill][0]), 3) + 1, game.fontHeights[3] + 1);
                        game.drawString(graphics, Strings.get(trng[skill][0]), x, y, 20, -1, 3, false);
                    }
                }

                y+= sprites.lineHeight + 4;
            }
        }
        else
        {
            if(state == 0)
            {
                game.drawString(graphics, hands[0].name, hands[0].screenX + 14, hands[0].screenY + 35, 17, -1, 3, false);
                game.drawString(graphics, hands[1].name, hands[1].screenX + 17, hands[1].screenY, 17, -1, 3, false);
                graphics.setClip(0, 0, game.width, game.height);
                graphics.setColor(0);
                graphics.fillRect(0, game.centerY - game.fontHeights[3], game.width, game.fontHeights[3] << 1);
                graphics.setColor(16777215);
                graphics.drawLine(0, game.centerY - game.fontHeights[3], game.width, game.centerY - game.fontHeights[3]);
                graphics.drawLine(0, game.centerY + game.fontHeights[3], game.width, game.centerY + game.fontHeights[3]);
                String title;

                if(mode == 0)
                {
                    if(sprites.level == 6)
                    {
                        title= Strings.get(104);
                    }
                    else if(sprites.level == 5)
                    {
                        title= Strings.get(103);
                    }
                    else
                    {
                        // The round number counts from the first level of the current tournament.
                        // For example, if the tournament starts at level 3 and this is level 4,
                        // the title shows round 2.
                        int firstLevel= Assets.levelStarts[Assets.tournaments[sprites.tournament][1]];
                        int roundNumber= 1 + (sprites.level - firstLevel);
                        title= sprites.format(Strings.get(102), roundNumber);
                    }
                }
                else if(mode == 1)
                {
                    title= Strings.get(41);
                }
                else
                {
                    title= Strings.get(23);
                }

                game.drawString(graphics, title, game.centerX, game.centerY, 3, -1, 3, false);
            }

            if(reveal)
            {
                // This runs during painting. After revealTimer's 2000 ms, revealElapsed grows by
                // the frame time, and durationUpdate() waits for that before the next point.
                revealTimer-= game.deltaTime;

                if(revealTimer <= 0)
                {
                    revealElapsed+= game.deltaTime;
                    graphics.setClip(0, 0, game.width, game.height);
                    int top= game.centerY - (Assets.spriteRects[Assets.SPR_DIGIT_0][3] >> 1);

                    // Score of both players, far player first
                    if(sprites.images[Assets.IMG_SCORE_FONT] != null)
                    {
                        int nearPoints= hands[0].points;
                        int farPoints= hands[1].points;
                        int language= GameLoop.language;
                        // points index cardGroups directly, so this lookup assumes points between
                        // 0 and 4.
                        int nearLength= cardGroups[language][nearPoints].length;
                        int farLength= cardGroups[language][farPoints].length;
                        // The total width is both players' glyphs, plus the dash, plus 4 pixels of
                        // spacing (2 on each side of the dash), so the whole score can be centred.
                        int total= Assets.spriteRects[Assets.SPR_SCORE_DASH][2] + 4;

                        for(int pos= 0; pos < nearLength; ++pos)
                            total+= Assets.spriteRects[cardGroups[language][nearPoints][pos]][2];

                        for(int pos= 0; pos < farLength; ++pos)
                            total+= Assets.spriteRects[cardGroups[language][farPoints][pos]][2];

                        int x= game.centerX - (total >> 1);

                        for(int pos= 0; pos < farLength; ++pos)
                        {
                            int glyph= cardGroups[language][farPoints][pos];
                            sprites.drawSprite(graphics, glyph, x, top, 0, 20);
                            x+= Assets.spriteRects[glyph][2];
                        }

                        sprites.drawSprite(graphics, Assets.SPR_SCORE_DASH, x + 2, top, 0, 20);
                        int nearX= x + (Assets.spriteRects[Assets.SPR_SCORE_DASH][2] + 4);

                        for(int pos= 0; pos < nearLength; ++pos)
                        {
                            int glyph= cardGroups[language][nearPoints][pos];
                            sprites.drawSprite(graphics, glyph, nearX, top, 0, 20);
                            nearX+= Assets.spriteRects[glyph][2];
                        }
                    }

                    int nameY= top + (Assets.spriteRects[Assets.SPR_DIGIT_0][3] + 4);
                    // Anchor 24 (top-right) ends the far player's name 8 pixels left of centre;
                    // anchor 20 starts the near player's name 8 pixels right of it.
                    game.drawString(graphics, hands[1].name, game.centerX - 8, nameY, 24, -1, 3, false);
                    game.drawString(graphics, hands[0].name, game.centerX + 8, nameY, 20, -1, 3, false);
                }
            }

            if(showTally && state != 3 && message == -1)
            {
                int x= game.centerX - (Assets.spriteRects[Assets.SPR_SCOREBOARD][2] >> 1);
                int y= game.centerY - (Assets.spriteRects[Assets.SPR_SCOREBOARD][3] >> 1);
                sprites.drawSprite(graphics, Assets.SPR_SCOREBOARD, x, y, 0, 20);

                // Each won set gets a mark in its column, in the row of the player who won it.
                for(int set= 0; set < playCount; ++set)
                    sprites.drawSprite(graphics, Assets.SPR_SET_MARK, x + Assets.scoreboardColumnX[set], y + Assets.scoreboardRowY[playOrder[set]], 0, 20);

                // If one player took both of the first two sets, the third column is marked as not
                // played in both rows.
                if(playCount == 2 && playOrder[0] == playOrder[1])
                {
                    sprites.drawSprite(graphics, Assets.SPR_SET_UNPLAYED, x + Assets.scoreboardColumnX[2], y + Assets.scoreboardRowY[0], 0, 20);
                    sprites.drawSprite(graphics, Assets.SPR_SET_UNPLAYED, x + Assets.scoreboardColumnX[2], y + Assets.scoreboardRowY[1], 0, 20);
                }

                game.drawString(graphics, hands[0].name, x + 30, y + 16, 3, -1, 3, false);
                game.drawString(graphics, hands[1].name, x + 30, y + 33, 3, -1, 3, false);
            }
        }

        paintMessages(graphics);
    } // paintOverlay()

    public void addTrackerProgress(int skill, int amount)
    {
        // The level is the skill value / 5, so a skill of 100 gives level 20 and the && stops
        // before the action counter is even incremented.
        int level= sprites.skills[skill] / 5;

        if(level < 20 && ++trng[skill][1] >= thrhd[skill][level])
        {
            trng[skill][1]= 0;
            // Progress wraps at 100. For example, 90 + 15 becomes 5, with one level-up counted and
            // the skill raised by 5, capped at 100.
            trng[skill][3]+= amount;

            if(trng[skill][3] >= 100)
            {
                trng[skill][3]-= 100;
                ++trng[skill][4];

                if(sprites.skills[skill] <= 95)
                    sprites.skills[skill]+= 5;

                // The same skill of hands[1] also rises by 5, capped at 100: 0 serve, 1 backhand,
                // 2 speed, 3 forehand, 4 volley.
                switch(skill)
                {
                case 0:
                    if(hands[1].serveSkill <= 95)
                        hands[1].serveSkill+= 5;
                    break;
                case 1:
                    if(hands[1].backhandSkill <= 95)
                        hands[1].backhandSkill+= 5;
                    break;
                case 2:
                    if(hands[1].speedSkill <= 95)
                        hands[1].speedSkill+= 5;
                    break;
                case 3:
                    if(hands[1].forehandSkill <= 95)
                        hands[1].forehandSkill+= 5;
                    break;
                case 4:
                    if(hands[1].volleySkill <= 95)
                        hands[1].volleySkill+= 5;
                    break;
                default:
                    break;
                }
            }

            // Every progress step, not only a level-up, shows the skill's notice for 1000 ms.
            trng[skill][5]= 1000;
        }

    } // addTrackerProgress()

    public void resetHistory()
    {
        recWr= 0;
        recRd= 0;
        // After reveal is set, recording continues for up to 1000 ms, so the replay shows a short
        // moment past the end of the point.
        recTmr= 1000;
    }

    public void recordHistory()
    {
        if(reveal)
        {
            recTmr-= game.deltaTime;

            // Once the timer has run out, frames are no longer stored, which keeps the replay end
            // fixed while the score is shown.
            if(recTmr < 0)
                return;
        }

        rec[recWr++]= hud.x;
        rec[recWr++]= hud.y;
        rec[recWr++]= hud.z;
        rec[recWr++]= hands[0].worldX;
        rec[recWr++]= hands[0].worldZ;
        rec[recWr++]= hands[0].animation;
        rec[recWr++]= hands[0].animTime;
        rec[recWr++]= hands[1].worldX;
        rec[recWr++]= hands[1].worldZ;
        rec[recWr++]= hands[1].animation;
        rec[recWr++]= hands[1].animTime;

        // 715 is a multiple of 11, so the write index always lands exactly on 715 before wrapping.
        if(recWr >= 715)
            recWr= 0;

        // Buffer full: drop the oldest frame
        if(recRd == recWr)
        {
            // Equal indices mean empty to replayStep(), so on overtaking, the read side skips one
            // frame; at most 64 frames are ever replayable.
            recRd+= 11;

            if(recRd >= 715)
                recRd= 0;
        }

    } // recordHistory()

    public boolean replayStep()
    {
        if(recWr == recRd)
            return true;

        // Playback writes straight into the live ball and player fields, so their normal state is
        // lost until beginTurn() resets them.
        hud.x= rec[recRd++];
        hud.y= rec[recRd++];
        hud.z= rec[recRd++];
        hands[0].worldX= rec[recRd++];
        hands[0].worldZ= rec[recRd++];
        hands[0].animation= rec[recRd++];
        hands[0].animTime= rec[recRd++];
        hands[1].worldX= rec[recRd++];
        hands[1].worldZ= rec[recRd++];
        hands[1].animation= rec[recRd++];
        hands[1].animTime= rec[recRd++];

        if(recRd >= 715)
            recRd= 0;

        // Returns true on the call that consumes the last frame, so durationUpdate() leaves the
        // replay without an extra empty frame.
        if(recRd == recWr)
            return true;
        else
            return false;
    } // replayStep()

    public void startChipFly(int x, int z)
    {
        // The impact is fixed on the ground at the given x/z and is not re-projected later; z is
        // kept for depth sorting.
        flyValue= z;
        projectPosition(x, 0, z);
        flyX= screenX;
        flyY= screenY;
        flyFrame= 0;
        animating= true;
    }

    public void paintChipFly(Graphics graphics)
    {
        if(!animating)
            return;

        // The animation advances per paint call, not per millisecond. flyFrame rises by 4, so each
        // of the four sprites shows for four calls and the 16th call ends it.
        flyFrame+= 4;
        int frame= flyFrame >> 4;

        if(frame > 3)
            animating= false;
        else
            sprites.drawSprite(graphics, Assets.SPR_IMPACT + frame, flyX, flyY, 0, 33);

    } // paintChipFly()

    public void reloadCardImages()
    {
        int first= Assets.IMG_NEAR_PLAYER_FIRST;
        int last= Assets.IMG_NEAR_PLAYER_LAST;
        int sizeOffset= 5;

        // Rebuilds every near-player image from the current palettes of hands[0], always without
        // the mirror swap. The old reference is dropped before each rebuild.
        for(int index= first; index < last + 1; ++index)
        {
            if(sprites.images[index] != null)
                sprites.images[index]= null;
            sprites.images[index]= buildCardImage(false, Assets.imageNames[index], Assets.imageSizes[sizeOffset + (index - first)], hands[0].bodyPalette, hands[0].glowPalette, hands[0].codePalette, hands[0].outlinePalette, hands[0].backPalette);
        }

    } // reloadCardImages()

/**
 * buildCardImage() --- loads a PNG resource and recolours it.
 *
 * The PLTE chunk of the image is located and five ranges of it are
 * replaced with rows of Clothes.pal (288 bytes per row); the chunk CRC is
 * then recomputed and the image is created from the patched bytes.
 * When mirror is set, palette row 0 and sprites.swapPalette are exchanged
 * for the third range.
 */
    public Image buildCardImage(boolean mirror, String resource, int length, int shadowBody, int shadowGlow, int codePalette, int shadowOutline, int pixBack)
    {
        Image image= null;
        byte[] data= new byte[length];

        // With mirror set, palette row 0 and sprites.swapPalette trade places for the third range
        // only; any other row is used as given.
        if(mirror)
        {
            if(codePalette == 0)
                codePalette= sprites.swapPalette;
            else if(codePalette == sprites.swapPalette)
                codePalette= 0;
        }

        if(paletteData == null)
        {
            // Clothes.pal is read once into 2880 bytes, ten rows of 288, so every palette argument
            // must be a row from 0 to 9. A read failure makes this and every later call return
            // null until a read succeeds.
            paletteData= new byte[2880];
            DataInputStream input = null;

            try
            {
                input= new DataInputStream(this.getClass().getResourceAsStream("/Clothes.pal"));
                input.readFully(paletteData);
            }
            catch(Exception e)
            {
                paletteData= null;
                return null;
            }

            if(input != null)
            {
                try
                {
                    input.close();
                }
                catch(Exception e) {}

                input= null;
            }
        }

        // length must be the exact file size: readFully() fills all length bytes, and the CRC is
        // written at a fixed place in this buffer.
        DataInputStream stream= new DataInputStream(this.getClass().getResourceAsStream(resource));

        try
        {
            stream.readFully(data);
        }
        catch(Exception e) {}

        try
        {
            stream.close();
        }
        catch(Exception e) {}

        boolean found= false;
        int pos= 0;

        // Find the "PLTE" chunk type
        while(pos + 5 < length && !found)
        {
            if(data[pos] == 80 && data[pos + 1] == 76 && data[pos + 2] == 84 && data[pos + 3] == 69)
                found= true;
            else
                ++pos;
        }

        if(!found)
            return null;

        // pos moves past the type to the palette entries. The five copies replace entry ranges
        // 0-15 and 16-23 (from the same place in the row), 32-47 (from row bytes 72-119), 48-55
        // (from 120-143) and 176-223 (from 144-287).
        pos+= 4;

        for(int i = 0; i < 48; ++i)
            data[pos + 0 + i]= paletteData[288 * shadowBody + 0 + i];

        for(int i = 0; i < 24; ++i)
            data[pos + 48 + i]= paletteData[288 * shadowGlow + 48 + i];

        for(int i = 0; i < 48; ++i)
            data[pos + 96 + i]= paletteData[288 * codePalette + 72 + i];

        for(int i = 0; i < 24; ++i)
            data[pos + 144 + i]= paletteData[288 * shadowOutline + 120 + i];

        for(int i = 0; i < 144; ++i)
            data[pos + 528 + i]= paletteData[288 * pixBack + 144 + i];

        // Back at the chunk type, because the PNG chunk CRC covers the type bytes as well as the
        // data.
        pos-= 4;
        long crc;

        if(!crcOk)
        {
            for(int i = 0; i < 256; ++i)
            {
                long value= (long)i;

                for(int bit= 0; bit < 8; ++bit)
                {
                    if((value & 1L) != 0L)
                        value= 0xedb88320L ^ value >> 1;
                    else
                        value>>= 1;
                }

                crcT[i]= value;
            }

            crcOk= true;
        }

        crc= 4294967295L;

        // CRC over the chunk type and the 768 palette bytes
        for(int i = 0; i < 768 + 4; ++i)
            crc= crcT[(int)((crc ^ data[pos + i]) & 0xffL)] ^ crc >> 8;

        crc^= 0xffffffffL;
        // PNG stores the CRC big-endian, most significant byte first.
        data[pos + 4 + 768]= (byte)(int)(crc >> 24 & 0xffL);
        data[pos + 4 + 768 + 1]= (byte)(int)(crc >> 16 & 0xffL);
        data[pos + 4 + 768 + 2]= (byte)(int)(crc >> 8 & 0xffL);
        data[pos + 4 + 768 + 3]= (byte)(int)(crc & 0xffL);
        image= Image.createImage(data, 0, length);
        return image;
    }

} // GameBoard
