package Elvetec.Car2003;

import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/**
 * Starts the game once for all tests in the headless emulator, as the phone starts it, and works
 * its screens and keys. The system class loader loads the MIDlet, so that the tests share its
 * classes.
 */
class Phone {

    interface Check {
        boolean holds();
    }

    /** What the start showed: the state just after a key on the opening, and the intro. */
    static byte stateAfterKey;
    static boolean introShown;

    static synchronized void start() throws Exception {
        if (MainClass.instance != null)
            return;
        RaceCanvas.frameMillis = 50;
        Headless.main(new String[] {"--appclassloader", "system", MainClass.class.getName()});
        waitFor(() -> MainClass.instance != null && current() instanceof RaceCanvas);
        RaceCanvas opening = canvas();
        final int timer;
        // Holding the canvas keeps its next frame from running.
        synchronized (opening) {
            timer = RaceCanvas.timer;
            opening.keyPressed(Canvas.KEY_NUM5);
        }
        waitFor(() -> RaceCanvas.timer != timer || RaceCanvas.gameState != 0);
        stateAfterKey = RaceCanvas.gameState;
        waitFor(() -> current() != opening || RaceCanvas.gameState == 1);
        introShown = current() == opening;
        waitFor(() -> current() instanceof List);
        RaceCanvas.frameMillis = 0;
    }

    static void waitFor(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(1);
        }
    }

    static Displayable current() {
        return Display.getDisplay(MainClass.instance).getCurrent();
    }

    static RaceCanvas canvas() {
        return (RaceCanvas) current();
    }

    /** Waits until the emulator's event thread has run all that was queued before. */
    static void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainClass.instance).callSerially(done::countDown);
        done.await();
    }

    /** Gives a command to the screen on show, and waits for the screen it shows. */
    static void command(int button) throws InterruptedException {
        MainClass.instance.commandAction(MainClass.instance.commands[button], current());
        sync();
    }

    static void menu(int item) throws InterruptedException {
        List list = (List) current();
        list.setSelectedIndex(item, true);
        command(4);
    }

    static void key(int keyCode) {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    /** Starts a championship from the main menu and waits for its first race. */
    static void championship(String... names) throws InterruptedException {
        menu(names.length - 1);
        Form form = (Form) current();
        for (int i = 0; i < names.length; i++)
            ((TextField) form.get(i)).setString(names[i]);
        command(1);
        waitFor(() -> RaceCanvas.gameState == 7);
    }

    /** Waits for the race to end and the next one to run, or the championship to end. */
    static void nextRace() throws InterruptedException {
        waitFor(() -> RaceCanvas.gameState != 7);
        waitFor(() -> RaceCanvas.gameState == 7 || !(current() instanceof RaceCanvas));
    }

    /** Pauses the race, lets the frame under way end, and runs change while nothing moves. */
    static void whilePaused(Runnable change) throws InterruptedException {
        key(-6);
        sync();
        change.run();
        key(-6);
    }
}
