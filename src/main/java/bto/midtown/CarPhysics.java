/*
 * Simulates one car's motion in fixed point. Input methods set one-shot flags. Each update turns
 * world velocity into forward and side speed, decays side speed by grip, and applies steering by
 * rotating the car about a point on its heading that moves with speed. It then steps forward speed
 * toward a clamped target, rotates back to world velocity and, while steering, blends that with
 * the previous velocity. Every input flag is cleared at the end of update, so input must be set
 * again before each call.
 */
package bto.midtown;

import bto.sh.DirectionTable;

public final class CarPhysics extends bto.midtown.Car
{
  private int acceleration;
  private int deceleration;
  private int damping;
  public int topSpeed;
  private int grip;
  private boolean throttling;
  private boolean braking;
  /**
   * Steering input: 1 for left, -1 for right, 0 for none; its sign scales the angle change.
   */
  private int pendingMode;
  public int forwardSpeed;
  public int sideSpeed;
  private int targetSpeed;
  /**
   * Counts consecutive updates with steering held; it drops to zero when steering stops and
   * decides how fast the turn grows.
   */
  private int steerTicks;
  private boolean drifting;

  public CarPhysics()
  {
    drifting = false;
    angle = 0;
    velocityX = 0;
    velocityY = 0;
    acceleration = 393216;
    deceleration = 655360;
    topSpeed = 8000000;
    damping = 75;
    grip = 200;
    throttling = false;
    braking = false;
    pendingMode = 0;
    targetSpeed = 0;
  }

  /**
   * Forward and side speed need no reset here, because update rebuilds both from velocity.
   */
  public final void reset()
  {
    nextCheckpoint = 0;
    progress = 0;
    velocityX = 0;
    velocityY = 0;
    targetSpeed = 0;
  }

  /**
   * Deceleration keeps its constructor value.
   */
  public final void configure(int topSpeed, int acceleration, int grip, int damping) {
    this.topSpeed = topSpeed;
    this.acceleration = acceleration;
    this.grip = grip;
    this.damping = damping;
  }

