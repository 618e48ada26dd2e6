import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game: one room under the HUD strip, seen from above, where the player
// fights waves of vampires with a sword
public class GameWorld {

    Blade mainapp;
    Graphics gfx;

    // 0 title, 1 menu select, 2 new game, 3 sword swing, 4 sword hit,
    // 5 vampire falls, 6 player hurt, 7 wave cleared, 8 player dies, 9 game over
    static String[] soundFiles = {
        "/title.mid","/select.mid","/newgame.mid","/swing.mid","/hit.mid",
        "/fall.mid","/hurt.mid","/wave.mid","/death.mid","/gameover.mid" };

    // Directions clockwise from up, in the order of GameCanvas.keyActions
    static final int[] DIR_X = { 0, 1, 1, 1, 0,-1,-1,-1 };
    static final int[] DIR_Y = {-1,-1, 0, 1, 1, 1, 0,-1 };

    // Vampire kinds (v1, v2, v3): pixels per frame, hit points, points scored
    static final int[] KIND_SPEED = { 2, 3, 1 };
    static final int[] KIND_HP    = { 1, 2, 4 };
    static final int[] KIND_SCORE = { 10, 20, 40 };

    static final int MAX_VAMPIRES = 16;
    static final int MAX_HEALTH   = 100;
    static final int HUD_HEIGHT   = 20;
    static final int SPEED        = 3;    // player pixels per frame, twice that running
    static final int REACH        = 26;   // sword reach from the player's centre
    static final int TOUCH        = 12;   // centres closer than this touch
    static final int DAMAGE       = 10;

    // Player (centre position, facing direction)
    int px, py, pDir, health, score, wave;
    int swingTimer, deathTimer;

    // Sword contact shown at the last hit
    int hitX, hitY, hitTimer;

    // Vampire slots: centre, kind, hit points left, facing, frames until it may
    // hurt again, frames its fall is shown
    int vampireCount;
    int[] vx, vy, vKind, vHp, vDir, vPause, vFall;

    Random rnd;

    GameWorld(Blade mapp) {
        mainapp = mapp;
    }

    void initialize() {
        vx     = new int[MAX_VAMPIRES];
        vy     = new int[MAX_VAMPIRES];
        vKind  = new int[MAX_VAMPIRES];
        vHp    = new int[MAX_VAMPIRES];
        vDir   = new int[MAX_VAMPIRES];
        vPause = new int[MAX_VAMPIRES];
        vFall  = new int[MAX_VAMPIRES];
        rnd = new Random();
    }

    // The images are about to be replaced: nothing of a game in progress stays
    void prepareLoading() {
        vampireCount = 0;
        swingTimer = deathTimer = hitTimer = 0;
    }

    void newGame() {
        px = Blade.canvasCenterX;
        py = (HUD_HEIGHT+Blade.canvasHeight)>>1;
        pDir = 4;
        health = MAX_HEALTH;
        score = 0;
        swingTimer = deathTimer = hitTimer = 0;
        // Cheat bit 3: start at wave 5
        wave = (Blade.comboDone&8)!=0 ? 5 : 1;
        spawnWave();

        Blade.gameCanvas.reset();
        Blade.soundPlayer.playSound(2);
        Blade.gameState = Blade.STATE_GAME;
    }

    // Two more vampires than the wave number, at random edges of the room;
    // the stronger kinds join from waves 2 and 3
    void spawnWave() {
        vampireCount = Math.min(wave+2, MAX_VAMPIRES);
        for(int i=0;i<vampireCount;i++) {
            // A random point along the top or bottom edge (ax) or a side edge (ay)
            int along = rnd.nextInt(1000);
            int ax = 8+along*(Blade.canvasWidth-16)/1000;
            int ay = HUD_HEIGHT+8+along*(Blade.canvasHeight-HUD_HEIGHT-16)/1000;
            switch(rnd.nextInt(4)) {
                case 0:  vx[i] = ax;  vy[i] = HUD_HEIGHT+8;  break;
                case 1:  vx[i] = ax;  vy[i] = Blade.canvasHeight-8;  break;
                case 2:  vx[i] = 8;  vy[i] = ay;  break;
                default: vx[i] = Blade.canvasWidth-8;  vy[i] = ay;
            }
            vKind[i]  = rnd.nextInt(Math.min(wave, 3));
            vHp[i]    = KIND_HP[vKind[i]];
            vDir[i]   = 4;
            vPause[i] = 0;
            vFall[i]  = 0;
        }
    }

