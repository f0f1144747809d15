/*
 * Runs a phone game's screen flow as a state machine over intro, sound question, title, menu,
 * match and a loading state. changeState records the target, switches to the loading state and
 * starts a thread whose loadState frees the previous state's objects, builds the next and only
 * then publishes it. Each frame, update reads key edges for the current state and render draws it.
 * During a match that means game logic, an options dialog, the clock bar and a screen wipe. A
 * centered message box and a speech bubble share one set of wrapped lines, cursor and panel type,
 * used by showMessage, showText, drawPanel, moveMenuCursor and resetMenu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so that changeState can run loadState on a worker thread.
 */
public final class GameScreen2 implements Runnable {

    public GameScreen2(int initialState) {
        // The static instance and the font are set before changeState, because loading starts on
        // another thread at once and wrapText measures with this font.
        instance = this;
        font         = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

        // Until the loading thread finishes, state stays STATE_LOAD, so render shows the spinner.
        changeState(initialState);
    }
    /**
     * Per-frame input and logic. The intro advances from render and the loading state only waits
     * for its thread, so neither does anything here.
     */
    public final void update()
    {
        //  ------------------  UPDATE LOGIC --------------------------------------
        switch (state)
        {
        case STATE_INTRO:
            break;
       
        case STATE_LOAD:
            break;

        case STATE_SOUND_QUESTION:
            // Each key test pairs keysDown with !keysPrev so that it fires only on the frame the
            // key goes down, not while it is held.
            if (GameState.keysDown[19] && !GameState.keysPrev[19])
            {
                GameState.soundOn = true;
                changeState(STATE_MAIN);
            }

            if (GameState.keysDown[20] && !GameState.keysPrev[20])
            {
                GameState.soundOn = false;
                changeState(STATE_MAIN);
            }
            // The keys are refreshed only after both tests, so both read the same frame's key
            // state.
            GameState.updateKeys();
            break;

         case STATE_MAIN:
              titleScreen.update();
              break;

         case STATE_MENU:
            gameMenu.update();
            break;
        }


        // ------------------  OPTIONS --------------------------------------
        if (state == STATE_MATCH)
        {
            // The same keys either scroll the current speech bubble or message, or drive the
            // options dialog, depending on optionsOpen.
            if (!GameState.optionsOpen)
            {
                // the match only runs while the options dialog is closed
                updateGameLogic();

                if (GameState.keysDown[15  ] && !GameState.keysPrev[15  ]
                    || (GameState.keysDown[50] && !GameState.keysPrev[50]))
                {
                    // Setting blinkCount to 10 makes drawPanel flicker the page arrows for ten
                    // frames before they turn steady.
                    blinkCount = 10;
                    moveMenuCursor( -1);
                }

                if ( GameState.keysDown[17] && !GameState.keysPrev[17]
                   || (GameState.keysDown[56] && !GameState.keysPrev[56])
                   || (GameState.keysDown[53] && !GameState.keysPrev[53]) 
                   || (GameState.keysDown[21] && !GameState.keysPrev[21]) )
                {
                    blinkCount = 10;
                    moveMenuCursor( 1);
                }

                // Opens the options as panel type 3 with 5 rows and lifetime -1. The panel stays
                // up until closed, and the cursor row is drawn in white.
                if ((GameState.keysDown[20] && !GameState.keysPrev[20] )
                    || GameState.keysDown[19] && !GameState.keysPrev[19])
                {
                    GameState.optionsOpen = true;
                    showMessage( buildStatusText(), 3, 5, -1);
                }
            }
            else
            {
                if ( GameState.keysDown[15] && !GameState.keysPrev[15]
                   || (GameState.keysDown[50] && !GameState.keysPrev[50]))
                {
                    moveMenuCursor( -1);
                }

                if (GameState.keysDown[17] && !GameState.keysPrev[17] 
                   || (GameState.keysDown[56] && !GameState.keysPrev[56]))
                {
                    moveMenuCursor( 1);
                }

                if ((GameState.keysDown[20] && !GameState.keysPrev[20]) 
                    || GameState.keysDown[19] && !GameState.keysPrev[19]
                    || (GameState.keysDown[21] && !GameState.keysPrev[21])
                    || (GameState.keysDown[53] && !GameState.keysPrev[53]))
                {
                    // menuCursor is the highlighted wrapped line of buildStatusText. When each
                    // line fits the panel, row 0 closes, rows 1 to 3 toggle music, sound and
                    // difficulty, and row 4 leaves for the menu.
                    switch (menuCursor )
                    {
                        case 1:
                            GameState.musicOn   = !GameState.musicOn;
                            break;
                        case 2:
                            GameState.soundOn = !GameState.soundOn;
                            // When sound is turned off, playSound gets -1; when it is turned back
                            // on, it gets the current volume.
                            if (!GameState.soundOn)
                            {
                                GameScreen.playSound( -1);
                            }
                            else
                            {
                                GameScreen.playSound( GameState.volume);
                            }
                            break;
                        case 0:
                            GameState.optionsOpen = false;
                            break;
                        case 4:
                            GameState.quitRequested = false;
                            changeState(STATE_MENU);
                            break;
                        case 3:
                            // The difficulty cycles 0, 1, 2, 3, 0. buildStatusText shows it as
                            // texts[84 + difficulty].
                            GameState.difficulty = (GameState.difficulty+1)%4;
                            GameScreen.playSound( GameState.volume);
                            break;
                    }
                    GameState.updateKeys();

                    // The row is saved before resetMenu drops the wrapped lines. The rebuilt
                    // type-3 panel then restores the cursor from lastMenuCursor and stays on the
                    // same row.
                    lastMenuCursor = menuCursor;                   
                    // resetMenu sets messageEnd to 0, which hides the panel. Rows 0 and 4
                    // therefore close it, and rows 1 to 3 show it again with the new values.
                    resetMenu();

                    if (menuCursor == 1 || menuCursor == 2 || menuCursor == 3 )
                    {
                        showMessage( buildStatusText(), 3, 5, -1);
                    }
                }
            }

        }
        
    }
   
