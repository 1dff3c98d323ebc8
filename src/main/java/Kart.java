/**
 * Simulates one kart each tick in fixed point: it steers among 16 headings, moves by velocity plus
 * a decaying impulse, collides with object zones and the terrain tile map, tracks waypoint
 * progress, counts laps and records skid trails. tick drives each step in a set order, refreshing
 * tile coordinates before collision checks and after each move. Computer karts aim at waypoints on
 * one of two lanes, switch lanes and use items. The player kart acts on turn flags set by
 * startTurnLeft and startTurnRight, and slows to a stop once world.raceResult is non-zero. Heading
 * indexes the trig tables below: the 1024-scaled ones project velocity and the 127-scaled ones
 * give a short direction vector for angle probes.
 */
public class Kart {
  // 16 headings, cosine scaled by 127
  public static final byte[] cosTable8 =
  // 1.0 0.9239 0.707 0.3826 0 -0.383 -0.7071 -0.9239 -1.0 -0.9239 -0.707 -0.3826 0 0.3826 0.7071 0.9239
  {127, 118, 90, 50, 0, -48, -90, -117, -127, -118, -90, -50, 0, 48, 90, 117};
  // 16 headings, sine scaled by 127
  public static final byte[] sinTable8 =
  // 0.0 0.3826 0.7071 0.9239 1.0 0.9239 0.707 0.3826 0 -0.383 -0.7071 -0.9239 -1.0 -0.9239 -0.707 -0.3826
  {0, 48, 90, 117, 127, 118, 90, 50, 0, -48, -90, -117, -127, -118, -90, -50};
  // 16 headings, cosine scaled by 1024
  public static final short[] cosTable =
  // 1.0 0.9239 0.707 0.3826 0 -0.383 -0.7071 -0.9239 -1.0 -0.9239 -0.707 -0.3826 0 0.3826 0.7071 0.9239
  {1024, 924, 724, 392, 0, -392, -724, -924, -1024, -924, -724, -392, 0, 392, 724, 924};
  // 16 headings, sine scaled by 1024
  public static final short[] sinTable =
  // 0.0 0.3826 0.7071 0.9239 1.0 0.9239 0.707 0.3826 0 -0.383 -0.7071 -0.9239 -1.0 -0.9239 -0.707 -0.3826
  {0, 392, 724, 924, 1024, 924, 724, 392, 0, -392, -724, -924, -1024, -924, -724, -392};
  public Game world;
  public byte[] gearLevels;
  /**
   * Up to 10 skid-mark points filled by recordTrail; X1/Y1 and X2/Y2 hold the two corner offsets
   * taken from Game.cornerX/Y for the same tick.
   */
  public short[] trailX1;
  public short[] trailY1;
  public short[] trailX2;
  public short[] trailY2;
  /**
   * Five per-kart settings: [0] caps velocity, [1] is the per-tick thrust, [2] is the impulse drag
   * divisor, [3] is the steer repeat delay and [4] is the boost count given at restart.
   */
  public short[] tuning;
  /**
   * While positive, accelerate skips thrust and counts it down.
   */
  public byte pauseTimer;
  /**
   * slowDown brakes only when this is 0 or below and then sets it to 1, so repeated calls brake
   * every other call.
   */
  public byte dragTimer;
  /**
   * Index 0..15 into the trig tables; every update masks with & 15 to stay in range.
   */
  public byte heading;
  /**
   * Heading shown while a corner turn runs; updateHeading steps it and copies it into heading when
   * the turn ends.
   */
  public byte drawnHeading;
  public byte index;
  public byte trailIndex;
  /**
   * Signed tally of turns taken above speed 500: left adds, right subtracts. recordTrail starts a
   * trail once its square exceeds 2, meaning a magnitude of 2 or more.
   */
  public byte driftCount;
  public byte boostTimer;
  public byte turnStep;
  /**
   * restart sets -1, so the first finish-line crossing makes it 0 and only starts the lap clock.
   */
  public byte lapCount;
  public byte lapDone;
  public byte trailCount;
  /**
   * Set to 1 by turnAtCorner. Hits, boosts, brakeFor and non-wall terrain clear it, which lets the
   * next corner zone turn the kart again.
   */
  public byte turnPhase;
  /**
   * Index of the computer kart's next waypoint on its lane; updateLane advances it.
   */
  public byte checkpoint;
  /**
   * Ticks left in a corner turn. It also gates throttle for computer karts in steer and starts
   * trails in recordTrail.
   */
  public byte turnTimer;
  public byte steerTimer;
  /**
   * Divisor and dead zone for impulse decay. It must never be 0, because applyImpulseDecay divides
   * by it.
   */
  public byte drag;
  /**
   * aimAt cuts throttle and brakes when Game.random(100) exceeds this, so a higher value means a
   * kart slows less often.
   */
  public byte aggression;
  /**
   * Which of the two waypoint paths (0 or 1) a computer kart follows.
   */
  public byte lane;
  public byte cooldown;
  public byte bumpCooldown;
  /**
   * Velocity in position units per tick; 128 units make one tile.
   */
  public short velX;
  public short velY;
  /**
   * Extra displacement from drifts, corners and bounces. It is added in move and shrinks in
   * applyImpulseDecay.
   */
  public short impulseX;
  public short impulseY;
  /**
   * Total waypoints passed, counted across laps; progress % trackPointCount gives the next
   * waypoint.
   */
  public short progress;
  public short lastProgress;
  public short boostCount;
  public boolean turning;
  public boolean turnLeft;
  public boolean turnRight;
  /**
   * Acts as the throttle: while set, steer calls accelerate.
   */
  public boolean drifting;
  /**
   * Copy of houseLocked for the sector updateSector last recorded.
   */
  public boolean sector;
  public boolean paused;
  public int posX;
  public int posY;
  public int tileX;
  public int tileY;
  /**
   * Position before the last move; move and brakeFor restore it.
   */
  public int prevX;
  public int prevY;
  /**
   * Index of the next sector updateSector checks for.
   */
  public int trackIndex;
  public int speed;
  private int targetAngle;
  public boolean isComputer;
  /**
   * Added to checkpoint on each waypoint reached; updateLane wraps it at both ends of the path.
   */
  public byte laneStep;
  private short waypointX;
  private short waypointY;

