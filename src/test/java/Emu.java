import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's headless host, stops its loop thread
// and steps the frames by hand, as GameCanvas.run does
public class Emu {

    static Image screen;

    static void start() throws Exception {
        // A MIDlet that has quit is started anew
        if(Blade.gameCanvas == null || MIDletBridge.getMIDletContext(Blade.gameCanvas.mainapp) == null) {
            Blade.gameState = 0;
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Blade" });
            for(int i=0;i<500 && Blade.gameState==0;i++) Thread.sleep(10);
            stopLoop();
            screen = Image.createImage(Blade.canvasWidth, Blade.canvasHeight);
        }
    }

    static void stopLoop() throws Exception {
        Thread t = Blade.gameCanvas.m_thread;
        Blade.gameCanvas.stop();
        if(t != null) t.join();
    }

    static void frame() {
        Blade.update();
        Blade.gameCanvas.paint(screen.getGraphics());
    }

    // The key is down for one frame and up for the next
    static void press(int code) {
        Blade.gameCanvas.keyPressed(code);
        frame();
        Blade.gameCanvas.keyReleased(code);
        frame();
    }

    static int key(int gameAction) {
        return Blade.gameCanvas.getKeyCode(gameAction);
    }

    // Images, sounds and the English texts loaded, the language menu showing
    static void loaded() throws Exception {
        start();
        if(Blade.images == null || Blade.images[3] == null) {
            Blade.initLoading();
            Blade.gameState = Blade.STATE_LOADING;
            for(int i=0;i<100 && Blade.gameState!=Blade.STATE_TITLE;i++) frame();
        }
        Blade.loadLanguage(0);
        Blade.gameState = Blade.STATE_TITLE;
    }
}