    private String buildStatusText()
    {
        // Builds five lines separated by '\n'. wrapText breaks at each '\n', so every setting
        // normally gets its own row. texts[24] and texts[25] are the two state words.
        return GameState.texts[14] + "\n"
                    + GameState.texts[11] + " " + (GameState.musicOn ? GameState.texts[24] : GameState.texts[25]) + "\n"
                    + GameState.texts[10] + " " + (GameState.soundOn ? GameState.texts[24] : GameState.texts[25]) + "\n"
                    + GameState.texts[12] + " " + GameState.texts[84 + GameState.difficulty] + "\n"
                    + GameState.texts[8];
    }

    
    /** Renders the game screen to the given graphics context. */
    public final void render(Graphics graphics)
    {
        // The font is set first so that drawString uses the same font that wrapText measured with.
        graphics.setFont( font);

        // ------------------  RENDER GFX -----------------------------------------
        switch (state) {

             case STATE_MAIN:
                titleScreen.render(graphics);
               break;


            case STATE_SOUND_QUESTION:
            {
                // A 30 by 176 back sprite is rebuilt every frame. Frame 0 goes in the first
                // column, frame 1 in the next three and frame 2 in the fifth, all shifted 9 pixels
                // left: x = -9, 21, 51, 81, 111.
                Sprite backSprite;
                backSprite = new Sprite(ImageCache.getImage("back_menu"), 30, 176);
                backSprite.setFrame(0);
                for (int i = 0; i < 4; i++)
                {
                    backSprite.setPosition(i * backSprite.getWidth() - 9, 0);
                    backSprite.paint(graphics);
                    backSprite.setFrame(1);
                }
                backSprite.setPosition(4 * backSprite.getWidth() - 9, 0);
                backSprite.setFrame(2);
                backSprite.paint(graphics);
                // Text is centered or right-aligned at 8 pixels per character, the frame width of
                // the font sprite. texts[88] sits bottom-left and texts[89] sits 2 pixels from the
                // right edge.
                drawSpriteText(graphics, GameState.texts[90], GameState.centerX - 8 * GameState.texts[ 90].length() / 2, GameState.centerY - 3);


                drawSpriteText(graphics, GameState.texts[88], 2, GameState.screenHeight - 6 - 2);
                drawSpriteText(graphics, GameState.texts[89], GameState.screenWidth - 8 * GameState.texts[ 89].length() - 2, GameState.screenHeight - 6 - 2);
            }
            break;


        case STATE_MENU:
            gameMenu.render (graphics);
            break;
        
         
        case STATE_LOAD:
             drawSpinner( graphics);
            break;
        
        case STATE_MATCH:
            
            // Match draw order is pitch, then objects (skipped while GameState.state is 0), then
            // the clock bar, the bubble and the overlays, with the wipe last so that it covers
            // everything.
            pitch.paint2( graphics);
            if (GameState.state != 0)
            {
                drawSprites( graphics);
            }
            drawClock( graphics);

            // The speech bubble is drawn in pitch coordinates, shifted by the camera offset, until
            // frameCount reaches textEnd. The translation is undone right after, so later overlays
            // stay in screen space.
            if ( GameState.frameCount < textEnd)
            {
                graphics.translate(pitch.cameraX,pitch.cameraY);
                drawPanel( graphics, text, 115, 55, 95, textLines, textAlign, false);
                // speech bubble pointer
                GameState.fillTriangle( graphics,103, 60, 113, 55, 113, 60, 0xffffffff);
                graphics.setColor(0);
                graphics.drawLine( 103, 60, 113, 55);
                graphics.drawLine( 103, 60, 113, 60);
                graphics.translate(-pitch.cameraX, -pitch.cameraY);
            }
            else if ( GameState.frameCount == textEnd)
            {
                // On the exact frame the bubble expires, the wrapped lines are dropped so that the
                // next panel wraps its own text.
                resetMenu();
            }

            // The dot at 7,7 is green while paused and red otherwise.
            if (GameState.paused)
            {
                graphics.setColor(0xff00);
            }
            else
            {
                graphics.setColor(0xff0000);
            }
            GameState.drawCircleArc( graphics, 7, 7, 4, 0, 360, true);

            // drawClock sets flashTimer to 20 on a tie at time-out, so texts[106] shows for 20
            // frames.
            if (flashTimer != 0)
            {
                flashTimer--;
                drawSpriteText( graphics, GameState.texts[106], GameState.centerX - GameState.texts[ 106].length() * fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 30);
            }

            // Needs no player selected, a paused game, GameState.state 3 and a ball target of kind
            // 11. Under those conditions texts[40] blinks on even counts while blinkTimer counts
            // down from 20. Any frame without them sets the timer back to 20.
            if (playerTeam.selectedIndex == -1 && GameState.paused && GameState.state == 3)
            {
                if (ballActor.target != null && ballActor.target.kind ==11)
                {
                    graphics.setColor( 0x000000);
                    if ( blinkTimer-- > 0)
                    {
                        if (blinkTimer % 2 == 0)
                        {
                            drawSpriteText( graphics, GameState.texts[40], GameState.centerX - GameState.texts[ 40].length() * fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 3);
                        }
                    }
                }
            }
            else
            {
                blinkTimer = 20;
            }

            if (GameState.quitRequested)
            {
                graphics.setColor( 0xffffff);
                drawSpriteText( graphics, GameState.texts[13], GameState.centerX - GameState.texts[ 13].length() * fontSprite.getWidth() / 2, GameState.screenHeight / 2 - 3);
            }

            // transitionWipe also returns true when no wipe has run. The !wipeDone check makes
            // only a wipe started by prepareWipe switch to the menu, and it does so once.
            if (transitionWipe(graphics))
            {
                if (!wipeDone)
                {
                    GameState.quitRequested = false;
                    changeState(STATE_MENU);
                    wipeDone = true;
                }
            }

            break;

   

        case STATE_INTRO:

             ImageCache.drawImage( graphics, "intro", 0, 0);
             // The wipe starts after 36 frames in the intro; skipIntro can start it sooner.
             // prepareWipe ignores calls while a wipe is running.
             if (GameState.frameCount - GameState.stateStart == 36)
             {
                 prepareWipe();
             }

            if (transitionWipe(graphics))
            {
                if (!wipeDone)
                {
                    changeState(STATE_MENU);
                    wipeDone = true;
                }
            }
             break;
        }

        
        // The message box shows while frameCount is below messageEnd, or always when messageEnd is
        // -1. Because center is true, drawPanel ignores the 10,10 position.
        if ( GameState.frameCount < messageEnd || messageEnd == -1)
        {
            drawPanel( graphics, message, 10, 10, 100, textLines, textAlign, true);
        }
    }

