/*
 * Loads a palette-based sprite sheet from a stream and draws its frames on a shared Graphics. load
 * reads a little-endian header whose flag bits pick which sections follow: palettes, run-length
 * pixel indices, frame sizes and, for composed sprites, parts, part records, cells and animations.
 * Drawing decodes a frame's runs into the static pixelBuffer, then draws it directly or through a
 * per-palette Image cache that resetPalettes turns on. Composed sprites draw each frame as a list
 * of positioned, flippable parts, and createChildren adds scaled copies that paint picks by a
 * level value. setGraphics must run before any paint, and all instances share the static buffer,
 * size and counter fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    /**
     * When set, pixels drawn from the decode buffer keep their alpha; images cached for composed
     * parts keep alpha whatever this bit says.
     */
    public static final int flagProcessAlpha= 0x10000;
    /**
     * When set, selectFrame reports defaultWidth and defaultHeight for every frame instead of
     * reading the per-frame tables.
     */
    public static final int flagDefaultSize= 0x400;
    /**
     * One colour array per palette, each colour already passed through Game.convertColor by load.
     */
    public int[][] palettes;
    /**
     * The palette decodePixels reads; it is either one of palettes or an array installed by
     * setPalette.
     */
    public int[] currentPalette;
    public int defaultWidth, defaultHeight, frameCount;
    /**
     * indexShift splits each pixel byte: the bits above it are a run length and the bits below it,
     * kept by indexMask, a palette index. With a shift of 4 the mask is 15.
     */
    public int indexShift, indexMask;
    public int pixelCount;
    /**
     * One Image array per palette, allocated lazily by selectPalette; while this is null nothing
     * is cached and paint decodes on every draw.
     */
    public Image[][] imageCache;
    public Image[] currentImages;
    /**
     * Scaled copies made by createChildren; each one serves the levels from its own minLevel to
     * its maxLevel.
     */
    public Sprite[] children;
    public int minLevel, maxLevel;
    /**
     * Scratch counters shared by all instances and methods. paint keeps its record cursor in index
     * and limit, so nothing called inside that loop may change them.
     */
    public static int index, limit;
    /**
     * Also scratch: it holds the current part number while paint draws and the palette size while
     * load reads.
     */
    public static int frameIndex;
    /**
     * Set by selectFrame; they keep their last values when the frame number is out of range.
     */
    public static int currentWidth, currentHeight;
    public long flags;

    public static Graphics graphics;
    /**
     * Run-length pixel stream expanded by decodePixels.
     */
    public byte[] pixelIndices;
    public static int[] pixelBuffer;
    /**
     * Start of each frame's or part's data in pixelIndices.
     */
    public short[] frameOffsets;
    /**
     * Width then height of each part, two bytes per part, read as signed bytes.
     */
    public byte[] frameSizes;
    public int frameSizeCount;
    /**
     * Four bytes per record: a 13-bit part number across bytes 0 and 1, flip bits 0x20 and 0x40 in
     * byte 1, and signed x and y offsets in bytes 2 and 3.
     */
    public byte[] frameRecords;
    public int frameRecordCount;
    /**
     * For each composed frame, its first record number and its record count in frameRecords.
     */
    public short[] recordStarts;
    public byte[] recordCounts;
    public byte[] widths, heights;
    public static byte[] tempBytes;
    public byte[] nibbles;
    /**
     * First cell of each animation in cellData, built as prefix sums of animationLengths.
     */
    public short[] animationStarts;
    public byte[] animationLengths;
    public byte[] cellData;
    public int cellCount;
    public static Image tempImage;

    public Sprite()
    {
        // The buffer is static and made only once, so every decoded frame or part, including those
        // of scaled copies, must fit in 15500 pixels.
        if (Sprite.pixelBuffer == null)
        {
            Sprite.pixelBuffer = new int[15500];
        }
    }

    /**
     * Every draw goes to this Graphics, so it must be set before paint is called.
     */
    public static final void setGraphics(Graphics g)
    {
        graphics = g;
    }
    /**
     * Maps flip bits to MIDP Sprite transform values: 0x40 a vertical flip, 0x80 a horizontal
     * flip and both a half turn.
     */
    public static final int getTransform(int opt)
    {
        switch (opt & 0xc0)
        {
            case 0x40:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            case 0x80:
                return javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
            case 0xc0:
                return javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
            default:
                return 0;
        }
    }
    /**
     * Requires imageCache to be non-null, as after resetPalettes. Clearing currentPalette and this
     * palette's cache slot makes selectPalette see a change and hand out a fresh empty image
     * array, so every frame is rebuilt with the new colour; the edited palette is left selected.
     */
    public void setPaletteColor(int palette, int entry, int color)
    {
        currentPalette = null;
        imageCache[palette] = null;
        palettes[palette][entry] = color;
        selectPalette(palette);
    }
    /**
     * Draws frame at (x, y), with flip bits 0x40 and 0x80 in transform; level picks a scaled child
     * when it lies outside this sprite's own range.
     */
    public void paint(int frame, int x, int y, int transform, int level)
    {
        // The first child whose range holds level draws instead. If none does and level is below
        // minLevel, the last child, which has the smallest scale, draws; a level above maxLevel
        // with no match falls through to this sprite.
        if (this.children != null && (level < this.minLevel || level > this.maxLevel))
        {
            this.limit = this.children.length;
            for (this.index = 0; this.index < this.limit; this.index++)
            {
                if (level < this.children[this.index].minLevel || level > this.children[this.index].maxLevel)
                    continue;
                this.children[this.index].paint(frame, x, y, transform, level);
                return;
            }
            if (level < this.minLevel)
            {
                this.children[this.children.length - 1].paint(frame, x, y, transform, level);
                return;
            }
        }
        // Without frameSizes the sprite is simple: each frame is one run-length image sized by
        // selectFrame.
        if (this.frameSizes == null)
        {
            this.selectFrame(frame);
            // Without a cache the frame is decoded into pixelBuffer on every draw; flipping needs
            // a temporary Image because drawRGB cannot transform.
            if (this.currentImages == null)
            {
                this.decodePixels(frame, Sprite.currentWidth * Sprite.currentHeight);
                if ((transform & 0xc0) != 0)
                {
                    Sprite.tempImage = Image.createRGBImage(Sprite.pixelBuffer, Sprite.currentWidth, Sprite.currentHeight, (this.flags & flagProcessAlpha) != 0L);
                    Sprite.graphics.drawRegion(Sprite.tempImage, 0, 0, Sprite.currentWidth, Sprite.currentHeight, Sprite.getTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    Sprite.graphics.drawRGB(Sprite.pixelBuffer, 0, Sprite.currentWidth, x, y, Sprite.currentWidth, Sprite.currentHeight, (this.flags & flagProcessAlpha) != 0L);
                }
            }
            else
            {
                // With a cache the frame's image is built once per palette, on first use.
                if (this.currentImages[frame] == null)
                {
                    this.createFrameImage(frame, transform);
                }
                if ((transform & 0xc0) != 0)
                {
                    Sprite.graphics.drawRegion(this.currentImages[frame], 0, 0, Sprite.currentWidth, Sprite.currentHeight, Sprite.getTransform(transform), x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    Sprite.graphics.drawImage(this.currentImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            return;
        }
        // Composed path: a frame is the list of records starting at recordStarts[frame],
        // recordCounts[frame] entries long.
        if (frame >= this.frameCount)
        {
            return;
        }
        this.selectFrame(frame);
        // A frame whose bounding box is 1 pixel or less in either direction is skipped, which
        // covers frames with no records, whose size is 0 by 0.
        if (Sprite.currentWidth <= 1 || Sprite.currentHeight <= 1)
        {
            return;
        }
        int flip = 0;
        int drawX = 0;
        int drawY = 0;
        // limit walks the record numbers while index counts how many have been drawn.
        this.limit = this.recordStarts[frame];
        for (this.index = 0; this.index < this.recordCounts[frame]; this.index++, this.limit++)
        {
            this.frameIndex = Sprite.recordFrame(this, this.limit);
            flip = 0;
            drawX = x + Sprite.recordOffsetX(this, this.limit);
            drawY = y + Sprite.recordOffsetY(this, this.limit);
            // A horizontal flip mirrors the part about x, so its right edge lands where its left
            // edge would. With x 100, offset 5 and part width 10, the part draws at 105 unflipped
            // and at 85 flipped, covering 85 to 95.
            if ((transform & 0x80) != 0)
            {
                drawX = x - Sprite.recordOffsetX(this, this.limit) - Sprite.frameWidth(this, this.frameIndex);
                flip ^= 0x80;
            }
            if ((transform & 0x40) != 0)
            {
                drawY = y - Sprite.recordOffsetY(this, this.limit) - Sprite.frameHeight(this, this.frameIndex);
                flip ^= 0x40;
            }
            // Record flips XOR with the sprite's flips, so a part flipped both in its record and
            // by transform draws unflipped. Record bit 0x20 is horizontal and 0x40 vertical.
            if ((Sprite.recordFlags(this, this.limit) & 0x20) != 0)
            {
                flip ^= 0x80;
            }
            if ((Sprite.recordFlags(this, this.limit) & 0x40) != 0)
            {
                flip ^= 0x40;
            }
            // Masked sizes drive decoding; parts of 1 pixel or less in either direction are not
            // drawn.
            int width = Sprite.frameWidth(this, this.frameIndex) & 0xff;
            int height = Sprite.frameHeight(this, this.frameIndex) & 0xff;
            if (width <= 1 || height <= 1)
            {
                continue;
            }
            // Same choice as the simple path: decode and draw without a cache, or build once and
            // reuse the cached part image.
            if (this.currentImages == null)
            {
                this.decodePixels(this.frameIndex, width * height);
                if ((flip & 0xc0) != 0)
                {
                    Sprite.tempImage = Image.createRGBImage(Sprite.pixelBuffer, width, height, (this.flags & flagProcessAlpha) != 0L);
                    Sprite.graphics.drawRegion(Sprite.tempImage, 0, 0, width, height, Sprite.getTransform(flip), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                Sprite.graphics.drawRGB(Sprite.pixelBuffer, 0, width, drawX, drawY, width, height, (this.flags & flagProcessAlpha) != 0L);
                continue;
            }
            if (this.currentImages[this.frameIndex] == null)
            {
                this.createFrameImage(this.frameIndex, transform);
            }
            if ((flip & 0xc0) != 0)
            {
                Sprite.graphics.drawRegion(this.currentImages[this.frameIndex], 0, 0, width, height, Sprite.getTransform(flip), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            Sprite.graphics.drawImage(this.currentImages[this.frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * cellData holds 5-byte cells grouped into animations by animationStarts. Only the 13-bit
     * frame number from the first two bytes is returned.
     */
    public int readCell(int animation, int entry)
    {
        // entry becomes the cell's index across all animations; with an animation start of 3 and
        // entry 1, cell 4 is read from bytes 20 and 21.
        entry = Sprite.animationStart(this, animation) + entry;
        return (this.cellData[entry * 5 + 0] & 0xFF) + ((this.cellData[entry * 5 + 1] & 0x1F) << 8);
    }
    /**
     * Expands run-length bytes from frameOffsets[frame] into pixelBuffer until count pixels are
     * written. Each byte's high bits, shifted down by indexShift, give the extra repeats and its
     * low bits the palette index; with indexShift 4, byte 0x23 writes palette entry 3 three times.
     */
    public void decodePixels(int frame, int count)
    {
        int source = this.frameOffsets[frame];
        int written = 0;
        int run = 0;
        while (written < count)
        {
            run = (this.pixelIndices[source] & 0xff) >> this.indexShift;
            if (run == 0)
            {
                Sprite.pixelBuffer[written++] = this.currentPalette[this.pixelIndices[source++] & this.indexMask];
                continue;
            }
            int color = this.currentPalette[this.pixelIndices[source++] & this.indexMask];
            // run becomes the last index to fill, so run + 1 pixels are written in all.
            run += written;
            while (run >= written)
            {
                Sprite.pixelBuffer[written++] = color;
            }
        }
    }
    /**
     * Splits the level scale into bands: this sprite keeps the top band from minLevel up, and
     * child i covers a lower band, with a scale in 1/256 units equal to its maxLevel. With levels
     * 4, 255/5*4 is 204, so minLevel is 102 and the children get scale 102 over 48 to 102, 48 over
     * 12 to 48, and 12 over -18 to 12. The copy constructor reads the frame tables, so this needs
     * a composed sprite.
     */
    public void createChildren(int levels, int ignored, int maxLevel, int tintColor)
    {
        if (levels <= 1)
        {
            return;
        }
        this.minLevel = 306 - 255 / (levels + 1) * 4;
        this.maxLevel = maxLevel;
        this.children = new Sprite[levels - 1];
        for (int i = 1; i < levels; i++)
        {
            this.children[i - 1] = new Sprite(this, 255 / (i + 4) * 6 - 255 / (levels + 1) * 4, tintColor);
            this.children[i - 1].maxLevel = 255 / (i + 4) * 6 - 255 / (levels + 1) * 4;
            this.children[i - 1].minLevel = 255 / (i + 1 + 4) * 6 - 255 / (levels + 1) * 4;
        }
    }

    /**
     * Reads each section in stream order, each gated by flag bits; a failure inside a guarded
     * block is swallowed and the fields keep whatever was read so far.
     */
    public void load(InputStream inputStream)
    {
        try
        {
            // Four bytes, least significant first.
            this.flags = inputStream.read() & 0xff | (inputStream.read() & 0xff) << 8 | (inputStream.read() & 0xff) << 16 | (inputStream.read() & 0xff) << 24;
            try
            {
                // Default size and frame count are present only when bits 0x200, 0x800 and 0x40000
                // are all clear.
                if ((this.flags & 0x40a00L) == 0L)
                {
                    this.defaultWidth = inputStream.read() & 0xff;
                    this.defaultHeight = inputStream.read() & 0xff;
                    this.frameCount = inputStream.read() & 0xff;
                }
                // indexShift is present when any of 0x8, 0x10 or 0x40000 is set; otherwise it
                // stays as it was.
                if ((this.flags & 0x40018L) != 0)
                {
                    this.indexShift = inputStream.read() & 0xff;
                }
                this.pixelCount = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                // Keeps the low indexShift bits; with a shift of 4 it is 15.
                this.indexMask = 255 >> 8 - this.indexShift;
                // Palette count, then entries per palette, then each colour as two little-endian
                // bytes passed through Game.convertColor.
                this.palettes = new int[inputStream.read() & 0xff][];//number of palettes
                this.frameIndex = inputStream.read() & 0xff;//entries per palette
                for (this.index = 0; this.index < this.palettes.length; this.index++)
                {
                    this.palettes[this.index] = new int[this.frameIndex];
                    for (this.limit = 0; this.limit < this.frameIndex; this.limit++)
                    {
                        this.palettes[this.index][this.limit] = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                        this.palettes[this.index][this.limit]= Game.convertColor(this.palettes[this.index][this.limit]);
                    }
                }
                // Bit 0x4 set means no pixel stream follows here.
                if ((this.flags & 0x4) == 0L)
                {
                    this.pixelIndices = new byte[this.pixelCount];
                    inputStream.read(this.pixelIndices);
                }
            }
            catch (Exception exception)
            {
            }
            System.gc();
            if ((this.flags & 0xa00L) != 0L)
            {
                // Per-frame width and height pairs are stored into widths and heights, which
                // selectFrame reads.
                this.index = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                this.widths = new byte[this.index];
                this.heights = new byte[this.index];
                this.recordStarts = new short[this.index];
                this.recordCounts = new byte[this.index];
                tempBytes = new byte[this.index * 2];
                inputStream.read(tempBytes);
                for (this.limit = 0; this.limit < this.index; this.limit++)
                {
                    this.widths[this.limit] = tempBytes[this.limit * 2];
                    this.heights[this.limit] = tempBytes[this.limit * 2 + 1];
                }
                tempBytes = null;
                // frameCount follows the length of the size table.
                this.frameCount = this.widths.length;
            }
            // One 16-bit little-endian offset per frame into pixelIndices.
            if ((this.flags & 0x10L) != 0L)
            {
                this.frameOffsets = new short[this.frameCount];
                for (this.index = 0; this.index < this.frameCount; this.index++)
                {
                    this.frameOffsets[this.index] = (short)((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8));
                }
            }
            // Running total that becomes each frame's first record number.
            short recordIndex = 0;
            if ((this.flags & 0x40000L) != 0L)
            {
                try
                {
                    // Composed layout in order: part offsets, part sizes, records, per-frame
                    // record counts, cells and animation lengths, each preceded by a 16-bit
                    // little-endian count. Here frameCount briefly holds the part count until the
                    // frame count read later replaces it.
                    this.frameCount = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    this.frameOffsets = new short[this.frameCount];
                    for (this.index = 0; this.index < this.frameCount; this.index++)
                    {
                        this.frameOffsets[this.index] = (short)((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8));
                    }
                }
                catch (Exception exception)
                {
                }
                try
                {
                    this.index = (short)((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8));
                    this.frameSizes = new byte[this.index * 2];
                    this.frameSizeCount = this.index;
                    inputStream.read(this.frameSizes);
                    this.limit = (short)((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8));
                    this.frameRecords = new byte[this.limit * 4];
                    this.frameRecordCount = this.limit;
                    inputStream.read(this.frameRecords);
                    this.limit = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    this.frameCount = this.limit;
                    this.widths = new byte[this.limit];
                    this.heights = new byte[this.limit];
                    this.recordStarts = new short[this.limit];
                    this.recordCounts = new byte[this.limit];
                    inputStream.read(this.recordCounts);
                    // compute each frame's bounding box from its records
                    for (this.index = 0; this.index < this.limit; this.index++)
                    {
                        // The bounding box of all the frame's parts becomes the frame's width and
                        // height in widths and heights. Frames with no records get 0 by 0.
                        byte count = this.recordCounts[this.index];
                        // recordStarts are prefix sums of recordCounts: counts 2, 0, 3 give starts
                        // 0, 2, 2.
                        this.recordStarts[this.index] = recordIndex;
                        if (count > 0)
                        {
                            // Parts at (-4, -10) sized 8 by 10 and at (2, -6) sized 6 by 4 give x
                            // from -4 to 8 and y from -10 to 0, so the frame is 12 by 10.
                            this.frameIndex = (this.frameRecords[recordIndex * 4 + 0] & 0xff) + ((this.frameRecords[recordIndex * 4 + 1] & 0x1f) << 8);
                            byte minX = this.frameRecords[recordIndex * 4 + 2];
                            byte minY = this.frameRecords[recordIndex * 4 + 3];
                            int maxX = minX + this.frameSizes[this.frameIndex * 2 + 0];
                            int maxY = minY + this.frameSizes[this.frameIndex * 2 + 1];
                            for (int i = 1; i < count; i++)
                            {
                                this.frameIndex = (this.frameRecords[(recordIndex + i) * 4 + 0] & 0xff) + ((this.frameRecords[(recordIndex + i) * 4 + 1] & 0x1F) << 8);
                                byte partX = this.frameRecords[(recordIndex + i) * 4 + 2];
                                byte partY = this.frameRecords[(recordIndex + i) * 4 + 3];
                                if (partX < minX)
                                {
                                    minX = partX;
                                }
                                if (partY < minY)
                                {
                                    minY = partY;
                                }
                                int partRight = partX + this.frameSizes[this.frameIndex * 2 + 0];
                                int partBottom = partY + this.frameSizes[this.frameIndex * 2 + 1];
                                if (partRight > maxX)
                                {
                                    maxX = partRight;
                                }
                                if (partBottom <= maxY)
                                {
                                    continue;
                                }
                                maxY = partBottom;
                            }
                            recordIndex += count;
                            this.widths[this.index] = (byte)(maxX - minX);
                            this.heights[this.index] = (byte)(maxY - minY);
                            continue;
                        }
                        this.widths[this.index] = 0;
                        this.heights[this.index] = 0;
                    }
                    this.limit = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    this.cellData = new byte[this.limit * 5];
                    this.cellCount = this.limit;
                    inputStream.read(this.cellData);
                    this.limit = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    this.animationStarts = new short[this.limit];
                    this.animationLengths = new byte[this.limit];
                    inputStream.read(this.animationLengths);
                    // Prefix sums of animationLengths, used by readCell. For lengths 3, 0, 2 the
                    // offsets are 0, 3, 3.
                    short s = 0;
                    for (this.index = 0; this.index < this.limit; this.index++)
                    {
                        this.animationStarts[this.index] = s;
                        s = (short)(s + this.animationLengths[this.index]);
                    }
                    // After a complete composed load, flags becomes exactly 0x200. That skips the
                    // nibble section and makes selectFrame use per-frame sizes with the
                    // flagProcessAlpha and flagDefaultSize bits cleared.
                    this.flags = 0x200L;
                }
                catch (Exception exception)
                {
                }
                System.gc();
            }
            if ((this.flags & 0x80000L) != 0L)
            {
                // The nibble table is read only when the next byte is 24; any other value leaves
                // nibbles null.
                this.index = inputStream.read();
                if (this.index == 24)
                {
                    this.limit = this.frameCount;
                    // Rounded up to even because each byte holds two values, low nibble first; 5
                    // frames read 3 bytes into 6 entries.
                    this.limit += this.frameCount & 1;
                    this.nibbles = new byte[this.limit];
                    this.frameIndex = 0;
                    while (this.frameIndex < this.limit)
                    {
                        this.index = inputStream.read();
                        this.nibbles[this.frameIndex++] = (byte)(this.index & 0xf);
                        this.nibbles[this.frameIndex++] = (byte)(this.index >> 4 & 0xf);
                    }
                }
            }
            // Makes palette 0 current. While imageCache is null, currentImages stays null, so
            // drawing decodes every time until resetPalettes is called.
            this.selectPalette(0);
        }
        catch (Exception exception)
        {
        }
        System.gc();
    }

    /**
     * Builds a scaled copy of a composed sprite; scale is in 1/256 units, so 128 halves every size
     * and offset. Every part image is built here from the source's pixels and stored in
     * currentImages, so the copy draws without a pixel stream of its own.
     */
    public Sprite(Sprite sprite, int scale, int tint)
    {
        this.flags = sprite.flags;
        this.frameCount = sprite.frameCount;
        this.widths = new byte[sprite.widths.length];
        this.heights = new byte[sprite.widths.length];
        this.recordStarts = new short[sprite.widths.length];
        this.recordCounts = new byte[sprite.widths.length];
        System.arraycopy(sprite.recordStarts, 0, this.recordStarts, 0, this.widths.length);
        System.arraycopy(sprite.recordCounts, 0, this.recordCounts, 0, this.widths.length);
        for (this.index = 0; this.index < this.widths.length; this.index++)
        {
            // Width 40 at scale 102 gives 4080 >> 8, that is 15; sizes that scale below 1 are
            // raised to 1.
            this.widths[this.index] = (byte)((sprite.widths[this.index] & 0xff) * scale >> 8);
            this.heights[this.index] = (byte)((sprite.heights[this.index] & 0xff) * scale >> 8);
            if ((this.widths[this.index] & 0xff) < 1)
            {
                this.widths[this.index] = 1;
            }
            if ((this.heights[this.index] & 0xff) <= 0)
            {
                this.heights[this.index] = 1;
            }
        }
        this.frameSizes = new byte[sprite.frameSizeCount * 2];
        this.frameSizeCount = sprite.frameSizeCount;
        for (this.index = 0; this.index < this.frameSizeCount; this.index++)
        {
            for (this.limit = 0; this.limit < 2; this.limit++)
            {
                this.frameSizes[this.index * 2 + this.limit] = (byte)(sprite.frameSizes[this.index * 2 + this.limit] * scale >> 8);
            }
        }
        this.frameRecords = new byte[sprite.frameRecordCount * 4];
        this.frameRecordCount = sprite.frameRecordCount;
        System.arraycopy(sprite.frameRecords, 0, this.frameRecords, 0, this.frameRecords.length);
        for (this.index = 0; this.index < this.frameRecordCount; this.index++)
        {
            // Offsets stay signed, so -10 at scale 128 becomes -5.
            this.frameRecords[this.index * 4 + 2] = (byte)(this.frameRecords[this.index * 4 + 2] * scale >> 8);
            this.frameRecords[this.index * 4 + 3] = (byte)(this.frameRecords[this.index * 4 + 3] * scale >> 8);
        }
        this.currentImages = new Image[this.frameSizeCount];
        int savedPalette = 0;
        // With a tint, the source draws for a while with a palette built from its palette 0; the
        // index of its current palette is kept so it can be reselected once the images are built.
        if (tint != 0)
        {

            for (this.index = 0; this.index < sprite.palettes.length; this.index++)
            {
                if (sprite.palettes[this.index] != sprite.currentPalette)
                {
                    continue;
                }
                savedPalette = this.index;
                break;
            }
            this.currentPalette = new int[sprite.palettes[0].length];
            // The blend amount grows with scale and is capped at 100; scale 48 gives 72.
            this.limit = scale * 3/2;
            if(this.limit>100) this.limit=100;
            for (this.index = 0; this.index < this.currentPalette.length; this.index++)
            {

                // Each entry is passed to Game.blendColor with a colour made of the tint's RGB and
                // the entry's own alpha.
                this.currentPalette[this.index] = Game.blendColor((tint & 0xffffff) | sprite.palettes[0][this.index] & 0xff000000, sprite.palettes[0][this.index], this.limit);
            }
            // This makes the source decode with the tinted colours below.
            sprite.setPalette(this.currentPalette, null);
        }
        // decode each source frame and scale it into the shared pixel buffer
        for (this.index = 0; this.index < this.frameSizeCount; this.index++)
        {
            int pixelTotal = sprite.frameSizes[this.index * 2 + 0] * sprite.frameSizes[this.index * 2 + 1];
            // The source decodes part index at full size into the start of pixelBuffer.
            sprite.decodePixels(this.index, pixelTotal);
            if (this.frameSizes[this.index * 2 + 0] < 1)
            {
                this.frameSizes[this.index * 2 + 0] = 1;
            }
            if (this.frameSizes[this.index * 2 + 1] < 1)
            {
                this.frameSizes[this.index * 2 + 1] = 1;
            }
            // Nearest-neighbour resampling inside pixelBuffer: destination (x, y) reads source row
            // y*256/scale and column x*256/scale. With scale 128 and a source 20 wide, (3, 2)
            // reads 4*20 + 6 = 86. While scale is at most 256, each read lies at or after the
            // write position, so no source pixel is overwritten before it is read.
            for (this.limit = 0; this.limit < this.frameSizes[this.index * 2 + 1]; this.limit++)
            {
                for (this.frameIndex = 0; this.frameIndex < this.frameSizes[this.index * 2 + 0]; this.frameIndex++)
                {
                    int sourcePos = (this.limit << 8) / scale * sprite.frameSizes[this.index * 2 + 0] + (this.frameIndex << 8) / scale;
                    if (sourcePos > pixelTotal)
                    {
                        break;
                    }
                    Sprite.pixelBuffer[this.limit * this.frameSizes[this.index * 2 + 0] + this.frameIndex] = Sprite.pixelBuffer[sourcePos];
                }
            }
            // The finished part image always keeps alpha.
            this.currentImages[this.index] = Image.createRGBImage(Sprite.pixelBuffer, this.frameSizes[this.index * 2 + 0], this.frameSizes[this.index * 2 + 1], true);
        }
        if (tint != 0)
        {
            // Reselects the source's saved palette; its cached images come back only if it has an
            // imageCache.
            sprite.selectPalette(savedPalette);
        }
    }

    /**
     * Ignores numbers past the last palette. Palettes are compared by reference, so reselecting
     * the current one keeps its images. A changed selection with caching on swaps currentImages to
     * that palette's array, allocating it with one slot per frame for simple sprites or per part
     * for composed ones.
     */
    public void selectPalette(int palette)
    {
        if (palette >= this.palettes.length)
        {
            return;
        }
        if (this.currentPalette != this.palettes[palette])
        {
            if (this.imageCache != null)
            {

                if (this.imageCache[palette] == null)
                {
                    this.imageCache[palette] = this.frameSizes == null ? new Image[this.frameCount] : new Image[this.frameSizeCount];
                }
                this.currentImages = this.imageCache[palette];

            }
        }
        this.currentPalette = this.palettes[palette];
    }

    /**
     * Draws with a palette array the caller owns; dropping currentImages makes paint decode with
     * it on every draw instead of reusing images made with another palette. A null palette changes
     * nothing.
     */
    public void setPalette(int[] currentPalette, int[][] palettes)
    {
        if (currentPalette == null)
        {
            return;
        }
        this.currentPalette = currentPalette;
        this.currentImages = null;
    }

    /**
     * Turns on image caching: afterwards each palette gets its own image array and palette 0 is
     * selected. Clearing currentPalette forces selectPalette to treat palette 0 as a change.
     */
    public void resetPalettes()
    {
        if (this.imageCache == null)
        {
            this.imageCache = new Image[this.palettes.length][];
        }
        this.currentPalette = null;
        this.selectPalette(0);
    }

    /**
     * Turns caching off, so paint decodes on every draw; it does nothing when no image array is
     * current.
     */
    public void releaseImages()
    {
        if (this.currentImages == null)
        {
            return;
        }
        this.imageCache = null;
        this.currentImages = null;
    }

    /**
     * Builds and stores the cached image of a whole simple frame, sized by selectFrame, or of one
     * composed part, sized from frameSizes. currentImages must be non-null.
     */
    public void createFrameImage(int frame, int transform)
    {
        selectFrame(frame);
        if (frameSizes == null)
        {
            decodePixels(frame, currentWidth * currentHeight);
            currentImages[frame] = Image.createRGBImage(pixelBuffer, currentWidth, currentHeight, (flags & flagProcessAlpha) != 0L);
        }
        else
        {
            decodePixels(frame, (frameWidth(this, frame) & 0xff) * (frameHeight(this, frame) & 0xff));
            currentImages[frame] = Image.createRGBImage(pixelBuffer, (frameWidth(this, frame) & 0xff), (frameHeight(this, frame) & 0xff), true);
        }
    }

    /**
     * Clears the cached image of the first part of the frame named by the animation's first cell,
     * in this sprite and every child. children must be non-null.
     */
    public void invalidateImage(int animation)
    {
        // The cell gives a frame number, recordStart gives that frame's first record, and
        // recordFrame gives the record's part number.
        this.limit = Sprite.recordFrame(this, Sprite.recordStart(this, this.readCell(animation, 0)));
        this.currentImages[this.limit] = null;

        for (this.frameIndex = 0; this.frameIndex < this.children.length; this.frameIndex++)
        {
            this.children[this.frameIndex].currentImages[this.limit] = null;
        }
    }

    /**
     * Sets the shared currentWidth and currentHeight for frame; simple frames are drawn at this
     * size, and for composed frames it is the bounding box computed by load.
     */
    public void selectFrame(int frame)
    {
        if (frame >= this.frameCount)
        {
            return;
        }
        if ((this.flags & flagDefaultSize) != 0L)
        {
            Sprite.currentWidth = this.defaultWidth;
            Sprite.currentHeight = this.defaultHeight;
        }
        else
        {
            Sprite.currentWidth = this.widths[frame] & 0xff;
            Sprite.currentHeight = this.heights[frame] & 0xff;
        }
    }

    /**
     * Returns the signed byte; callers mask with 0xff where they need sizes up to 255.
     */
    public static final int frameWidth(Sprite sprite, int entry)
    {
        return sprite.frameSizes[entry * 2 + 0];
    }

    public static final int frameHeight(Sprite sprite, int entry)
    {
        return sprite.frameSizes[entry * 2 + 1];
    }

    public static final int recordOffsetX(Sprite sprite, int entry)
    {
        return sprite.frameRecords[entry * 4 + 2];
    }

    public static final int recordOffsetY(Sprite sprite, int entry)
    {
        return sprite.frameRecords[entry * 4 + 3];
    }

    /**
     * Keeps the top three bits of byte 1, of which paint reads 0x20 and 0x40.
     */
    public static final int recordFlags(Sprite sprite, int entry)
    {
        return sprite.frameRecords[entry * 4 + 1] & 0xe0;
    }

    /**
     * The low 13 bits across bytes 0 and 1, so part numbers go up to 8191.
     */
    public static final int recordFrame(Sprite sprite, int entry)
    {
        return (sprite.frameRecords[entry * 4 + 0] & 0xff) + ((sprite.frameRecords[entry * 4 + 1] & 0x1F) << 8);
    }

    public static final int recordStart(Sprite sprite, int entry)
    {
        return sprite.recordStarts[entry];
    }

    public static final int animationStart(Sprite sprite, int entry)
    {
        return sprite.animationStarts[entry];
    }

    public static final int animationLength(Sprite sprite, int entry)
    {
        return sprite.animationLengths[entry];
    }


}