  /**
   * The computer-kart settings must be written after reset, because reset overwrites all of
   * tuning, aggression and drag.
   */
  public Kart(Game world, byte index, boolean isComputer) {
    this.world = world;
    this.index = index;
    this.isComputer = isComputer;
    this.trailX1 = new short[10];
    this.trailY1 = new short[10];
    this.trailX2 = new short[10];
    this.trailY2 = new short[10];
    this.gearLevels = new byte[5];
    this.tuning = new short[5];
    this.reset();
    if (this.isComputer) {
      this.tuning[0] = Game.gearValues[0][0];
      this.tuning[1] = Game.midGearValues[0];
      this.tuning[2] = Game.gearValues[2][2];
      this.tuning[3] = Game.gearValues[3][2];
      this.tuning[4] = Game.gearValues[4][0];
      // index must be a valid row of aggressionTable.
      this.aggression = Game.aggressionTable[index];
      this.drag = (byte)this.tuning[2];
      this.laneStep = 1;
    }
  }

  /**
   * Restores base tuning and clears the gear levels. Race state is reset by restart, not here.
   */
  public void reset() {
    for (byte i = 0; i < 5; ++i) {
      this.gearLevels[i] = 0;
    }
    this.tuning[0] = Game.gearValues[0][0];
    this.tuning[1] = Game.gearValues[1][0];
    this.tuning[2] = Game.gearValues[2][0];
    this.tuning[3] = Game.gearValues[3][0];
    this.tuning[4] = Game.gearValues[4][0];
    this.aggression = Game.aggressionTable[0];
    this.drag = (byte)this.tuning[2];
  }

  /**
   * Computer karts move first and then collide on the tile they reach. The player kart collides on
   * its current tile before moving. vertHold decides whether a computer kart re-aims at its
   * checkpoint this tick.
   */
  public void tick(boolean vertHold) {
    if (this.isComputer) {
      this.updateTileCoords();
      this.updateLane();
      if (vertHold) {
        this.aimAt(this.world.pathX[this.lane][this.checkpoint], this.world.pathY[this.lane][this.checkpoint]);
      }
      this.steer();
      this.applyImpulseDecay();
      this.move();
      this.updateTileCoords();
      // A matched zone returns true, which skips the terrain check for this tick.
      if (!this.checkObstacles()) {
        this.collideTerrain();
      }
      this.updateHeading();
      this.updateTileCoords();
      this.updateProgress();
      this.updateSector();
      // Counts down only for computer karts; useItem sets it to 5 so they cannot chain items.
      if (this.bumpCooldown > 0) {
        --this.bumpCooldown;
      }
    } else {
      // A raceResult of 0 means the race is still running.
      if (this.world.raceResult == 0) {
        this.steer();
      } else {
        // Once the race ends, the boost and throttle are dropped so slowDown can bring the kart
        // down.
        this.boostTimer = 0;
        this.drifting = false;
        this.slowDown();
        // When speed drops below 50, the world's raceResult becomes 3.
        if (this.speedMagnitude() < 50) {
          this.world.raceResult = 3;
        }
      }
      this.updateTileCoords();
      if (!this.checkObstacles()) {
        this.collideTerrain();
      }
      this.applyImpulseDecay();
      this.move();
      this.updateHeading();
      this.updateTileCoords();
      this.recordTrail();
      this.updateProgress();
      this.updateSector();
      // Cached each tick for the player kart only.
      this.speed = this.speedMagnitude();
    }
  }

  /**
   * During a boost it accelerates every tick and applies turns without projecting velocity.
   * Otherwise it accelerates only when drifting, and each turn first projects velocity onto the
   * new heading through applyDrift.
   */
  public void steer() {
    if (this.boostTimer > 0) {
      --this.boostTimer;
      this.accelerate();
      if (this.turning) {
        if (this.turnLeft) {
          // Adding 15 and masking steps one heading back and wraps 0 to 15; the right turn adds 1,
          // so 15 wraps to 0.
          this.heading = (byte)(this.heading + 15 & 15);
          this.turnLeft = false;
        } else if (this.turnRight) {
          this.heading = (byte)(this.heading + 1 & 15);
          this.turnRight = false;
        }
      }
      // This is checked after the decrement, so drag returns to tuning[2] on the tick the timer
      // reaches 1. The next tick brings it to 0 and accelerates normally.
      if (this.boostTimer == 1) {
        this.drag = (byte)this.tuning[2];
      }
    } else {
      // Kart 0 accelerates whenever drifting. Other karts wait until a corner turn has at most one
      // tick left.
      if (this.drifting && (this.index == 0 || this.turnTimer <= 1)) {
        this.accelerate();
      }
      if (this.turning) {
        if (this.turnLeft) {
          int newH = this.heading + 15 & 15;
          // applyDrift must run before heading changes, because it divides by the old heading's
          // cosine or sine.
          this.applyDrift((byte)newH);
          this.heading = (byte)newH;
          this.turnLeft = false;
          if (this.speedMagnitude() > 500) {
            ++this.driftCount;
          }
        } else if (this.turnRight) {
          int newH = this.heading + 1 & 15;
          this.applyDrift((byte)newH);
          if (this.speedMagnitude() > 500) {
            --this.driftCount;
          }
          this.heading = (byte)newH;
          this.turnRight = false;
        }
      } else {
        // The tally only builds up over consecutive turning ticks.
        this.driftCount = 0;
      }
    }
  }