    /** Shows a centered message box; a negative lifetime keeps it until it is dismissed. */
    public final void showMessage( String text, int align, int lines, int lifetime)
    {
        // Dropping the wrapped lines makes drawPanel re-wrap the new text with the cursor at 0. It
        // also zeroes textEnd, which hides any speech bubble. Example: lifetime 50 at frame 1000
        // gives messageEnd 1050.
        resetMenu();
        
        messageEnd  = lifetime >=0 ?(int)(GameState.frameCount + lifetime) : -1;   
  
        message     = text;
        textAlign   = align;
        textLines   = lines;
        blinkCount = 10;
    }

    /** Shows a speech bubble on the pitch. The markers &1&, &2& and &3& are replaced by
     *  the player team's name, the opponent team's name and a random short name. */
    public final void showText(String msg, int align, int lines, int lifetime)
    {
        // Only the first marker found is replaced, checked in the order &1&, &2&, &3&. For
        // example, "&1& vs &2&" keeps its &2&. Each replacement deletes the three marker
        // characters and inserts the name at the same index.
        System.gc();
        resetMenu();

        // There is no -1 case here: a negative lifetime puts textEnd in the past, so the bubble is
        // never drawn.
        textEnd     =  (int)(GameState.frameCount + lifetime);

        int begMarker   = msg.indexOf("&1&");
        int begMarker2   = msg.indexOf("&2&");
        int begMarker3   = msg.indexOf("&3&");

        StringBuffer buffer = new StringBuffer(msg);
        if (begMarker!=-1 )
        {
            buffer = buffer.delete(begMarker, begMarker + 3);
            buffer = buffer.insert( begMarker, playerTeam.teamName);
        }
        else if (begMarker2!=-1 )
        {
            buffer = buffer.delete(begMarker2, begMarker2 + 3);
            buffer = buffer.insert( begMarker2, opponentTeam.teamName);
        }
        else if (begMarker3!=-1 )
        {
            buffer = buffer.delete(begMarker3, begMarker3 + 3);
            buffer = buffer.insert( begMarker3, playerTeam.fighterNames[GameState.randomUpTo(2)]);
        }

        text     =  buffer.toString();

        textAlign     =  align;
        textLines     =  lines;
        blinkCount = 10;
    }
  
    /** Switches to the loading state and loads the new state on a separate thread. */
    public final void changeState( int newState)
    {
        // The switch to STATE_LOAD happens before the thread starts. update and render then stop
        // touching the old state's objects while loadState releases them, and previousState tells
        // it what to release.
        previousState = state;
        state = STATE_LOAD;
        nextState = newState;

        Thread t = new Thread(this);
        t.start();
    }

    public final void run()
    {
         // Runs on the thread started by changeState, concurrently with the frame loop.
         loadState();
    }



     public Font  font;
     /**
      * These state constants are instance fields. STATE_SOUND_QUESTION is -1, the same value
      * previousState starts with, and loadState releases nothing for it.
      */
     public  final int STATE_MATCH      = 3;
     public  final int STATE_SOUND_QUESTION= -1;
     public  final int STATE_MAIN       = 1;
     public  final int STATE_INTRO      = 0;
     public  final int STATE_MENU       = 2;
     public  final int STATE_LOAD       = 4;


     public Team playerTeam, opponentTeam;
     public int previousState = -1;
     public int state         = STATE_LOAD;
     public int nextState     = -1;
     /**
      * stripHeight is the height in pixels of each wipe strip. wipeRows holds the current height
      * of each strip, wipeThreshold is the height at which a strip starts its neighbour, and
      * wipeDone is true when no wipe is running.
      */
     public  int stripHeight   = 16;
     public  int[] wipeRows;
     public int wipeThreshold = 3;
     public boolean wipeDone  = true;

     public RaceLevel titleScreen;
     public MatchMenu gameMenu;

     public CourtScene pitch;
     public Ball  ballActor;
     public Sprite    fontSprite;

     /**
      * For panel types 0 and 2, menuCursor is the first visible wrapped line; for type 3 it is the
      * highlighted line. menuItems is null until drawPanel wraps the text.
      */
     public  int menuCursor, lastMenuCursor;
     public  Vector menuItems;                      //wrapped lines of the current message box

     /**
      * entities holds six players, then the pitch, then the ball. sprites holds their positions in
      * slots 0 to 7 and fixed reference points from initGame in slots 8 to 21.
      */
     public Object[] entities;
     public Director world;
     public Vector objects;
     public Point[] sprites;

