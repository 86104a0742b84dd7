/**
 * Drives one of the two players, indexed by turnId, through a per-tick state machine that moves
 * it, reacts to the shared ball and starts the ball's flights through vehicle.begin. tick() first
 * calls sense(), which clears and recomputes the movement and reaction flags. The user's player
 * takes these flags from the GameCanvas key fields, while a computerControlled one derives them
 * from timers and the target set by setTarget. tick() then acts on state: 0 places the player,
 * 1 builds car.power, 2 sends the serve, 3 moves and decides, 5 is the swing window, 7 repeats
 * and 8 lunges. hitBall chooses the shot, and applyResult scores in the shared RaceScreen.
 */
public class Racer {
   private final GameCanvas game;
   private final RaceScreen car;
   private final Projectile vehicle;
   /**
    * Declared before the constants because static fields initialise in textual order. The
    * increments number the ANIM_ ids 0 to 17 in the order written.
    */
   private static short constCounter = 0;
   public static final int ANIM_STRAIGHT = constCounter++;
   public static final int ANIM_BANK_LEFT = constCounter++;
   public static final int ANIM_BANK_LEFT_HARD = constCounter++;
   public static final int ANIM_BANK_LEFT_FAST = constCounter++;
   public static final int ANIM_BANK_RIGHT = constCounter++;
   public static final int ANIM_BANK_RIGHT_HARD = constCounter++;
   public static final int ANIM_BANK_RIGHT_FAST = constCounter++;
   public static final int ANIM_TURN_START = constCounter++;
   public static final int ANIM_SLIDE_RIGHT = constCounter++;
   public static final int ANIM_SLIDE_LEFT = constCounter++;
   public static final int ANIM_SLIDE_DOWN = constCounter++;
   public static final int ANIM_SLIDE_UP = constCounter++;
   public static final int ANIM_DODGE_LEFT = constCounter++;
   public static final int ANIM_DODGE_RIGHT = constCounter++;
   public static final int ANIM_SPIN = constCounter++;
   public static final int ANIM_BRAKE = constCounter++;
   public static final int ANIM_CRASH_LEFT = constCounter++;
   public static final int ANIM_CRASH_RIGHT = constCounter++;
   /**
    * Playback mode per ANIM_ id. Mode 2 bounces back and forth (ANIM_STRAIGHT, ANIM_SPIN), mode 1
    * runs backwards (ANIM_DODGE_LEFT), and mode 0 runs forwards and wraps to 0. The array must
    * keep one entry per id.
    */
   private static final int[] animType = new int[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0};
   /**
    * Current step of tick()'s state machine. sense() also tests 4 and 5 when counting
    * idleFrames.
    */
   public int state;
   public boolean leftSide;
   public int lateralPos;
   public int targetPos;
   public int targetX;
   public int targetY;
   public int aimX;
   public int aimY;
   /**
    * Set to 1 when recovery started from reactNow or a lunge connected, and to 2 otherwise.
    * hitBall raises the strength values only for 1.
    */
   public int pushFlag;
   public int animId;
   /**
    * Sub-steps added per tick, loaded from RaceScreen.frameCounts when the id changes. Bouncing
    * playback flips its sign.
    */
   public int animStep;
   /**
    * Position in the current animation in sixteenths of a frame: animFrame >> 4 is the frame
    * index, compared against RaceScreen.frameSteps[animId].
    */
   public int animFrame;
   /**
    * While positive, sense() only counts it down by game.frameMillis and sets no flags.
    */
   public int pauseTimer;
   public int hitCount;
   public int points;
   public int warmup;
   public int cooldown;
   public boolean computerControlled;
   public boolean closing;
   /**
    * Lateral gap to the predicted vehicle position, stored in state 3 and spread over the lunge in
    * state 8.
    */
   public int deltaX;
   private boolean turnLeft;
   private boolean turnRight;
   private boolean accelerate;
   private boolean brake;
   private boolean reactNow;
   private boolean reactLate;
   /**
    * Consecutive sense() ticks in which a non-player racer in state 4 or 5 held any input. Eight
    * or more gives a stronger push in hitBall.
    */
   private int idleFrames;
   /**
    * Set by the other racer when it makes contact. It lets the computer's racer react once the
    * vehicle comes near.
    */
   public boolean ready;
   public int[] sensorValues;
   public String label;
   public int skill;
   public int accuracy;
   public int aggression;
   public int caution;
   public int fear;
   public int pace;
   public int rank;
   public int sampleCount;
   public int laps;
   public int endurance;
   /**
    * Games won this match, read by RaceScreen.winGame.
    */
   public int games;
   public int spareCount;
   public int[] cardFlags = new int[6];
   /**
    * Top-left of the racer's sprite box, set by RaceScreen's draw methods.
    */
   public int drawX;
   public int drawY;
   /**
    * Rows 0..9 of Clothes.pal for the five colour groups that RaceScreen.buildImage replaces.
    */
   public int skinA;
   public int skinB;
   public int skinC;
   public int skinD;
   public int skinE;

