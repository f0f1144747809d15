/*
 * Draws a particle effect whose strength follows a 4000-tick schedule: at set ticks burst takes a
 * level from 0 to 5, and each frame up to that many free slots are respawned. A particle lives
 * four frames, and its remaining life also picks its shape: long streak, short streak, small ring,
 * large ring, then its slot is free again. Positions are stored halved in bytes and doubled when
 * drawn.
 */
import javax.microedition.lcdui.Graphics;

public final class SnowEffect {
    private byte[][] particles;
    private byte maxParticles;
    private byte burst;
    private int tick = 0;

    // constructor
    public SnowEffect() {
        maxParticles = 24;
        particles = new byte[3][maxParticles];
        burst = 0;
        // Starts at a random point in the schedule.
        tick = GameState.randomUpTo(3998);
    }

    // draw particles
    public final void render(Graphics g) {
        // Read before the switch, so a new level takes effect on the next frame. This copy both
        // counts the respawns left and offsets the streaks, so later slots get a smaller offset
        // once respawns happen.
        int burstLeft = burst;
        tick++;
        switch (tick % 4000) {
        case 100:
            burst = 0;
            break;
        case 130:
            burst = 1;
            break;
        case 200:
            burst = 2;
            break;
        case 250:
            burst = 1;
            break;
        case 340:
            burst = 2;
            break;
        case 500:
            burst = 3;
            break;
        case 600:
            burst = 4;
            break;
        case 650:
            burst = 5;
            break;
        case 750:
            burst = 4;
            break;
        case 800:
            burst = 3;
            break;
        case 850:
            burst = 2;
            break;
        case 900:
            burst = 1;
            break;
        case 950:
            burst = 0;
            break;
        case 1150:
            burst = 1;
            break;
        case 1250:
            burst = 0;
            break;
        case 3999:
            // Wraps the counter so the schedule repeats.
            tick = 0;
            break;
        default:
            break;
        }
        g.setColor(200, 180, 200);
        for (int i = 0; i < maxParticles; i++) {
            if (particles[0][i] > 0) {
                switch (particles[0][i]) {
                case 1: // large ring
                    g.drawArc((particles[1][i] << 1), (particles[2][i] << 1) + 30, 10, 6, 0, 359);
                    break;
                case 2: // small ring
                    g.drawArc((particles[1][i] << 1), (particles[2][i] << 1) + 30, 5, 3, 0, 359);
                    break;
                case 3: // short streak
                    g.drawLine((particles[1][i] << 1) + burstLeft * 10, (particles[2][i] << 1) + 30, particles[1][i] << 1, (particles[2][i] << 1) - 30);
                    break;
                case 4: // long streak
                    g.drawLine(particles[1][i] << 1, (particles[2][i] << 1) - burstLeft * 10, (particles[1][i] << 1) - 50, (particles[2][i] << 1) - 110);
                    break;
                default:
                    break;
                }
                particles[0][i]--;
            } else {
                // respawn a particle while the burst lasts
                if (burstLeft > 0) {
                    particles[0][i] = 4;
                    particles[1][i] = (byte)GameState.randomUpTo(128);
                    particles[2][i] = (byte)(GameState.randomUpTo(100) + 28);
                    burstLeft--;
                }
            }
        }
    }
}