     /**
      * messageEnd is -1 to keep the box until dismissed, and 0 after resetMenu hides it.
      */
     public int messageEnd;
     public String message;                  // centered message box, visible until messageEnd
     public int textEnd ;
     public String text;                     // speech bubble text on the pitch, visible until textEnd

     /**
      * Panel type for drawPanel and moveMenuCursor, shared by the message box and the bubble.
      * Types 0 and 2 page with arrows, 1 grows to fit all lines, 3 highlights the cursor line and
      * 4 is wider and left-aligned.
      */
     public int textAlign     = 0;

     public static GameScreen2 instance = null;
     public int  textLines    = 2;

    
     public int flashTimer      = 0;      //frames left to flash the message on a tied score
     /**
      * clockY is the top of the scoreboard bar. It slides one pixel per frame between
      * screenHeight-10 (shown) and screenHeight (hidden), and starts shown with clockUp true, so
      * the bar first slides away.
      */
     public int clockY          = GameState.screenHeight-10 ;
     public boolean clockUp     = true;
     /**
      * When set, the menu reset runs on each menu load and the win bonus in drawClock becomes
      * possible.
      */
     public boolean introSkipped = false;

    public int blinkTimer = 20;
    public boolean bonusAdded = false;
    
    public Sprite arrowSprite;
    public int blinkCount;


    /* Splits the string into lines that fit the given width, breaking at spaces and
       line ends; a word wider than the line is cut by characters. */
    private Vector wrapText( String str, int width)
    {

        // Algorithm: skip leading spaces, then advance word by word while the text from start
        // still fits. Example: "ab cd ef" where "ab cd ef" is too wide gives "ab cd", then "ef".
        String     s = new String(str);

        int start       = 0;
        int end         = 0;
        int widthPassed = 0;
        Vector lines    = new Vector();
        
        while ( start != -1)
        {
            String substring= null;                // last substring that fits the width

            // Leading spaces are skipped so that no wrapped line begins with the space it broke
            // at.
            while (start < s.length() && s.charAt(start) == ' ')
            {
                start++;
                if (start>=s.length()) break;
            }
            end = -1;

            // pos jumps to the next space or newline, and the loop's pos++ starts the following
            // search after it. The loop stops at the first candidate that no longer fits.
            for (int pos = start; pos >= start; pos++)
            {
                boolean vertLine = false;

                int space   = s.indexOf(' ', pos);         //looking for next word
                int vert    = s.indexOf('\n', pos);     //looking for line end

                // A newline wins when it comes before the next space, or when no space is left.
                if (vert != -1 && ( space == -1    || space != -1 && vert < space) )
                {
                    pos = vert;
                    vertLine = true;
                }
                else
                {
                    pos = space;                           //move to next word
                }

                String candidate;
                if (pos == -1)                             // last word
                    candidate = s.substring( start);
                else
                    candidate = s.substring( start, pos);

                // The test uses >=, so a line must be strictly narrower than the width.
                if (font.stringWidth( candidate) >= width)       // moved too much
                    break;

                substring = candidate;
                end = pos;
                // end moves past a '\n' so that the newline is not carried into the next line.
                if (vertLine)
                    end++;

                // pos -1 means the rest of the string fit. end then becomes -1, which sets start
                // to -1 and ends the outer loop.
                if (pos == -1 || vertLine == true)
                    break;
            }

            // substring stays null when even the first word is too wide. The word is then cut
            // after as many characters as stay under the width, and the rest continues on the next
            // line.
            if (substring == null)                     //means:no space
            {
                widthPassed = 0;
                //then cut chars trying to approach desired dimensions
                for ( end = start; end < s.length(); end++)
                {
                    int w = font.charWidth(s.charAt(end));

                    if (widthPassed + w >= width)
                        break;

                    widthPassed += w;
                }

                String sub = s.substring(start  , end);  //line without spaces longer than wrap width!
                lines.addElement(sub);
                start = end;
                continue;
            }

            lines.addElement(substring);

            start = end;
        }

        return lines;
    }