    void updateGame() {
        int k = Blade.keysPressed;

        // Right soft key pauses, as hiding the canvas does
        if((k&0x400) != 0) {
            Blade.pauseGame();
            return;
        }

        if(deathTimer > 0) {
            if(--deathTimer == 0) gameOver();
            return;
        }

        if(swingTimer > 0) swingTimer--;
        if(hitTimer > 0) hitTimer--;

        // Arrows first, else the keypad direction
        int ks = Blade.currentKeyState;
        int dx = (ks&2)!=0 ? 1 : (ks&1)!=0 ? -1 : 0;
        int dy = (ks&8)!=0 ? 1 : (ks&4)!=0 ? -1 : 0;
        if(dx == 0 && dy == 0 && Blade.currentAction >= 0) {
            dx = DIR_X[Blade.currentAction];
            dy = DIR_Y[Blade.currentAction];
        }
        if(dx != 0 || dy != 0) {
            // A held double tap, or cheat bit 2, runs at twice the speed
            int sp = ((ks&0x1000000)!=0 || (Blade.comboDone&4)!=0) ? SPEED*2 : SPEED;
            px = Math.max(8, Math.min(Blade.canvasWidth-8, px+dx*sp));
            py = Math.max(HUD_HEIGHT+8, Math.min(Blade.canvasHeight-8, py+dy*sp));
            pDir = direction(dx, dy);
        }

        if(swingTimer == 0 && ((k&0x800)!=0 || Blade.digitPressed==5))
            swing();

        int left = 0;
        for(int i=0;i<vampireCount;i++) {
            if(vHp[i] <= 0) {
                if(vFall[i] > 0) {
                    vFall[i]--;
                    left++;
                }
                continue;
            }
            left++;

            // Walks toward the player until it touches
            int ex = px-vx[i], ey = py-vy[i];
            boolean touch = Math.abs(ex) < TOUCH && Math.abs(ey) < TOUCH;
            if(!touch) {
                int sp = KIND_SPEED[vKind[i]];
                int mx = Math.max(-sp, Math.min(sp, ex));
                int my = Math.max(-sp, Math.min(sp, ey));
                vx[i] += mx;
                vy[i] += my;
                vDir[i] = direction(mx, my);
            }

            if(vPause[i] > 0) vPause[i]--;
            else if(touch) {
                vPause[i] = 12;
                // Cheat bit 0: no damage
                if((Blade.comboDone&1) == 0) health -= DAMAGE;
                Blade.soundPlayer.playSound(6);
            }
        }

        if(health <= 0) {
            health = 0;
            deathTimer = 10;
            Blade.soundPlayer.playSound(8);
        }
        else if(left == 0) {
            wave++;
            spawnWave();
            // Cheat bit 4: health refills at each new wave
            if((Blade.comboDone&16) != 0) health = MAX_HEALTH;
            Blade.gameCanvas.showMessage(Blade.texts[TextScreen.TXT_WAVE]+" "+wave, "", 20);
            Blade.soundPlayer.playSound(7);
        }
    }

    static int direction(int dx, int dy) {
        dx = dx>0 ? 1 : dx<0 ? -1 : 0;
        dy = dy>0 ? 1 : dy<0 ? -1 : 0;
        int d = 0;
        while(DIR_X[d] != dx || DIR_Y[d] != dy) d++;
        return d;
    }

    // Every vampire within reach and not behind the player loses a hit point
    void swing() {
        int snd = 3;
        swingTimer = 3;
        for(int i=0;i<vampireCount;i++) {
            int ex = vx[i]-px, ey = vy[i]-py;
            if(vHp[i] <= 0 || ex*DIR_X[pDir]+ey*DIR_Y[pDir] < 0 || ex*ex+ey*ey > REACH*REACH)
                continue;

            // Cheat bit 1: every hit fells
            vHp[i] = (Blade.comboDone&2)!=0 ? 0 : vHp[i]-1;
            hitX = vx[i];
            hitY = vy[i];
            hitTimer = 2;
            snd = 4;
            if(vHp[i] <= 0) {
                vFall[i] = 4;
                score += KIND_SCORE[vKind[i]];
                snd = 5;
            }
        }
        Blade.soundPlayer.playSound(snd);
    }

    void gameOver() {
        if(score > Blade.saveData[1]) {
            Blade.saveData[1] = score;
            Blade.saveRecords();
        }
        Blade.textScreen.setMenu(4,0);
        Blade.gameState = Blade.STATE_TITLE;
        Blade.soundPlayer.playSound(9);
    }

    // Draws frame of a sheet of square frames, centred on cx,cy
    void drawFrame(Image img, int frame, int cx, int cy) {
        int s = img.getHeight();
        gfx.setClip(cx-(s>>1), cy-(s>>1), s, s);
        gfx.drawImage(img, cx-(s>>1)-frame*s, cy-(s>>1), Graphics.TOP|Graphics.LEFT);
    }

    void drawGame() {
        Graphics g = gfx;
        Image[] im = Blade.images;
        int w = Blade.canvasWidth, h = Blade.canvasHeight;

        g.setClip(0, 0, w, h);
        g.setColor(0x303030);
        g.fillRect(0, 0, w, h);

        for(int i=0;i<vampireCount;i++) {
            if(vHp[i] > 0) drawFrame(im[15+vKind[i]], vDir[i], vx[i], vy[i]);
            else if(vFall[i] > 0) drawFrame(im[26], 0, vx[i], vy[i]);
        }

        if(deathTimer > 0)
            drawFrame(im[24], 0, px, py);
        else {
            drawFrame(im[2], pDir, px, py);
            drawFrame(im[3], pDir, px, py);
            if(swingTimer > 0)
                drawFrame(im[19], pDir, px+DIR_X[pDir]*12, py+DIR_Y[pDir]*12);
        }
        if(hitTimer > 0) drawFrame(im[6], 0, hitX, hitY);

        // HUD: the strip, the health bar cut to the health left, score and wave
        g.setClip(0, 0, w, h);
        g.drawImage(im[12], 0, 0, Graphics.TOP|Graphics.LEFT);
        int y = (HUD_HEIGHT-im[0].getHeight())>>1;
        g.setClip(4, y, im[0].getWidth()*health/MAX_HEALTH, im[0].getHeight());
        g.drawImage(im[0], 4, y, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, w, h);
        g.setColor(0xFFFFFF);
        g.setFont(Blade.fontSmall);
        y = (HUD_HEIGHT-Blade.fontSmall.getHeight())>>1;
        g.drawString(Blade.texts[TextScreen.TXT_WAVE]+" "+wave, im[0].getWidth()+8, y, Graphics.LEFT|Graphics.TOP);
        g.drawString(Blade.texts[TextScreen.TXT_SCORE]+" "+score, w-2, y, Graphics.RIGHT|Graphics.TOP);
    }
}
