/*
 * Loads and paints sprites without a running race: animation counts and palette colours from the
 * files, scaled tinted copies, mirroring and palette choice, the image cache and a sprite built in
 * memory. Each drawing test clears to black, paints at (88, 100) and counts pixels of one exact
 * colour in a rectangle.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 15: the sprite files load; scaled tinted copies, flips, palettes and the image cache. */
public class SpriteTest
{
    @Test
    public void theSpriteFilesLoadWithTheirAnimationsAndColours() throws Exception
    {
        Play.start();
        // indexes and animations pair by position: a sprite index, then its number of animations.
        int[] indexes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 27, 28, 29, 30, 40};
        int[] animations = {31, 31, 31, 31, 31, 2, 2, 3, 4, 16, 5, 16, 3, 5, 11};
        for (int i = 0; i < indexes.length; i++)
        {
            assertEquals(animations[i], Game.sprites[indexes[i]].animationLengths.length);
        }
        // ARGB 4444 0xFE22: each nibble times 17.
        assertEquals(0xffee2222, Game.sprites[0].palettes[0][1]);
        // The hover palette index used by EventTest must lie within sprite 6's palettes.
        assertTrue(Game.sprites[6].palettes.length > Track.hoverPalette);
    }

    @Test
    public void farCarsAreDrawnFromTintedScaledCopies() throws Exception
    {
        Play.stopped();
        Sprite car = Game.sprites[0];
        // At level 255 the full 24 x 16 part draws: 384 pixels of colour 1.
        assertEquals(3, car.children.length);
        Play.clear();
        car.paint(0, 88, 100, 0, 255);
        assertEquals(24 * 16, Play.pixels(60, 90, 60, 40, car.palettes[0][1]));
        // Level 30 is the copy at scale 48: 24 x 16 becomes 4 x 3, with 72% of its colour.
        Play.clear();
        car.paint(0, 88, 100, 0, 30);
        assertEquals(12, Play.pixels(60, 90, 60, 40, Game.blendColor(0xff6080d0, car.palettes[0][1], 72)));
    }

    @Test
    public void flipsAndPalettesApply() throws Exception
    {
        Play.stopped();
        Sprite hover = Game.sprites[6];
        // Palette 2 is selected and flag 0x80 passed to paint; the run must start at 70, 8 left of
        // its unmirrored start at 78.
        hover.selectPalette(2);
        Play.clear();
        // The 28 wide part at -10, mirrored, stands from x - 18 to x + 10.
        hover.paint(0, 88, 100, 0x80, 0);
        assertEquals(28, Play.pixels(60, 100, 60, 1, hover.palettes[2][1]));
        assertEquals(28, Play.pixels(70, 100, 28, 1, hover.palettes[2][1]));
        hover.selectPalette(0);
        Play.clear();
        hover.paint(0, 88, 100, 0, 0);
        assertEquals(28, Play.pixels(78, 100, 28, 1, hover.palettes[0][1]));
    }

    @Test
    public void cachedImagesAreUsedThenReleasedAndRebuilt() throws Exception
    {
        Play.stopped();
        Sprite objects = Game.sprites[7];
        Play.clear();
        objects.paint(0, 88, 100, 0, 0);
        // The first paint builds the image, the second reuses the same object.
        Image cached = objects.currentImages[0];
        assertNotNull(cached);
        objects.paint(0, 88, 100, 0, 0);
        assertSame(cached, objects.currentImages[0]);
        // Released, painting still draws all 10 x 12 = 120 pixels but leaves currentImages null;
        // after resetPalettes a paint builds a new image.
        objects.releaseImages();
        Play.clear();
        objects.paint(0, 88, 100, 0, 0);
        assertNull(objects.currentImages);
        assertEquals(10 * 12, Play.pixels(60, 90, 60, 40, objects.palettes[0][1]));
        objects.resetPalettes();
        objects.paint(0, 88, 100, 0, 0);
        assertNotNull(objects.currentImages[0]);
        assertNotSame(cached, objects.currentImages[0]);
    }

    @Test
    public void aComposedSpriteDrawsItsFramesPastTheFirst127Records() throws Exception
    {
        Play.stopped();
        // 130 frames of one record each: records 0 to 128 show a 2 x 2 part, record 129 a 4 x 4 one.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {0, 0, 4, 0, 4, 2, 0, 1, 2, 0, 0, 0, (byte) 0xff, 0x31, (byte) 0xf1, 2, 0, 0, 0, 1, 0, 2, 0, 2, 2, 4, 4, (byte) 130, 0});
        for (int i = 0; i < 130; i++)
        {
            // i / 129 is 0 for records 0 to 128 and 1 for record 129.
            file.write(new byte[] {(byte) (i / 129), 0, 0, 0});
        }
        // (byte) 130 is -126 in Java, so frame 129 exists only if the loader reads this count
        // unsigned.
        file.write(new byte[] {(byte) 130, 0});
        for (int i = 0; i < 130; i++)
        {
            file.write(1);
        }
        file.write(new byte[] {0, 0, 0, 0});
        Sprite sprite = new Sprite();
        sprite.load(new ByteArrayInputStream(file.toByteArray()));
        Play.clear();
        sprite.paint(129, 88, 100, 0, 0);
        assertEquals(16, Play.pixels(80, 90, 20, 20, sprite.palettes[0][1]));
    }
}