    public final void drawPanel( Graphics graphics, String text, int x, int y, int width, int lineshown,
                                 int type, boolean center)
    { 
        // Text is wrapped only on the first call after resetMenu, at the width given before type 4
        // widens it by 25. The cursor starts at 0, or at lastMenuCursor for type 3.
        if (menuItems == null)
        {
            menuItems   = wrapText( text, width);
            menuCursor  = 0;
            if (type   == 3)
                menuCursor = lastMenuCursor;

        }

        // offset is the padding between the text and the box edge: 5 pixels, or 2 for the rounded
        // box types 1 and 2.
        int offset          = 5;

        if (type == 4)
        {
            width += 25;
        }

        if (type == 1 || type == 2)
        {
            offset = 2;
        }

        if (type == 1)
        {
            lineshown = menuItems.size();
        }

        int lineHeight = font.getHeight( );

        if (center)
        {
            // When centered, x and y are derived from the screen. Example: a 128-pixel-wide screen
            // and width 100 give x = 64 - 50 = 14.
            x = (GameState.screenWidth/2 - width/2);
            y = (GameState.screenHeight/2 - (lineHeight * lineshown)/2);

        }

        
        int tempX  = x - offset;
        int tempY  = y - offset;

        // The box is the text area plus padding on both sides. Example: width 100 with offset 5
        // gives 110, and 5 lines of 12 pixels with offset 5 give 70.
        int width_ = width  + 2*offset;
        int height_= (lineHeight * lineshown) + 2*offset;

        int txtCol = 0;

        // Types 1 and 2 draw a white rounded box with a black border. Types 0, 3 and 4 draw a
        // filled box with a shadow offset by 4,3 and two inset outlines.
        if (type == 1 || type == 2)
        {
            graphics.setColor( 0xffffff);

            graphics.fillRoundRect( tempX, tempY, width_, height_, 7, 7);
            graphics.setColor( 0);

            graphics.drawRoundRect( tempX, tempY, width_, height_, 7, 7);

            txtCol = 0;
        }
        else if ( type == 0 || type == 3 || type == 4)
        {
            graphics.setColor( 0x993300);                 //shadow
            graphics.fillRect( tempX+4, tempY+3, width_, height_);

            graphics.setColor( 0xdd5501);
            graphics.fillRect(tempX, tempY, width_, height_);

             graphics.setColor( 0x001100);                  //outline
             graphics.drawRect( tempX + 2, tempY + 2, width_ - 5, height_ - 5);

             graphics.setColor( 0xffffff);
             graphics.drawRect( tempX+3, tempY+3, width_-7,  height_-7   );

             txtCol = 0x000000;
        }

        graphics.setColor( 0xff0000);

		// Only paged types 0 and 2 get arrows. Frame 2 points up when lines lie above the page,
		// and frame 3 points down when lines lie below it. Arrows draw on even blinkCount values,
		// so they flicker until the count reaches 0 and then stay on.
		if ( type == 2 || type==0)
		{
        if (blinkCount > 0)
        {
            blinkCount --;
        }

        int tX  = graphics.getTranslateX();
        int tY  = graphics.getTranslateY();

        if (menuCursor > 0)
        {
            arrowSprite.setFrame(2);
            arrowSprite.setPosition(  tX + tempX+width_/2 - arrowSprite.getWidth()/2, tY + tempY - 3 - arrowSprite.getHeight());

            if (blinkCount %2 ==0 )
                arrowSprite.paint( graphics);
        }

        if (menuCursor + lineshown  < menuItems.size())
        {
            arrowSprite.setFrame(3);
            arrowSprite.setPosition( tX + tempX+width_/2 - arrowSprite.getWidth()/2, tY + tempY+height_+ 3);
            if (blinkCount %2 ==0 )
            { 
                arrowSprite.paint( graphics);
            }
        }

        // blinking cross below the last page of a dialogue
        if ( type== 2)
		if (menuCursor + lineshown >= menuItems.size())
        {
            if (blinkCount %2 ==0 )
            {
                graphics.setColor( 0xff0000);
                graphics.drawLine( tempX+width_/2 - 3, tempY+height_ + 3, tempX+width_/2 + 2, tempY+height_ + 3 + 5);
                graphics.drawLine( tempX+width_/2 - 2, tempY+height_ + 3, tempX+width_/2 + 3, tempY+height_ + 3 + 5);
                graphics.drawLine( tempX+width_/2 + 3, tempY+height_ + 3, tempX+width_/2 - 2, tempY+height_ + 3 + 5);
                graphics.drawLine( tempX+width_/2 + 2, tempY+height_ + 3, tempX+width_/2 - 3, tempY+height_ + 3 + 5);
            }
		}
        }

       
        // The clip keeps text inside the lineshown rows, so the loop can draw every remaining line
        // and let the clip hide the overflow. The clip is then set to the whole screen.
        graphics.clipRect( x, y, width, lineshown * lineHeight);
        graphics.setColor( txtCol);

        int begin = 0;
         
        if (type == 2 || type == 0)
            begin   = menuCursor;

        int startX  = x +  width/2;
       int ind2 = menuCursor + lineshown <= menuItems.size() ? menuCursor + lineshown : menuItems.size();

        String text2    = null;
        int textY       = 0;
        int textAnchor  = Graphics.HCENTER | Graphics.TOP;

        if (type == 4)
        {
            startX = x + offset + 20;
            textAnchor  = Graphics.LEFT | Graphics.TOP;
        }

            for (int i= begin; i < menuItems.size() ; i++ )
            {
                graphics.setColor(txtCol);

                text2    = (String)menuItems.elementAt( i);
                // Paged types place row i relative to the first visible line. The other types
                // place it from the top, so lines past lineshown fall outside the clip.
                textY       = ( type==2 || type==0) ? y + ( i-begin) * lineHeight :
                                  y + i * lineHeight;

                if (type == 3)
                {
                    if (i== menuCursor)
                        graphics.setColor( 0xffffff);

                }   

                graphics.drawString( text2, startX, textY, textAnchor);

            }
        graphics.setClip( 0, 0, GameState.screenWidth, GameState.screenHeight);
    }


    /** Moves the selection or page of the current message box by the given step. */
    public final void moveMenuCursor( int step)
    {
        // Does nothing until drawPanel has wrapped the current text.
        if (menuItems== null)
            return;
        
        int tempMenuCursor  = menuCursor + step;

        // The cursor stays within 0 to size-1. Type 0 must also keep a full page, so with 7 lines
        // and 5 shown its cursor stops at 2, while the other types can reach 6.
        if (tempMenuCursor >= 0  &&  tempMenuCursor <= menuItems.size()-1)
        {
            if (textAlign == 0)
            {
                if ( tempMenuCursor + textLines > menuItems.size())  return;
            }

             menuCursor     = tempMenuCursor;
        }
            
        // For type 2, paging past the end closes the dialogue through resetMenu, which also counts
        // it in world.counter.
        if (textAlign == 2)
        {
            // Example: 7 lines, 5 shown, cursor 2, step +1 gives 3 + 5 = 8 > 7, which closes the
            // dialogue. With fewer lines than textLines, every step closes it, even -1.
            int i = tempMenuCursor + textLines;
            if ( i > menuItems.size())             // paged past the end - close the dialogue
            {
                resetMenu();
            }
        }
    }



    public final void resetMenu()
    {
        // Clears the wrapped lines and ends both the bubble and the message box. A type-2 dialogue
        // is counted in world.counter.
        menuItems   = null;
        textEnd = 0;
        messageEnd = 0;
        if (textAlign == 2)
        {
            world.counter++;
        }
    }