   public Racer(GameCanvas game, RaceScreen car, Projectile vehicle, boolean leftSide, boolean computerControlled) {
      this.state = 0;
      this.lateralPos = 0;
      this.targetPos = 0;
      this.targetX = 0;
      this.targetY = 0;
      this.pushFlag = 0;
      this.animId = 0;
      this.animStep = 0;
      this.animFrame = 0;
      this.pauseTimer = 0;
      this.hitCount = 0;
      this.points = 0;
      this.warmup = 0;
      this.cooldown = 0;
      this.computerControlled = false;
      this.closing = false;
      this.sensorValues = new int[6];
      this.game = game;
      this.car = car;
      this.vehicle = vehicle;
      this.leftSide = leftSide;
      this.computerControlled = computerControlled;
      this.clearInputs();
   }

   /**
    * Resets the inputs and places the racer on its side. targetPos is ±7488 by side, and
    * lateralPos is ±2016 by side and car.phase. On the racer's own turn it starts ANIM_TURN_START,
    * and the computer's racer waits 2000 units of pauseTimer before reacting.
    */
   public void begin(int turnId) {
      this.clearInputs();
      this.state = 0;
      this.idleFrames = 0;
      this.closing = false;
      this.aimY = 0;
      this.aimX = 0;
      if (this.leftSide) {
         this.targetPos = 7488;
         if (this.car.phase != 2 && this.car.phase != 3) {
            this.lateralPos = -2016;
         } else {
            this.lateralPos = 2016;
         }
      } else {
         this.targetPos = -7488;
         if (this.car.phase != 4 && this.car.phase != 1) {
            this.lateralPos = -2016;
         } else {
            this.lateralPos = 2016;
         }
      }

      this.pauseTimer = 0;
      if (turnId == this.car.servingSide) {
         if (this.computerControlled) {
            this.pauseTimer = 2000;
         }

         this.setAnimation(ANIM_TURN_START, true);
      } else {
         // Setting animId to -1 makes setAnimation see a new id and reload animStep, which drops
         // any sign flip left by bouncing playback.
         this.animId = -1;
         this.setAnimation(ANIM_STRAIGHT, true);
      }

   }

