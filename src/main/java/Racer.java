import javax.microedition.lcdui.Graphics;

/**
 * One rider on the course: the player in cars[0], rivals in the other slots. RaceGame supplies the
 * world, the collisions and the combo bookkeeping; the rider keeps its own physics, controls,
 * animation states and drawing.
 *
 * Units: distance runs along the course in ring units (8192 per ring), x across it (edges at
 * +-320), height downwards (the ground under the rider is groundHeight). verticalSpeed is in
 * 1/256 height units per tick, sideSpeed in 1/64 x units per tick.
 *
 * States: 0 riding, 1 airborne off a ramp or bounce (tricks), 5 bunny hop, 6 crashed (recovers
 * after 45 ticks on the ground), 7/8 on a rail leaning left/right (gauge), 10 balancing on the back
 * wheel (vertical gauge), 11 crouching (charge), 12 after an event's object 13 (returns to
 * savedState after 60 ticks), 13 photo snap (15 ticks).
 */
public final class Racer {
  // First image id of each rider's three sheets; index 4 is the photo subject of event 9, whose
  // one sheet is the image that RaceGame loads for that event.
  public static final int[] spriteBase = {21, 24, 27, 30, 45};

  public int character;
  public int x, lastX;
  public int distance, lastDistance;
  public int height, lastHeight, groundHeight;
  public int verticalSpeed;
  public int speed, maxSpeed, sideSpeed;
  public int charge;
  public int state, savedState, stateTimer;
  public boolean airborne, launched, bounced, landed;
  public int layer;
  public int cameraLift;
  public int screenX, screenY, shadowY, shadowSize;
  public boolean visible;
  public int rank;
  public boolean isPlayer;
  public int trickDisplay, lastTrick;
  public int gauge;
  public int health, stunTimer;
  public int ringFrom, ringTo;

  // Key bits held on the last tick: 0 up (2), 1 down (8), 2 left (4), 3 right (6), 4 fire (5),
  // 9 key 1, 11 key 3, 13 key 7, 14 key 9, 15 key 0.
  private int keys;
  // Trick in progress (-1 none) and its ticks; spin in degrees and degrees per tick.
  private int trick = -1, trickTimer, spin, spinStep;
  // fireUsed: 5 went into a held trick, so its release is no Can Can. charged: launched crouching.
  private boolean fireUsed, charged;
  private int rail;
  // the balance's speed along its gauge
  private int tilt;
  private int animation, animTimer;
  // a rival's own line across the course, and ticks left to keep dodging an obstacle
  private int line, dodge;

  public Racer() {
  }

  public void reset(int slot) {
    isPlayer = slot == 0;
    distance = lastDistance = RaceGame.trackPosition + (isPlayer ? 0 : 4096 * slot);
    x = lastX = isPlayer ? 0 : slot * 160 - 320;
    groundHeight = RaceGame.cars[0].groundHeight;
    height = lastHeight = groundHeight;
    speed = sideSpeed = verticalSpeed = charge = 0;
    maxSpeed = isPlayer ? 560 + 32 * RaceGame.attributeLevels[0] : 520 + 12 * slot;
    line = x;
    dodge = 0;
    state = savedState = stateTimer = 0;
    airborne = launched = bounced = false;
    landed = true;
    layer = cameraLift = 0;
    trickDisplay = lastTrick = -1;
    gauge = 2048;
    health = 3;
    stunTimer = 0;
    keys = trickTimer = spin = spinStep = 0;
    trick = -1;
    fireUsed = charged = false;
  }

