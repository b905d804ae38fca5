package Elvetec.Car2003;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of driving on stage 1's map, with the race loop stopped behind the main menu: its
 * road runs up columns 1 to 3, with grass in columns 4 and 5, a narrow section in column 2 from
 * row 140 to 143 and a jump across the road in row 115.
 */
public class CarTest {

    private Car car;

    @Before
    public void onStageOne() throws Exception {
        Phone.start();
        MainClass.instance.showScreen((byte) 6);
        Phone.sync();
        MainClass.instance.loadStage((byte) 0);
        car = RaceCanvas.car;
        car.damagedSteering = car.damagedBrakes = car.damagedEngine = false;
        car.crashCounter = car.skidCounter = 0;
        car.controlLocked = false;
        Car.energyLevel = 15;
        RaceCanvas.lastKey = 0;
    }

    private void drive(int x, int y, int frames) {
        car.setPosition(x, y);
        car.speed = 12288;
        for (int i = 0; i < frames; i++)
            car.update();
    }

    @Test
    public void hittingAWallCrashesAndDamages() {
        drive(60, 3490, 20);
        assertFalse("the narrow section lets the car through", car.controlLocked);
        // Column 3 runs into the wall beside the narrow section, which ends at y 3456.
        drive(84, 3490, 6);
        RaceCanvas.lastKey = Canvas.KEY_NUM6;
        car.update();
        assertEquals(0, car.speed);
        assertTrue(car.controlLocked);
        assertEquals("the key is dropped", 0, RaceCanvas.lastKey);
        assertEquals(13, Car.energyLevel);
        int y = car.posY;
        for (int i = 0; i < 10; i++)
            car.update();
        assertFalse(car.controlLocked);
        assertEquals("a crashed car stands", y, car.posY);
        drive(84, 3490, 7);
        assertTrue("a second crash damages the brakes", car.damagedBrakes);
        assertFalse(car.damagedSteering);
    }

    @Test
    public void offTheRoadTheCarSlowsToHalfItsTopSpeed() {
        drive(108, 3800, 10);
        assertEquals(6144, car.speed);
        car.posX = 60 << 16;
        for (int i = 0; i < 16; i++)
            car.update();
        assertEquals(12288, car.speed);
    }

    @Test
    public void aJumpCarriesTheCarWithoutSteering() {
        // The ramp is the lowest tile row of row 115, from y 2778 to 2783.
        drive(60, 2790, 4);
        RaceCanvas.lastKey = Canvas.KEY_NUM4;
        for (int i = 0; i < 10; i++)
            car.update();
        assertEquals("no steering in the air", 0, car.direction);
        for (int i = 0; i < 4; i++)
            car.update();
        assertEquals(15, car.direction);
    }
}
