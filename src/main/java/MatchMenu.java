import javax.microedition.lcdui.Graphics;

/**
 * The menu between the title and a match: shows the two teams and the entries match, the three
 * training lessons and exit. Up and down move the selection; 5, fire or the left soft key choose.
 */
public final class MatchMenu {
    // texts[1..5]: match, shooting, moving and passing lessons, exit
    private static final int[] entryTexts = {1, 2, 3, 4, 5};
    // the game state each entry starts the match in: a match, then Director's lessons 12, 15, 18
    private static final int[] entryStates = {0, 12, 15, 18};
    /**
     * Always 0 to 4 after update: one index per entry, with exit last.
     */
    public int selection;
    public int defaultSelection = 0;
    private Team playerTeam;
    private Team opponentTeam;
    private GameScreen2 screen;

    public MatchMenu(Team playerTeam, Team opponentTeam, GameScreen2 screen) {
        this.playerTeam = playerTeam;
        this.opponentTeam = opponentTeam;
        this.screen = screen;
        reset();
    }

    public final void update() {
        // Edge-triggered: a key counts only in the frame it goes down. 50 and 56 are the
        // characters '2' and '8'.
        if (GameState.keysDown[15] && !GameState.keysPrev[15] || GameState.keysDown[50] && !GameState.keysPrev[50]) {
            // Adding length minus one keeps the remainder non-negative: from 0 it wraps to 4.
            selection = (selection + entryTexts.length - 1) % entryTexts.length;
        }
        if (GameState.keysDown[17] && !GameState.keysPrev[17] || GameState.keysDown[56] && !GameState.keysPrev[56]) {
            selection = (selection + 1) % entryTexts.length;
        }
        if (GameState.keysDown[53] && !GameState.keysPrev[53] || GameState.keysDown[21] && !GameState.keysPrev[21]
                || GameState.keysDown[19] && !GameState.keysPrev[19]) {
            // Only the first four entries start a match; the fifth, exit, sets the running flag
            // instead.
            if (selection < entryStates.length) {
                GameState.state = (byte)entryStates[selection];
                screen.changeState(screen.STATE_MATCH);
            } else {
                GameScreen.running = true;
            }
        }
        // Comes after every edge check above, which compare keysDown with keysPrev.
        GameState.updateKeys();
    }

    public final void render(Graphics g) {
        g.setColor(0x304060);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        screen.drawSpriteText(g, playerTeam.teamName, 4, 6);
        screen.drawSpriteText(g, GameState.texts[7], 4, 16);
        screen.drawSpriteText(g, opponentTeam.teamName, 4, 26);
        // The arrow uses the same spacing, so it sits on the selected line.
        int lineHeight = screen.font.getHeight() + 4;
        int top = 50;
        for (int i = 0; i < entryTexts.length; i++) {
            g.setColor(i == selection ? 0xffffff : 0xa0a0a0);
            g.drawString(GameState.texts[entryTexts[i]], 20, top + i * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        screen.arrowSprite.setFrame(1);
        screen.arrowSprite.setPosition(6, top + selection * lineHeight);
        screen.arrowSprite.paint(g);
    }

    /**
     * After this, render fails on the null screen; reset does not restore it.
     */
    public final void release() {
        playerTeam = null;
        opponentTeam = null;
        screen = null;
    }

    public final void reset() {
        selection = 0;
    }
}