   /**
    * Runs one tick. sense() is skipped while car.stage is 2 or 3, so the flags keep their previous
    * values then.
    */
   public void tick(int turnId) {
      if (this.car.stage != 2 && this.car.stage != 3) {
         this.sense(turnId);
      }

      int bank;
      switch(this.state) {
      case 0:
         // Only the racer whose turn it is may move and react here. The other one just plays its
         // animation until the vehicle reaches state 3.
         if (this.car.servingSide == turnId) {
            bank = 0;
            int dodge = 0;
            // With car.servingSide equal to turnId, phases 2 and 4 keep the sideways move inside
            // 960..2432 and other phases inside -2432..-960, at 96 per tick. For example, from
            // -1000 a right press moves to -904, and further right presses are ignored.
            if (this.car.servingSide != turnId || this.car.phase != 2 && this.car.phase != 4) {
               if (this.car.servingSide == turnId || this.car.phase != 1 && this.car.phase != 3) {
                  if (this.turnLeft && this.lateralPos > -2432) {
                     bank = 1;
                  } else if (this.turnRight && this.lateralPos < -960) {
                     dodge = 1;
                  }
               } else if (this.turnLeft && this.lateralPos > 960) {
                  bank = 1;
               } else if (this.turnRight && this.lateralPos < 2432) {
                  dodge = 1;
               }
            } else if (this.turnLeft && this.lateralPos > 960) {
               bank = 1;
            } else if (this.turnRight && this.lateralPos < 2432) {
               dodge = 1;
            }

            if (bank != 0) {
               this.lateralPos -= 96;
               if (!this.leftSide && RaceScreen.frameSteps[ANIM_DODGE_LEFT] != 0) {
                  this.setAnimation(ANIM_DODGE_LEFT, false);
                  this.advanceAnim(turnId);
               }
            } else if (dodge != 0) {
               this.lateralPos += 96;
               if (!this.leftSide && RaceScreen.frameSteps[ANIM_DODGE_RIGHT] != 0) {
                  this.setAnimation(ANIM_DODGE_RIGHT, false);
                  this.advanceAnim(turnId);
               }
            } else {
               this.setAnimation(ANIM_STRAIGHT, true);
               this.animFrame = 16;
            }

            // The vehicle follows the racer, placed 64 units from targetPos toward the centre
            // line.
            this.vehicle.posX = this.lateralPos;
            if (this.leftSide) {
               this.vehicle.distance = this.targetPos - 64;
            } else {
               this.vehicle.distance = this.targetPos + 64;
            }

            // A reaction moves to state 1, with car.power restarting from 0 and the vehicle
            // restarted at height 512.
            if (this.reactNow) {
               this.state = 1;
               this.car.power = 0;
               this.vehicle.height = 512;
               this.car.lastHitter = -1;
               this.vehicle.begin(turnId, 2, 2, 0, 0, 90, false, false);
               this.car.lastHitter = -1;
               this.setAnimation(ANIM_TURN_START, true);
            }
         } else {
            this.advanceAnim(turnId);
            if (this.vehicle.state == 3) {
               this.state = 3;
               this.setAnimation(ANIM_STRAIGHT, true);
            }
         }
         break;
      case 1:
         // car.power grows by 112 while vehicle.verticalSpeed is positive and shrinks by 96
         // otherwise.
         if (this.vehicle.verticalSpeed > 0) {
            this.car.power += 112;
         } else {
            this.car.power -= 96;
         }

         this.advanceAnim(turnId);
         if (this.animFrame > 16) {
            this.animFrame = 16;
         }

         // Once verticalSpeed is negative while height is under 800, the attempt is dropped and the
         // racer returns to state 0 with vehicle.state 1. Otherwise a new reaction moves on to
         // state 2.
         if (this.vehicle.verticalSpeed >= 0 || this.vehicle.height >= 800) {
            if (this.reactNow) {
               this.state = 2;
            }
         } else {
            this.car.redraw = true;
            this.state = 0;
            this.vehicle.state = 1;
            this.setAnimation(ANIM_STRAIGHT, true);
         }
         break;
      case 2:
         this.advanceAnim(turnId);
         // A frame index above 3 (animFrame > 48) together with vehicle.state 2 triggers the send.
         if (this.animFrame > 48 && this.vehicle.state == 2) {
            if (this.computerControlled) {
               // Precedence shifts the whole sum: skill 50 with a roll of 5 gives (60 + 10 + 5) <<
               // 4 = 1200.
               this.car.power = 60 + this.skill / 5 + GameCanvas.random(15) << 4;
            }

            // With power 1200, elevation is 90 + (1200 >> 10) = 91. tilt is 45 - ((height - 800)
            // >> 5), so height 1120 gives 35.
            int elevation = 90 + (this.car.power >> 10);
            int tilt = 45 - (this.vehicle.height - 800 >> 5);
            // Power of 1440 or more sets tracing and shifts 30 from tilt to elevation.
            if (this.car.power >= 1440) {
               this.vehicle.tracing = true;
               elevation += 30;
               tilt -= 30;
            } else {
               this.vehicle.tracing = false;
            }

            if (this.vehicle.height < 480) {
               this.vehicle.height = 480;
            }

            // (caution + accuracy) >> 1 is their average. A roll of 500 with an average of 80
            // gives 1008 + 400 = 1408, and phases 2 and 4 mirror it.
            int toX = 1008 + GameCanvas.random(1008) * (this.caution + this.accuracy >> 1) / 100;
            if (this.car.phase == 2 || this.car.phase == 4) {
               toX = -toX;
            }

            // toY is negated for leftSide, so it takes the sign opposite to the racer's own
            // targetPos.
            int toY = 1008 + GameCanvas.random(2016);
            if (this.leftSide) {
               toY = -toY;
            }

            short angle = GameCanvas.angleTo(toX - this.vehicle.posX, this.vehicle.distance - toY);
            this.vehicle.begin(turnId, 3, 3, angle, elevation, tilt, true, true);
         }

         // animFrame back at 0 means the animation wrapped, which ends the state.
         if (this.animFrame == 0) {
            this.state = 3;
            this.setAnimation(ANIM_STRAIGHT, true);
            this.car.redraw = true;
         }
         break;
      case 3:
         // These slide animations only mirror the flags; the position itself moves inside sense().
         if (this.accelerate) {
            this.setAnimation(ANIM_SLIDE_DOWN, false);
         } else if (this.brake) {
            this.setAnimation(ANIM_SLIDE_UP, false);
         } else if (this.turnLeft) {
            this.setAnimation(ANIM_SLIDE_LEFT, false);
         } else if (this.turnRight) {
            this.setAnimation(ANIM_SLIDE_RIGHT, false);
         } else {
            this.setAnimation(ANIM_STRAIGHT, false);
         }

         this.advanceAnim(turnId);
         if (this.reactNow || this.reactLate) {
            if (!this.vehicle.inPlay || this.car.lastHitter == turnId) {
               this.startSwing(2);
               break;
            }

            // A vehicle already past targetPos on the racer's side can't be met, so a hard
            // recovery follows.
            if (this.leftSide && this.vehicle.distance > this.targetPos || !this.leftSide && this.vehicle.distance < this.targetPos) {
               this.startSwing(2);
               break;
            }

            // Ticks to reach the middle of ANIM_CRASH_LEFT. For example, frameSteps 6 and
            // frameCounts 8 give (3 << 4) / 8 = 6.
            int nearFrames = (RaceScreen.frameSteps[ANIM_CRASH_LEFT] >> 1 << 4) / RaceScreen.frameCounts[ANIM_CRASH_LEFT];
            this.vehicle.predictPosition(nearFrames);
            this.deltaX = this.vehicle.predictX - this.lateralPos;
            int gapY = this.vehicle.predictY - this.targetPos;
            boolean aheadOfNose = this.computerControlled && this.vehicle.predictY < this.targetPos || !this.computerControlled && this.vehicle.predictY > this.targetPos;
            if (this.computerControlled) {
               gapY = -gapY;
            }

            int gapX = Math.abs(this.deltaX);
            // Both gaps strictly between 800 and 1600 start a lunge (state 8) toward
            // vehicle.landX.
            if (gapX > 800 && gapX < 1600 && gapY > 800 && gapY < 1600) {
               this.state = 8;
               if (this.lateralPos > this.vehicle.landX) {
                  this.setAnimation(ANIM_CRASH_LEFT, true);
               } else {
                  this.setAnimation(ANIM_CRASH_RIGHT, true);
               }
               break;
            }

            if (this.computerControlled) {
               this.startSwing(1);
               break;
            }

            this.closing = false;
            nearFrames = (RaceScreen.frameSteps[ANIM_BANK_LEFT] >> 1 << 4) / RaceScreen.frameCounts[ANIM_BANK_LEFT];
            // Only non-player racers get here. A failed hit simulation over nearFrames gives
            // severity 2.
            if (!this.vehicle.simulateHit(turnId, nearFrames, 160)) {
               this.startSwing(2);
               break;
            }

            // Contact later than nearFrames, or before half of it, means a medium recovery. In
            // between, the distance sum over 16 picks 1 for 49..159 and 0 otherwise.
            if (this.vehicle.stepsToHit > nearFrames) {
               this.startSwing(1);
            } else if (this.vehicle.stepsToHit < nearFrames >> 1) {
               this.startSwing(1);
            } else {
               int dist = Math.abs(this.lateralPos - this.vehicle.posX) + Math.abs(this.targetPos - this.vehicle.distance) >> 4;
               if (dist > 48 && dist < 160) {
                  this.startSwing(1);
               } else {
                  this.startSwing(0);
               }
            }

            if (Math.abs(this.vehicle.predictX - this.lateralPos) < 800) {
               this.closing = true;
            }
         }
         break;
      case 5:
         this.advanceAnim(turnId);
         // Contact is possible only while a bank animation (ids 1 to 6) is in frames 1 to 5
         // (animFrame 16 to 80), the vehicle is in play and this side has not won.
         if (turnId != this.car.lastHitter
            && this.vehicle.inPlay
            && (this.animId >= ANIM_BANK_LEFT && this.animId <= ANIM_BANK_LEFT_FAST && this.animFrame >= 16 && this.animFrame <= 80
               || this.animId >= ANIM_BANK_RIGHT && this.animId <= ANIM_BANK_RIGHT_FAST && this.animFrame >= 16 && this.animFrame <= 80)) {
            // The vehicle must not have passed targetPos, and the lateral plus depth gap shifted
            // right by 4 must be under 80.
            if ((this.leftSide && this.vehicle.distance <= this.targetPos || !this.leftSide && this.vehicle.distance >= this.targetPos)
               && Math.abs(this.lateralPos - this.vehicle.posX) + Math.abs(this.targetPos - this.vehicle.distance) >> 4 < 80) {
               if (!this.computerControlled) {
                  // (turnId + 1) & 1 picks the other racer, since + binds before &.
                  this.car.racers[turnId + 1 & 1].ready = true;
               }

               this.hitBall(turnId);
               this.closing = false;
            }
            break;
         }

         // At the end of recovery a non-player racer drops its held fire keys so they don't
         // trigger a new reaction in state 3.
         if (this.animFrame == 0) {
            if (!this.computerControlled) {
               this.game.keys[5] = false;
               this.game.fire1 = false;
               this.game.keys[0] = false;
               this.game.fire2 = false;
            }

            this.state = 3;
            this.setAnimation(ANIM_STRAIGHT, true);
            this.closing = false;
         }
         break;
      case 6:
         this.setAnimation(ANIM_STRAIGHT, false);
         this.advanceAnim(turnId);
         break;
      case 7:
         this.advanceAnim(turnId);
         // Repeats the current animation until car.pendingAnim counts down to 0, then settles on
         // straight at frame 1.
         if (this.animFrame == 0 && --this.car.pendingAnim > 0) {
            this.setAnimation(this.animId, true);
         }

         if (this.car.pendingAnim <= 0) {
            this.setAnimation(ANIM_STRAIGHT, true);
            this.animFrame = 16;
         }
         break;
      case 8:
         // Spreads deltaX over the lunge. frameSteps 4 and animStep 8 give 4 * (16 / 8) = 8 ticks,
         // so a gap of 1200 moves 150 per tick.
         this.lateralPos += this.deltaX / (RaceScreen.frameSteps[this.animId] * (16 / this.animStep));
         this.advanceAnim(turnId);
         bank = Math.abs(this.lateralPos - this.vehicle.posX) + Math.abs(this.targetPos - this.vehicle.distance) >> 4;
         // Within 80 after the shift by 4, contact counts as a push (pushFlag 1).
         if (bank < 80) {
            if (!this.computerControlled) {
               this.car.racers[turnId + 1 & 1].ready = true;
            }

            this.pushFlag = 1;
            this.hitBall(turnId);
         }

         if (this.animFrame == 0) {
            this.state = 3;
            this.setAnimation(ANIM_STRAIGHT, true);
         }
         break;
      default:
         break;
      }

   }

