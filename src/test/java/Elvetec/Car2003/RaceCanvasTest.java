package Elvetec.Car2003;

import static Elvetec.Car2003.Phone.*;
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

/**
 * Championships driven through the game's own loop in the emulator. With no key pressed the car
 * drives up the road to the finish, so both players of a stage drive it in the same time.
 */
public class RaceCanvasTest {

    @Before
    public void toMainMenuWithAnEmptyRecordTable() throws Exception {
        start();
        MainClass.instance.showScreen((byte) 6);
        sync();
        menu(3);
        command(2);
        command(0);
        RaceCanvas.rnd = new Random();
    }

    /** Every random draw of the computer drivers' times gives value. */
    private static Random always(int value) {
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    /** How many of the standings' first count entries have the whole seconds given. */
    private static int standingsAt(int count, int seconds) {
        int n = 0;
        for (int i = 0; i < count; i++)
            if (RaceCanvas.raceTimes[2 * i] == seconds)
                n++;
        return n;
    }

    @Test
    public void onePlayerDrivesFiveStagesIntoTheRecordTable() throws Exception {
        // The computer drivers' tenths go 0.2 s down, and keep their order.
        RaceCanvas.rnd = always(2);
        championship("Ann");
        nextRace();
        assertArrayEquals("the last borrows a second", new byte[] {55,3, 56,2, 57,1, 58,0, 58,9}, RaceCanvas.aiTimes);
        // Ann drove stage 1 in 54.5 s, ahead of them all.
        assertEquals("Ann", RaceCanvas.resultNames[0]);
        assertEquals(54, RaceCanvas.resultTimes[0]);
        assertEquals(5, RaceCanvas.resultTimes[1]);
        assertEquals(RaceCanvas.driverNames[0], RaceCanvas.resultNames[1]);
        // Then 0.3 s up.
        RaceCanvas.rnd = always(3);
        nextRace();
        assertArrayEquals("carries", new byte[] {59,2, 60,1, 61,0, 61,9, 62,8}, RaceCanvas.aiTimes);
        RaceCanvas.rnd = new Random();
        for (int stage = 3; stage <= 6; stage++)
            nextRace();
        assertEquals("New Record", current().getTitle());
        assertEquals(1, RaceCanvas.recordPlaces[0]);
        assertEquals("Ann", MainClass.recordNames[0]);
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("1 Ann "));
    }

    @Test
    public void twoPlayersDriveEachStageInTurnAndBothEnterTheRecordTable() throws Exception {
        MainClass.recordNames[0] = "Bob";
        MainClass.recordSeconds[0] = 100;
        MainClass.recordNames[1] = "Cid";
        MainClass.recordSeconds[1] = 200;
        championship("Ann", "Eve");
        assertEquals(0, RaceCanvas.currentPlayer);
        nextRace();
        assertEquals(1, RaceCanvas.currentPlayer);
        nextRace();
        assertEquals(0, RaceCanvas.currentPlayer);
        // Equal times: Ann keeps the better place, and both stand in the standings.
        assertEquals("Ann", RaceCanvas.resultNames[0]);
        assertEquals("Eve", RaceCanvas.resultNames[1]);
        assertEquals(RaceCanvas.resultTimes[1], RaceCanvas.resultTimes[3]);
        assertEquals(2, standingsAt(7, 54));
        for (int race = 3; race <= 10; race++)
            nextRace();
        // Eve's equal total goes in above Ann's, which drops out of the table.
        assertEquals("New Record", current().getTitle());
        assertArrayEquals(new byte[] {0, 3}, RaceCanvas.recordPlaces);
        assertArrayEquals(new String[] {"Bob", "Cid", "Eve"}, MainClass.recordNames);
    }

    /** Checks that the car stands still over the next frames, and gives where it stands. */
    private static int standsStill() throws InterruptedException {
        sync();
        int y = RaceCanvas.car.posY;
        sync();
        sync();
        assertEquals("paused", y, RaceCanvas.car.posY);
        return y;
    }

    @Test
    public void pauseMenuResumesOrStartsANewGame() throws Exception {
        championship("Ann");
        key(-6);
        int y = standsStill();
        key(-6);
        waitFor(() -> RaceCanvas.car.posY != y);
        // Leaving the screen pauses too.
        RaceCanvas race = canvas();
        Display display = Display.getDisplay(MainClass.instance);
        display.setCurrent(new Form("call"));
        sync();
        display.setCurrent(race);
        standsStill();
        key(-2);
        key(-6);
        sync();
        assertTrue("new game", current() instanceof List);
    }

    @Test
    public void timeOutFlagsThePlayerAndAChampionshipOfFlaggedPlayersEnds() throws Exception {
        championship("Ann", "Eve");
        whilePaused(() -> RaceCanvas.stageSeconds[0] = 69);
        waitFor(() -> RaceCanvas.messageIndex == 2);
        assertEquals(GameConstants.messages[2], RaceCanvas.statusMessage);
        nextRace();
        assertEquals("the counter stops at 70", 70, RaceCanvas.stageSeconds[0]);
        assertTrue(RaceCanvas.flagged[0]);
        nextRace();
        assertEquals("flagged Ann is skipped", 1, RaceCanvas.currentPlayer);
        assertEquals("70 s and 600 added", 1, standingsAt(7, 670));
        whilePaused(() -> RaceCanvas.stageSeconds[1] = 69);
        nextRace();
        assertTrue("no record: back to the main menu", current() instanceof List);
        assertArrayEquals(new byte[] {0, 0}, RaceCanvas.recordPlaces);
        assertNull(MainClass.recordNames[0]);
    }
}