  public void update() {
    // the countdown holds everyone on the line
    if (GameLoop.state == 101) {
      return;
    }
    // the finish run-out brakes every rider once it is on the ground
    if (GameLoop.state == 114 && state != 6 && !airborne) {
      slowDown();
    }
    for (int tick = 0; tick < GameLoop.frameSkip; tick++) {
      lastX = x;
      lastDistance = distance;
      lastHeight = height;
      int held = 0;
      if (isPlayer) {
        if (GameLoop.state == 102) {
          for (int bit = 0; bit < 16; bit++) {
            if ((0xEA1F >> bit & 1) != 0 && GameCanvas.consumeKeyBit((byte) bit, false)) {
              held |= 1 << bit;
            }
          }
        }
      } else if (state == 0 && (dodge > 0 || RaceGame.isOverObstacle(this))) {
        // a rival steers round the obstacles in its lane, then back to its line
        if (dodge <= 0) {
          dodge = 20;
          held = x < 0 ? 8 : 4;
        } else {
          held = keys & 12;
        }
        dodge--;
      } else if (state == 0) {
        // its line cuts to the inside of a bend
        int to = line + RaceGame.segmentCurve[RaceGame.currentSegment] * 48;
        held = x < to - 24 ? 8 : x > to + 24 ? 4 : 0;
      }
      if (!isPlayer && RaceGame.gameMode != 2) {
        // the rider of an event keeps about a ring ahead of the player
        Racer player = RaceGame.cars[0];
        maxSpeed = Math.max(player.maxSpeed * 3 / 4, Math.min(player.maxSpeed * 5 / 4,
            player.maxSpeed + (player.distance + 8192 - distance >> 5)));
      }
      int pressed = held & ~keys;
      int released = keys & ~held;
      keys = held;

      // speed along the course: towards top speed, faster downhill
      if (state == 6) {
        if (!airborne) {
          speed = speed * 15 / 16;
        }
      } else if (!airborne && state != 7 && state != 8 && GameLoop.state != 114) {
        speed += (maxSpeed - speed >> 5) + (RaceGame.segmentDelta >> 6);
        if (speed < maxSpeed / 4) {
          speed = maxSpeed / 4;
        }
      }
      distance += speed;
      if (isPlayer) {
        RaceGame.trackPosition += speed;
        distance = RaceGame.trackPosition;
        groundHeight += RaceGame.segmentDelta * speed >> 13;
      }
      // career events: the hint shows while the ring ahead is in an event's zone, and crossing its
      // start ring opens the briefing
      if (isPlayer && RaceGame.gameMode == 0 && GameLoop.state == 102 && RaceGame.selectedEvent == -1) {
        RaceGame.inEventZone = (RaceGame.ringFlags[ringTo] & 4) != 0;
        if (!RaceGame.inEventZone) {
          RaceGame.selectedTrack = -1;
        } else if ((RaceGame.ringFlags[ringTo] & 1) != 0 && lastDistance < RaceGame.ringPosition[ringTo]
            && distance >= RaceGame.ringPosition[ringTo] && GameLoop.targetState == 102) {
          RaceGame.selectedTrack = RaceGame.ringTargetIndex[ringTo];
          GameLoop.requestState(103);
        }
      }

      // steering on the ground and in a hop; ramp air turns 4/6 into spins
      if (state == 6 || state == 1 || state == 7 || state == 8) {
        if (state != 7 && state != 8) {
          sideSpeed = sideSpeed * 3 / 4;
        }
      } else if ((held & 4) != 0) {
        sideSpeed = Math.max(sideSpeed - 96, -768);
      } else if ((held & 8) != 0) {
        sideSpeed = Math.min(sideSpeed + 96, 768);
      } else {
        sideSpeed = sideSpeed * 3 / 4;
      }
      if (state != 7 && state != 8) {
        x += sideSpeed >> 6;
        if (isPlayer) {
          // a bend pushes the rider to its outside
          x -= RaceGame.segmentCurve[RaceGame.currentSegment] * speed / 1024;
        }
        if (x < -288 || x > 288) {
          x = x < 0 ? -288 : 288;
          sideSpeed = 0;
        }
      }

      // on the ground: hold 0 to balance, tilting with 2 and 8; either end of the gauge is a crash
      if (!airborne && state == 0 && (pressed & 1 << 15) != 0) {
        state = 10;
        gauge = 2048 + GameCanvas.randomModulo(512) - 256;
        tilt = 0;
        RaceGame.addTrick(isPlayer, 16, true);
        lastTrick = 16;
        RaceGame.markComboTime(isPlayer);
      } else if (state == 10) {
        if ((held & 1 << 15) == 0) {
          state = 0;
          if (isPlayer && RaceGame.comboCount > 0) {
            trickDisplay = 0;
          }
        } else {
          // unlike a rail, it drifts off even from the centre
          tilt += (gauge - 2048 >> 7) + (gauge < 2048 ? -1 : 1) + ((held & 1) != 0 ? -12 : (held & 2) != 0 ? 12 : 0);
          gauge += tilt;
          RaceGame.markComboTime(isPlayer);
          if (gauge <= 0 || gauge >= 4096) {
            crash();
          }
        }
      }

      // on the ground: crouch and charge with 8, hop with 2
      if (!airborne && (state == 0 || state == 11)) {
        if ((pressed & 1) != 0) {
          state = 5;
          airborne = true;
          landed = false;
          verticalSpeed = -3200 + (RaceGame.segmentDelta * speed >> 5);
          charge = 0;
          setAnimation(0, 0);
          RaceGame.addTrick(isPlayer, 13, true);
          lastTrick = 13;
          RaceGame.markComboTime(isPlayer);
        } else if ((held & 2) != 0) {
          state = 11;
          charge = Math.min(charge + 32, 2048);
        } else {
          state = 0;
          charge = 0;
        }
      }

      // photo event: once the camera is ready, it snaps the rival in frame; duel: 5 on the ground
      // throws a balloon ahead, drifting the way the rider steers
      if (isPlayer && RaceGame.selectedEvent != -1 && !airborne) {
        if (RaceGame.eventType == 9 && state == 0 && RaceGame.popupAlert && RaceGame.popupTimer > 30) {
          state = 13;
          stateTimer = 0;
          RaceGame.eventCountE++;
          RaceGame.popupTimer = 0;
        } else if (RaceGame.eventType == 10 && (pressed & 16) != 0) {
          for (int shot = 0; shot < 6; shot++) {
            int[] p = RaceGame.projectiles[shot];
            if (p[0] == 0) {
              p[0] = 1;
              p[1] = 0;
              p[2] = x;
              p[3] = height - 40;
              p[4] = p[7] = distance;
              p[5] = sideSpeed >> 6;
              p[6] = -4;
              break;
            }
          }
        }
      }

      // tricks in the air
      if (state == 1) {
        int done = -1;
        int before = trick;
        if (trick >= 0) {
          if (++trickTimer >= (trick < 8 ? 12 : trick < 10 ? 14 : trick < 12 ? 24 : 30)) {
            done = trick;
            trick = -1;
          }
        } else if (spinStep != 0) {
          // a released spin turns on to the next half turn
          if (spin % 180 == 0 && (held & 12) == 0) {
            done = Math.abs(spin) > 720 ? 25 : 3 + Math.abs(spin) / 180;
            spin = spinStep = 0;
          } else {
            spin += spinStep;
          }
        } else if ((held & 16) != 0) {
          if ((held & 15) != 0) {
            trick = (held & 1) != 0 ? 1 : (held & 2) != 0 ? 2 : 3;
            fireUsed = true;
          }
        } else if ((released & 16) != 0 && !fireUsed) {
          trick = 0;
        } else if ((held & 12) != 0) {
          spinStep = (held & 4) != 0 ? -15 : 15;
          spin = spinStep;
        } else {
          // moves unlocked by upgradeLevel: 1 Barspin, 3 Turndown, 7 Backflip, 9 Frontflip, 0 Flair
          for (int move = 0; move < 5; move++) {
            if (RaceGame.upgradeLevel > move && (pressed >> (move < 3 ? 9 + 2 * move : 11 + move) & 1) != 0) {
              trick = 8 + move;
            }
          }
        }
        if (trick >= 0 && before < 0) {
          trickTimer = 0;
        }
        if (done >= 0) {
          if (done == lastTrick && (done == 3 || done == 8 || done == 10 || done == 11)) {
            done = done == 3 ? 17 : done == 8 ? 18 : done == 10 ? 19 : 20;
          }
          RaceGame.addTrick(isPlayer, done, true);
          lastTrick = done;
          RaceGame.markComboTime(isPlayer);
          RaceGame.spawnSparkle(isPlayer);
        }
      }
      if ((held & 16) == 0) {
        fireUsed = false;
      }

      if (airborne) {
        verticalSpeed += 192;
        height += verticalSpeed >> 8;
      }

      // rails: the player drops onto a rail from a hop or a jump and balances on it with 4/6
      if (isPlayer) {
        int along = distance - RaceGame.ringPosition[ringFrom];
        boolean onRail = false;
        for (int lane = 0; lane < 4; lane++) {
          if (RaceGame.ringLaneX[ringFrom][lane] > 320 || RaceGame.ringLaneX[ringTo][lane] > 320
              || RaceGame.ringLaneIndex[ringFrom][lane] != RaceGame.ringLaneIndex[ringTo][lane]
              || RaceGame.segmentStripes[RaceGame.ringLaneIndex[ringFrom][lane]][8] == 1) {
            RaceGame.laneLastX[lane] = 321;
            continue;
          }
          int laneX = RaceGame.ringLaneX[ringFrom][lane]
              + ((RaceGame.ringLaneX[ringTo][lane] - RaceGame.ringLaneX[ringFrom][lane]) * along >> 13);
          int laneY = RaceGame.ringLaneY[ringFrom][lane]
              + ((RaceGame.ringLaneY[ringTo][lane] - RaceGame.ringLaneY[ringFrom][lane]) * along >> 13);
          if (airborne && (state == 1 || state == 5) && verticalSpeed > 0 && trick < 0 && spinStep == 0 && Math.abs(x - laneX) < 40
              && RaceGame.laneLastX[lane] <= 320 && lastHeight <= RaceGame.laneLastY[lane] && height >= laneY) {
            state = 7;
            rail = lane;
            airborne = false;
            landed = true;
            verticalSpeed = 0;
            sideSpeed = 0;
            gauge = 2048 + GameCanvas.randomModulo(512) - 256;
            layer = 1;
          }
          if ((state == 7 || state == 8) && rail == lane) {
            onRail = true;
            x = laneX;
            height = laneY;
          }
          RaceGame.laneLastX[lane] = laneX;
          RaceGame.laneLastY[lane] = laneY;
        }
        if (state == 7 || state == 8) {
          if (!onRail) {
            // off the end of the rail
            state = 1;
            airborne = true;
            landed = false;
            sideSpeed = 0;
          } else {
            sideSpeed += (gauge - 2048 >> 7) + ((held & 4) != 0 ? -12 : (held & 8) != 0 ? 12 : 0);
            gauge += sideSpeed;
            state = gauge < 2048 ? 7 : 8;
            if (gauge <= 0 || gauge >= 4096) {
              sideSpeed = 0;
              crash();
            }
          }
        }
      }

      // landing
      if (airborne) {
        if (height >= groundHeight) {
          height = groundHeight;
          verticalSpeed = 0;
          airborne = false;
          landed = true;
          layer = 0;
          bounced = false;
          if (state != 6) {
            if (trick >= 0 || spinStep != 0) {
              // landed in the middle of a trick
              crash();
            } else {
              if (charged) {
                RaceGame.addTrick(isPlayer, 14, true);
                lastTrick = 14;
              }
              if (state != 12) {
                state = 0;
              } else {
                // landed during state 12: it gives back riding, not the air state it kept
                savedState = 0;
              }
              setAnimation(0, 8);
              // the combo is banked when the score flash ends, unless another trick follows
              if (isPlayer && !RaceGame.comboEnded && RaceGame.comboCount > 0) {
                trickDisplay = 0;
                RaceGame.markComboTime(isPlayer);
              }
            }
          }
          charged = false;
        }
      } else if (state != 7 && state != 8) {
        height = groundHeight;
      }

      boolean crouched = state == 11 && charge >= 1024;
      // a rival meets the objects only in a race, where they hold no event or secret, and only near
      // the player, where they are loaded
      if (isPlayer || visible && RaceGame.gameMode == 2) {
        RaceGame.checkCollisions(this);
      }
      if (launched) {
        // the take-off keeps the rider's fall along the slope
        verticalSpeed += RaceGame.segmentDelta * speed >> 5;
        launched = false;
        landed = false;
        charged = crouched;
        charge = 0;
        trick = -1;
        spin = spinStep = 0;
        fireUsed = (held & 16) != 0;
      }

      if (state == 6 && !airborne && ++stateTimer >= 45) {
        state = 0;
        stateTimer = 0;
      } else if (state == 12 && ++stateTimer >= 60 || state == 13 && ++stateTimer >= 15) {
        state = state == 12 ? savedState : airborne ? 1 : 0;
        stateTimer = 0;
      }
    }
  }

