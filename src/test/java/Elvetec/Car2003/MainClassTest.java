/*
 * Checks MainClass's menu screens from the main menu, where each test starts, using Phone's
 * helpers on the one game running in the emulator. menu(i) selects a main-menu item, and Select
 * opens menuScreens[i], so item 3 opens the high scores (screen 4) and item 4 opens the options
 * (screen 3). command(0) gives Back, which from any of these screens shows the main menu again.
 */
package Elvetec.Car2003;

import static Elvetec.Car2003.Phone.*;
import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class MainClassTest {

    @Before
    public void toMainMenu() throws Exception {
        start();
        MainClass.instance.showScreen((byte) 6);
        sync();
    }

    @Test
    public void startShowsOpeningThenIntroThenMainMenu() {
        assertEquals("a key skips the opening to the intro", 1, stateAfterKey);
        assertTrue(introShown);
        List menu = (List) current();
        assertEquals(GameConstants.mainMenuItems.length, menu.size());
        for (int i = 0; i < menu.size(); i++)
            assertEquals(GameConstants.mainMenuItems[i], menu.getString(i));
    }

    @Test
    public void mainMenuOpensEachScreenAndBackReturns() throws Exception {
        String[] titles = {"Player Name", "Players Names", "Instructions", "High Scores", "Options"};
        for (int i = 0; i < titles.length; i++) {
            menu(i);
            assertEquals(titles[i], current().getTitle());
            command(0);
            assertTrue(current() instanceof List);
        }
        menu(2);
        assertEquals(GameConstants.helpText, ((StringItem) ((Form) current()).get(0)).getText());
    }

    @Test
    public void optionsTurnTunesAndVibrationOff() throws Exception {
        int[] played = new int[1];
        // The press counter is never reset between passes, so the off pass must come first: it
        // must leave 0, and the on pass then makes it 1. Ending on true also leaves sound and
        // vibration on.
        for (boolean on : new boolean[] {false, true}) {
            menu(4);
            ChoiceGroup options = (ChoiceGroup) ((Form) current()).get(0);
            options.setSelectedIndex(0, on);
            options.setSelectedIndex(1, on);
            command(0);
            assertEquals(on, MainClass.soundEnabled);
            assertEquals(on, MainClass.vibrationEnabled);
            RaceCanvas.goSound = new Sound(new byte[0], 1) {
                public void play(int loop) {
                    played[0]++;
                }
            };
            championship("Ann");
            assertEquals("the start tune of a race", on ? 1 : 0, played[0]);
            MainClass.instance.showScreen((byte) 6);
            sync();
        }
    }

    @Test
    public void highScoresShowTheTableAndClearEmptiesIt() throws Exception {
        MainClass.recordNames[0] = "Ann";
        MainClass.recordSeconds[0] = 275;
        MainClass.recordTenths[0] = 3;
        menu(3);
        Form table = (Form) current();
        // 275 s is 4 minutes and 35 seconds, with 3 tenths after it; seconds of 10 or more get no
        // leading 0.
        assertEquals("1 Ann 4'35''3\n", ((StringItem) table.get(0)).getText());
        assertEquals("2  --- ###\n", ((StringItem) table.get(1)).getText());
        // Clear empties all three rows and shows the table again.
        command(2);
        assertNull(MainClass.recordNames[0]);
        assertEquals("1  --- ###\n", ((StringItem) ((Form) current()).get(0)).getText());
    }
}