  public final void update(TileMap tileMap, int dt)
  {
    toLocalCoordinates();

    // Keeps (128 + grip/2)/256 of the side speed; with grip 200 that is 228/256, about 89 percent
    // per update.
    sideSpeed = (sideSpeed >> 8) * (128 + (grip >> 1));

    if (pendingMode != 0) {
      steerTicks += 1;
      int absSpeed = Math.abs(forwardSpeed);
      int sideForce;
      // Pivot offset along the heading: negative below 2000000, zero up to 4000000, positive
      // above.
      if (absSpeed < 2000000)
        sideForce = -carLength >> 17;
      else if (absSpeed < 4000000)
        sideForce = 0;
      else
        sideForce = carLength * 6 / 8 >> 16;

      // Moving to the pivot, rotating, then moving back by the offset at the new angle swings the
      // car around the pivot rather than its own position.
      int newX = x + (sideForce * DirectionTable.cosTable[(angleFixed >> 16)] << 8);
      int newY = y - (sideForce * DirectionTable.sinTable[(angleFixed >> 16)] << 8);

      int turnRate;
      if ((absSpeed > topSpeed / 2) || ((drifting) && (absSpeed > topSpeed / 4))) {
        // Above half top speed, or above a quarter once drifting, the rate rises after 3 and then
        // 5 held ticks, and drifting stays set until steering stops or speed falls.
        if (this.steerTicks <= 3)
          turnRate = 240298;
        else if (this.steerTicks <= 5)
          turnRate = 540672;
        else {
          drifting = true;
          turnRate = 720896;
        }
      } else if (absSpeed < topSpeed / 10) {
        drifting = false;
        // Below a tenth of top speed the rate grows with speed: with top speed 8000000 and speed
        // 400000, 400000*5/800000 = 2, giving 2<<16 = 131072.
        turnRate = Math.abs(forwardSpeed) * 5 / (topSpeed / 10) << 16;
      } else {
        drifting = false;
        turnRate = 240298;
      }

      int newAngle;
      // The first held tick always moves half a direction step (32768), whatever dt is.
      if (this.steerTicks == 1)
        newAngle = angleFixed + (pendingMode << 15);
      else {
        newAngle = angleFixed + pendingMode * (dt * turnRate >> 10);
      }

      // A full turn is 16 steps of 65536, so the angle wraps into 0..1048575 and its top bits stay
      // 0..15 as table indexes.
      if (newAngle >= 1048576)
        newAngle -= 1048576;
      else if (newAngle < 0) {
        newAngle += 1048576;
      }

      angleFixed = newAngle;

      x = (newX - (sideForce * DirectionTable.cosTable[(angleFixed >> 16)] << 8));
      y = (newY + (sideForce * DirectionTable.sinTable[(angleFixed >> 16)] << 8));
    } else {
      steerTicks = 0;
      drifting = false;
      // Without steering the angle snaps to the middle of its current direction.
      angleFixed = (angle << 16) + 32768;
    }

    angle = (angleFixed >> 16);

    if (throttling) {
      // From -10000 upward the throttle only raises the target; when reversing faster than that,
      // it moves the target back toward zero by the deceleration.
      if (targetSpeed >= -10000)
        targetSpeed = Math.max(forwardSpeed + acceleration, targetSpeed);
      else
        targetSpeed = Math.min(forwardSpeed + deceleration, 0);
    } else if (braking) {
      // Braking brings forward motion down to zero, then reverses at half the acceleration.
      if (targetSpeed > 0)
        targetSpeed = Math.max(forwardSpeed - deceleration, 0);
      else {
        targetSpeed = Math.min(forwardSpeed - acceleration / 2, targetSpeed);
      }

    }

    // Reverse is limited to half the top speed, and targets within 10000 of zero become zero.
    if (targetSpeed > topSpeed)
      targetSpeed = topSpeed;
    else if (targetSpeed < -topSpeed >> 1)
      targetSpeed = -topSpeed >> 1;
    else if (Math.abs(targetSpeed) < 10000) {
      targetSpeed = 0;
    }

    // Per update forwardSpeed moves toward the target by at most acceleration going up or
    // deceleration going down.
    if (forwardSpeed < targetSpeed)
      forwardSpeed = Math.min(forwardSpeed + acceleration, targetSpeed);
    else {
      forwardSpeed = Math.max(forwardSpeed - deceleration, targetSpeed);
    }

    if (Math.abs(sideSpeed) < 10000) {
      sideSpeed = 0;
    }

    int prevVelocityX = velocityX;
    int prevVelocityY = velocityY;

    toWorldCoordinates();

    int blend;
    // A lower blend keeps more of the old velocity; with damping 75 it is 165 below a quarter of
    // top speed, 135 below half and 75 above, so the car slides more at speed.
    if (Math.abs(forwardSpeed) < topSpeed / 4)
      blend = 256 + damping >> 1;
    else if (Math.abs(forwardSpeed) < topSpeed / 2) {
      blend = (256 + damping * 2) / 3;
    }
    else
    {
      blend = damping;
    }

    // while steering, mix the old velocity into the new one
    if (pendingMode != 0) {
      velocityX = ((255 - blend) * (prevVelocityX >> 8) + blend * (velocityX >> 8));

      velocityY = ((255 - blend) * (prevVelocityY >> 8) + blend * (velocityY >> 8));

      pendingMode = 0;
    }

    throttling = false;
    braking = false;
    pendingMode = 0;
  }

  public final void accelerate() {
    throttling = true;
    braking = false;
  }

  public final void brake() {
    throttling = false;
    braking = true;
  }

  public final void steerLeft() {
    pendingMode = 1;
  }

  public final void steerRight() {
    pendingMode = -1;
  }

  private final void toWorldCoordinates()
  {
    velocityX = ((forwardSpeed >> 8) * DirectionTable.cosTable[(angleFixed >> 16)] + (sideSpeed >> 8) * DirectionTable.sinTable[(angleFixed >> 16)]);

    velocityY = (-(forwardSpeed >> 8) * DirectionTable.sinTable[(angleFixed >> 16)] + (sideSpeed >> 8) * DirectionTable.cosTable[(angleFixed >> 16)]);
  }

  /**
   * Projects world velocity onto the heading for forwardSpeed and onto its perpendicular for
   * sideSpeed; toWorldCoordinates applies the inverse rotation with the same table entries.
   */
  private final void toLocalCoordinates()
  {
    forwardSpeed = ((velocityX >> 8) * DirectionTable.cosTable[(angleFixed >> 16)] - (velocityY >> 8) * DirectionTable.sinTable[(angleFixed >> 16)]);

    sideSpeed = ((velocityX >> 8) * DirectionTable.sinTable[(angleFixed >> 16)] + (velocityY >> 8) * DirectionTable.cosTable[(angleFixed >> 16)]);
  }
}
