import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Main game canvas: input handling, game loop (one frame per 80 ms), key-state tracking, message overlay
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Volatile so that run sees stop setting it to null and leaves the loop after the current
     * frame.
     */
    volatile Thread m_thread = null;   // game loop thread
    boolean onscreen=false;

    Blade mainapp;

    // Current key state (bit-packed): bit0=left, bit1=right, bit2=up, bit3=down,
    // 0x200/0x400=soft keys, 0x800=fire, bit12..bit21 = number keys 0-9
    int keyState=0;
    int gameAction = -1;
    int keyDigit = -1;

    long fpsTimeRef=0;
    int fps, frames, totalFrames;  // measured fps, frames this second, total frames

    // Double-tap detection state
    long lastKeyTime;
    int  lastKeysPressed;
    boolean isDblTap=false;

    // Phone keypad digit -> game action mapping
    int[] keyActions = { -1,
                         7,
                         0,
                         1,
                         6,
                         -1,
                         2,
                         5,
                         4,
                         3 };

    String leftText=""; // left message line
    String rightText=""; // right message line
    int logTimer = 0;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    GameCanvas(Blade mapp) {
        mainapp = mapp;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        mainapp.render(g);


        // Draw message overlay (slides out over the last 4 frames)
        g.setColor(0xFFFFFF);
        g.setFont(font);

        // -1 or above 3 draws the message at full height; 1 to 3 lowers it by quarters, so a 12 px
        // font at 2 sits 6 px up; 0 hides it.
        if(logTimer==-1 || logTimer>3)
            g.drawString(leftText, 0, Blade.canvasHeight-2-font.getHeight(),
                Graphics.LEFT|Graphics.TOP);
        else if(logTimer!=0)
            g.drawString(leftText, 0, Blade.canvasHeight-2-((font.getHeight()*logTimer)>>2),
                Graphics.LEFT|Graphics.TOP);

        if(logTimer==-1 || logTimer>3)
            g.drawString(rightText, Blade.canvasWidth, Blade.canvasHeight-2-font.getHeight(),
                Graphics.RIGHT|Graphics.TOP);
        else if(logTimer!=0)
            g.drawString(rightText, Blade.canvasWidth, Blade.canvasHeight-2-((font.getHeight()*logTimer)>>2),
                Graphics.RIGHT|Graphics.TOP);

        // The timer counts down once per paint, so its unit is frames.
        if(logTimer>0) logTimer--;
    }

    // Display a temporary message overlay (-1=permanent)
    void showMessage(String left, String right, int timer) {
        leftText  = left;
        rightText = right;
        logTimer=timer;
    }

    // Called at the start of each frame to snapshot and diff the key state,
    // and detect double-tap gestures
    void tick() {
        Blade.currentKeyState=keyState;

        // keysPressed holds only keys that went down since the previous tick.
        Blade.keysPressed = keyState    &~(Blade.lastKeyState);
        Blade.lastKeyState = keyState;
        Blade.currentAction    = gameAction;

        // 0x3ff000 is bits 12 to 21, the digit keys.
        boolean num = (Blade.keysPressed & 0x3ff000) != 0;
        if(num)
            Blade.digitPressed=keyDigit;
        else
            Blade.digitPressed=-1;

        // Double-tap: same key pressed twice within 300ms.
        if(Blade.keysPressed!=0) {
            // The pressed set must match exactly and arrive within 300 ms; bit 24 (0x1000000)
            // marks the double tap.
            if(Blade.keysPressed == lastKeysPressed && (System.currentTimeMillis() - lastKeyTime) <300) {
                Blade.keysPressed|=0x1000000;
                isDblTap=true;
            }
            else lastKeysPressed=Blade.keysPressed;

            lastKeyTime=System.currentTimeMillis();
        }

        // Keep the double-tap flag while the same keys stay held
        if(isDblTap && (Blade.currentKeyState == lastKeysPressed)) {
            Blade.currentKeyState|=0x1000000;
        } else isDblTap = false;
    }

    void reset() {
        keyState = 0;
        gameAction = -1;
    }

    // Translate raw physical key events into key state bits
    protected void keyPressed(int code) {

        if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Digit 0 maps to bit 12 (4096) and digit 9 to bit 21.
            keyState |= 4096<<(code-Canvas.KEY_NUM0);
            gameAction = keyActions[code-Canvas.KEY_NUM0];
            keyDigit = code-Canvas.KEY_NUM0;

        }
        else {
            keyDigit = -1;
            switch(code) {
                case -7: keyState |= 0x400;    break;
                case -6: keyState |= 0x200;    break;

                default:
                    switch(getGameAction(code)) {
                        // Setting one direction clears its opposite, so up and down, or left and
                        // right, are never both set.
                        case Canvas.UP:    keyState &=~8;
                                           keyState |=4;    break;
                        case Canvas.LEFT:  keyState &=~2;
                                           keyState |=1;    break;
                        case Canvas.RIGHT: keyState &=~1;
                                           keyState |=2;    break;
                        case Canvas.DOWN:  keyState &=~4;
                                           keyState |=8;    break;
                        case Canvas.FIRE:  keyState |= 0x800;  break;
                    }
            }
        }
    }

    // Clears the bits set by keyPressed
    protected void keyReleased(int code) {

        if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            keyState &= ~(4096<<(code-Canvas.KEY_NUM0));
            // Releasing any digit clears the action and digit, even if another digit is still
            // held.
            gameAction = -1;
            keyDigit   = -1;
        }
        else {
            switch(code) {
                case -7: keyState &= ~0x400;    break;
                case -6: keyState &= ~0x200;    break;

                default:
                    switch(getGameAction(code)) {
                        case Canvas.UP:    keyState &=~4;      break;
                        case Canvas.LEFT:  keyState &=~1;      break;
                        case Canvas.RIGHT: keyState &=~2;      break;
                        case Canvas.DOWN:  keyState &=~8;      break;
                        case Canvas.FIRE:  keyState &= ~0x800;  break;
                    }
            }
        }
    }

    void shutdown() {
        stop();
        System.gc();
    }

    // Pause game when the canvas gets hidden
    protected void hideNotify() {
        mainapp.pauseGame();
    }

    synchronized void start() {
        m_thread = new Thread(this);
        m_thread.start();
        onscreen = true;
    }

    synchronized void stop() {
        // No interrupt is sent; the loop ends at its next thread check.
        m_thread = null;
        onscreen = false;
    }

    //Draws display and calculates framerate
    public void run() {
    Thread me =Thread.currentThread();
    try {
        while(me == m_thread)
        {
            long start = System.currentTimeMillis();

            //Call update code that is external to this function
            mainapp.update();

            //Alert the Display system that we need to redraw the screen.
            repaint();
            // Blocks until paint has run, so update and paint never overlap.
            serviceRepaints();

            long ts=System.currentTimeMillis();
            if((ts-fpsTimeRef)>=1000) {
                fpsTimeRef = ts;
                fps = frames;
                frames = 0;
            }
                else
                        frames++;
            totalFrames++;


            long delay = ts-start;

            // At most one frame per 80 ms (12.5 fps)
            if (delay < 80) {
                synchronized (this) {
                    wait(80 - delay);
                }
            }
            else
                Thread.yield();
        }
    } catch (InterruptedException ex) { }
    }
}