  /**
   * Moves part of the velocity into impulse, then rescales each axis by the ratio of the new to
   * the old heading's cosine or sine. For example, turning from heading 0 to 1 gives velX * 924 /
   * 1024.
   */
  public void applyDrift(byte newHeading) {
    // shifts bind looser than subtraction here: v >> (1 - v) >> 2
    this.velX -= this.velX >> 1 - this.velX >> 2;
    this.velY -= this.velY >> 1 - this.velY >> 2;
    // An eighth of the velocity is carried as impulse, which then decays over the following ticks.
    this.impulseX = (short)(this.impulseX + (this.velX >> 3));
    this.impulseY = (short)(this.impulseY + (this.velY >> 3));
    // project the velocity from the current heading onto the new one
    if (cosTable[this.heading] != 0) {
      this.velX = (short)(this.velX * cosTable[newHeading] / cosTable[this.heading]);
    } else {
      // Headings 4 and 12 have a zero cosine, so velX is rebuilt from velY divided by the old sine
      // instead.
      this.velX = (short)(this.velY * cosTable[newHeading] / sinTable[this.heading]);
    }
    if (sinTable[this.heading] != 0) {
      this.velY = (short)(this.velY * sinTable[newHeading] / sinTable[this.heading]);
    } else {
      this.velY = (short)(this.velX * sinTable[newHeading] / cosTable[this.heading]);
    }
  }

  /**
   * A boost overrides velocity with 1350 along the heading; at heading 4 that gives velX 0 and
   * velY 1350. Otherwise thrust is added and each axis is clamped to tuning[0] along the heading.
   */
  public void accelerate() {
    if (this.boostTimer > 0) {
      this.velX = (short)(1350 * cosTable[this.heading] >> 10);
      this.velY = (short)(1350 * sinTable[this.heading] >> 10);
    } else if (this.pauseTimer <= 0) {
      // velX first grows by the thrust component, then is clamped toward the cap component with
      // min when it is non-negative and max when it is negative. A cap component of 600 with velX
      // 580 and a step of 40 gives 620, clamped to 600.
      this.velX = (short)((this.velX += this.tuning[1] * cosTable[this.heading] >> 10) >= 0 ? min(this.tuning[0] * cosTable[this.heading] >> 10, (int)this.velX) : max(this.tuning[0] * cosTable[this.heading] >> 10, (int)this.velX));
      this.velY = (short)((this.velY += this.tuning[1] * sinTable[this.heading] >> 10) >= 0 ? min(this.tuning[0] * sinTable[this.heading] >> 10, (int)this.velY) : max(this.tuning[0] * sinTable[this.heading] >> 10, (int)this.velY));
      this.pauseTimer = 0;
    } else {
      --this.pauseTimer;
    }
  }

  public void resetPauseTimer() {
    this.pauseTimer = 0;
  }

  public void slowDown() {
    if (this.dragTimer <= 0) {
      this.dragTimer = 1;
      // Squared speeds below 3000 (magnitude 54 or less) snap to 0; otherwise velocity becomes
      // 7/8, so 400 becomes 350.
      if (this.velX * this.velX < 3000) {
        this.velX = 0;
      } else {
        this.velX = (short)(this.velX * 7 >> 3);
      }
      if (this.velY * this.velY < 3000) {
        this.velY = 0;
      } else {
        this.velY = (short)(this.velY * 7 >> 3);
      }
    } else {
      --this.dragTimer;
    }
  }

  public void resetDragTimer() {
    this.dragTimer = 0;
  }

  /**
   * A call while steerTimer is non-zero only counts it down, so a held turn repeats every
   * tuning[3] + 1 calls.
   */
  public void startTurnLeft() {
    if (this.steerTimer == 0) {
      this.turnLeft = true;
      this.steerTimer = (byte)this.tuning[3];
      this.turning = true;
    } else {
      --this.steerTimer;
    }
  }

  /**
   * Zeroing the timer lets the next start call turn at once.
   */
  public void cancelTurn() {
    this.steerTimer = 0;
    this.turning = false;
  }

  public void startTurnRight() {
    if (this.steerTimer == 0) {
      this.turnRight = true;
      this.steerTimer = (byte)this.tuning[3];
      this.turning = true;
    } else {
      --this.steerTimer;
    }
  }

  /**
   * 128 position units make one tile, so posX 1000 gives tileX 7.
   */
  public void updateTileCoords() {
    this.tileX = (short)(this.posX >> 7);
    this.tileY = (short)(this.posY >> 7);
  }

  /**
   * Tile coordinates stay stale until updateTileCoords runs.
   */
  public void setPosition(int x, int y) {
    this.posX = x;
    this.posY = y;
  }

