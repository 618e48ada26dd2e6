/*
 * Tests of the menus and wrapped text: choosing a language, the saved sound choice, help
 * scrolling, the pause menu, exit and line breaking. Each test drives TextScreen through key
 * presses stepped by Emu, and reads records back with loadRecords to show that a choice was saved.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.junit.Test;

// The menus and wrapped text
public class TextScreenTest {

    TextScreen ts;
    int fire, down;

    @Before
    public void setUp() throws Exception {
        Emu.loaded();
        ts = Blade.textScreen;
        fire = Emu.key(Canvas.FIRE);
        down = Emu.key(Canvas.DOWN);
    }

    @Test
    public void choosingALanguageLoadsItsTextsAndShowsTheMainMenu() {
        ts.setMenu(0,0);
        Emu.press(down);
        Emu.press('5');
        assertEquals(1, ts.menuState);
        // Item 1 of the language menu loads the French texts.
        assertEquals("NOUVEAU JEU", Blade.texts[TextScreen.TXT_NEWGAME]);
        assertEquals(0, Blade.soundPlayer.lastPlayed);
        // English again for the tests that follow.
        Blade.loadLanguage(0);
    }

    @Test
    public void theSoundChoiceIsSavedAndReadBack() {
        Blade.saveData[0] = 0;
        // Item 1 of the main menu toggles sound; saveData[0] of 0 is on.
        ts.setMenu(1,1);
        Emu.press(fire);
        assertFalse(Blade.soundPlayer.enabled);
        Blade.saveData[0] = 0;
        Blade.loadRecords();
        assertEquals(1, Blade.saveData[0]);
        assertFalse(Blade.soundPlayer.enabled);

        Emu.press(fire);
        Blade.loadRecords();
        assertEquals(0, Blade.saveData[0]);
        assertTrue(Blade.soundPlayer.enabled);
    }

    @Test
    public void helpScrollsWithinItsLinesAndAboutGoesBack() {
        ts.setMenu(1,2);
        Emu.press(-6);
        assertEquals(2, ts.menuState);
        int h = Blade.canvasHeight;
        // A short canvas makes the help text run past one page.
        Blade.canvasHeight = 80;
        int lh = Blade.fontSmall.getHeight();
        // The most the help can scroll: its line count less the lines one page holds, measured at
        // 176-8 = 168 wide as drawHelp draws it.
        int max = ts.drawWrappedText(Blade.texts[TextScreen.TXT_HELPTEXT], Blade.fontSmall, 4, 8, 168, ts.pageHeight(), 0, lh, 0, true)
            - ts.pageHeight()/lh;
        Emu.press(Emu.key(Canvas.UP));
        assertEquals(0, ts.scrollLine);
        for(int i=0;i<40;i++) Emu.press(down);
        // Restored before the asserts, so a failure leaves the height as it was.
        Blade.canvasHeight = h;
        assertTrue(max > 0);
        assertEquals(max, ts.scrollLine);
        Emu.press(-7);
        assertEquals(1, ts.menuState);

        ts.setMenu(1,3);
        Emu.press(fire);
        assertEquals(3, ts.menuState);
        // Select does nothing on the about page.
        Emu.press(fire);
        assertEquals(3, ts.menuState);
        Emu.press(-7);
        assertEquals(1, ts.menuState);
    }

    @Test
    public void pauseContinuesTheSameGameAndMainMenuLeavesIt() {
        Blade.gameWorld.newGame();
        GameWorld w = Blade.gameWorld;
        w.px = 50;
        w.score = 30;
        Blade.pauseGame();
        assertEquals(7, ts.menuState);
        Emu.press(fire);
        assertEquals(Blade.STATE_GAME, Blade.gameState);
        assertEquals(30, w.score);

        Blade.pauseGame();
        // Two steps down reach item 2, the main menu.
        Emu.press(down);
        Emu.press(down);
        Emu.press(fire);
        assertEquals(Blade.STATE_TITLE, Blade.gameState);
        assertEquals(1, ts.menuState);
    }

    @Test
    public void wrappedTextBreaksAtBackslashesAndWidthWithinItsWindow() {
        javax.microedition.lcdui.Font f = Blade.fontSmall;
        assertEquals(2, ts.drawWrappedText("a\\b", f, 0, 0, 100, 999, 0, 10, 0, true));
        // "aa a" fits but the next "a" does not, so each line goes back to a space: "aa", "aa",
        // "aa".
        assertEquals(3, ts.drawWrappedText("aa aa aa", f, 0, 0, f.stringWidth("aa a"), 999, 0, 10, 0, true));
        // With no space the word breaks where it stops fitting: two lines of five.
        assertEquals(2, ts.drawWrappedText("aaaaaaaaaa", f, 0, 0, f.stringWidth("aaaaa"), 999, 0, 10, 1, true));

        // Only line 1 is drawn: line 0 is before firstLine, line 2 outside h
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(60, 40);
        ts.gfx = img.getGraphics();
        ts.gfx.setColor(0);
        ts.drawWrappedText("W\\W\\W", f, 0, 0, 60, 15, 1, 15, 0, false);
        int[] px = new int[60*40];
        img.getRGB(px, 0, 60, 0, 0, 60, 40);
        boolean top = false, below = false;
        for(int i=0;i<px.length;i++)
            if((px[i]&0xFFFFFF) != 0xFFFFFF) { if(i/60 < 15) top = true; else below = true; }
        assertTrue(top);
        assertFalse(below);
    }

    @Test
    public void exitEndsTheMidlet() {
        ts.setMenu(1,4);
        Emu.press(fire);
        // Once quit the MIDlet has no context, and the next setUp starts it anew.
        assertNull(MIDletBridge.getMIDletContext(Blade.gameCanvas.mainapp));
    }
}
