/*
 * Tests for starting the MIDlet, the intros, loading, keys, title-screen codes and the message
 * overlay. Each test steps the game by hand through Emu, calling Blade.update and a paint per
 * frame, and sets the static Blade state it needs before acting. Tests that change saved records
 * or cheat bits put them back at the end, because that state outlives each test.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Start, intros, loading, keys, title-screen codes and the message overlay
public class BladeTest {

    @Before
    public void setUp() throws Exception {
        // Starts the MIDlet only when none is running or the last one quit.
        Emu.start();
    }

    static void restart() throws Exception {
        Blade.gameState = 0;
        // Runs startApp again on the running MIDlet; stopping its loop afterwards leaves the
        // frames to the test.
        Blade.gameCanvas.mainapp.startApp();
        Emu.stopLoop();
    }

    @Test
    public void startReadsTheSavedSoundFlagAndBeginsTheFirstIntro() throws Exception {
        try {
            // Without the record store the start must fall back to its defaults; the exception
            // when there is none to delete is ignored.
            RecordStore.deleteRecordStore("btdata");
        } catch(Exception e) {}
        restart();
        assertTrue(Blade.soundPlayer.enabled);
        assertEquals(Blade.STATE_LOGO0, Blade.gameState);
        assertEquals(176, Blade.canvasWidth);
        assertEquals(Blade.canvasHeight/2, Blade.canvasCenterY);

        // Saves sound off, then clears the value in memory, so the restart can only get 1 back by
        // reading the record.
        Blade.saveData[0] = 1;
        Blade.saveRecords();
        Blade.saveData[0] = 0;
        restart();
        assertFalse(Blade.soundPlayer.enabled);
        assertEquals(1, Blade.saveData[0]);

        // Sound on is saved again so later tests and runs start with it.
        Blade.saveData[0] = 0;
        Blade.saveRecords();
    }

    @Test
    public void introsEndOnASkipKeyOrTheirTimeOut() {
        Blade.gameState = Blade.STATE_LOGO0;
        Blade.loadingImages[0] = null;
        Emu.frame();
        // In this test -6 ends the first intro as a skip key.
        Emu.press(-6);
        assertEquals(Blade.STATE_MARVEL, Blade.gameState);
        Emu.press(Emu.key(Canvas.FIRE));
        assertEquals(Blade.STATE_NEWLINE, Blade.gameState);

        Blade.gameState = Blade.STATE_LOGO0;
        Blade.loadingImages[0] = null;
        Emu.frame();
        // (2*176+1)*16 = 5648 with the 176-pixel canvas; taking it, plus 1, off the timer ends the
        // first intro by its time-out.
        Blade.loadTimer -= (2*Blade.canvasWidth+1)*16;
        Emu.frame();
        assertEquals(Blade.STATE_MARVEL, Blade.gameState);
        Emu.frame();
        // 4001 takes the timer past the time-out of the next intro.
        Blade.loadTimer -= 4001;
        Emu.frame();
        assertEquals(Blade.STATE_NEWLINE, Blade.gameState);
        Emu.frame();
        Blade.loadTimer -= 4001;
        Emu.frame();
        assertEquals(Blade.STATE_LOADING, Blade.gameState);
        // The first loading frame draws the splash
        assertEquals(2, Blade.loadingPhase);
    }

    @Test
    public void loadingFillsTheListedSlotsAndEndsInTheLanguageMenu() {
        Blade.initLoading();
        Blade.gameState = Blade.STATE_LOADING;
        // A fresh empty array, so every sound seen below was loaded in this run.
        Blade.soundPlayer.sounds = new Player[10];
        // Any menu other than 0, so ending in the language menu shows that loading sets it.
        Blade.textScreen.setMenu(3,0);
        for(int i=0;i<30 && Blade.gameState==Blade.STATE_LOADING;i++) {
            // The sounds come in once more than half the images are
            assertEquals(Blade.loadingProgress>128, Blade.soundPlayer.sounds[9]!=null);
            Emu.frame();
        }
        assertEquals(Blade.STATE_TITLE, Blade.gameState);
        assertEquals(0, Blade.textScreen.menuState);
        String listed = "," ;
        // Commas on both sides make indexOf match whole numbers only: in ",1,12," the search for
        // ",2," finds nothing.
        for(int i=0;i<Blade.imageOrder.length;i++) listed += Blade.imageOrder[i]+",";
        for(int i=0;i<Blade.imageFiles.length;i++)
            assertEquals(Blade.imageFiles[i], listed.indexOf(","+i+",")>=0, Blade.images[i]!=null);
        for(int i=0;i<10;i++) assertNotNull(Blade.soundPlayer.sounds[i]);
    }

    @Test
    public void keysSetBitsAndKeysPressedOnlyOnTheFrameTheyGoDown() {
        GameCanvas c = Blade.gameCanvas;
        Blade.gameState = 0;
        c.reset();
        // No earlier press, so the first key here is never a double tap.
        c.lastKeyTime = 0;

        c.keyPressed('7');
        Emu.frame();
        assertEquals(4096<<7, Blade.keysPressed);
        assertEquals(5, Blade.currentAction);
        assertEquals(7, Blade.digitPressed);
        Emu.frame();
        assertEquals(0, Blade.keysPressed);
        assertEquals(4096<<7, Blade.currentKeyState);
        assertEquals(-1, Blade.digitPressed);
        c.keyReleased('7');

        c.keyPressed(Emu.key(Canvas.UP));
        c.keyPressed(Emu.key(Canvas.DOWN));
        c.keyPressed(Emu.key(Canvas.RIGHT));
        c.keyPressed(Emu.key(Canvas.LEFT));
        Emu.frame();
        // Of each opposite pair the later press stays: down over up, left over right.
        assertEquals(1|8, Blade.currentKeyState);
        c.reset();
        Emu.frame();

        // A second press within 300 ms is a double tap, held while the key is
        int fire = Emu.key(Canvas.FIRE);
        Emu.press(fire);
        c.keyPressed(fire);
        Emu.frame();
        assertEquals(0x800|0x1000000, Blade.keysPressed);
        Emu.frame();
        assertEquals(0x800|0x1000000, Blade.currentKeyState);
        c.keyReleased(fire);
        Emu.frame();
        // Puts the last press 300 ms further back, outside the double-tap window.
        c.lastKeyTime -= 300;
        c.keyPressed(fire);
        Emu.frame();
        assertEquals(0x800, Blade.keysPressed);
        c.keyReleased(fire);
    }

    @Test
    public void titleDigitCodesSetTheirBitOutsideTheLanguageMenu() throws Exception {
        Emu.loaded();
        Blade.comboDone = 0;
        Blade.textScreen.setMenu(0,0);
        // In the language menu a code's digits change nothing.
        type(Blade.comboKeys[0]);
        assertEquals(0, Blade.comboDone);

        // On the help page the digits move nothing but its text
        Blade.textScreen.setMenu(2,0);
        for(int i=0;i<Blade.comboKeys.length;i++) {
            type(Blade.comboKeys[i]);
            // After code i all bits up to i are set: code 2 gives (2<<2)-1 = 7.
            assertEquals((2<<i)-1, Blade.comboDone);
        }
        // Cheats off again for the other tests.
        Blade.comboDone = 0;
    }

    // Each hex digit of the code is a key
    static void type(int code) {
        // A code of 0x1234 is typed as the keys '1', '2', '3' and '4'.
        String digits = Integer.toHexString(code);
        for(int d=0;d<digits.length();d++) Emu.press(digits.charAt(d));
    }

    @Test
    public void messageTimerCountsDownOncePerPaintAndMinusOneKeepsIt() {
        Blade.gameState = 0;
        Blade.gameCanvas.showMessage("A", "B", 2);
        Emu.frame();
        assertEquals(1, Blade.gameCanvas.logTimer);
        Emu.frame();
        // The second of these frames takes the timer to 0; the third leaves it at 0.
        Emu.frame();
        assertEquals(0, Blade.gameCanvas.logTimer);
        Blade.gameCanvas.showMessage("A", "B", -1);
        Emu.frame();
        assertEquals(-1, Blade.gameCanvas.logTimer);
    }
}