  public boolean checkObstacles() {
    // Scans from the last zone. The first zone with active > 0 and bounds that hold the tile ends
    // the scan and returns true, so collideTerrain is skipped even when no type branch matched.
    for (int i = this.world.zoneCount - 1; i >= 0; --i) {
      TileZone zone = this.world.zones[i];
      // Bounds are half-open: originX <= tileX < originX + widthInTiles, and the same holds for Y.
      if (zone.active <= 0 || zone.originY > this.tileY || this.tileY >= zone.originY + zone.heightInTiles || zone.originX > this.tileX || this.tileX >= zone.originX + zone.widthInTiles) continue;
      byte cell = zone.typeAt(this.tileX, this.tileY);
      if (zone.type == 50) {
        if (cell > 0) {
          this.applyHit((byte)2);
        } else {
          this.clearTurnPhase();
        }
      } else if (zone.type == 51) {
        this.turnAtCorner();
      } else if (zone.type == 53 && this.index == 0) {
        this.world.pendingReward += Game.rewardTable[this.world.selectedTrack];
        this.world.playSound(5);
        // active 0 stops this zone matching again.
        zone.active = 0;
        this.world.objectSprites[i].visible = false;
      } else if (zone.type == 54) {
        zone.active = 0;
        this.applyHit((byte)6);
        this.world.objectSprites[i].visible = false;
        // The effect is placed at the zone origin in camera space, offset by 6.
        Game.spawnEffect(zone.originX - this.world.cameraX + 6, zone.originY - this.world.cameraY + 6);
      } else if (zone.type == 68) {
        this.brakeFor(10);
      } else if (zone.type == 52 && this.index != 0 && this.world.elapsedTime > 150L) {
        this.useItem();
      } else if (zone.type > 54) {
        this.applyHit((byte)6);
      }
      return true;
    }
    return false;
  }

  /**
   * Each terrain cell covers 16 tiles across and 32 down, and the row and column are clamped to
   * the track.
   */
  public void collideTerrain() {
    int row = this.tileY >> 5;
    int col = this.tileX >> 4;
    if (row < 0) {
      row = 0;
    } else if (row >= Game.trackHeight) {
      row = Game.trackHeight - 1;
    }
    if (col < 0) {
      col = 0;
    } else if (col >= Game.trackWidth) {
      col = Game.trackWidth - 1;
    }
    byte tile = this.world.rawTrack[row][col];
    // map special tile types onto the collision shape they share
    if (tile == 18) {
      tile = 1;
    } else if (tile == 19) {
      tile = 1;
    } else if (tile == 20) {
      tile = 1;
    } else if (tile == 21) {
      tile = 14;
    } else if (tile == 22) {
      tile = 16;
    } else if (tile > 23) {
      tile = 0;
    }
    // Each shape has 8 codes, for 2 columns by 4 rows of 8-tile blocks. tileX 21 and tileY 45 give
    // shape * 8 + 2 + 0.
    int index = (tile << 3) + ((this.tileY & 0x1F) >> 3 << 1) + ((this.tileX & 0xF) >> 3);
    byte code = Game.blockBytes[index];
    // Code 1 is a wall hit and other codes below 10 are open ground. Codes of 10 and above brake
    // with a penalty of code - 10.
    if (code < 10) {
      if (code == 1) {
        this.applyHit((byte)2);
      } else {
        this.clearTurnPhase();
      }
    } else {
      this.brakeFor(code - 10);
      this.applyHit((byte)2);
    }
  }

  /**
   * A negative coordinate on either axis undoes the whole move.
   */
  public void move() {
    this.prevX = this.posX;
    this.prevY = this.posY;
    this.posX += this.velX;
    this.posX += this.impulseX;
    this.posY += this.velY;
    this.posY += this.impulseY;
    if (this.posX < 0 || this.posY < 0) {
      this.posX = this.prevX;
      this.posY = this.prevY;
    }
  }

  /**
   * Each call removes impulse / drag, using integer division, and zeroes anything smaller in
   * magnitude than drag. With drag 4, an impulse of 100 goes 75, 57, 43 and so on, until it drops
   * below 4 and becomes 0.
   */
  public void applyImpulseDecay() {
    this.impulseX = (short)(this.impulseX - this.impulseX / this.drag);
    this.impulseY = (short)(this.impulseY - this.impulseY / this.drag);
    if (this.impulseX < this.drag && this.impulseX > -this.drag) {
      this.impulseX = 0;
    }
    if (this.impulseY < this.drag && this.impulseY > -this.drag) {
      this.impulseY = 0;
    }
  }

  public void updateHeading() {
    if (this.turnTimer > 0) {
      // drawnHeading turns 2 steps a tick while more than 2 ticks remain, then 1. When the timer
      // ends, heading takes drawnHeading. Example: timer 4, drawnHeading 3, turnStep 15 ends at 9.
      if (this.turnStep == 15) {
        if (this.turnTimer > 2) {
          this.drawnHeading = (byte)(this.drawnHeading + 2 & 15);
        } else {
          this.drawnHeading = (byte)(this.drawnHeading + 1 & 15);
        }
      } else if (this.turnTimer > 2) {
        this.drawnHeading = (byte)(this.drawnHeading + 14 & 15);
      } else {
        this.drawnHeading = (byte)(this.drawnHeading + 15 & 15);
      }
      --this.turnTimer;
      if (this.turnTimer == 0) {
        this.heading = this.drawnHeading;
      }
    } else {
      // Outside a corner turn, the drawn heading tracks the real one.
      this.drawnHeading = this.heading;
      this.turnStep = 0;
    }
  }

