import javax.microedition.lcdui.Graphics;

/**
 * The one looping track: its centre line, lanes, racers, checkpoint zones and slots, the
 * projection, and the road drawing. Lengths along the road are in Track units (posZ >> 8).
 */
public class Track
{
    // The centre line, one more point than the last segment used. A segment whose X changes
    // by at least 1/32 of its length is a curve.
    public static int[] segmentX = {0, 0, 300, 900, 1200, 1200, 900, 300, 0, 0, -300, -900, -1200, -1200, -1500, -2100, -2400, -2400, -2100, -1500, -1200, -1200, -900, -300, 0, 0};
    public static int[] segmentZ = {0, 30000, 36000, 42000, 48000, 70000, 76000, 82000, 88000, 120000, 126000, 132000, 138000, 160000, 166000, 172000, 178000, 200000, 206000, 212000, 218000, 250000, 256000, 262000, 268000, 300000};
    public static int segmentIndex;
    // Sideways push, one per segment: a curve to the left (X growing) pushes to the right.
    public static int[] slopes = {0, -3, -6, -3, 0, 3, 6, 3, 0, 3, 6, 3, 0, 3, 6, 3, 0, -3, -6, -3, 0, -3, -6, -3, 0};
    public static int slopeIndex;
    public static int[][] laneOffsets = {{-48}, {-24}, {0}, {24}, {48}};
    public static int laneCount = 5;
    // 7 per racer: speed, heat, start lane, car type, lowest lane, highest lane, 0.
    public static int[] laneLimits = {
        0, 300, 1, 1, 0, 2, 0,
        0, 250, 3, 2, 2, 4, 0,
        0, 200, 0, 3, 0, 2, 0,
        0, 150, 4, 0, 2, 4, 0};
    public static int spacing = 1000;
    public static int edgeLimit = 256;
    // 1: edge heat, 2: near-edge heat, 4: wreck heat, 5: cooling.
    public static int[] physics = {0, 24, 4, 0, 200, 2};
    // The racers' shares of the player's speed, in 1/256.
    public static int[] tuning = {-32, 24, 12, 4};
    public static int focalLength = 192;
    // The camera's height over the road; cameraOffset is (horizonY + 10) >> 8, so the player's
    // car on the road stands at the same place whatever the height.
    public static int horizonY = 17142;
    public static int cameraOffset = 67;
    public static int hoverPalette = 2;
    // 6 per zone: start, end, 0, height, 0, 0.
    public static int[] checkpointData = {
        60000, 64000, 0, 200, 0, 0,
        180000, 186000, 0, 500, 0, 0};
    public static int checkpoint;
    public static boolean blocked;
    // 5 per slot, in Z order: type (2: once a race), position, kind, posX, animation.
    public static int[] slotData = {
        1, 8000, 2, 48, 0,
        1, 14000, 6, -96, 0,
        1, 18000, 11, 320, 0,
        1, 20000, 5, 0, 0,
        1, 26000, 3, -96, 1,
        1, 40000, 12, -330, 1,
        2, 52000, 12, 330, 2,
        1, 58000, 8, 48, 1,
        1, 66000, 0, 0, 3,
        1, 90000, 2, -48, 0,
        2, 100000, 10, 0, 0,
        1, 110000, 6, 96, 0,
        1, 130000, 3, -48, 1,
        1, 145000, 11, -320, 1,
        2, 150000, 12, 330, 2,
        1, 165000, 2, 0, 0,
        1, 190000, 8, -96, 1,
        1, 205000, 0, 0, 3,
        1, 225000, 2, 96, 0,
        1, 240000, 5, 0, 0,
        1, 260000, 6, 0, 0,
        1, 280000, 12, -330, 1};
    public static boolean[] slotUsed = new boolean[slotData.length / 5];
    public static int laps = 3;
    public static int playerX, playerZ;
    public static int lapCount, cameraFlag;

    // The next slot to spawn.
    public int progress;

    // A centre line X unit is this many posX across the road.
    public static final int curveScale = 32;
    // Where renderRelativeTo puts the horizon: its base line 151, less the 19 it draws above.
    public static final int roadTop = 132;

    /**
     * Follows the player along the track: its segment, the checkpoint zones, and the slots that
     * come within sight of the camera.
     */
    public void update()
    {
        int z = playerZ >> 8;
        while (segmentIndex + 2 < segmentZ.length && z >= segmentZ[segmentIndex + 1])
        {
            segmentIndex++;
        }
        slopeIndex = segmentIndex;
        if (checkpoint * 6 < checkpointData.length && z >= checkpointData[checkpoint * 6])
        {
            checkpoint++;
        }
        blocked = checkpoint > 0 && z < checkpointData[checkpoint * 6 - 5];
        while (this.progress < slotUsed.length && slotData[this.progress * 5 + 1] << 8 <= Game.camera.posZ + (spacing << 11))
        {
            if (!slotUsed[this.progress])
            {
                this.spawn(this.progress);
            }
            this.progress++;
        }
    }

