import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Menus (language, main, help, about, game over, pause) and wrapped text drawing
public class TextScreen {

    Blade mainapp;
    Graphics gfx;

    // Menu showing: 0=language, 1=main, 2=help, 3=about, 4=game over, 7=pause
    int menuState = 0;
    int menuItem  = 0;
    // First help line shown
    int scrollLine = 0;

    // Indices into Blade.texts (the language files hold them in this order)
    static final int TXT_NEWGAME  = 0;
    static final int TXT_SOUNDON  = 1;
    static final int TXT_SOUNDOFF = 2;
    static final int TXT_HELP     = 3;
    static final int TXT_ABOUT    = 4;
    static final int TXT_EXIT     = 5;
    static final int TXT_SELECT   = 6;
    static final int TXT_BACK     = 7;
    static final int TXT_CONTINUE = 8;
    static final int TXT_MAINMENU = 9;
    static final int TXT_GAMEOVER = 10;
    static final int TXT_SCORE    = 11;
    static final int TXT_BEST     = 12;
    static final int TXT_WAVE     = 13;
    static final int TXT_HELPTEXT = 14;

    TextScreen(Blade mapp) {
        mainapp = mapp;
    }

    void setMenu(int menu, int item) {
        menuState  = menu;
        menuItem   = item;
        scrollLine = 0;
    }

    // Item labels of the list menus; null for the text pages (help, about, game over)
    String[] items() {
        String[] t = Blade.texts;
        String sound = t[Blade.saveData[0]==0 ? TXT_SOUNDON : TXT_SOUNDOFF];
        switch(menuState) {
            case 0: return Blade.languageNames;
            case 1: return new String[] { t[TXT_NEWGAME], sound, t[TXT_HELP], t[TXT_ABOUT], t[TXT_EXIT] };
            case 7: return new String[] { t[TXT_CONTINUE], sound, t[TXT_MAINMENU] };
        }
        return null;
    }

    // Text of the pages; a backslash starts a new line
    String pageText() {
        if(menuState == 2) return Blade.texts[TXT_HELPTEXT];
        if(menuState == 3) return Blade.versionStr+"\\"+Blade.copyrightText+"\\"+Blade.websiteText;
        return Blade.texts[TXT_GAMEOVER]+"\\\\"+Blade.texts[TXT_SCORE]+" "+Blade.gameWorld.score
            +"\\"+Blade.texts[TXT_BEST]+" "+Blade.saveData[1];
    }

    // Height of the help page between the top margin and the soft-key labels
    int pageHeight() {
        return Blade.canvasHeight-8-Blade.fontSmall.getHeight()-4;
    }

    // The help text from scrollLine on; with countOnly, the number of its lines
    int drawHelp(boolean countOnly) {
        return drawWrappedText(pageText(), Blade.fontSmall, 4, 8, Blade.canvasWidth-8, pageHeight(),
            scrollLine, Blade.fontSmall.getHeight(), 0, countOnly);
    }

    void updateMenu() {
        int k = Blade.keysPressed;
        int d = Blade.digitPressed;
        boolean up   = (k&4)!=0 || d==2;
        boolean down = (k&8)!=0 || d==8;
        String[] it = items();

        if(it != null) {
            if(up)   menuItem = (menuItem+it.length-1)%it.length;
            if(down) menuItem = (menuItem+1)%it.length;
        }
        else if(menuState == 2) {
            // Scrolls a line at a time, no further than the last page of lines; the lines are
            // counted only on a press down
            if(up && scrollLine>0) scrollLine--;
            if(down && scrollLine<drawHelp(true)-pageHeight()/Blade.fontSmall.getHeight()) scrollLine++;
        }

        // Left soft key, fire or 5 selects; the right soft key exits or goes back
        if((k&0xa00)!=0 || d==5) select();
        else if((k&0x400)!=0) back();
    }