   /**
    * Chooses the lateral aim hitX and the depth hitY, derives power and lift, and
    * passes them with the angleTo result to vehicle.begin. States 5 and 8 call it once contact is
    * found.
    */
   private void hitBall(int turnId) {
      int hitX = 0;
      boolean withSound = true;
      int rawX;
      if (this.computerControlled) {
         if (this.animId == ANIM_CRASH_LEFT || this.animId == ANIM_CRASH_RIGHT) {
            hitX = this.pickTarget(true);
         } else {
            int otherLane = turnId + 1 & 1;
            // After more than 3 hits, the computer's racer aims half the time at the other racer's
            // lateralPos. Otherwise random(100) > accuracy picks the band of width 2688 around 0,
            // or else the band of width 5376, and clampAim pulls in the edge values.
            if (this.hitCount > 3) {
               if (GameCanvas.random(100) > 50) {
                  rawX = this.car.racers[otherLane].lateralPos;
               } else if (GameCanvas.random(100) > this.accuracy) {
                  rawX = -1344 + GameCanvas.random(2688);
               } else {
                  rawX = -2688 + GameCanvas.random(5376);
               }
            } else if (GameCanvas.random(100) > this.accuracy) {
               rawX = -1344 + GameCanvas.random(2688);
            } else {
               rawX = -2688 + GameCanvas.random(5376);
            }

            hitX = this.clampAim(rawX);
         }
      } else {
         if (this.animId >= ANIM_BANK_LEFT && this.animId <= ANIM_BANK_RIGHT_FAST) {
            hitX = this.clampAim(this.vehicle.posX);
         } else {
            hitX = this.pickTarget(false);
         }

         if (this.animId == ANIM_CRASH_LEFT || this.animId == ANIM_CRASH_RIGHT) {
            // In a lunge, a held direction flips the aim toward that side. Otherwise holding left
            // or right forces the far edge, clamped.
            if (this.game.left && hitX > 0 || this.game.right && hitX < 0) {
               hitX = -hitX;
            }
         } else if (this.game.left) {
            hitX = this.clampAim(-2688);
         } else if (this.game.right) {
            hitX = this.clampAim(2688);
         }
      }

      // hitY is negated for leftSide, so it takes the sign opposite to that racer's targetPos.
      int hitY = 1872 + GameCanvas.random(3744);
      if (this.leftSide) {
         hitY = -hitY;
      }

      short angle = GameCanvas.angleTo(hitX - this.vehicle.posX, this.vehicle.distance - hitY);
      boolean wasTracing = this.vehicle.tracing;
      this.vehicle.tracing = false;
      int pushPower = this.pushFlag;
      int power;
      int lift;
      // Push contact. For example, skill 60 adds (60 >> 1) - 60 / 10 = 24 to power (90
      // to 114) and takes 20 from lift (75 to 55).
      if (this.pushFlag == 1) {
         if (!this.computerControlled && this.idleFrames >= 8) {
            power = 130;
            lift = 55;
            this.vehicle.tracing = true;
         } else {
            power = 90;
            lift = 75;
         }

         power += (this.skill >> 1) - this.skill / 10;
         lift -= this.skill / 3;
      } else {
         power = 65;
         lift = 100;
      }

      if (!this.computerControlled) {
         if (this.animId >= ANIM_BANK_LEFT && this.animId <= ANIM_BANK_RIGHT_FAST) {
            // Contact in frame 3 of a bank animation adds 20 and takes 15, unless tracing was
            // already on.
            if (this.animFrame >> 4 == 3) {
               if (!this.vehicle.tracing) {
                  power += 20;
                  lift -= 15;
               }

               this.vehicle.tracing = true;
            }

            // In car.mode 2, the racer's attributes set how likely each training tracker is to
            // rise.
            if (this.car.mode == 2) {
               if (this.vehicle.tracing || GameCanvas.random(this.skill) < 50) {
                  this.car.addProgress(0, 10 + GameCanvas.random(11));
               }

               this.car.addProgress(1, 3 + GameCanvas.random(6));
               if (this.animId == ANIM_CRASH_LEFT || this.animId == ANIM_CRASH_RIGHT || GameCanvas.random(this.fear) < 50) {
                  this.car.addProgress(2, 20 + GameCanvas.random(11));
               }

               if (wasTracing || GameCanvas.random(this.accuracy) < 50) {
                  this.car.addProgress(3, 20 + GameCanvas.random(11));
               }

               if (pushPower == 2 || GameCanvas.random(this.caution) < 50) {
                  this.car.addProgress(4, 10 + GameCanvas.random(11));
               }
            }
         }
      } else if (GameCanvas.random(20 - this.skill / 10) == 0) {
         // The computer's racer gets the tracing bonus on a roll of 0 from random(20 - skill / 10);
         // skill 100 makes this random(10).
         this.vehicle.tracing = true;
         power += 20;
         lift -= 15;
      }

      int distAdj;
      // distAdj is 7488 minus the vehicle distance signed toward this racer's side. Each 160 of it
      // costs 1 lift, so distance 4288 on the left side costs 3200 / 160 = 20.
      if (this.leftSide) {
         distAdj = 7488 - this.vehicle.distance;
      } else {
         distAdj = 7488 - -this.vehicle.distance;
      }

      lift -= distAdj / 160;
      if (this.vehicle.height < 144) {
         this.vehicle.height = 144;
      } else if (this.vehicle.height > 352) {
         this.vehicle.height = 352;
      }

      // A lunge hit plays lungeSound and passes withSound false to begin.
      if (this.animId == ANIM_CRASH_LEFT || this.animId == ANIM_CRASH_RIGHT) {
         this.game.soundPlayer.play(SoundPlayer.lungeSound, 128, 1);
         withSound = false;
      }

      this.vehicle.begin(turnId, 1, 4, angle, power, lift, true, withSound);
      if (this.computerControlled) {
         // Evaluates as ((120 - fear) >> 1 + random((100 - fear) >> 2)) * 25. Fear 40 with a roll
         // of 5 gives 45 * 25 = 1125, and this is halved while hitCount is under 3.
         this.pauseTimer = ((120 - this.fear >> 1) + GameCanvas.random(100 - this.fear >> 2)) * 25;
         if (this.hitCount < 3) {
            this.pauseTimer >>= 1;
         }
      }

      this.idleFrames = 0;
   }

