/*
 * In training mode the user's racer is put mid-swing with the ball just ahead of it, so each tick
 * returns the ball and feeds tracker upgrades[1][3]. The test then drives addProgress directly to
 * check level and attribute gains and the cap of 100. The finally block restores levels and
 * trackers, then goes back to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrainingTest
{
  @Test
  public void returnsFillTheTrackersAndRaiseTheSkills() throws Exception
  {
    GameCanvas game = Host.start();
    SpriteBank bank = game.resources;
    RaceScreen race = Host.play(2, 0);
    assertEquals(2, race.mode);
    assertEquals("the computer serves", 0, race.servingSide);
    Racer near = race.racers[1];
    Projectile ball = race.ball;
    try
    {
      // The user's player meets the ball in its swing, 25 times.
      for(int i = 0 ; i < 25 ; i++)
      {
        near.state = 5;
        near.setAnimation(Racer.ANIM_BANK_LEFT, true);
        // At frame 16 of this animation in state 5, the ball 10 units ahead is within the swing.
        near.animFrame = 16;
        ball.inPlay = true;
        race.lastHitter = 0;
        ball.posX = near.lateralPos;
        ball.distance = near.targetPos + 10;
        near.tick(1);
        assertEquals("returned", 1, race.lastHitter);
      }
      assertTrue("the tracker rose", race.upgrades[1][3] > 0);

      // Starting from 99, twenty-five steps of 3 raise the level and aggression by exactly 5 and
      // leave upgrades[1][5] at 1000.
      race.upgrades[1][3] = 99;
      int level = bank.upgradeLevels[1], attribute = near.aggression;
      for(int i = 0 ; i < 25 ; i++) race.addProgress(1, 3);
      assertEquals(level + 5, bank.upgradeLevels[1]);
      assertEquals(attribute + 5, near.aggression);
      assertEquals(1000, race.upgrades[1][5]);

      // Starting from 95, a thousand steps of 30 would run far past 100, but both the level and
      // skill stop at 100.
      bank.upgradeLevels[0] = 95;
      near.skill = 95;
      for(int i = 0 ; i < 1000 ; i++) race.addProgress(0, 30);
      assertEquals(100, bank.upgradeLevels[0]);
      assertEquals(100, near.skill);
    }
    finally
    {
      for(int i = 0 ; i < 5 ; i++)
      {
        bank.upgradeLevels[i] = 50;
        race.upgrades[i][3] = 0;
      }
      Host.toMenu();
    }
  }
}