  /**
   * A waypoint counts when its squared distance is under 2800. Waypoint 0 counts only once the
   * kart is past sector 0, and it triggers passCheckpoint. The player kart compares the nearer of
   * the two lanes against the waypoint five behind, so backing up can lower progress.
   */
  public void updateProgress() {
    short nextWp = (short)(this.progress % this.world.trackPointCount);
    if (this.isComputer) {
      int d = this.distanceSquared(this.world.pathX[this.lane][nextWp], this.world.pathY[this.lane][nextWp], this.tileX, this.tileY);
      if (d < 2800) {
        if (nextWp == 0) {
          if (this.inSector(0, true)) {
            this.passCheckpoint();
            ++this.progress;
          }
        } else {
          ++this.progress;
        }
      }
    } else {
      short x0 = this.world.pathX[0][nextWp];
      short y0 = this.world.pathY[0][nextWp];
      short x1 = this.world.pathX[1][nextWp];
      short y1 = this.world.pathY[1][nextWp];
      // Waypoint five behind nextWp. Adding trackPointCount first keeps the % non-negative. Example:
      // 20 waypoints, nextWp 2 gives 17.
      int shift = (nextWp + this.world.trackPointCount - 5) % this.world.trackPointCount;
      short prevX0 = this.world.pathX[0][shift];
      short prevY0 = this.world.pathY[0][shift];
      short prevX1 = this.world.pathX[1][shift];
      short prevY1 = this.world.pathY[1][shift];
      int dFwd = this.distanceSquared(x0, y0, this.tileX, this.tileY);
      int dFwd1 = this.distanceSquared(x1, y1, this.tileX, this.tileY);
      int dBack = this.distanceSquared(prevX0, prevY0, this.tileX, this.tileY);
      int dBack1 = this.distanceSquared(prevX1, prevY1, this.tileX, this.tileY);
      dFwd = dFwd1 < dFwd ? dFwd1 : dFwd;
      // This XOR swap leaves the smaller back distance in dBack and the larger in dBack1.
      if (dBack1 < dBack) {
        dBack1 ^= dBack;
        dBack ^= dBack1;
        dBack1 ^= dBack;
      }
      if (dFwd < dBack1) {
        if (dFwd < 2800) {
          // lastProgress starts at trackPointCount - 1, so waypoint 0 is the first one expected in
          // order.
          if ((this.lastProgress + 1) % this.world.trackPointCount == nextWp) {
            if (nextWp == 0) {
              if (this.inSector(0, true)) {
                this.lastProgress = this.progress;
                this.passCheckpoint();
                ++this.progress;
              }
            } else {
              this.lastProgress = this.progress;
              ++this.progress;
            }
          } else {
            // A waypoint reached out of order still adds progress but leaves lastProgress
            // unchanged.
            ++this.progress;
          }
        }
      } else if (dBack < 2800 && this.progress > 0) {
        // Progress never goes below 0.
        --this.progress;
      }
    }
  }

  /**
   * Reaching the next sector moves trackIndex forward. Falling back before the previous sector
   * moves it back. With 4 sectors and trackIndex 1, that sets sector to houseLocked[3] and
   * trackIndex to 0.
   */
  public void updateSector() {
    if (this.inSector(this.trackIndex, true)) {
      this.sector = this.world.houseLocked[this.trackIndex];
      this.trackIndex = (this.trackIndex + 1) % this.world.houseCount;
    } else if (!this.inSector((this.trackIndex + this.world.houseCount - 1) % this.world.houseCount, false)) {
      this.sector = this.world.houseLocked[(this.trackIndex + this.world.houseCount - 2) % this.world.houseCount];
      this.trackIndex = (this.trackIndex + this.world.houseCount - 1) % this.world.houseCount;
    }
  }

  /**
   * Works in 8-tile units. A sector is a line at houseRow across the span houseMinX..houseMaxX:
   * vertical compares dy with the line, horizontal compares dx, and reversed flips the side.
   * isAhead requires the far side and strictly inside the span. isAhead false is true when the
   * kart is on the far side or outside the span.
   */
  public boolean inSector(int sectorIndex, boolean isAhead) {
    boolean result = false;
    short dx = (short)(this.tileX >> 3);
    short dy = (short)(this.tileY >> 3);
    if (this.world.houseVertical[sectorIndex] && this.world.houseReversed[sectorIndex]) {
      result = isAhead ? dy <= this.world.houseRow[sectorIndex] && dx > this.world.houseMinX[sectorIndex] && dx < this.world.houseMaxX[sectorIndex] : dy <= this.world.houseRow[sectorIndex] || dx <= this.world.houseMinX[sectorIndex] || dx >= this.world.houseMaxX[sectorIndex];
    } else if (this.world.houseVertical[sectorIndex] && !this.world.houseReversed[sectorIndex]) {
      result = isAhead ? dy > this.world.houseRow[sectorIndex] && dx > this.world.houseMinX[sectorIndex] && dx < this.world.houseMaxX[sectorIndex] : dy > this.world.houseRow[sectorIndex] || dx <= this.world.houseMinX[sectorIndex] || dx >= this.world.houseMaxX[sectorIndex];
    } else if (!this.world.houseVertical[sectorIndex] && !this.world.houseReversed[sectorIndex]) {
      result = isAhead ? dx > this.world.houseRow[sectorIndex] && dy > this.world.houseMinX[sectorIndex] && dy < this.world.houseMaxX[sectorIndex] : dx > this.world.houseRow[sectorIndex] || dy <= this.world.houseMinX[sectorIndex] || dy >= this.world.houseMaxX[sectorIndex];
    } else if (!this.world.houseVertical[sectorIndex] && this.world.houseReversed[sectorIndex]) {
      result = isAhead ? dx <= this.world.houseRow[sectorIndex] && dy > this.world.houseMinX[sectorIndex] && dy < this.world.houseMaxX[sectorIndex] : dx <= this.world.houseRow[sectorIndex] || dy <= this.world.houseMinX[sectorIndex] || dy >= this.world.houseMaxX[sectorIndex];
    }
    return result;
  }

