package bto.midtown;

import bto.sh.DirectionTable;

public final class CarPhysics extends bto.midtown.Car
{
  private int tiltSpeed;
  private int maxSpeed;
  private int damping;
  public int maxForce;
  private int grip;
  private boolean throttling;
  private boolean braking;
  private int pendingMode;
  public int lateralSpeed;
  public int yawRate;
  private int targetSpeed;
  private int steerTicks;
  private boolean drifting;

  public CarPhysics()
  {
    drifting = false;
    angle = 0;
    velocityX = 0;
    velocityY = 0;
    tiltSpeed = 393216;
    maxSpeed = 655360;
    maxForce = 8000000;
    damping = 75;
    grip = 200;
    throttling = false;
    braking = false;
    pendingMode = 0;
    targetSpeed = 0;
  }

  public final void reset()
  {
    nextCheckpoint = 0;
    progress = 0;
    velocityX = 0;
    velocityY = 0;
    targetSpeed = 0;
  }

  public final void configure(int maxForce, int tiltSpeed, int grip, int damping) {
    this.maxForce = maxForce;
    this.tiltSpeed = tiltSpeed;
    this.grip = grip;
    this.damping = damping;
  }

  public final void update(TileMap tileMap, int dt)
  {
    toLocalCoordinates();

    yawRate = (yawRate >> 8) * (128 + (grip >> 1));

    if (pendingMode != 0) {
      steerTicks += 1;
      int absLateral = Math.abs(lateralSpeed);
      int sideForce;
      if (absLateral < 2000000)
        sideForce = -carLength >> 17;
      else if (absLateral < 4000000)
        sideForce = 0;
      else
        sideForce = carLength * 6 / 8 >> 16;

      int newX = x + (sideForce * DirectionTable.cosTable[(angleFixed >> 16)] << 8);
      int newY = y - (sideForce * DirectionTable.sinTable[(angleFixed >> 16)] << 8);

      int turnRate;
      if ((absLateral > maxForce / 2) || ((drifting) && (absLateral > maxForce / 4))) {
        if (this.steerTicks <= 3)
          turnRate = 240298;
        else if (this.steerTicks <= 5)
          turnRate = 540672;
        else {
          drifting = true;
          turnRate = 720896;
        }
      } else if (absLateral < maxForce / 10) {
        drifting = false;
        turnRate = Math.abs(lateralSpeed) * 5 / (maxForce / 10) << 16;
      } else {
        drifting = false;
        turnRate = 240298;
      }

      int spare1 = 0;
      int spare2 = 0;
      int spare3 = 0;

      int newAngle;
      if (this.steerTicks == 1)
        newAngle = angleFixed + (pendingMode << 15);
      else {
        newAngle = angleFixed + pendingMode * (dt * turnRate >> 10);
      }

      if (newAngle >= 1048576)
        newAngle -= 1048576;
      else if (newAngle < 0) {
        newAngle += 1048576;
      }

      int spare4 = 0;
      angleFixed = newAngle;

      x = (newX - (sideForce * DirectionTable.cosTable[(angleFixed >> 16)] << 8));
      y = (newY + (sideForce * DirectionTable.sinTable[(angleFixed >> 16)] << 8));
    } else {
      steerTicks = 0;
      drifting = false;
      angleFixed = (angle << 16) + 32768;
    }

    angle = (angleFixed >> 16);

    if (throttling) {
      if (targetSpeed >= -10000)
        targetSpeed = Math.max(lateralSpeed + tiltSpeed, targetSpeed);
      else
        targetSpeed = Math.min(lateralSpeed + maxSpeed, 0);
    } else if (braking) {
      if (targetSpeed > 0)
        targetSpeed = Math.max(lateralSpeed - maxSpeed, 0);
      else {
        targetSpeed = Math.min(lateralSpeed - tiltSpeed / 2, targetSpeed);
      }

    }

    if (targetSpeed > maxForce)
      targetSpeed = maxForce;
    else if (targetSpeed < -maxForce >> 1)
      targetSpeed = -maxForce >> 1;
    else if (Math.abs(targetSpeed) < 10000) {
      targetSpeed = 0;
    }

    if (lateralSpeed < targetSpeed)
      lateralSpeed = Math.min(lateralSpeed + tiltSpeed, targetSpeed);
    else {
      lateralSpeed = Math.max(lateralSpeed - maxSpeed, targetSpeed);
    }

    if (Math.abs(yawRate) < 10000) {
      yawRate = 0;
    }

    int prevVelocityX = velocityX;
    int prevVelocityY = velocityY;

    toWorldCoordinates();

    int blend;
    if (Math.abs(lateralSpeed) < maxForce / 4)
      blend = 256 + damping >> 1;
    else if (Math.abs(lateralSpeed) < maxForce / 2) {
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
    velocityX = ((lateralSpeed >> 8) * DirectionTable.cosTable[(angleFixed >> 16)] + (yawRate >> 8) * DirectionTable.sinTable[(angleFixed >> 16)]);

    velocityY = (-(lateralSpeed >> 8) * DirectionTable.sinTable[(angleFixed >> 16)] + (yawRate >> 8) * DirectionTable.cosTable[(angleFixed >> 16)]);
  }

  private final void toLocalCoordinates()
  {
    lateralSpeed = ((velocityX >> 8) * DirectionTable.cosTable[(angleFixed >> 16)] - (velocityY >> 8) * DirectionTable.sinTable[(angleFixed >> 16)]);

    yawRate = ((velocityX >> 8) * DirectionTable.sinTable[(angleFixed >> 16)] + (velocityY >> 8) * DirectionTable.cosTable[(angleFixed >> 16)]);
  }
}