    void select() {
        if(menuState == 0) {
            Blade.loadLanguage(menuItem);
            setMenu(1,0);
            Blade.soundPlayer.playSound(0);
            return;
        }
        if(menuState == 2 || menuState == 3) return;
        Blade.soundPlayer.playSound(1);

        if(menuState == 4) setMenu(1,0);
        else if(menuItem == 1) toggleSound();
        else if(menuState == 7) {
            if(menuItem == 0) back();
            else setMenu(1,0);
        }
        else switch(menuItem) {
            case 0: Blade.gameWorld.newGame(); break;
            case 2: setMenu(2,0); break;
            case 3: setMenu(3,0); break;
            case 4: mainapp.quit(); break;
        }
    }

    void back() {
        switch(menuState) {
            case 0:
            case 1: mainapp.quit(); break;
            case 7:
                // Continue the game as it was
                Blade.gameCanvas.reset();
                Blade.gameState = Blade.STATE_GAME;
                break;
            default: setMenu(1,0);
        }
    }

    // saveData[0] is 0 while sound is on
    void toggleSound() {
        Blade.saveData[0] = Blade.saveData[0]==0 ? 1 : 0;
        Blade.soundPlayer.enabled = Blade.saveData[0]==0;
        Blade.saveRecords();
    }

    void drawMenu() {
        Graphics g = gfx;
        int w = Blade.canvasWidth, h = Blade.canvasHeight;

        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);

        String[] it = items();
        if(it != null) {
            int lh = Blade.fontLarge.getHeight()+4;
            int y  = Blade.canvasCenterY-(it.length*lh>>1);
            g.setFont(Blade.fontLarge);
            for(int i=0;i<it.length;i++) {
                g.setColor(i==menuItem ? 0xFFC000 : 0xFFFFFF);
                g.drawString(it[i], Blade.canvasCenterX, y+i*lh, Graphics.HCENTER|Graphics.TOP);
            }
        }
        else {
            g.setColor(0xFFFFFF);
            if(menuState == 2) drawHelp(false);
            else
                drawWrappedText(pageText(), Blade.fontLarge, 0, 20, w, h-40,
                    0, Blade.fontLarge.getHeight(), 1, false);
        }

        // Soft-key labels: select on the left, exit or back on the right
        String left = Blade.texts[TXT_SELECT], right = Blade.texts[TXT_BACK];
        if(menuState == 0) {
            left  = Blade.playLabels[menuItem];
            right = Blade.exitLabels[menuItem];
        }
        else if(menuState == 1) right = Blade.texts[TXT_EXIT];
        else if(menuState == 2 || menuState == 3) left = "";

        g.setColor(0xFFFFFF);
        g.setFont(Blade.fontSmall);
        g.drawString(left, 2, h-2, Graphics.LEFT|Graphics.BOTTOM);
        g.drawString(right, w-2, h-2, Graphics.RIGHT|Graphics.BOTTOM);
    }

    //
    // Draws text wrapped to lines no wider than w; a backslash starts a new line.
    // Lines from firstLine on are drawn lineHeight apart from y while they fit in h;
    // align 0 is left at x, 1 centred in w. Returns the number of lines.
    //
    int drawWrappedText(String text, Font font, int x, int y, int w, int h,
                        int firstLine, int lineHeight, int align, boolean countOnly) {
        int lines = 0, start = 0, len = text.length();
        if(!countOnly) gfx.setFont(font);

        while(start <= len) {
            // Take characters while they fit, then go back to the last space
            int end = start, space = -1;
            while(end < len && text.charAt(end) != '\\'
                && (end == start || font.substringWidth(text, start, end+1-start) <= w)) {
                if(text.charAt(end) == ' ') space = end;
                end++;
            }
            int next = end+1;
            if(end < len && text.charAt(end) != '\\' && text.charAt(end) != ' ') {
                if(space > start) { end = space; next = space+1; }
                else next = end;
            }

            int yp = y+(lines-firstLine)*lineHeight;
            if(!countOnly && lines >= firstLine && yp+lineHeight <= y+h)
                gfx.drawSubstring(text, start, end-start, align==1 ? x+(w>>1) : x, yp,
                    (align==1 ? Graphics.HCENTER : Graphics.LEFT)|Graphics.TOP);
            lines++;
            start = next;
        }
        return lines;
    }
}
