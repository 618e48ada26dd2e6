/*
 * Runs the whole application from static state. startApp builds the canvas, text screen, world and
 * sound player once, loads saved settings and then starts the canvas thread. That thread calls
 * update() and then render() each frame, and both dispatch on gameState. gameState moves from the
 * first intro through two more intro screens to loading, then to the title menu and the game;
 * pauseGame moves from the game back to the title menu. Each intro screen loads its images on its
 * first frame and releases them when it leaves. Loading fetches one image per frame and loads the
 * sounds part way through, and saveData is kept in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Main MIDlet class: lifecycle, save data storage, loading screens
public class Blade extends MIDlet {

    // Game states: 1=publisher intro, 2=Marvel intro, 3=NewLine intro,
    //              4=Loading, 5=Title/menu, 6=InGame
    static int gameState      = 0;
    static boolean hasLoaded  = false;

    static GameCanvas gameCanvas;
    static TextScreen textScreen;
    static GameWorld  gameWorld;
    static SoundPlayer soundPlayer;

    static String versionStr;
    /**
     * Set once in startApp from the full-screen canvas size; the centre values use integer
     * halving, so a width of 241 gives a centre of 120.
     */
    static int canvasWidth, canvasHeight, canvasCenterX, canvasCenterY;

    // Key state cached for the current frame
    static int  currentKeyState, currentAction, keysPressed;
    /**
     * lastKeyState is the previous frame's snapshot, which tick uses to derive keysPressed;
     * digitPressed is the digit newly pressed this frame, or -1.
     */
    static int  lastKeyState, digitPressed;

    // Persistent data; [0] nonzero disables sound
    static int[] saveData = new int[2];

    // Resource loading: number of images to load, start time of the current intro screen
    static int imageCount;
    static long loadTimer;
    /**
     * Left x of the sliding strip on the first intro screen, recomputed each frame as canvasWidth
     * minus the elapsed milliseconds divided by 16.
     */
    static int logoOffset;

    // Intro screen images
    static Image[] loadingImages = new Image[2];
    // Loading screen: phase 1=show splash, 2=load images, 3=load remaining images after sounds
    static int loadingPhase  = 0;
    /**
     * Progress out of 256 returned by loadNextImage; drawLoading scales it to the bar width with a
     * shift of 8.
     */
    static int loadingProgress = 0;

    /**
     * Splash shown on the first loading frame only, then set to null to free its memory.
     */
    static Image titleImage = null;
    /**
     * Position in imageOrder of the next image to load.
     */
    static int loadingIndex;

    // Title-screen digit sequence detection
    static int comboFind = 0, comboDone = 0;

    static Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static String copyrightText  = "\u00A92004 Sample Studio Ltd.";
    static String websiteText    = "sample-studio.example/blade";

    // Digit sequences entered on the title screen; a match sets a bit in comboDone
    static int[] comboKeys = { 2306692,
                               8807731,
                               2245235,
                               2508839,
                               4682871 };

    /**
     * loadTexts fills this with exactly 73 strings, read in order.
     */
    static public String[] texts = new String[73];

    /**
     * The five language arrays are parallel: index i in each one belongs to the same language, and
     * loadLanguage uses that index to pick the file.
     */
    static String[]      languageNames = {
        "ENGLISH","FRAN\u00C7AIS","DEUTSCH","ITALIANO","ESPA\u00d1OL"};
    static String[]      playLabels    = {
        "SELECT","S\u00c9LECT.","AUSW.","SELEZ.","SELEC."};
    static String[]      exitLabels    = {
        "EXIT",  "QUITT.",      "VERL.","USCIRE","SALIR"};
    static String[]      languageFiles = {
        "en_utf.txt","fr_utf.txt","de_utf.txt","it_utf.txt","es_utf.txt"};

    // All images; one is loaded per frame during the loading phase
    static Image[] images;
    /**
     * Indexed by the numbers in imageOrder; loadNextImage does not load files whose index is
     * absent from imageOrder, so their slots stay null.
     */
    static final String[] imageFiles = {
        "/health.png","/numbers.png","/legs.png","/pbody.png","/pdeath.png",
        "/bladelogo.png","/contact.png","/updown.png","/chairs.png",
        "/miscitems.png","/tables_h.png","/tables_v.png","/hud.png",
        "/pol1_body.png","/pol2_body.png","/v1_body.png","/v2_body.png",
        "/v3_body.png","/sblade.png","/sword.png","/drake_body.png",
        "/danica_body.png","/weapon.png","/doorlock.png","/bdeath.png",
        "/stake.png","/defeated.png","/muzzle.png","/curly1.png","/curly2.png" };

    // Load order (indices into imageFiles)
    static int[] imageOrder = { 3,2,14,15,16,17,24,10,11,6,
                                21,20,22,19,25,18,26,12,
                                23,1,0,7,27 };

    // Game state constants
    static final int STATE_LOGO0    = 1;   // Publisher intro
    static final int STATE_MARVEL   = 2;   // Marvel intro
    static final int STATE_NEWLINE  = 3;   // New Line Pictures intro
    static final int STATE_LOADING  = 4;   // Resource loading
    static final int STATE_TITLE    = 5;   // Title / menu
    static final int STATE_GAME     = 6;   // In-game

    // Initialises everything on the first start, then shows the canvas
    protected void startApp() throws MIDletStateChangeException {

        // gameState is 0 only before the first start, so a resume after pauseApp skips setup and
        // only makes the canvas current again.
        if(gameState == 0) {
            gameCanvas = new GameCanvas(this);

            canvasWidth   = gameCanvas.getWidth();
            canvasHeight  = gameCanvas.getHeight();
            canvasCenterX = canvasWidth  / 2;
            canvasCenterY = canvasHeight / 2;
            // The version comes from the application descriptor and is drawn on the splash during
            // loading.
            versionStr    = "v" + getAppProperty("MIDlet-Version");


            textScreen  = new TextScreen(this);
            gameWorld = new GameWorld(this);

            // The sound player must exist before loadRecords, which sets its enabled flag from the
            // saved data.
            soundPlayer = new SoundPlayer();
            gameWorld.initialize();
            loadRecords();

            gameState = STATE_LOGO0;
            // The thread starts last, so its first update sees every object already created.
            gameCanvas.start();
        }

        Display.getDisplay(this).setCurrent(gameCanvas );
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the loop by clearing the canvas's thread reference; the thread leaves its loop
        // after the current frame.
        gameCanvas.shutdown();
    }

    void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    protected void pauseApp() {
        // Hiding the canvas also calls pauseGame, so both paths lead to the same pause handling.
        pauseGame();
    }

    // Main update dispatcher: called each frame before render()
    static void update() {
        // tick must run first, so that keysPressed and digitPressed describe this frame before any
        // state reads them.
        gameCanvas.tick();

        switch(gameState) {
            case STATE_LOGO0:   updateLogo();    break;
            case STATE_MARVEL:  updateMarvel();  break;
            case STATE_NEWLINE: updateNewLine(); break;
            case STATE_LOADING: updateLoading(); break;
            case STATE_TITLE:  {
                // Build combo key sequence from individual key presses
                if(textScreen.menuState!=0 && digitPressed!=-1) {
                    // Each new digit is shifted into the low nibble, so the last six digits fit in
                    // 24 bits; pressing 1 then 2 from zero gives 0x12. A match sets bit i of
                    // comboDone, and this code never clears those bits.
                    comboFind =((comboFind<<4)+digitPressed)&0x00FFFFFF;
                    for(int i=0;i<comboKeys.length;i++)
                        if(comboFind == comboKeys[i]) comboDone |=1<<i;
                }
                textScreen.updateMenu();
                break;
            }
            case STATE_GAME:
                gameWorld.updateGame();
                break;
        }
    }

    // Main render dispatcher: redraws the current frame via GameCanvas
    static void render(Graphics g) {
        // Both screens draw through the Graphics object of the current paint call, so it is handed
        // over each frame before the dispatch.
        gameWorld.gfx = g;
        textScreen.gfx = g;

        switch(gameState) {
            case STATE_LOGO0:   drawLogo(g);    break;
            case STATE_MARVEL:  drawMarvel(g);  break;
            case STATE_NEWLINE: drawNewLine(g); break;
            case STATE_LOADING: drawLoading(g); break;
            case STATE_TITLE:  textScreen.drawMenu();  break;
            case STATE_GAME:   gameWorld.drawGame();  break;
        }
    }

    static void pauseGame() {
        // Only the in-game state is paused: the text screen is set to menu 7, the state returns to
        // the title and all sounds are stopped.
        if(gameState == STATE_GAME) {
            textScreen.setMenu(7,0);
            gameState = STATE_TITLE;

            soundPlayer.stopAll();
        }
    }

    // Publisher intro: the logo strip slides in from the right
    // until it leaves the screen or a skip key is pressed
    static void updateLogo() {
        // A null first image marks the first frame of this screen, when the images are loaded and
        // the timer starts.
        if(loadingImages[0]==null) {
            try {
                loadingImages[0] = Image.createImage("/mforma0.png");
                loadingImages[1] = Image.createImage("/mforma1.png");
            } catch (Exception e) {}

            logoOffset   = canvasWidth;
            loadTimer   = System.currentTimeMillis();
        }

        // The strip moves one pixel left every 16 ms; on a 176-pixel-wide canvas, after 800 ms the
        // offset is 176-50=126.
        logoOffset = canvasWidth-(int)((System.currentTimeMillis() - loadTimer) >> 4);

        // Ends once the strip is a full canvas width past the left edge, or on a press of a soft
        // key, fire or the 5 key, which are the bits in 0x20e00.
        if(logoOffset  < -canvasWidth || (keysPressed&0x20e00) != 0) {
            // Releasing both images frees memory and lets the next screen's loader see null on its
            // first frame.
            loadingImages[0] = null;
            loadingImages[1] = null;

            gameState = STATE_MARVEL;
        }
    }

    static void drawLogo(Graphics g) {
        if(loadingImages[0]==null) return;

        // hd is how far the second image extends below the 35-pixel band; that lower part shows
        // only after the strip passes imageLeft.
        int hd = loadingImages[1].getHeight()-35;
        int yp = canvasCenterY -17;
        // imageLeft is the left edge of the centred image, and clipRight is its right edge minus 10.
        int imageLeft=canvasCenterX -(loadingImages[1].getWidth()>>1);
        int clipRight=(imageLeft+loadingImages[1].getWidth())-10;

        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(loadingImages[0], canvasCenterX, canvasCenterY,
            Graphics.HCENTER|Graphics.VCENTER);

        // All drawing of the second image is first limited to the 35-pixel band at yp.
        g.setClip(0, yp, canvasWidth, 35);
        // While the strip is still at or right of the image's left edge, the part from
        // logoOffset+38 to clipRight is drawn, then the 40 px strip is drawn at the offset.
        if(logoOffset >= imageLeft) {
            // Part to the right of the sliding strip
            g.clipRect(logoOffset +38, yp, (clipRight)-(logoOffset +38), 35);
            g.drawImage(loadingImages[1], canvasCenterX, yp, Graphics.HCENTER|Graphics.TOP);

            // Sliding 40px strip
            g.setClip(0, yp, canvasWidth, 35);
            // setClip resets the clip before it is narrowed, because clipRect only intersects with
            // the current clip.
            g.clipRect(logoOffset , yp, 40, 35);
            g.drawImage(loadingImages[1], logoOffset, yp, Graphics.LEFT|Graphics.TOP);
        }
        else {
            // Once the strip is left of imageLeft, the band is drawn whole. Below it, a region
            // grows evenly about the centre by twice the overshoot and is edged by two white
            // 1-pixel lines; an overshoot of 5 gives a clip 12 pixels wide, with the lines at
            // centre-6 and centre+5.
            g.drawImage(loadingImages[1], canvasCenterX, yp,
                Graphics.HCENTER|Graphics.TOP);
            if(hd != 0) {
                g.setColor(0xFFFFFF);
                g.setClip(canvasCenterX -(imageLeft -logoOffset )-1,
                    yp+35,
                    ((imageLeft -logoOffset )<<1)+2,
                    hd);

                g.fillRect(canvasCenterX -(imageLeft -logoOffset )-1, yp+35, 1, hd);
                g.fillRect(canvasCenterX +(imageLeft -logoOffset ), yp+35, 1, hd);

                g.drawImage(loadingImages[1], canvasCenterX, yp,
                    Graphics.HCENTER|Graphics.TOP);
            }
        }
    }

    static void updateMarvel() {
        if(loadingImages[0]==null) {
            try {
                loadingImages[0] = Image.createImage("/marvel.png");
            } catch (Exception e) {}
            loadTimer    = System.currentTimeMillis();
        }

        logoOffset = canvasWidth-(int)((System.currentTimeMillis() - loadTimer) >> 4);
        // Leaves after 4 seconds or on the same skip keys as the first intro.
        if((System.currentTimeMillis() - loadTimer) > 4000 || (keysPressed &0x20e00)!=0){
            loadingImages[0]=null;
            gameState = STATE_NEWLINE;
        }
    }

    static void drawMarvel(Graphics g) {
        if(loadingImages[0] == null) return;

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        g.drawImage(loadingImages[0], canvasCenterX, 0, Graphics.HCENTER|Graphics.TOP );
        g.setColor(0xFFFFFF);
        // The text starts 5 pixels below the logo image, in the small font.
        textScreen.drawWrappedText("Marvel, Blade\\TM & \u00A9 2004 Marvel Characters, Inc.\\All rights reserved.\\www.marvel.com.\\Licensed by Marvel Characters, Inc.",
            fontSmall,  0, loadingImages[0].getHeight()+5, canvasWidth, 999,
            0, fontSmall.getHeight(), 1, false);
    }

    static void updateNewLine() {
        if(loadingImages[0]==null) {
            try {
                loadingImages[0] = Image.createImage("/newline.png");
            } catch (Exception e) {}
            loadTimer    = System.currentTimeMillis();
        }

        logoOffset = canvasWidth-(int)((System.currentTimeMillis() - loadTimer) >> 4);
        // initLoading must run before the state changes, so the first loading frame finds phase 1
        // and a fresh image array.
        if((System.currentTimeMillis() - loadTimer) > 4000 || (keysPressed &0x20e00)!=0){
            loadingImages[0]=null;
            initLoading();
            gameState = STATE_LOADING;
        }
    }

    static void drawNewLine(Graphics g) {
        if(loadingImages[0] == null) return;

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(loadingImages[0], canvasCenterX, 20, Graphics.HCENTER|Graphics.TOP );
        g.setColor(0xFFFFFF);
        textScreen.drawWrappedText("\u00A9 MMIV\\New Line Productions, Inc.\\All rights reserved.",
            fontSmall,  0, loadingImages[0].getHeight()+20+25, canvasWidth, 999,
            0, fontSmall.getHeight(), 1, false);
    }


    static void initLoading() {
        gameWorld.prepareLoading();
        // A fresh array sized to every file name, filled later in imageOrder's order.
        images = new Image[imageFiles.length];

        try {
            // Phase 1 moves on only after drawLoading has drawn this splash.
            titleImage = Image.createImage("/splash.png");
        } catch (Exception e) {}

        // Progress is measured against the length of imageOrder, not the number of files.
        imageCount = imageOrder.length;
        loadingPhase = 1;
        loadingProgress = 0;
        loadingIndex = 0;
    }

    static void updateLoading() {
        // Collects garbage before each load to make room for the next image.
        System.gc();

        // Phase 1 does nothing here: drawLoading advances it after painting the splash once, so
        // the splash appears before any loading blocks the loop.
        switch(loadingPhase) {
            case 2:
                loadingProgress=loadNextImage();
                // Past the halfway point the sounds load once and loading continues in phase 3;
                // with 23 images this happens after the 12th, since 11*256/23 = 122 and 12*256/23
                // = 133.
                if(loadingProgress>128) {
                    loadingPhase = 3;
                    soundPlayer.loadSounds(GameWorld.soundFiles);
                }
                break;

            case 3:
                loadingProgress=loadNextImage();
                // Progress is exactly 256 only when loadingIndex equals imageCount, that is, after
                // the last image; the title opens at menu 0.
                if(loadingProgress==256) {
                    textScreen.setMenu(0,0);
                    gameState = STATE_TITLE;
                }
                break;
        }
    }

    //
    // Draws the splash once (phase 1, then moves on to phase 2)
    // and the progress bar in the later phases
    //
    static void drawLoading(Graphics g) {

        int barWidth    = canvasWidth-20;

        if(loadingPhase==1 && titleImage!=null) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(titleImage,
                canvasCenterX -(titleImage.getWidth()>>1),
                canvasCenterY -(titleImage.getHeight()>>1),
                Graphics.TOP|Graphics.LEFT);

            g.setFont(fontSmall);
            g.setColor(0x00FFFFFF);
            // Fixed coordinates: the version ends at y 258, just above the bar at y 260.
            g.drawString(versionStr,
                10, 258,
                Graphics.BOTTOM|Graphics.LEFT);

            titleImage = null;
            loadingPhase = 2;
        }

        if(loadingPhase > 1) {
            g.setColor(0x000040);
            g.fillRect(10,260, barWidth,12);
            g.setColor(0x2020C0);
            // The fill width is progress*barWidth/256; progress 128 on a 156-pixel bar gives 78
            // pixels.
            g.fillRect(10,260, loadingProgress*barWidth>>8,12);
            g.setColor(0x4040E0);
            // A lighter strip inset 2 pixels at the top and bottom inside the fill.
            g.fillRect(10,262, loadingProgress*barWidth>>8,8);

            g.setColor(0);
            g.drawRect(10,260, barWidth,12);
        }
    }

    //
    // Loads the next image in imageOrder; returns the progress out of 256
    //
    static int loadNextImage() {
        // Callers stop once progress reaches 256, that is, once loadingIndex equals the length of
        // imageOrder.
        int i = imageOrder[loadingIndex];

        try {
             System.out.println("** loading:"+i);
            // A missing file leaves its slot null but still counts toward progress, so loading
            // still finishes.
            images[i] = Image.createImage(imageFiles[i]);
        } catch (Exception e) {
            System.out.println("Missing file "+imageFiles[i]);
        }

        loadingIndex++;
        // Shifting by 8 before dividing keeps precision in integer division; 5 of 23 gives 1280/23
        // = 55.
        return ((loadingIndex << 8) / imageCount);
    }

    static void loadLanguage(int index) {
        // index must be 0 to 4 to match languageFiles.
        loadTexts(languageFiles[index]);
    }

    //
    // Loads a text file into texts
    //
    static void loadTexts(String fileName) {
        InputStream  is = null;
        try {
            is = gameCanvas.getClass().getResourceAsStream(fileName);
            DataInputStream dis;
            dis = new DataInputStream( is );

            for(int i=0;i<texts.length; i++) {
                // Each entry is a UTF string with a two-byte length prefix, as written by
                // writeUTF; a failure part way leaves the earlier entries replaced and the later
                // ones as they were.
                texts[i] = dis.readUTF();
            }
            System.gc();
        } catch (Exception ex) {
        } finally {
            try { is.close(); } catch (Exception ex) {}
        }
    }

    //
    // Loads records from storage
    //
    static void loadRecords() {
        RecordStore rs=null;
        try {
            // Opens the store, or creates it if absent; the early returns skip the sound setting
            // at the end, so sound keeps its default.
            rs = RecordStore.openRecordStore("btdata", true);
        }catch (Exception ex) {
            System.out.println("Can't load saved data");
            return;
        }

        try {
            if(rs.getNumRecords()==0) {
                System.out.println("No Save Data");
                return;
            }

            // Record IDs start at 1, and saveRecords writes only record 1, which holds saveData as
            // consecutive big-endian ints.
            byte[] b = rs.getRecord(1);
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            DataInputStream di = new DataInputStream(bi);
            for(int i=0;i<saveData.length;i++) {
                saveData[i] = di.readInt();
            }
        }catch (Exception ex) {
            System.out.println("Load Error");
        } finally {
            // The finally closes the store on every path after opening, including the empty-store
            // return.
            try { rs.closeRecordStore(); } catch (Exception ex) {}
        }

        // Sound is on when the first saved value is 0; after a load error, values read before the
        // error are kept.
        soundPlayer.enabled = saveData[0]==0;
    }

    //
    // Saves all records out to storage
    //
    static void saveRecords() {
        RecordStore rs=null;

        try {
            rs = RecordStore.openRecordStore("btdata", true);
        }catch (Exception ex) {
            System.out.println("Record Error");
            return;
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bo);

        try {
            for(int i=0;i<saveData.length;i++) {
                dos.writeInt(saveData[i]);
            }
        }catch(IOException e) {
            System.out.println("Save Error #1");
            // Closes the store here because this return comes before the later finally.
            try { rs.closeRecordStore(); } catch (Exception ex) {}
            return;
        }

        byte[] b = bo.toByteArray();
        try {
            // Overwrites record 1 when it exists; otherwise adds it, and in an empty store the new
            // record gets ID 1.
            if(rs.getNumRecords()>0)
                rs.setRecord(1, b, 0, b.length);
            else
                rs.addRecord(b, 0, b.length);
        } catch(RecordStoreException e) {
            System.out.println("Save Error #2");
            return;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception ex) {}
        }
        System.out.println("Save complete");
    }
}