    public void spawn(int slot)
    {
        int type = slotData[slot * 5];
        int kind = slotData[slot * 5 + 2];
        int animation = slotData[slot * 5 + 4];
        Car car;
        if (kind == 5 || kind == 10)
        {
            // One event at a time; a slot passed during another stays free for the next lap.
            if (Game.phase != 0)
            {
                return;
            }
            car = new Car(Game.sprites[kind == 5 ? 5 : 6], kind, null, true);
            Game.pendingCar = car;
            Game.phase = kind;
        }
        else if (kind == 2 || kind == 3)
        {
            car = new Car(Game.sprites[4], kind, new int[] {0, 40, kind == 2 ? 0 : -(Car.maxSpeed >> 2)}, true);
        }
        else if (kind == 6 || kind == 8)
        {
            car = new Car(Game.sprites[7], kind, new int[] {0, 24, 0}, true);
        }
        else if (kind == 0)
        {
            // A ramp: Game launches the player when it reaches it.
            car = new Car(Game.sprites[8], 0, new int[] {0, 0, 0}, true);
        }
        else
        {
            car = new Car(Game.sprites[8], kind, new int[] {type, 0, animation, slotData[slot * 5 + 3], 24}, true);
        }
        slotUsed[slot] = true;
        car.posZ = slotData[slot * 5 + 1] << 8;
        car.posX = slotData[slot * 5 + 3];
        car.setAnimation(animation);
    }

    /**
     * The centre line's X at z Track units, the lap repeating.
     */
    public static int centre(int z)
    {
        int last = segmentZ.length - 1;
        z %= segmentZ[last];
        if (z < 0)
        {
            z += segmentZ[last];
        }
        int i = 0;
        while (segmentZ[i + 1] <= z)
        {
            i++;
        }
        return segmentX[i] + (segmentX[i + 1] - segmentX[i]) * (z - segmentZ[i]) / (segmentZ[i + 1] - segmentZ[i]);
    }

    /**
     * Screen X offset from the middle for a point posX across the road at posZ ahead of the
     * camera: its offset from the camera, with the road's curve between them seen along the
     * camera's segment, divided by the depth (posZ - camera.posZ) >> 7, at least 1 as in Car. posX
     * grows left.
     */
    public static int screenOffset(int posX, int posZ)
    {
        int depth = posZ - Game.camera.posZ >> 7;
        if (depth == 0)
        {
            depth = 1;
        }
        int z = Game.camera.posZ >> 8;
        int ahead = posZ - Game.camera.posZ >> 8;
        int curve = centre(z + ahead) - centre(z) - (segmentX[segmentIndex + 1] - segmentX[segmentIndex]) * ahead / (segmentZ[segmentIndex + 1] - segmentZ[segmentIndex]);
        return -((posX - Game.camera.posX + curve * curveScale) * 64 / depth);
    }

    /**
     * Sky, ground and road, row by row from the bottom to the horizon, each row at the depth
     * where renderRelativeTo stands a car on the road.
     */
    public void draw(Graphics g)
    {
        g.setColor(0x6080d0);
        g.fillRect(0, 0, 176, roadTop + 1);
        for (int y = 207; y > roadTop; y--)
        {
            int depth = (horizonY + 10) / (y - roadTop);
            int posZ = Game.camera.posZ + (depth << 7);
            int z = (posZ >> 8) % segmentZ[segmentZ.length - 1];
            int stripe = z >> 8 & 1;
            int middle = 88 + screenOffset(0, posZ);
            int half = edgeLimit * 64 / depth;
            g.setColor(stripe == 0 ? 0x30a030 : 0x288828);
            g.fillRect(0, y, 176, 1);
            g.setColor(stripe == 0 ? 0xe0e0e0 : 0xd02020);
            g.fillRect(middle - half - half / 8, y, (half + half / 8) * 2, 1);
            g.setColor(0x707070);
            for (int i = 0; i < checkpointData.length; i += 6)
            {
                if (z >= checkpointData[i] && z < checkpointData[i + 1])
                {
                    g.setColor(0x4040a0);
                }
            }
            g.fillRect(middle - half, y, half * 2, 1);
            if (stripe == 0)
            {
                g.setColor(0xe0e0e0);
                g.fillRect(middle - half / 32, y, half / 16 + 1, 1);
            }
        }
    }
}
