/*
 * Plays an exhibition on the first court by pressing FIRE every eighth frame until the match ends,
 * then checks the score, the win count and that the match images were let go.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExhibitionTest
{
  @Test
  public void anExhibitionIsPlayedToItsEndAndTheMenuReturns() throws Exception
  {
    GameCanvas game = Host.start();
    int wins = game.resources.totalWins;
    // Menu item 1 makes startMatch set mode 1, and court 0 gives skin levelTable[0][0], which is
    // 0.
    RaceScreen race = Host.play(1, 0);
    assertEquals(1, race.mode);
    assertEquals(0, race.skin);
    assertEquals(1, race.servingSide);
    while(race.stage == 0) Host.frame();
    // The user serves: FIRE tosses the ball.
    Host.press(Host.FIRE);
    assertEquals(1, race.racers[1].state);
    assertEquals(2, race.ball.state);
    boolean scored = false, gameWon = false;
    int frames = 0;
    // The user keeps pressing FIRE: it serves, swings at the ball and continues after each game.
    while(game.matchActive && frames < 60000)
    {
      // Host.press runs a frame itself, so each pass runs exactly one frame; 60000 frames caps a
      // match that never ends.
      if(frames++ % 8 == 0) Host.press(Host.FIRE);
      else Host.frame();
      scored |= race.racers[0].points + race.racers[1].points > 0;
      gameWon |= race.stage == 2 && race.racers[0].games + race.racers[1].games > 0;
    }
    assertFalse("the match ended after " + frames + " frames", game.matchActive);
    assertTrue(scored);
    assertTrue(gameWon);
    assertTrue(race.matchOver);
    assertEquals(2, race.racers[race.matchWinner].games);
    assertEquals(race.playerWon, race.matchWinner == 1);
    // endMatch raises totalWins only when playerWon is set.
    assertEquals(wins + (race.playerWon ? 1 : 0), game.resources.totalWins);
    assertFalse(game.resources.loading);
    // An empty font slot shows the images were released after the match.
    assertNull(game.resources.images[SpriteBank.fontImage]);
  }
}
