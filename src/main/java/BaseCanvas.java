/*
 * Makes every game canvas switch to full-screen mode when it is constructed.
 */
import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas implements Runnable
{
    public BaseCanvas()
    {
        setFullScreenMode(true);
    }
}