    public final void drawSpriteText( Graphics graphics, String text, int x, int y)
    {
        // Draws nothing while fontSprite is null, as it is between states.
        if (fontSprite == null)
        {
            return;
        }
        int startX  = x;

        for (int i = 0; i < text.length(); i++)
        {
            int c = text.charAt(i);
            // Lowercase is folded to uppercase, then 32 is subtracted, so the space is frame 0 and
            // 'Z' is frame 58. Example: 'a' is 97, becomes 65, then frame 33. Characters outside 0
            // to 58 are skipped and take no space.
            if (c >= 97 && c <= 122)
            {
                c = c - 32;
            }
            c = c - 32;
            if (c < 0 || c > 58)
            {
                continue;
            }
            fontSprite.setPosition( startX, y);
            fontSprite.setFrame( c);
            fontSprite.paint( graphics);
            startX += fontSprite.getWidth();


        }
    }


    public final void drawClock( Graphics graphics)
    {
        // The bar slides one pixel per frame toward hidden while clockUp is true and toward shown
        // otherwise.
        if (clockUp && clockY < GameState.screenHeight )
        {
            clockY ++;
        }
        if (!clockUp && clockY > GameState.screenHeight - 10)
        {
            clockY --;
        }

        graphics.setColor( 0xff, 0, 0x19);
        graphics.fillRect( 0, clockY, GameState.screenWidth, 10 );

        // Example: 125000 ms reads 2:05.
        long minutes  = GameState.clockMillis / 60000;
        long seconds = ( GameState.clockMillis % 60000) / 1000;

        // When time is up, equal ranks set GameState.state to 8 and add one minute with a flash.
        // Otherwise state becomes 6, and world.mode is 0 if the opponent's rank is higher, else 1.
        // The non-tie branch repeats every frame while the clock stays at zero.
        if ( minutes <= 0 && seconds <=0 )
        {
            minutes = 0;
            seconds = 0;

            if ( GameState.state != 2 || GameState.state != 3 )
            {
                if ( opponentTeam.rank == playerTeam.rank)
                {
                    GameState.state         = 8;
                    GameState.clockMillis   = 60000;
                    flashTimer              = 20;
                }
                else
                {
                    // Winning adds a bonus at most once per stay in the menu, because
                    // bonusAdded is cleared on each menu load.
                    if (opponentTeam.rank < playerTeam.rank && introSkipped && !bonusAdded)
                    {                  
                        GameState.addScore(opponentTeam.teamId+1);
                        showMessage(String.valueOf(GameState.bestScore), 2, 1, 50);
                        bonusAdded = true;
                    }

                    GameState.state = 6;
                    world.mode  = (byte)( opponentTeam.rank > playerTeam.rank ? 0 : 1);
                }
            }
        }
        String time = "" + minutes + ":" + ((seconds < 10) ? "0" + seconds : seconds+"");

        // The time is always drawn at the bottom edge, whatever clockY is.
        drawSpriteText( graphics, time, 2, GameState.screenHeight - 10 + 2);

        if (clockY < GameState.screenHeight)
        {
            // Ranks are shown as two digits, for example 7 becomes "07". The substring calls need
            // team names of at least three characters.
            String playerScore = playerTeam.rank < 10 ? "0" + playerTeam.rank  : "" + playerTeam.rank;
            String opponentScore = opponentTeam.rank < 10 ? "0" + opponentTeam.rank  : "" + opponentTeam.rank;

            drawSpriteText( graphics, playerTeam.teamName.substring( 0, 3), 37, clockY + 2);
            drawSpriteText( graphics, playerScore, 63, clockY + 2);
            drawSpriteText( graphics, ":", 79, clockY + 2);
            drawSpriteText( graphics, opponentScore, 85, clockY + 2);
            drawSpriteText( graphics, opponentTeam.teamName.substring( 0, 3), 103, clockY + 2);

       }
       else
       {
            // While the bar is hidden, arrow frame 3 marks the bottom-right corner instead.
            arrowSprite.setFrame( 3);
            arrowSprite.setPosition( GameState.screenWidth - arrowSprite.getWidth() -1 , GameState.screenHeight - 8);
            arrowSprite.paint( graphics);
       }
    }

    public final void skipIntro( int key)
    {
        // The key is ignored. The call only starts the wipe, and only in the intro.
        if (state == STATE_INTRO)
            prepareWipe();
    }




