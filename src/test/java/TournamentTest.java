/*
 * Plays a tournament in mode 0. Host.play(0, 1) starts at level 1, and winMatch forces each
 * result. The test then checks progressStep, totalWins, the next opponent's label and
 * upgradeLevels[6]. Four wins from level 1 move progressStep from 3 to 6 and then back to the menu
 * with upgradeLevels[6] set to 1. A loss also returns to the menu, leaving progressStep and
 * totalWins unchanged. The bank fields it changes are set back at the end.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TournamentTest
{
  private GameCanvas game;
  private RaceScreen race;

  /**
   * Gives side the deciding point of its second game, then continues past the result.
   */
  private void winMatch(int side)
  {
    // At 3-0 with one game already won, this one point takes the second game and the match.
    Racer winner = race.racers[side];
    race.racers[1 - side].points = 0;
    winner.points = 3;
    winner.games = 1;
    winner.applyResult(1 - side);
    assertTrue(race.matchOver);
    // The first FIRE moves to stage 3. The second FIRE goes on to the next round or to the menu.
    Host.press(Host.FIRE);
    assertEquals(3, race.stage);
    Host.press(Host.FIRE);
  }

  @Test
  public void wonMatchesLeadThroughTheFinalAndALossEndsIt() throws Exception
  {
    game = Host.start();
    SpriteBank bank = game.resources;
    int wins = bank.totalWins;
    race = Host.play(0, 1);
    assertEquals(0, race.mode);
    assertEquals(SpriteBank.levelTable[1][0], race.skin);
    assertEquals(3, bank.progressStep);
    assertEquals("ROUND 1", bank.formatString(Strings.get(113), 1));
    String first = race.racers[0].label;

    winMatch(1);
    assertTrue("the next round starts", game.matchActive);
    assertEquals(0, race.stage);
    assertEquals(4, bank.progressStep);
    assertEquals(wins + 1, bank.totalWins);
    // A new round brings a different opponent and clears the user's game count.
    assertFalse(first.equals(race.racers[0].label));
    assertEquals(0, race.racers[1].games);

    winMatch(1);
    winMatch(1);
    assertEquals(6, bank.progressStep);
    assertTrue(game.matchActive);
    assertEquals(0, bank.upgradeLevels[6]);
    winMatch(1);
    assertFalse("a won final returns to the menu", game.matchActive);
    assertEquals(1, bank.upgradeLevels[6]);
    assertEquals(wins + 4, bank.totalWins);
    // After the final, the menu leaves this side image slot empty.
    assertNull(bank.images[SpriteBank.sideAStart]);

    bank.upgradeLevels[6] = 0;
    race = Host.play(0, 0);
    assertEquals(4, bank.progressStep);
    winMatch(0);
    assertFalse("a lost match returns to the menu", game.matchActive);
    assertEquals(4, bank.progressStep);
    assertEquals(wins + 4, bank.totalWins);
    bank.totalWins = wins;
  }
}