  /**
   * Takes the bearing of direction (x2, y2) minus the bearing from (x1, y1) to (x3, y3), wrapped
   * to 0..359. aimAt and turnAtCorner split the result at 180 to pick a side.
   */
  public static int angleFromPoints(int x1, int y1, int x2, int y2, int x3, int y3) {
    return Kart.normalizeAngle(Kart.atan2Deg(x2, -y2) - Kart.atan2Deg(x3 - x1, y1 - y3));
  }

  /**
   * Wraps only once, so it suits inputs from -360 to 719; -30 becomes 330.
   */
  public static int normalizeAngle(int a) {
    if (a < 0) {
      return 360 + a;
    }
    if (a > 359) {
      return a - 360;
    }
    return a;
  }

  /**
   * Points on an axis return 0, 90, 180 or 270 directly. Otherwise the two magnitudes are cut into
   * tenths of their sum, each 0..9, to index angleTable, and the quadrant adds 0, 90, 180 or 270.
   * For x = -3 and y = 1 the sum is 4, giving angleTable[72].
   */
  public static int atan2Deg(int x, int y) {
    boolean xPos = true;
    boolean yPos = true;
    if (x < 0) {
      xPos = false;
    }
    if (y < 0) {
      yPos = false;
    }
    if (x == 0) {
      return y < 0 ? 180 : 0;
    }
    if (y == 0) {
      return x < 0 ? 90 : 270;
    }
    int ax = Math.abs(x);
    int ay = Math.abs(y);
    int sum = ax + ay;
    int idxX = ax * 10 / sum;
    int idxY = ay * 10 / sum;
    if (!xPos && yPos) {
      return Game.angleTable[idxX * 10 + idxY];
    }
    if (!xPos && !yPos) {
      return 90 + Game.angleTable[idxY * 10 + idxX];
    }
    if (xPos && !yPos) {
      return 180 + Game.angleTable[idxX * 10 + idxY];
    }
    if (xPos && yPos) {
      return 270 + Game.angleTable[idxY * 10 + idxX];
    }
    return -1;
  }

  /**
   * Other karts only take a hit. Kart 0 is deflected: a penalty up to 8 turns its velocity into
   * impulse along a heading from turnTable, while a larger penalty bounces it back by a quarter of
   * its velocity. Either way its position is restored.
   */
  public void brakeFor(int penalty) {
    if (this.index != 0) {
      this.applyHit((byte)2);
    } else if (this.index == 0) {
      if (penalty <= 8) {
        // Each penalty has a row of 16 headings; penalty 2 at heading 5 reads turnTable[37].
        int newH = Game.turnTable[(penalty << 4) + this.heading];
        if (cosTable[this.heading] != 0) {
          this.impulseX = (short)(this.impulseX + this.velX * cosTable[newH] / cosTable[this.heading]);
        } else {
          this.impulseX = (short)(this.impulseX + this.velY * cosTable[newH] / sinTable[this.heading]);
        }
        if (sinTable[this.heading] != 0) {
          this.impulseY = (short)(this.impulseY + this.velY * sinTable[newH] / sinTable[this.heading]);
        } else {
          this.impulseY = (short)(this.impulseY + this.velX * sinTable[newH] / cosTable[this.heading]);
        }
        // Heading is adopted only when newH is exactly one step away without wrapping between 15
        // and 0.
        if (newH < this.heading) {
          if ((newH + 1 & 15) >= this.heading) {
            this.heading = (byte)newH;
          }
        } else if (newH > this.heading && (newH + 15 & 15) <= this.heading) {
          this.heading = (byte)newH;
        }
        this.velX = 0;
        this.velY = 0;
      } else {
        this.impulseX = (short)(-(this.velX >> 2));
        this.impulseY = (short)(-(this.velY >> 2));
        this.velX = 0;
        this.velY = 0;
      }
      this.posX = this.prevX;
      this.posY = this.prevY;
      // A boost cut short gives back the drag it doubled, as steer does when it runs out.
      if (this.boostTimer > 0) {
        this.drag = (byte)this.tuning[2];
      }
      this.boostTimer = 0;
      this.drifting = false;
      this.turnPhase = 0;
    }
  }

  public void clearTurnPhase() {
    this.turnPhase = 0;
  }

  /**
   * Needs a boost left and no boost running. Computer karts also need a random roll above 30 and
   * no bump cooldown.
   */
  public void useItem() {
    if (this.boostCount > 0 && this.boostTimer == 0 && (this.index == 0 || Game.random(100) > 30 && this.bumpCooldown == 0)) {
      if (this.index == 0) {
        this.world.playSound(7);
        // Doubled drag, capped at 16, lasts until boostTimer reaches 1 in steer, or a corner or a
        // brakeFor cuts the boost; each restores tuning[2].
        this.drag = (byte)Kart.min(this.drag << 1, 16);
      }
      // The boost lasts 15 ticks in steer.
      this.boostTimer = 15;
      this.turnPhase = 0;
      --this.boostCount;
      this.world.smokeSprites[this.index].visible = true;
      this.bumpCooldown = 5;
    }
  }