    /** Releases the resources of the previous state and loads those of the next state. */
    private void loadState()
    {
        // Leaving the menu releases the menu and the font sprite. Leaving a match empties and
        // drops every match object, so the next match starts from new ones.
        switch (previousState)
        {
        case STATE_MENU:    {
                gameMenu.release();
                gameMenu  = null;
                fontSprite= null;
                System.gc();
            }
            break;

        case STATE_MATCH:
            {
                objects.removeAllElements();
                
                for (int i = 0; i< entities.length; i++)
                {
                    entities[i] = null;
                }

                for (int i = 0; i< sprites.length; i++)
                {
                    sprites[i] = null;
                }
                objects         = null;
                entities        = null;
                sprites         = null;
                playerTeam      = null;
                opponentTeam    = null;

                world           = null;
                pitch           = null;
                ballActor       = null;
            }
            break;
        }


        switch (nextState)
        {
        // Only the font sprite is needed for the sound question screen.
        case STATE_SOUND_QUESTION:
            fontSprite = new Sprite(ImageCache.getImage("font"), 8, 6);
            break;

        case STATE_INTRO:
             {
                ImageCache.getImage("intro");
                GameScreen.playSoundChannel( 9, 1);
             }
            break;

        case STATE_MAIN:
            titleScreen = new RaceLevel();
            break;

        case STATE_MENU:
                // Both teams are rebuilt on every menu load. When introSkipped is set, the menu is
                // reset and the default selection restored.
                playerTeam  = new Team( GameState.teamNames[0], 1);

                opponentTeam= Team.createTeam( 0xa);
                gameMenu    = new MatchMenu( playerTeam, opponentTeam, this);
                if (introSkipped)
                {
                    gameMenu.reset();
                    gameMenu.selection = gameMenu.defaultSelection;
                }
                fontSprite  = new Sprite(ImageCache.getImage("font"), 8, 6);
                arrowSprite = new Sprite(ImageCache.getImage("arrows"), 11, 11);
                if (GameState.volume != 0x8)
                {
                    GameScreen.playSound( 8);
                }   
                
                // Clearing bonusAdded here allows one win bonus per stay in the menu.
                bonusAdded = false;
            break;

        case STATE_MATCH:
            {
                GameState.optionsOpen   = false;
                // The match clock counts down in milliseconds. Example: matchMinutes 3 gives
                // 180000.
                GameState.clockMillis   = GameState.matchMinutes*60 * 1000;

                objects     = new Vector();
                // objects and world must exist before initGame, which fills objects and calls
                // world.setStats.
                world       = new Director( (byte)22 , (byte)7 , this);
                initGame();

                fontSprite  = new Sprite(ImageCache.getImage("font"), 8, 6);
                arrowSprite = new Sprite(ImageCache.getImage("arrows"), 11, 11);
                arrowSprite.setFrame( 3);
                arrowSprite.setPosition( GameState.screenWidth - arrowSprite.getWidth() -1 , GameState.screenHeight - 8);

                GameScreen.playSound( 0);
            }

            break;
        }
        // The new state is published only after everything is built, so update and render never
        // see a half-loaded state. stateStart drives the intro's 36-frame timer.
        state       = nextState;                    //assign new state
        GameState.stateStart = GameState.frameCount;
    }




    private void initGame()
    {
        ImageCache.getImage("player");
        ImageCache.getImage("12x12_koszulki-czerwone_s40");


         // The pitch is created before the ball because the ball takes the pitch. Each team gets
         // three players, all of type 10 except the player team's first, which gets 11.
         pitch   = new CourtScene();
         ballActor   = new Ball (new Point3D( MathUtil.parseFixed("0.7"), 0L,  pitch.centerX), pitch, "ball");

        int frameHeight = 28;
        int frameWidth = 21;
         opponentTeam.addPlayer("player", frameWidth, frameHeight, 10, pitch);             //  CREATE TEAMS
         opponentTeam.addPlayer("player", frameWidth, frameHeight, 10, pitch);
         opponentTeam.addPlayer("player", frameWidth, frameHeight, 10, pitch);

         playerTeam.addPlayer("player", frameWidth, frameHeight, 11, pitch);
         playerTeam.addPlayer("player", frameWidth, frameHeight, 10, pitch);
         playerTeam.addPlayer("player", frameWidth, frameHeight, 10, pitch);

         pitch.ball  = ballActor;

        // Opponents, then players, then the ball. The loop below assumes the six units are the
        // first six elements of objects.
        GameState.appendAll(objects,     opponentTeam.players   ); // GATHER PLAYERS
        GameState.appendAll(objects,     playerTeam.players     );

        objects.addElement( ballActor);

         this.sprites = new Point[22];
         this.entities= new Object[8];                  //players + pitch + ball

        // Each unit's weight, energy and body size goes to world under its index 0 to 5. The pitch
        // goes in entity slot 6 and the ball in slot 7.
        for (int i = 0; i< 6; i++)
        {
            Unit unit   = (Unit)objects.elementAt(i);
            world.setStats( (byte)i, unit.weight, unit.energy, unit.bodySize);
            entities[i] = objects.elementAt(i);
        } 
        entities[6] = pitch;
        entities[7] = ballActor;

        updateSprites();

        // Slots 8 to 21 are fixed points derived from the pitch bounds through MathUtil.toInt.
        // Some lie past the pitch edges or at negative coordinates.
        int screenMaxX = MathUtil.toInt( (CourtScene.bounds.x<<6));
        int screenMaxY = MathUtil.toInt( (CourtScene.bounds.z<<6));
        this.sprites[8]     = new Point( screenMaxX/2, screenMaxY - 5);
        sprites[9]     = new Point( screenMaxX/2, screenMaxY / 2);
        this.sprites[10]    = new Point( 5, screenMaxY-5);
        this.sprites[11]    = new Point( screenMaxX - 5, screenMaxY-5);
        this.sprites[12]    = new Point( 5, screenMaxY/2);
        this.sprites[13]    = new Point( screenMaxX - 5, screenMaxY/2);
        this.sprites[14]    = new Point( 5,  5);
        this.sprites[15]    = new Point( screenMaxX / 2,  20);
        this.sprites[16]    = new Point( screenMaxX - 5,  5);
        this.sprites[17]    = new Point( screenMaxX / 2 +40, screenMaxY);
        this.sprites[18]    = new Point( screenMaxX / 2, screenMaxY + 100);

        this.sprites[19]    = new Point( -200, screenMaxY + 140);
        this.sprites[20]    = new Point( screenMaxX / 2 - 200, screenMaxY + 160);
        this.sprites[21]    = new Point( -50, screenMaxY/2);
    }


    private void updateSprites()
    {
        // Every entity must be a Scene. Its position is written to the slot with the same index.
        for (int i = 0; i < entities.length; i++)
            sprites[i] = ((Scene)entities[i]).getPosition();        //copy the current positions of players, pitch and ball
    }


