/*
 * Checks the match rules against one RaceScreen that setUp rebuilds for each test. setUp starts
 * the host, returns to the menu, sets mode 1 and resets the race, then keeps handles to the far
 * racer (index 0, the computer), the near racer (index 1, the user) and the ball. Each test writes
 * scores or ball fields directly, runs one real step (applyResult, winGame or Projectile.update)
 * and asserts on what that step leaves behind.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules a match rests on: scoring, games, the ball's line calls and its aim.
 */
public class RulesTest
{
  private GameCanvas game;
  private RaceScreen race;
  private Racer far, near;
  private Projectile ball;

  @Before
  public void setUp() throws Exception
  {
    game = Host.start();
    Host.toMenu();
    race = game.race;
    // Mode 1 counts points; the scoring test switches to mode 2 to show that training does not.
    race.mode = 1;
    race.reset(true);
    far = race.racers[0];
    near = race.racers[1];
    ball = race.ball;
  }

  @After
  public void tearDown()
  {
    game.matchActive = false;
  }

  /**
   * The arguments run near first, far second, which is the reverse of the racers array order.
   */
  private void score(int nearPoints, int farPoints)
  {
    near.points = nearPoints;
    far.points = farPoints;
  }

  @Test
  public void pointsRunThroughDeuceAndAdvantage()
  {
    score(3, 3);
    // The applyResult argument is the other side's index. From 3-3 the near side goes to 4 and is
    // recorded as pointWinner 1. When far then wins, both drop back to 3 instead of reaching 4-4.
    near.applyResult(0);
    assertEquals(4, near.points);
    assertEquals(1, race.pointWinner);
    far.applyResult(1);
    assertEquals("advantage lost: back to deuce", 3, near.points);
    assertEquals(3, far.points);
    assertEquals(0, race.stage);
    near.applyResult(0);
    near.applyResult(0);
    assertEquals(2, race.stage);
    assertEquals(1, near.games);

    // At 1-3 the far side is already two points clear, so a single point wins the game with no
    // deuce.
    score(1, 3);
    far.applyResult(1);
    assertEquals("40-15 wins the game", 1, far.games);

    race.mode = 2;
    score(0, 0);
    near.applyResult(0);
    assertEquals("training scores no points", 0, near.points);
  }

  @Test
  public void twoGamesEndTheMatch()
  {
    // winGame gives the game to whichever side holds 4 points. Far, near, then far again ends the
    // match 2-1 for side 0.
    score(0, 4);
    race.winGame();
    assertFalse(race.matchOver);
    score(4, 0);
    race.winGame();
    assertFalse(race.matchOver);
    score(0, 4);
    race.winGame();
    assertTrue(race.matchOver);
    assertEquals(0, race.matchWinner);
    assertFalse("the computer won", race.playerWon);

    // reset(true) clears both the finished match and the game counts, so two straight near games
    // win it for side 1.
    race.reset(true);
    score(4, 0);
    race.winGame();
    race.winGame();
    assertTrue(race.matchOver);
    assertEquals(1, race.matchWinner);
    assertTrue("the user won", race.playerWon);
  }

  /**
   * Drops the ball onto the ground at (x, z) in the given flight state.
   */
  private void land(int state, int x, int z)
  {
    // A height of 10 falling at 20 per update with power 0 brings the ball down at (x, z) within
    // one update. The tests use state 3 for a serve and state 4 for a rally shot.
    ball.state = state;
    ball.inPlay = true;
    ball.bounces = 0;
    ball.power = 0;
    ball.posX = x;
    ball.distance = z;
    ball.height = 10;
    ball.verticalSpeed = -20;
    ball.update();
  }

  @Test
  public void serveMustLandInTheServiceBox()
  {
    race.servingSide = 1;
    race.phase = 4;
    race.faults = 0;
    // With side 1 serving, x -1000 at depth 2000 lands in the box. Either the mirrored x 1000 or
    // the deeper 5000 is a fault.
    land(3, -1000, 2000);
    assertTrue(ball.inPlay);
    assertEquals(0, race.faults);

    land(3, 1000, 2000);
    assertFalse(ball.inPlay);
    assertEquals(1, race.faults);
    assertEquals(140, race.messageId);

    land(3, -1000, 5000);
    assertEquals(2, race.faults);
    assertEquals(141, race.messageId);
    assertEquals("a double fault gives the receiver the point", 1, far.points);
    assertEquals(0, near.points);
  }

  @Test
  public void rallyBallsOutOrIntoTheNetLoseThePoint()
  {
    race.lastHitter = 1;
    // Each out ball gives the point to the side that did not hit last. Width is out somewhere
    // between 0 and 2700, and the far end between -7000 and -7600.
    land(4, 0, 5000);
    assertTrue(ball.inPlay);
    land(4, 2700, 5000);
    assertFalse(ball.inPlay);
    assertEquals(138, race.messageId);
    assertEquals(1, far.points);

    race.lastHitter = 0;
    land(4, 0, -7000);
    assertTrue(ball.inPlay);
    land(4, 0, -7600);
    assertEquals(1, near.points);

    // The user's shot stopped by the net: rolled back, no power, the point to the other side.
    race.lastHitter = 1;
    ball.state = 4;
    ball.inPlay = true;
    ball.posX = 0;
    ball.distance = -50;
    ball.height = 100;
    ball.verticalSpeed = 0;
    ball.angle = 0;
    ball.power = 50;
    ball.update();
    assertEquals(-50, ball.distance);
    assertEquals(0, ball.power);
    assertFalse(ball.inPlay);
    assertEquals(2, far.points);
  }

  @Test
  public void angleToCarriesTheBallToItsAim()
  {
    // Fixed point: 1024 is 1.0, 64 is a quarter turn and 128 a half turn.
    assertEquals(1024, GameCanvas.sin(64));
    assertEquals(1024, GameCanvas.cos(0));
    assertEquals(-1024, GameCanvas.cos(128));
    int[][] shots = { { 1000, -7000, -2000, 3000 }, { -2000, 7000, 2500, -4000 }, { 0, -7000, 0, 6000 }, { 2000, 6000, -2600, -7000 } };
    for(int i = 0 ; i < shots.length ; i++)
    {
      int[] s = shots[i];
      ball.state = 2;
      // The large negative delay and height keep the ball flying through all 400 steps.
      ball.delay = -100000;
      ball.posX = s[0];
      ball.distance = s[1];
      ball.height = 100000;
      ball.verticalSpeed = 0;
      // As Racer aims: angleTo(aimX - posX, distance - aimZ).
      ball.angle = GameCanvas.angleTo(s[2] - s[0], s[1] - s[3]);
      ball.power = 16;
      // The closest Manhattan distance is kept across steps because the ball flies on past its
      // aim.
      int best = Integer.MAX_VALUE;
      for(int step = 0 ; step < 400 ; step++)
      {
        ball.update();
        best = Math.min(best, Math.abs(ball.posX - s[2]) + Math.abs(ball.distance - s[3]));
      }
      assertTrue("shot " + i + " passes " + best + " from its aim", best < 300);
    }
  }
}