  public void updateScreen() {
    animTimer += GameLoop.frameSkip;
    if (isPlayer) {
      if (airborne || state == 7 || state == 8) {
        // the camera follows half of the rider's height above the ground
        cameraLift = height - groundHeight >> 1;
      }
      if (trickDisplay >= 0 && state != 7 && state != 8) {
        trickDisplay += GameLoop.frameSkip;
        if (trickDisplay >= 30) {
          RaceGame.endCombo(isPlayer, true);
        }
      }
    } else {
      // on screen: near enough to be drawn, and inside the frame across
      visible = distance > RaceGame.cars[0].distance - 2048 && distance < RaceGame.cars[0].distance + 49152
          && screenX > -64 && screenX < 704;
    }
  }

  public void draw(Graphics g) {
    // sheet 0: 0 ride, 1/2 lean left/right, 3 crouch, 4 air, 5 hop, 6 landing, 7/8 rail, 9-11 pedal;
    // sheet 1: 0-7 spin by 45 degrees, 8-11 tricks 0-3 (the flips turn through 0-7);
    // sheet 2 (player only): 12 crash frames
    int sheet = 0;
    int frame;
    if (state == 6) {
      sheet = 2;
      frame = Math.min(stateTimer / 4, 11);
    } else if (spinStep != 0) {
      sheet = 1;
      frame = (spin / 45 % 8 + 8) % 8;
    } else if (trick >= 0) {
      sheet = 1;
      frame = trick < 4 ? 8 + trick : trickTimer / 3 % 8;
    } else if (state == 7 || state == 8) {
      frame = state;
    } else if (state == 5) {
      frame = 5;
    } else if (airborne) {
      frame = 4;
    } else if (animation == 0 && animTimer < 12 && animTimer >= 8) {
      frame = 6;
    } else if (state == 11) {
      frame = 3;
    } else if (sideSpeed < -256 || sideSpeed > 256) {
      frame = sideSpeed < 0 ? 1 : 2;
    } else {
      frame = 9 + (animTimer >> 2) % 3;
    }
    // rivals load two sheets, the photo subject one
    if (!isPlayer && (sheet == 2 || character == 4)) {
      sheet = 0;
      frame = state == 6 ? 3 : frame;
    }
    int first = 0;
    while (first < Renderer.FRAME_COUNT - 1 && Renderer.spriteInfo[first][0] != spriteBase[character] + sheet) {
      first++;
    }
    if (isPlayer) {
      Renderer.drawSprite(first + frame, screenX, screenY, 0, 0);
      RaceGame.drawSparkles(g);
      RaceGame.drawShockwaves(g);
    } else {
      // shadowSize is 240 at the player's depth, where a rider is drawn at full size
      int scale = (shadowSize - 48) * 400 / 192;
      Renderer.drawSpriteScaled(first + frame, screenX, screenY, scale, scale, 0, 0);
    }
  }

