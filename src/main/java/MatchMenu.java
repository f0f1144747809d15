import javax.microedition.lcdui.Graphics;

public final class MatchMenu {
    public int selection;
    public int defaultSelection;

    public MatchMenu(Team playerTeam, Team opponentTeam, GameScreen2 screen) {
    }

    public final void update() {
    }

    public final void render(Graphics g) {
    }

    public final void release() {
    }

    public final void reset() {
    }
}