  /**
   * Each pass cuts velocity by an eighth while speed exceeds 150, and speed is measured again each
   * pass. Two hits take velX 800 to 700, then to 613.
   */
  public void applyHit(byte count) {
    for (byte i = 0; i < count; ++i) {
      if (this.speedMagnitude() > 150) {
        this.velX = (short)(this.velX - (this.velX >> 3));
        this.velY = (short)(this.velY - (this.velY >> 3));
      }
    }
    this.turnPhase = 0;
  }

  public void turnAtCorner() {
    this.world.tileIndex(this.tileX, this.tileY);
    if (this.turnPhase == 0) {
      // Centre of the 32-tile block the kart is in; tileX 70 gives 80.
      int cx = (this.tileX >> 5 << 5) + 16;
      int cy = (this.tileY >> 5 << 5) + 16;
      int angle = Kart.angleFromPoints(this.tileX, this.tileY, cosTable8[this.heading], sinTable8[this.heading], cx, cy);
      // Faster karts turn for longer: speed 300 gives 2 + 2, plus Game.random(2).
      this.turnTimer = (byte)((this.speedMagnitude() >> 7) + 2 + Game.random(2));
      if (this.boostTimer > 0) {
        this.velX = (short)(this.velX >> 1);
        this.velY = (short)(this.velY >> 1);
      }
      if (angle < 180) {
        this.turnStep = 15;
      } else {
        this.turnStep = 1;
      }
      int newH = this.heading + this.turnStep & 15;
      // Velocity is moved into impulse along the new heading and then zeroed. An axis whose old
      // cosine or sine is 0 contributes no impulse.
      if (cosTable[this.heading] != 0) {
        this.impulseX = (short)(this.impulseX + this.velX * cosTable[newH] / cosTable[this.heading]);
      }
      if (sinTable[this.heading] != 0) {
        this.impulseY = (short)(this.impulseY + this.velY * sinTable[newH] / sinTable[this.heading]);
      }
      this.velX = 0;
      this.velY = 0;
      this.heading = (byte)newH;
      this.turnPhase = 1;
    }
    // A corner always ends any boost and throttle.
    this.drifting = false;
    if (this.index == 0 && this.boostTimer > 0) {
      this.drag = (byte)this.tuning[2];
    }
    this.boostTimer = 0;
  }

  /**
   * Within 12 degrees of straight ahead the kart only throttles. From 12 to 24 and from 336 to 348
   * it throttles and turns, and elsewhere it only turns. A cooldown, or a random roll above
   * aggression, then removes the throttle.
   */
  public void aimAt(int targetX, int targetY) {
    this.targetAngle = Kart.angleFromPoints(this.tileX, this.tileY, cosTable8[this.heading], sinTable8[this.heading], targetX, targetY);
    if (this.targetAngle < 12 || this.targetAngle > 348) {
      this.drifting = true;
    } else if (this.targetAngle >= 12 && this.targetAngle < 24) {
      this.drifting = true;
      this.startTurnRight();
    } else if (this.targetAngle >= 24 && this.targetAngle < 180) {
      this.startTurnRight();
    } else if (this.targetAngle >= 180 && this.targetAngle < 336) {
      this.startTurnLeft();
    } else {
      this.drifting = true;
      this.startTurnLeft();
    }
    if (this.cooldown != 0) {
      this.drifting = false;
      --this.cooldown;
    } else if (Game.random(100) > this.aggression) {
      this.drifting = false;
      // Clearing the timer makes slowDown brake on this call.
      this.resetDragTimer();
      this.slowDown();
    }
  }

  /**
   * Because cos² + sin² is about 1, the four squared terms add up to about velX² + velY². At
   * heading 0, velX 300 and velY 400 give a sum of 250000.
   */
  public int speedMagnitude() {
    int vx1 = this.velX * cosTable[this.heading] >> 10;
    int vy1 = this.velX * sinTable[this.heading] >> 10;
    int vx2 = this.velY * sinTable[this.heading] >> 10;
    int vy2 = this.velY * cosTable[this.heading] >> 10;
    return Game.sqrt((vx1 *= vx1) + (vx2 *= vx2) + (vy1 *= vy1) + (vy2 *= vy2));
  }

  /**
   * Thresholds are kept squared: 625 means 25 tiles and 2800 about 53.
   */
  public int distanceSquared(int x1, int y1, int x2, int y2) {
    int dx = x2 - x1;
    int dy = y2 - y1;
    return dx * dx + dy * dy;
  }

  /**
   * Kart 0 adds the time since raceStart to raceTimes[lapCount] and restarts the clock. The first
   * crossing, at lapCount -1, only starts the clock.
   */
  public void passCheckpoint() {
    if (this.index == 0) {
      this.world.pauseStart = System.currentTimeMillis();
      if (this.lapCount > -1) {
        this.world.raceTimes[this.lapCount] = this.world.raceTimes[this.lapCount] + this.world.pauseStart - this.world.raceStart;
        this.world.raceTicks = 0;
      }
      this.world.raceStart = this.world.pauseStart;
    }
    ++this.lapCount;
    if (this.index == 0) {
      // Three crossings after the start finish the race; raceTimes[0..2] hold those laps.
      if (this.lapCount == 3) {
        this.lapDone = 1;
        long total = 0L;
        for (int iter = 2; iter >= 0; --iter) {
          total += this.world.raceTimes[iter];
        }
        this.world.bestRaceTime = total;
        if (this.world.playerPlace < 3) {
          this.world.playSound(3);
          // trackPrizes keeps three entries per track, picked by playerPlace, which is below 3
          // here.
          this.world.pendingPrize = Game.trackPrizes[this.world.selectedTrack * 3 + this.world.playerPlace];
        } else {
          this.world.playSound(4);
          this.world.pendingPrize = 0;
        }
        // Clears pending input once the race ends.
        this.world.lastKeyCode = -99;
        this.world.keyPending = 0;
        this.world.raceResult = 3;
        if (this.world.shopMenu.selectedIndex == 0) {
          this.world.setTextPosition(this.world.texts[81] + " " + this.world.texts[68 + this.world.playerPlace] + ".", 0);
        } else {
          this.world.setTextPosition(this.world.texts[27] + ".", 0);
        }
      } else {
        this.world.spawnParticles(this.lapCount);
      }
    } else if (this.lapCount == 3) {
      this.lapDone = 1;
      // playerPlace grows only for other karts that finish while kart 0 has not.
      if (this.world.cars[0].lapDone == 0) {
        ++this.world.playerPlace;
      }
      // payEntryFee runs when playerPlace reaches carCount - 1.
      if (this.world.playerPlace == this.world.carCount - 1) {
        this.world.payEntryFee();
      }
    }
  }