    private void updatePlayers()
    {
         // Defaults apply when no unit qualifies: 6 for the ball carrier and for the kind-11 unit,
         // 18 for the selection. If several units qualify, the last index wins.
         byte ballCarrier   = 6;
         byte gunner        = 6;
         byte selected      = -1;

         for (byte i = 0; i < 6; i++)
         {
             Unit unit = (Unit )entities[i];
             if (unit.payload != null)
                 ballCarrier = i;
             if (unit.kind == 11)
                 gunner = i;
             if (unit.highlighted)
                 selected = i;
         }
        if (selected == -1)
            selected = 18;
         // world.update works on the positions from the previous frame, and the positions are then
         // refreshed for computeMove.
         world.update( ballCarrier,gunner, selected, sprites);
         updateSprites();

         // The pitch, and each player whose moveTowardTarget returns true, gets a new target from
         // computeMove. Players skip this while GameState.state is 1 or 8.
         if ( ((Scene)entities[6]).moveTowardTarget())
         {
            ((Scene)entities[6]).setTargetFromPoint( world.computeMove( 6, sprites));
         } 

         for (byte i=0; i < 6; i++)
         {
             if ( ((Scene)entities[i]).moveTowardTarget() )
             {
                 if (GameState.state  != 1 && GameState.state  != 8)
                 ((Scene)entities[i]).setTargetFromPoint( world.computeMove(i, sprites));
             }
         }
    }



    private void updateGameLogic()
    {
        // The old pause flag is saved before updatePlayers, so a pause that begins during this
        // frame is seen as a rising edge.
        GameState.pausedPrev  = GameState.paused;
        updatePlayers();
        
        if (!GameState.pausedPrev && GameState.paused)
        {
            // On that edge, selectNext runs until no player is selected.
            while ( playerTeam.selectedIndex != -1)     //paused just now
            {
                playerTeam.selectNext();
            }
        }
        // Objects are moved and reset before sorting, so the depth order uses this frame's
        // positions.
        ballActor.moveTowardTarget();
        updateObjects();
        sortLayers();               
        pitch.update();

         if (GameState.keysDown[48] && !GameState.keysPrev[48])
         {
             clockUp = !clockUp;
         }
    }

     public final void drawSprites(Graphics graphics)
    {
        // Paints in the order left by sortLayers, so objects lower on screen cover higher ones.
        for (int i = 0; i < objects.size(); i++)
        {
            ((Scene)objects.elementAt(i)).paint2( graphics);
        }
    }


    private void updateObjects()
    {
        for (int i = 0; i < objects.size(); i++)
        {
            ((Scene)objects.elementAt(i)).reset();
        }
    }

    /* Sorts the objects by their bottom edge so that lower ones are painted later. */
    private void sortLayers()
    {

        Layer layer1, layer2;

        // Bubble sort over all passes, swapping only on a strict comparison, so objects with equal
        // bottoms keep their order. Example: bottoms 50 then 40 are swapped so that 40 paints
        // first.
        for (int i = 0; i < objects.size(); i++)
        {
            for (int j = 0; j < objects.size()-1; j++)
            {
                layer1 = (Layer)objects.elementAt(j);
                layer2 = (Layer)objects.elementAt(j+1);

                if (layer2.getY() + layer2.getHeight() < layer1.getY() + layer1.getHeight())
                {
                    objects.setElementAt( layer1, j+1);
                    objects.setElementAt( layer2, j);
                }
            }
        }

    }


    public final boolean transitionWipe( Graphics graphics)
    {
        // Returns true at once when no wipe is running, which is how render tells that a started
        // wipe has finished.
        if (wipeDone) { return true; }
        int x       = graphics.getTranslateX();
        int y       = graphics.getTranslateY();

        // The translation is removed and the clip reset, so the wipe covers the screen in screen
        // coordinates.
        graphics.translate(-x, -y);

        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
        graphics.setColor(0);             //black
        if (wipeRows[wipeRows.length-1] < stripHeight)
        {
            // Each started strip grows by one pixel per frame up to stripHeight and is drawn as a
            // black band centered on i*stripHeight.
            for (int i = 0; i < wipeRows.length; i++)
            {
                wipeRows[i]     = (wipeRows[i] > 0 && wipeRows[i] < stripHeight)
                                ? wipeRows[i] + 1 : wipeRows[i];
                graphics.fillRect(0, i * stripHeight - wipeRows[i]/2, GameState.screenWidth, wipeRows[i]);
            }
            for (int i = 0; i < wipeRows.length; i++)
            {
                // A strip that reaches wipeThreshold starts the next one. Example: with threshold
                // 3, strip i starts at the end of call 2i. On a 160-pixel screen there are 12
                // strips, so the last reaches 16 on call 37 and call 38 returns true.
                if (wipeRows[i] == wipeThreshold && i + 1 < wipeRows.length && wipeRows[i + 1] == 0)
                {
                    wipeRows[i + 1] = 1;
                }
            }
            return false;
        }
        // Once the last strip is full, the whole screen is filled black on every call.
        graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        return true;
    }



    public final void prepareWipe() {
        // Ignored while a wipe runs, so repeated calls cannot restart it.
        if (!wipeDone) {
            return;
        }
        // One strip per stripHeight rows plus two covers the bottom edge. Only the first strip
        // starts at height 1, and the rest wait at 0.
        wipeRows = new int[GameState.screenHeight / stripHeight + 2];
        wipeRows[0] = 1;
        wipeDone = false;
    }



    public final void drawSpinner(Graphics graphics)
    {
        int y = GameState.screenHeight / 2 - 30;
        int extent = 0;
        int t = (int)GameState.frameCount;

        // The arc's start angle steps 30 degrees per frame. Example: frame 13 gives 13 * 30 = 390,
        // reduced to 30, and the arc spans 20 degrees from there.
        extent = t % 360;
        extent *= 30;
        if (extent > 360) {
                extent %= 360;
        }
        graphics.setColor( 0xffffff);
        GameState.drawCircleArc( graphics, GameState.screenWidth/2, y, 20, extent, 20, true);

        // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
        graphics.drawString( GameState.texts[29], GameState.centerX, GameState.centerY, 17);

    }

}
