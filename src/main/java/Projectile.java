/*
 * Simulates the ball in world units (posX across, height up, distance along the court) and applies
 * the scoring rules to it. start places it for a serve, begin launches it with an angle, power and
 * vertical speed, update advances it one tick according to state and judges crossings of distance
 * 0 and bounces, and draw projects it to the screen and keeps a ring of trail positions.
 * computeLanding, predictPosition and simulateHit run the same motion ahead on the live fields and
 * restore them afterwards. Scores, faults, messages and lastHitter live in the shared RaceScreen.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile
{
  private final GameCanvas game;

  private final RaceScreen level;

  public int spriteWidth, spriteHeight;

  /**
   * 0 at rest; 1 set by start, where the ball moves only below height 512; 2 plain flight; 3 and 4
   * flight with scoring, 3 judged against servingSide with faults and 4 against lastHitter.
   */
  public int state = 0;
  /**
   * Read by computeLanding: 2 predicts the first bounce, 1 adds 8 rolling ticks and any other
   * value adds 12.
   */
  public int mode = 0;
  /**
   * When set, draw records trail positions and begin picks the power-hit sound.
   */
  public boolean tracing = false;
  public int posX = 0;  // X-axis position
  public int height = 0;  // Y-axis position
  public int distance = 0;  // Z-axis position

  public int screenX, screenY; // screen space coordinates

  public int spareCounter, spareIndex;

  public int bounceX = 0, bounceY = 0; // first bounce coordinates
  public int landX = 0, landY = 0;  // landing coordinates

  public int angle = 0;
  public int power = 0;

  public int verticalSpeed = 0;

  public int bounces = 0;

  /**
   * Cleared as soon as a point is decided; begin ignores hits while it is false.
   */
  public boolean inPlay = false;

  /**
   * Ticks until the predicted landing, set by computeLanding and counted down by step.
   */
  public int delay;

  /**
   * Set by simulateHit: ticks until contact, or 99999 when none is found.
   */
  public int stepsToHit;

  public int predictX = 0, predictY = 0;

  /**
   * Next slot of trailX/trailY to write; draw advances it once per frame.
   */
  private int trailIndex;

  private static final int trailLength = 8;

  /**
   * Ring of past screen positions; -1 in trailX marks an empty slot.
   */
  private int[] trailX = new int[trailLength], trailY = new int[trailLength];


  public Projectile(GameCanvas game, RaceScreen level)
  {
    this.game = game;
    this.level = level;

    spriteWidth = SpriteBank.frameTable[SpriteBank.ballFrame][2];
    spriteHeight = SpriteBank.frameTable[SpriteBank.ballFrame][3];
  }

  public void start()
  {
    state = 1;
    inPlay = true;
    tracing = false;
    Racer primary = level.racers[0];
    level.racers[1].ready = true;
    primary.ready = true;
    posX = level.racers[level.servingSide].lateralPos;
    // The ball starts 64 units in front of the serving racer, on the court side given by
    // servingSide, at height 512.
    if(level.servingSide == 0) distance = level.racers[level.servingSide].targetPos - 64;
    else distance = level.racers[level.servingSide].targetPos + 64;
    height = 512;

    angle = 0;
    power = 0;
    verticalSpeed = 0;
    screenX = screenY = 0;
    // -1 marks that no bounce or landing point has been computed since the serve.
    bounceX = bounceY = landX = landY = -1;
    trailIndex = 0;
    for(int i = 0 ; i < trailLength ; i++) trailX[i] = trailY[i] = -1;

    level.redraw = true;
  }

  public void update()
  {
    // Set only on a tick with a real bounce, so the scoring block below runs once per bounce.
    boolean bounceFlag = false;
    switch(state)
    {
      case 1:
        if(height < 512) step();
        if(height <= 0)
        {
          // Reflect off the ground: a depth of -20 becomes height 20 and the fall turns upward.
          height = -height;
          verticalSpeed = -verticalSpeed;
        }
        if(height > 512)
        {
          height = 512;
          verticalSpeed = 0;
        }
        break;

      case 2:
        step();
        break;

      case 3:
      case 4:
        // Position before the step, restored if the step crosses distance 0.
        int posX0 = posX;
        int y0 = height;
        int z0 = distance;
        step();
        // A sign change of distance means this tick crossed 0; below height 160 the ball is put
        // back where it was (z0 40 stepping to -20 restores 40), then loses all power and any
        // upward speed so it drops there.
        if(((z0 > 0 && distance < 0) || (z0 < 0 && distance > 0)) && height < 160) // hit check along Z axis
        {
          posX = posX0;   // restore original values
          height = y0;
          distance = z0;

          power = 0;
          if(verticalSpeed > 0) verticalSpeed = 0;
          if(inPlay)
          {
            inPlay = false;
            // Mode 2 ends the rally without recording a result or message.
            if(level.mode != 2)
            {
              if(state == 3)
              {
                // faults counts failed serves. The first one shows message 140 and sets scoreTime to
                // 5000. The second hands the point to the other side.
                level.faults++;
                if(level.faults > 1)
                {
                  level.racers[((level.servingSide + 1) & 0x1)].applyResult(level.servingSide);
                  level.showMessage(141, -1, game.midY, 2000, 1);
                }
                else
                {
                  level.showMessage(140, -1, game.midY, 2000, 1);
                  level.scoreTime = 5000;
                }
              }
              else
              {
                // In state 4 the racer opposite lastHitter gets applyResult(lastHitter).
                level.racers[((level.lastHitter + 1) & 0x1)].applyResult(level.lastHitter);
              }
            }
          }
        }
        if(height <= 0)
        {
          // Only a fall faster than 12 per tick bounces; a slower one settles, power halves each
          // tick and the ball rests in state 0 once power drops below 2, e.g. 6, then 3, then 1.
          if(verticalSpeed < -12)
          {
            bounce();
            bounceFlag = true;
            bounces++;
            if(bounces >= 2)
            {
              // From the second bounce on, the rebound from bounce() is halved again.
              verticalSpeed = verticalSpeed >> 1;
            }
            if(bounces == 1) level.startEffect(posX, distance);
          }
          else
          {
            height = 0;
            verticalSpeed = 0;
            power = power >> 1;
            if((power >> 1) == 0) state = 0;
          }
        }
        break;
    }

    if(bounceFlag && inPlay)
    {
      if(state == 3)
      {
        // Each phase 1 to 4 allows one box, e.g. phase 1 needs -4032 <= distance < 0 and 0 <= posX
        // <= 2688, phase 4 needs 0 < distance <= 4032 and -2688 <= posX <= 0. Any other phase
        // raises no foul.
        if(bounces == 1) // Court boundaries check
        {
          boolean foul = false;
          switch(level.phase)
          {
            case 1:
              if(distance < -4032 || distance >= 0 || posX > 2688 || posX < 0) foul = true;
              break;

            case 2:
              if(distance < -4032 || distance >= 0 || posX < -2688 || posX > 0) foul = true;
              break;

            case 3:
              if(distance > 4032 || distance <= 0 || posX > 2688 || posX < 0) foul = true;
              break;

            case 4:
              if(distance > 4032 || distance <= 0 || posX < -2688 || posX > 0) foul = true;
              break;
          }
          if(foul)
          {
           inPlay = false;
            if(level.mode != 2)
            {
              level.faults++;
              if(level.faults > 1)
              {
                level.racers[((level.servingSide + 1) & 0x1)].applyResult(level.servingSide);
                level.showMessage(141, -1, game.midY, 2000, 1);
              }
              else
              {
                level.showMessage(140, -1, game.midY, 2000, 1);
                level.scoreTime = 5000;
              }
            }
          }
          else level.faults = 0;
        }
        else if(bounces == 2)
        {
          inPlay = false;
          if(level.mode != 2)
          {
            level.racers[level.servingSide].applyResult((level.servingSide + 1) & 0x1);
            game.soundPlayer.play(SoundPlayer.applauseId, 128, 1);
          }
        }
      }
      else if(state == 4)
      {
        if(bounces == 1) // Court boundaries check
        {
          // lastHitter 0 needs -7488 <= distance < 0, lastHitter 1 needs 0 < distance <= 7488,
          // both with posX between -2688 and 2688.
          if(level.lastHitter == 0)
          {
            if(distance < -7488 || distance >= 0 || posX > 2688 || posX < -2688)
            {
              inPlay = false;
              if(level.mode != 2)
              {
                level.racers[1].applyResult(0);
                // Message 138 is not shown over a current message 142.
                if(level.messageId != 142) level.showMessage(138, -1, game.midY, 2000, 1);
              }
            }
          }
          else
          {
            if(distance > 7488 || distance <= 0 || posX > 2688 || posX < -2688)
            {
              inPlay = false;
              if(level.mode != 2)
              {
                level.racers[0].applyResult(1);
                if(level.messageId != 142) level.showMessage(138, -1, game.midY, 2000, 1);
              }
            }
          }
        }
        else if(bounces > 1)
        {
          inPlay = false;
          level.racers[level.lastHitter].applyResult((level.lastHitter + 1) & 0x1);
          game.soundPlayer.play(SoundPlayer.applauseId, 128, 1);
        }
      }
    }
  }

  public void draw(Graphics graphics)
  {
    // projectToScreen leaves its result in level.screenX/screenY, copied here for the trail.
    level.projectToScreen(posX, height, distance);
    screenX = level.screenX;
    screenY = level.screenY;
    // Without the ball image, a yellow ellipse of the sprite's size is drawn at the same
    // bottom-centre anchor: left edge screenX - width/2, top screenY - height.
    if(level.resources.images[SpriteBank.ballImageSlot] != null) level.resources.drawSprite(graphics, SpriteBank.ballFrame, screenX, screenY, 0, Graphics.BOTTOM | Graphics.HCENTER);
    else
    {
      graphics.setClip(0, 0, game.width, game.height);
      graphics.setColor(0xffff00);
      graphics.fillRoundRect(screenX - (spriteWidth >> 1), screenY - spriteHeight, spriteWidth, spriteHeight, spriteWidth, spriteHeight);
    }
    // Trail slots are walked from the write slot in a direction set by lastHitter. The current slot
    // is cleared first, so the ball is not drawn twice at its own position.
    int index = trailIndex;
    int dir = (level.lastHitter == 0) ? 1 : -1;
    trailX[trailIndex] = -1;
    for(int i = 0 ; i < trailLength ; i++, index += dir)
    {
      // Wrap the walk at both ends of the ring.
      if(index < 0) index = trailLength - 1;
      else if(index >= trailLength) index = 0;
      if(trailX[index] != -1)
      {
        if(level.resources.images[SpriteBank.ballImageSlot] != null) level.resources.drawSprite(graphics, SpriteBank.trailFrame, trailX[index], trailY[index], 0, Graphics.BOTTOM | Graphics.HCENTER);
        else
        {
          graphics.setColor(0xa0a000);
          graphics.setClip(0, 0, game.width, game.height);
          graphics.fillRoundRect(trailX[index] - (spriteWidth >> 1), trailY[index] - spriteHeight, spriteWidth, spriteHeight, spriteWidth, spriteHeight);
        }
        // Ask for another redraw while any trail dot is drawn; each frame clears one slot, so with
        // no new positions the trail is gone after 8 frames.
        level.redraw = true;
      }
    }
    // Record the position only while tracing and before the second bounce; the slot then advances,
    // so each slot is reused every 8 frames.
    if(tracing && bounces < 2)
    {
      trailX[trailIndex] = screenX;
      trailY[trailIndex] = screenY;
    }
    if(++trailIndex >= trailLength) trailIndex = 0;
  }

  public void begin(int hitter, int mode, int state, int angle, int power, int verticalSpeed, boolean landingFlag, boolean soundFlag)
  {
    // A hit is ignored once play is over or when the same side hit last, so one racer cannot hit
    // twice in a row.
    if(!inPlay || hitter == level.lastHitter) return;

    if(soundFlag)
    {
      byte effect = SoundPlayer.hitSound;
      // Otherwise random(2) picks between the two normal hit sounds.
      if(tracing) effect = SoundPlayer.powerHitSound;
      else if(GameCanvas.random(2) == 0) effect = SoundPlayer.altHitSound;
      game.soundPlayer.play(effect, 128, 1);
    }

    // The ball leaves from height 256 or higher.
    if(height < 256) height = 256;
    level.lastHitter = hitter;
    this.mode = mode;
    this.state = state;
    this.angle = angle;
    this.power = power;
    this.verticalSpeed = verticalSpeed;
    bounces = 0;

    if(landingFlag)
    {
      computeLanding();

      int i = ((hitter + 1) & 0x1);
      // The receiver, (hitter+1)&1, is sent to the predicted landing point when active.
      if(level.racers[i].computerControlled) level.racers[i].setTarget(landX, landY, false);
    }
  }

  private void step()
  {
    boolean changed = false;

    // The nested step takes delay to -1, so the extra step happens once per prediction.
    delay--;
    if(delay == 0) step(); // extra step when the delay counter runs out

    // Angles run 0 to 255 (masked with 0xff below); sin moves posX and cos moves distance, scaled
    // by power and divided by 256.
    posX += ((GameCanvas.sin(angle) * power) >> 8);
    distance += ((GameCanvas.cos(angle) * power >> 8));

    height += verticalSpeed;
    if(height > 12) verticalSpeed -= 6;  // downwards acceleration
    if(posX < -4500 || posX > 4500) // ricochet along X axis
    {
      // Each branch works out to -angle modulo 256, mirroring the direction across the distance
      // axis: 30 gives -30, masked to 226; 100 gives 156.
      if(angle < 64) angle = -angle;
      else if(angle < 128) angle = 192 - (angle - 64);
      else if(angle < 192) angle = 128 - (angle - 128);
      else angle = 64 - (angle - 192);
      changed = true;
    }

    if(distance > 10500) // ricochet along Z axis
    {
      // Each branch works out to 128 - angle modulo 256: 30 gives 98, 200 gives 184.
      if(angle < 64) angle = 128 - angle;
      else if(angle < 128) angle = 128 - angle;
      else if(angle < 192) angle = -(angle - 128);
      else angle = 128 + (256 - angle);
      changed = true;
    }

    if(changed) // after a ricochet, move once more along the new angle with halved power
    {
      // The mask brings negative results such as -30 back into 0..255.
      angle &= 0xff;
      power = power >> 1;
      posX += ((GameCanvas.sin(angle) * power) >> 8);
      distance += ((GameCanvas.cos(angle) * power >> 8));
    }
  }

  private void computeLanding()
  {
    // Runs on the live fields and restores these five at the end; bounce does not change angle, so
    // it needs no save.
    int x1 = posX, y1 = height, z1 = distance, vy1 = verticalSpeed, pwr = power;
    // The horizontal step is fixed from the launch power; wall ricochets are not modelled here.
    int dx = (GameCanvas.sin(angle) * power) >> 8,
    dz = (GameCanvas.cos(angle) * power) >> 8;
    int i = 0;
    // Count ticks i until the ball reaches the ground with the same gravity rule as step; the
    // do-while counts at least one.
    do
    {
      height += verticalSpeed;
      if(height > 12) verticalSpeed -= 6;  // downwards acceleration
      i++;
    }
    while(height > 0);
    // Horizontal travel is applied in one go as i times the per-tick step.
    posX += dx * i;
    distance += dz * i;
    // bounce() cuts power by a quarter, so the roll after the first bounce uses the reduced step.
    bounce();
    bounceX = posX;
    bounceY = distance;
    dx = (GameCanvas.sin(angle) * power) >> 8;
    dz = (GameCanvas.cos(angle) * power) >> 8;

    int additionalSteps = 0;
    // Roll ticks are added to i too, so delay covers the whole path to landX/landY.
    if(mode != 2)
    {
      additionalSteps = (mode == 1) ? 8 : 12;
      i += additionalSteps;
      posX += dx * additionalSteps;
      distance += dz * additionalSteps;
    }

    landX = posX;
    landY = distance;
    delay = i;
    posX = x1;
    height = y1;
    distance = z1;
    verticalSpeed = vy1;
    power = pwr;
  }

  public void predictPosition(int steps)
  {
    // Dry run of steps ticks on the live fields, restored afterwards; it ignores walls and delay
    // but bounces on the ground. The do-while runs once even when steps is 0.
    int x1 = posX, y1 = height, z1 = distance, vy1 = verticalSpeed, pwr = power;
    int dx = (GameCanvas.sin(angle) * power) >> 8,
    dz = (GameCanvas.cos(angle) * power) >> 8;

    do
    {
      posX += dx;
      distance += dz;

      height += verticalSpeed;
      if(height > 12) verticalSpeed -= 6;  // downwards acceleration

      if(height <= 0) // ricochet along Y axis
      {
        bounce();
        dx = (GameCanvas.sin(angle) * power) >> 8;
        dz = (GameCanvas.cos(angle) * power) >> 8;
      }
    }
    while(--steps > 0);

    predictX = posX;
    predictY = distance;
    posX = x1;
    height = y1;
    distance = z1;
    verticalSpeed = vy1;
    power = pwr;
  }

  public boolean simulateHit(int index, int steps, int radius)
  {
    int x1 = posX, y1 = height, z1 = distance, vy1 = verticalSpeed, pwr = power;
    int dx = (GameCanvas.sin(angle) * power) >> 8,
    dz = (GameCanvas.cos(angle) * power) >> 8;

    // The racer's lateralPos and targetPos are compared with posX and distance.
    int i = 0, hitX = level.racers[index].lateralPos, hitY = level.racers[index].targetPos;
    boolean contact = false;
    do
    {
      posX += dx;
      distance += dz;

      height += verticalSpeed;
      if(height > 12) verticalSpeed -= 6;  // downwards acceleration

      if(height <= 0) // ricochet along Y axis
      {
        bounce();
        dx = (GameCanvas.sin(angle) * power) >> 8;
        dz = (GameCanvas.cos(angle) * power) >> 8;
      }
      i++;
      steps--;

      // Contact when the Manhattan distance divided by 16 is below radius: offsets 100 and 60 give
      // 160 >> 4 = 10, a hit for radius 11 or more. Height is not checked.
      if(((Math.abs(hitX - posX) + Math.abs(hitY - distance)) >> 4) < radius) contact = true;

    }
    while(steps > 0 && !contact);

    if(contact) stepsToHit = i;
    else stepsToHit = 99999;

    posX = x1;
    height = y1;
    distance = z1;
    verticalSpeed = vy1;
    power = pwr;

    return contact;
  }

  public void bounce()
  {
    // Lose a quarter of power, e.g. 100 becomes 75, and reflect any depth below the ground.
    power -= power >> 2;
    height = -height;
    // The rebound factor depends on skin; falling at -64, skin 2 gives 32, skin 1 gives 28 (1/2 -
    // 1/16) and other skins 40 (1/2 + 1/8).
    if(level.skin == 2) verticalSpeed = -(verticalSpeed >> 1);
    else verticalSpeed = (level.skin == 1) ? -((verticalSpeed >> 1) - (verticalSpeed >> 4)) : -((verticalSpeed >> 1) + (verticalSpeed >> 3));
  }
}
