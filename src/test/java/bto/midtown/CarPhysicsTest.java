/*
 * Checks the car physics alone, with no map and fixed 66 ms steps: speed clamping, braking into
 * reverse, coasting, and the sixteen steering headings.
 */
package bto.midtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarPhysicsTest {

    /**
     * Each test gets a fresh car from the first row of car settings, parked at pixel (100, 100) in
     * 16.16 fixed point and heading east at angle 0.
     */
    private static CarPhysics car() {
        CarPhysics car = new CarPhysics();
        car.configure(SaveData.carSettings[0][0], SaveData.carSettings[0][1], SaveData.carSettings[0][2], SaveData.carSettings[0][3]);
        car.place(100 << 16, 100 << 16, 0);
        return car;
    }

    @Test
    public void acceleratesToTopSpeedBrakesAndReversesAtHalfOfIt() {
        CarPhysics car = car();
        car.accelerate();
        // A null map isolates the physics from walls and props.
        car.update(null, 66);
        assertTrue(car.forwardSpeed > 0 && car.velocityX > 0);
        for (int i = 0; i < 100; i++) {
            car.accelerate();
            car.update(null, 66);
        }
        // After 101 accelerating frames the speed sits exactly on topSpeed, so the clamp never
        // overshoots.
        assertEquals(car.topSpeed, car.forwardSpeed);
        car.brake();
        car.update(null, 66);
        assertTrue(car.forwardSpeed < car.topSpeed);
        for (int i = 0; i < 100; i++) {
            car.brake();
            car.update(null, 66);
        }
        // Reverse is capped at half top speed by an arithmetic shift: a topSpeed of 7 gives -4,
        // not -3.
        assertEquals(-car.topSpeed >> 1, car.forwardSpeed);
        assertTrue(car.velocityX < 0);
        for (int i = 0; i < 100; i++) {
            car.update(null, 66);                  // no key: it stays at its speed
        }
        assertEquals(-car.topSpeed >> 1, car.forwardSpeed);
    }

    @Test
    public void steeringTurnsLeftUpAndRightDown() {
        CarPhysics car = car();
        for (int i = 0; i < 10; i++) {
            car.accelerate();
            car.update(null, 66);
        }
        car.steerLeft();
        car.accelerate();
        car.update(null, 66);
        // A single frame of steering moves the heading by one sixteenth of a turn.
        assertEquals(1, car.angle);
        for (int i = 0; i < 10; i++) {
            car.steerLeft();
            car.update(null, 66);
        }
        assertTrue(car.angle > 1 && car.angle <= 8);
        assertTrue(car.velocityY < 0);             // heading north of east: up the screen
        CarPhysics other = car();
        other.steerRight();
        other.update(null, 66);
        // Steering right from angle 0 wraps to 15 instead of going negative.
        assertEquals(15, other.angle);
    }
}
