import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README does in a window, then plays
 * it with its keys: the loop is stopped so that each test runs the ticks and paints itself.
 */
public class Play
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static Game game;
    public static Image screen;
    public static Graphics graphics;

    public static Game start() throws Exception
    {
        if (game == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "cMIDlet"});
            for (int i = 0; i < 200 && cMIDlet.screen == null; i++)
            {
                Thread.sleep(50);
            }
            game = cMIDlet.screen;
            screen = Image.createImage(176, 220);
            graphics = screen.getGraphics();
        }
        return game;
    }

    /** The game with its loop stopped, back on the title. */
    public static Game stopped() throws Exception
    {
        start().shutdown();
        Thread.sleep(120);
        Game.title = true;
        Game.mode = Game.carType = 0;
        Game.hardMode = false;
        return game;
    }

    /** A new race from the title, with the given choices. */
    public static void race(int mode, int carType) throws Exception
    {
        stopped();
        Game.mode = mode;
        Game.carType = carType;
        press(FIRE);
        game.titleTick();
        release(FIRE);
    }

    public static void press(int keyCode)
    {
        game.keyPressed(keyCode);
    }

    public static void release(int keyCode)
    {
        game.keyReleased(keyCode);
    }

    /** One key pressed for a tick, then released. */
    public static void key(int keyCode)
    {
        press(keyCode);
        ticks(1);
        release(keyCode);
    }

    public static void ticks(int count)
    {
        for (int i = 0; i < count; i++)
        {
            if (Game.title)
            {
                game.titleTick();
            }
            else
            {
                game.tick();
            }
            game.paint(graphics);
        }
    }

    /** Ticks until the condition holds, at most limit ticks; returns whether it did. */
    public static boolean until(Condition condition, int limit)
    {
        for (int i = 0; i < limit; i++)
        {
            if (condition.holds())
            {
                return true;
            }
            ticks(1);
        }
        return condition.holds();
    }

    public interface Condition
    {
        boolean holds();
    }

    /** Whether an effect of this sprite and animation is on the screen now. */
    public static boolean effect(int sprite, int animation)
    {
        for (int i = 0; i < Game.effectCount; i++)
        {
            if (Game.effects[i].sprite == Game.sprites[sprite] && Game.effects[i].animIndex == animation)
            {
                return true;
            }
        }
        return false;
    }

    /** How many pixels of this colour the screen has in the rectangle. */
    public static int pixels(int x, int y, int width, int height, int color)
    {
        int[] area = new int[width * height];
        screen.getRGB(area, 0, width, x, y, width, height);
        int count = 0;
        for (int i = 0; i < area.length; i++)
        {
            if ((area[i] & 0xffffff) == (color & 0xffffff))
            {
                count++;
            }
        }
        return count;
    }

    public static void clear()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        Sprite.setGraphics(graphics);
    }

    public static Car find(int kind)
    {
        for (int i = 0; i < Game.carCount; i++)
        {
            if (Game.cars[i].kind == kind && !Game.cars[i].disabled)
            {
                return Game.cars[i];
            }
        }
        return null;
    }

    /** Nothing more spawns from the track's slots this race. */
    public static void emptyTrack()
    {
        for (int i = 0; i < Track.slotUsed.length; i++)
        {
            Track.slotUsed[i] = true;
        }
    }

    /** Frees the first slot of this kind, nothing else spawning; returns its position. */
    public static int onlySlot(int kind)
    {
        emptyTrack();
        for (int i = 0; ; i++)
        {
            if (Track.slotData[i * 5 + 2] == kind)
            {
                Track.slotUsed[i] = false;
                return Track.slotData[i * 5 + 1];
            }
        }
    }

    /** Moves the player, the camera and every car so that the player is at z Track units. */
    public static void placePlayer(int z)
    {
        int shift = (z << 8) - Game.player.posZ;
        for (int i = 0; i < Game.carCount; i++)
        {
            Game.cars[i].posZ += shift;
        }
        Game.camera.posZ = z << 8;
        Track.segmentIndex = 0;
        Track.checkpoint = 0;
        Track.blocked = false;
        for (int i = 0; i < Track.slotUsed.length; i++)
        {
            if (Track.slotData[i * 5 + 1] < z)
            {
                Game.track.progress = i + 1;
            }
        }
    }
}
