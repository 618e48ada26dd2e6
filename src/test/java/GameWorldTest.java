/*
 * Tests of play: moving, the sword, vampires, waves, death, pause and the cheat codes. Each test
 * starts a new game from the main menu, then sets player and vampire fields directly so their
 * positions, hit points and health give known results after stepped frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// Play: moving, the sword, vampires, waves, death, pause and the cheat codes
public class GameWorldTest {

    GameWorld w;
    GameCanvas c;
    int fire;

    // A new game through the main menu, its vampires replaced by one at x,y
    @Before
    public void setUp() throws Exception {
        Emu.loaded();
        Blade.comboDone = 0;
        w = Blade.gameWorld;
        c = Blade.gameCanvas;
        c.reset();
        // Fire on main-menu item 0 starts the game.
        fire = Emu.key(Canvas.FIRE);
        Blade.textScreen.setMenu(1,0);
        Emu.press(fire);
        assertEquals(Blade.STATE_GAME, Blade.gameState);
        // So the test's first key is not taken as a double tap with the fire pressed above.
        c.lastKeyTime = 0;
    }

    /**
     * Appends one live vampire in the next slot; its facing is left as it was.
     */
    void vampire(int kind, int x, int y) {
        int i = w.vampireCount++;
        w.vKind[i] = kind;
        w.vHp[i] = GameWorld.KIND_HP[kind];
        w.vx[i] = x;
        w.vy[i] = y;
        w.vPause[i] = 0;
        w.vFall[i] = 0;
    }

    @Test
    public void movesByArrowsAndDigitsAndRunsOnADoubleTap() {
        w.vampireCount = 0;
        // A slow vampire far off keeps the wave from counting as cleared.
        vampire(2, 8, 200);
        int x = w.px, y = w.py;
        c.keyPressed(Emu.key(Canvas.RIGHT));
        Emu.frame();
        Emu.frame();
        // Two frames held at 3 pixels each.
        assertEquals(x+6, w.px);
        assertEquals(2, w.pDir);
        c.keyReleased(Emu.key(Canvas.RIGHT));

        // Keypad 3 is direction 1, up and right.
        c.keyPressed('3');
        Emu.frame();
        c.keyReleased('3');
        assertEquals(x+9, w.px);
        assertEquals(y-3, w.py);
        assertEquals(1, w.pDir);

        Emu.press('4');
        c.keyPressed('4');
        Emu.frame();
        // The tap moves 3 on its first frame, and the held second press runs 6.
        assertEquals(x+9-3-6, w.px);
        c.keyReleased('4');

        w.px = 9;
        Emu.press(Emu.key(Canvas.LEFT));
        // 9-3 = 6 is held at the left limit of 8.
        assertEquals(8, w.px);
    }

    @Test
    public void aSwordHitInFrontFellsAVampireAndScores() {
        w.vampireCount = 0;
        // The player faces down (direction 4) from the start: this vampire is 16 in front, within
        // the reach of 26, and its one hit point goes.
        vampire(0, w.px, w.py+16);
        // 20 above is behind a player facing down, so the swing misses it.
        vampire(2, w.px, w.py-20);
        Emu.press(fire);
        assertEquals(0, w.vHp[0]);
        assertEquals(10, w.score);
        assertEquals(5, Blade.soundPlayer.lastPlayed);
        assertEquals(4, w.vHp[1]);
    }

    @Test
    public void aTouchCostsHealthOncePerPause() {
        w.vampireCount = 0;
        vampire(2, w.px, w.py);
        Emu.frame();
        // The first touching frame costs 10 and starts a 12-frame pause.
        assertEquals(90, w.health);
        for(int i=0;i<12;i++) Emu.frame();
        // These 12 frames only count the pause down to 0.
        assertEquals(90, w.health);
        Emu.frame();
        assertEquals(80, w.health);
    }

    @Test
    public void aClearedWaveStartsTheNextWithAMessage() {
        // One slot, dead with no fall showing, leaves no vampire, so the next frame starts wave 2
        // with 2+2 = 4.
        w.vHp[0] = 0;
        w.vampireCount = 1;
        Emu.frame();
        assertEquals(2, w.wave);
        assertEquals(4, w.vampireCount);
        assertEquals("WAVE 2", c.leftText);
        assertTrue(c.logTimer > 0);
    }

    @Test
    public void deathShowsTheGameOverMenuAndSavesTheBestScore() {
        Blade.saveData[1] = 0;
        w.score = 70;
        w.health = 10;
        w.vampireCount = 0;
        // The one touch takes health from 10 to 0 and starts the 10-frame death timer; the 11th
        // frame ends the game.
        vampire(2, w.px, w.py);
        for(int i=0;i<11;i++) Emu.frame();
        assertEquals(Blade.STATE_TITLE, Blade.gameState);
        assertEquals(4, Blade.textScreen.menuState);
        // Cleared in memory, so 70 can only come back from the saved record.
        Blade.saveData[1] = 0;
        Blade.loadRecords();
        assertEquals(70, Blade.saveData[1]);
    }

    @Test
    public void theRightSoftKeyPauses() {
        Emu.press(-7);
        assertEquals(Blade.STATE_TITLE, Blade.gameState);
        assertEquals(7, Blade.textScreen.menuState);
    }

    @Test
    public void cheatBitsTakeEffect() {
        w.vampireCount = 0;
        vampire(2, w.px, w.py+16);
        // Bit 1 fells even a 4-hit-point vampire with one hit.
        Blade.comboDone = 2;
        Emu.press(fire);
        assertEquals(0, w.vHp[0]);

        // Bit 2 runs at 6 without a double tap.
        Blade.comboDone = 4;
        int x = w.px;
        c.keyPressed(Emu.key(Canvas.LEFT));
        Emu.frame();
        assertEquals(x-6, w.px);
        c.reset();

        Blade.comboDone = 1;
        vampire(2, w.px, w.py);
        w.health = 50;
        Emu.frame();
        assertEquals(50, w.health);

        Blade.comboDone = 16;
        // With the last vampire dead the wave is cleared and bit 4 refills health from 50.
        w.vHp[1] = 0;
        Emu.frame();
        Emu.frame();
        assertEquals(100, w.health);

        // Bit 3 makes a new game begin at wave 5.
        Blade.comboDone = 8;
        Blade.textScreen.setMenu(1,0);
        Blade.gameState = Blade.STATE_TITLE;
        Emu.press(fire);
        assertEquals(5, w.wave);
        Blade.comboDone = 0;
    }
}
