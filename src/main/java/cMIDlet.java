/*
 * Creates one Game canvas on the first startApp and shows it, then forwards lifecycle calls:
 * resume on every start, pause on pause, and shutdown before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
    public static cMIDlet instance;

    public static Game screen;
    /**
     * Seeds Game.random.
     */
    public static long seed = 0x12345678L;

    public cMIDlet()
    {
        instance = this;
    }

    public void startApp()
    {
        if (screen == null)
        {
            screen = new Game();

            Display.getDisplay(this).setCurrent(screen);
        }
        screen.resume();
    }

    public void destroyApp(boolean unconditional)
    {
        screen.shutdown();
        notifyDestroyed();
    }

    public void pauseApp()
    {
        screen.pause();
    }
}
