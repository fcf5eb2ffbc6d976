import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Job 1: the MIDlet starts in the emulator on its title screen, and the loop runs. */
public class StartTest
{
    @Test
    public void startsOnTheTitleWithTheLoopRunning() throws Exception
    {
        Game game = Play.start();
        assertSame(game, Display.getDisplay(cMIDlet.instance).getCurrent());
        assertTrue(Game.title);
        assertEquals(0, Game.choice);
        // Only the loop reads the keys.
        Play.press(Play.DOWN);
        Play.release(Play.DOWN);
        for (int i = 0; i < 40 && Game.choice == 0; i++)
        {
            Thread.sleep(50);
        }
        assertEquals(1, Game.choice);
    }
}