  public void drawOnTrack(Graphics g) {
    // the shadow shrinks as the rider rises
    int size = Math.max(240 - (groundHeight - height >> 2), 96);
    g.setColor(132, 160, 180);
    g.fillRect(screenX - (size >> 4) + 2, shadowY, (size >> 3) - 4, size >> 5);
    g.fillRect(screenX - (size >> 4), shadowY + 2, size >> 3, (size >> 5) - 4);
  }

  public void crash() {
    if (state == 6) {
      return;
    }
    RaceGame.endCombo(isPlayer, false);
    state = 6;
    stateTimer = 0;
    trick = -1;
    spin = spinStep = 0;
    charge = 0;
    charged = false;
    speed /= 2;
    if (!airborne) {
      // thrown up off the bike
      airborne = true;
      landed = false;
      verticalSpeed = -1024;
    }
    setAnimation(2, 0);
    if (isPlayer) {
      GameCanvas.vibrate(200);
    }
  }

  public void slowDown() {
    for (int tick = 0; tick < GameLoop.frameSkip; tick++) {
      speed = Math.max(speed - 12, 0);
    }
    // a combo still waiting to be banked counts before the result
    if (speed == 0 && trickDisplay >= 0) {
      RaceGame.endCombo(isPlayer, true);
    }
  }

  public void setAnimation(int animation, int frame) {
    this.animation = animation;
    animTimer = frame;
  }
}