  /**
   * lane alternates with index parity, and trailIndex -1 means no trail is recording. The steer
   * delay starts full, so the first turn waits. For computer karts, difficulty grows with
   * selectedTrack: track 5 adds 8 to aggression.
   */
  public void restart() {
    this.lapCount = -1;
    this.progress = 0;
    this.lastProgress = (short)(this.world.trackPointCount - 1);
    this.checkpoint = 0;
    this.trackIndex = 0;
    this.lapDone = 0;
    this.drifting = false;
    if (this.index % 2 == 0) {
      this.lane = 1;
    } else {
      this.lane = 0;
    }
    this.steerTimer = (byte)this.tuning[3];
    this.turnLeft = false;
    this.turnRight = false;
    this.turning = false;
    this.velX = 0;
    this.velY = 0;
    this.impulseX = 0;
    this.impulseY = 0;
    this.drag = (byte)this.tuning[2];
    this.trailIndex = -1;
    this.trailCount = 0;
    this.turnTimer = 0;
    this.boostTimer = 0;
    this.boostCount = this.tuning[4];
    if (this.index != 0) {
      int diff = this.world.selectedTrack;
      this.aggression = (byte)(Game.aggressionTable[this.index] + (diff >> 1) * 4);
      this.bumpCooldown = 0;
      if (diff > 0) {
        this.tuning[4] = 1;
        // Only the last kart, with index carCount - 1, gets extra boosts, and only from track 4
        // on.
        if (this.index > this.world.carCount - 2 && diff >> 2 > 0) {
          this.tuning[4] = (short)(this.tuning[4] + Game.random(diff >> 2));
        }
        this.boostCount = this.tuning[4];
      }
    }
  }

  /**
   * After 10 points are stored, trailCount keeps counting to 100, which is 90 more ticks. Then the
   * trail, trailCount and driftCount reset so a new trail can start.
   */
  public void recordTrail() {
    if (this.trailIndex == -1 && (this.driftCount * this.driftCount > 2 || this.turnTimer > 0 || this.boostTimer > 0)) {
      this.trailIndex = 0;
    }
    if (this.trailIndex > -1 && this.trailIndex < this.trailX1.length) {
      // Four corner entries per heading, the first two at the rear wheels; drawnHeading is used while
      // a corner turn runs.
      byte corner = this.turnTimer > 0 ? (byte)(this.drawnHeading << 2) : (byte)(this.heading << 2);
      this.trailX1[this.trailIndex] = (short)(this.tileX + Game.cornerX[corner]);
      this.trailY1[this.trailIndex] = (short)(this.tileY + Game.cornerY[corner]);
      this.trailX2[this.trailIndex] = (short)(this.tileX + Game.cornerX[corner + 1]);
      this.trailY2[this.trailIndex] = (short)(this.tileY + Game.cornerY[corner + 1]);
      ++this.trailIndex;
      ++this.trailCount;
    } else if (this.trailCount < 100) {
      ++this.trailCount;
    } else {
      this.driftCount = 0;
      this.trailIndex = -1;
      this.trailCount = 0;
    }
  }

  /**
   * Within 25 tiles of the current waypoint, checkpoint advances by laneStep and wraps at both
   * ends of the path. After elapsedTime passes 150, the path type at the new checkpoint may switch
   * lanes: type 1 when Game.random(3) is 0, type 2 to a random lane.
   */
  public void updateLane() {
    this.waypointX = this.world.pathX[this.lane][this.checkpoint];
    this.waypointY = this.world.pathY[this.lane][this.checkpoint];
    if (this.distanceSquared(this.waypointX, this.waypointY, this.tileX, this.tileY) < 625) {
      this.checkpoint = (byte)(this.checkpoint + this.laneStep);
      if (this.checkpoint == this.world.trackPointCount) {
        this.checkpoint = 0;
      } else if (this.checkpoint < 0) {
        this.checkpoint = (byte)(this.world.trackPointCount - 1);
      }
      byte laneMode = this.world.pathTypes[this.lane][this.checkpoint];
      if (this.world.elapsedTime > 150L) {
        if (laneMode == 1) {
          if (Game.random(3) == 0) {
            this.lane = (byte)((this.lane + 1) % 2);
          }
        } else if (laneMode == 2) {
          this.lane = (byte)Game.random(2);
        }
      }
    }
  }

  public static int min(int a, int b) {
    return a < b ? a : b;
  }

  private static int max(int a, int b) {
    return a > b ? a : b;
  }
}