   /**
    * Returns 2688 plus a roll of random(768) when random(100) beats fear, or else 2208 minus such
    * a roll. checkY gives the result the sign of vehicle.posX (positive at 0); otherwise a coin
    * flip picks the sign.
    */
   private int pickTarget(boolean checkY) {
      int targetOffset;
      if (GameCanvas.random(100) > this.fear) {
         targetOffset = 2688 + GameCanvas.random(768);
      } else {
         targetOffset = 2208 - GameCanvas.random(768);
      }

      if (checkY) {
         if (this.vehicle.posX > 0 && targetOffset < 0 || this.vehicle.posX < 0 && targetOffset > 0) {
            targetOffset = -targetOffset;
         }
      } else if (GameCanvas.random(2) == 0) {
         targetOffset = -targetOffset;
      }

      return targetOffset;
   }

   /**
    * Leaves values inside ±2688 alone and pulls the rest to ±2208, moved inward by twice (100 -
    * accuracy) + ((100 - caution) >> 1). Accuracy 80 and caution 60 give 2 * 40 = 80, so ±2128.
    */
   private int clampAim(int x) {
      if (x <= -2688) {
         x = -2208 + (100 - this.accuracy + (100 - this.caution >> 1) << 1);
      } else if (x >= 2688) {
         x = 2208 - (100 - this.accuracy + (100 - this.caution >> 1) << 1);
      }

      return x;
   }

   /**
    * Clears the six flags and recomputes them for this tick. While pauseTimer is positive it only
    * counts down, so no reaction can follow before the wait ends.
    */
   private void sense(int turnId) {
      this.turnLeft = false;
      this.turnRight = false;
      this.accelerate = false;
      this.brake = false;
      this.reactNow = false;
      this.reactLate = false;
      if (!this.computerControlled && (this.state == 5 || this.state == 4)) {
         if (this.game.keys[5] || this.game.fire1 || this.game.keys[0] || this.game.fire2 || this.game.left || this.game.right) {
            ++this.idleFrames;
         } else {
            this.idleFrames = 0;
         }
      } else {
         this.idleFrames = 0;
      }

      if (this.pauseTimer > 0) {
         this.pauseTimer -= this.game.frameMillis;
      } else {
         switch(this.state) {
         case 0:
            if (this.computerControlled) {
               if (this.car.servingSide == turnId) {
                  this.reactNow = true;
                  this.pauseTimer = 200 + GameCanvas.random(200);
               }
            } else {
               if (this.game.left) {
                  this.turnLeft = true;
               } else if (this.game.right) {
                  this.turnRight = true;
               }

               // Fire keys are cleared once read, so one press gives one reaction.
               if (this.game.keys[5] || this.game.fire1 || this.game.keys[0] || this.game.fire2) {
                  this.game.keys[5] = false;
                  this.game.fire1 = false;
                  this.game.keys[0] = false;
                  this.game.fire2 = false;
                  this.reactNow = true;
                  this.pauseTimer = 50;
               }
            }
            break;
         case 1:
            if (this.computerControlled) {
               this.reactNow = true;
            } else if (this.game.keys[5] || this.game.fire1 || this.game.keys[0] || this.game.fire2) {
               this.game.keys[5] = false;
               this.game.fire1 = false;
               this.game.keys[0] = false;
               this.game.fire2 = false;
               this.reactNow = true;
            }
            break;
         case 3:
         case 5:
            if (this.state == 3) {
               if (this.computerControlled) {
                  if (turnId != this.car.lastHitter && this.vehicle.inPlay && this.ready) {
                     // Reacts when the lateral plus depth gap, shifted right by 4, is under 200.
                     // Clearing ready means the other racer's next contact must arm it again.
                     int diff = Math.abs(this.lateralPos - this.vehicle.posX) + Math.abs(this.targetPos - this.vehicle.distance) >> 4;
                     if (diff < 200) {
                        this.reactNow = true;
                        this.ready = false;
                     }
                  }
               } else if (!this.game.keys[5] && !this.game.fire1 && !this.game.fire2) {
                  if (this.game.keys[0]) {
                     this.game.keys[0] = false;
                     this.reactLate = true;
                  }
               } else {
                  this.reactNow = true;
               }
            }

            // When this side has won, or vehicle.spareCounter exceeds 1, the computer's racer heads
            // back to (0, 7168).
            if (turnId == this.car.lastHitter || turnId != this.car.lastHitter && this.vehicle.spareCounter > 1) {
               if (this.computerControlled) {
                  this.setTarget(0, 7168, false);
               }
            }

            // The per-tick step: aggression 50 gives 96 + 10 = 106, or 90 for the computer after the
            // 16 cut below.
            int turnThresh = 96 + this.aggression / 5;
            int speedThresh = turnThresh;
            // Non-player racers steer by keys only in state 3, moving 15 further sideways per
            // tick; up brakes and down accelerates.
            if (!this.computerControlled && !this.closing) {
               if (this.state == 3) {
                  if (!this.computerControlled) {
                     turnThresh += 15;
                  }

                  if (this.game.left) {
                     this.turnLeft = true;
                  } else if (this.game.right) {
                     this.turnRight = true;
                  }

                  if (this.game.up) {
                     this.brake = true;
                  } else if (this.game.down) {
                     this.accelerate = true;
                  }
               }
            } else {
               if (this.computerControlled) {
                  turnThresh -= 16;
                  speedThresh -= 16;
               }

               if (this.closing) {
                  speedThresh >>= 1;
               }

               // Halving the step near the target keeps the racer from stepping past it back and
               // forth.
               if (Math.abs(this.lateralPos - this.targetX) < turnThresh) {
                  turnThresh >>= 1;
               }

               if (Math.abs(this.targetPos - this.targetY) < speedThresh) {
                  speedThresh >>= 1;
               }

               if (this.lateralPos > this.targetX + turnThresh) {
                  this.turnLeft = true;
               } else if (this.lateralPos < this.targetX - turnThresh) {
                  this.turnRight = true;
               }

               if (this.targetPos > this.targetY + speedThresh) {
                  this.accelerate = true;
               } else if (this.targetPos < this.targetY - speedThresh) {
                  this.brake = true;
               }
            }

            // Only the racer with leftSide false is bounded: lateralPos stays within ±3456 and
            // targetPos between -9088 and -1600. Accelerating lowers targetPos.
            if (this.turnLeft) {
               if (this.leftSide || !this.leftSide && this.lateralPos > -3456) {
                  this.lateralPos -= turnThresh;
               }
            } else if (this.turnRight && (this.leftSide || !this.leftSide && this.lateralPos < 3456)) {
               this.lateralPos += turnThresh;
            }

            if (this.accelerate) {
               if (this.leftSide || !this.leftSide && this.targetPos > -9088) {
                  this.targetPos -= speedThresh;
               }
            } else if (this.brake && (this.leftSide || !this.leftSide && this.targetPos < -1600)) {
               this.targetPos += speedThresh;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * leftSide racers ignore ids 12 to 15 (ANIM_DODGE_LEFT to ANIM_BRAKE). animStep reloads only on
    * a new id. The frame restarts when asked, or when it lies past the new animation's end;
    * backward playback starts at the last sub-step, (frameSteps << 4) - 1.
    */
   public void setAnimation(int id, boolean restart) {
      if (this.leftSide && id >= ANIM_DODGE_LEFT && id <= ANIM_BRAKE) {
         return;
      }

      if (id != this.animId) {
         this.animId = id;
         this.animStep = RaceScreen.frameCounts[id];
      }

      if (restart || this.animFrame >> 4 >= RaceScreen.frameSteps[id]) {
         if (animType[id] == 1) {
            this.animFrame = (RaceScreen.frameSteps[id] << 4) - 1;
         } else {
            this.animFrame = 0;
         }
      }
   }

   /**
    * Bouncing playback reverses at either end and steps back once. With 3 frames and step 16, 32
    * goes to 48, which is frame 3, so the step becomes -16 and the frame returns to 32.
    */
   public void advanceAnim(int turnId) {
      if (animType[this.animId] == 2) {
         this.animFrame += this.animStep;
         if (this.animStep > 0 && this.animFrame >> 4 >= RaceScreen.frameSteps[this.animId] || this.animStep < 0 && this.animFrame < 0) {
            this.animStep = -this.animStep;
            this.animFrame += this.animStep;
         }
      } else if (animType[this.animId] == 1) {
         this.animFrame -= this.animStep;
         if (this.animFrame < 0) {
            this.animFrame = (RaceScreen.frameSteps[this.animId] << 4) - 1;
         }
      } else {
         this.animFrame += this.animStep;
         if (this.animFrame >> 4 >= RaceScreen.frameSteps[this.animId]) {
            this.animFrame = 0;
         }
      }

   }

   /**
    * With swapSide, the target moves 480 lower when the racer is below x and 640 higher otherwise,
    * so the racer aims beside the point rather than onto it.
    */
   public void setTarget(int x, int y, boolean swapSide) {
      this.targetX = x;
      this.targetY = y;
      if (swapSide) {
         if (this.lateralPos < x) {
            this.targetX -= 480;
         } else {
            this.targetX += 640;
         }
      }

   }

   /**
    * Predicts the vehicle 67% of the way through the current animation: frameSteps 4 and
    * frameCounts 8 give 64 / 8 = 8 ticks, then 5. The bank direction is mirrored between sides,
    * and severity 0..2 picks ids 1..3 or 4..6.
    */
   public void startSwing(int severity) {
      int animDuration = (RaceScreen.frameSteps[this.animId] << 4) / RaceScreen.frameCounts[this.animId];
      animDuration = animDuration * 67 / 100;
      this.vehicle.predictPosition(animDuration);
      if (!this.leftSide || this.lateralPos <= this.vehicle.predictX) {
         if (!this.leftSide && this.lateralPos < this.vehicle.predictX) {
            this.setAnimation(ANIM_BANK_LEFT + severity, true);
         } else {
            this.setAnimation(ANIM_BANK_RIGHT + severity, true);
         }
      } else {
         this.setAnimation(ANIM_BANK_LEFT + severity, true);
      }

      this.setTarget(this.vehicle.predictX, this.vehicle.predictY, true);
      if (this.reactNow) {
         this.pushFlag = 1;
      } else {
         this.pushFlag = 2;
      }

      this.state = 5;
   }

   /**
    * Only outside car.mode 2; it marks the point over and hands pointWinner to the other index.
    */
   public void applyResult(int turnId) {
      if (this.car.mode != 2) {
         this.car.pointOver = true;
         this.car.pointWinner = turnId + 1 & 1;
         if (!this.car.tiebreak) {
            // Normal scoring: reaching 4, or 3 while racers[turnId] is under 3, calls
            // winGame. If racers[turnId] holds 4, it drops back instead of this racer
            // advancing.
            if (this.points == 3 && this.car.racers[turnId].points < 3) {
               this.car.winGame();
            } else if (this.points == 4) {
               this.car.winGame();
            } else if (this.car.racers[turnId].points == 4) {
               this.car.racers[turnId].points--;
            } else {
               ++this.points;
            }
         } else {
            // Tiebreak scoring: every two points (servesLeft resets to 2), the serve flips and the phases
            // swap 1 with 4 and 2 with 3 before beginRound(false).
            ++this.points;
            if (--this.car.servesLeft <= 0) {
               ++this.car.servingSide;
               this.car.servingSide &= 1;
               if (this.car.phase == 1) {
                  this.car.phase = 4;
               } else if (this.car.phase == 2) {
                  this.car.phase = 3;
               } else if (this.car.phase == 3) {
                  this.car.phase = 2;
               } else if (this.car.phase == 4) {
                  this.car.phase = 1;
               }

               this.car.servesLeft = 2;
               this.car.beginRound(false);
            }

            // Tiebreak scoring ends at 107 or more, with a lead of at least 2 over racers[turnId].
            if (this.points >= 107 && this.car.racers[turnId].points <= this.points - 2) {
               this.car.winGame();
            }
         }
      }

   }

   /**
    * Also run from the constructor and begin() so no flag carries into a new round.
    */
   public void clearInputs() {
      this.turnLeft = false;
      this.turnRight = false;
      this.accelerate = false;
      this.brake = false;
      this.reactNow = false;
      this.reactLate = false;
   }
}
