/*
 * Runs the whole game on a full-screen canvas. The constructor loads the car table, the texts,
 * three cosine tables and the sprites. A thread then ticks about every 50 ms, either through the
 * title menu or through a race tick, and each tick ends with a paint. Key events set bits that
 * readKeys turns into a snapshot at the start of each tick. A race tick sets the gear, moves every
 * car in Z order, handles the player's jump and contacts, moves the camera, lets Track spawn
 * objects, then handles events and laps and drops retired cars. All race state is static and
 * shared with Car and Track.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The screen and the game loop: the title, the race ticks, and the drawing of the road, the cars,
 * their effects and the HUD.
 */
public class Game extends Canvas implements Runnable
{
    /**
     * Indexed by resource number i of /s<i>.bin; a missing resource leaves its cell null, so every
     * loop over it checks for null.
     */
    public static Sprite[] sprites = new Sprite[41];
    /**
     * 65 bytes per car type, so carTable.length / 65 is the number of types; offset 4 holds the
     * top gear and offset 5 starts 5-byte gear records.
     */
    public static byte[] carTable;
    /**
     * One char array per line of texts.txt, indexed by the text constants below.
     */
    public static char[][] texts;
    /**
     * Cosine tables scaled by 32767, with 256, 512 and 1024 entries; entry i is the angle i /
     * length of a full turn.
     */
    public static int[][] sineTable;
    public static Random random = new Random(cMIDlet.seed);
    public static Track track = new Track();

    public static int mode, carType, autoPilot;
    public static boolean hardMode;

    public static Car player, camera, rival;
    /**
     * Grows by doubling through room; only the first carCount cells are in use.
     */
    public static Car[] cars = new Car[16];
    public static int carCount;
    /**
     * The cars by ascending posZ, rebuilt by sortCars in every tick and every paint.
     */
    public static Car[] sortedCars = new Car[16];
    public static int sortedCount;
    /**
     * Short-lived effects, drawn in each paint and retired once their animation has looped.
     */
    public static Car[] effects = new Car[16];
    public static int effectCount;

    // Key bits: 0 UP, 1 DOWN, 2 LEFT, 3 RIGHT, 4 FIRE, 7 + k the number key k.
    public static int keys, keysPressed, keysHeld;
    /**
     * keysDown holds the bits of keys held now; keysLatched holds every press since the last
     * readKeys, so a press released within one tick is still seen.
     */
    public static int keysDown, keysLatched;

    /**
     * -1 while racing and 0 once endRace has run; at 0 a FIRE press returns to the title, and
     * neither endRace call nor the pause overlay happens again.
     */
    public static int throttle = -1;
    /**
     * Zero-based; the HUD shows gear + 1.
     */
    public static int gear;
    public static int frameSeed;
    public static int score, bonus;
    /**
     * Race counters; endRace lists entries 0, 1, 4 and 5.
     */
    public static int[] counters = new int[6];
    public static String message;
    /**
     * Counted down once per tick; message is cleared when it reaches zero.
     */
    public static int messageTicks;
    public static String overlay;
    /**
     * A text index shown on the next tick for 20 ticks and then reset to 0; the value 18 also ends
     * the race.
     */
    public static int announce;
    /**
     * Consumed by tick, where each one counts as one lap.
     */
    public static boolean raceReset;
    public static Car pendingCar;
    public static int phase;
    /**
     * Either flag makes paintHud rebuild the score line.
     */
    public static boolean needsRedraw, hudDirty;
    /**
     * Read by startRace as the index in cars of the rival.
     */
    public static int freeSlot;

    public static boolean title = true;
    /**
     * The highlighted title row, 0 to 2.
     */
    public static int choice;
    public static int lap;
    public static String hudText;
    public boolean paused;
    public Thread thread;

    // Indexes of Game's own labels in texts.
    // textMode is followed by the car and hard mode labels, textCounters by four result labels.
    public static final int textTitle = 0, textMode = 1, textStart = 4, textOff = 5, textOn = 6;
    public static final int textScore = 7, textBonus = 8, textSpeed = 9, textGear = 10, textNitro = 11, textResults = 12;
    public static final int textCounters = 13, textPaused = 17;

    // Two cars closer along the road than this may touch.
    public static final int carLength = 40 << 10;
    /**
     * With these values a jump peaks 8704 above where it starts and lands on the 33rd tick: posY
     * after n ticks is 1024n - 32n(n - 1), which is 0 again at n = 33.
     */
    public static final int launchSpeed = 1024, gravity = 64;

    public Game()
    {
        this.setFullScreenMode(true);
        carTable = this.read("/cars.bin");
        texts = this.readTexts(this.read("/texts.txt"));
        sineTable = new int[3][];
        for (int r = 0; r < 3; r++)
        {
            // Table r has 256 << r entries.
            sineTable[r] = new int[256 << r];
            for (int i = 0; i < sineTable[r].length; i++)
            {
                sineTable[r][i] = (int) (32767 * Math.cos(2 * Math.PI * i / sineTable[r].length));
            }
        }
        // A sprite file that is absent is skipped.
        for (int i = 0; i < sprites.length; i++)
        {
            InputStream in = this.getClass().getResourceAsStream("/s" + i + ".bin");
            if (in == null)
            {
                continue;
            }
            sprites[i] = new Sprite();
            sprites[i].load(in);
            sprites[i].resetPalettes();
            if (i <= 4)
            {
                // Distant cars are drawn from scaled copies fading into the sky.
                sprites[i].createChildren(4, 0, 255, 0x6080d0);
            }
        }
    }

    /**
     * Reads the whole resource in 1 KB chunks. A missing resource makes getResourceAsStream return
     * null, and that error, like any other, is logged and gives an empty array.
     */
    public byte[] read(String name)
    {
        try
        {
            InputStream in = this.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception exception)
        {
            log("cannot read " + name + ": " + exception);
            return new byte[0];
        }
    }

    /**
     * Decodes as UTF-8. If the platform lacks that encoding, it falls back to the default
     * encoding.
     */
    public char[][] readTexts(byte[] data)
    {
        String[] lines;
        try
        {
            lines = split(new String(data, "UTF-8"));
        }
        catch (Exception exception)
        {
            lines = split(new String(data));
        }
        char[][] chars = new char[lines.length][];
        for (int i = 0; i < lines.length; i++)
        {
            chars[i] = lines[i].toCharArray();
        }
        return chars;
    }

    /**
     * The lines of a text.
     */
    public static String[] split(String text)
    {
        Vector lines = new Vector();
        int start = 0;
        // Splits on '\n' only, so a preceding '\r' stays in its line; "a\nb\n" gives "a", "b" and
        // a final empty line, and "" gives a single empty line.
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start))
        {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        String[] array = new String[lines.size()];
        lines.copyInto(array);
        return array;
    }

    public static int abs(int value)
    {
        return value < 0 ? -value : value;
    }

    public static int sign(int value)
    {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * Floor square root found bit by bit from 2^15 down. The cap of 46340 keeps the trial square
     * below 2^31. For sqrt(10), bits 8 and 4 fail, 2 passes (4 ≤ 10) and 1 passes (9 ≤ 10), giving
     * 3. A negative value gives 0.
     */
    public static int sqrt(int value)
    {
        int root = 0;
        for (int bit = 1 << 15; bit > 0; bit >>= 1)
        {
            if (root + bit <= 46340 && (root + bit) * (root + bit) <= value)
            {
                root += bit;
            }
        }
        return root;
    }

    public static int randomOffset()
    {
        return random.nextInt(64);
    }

    /**
     * Expands four 4-bit channels into four bytes by multiplying each nibble by 17, so 0xF becomes
     * 0xFF; 0xF80F becomes 0xFF8800FF.
     */
    public static int convertColor(int color)
    {
        return ((color >> 12 & 15) * 17) << 24 | ((color >> 8 & 15) * 17) << 16 | ((color >> 4 & 15) * 17) << 8 | (color & 15) * 17;
    }

    /**
     * Interpolates each of the four bytes on its own: percent 0 gives a, 100 gives b, and 50
     * between 0x00 and 0xff gives 127.
     */
    public static int blendColor(int a, int b, int percent)
    {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int from = a >>> shift & 0xff;
            int to = b >>> shift & 0xff;
            color |= (from + (to - from) * percent / 100) << shift;
        }
        return color;
    }

    /**
     * The list, or a copy twice as long when it is full.
     */
    public static Car[] room(Car[] list, int count)
    {
        if (count < list.length)
        {
            return list;
        }
        Car[] grown = new Car[count * 2];
        System.arraycopy(list, 0, grown, 0, count);
        return grown;
    }

    /**
     * Appends to cars and returns the new car's index.
     */
    public static int claimSlot(Car car)
    {
        cars = room(cars, carCount);
        cars[carCount] = car;
        return carCount++;
    }

    /**
     * Appends to effects, the list paint draws and retires.
     */
    public static void addCar(Car car)
    {
        effects = room(effects, effectCount);
        effects[effectCount++] = car;
    }

    /**
     * Only marks the car; it stays in its lists, and is still looped over, until drop runs at the
     * end of tick or paint.
     */
    public static void retire(Car car)
    {
        car.disabled = true;
    }

    /**
     * Drops the retired from a list, keeping the order of the others; returns the new count.
     */
    public static int drop(Car[] list, int count)
    {
        // Nulls the freed tail so that no dropped car is still referenced. [A, B, C] with B
        // retired becomes [A, C, null] and returns 2.
        int kept = 0;
        for (int i = 0; i < count; i++)
        {
            if (!list[i].disabled)
            {
                list[kept++] = list[i];
            }
        }
        for (int i = kept; i < count; i++)
        {
            list[i] = null;
        }
        return kept;
    }

    public static void showEvent(int text, int ticks)
    {
        message = new String(texts[text]);
        messageTicks = ticks;
    }

    /**
     * tone packs the MIDI note in bits 16 to 22, the duration in ms in bits 8 to 15 and the volume
     * in the low byte, capped at 100. A MediaException is ignored, so lacking sound never stops
     * the game.
     */
    public static void playSound(int tone, int count)
    {
        int volume = tone & 0xff;
        if (volume > 100)
        {
            volume = 100;
        }
        try
        {
            for (int i = 0; i < count; i++)
            {
                Manager.playTone(tone >> 16 & 0x7f, tone >> 8 & 0xff, volume);
            }
        }
        catch (MediaException exception)
        {
        }
    }

    public static void log(String line)
    {
        System.out.println(line);
    }

    /**
     * Byte 1 of the gear's 5-byte record, read unsigned and shifted into speed units; car type 1,
     * gear 2 reads index 5 + 65 + 10 + 1 = 81.
     */
    public static int topSpeed(int gear)
    {
        return (carTable[5 + carType * 65 + gear * 5 + 1] & 255) << 10;
    }

    /**
     * Palettes are rebuilt because pause released the sprite images. Only the paused overlay is
     * removed, so a results overlay stays up. A new thread starts only if none is running.
     */
    public void resume()
    {
        if (this.paused)
        {
            for (int i = 0; i < sprites.length; i++)
            {
                if (sprites[i] != null)
                {
                    sprites[i].resetPalettes();
                }
            }
            this.paused = false;
            if (overlay != null && overlay.equals(new String(texts[textPaused])))
            {
                overlay = null;
            }
        }
        if (this.thread == null)
        {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public void pause()
    {
        // Clearing the field makes run leave its loop at its next check.
        this.thread = null;
        this.paused = true;
        for (int i = 0; i < sprites.length; i++)
        {
            if (sprites[i] != null)
            {
                sprites[i].releaseImages();
            }
        }
        // The paused overlay is shown only during a race that has not ended.
        if (!title && throttle == -1)
        {
            overlay = new String(texts[textPaused]);
            this.repaint();
        }
    }

    public void shutdown()
    {
        this.thread = null;
    }

    public void run()
    {
        Thread self = Thread.currentThread();
        // The loop runs only while the field still names this thread, so pause, shutdown or a
        // newer thread stops it.
        while (this.thread == self)
        {
            long start = System.currentTimeMillis();
            if (title)
            {
                this.titleTick();
            }
            else
            {
                this.tick();
            }
            this.repaint();
            // Waits for paint to finish, so the next tick never changes state in the middle of
            // drawing.
            this.serviceRepaints();
            // Sleeps out the rest of a 50 ms frame, and at least 1 ms when a tick overruns.
            long rest = 50 - (System.currentTimeMillis() - start);
            try
            {
                Thread.sleep(rest > 1 ? rest : 1);
            }
            catch (InterruptedException exception)
            {
            }
        }
    }

    public static int keyBit(int keyCode, int action)
    {
        // Number keys are checked first, so a digit that also maps to a game action gives its
        // digit bit; KEY_NUM5 gives 1 << 12.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << (7 + keyCode - KEY_NUM0);
        }
        switch (action)
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode, this.getGameAction(keyCode));
        keysDown |= bit;
        keysLatched |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // Only keysDown is cleared, so a latched press is still reported by the next readKeys.
        keysDown &= ~keyBit(keyCode, this.getGameAction(keyCode));
    }

    /**
     * keys holds the presses since the last read. keysHeld holds the keys down both at the last
     * read and now. keysPressed keeps the current set for the next comparison.
     */
    public static void readKeys()
    {
        keys = keysLatched;
        keysLatched = 0;
        keysHeld = keysDown & keysPressed;
        keysPressed = keysDown;
    }

    public void titleTick()
    {
        readKeys();
        if ((keys & 1) != 0)
        {
            // Adding 2 mod 3 steps up with wrap: row 0 goes to row 2.
            choice = (choice + 2) % 3;
        }
        if ((keys & 2) != 0)
        {
            choice = (choice + 1) % 3;
        }
        // Bits 4 and 8 are LEFT and RIGHT; if both are pressed, LEFT wins.
        if ((keys & 12) != 0)
        {
            int step = (keys & 4) != 0 ? -1 : 1;
            if (choice == 0)
            {
                mode = 1 - mode;
            }
            else if (choice == 1)
            {
                int types = carTable.length / 65;
                // Steps with wrap; with 4 types, stepping left from 0 gives (0 - 1 + 4) % 4 = 3.
                carType = (carType + step + types) % types;
            }
            else
            {
                hardMode = !hardMode;
            }
        }
        if ((keys & 16) != 0)
        {
            startRace();
        }
    }

    public static void startRace()
    {
        // Clears every piece of race state in Game, Car and Track before any car of the new race
        // is made, so nothing carries over from the last race.
        score = bonus = 0;
        counters = new int[6];
        message = overlay = hudText = null;
        messageTicks = announce = phase = gear = frameSeed = lap = 0;
        raceReset = false;
        pendingCar = rival = null;
        throttle = -1;
        for (int i = 0; i < carCount; i++)
        {
            cars[i] = null;
        }
        carCount = effectCount = sortedCount = 0;
        Car.speedAccum = Car.moveStep = Car.brakeLevel = Car.chargeLevel = Car.comboTimer = Car.respawnDelay = 0;
        Car.lockedState = false;
        for (int i = 0; i < Track.slotUsed.length; i++)
        {
            Track.slotUsed[i] = false;
        }
        track.progress = 0;
        Track.segmentIndex = Track.slopeIndex = Track.checkpoint = 0;
        Track.blocked = false;
        Track.playerZ = 0;
        Car.shadow = new Car(sprites[9], -1, null, false);
        player = new Car(sprites[carType], 1, new int[] {0, carTable[42 + carType * 65], 0}, true);
        camera = new Car(null, -1, null, false);
        camera.posZ = player.posZ;
        camera.posX = player.posX;
        camera.speed = player.speed;
        // Each racer takes one 7-value record: params gets its index, 0, speed, heat and start
        // lane, then its car type, which is also its sprite index. The 28 values make four racers,
        // and the bound caps them at five.
        for (int i = 0; i < Track.laneLimits.length / 7 && i < 5; i++)
        {
            int type = Track.laneLimits[i * 7 + 3];
            new Car(sprites[type], 4, new int[] {i, 0, Track.laneLimits[i * 7], Track.laneLimits[i * 7 + 1], Track.laneLimits[i * 7 + 2], type}, true);
        }
        rival = cars[freeSlot];
        title = false;
    }

    /**
     * Insertion sort by posZ. The strict comparison keeps cars with equal posZ in cars order.
     * sortedCars grows to cars.length when too small.
     */
    public static void sortCars()
    {
        if (sortedCars.length < carCount)
        {
            sortedCars = new Car[cars.length];
        }
        sortedCount = carCount;
        for (int i = 0; i < carCount; i++)
        {
            Car car = cars[i];
            int j = i;
            while (j > 0 && sortedCars[j - 1].posZ > car.posZ)
            {
                sortedCars[j] = sortedCars[j - 1];
                j--;
            }
            sortedCars[j] = car;
        }
    }

    public static void endRace()
    {
        // Setting throttle to 0 keeps both endRace calls in tick from running again.
        throttle = 0;
        overlay = new String(texts[textResults]) + "\n" + new String(texts[textScore]) + " " + score + "\n" + new String(texts[textBonus]) + " " + bonus;
        int[] shown = {0, 1, 4, 5};
        for (int i = 0; i < shown.length; i++)
        {
            overlay += "\n" + new String(texts[textCounters + i]) + " " + counters[shown[i]];
        }
    }

    public void tick()
    {
        // 1. keys, and the gear from the speed.
        readKeys();
        // After the results, FIRE goes back to the title before anything moves.
        if (throttle == 0 && (keys & 16) != 0)
        {
            title = true;
            return;
        }
        int topGear = carTable[4 + carType * 65];
        // Moves at most one gear per tick: up when the speed is past this gear's top, down when it
        // drops below the gear under it.
        if (gear < topGear && player.speed > topSpeed(gear))
        {
            gear++;
        }
        else if (gear > 0 && player.speed < topSpeed(gear - 1))
        {
            gear--;
        }
        // 2. every car moves, in Z order.
        sortCars();
        for (int i = 0; i < sortedCount; i++)
        {
            // Each car gets its place in Z order.
            sortedCars[i].tick(i);
        }
        // 3. the player in the air, then what it touches.
        if ((player.stateFlags & 0x20000) != 0)
        {
            player.posY += player.verticalSpeed;
            player.verticalSpeed -= gravity;
            if (player.posY <= Car.anchorPos)
            {
                player.posY = Car.anchorPos;
                player.verticalSpeed = 0;
                player.stateFlags = (player.stateFlags & ~0x20000) | 0x4000;
            }
        }
        // The window reaches back by a further player.speed, so a car passed during this tick's
        // move still counts.
        for (int i = 0; i < carCount; i++)
        {
            Car car = cars[i];
            int ahead = car.posZ - player.posZ;
            if (car.disabled || ahead >= carLength || ahead <= -carLength - player.speed)
            {
                continue;
            }
            if (car.kind == 0)
            {
                // A ramp the player has reached is used up, and it launches the player unless the
                // player is already in the air.
                if (ahead <= 0)
                {
                    retire(car);
                    if ((player.stateFlags & 0x20000) == 0)
                    {
                        player.stateFlags |= 0x20000;
                        Car.anchorPos = player.posY;
                        player.verticalSpeed = launchSpeed;
                    }
                }
                continue;
            }
            // Only kinds 2 to 6 and 8 can be hit, never while the player is in the air, and only
            // when they overlap sideways by less than the two widths.
            if ((car.kind < 2 || car.kind > 6) && car.kind != 8 || (player.stateFlags & 0x20000) != 0
                || abs(car.posX - player.posX) >= player.width + car.width)
            {
                continue;
            }
            // The other is knocked aside and forward, the player back the other way.
            int side = car.posX >= player.posX ? 1 : -1;
            car.params[0] = side * 40;
            car.params[1] = player.speed + carLength;
            car.stateFlags |= 0x40000;
            player.params[0] = -side * 16;
            player.stateFlags |= side > 0 ? 0x800 : 0x1000;
            if (ahead > 0)
            {
                // Bit 0x2000 records that the car was still ahead, a hit from behind.
                player.stateFlags |= 0x2000;
            }
            if (car.kind == 6)
            {
                car.stateFlags |= 1;
            }
        }
        // 4. the camera follows; the track spawns what comes in sight.
        camera.posZ = player.posZ;
        camera.posX = player.posX;
        camera.speed = player.speed;
        track.update();
        // 5. events, laps, messages, animations.
        if (announce != 0)
        {
            showEvent(announce, 20);
            if (announce == 18 && throttle == -1)
            {
                endRace();
            }
            announce = 0;
        }
        if (raceReset)
        {
            raceReset = false;
            // Track.laps reset events end the race, unless it has already ended.
            if (++lap >= Track.laps && throttle == -1)
            {
                endRace();
            }
        }
        if (messageTicks > 0 && --messageTicks == 0)
        {
            message = null;
        }
        for (int i = 0; i < carCount; i++)
        {
            cars[i].advanceFrame();
        }
        // Retired cars are removed only after every car has moved and animated, so indexes used
        // during the tick stay valid.
        carCount = drop(cars, carCount);
        frameSeed++;
    }

    public void paint(Graphics g)
    {
        Sprite.setGraphics(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        if (title)
        {
            this.paintTitle(g);
            return;
        }
        track.draw(g);
        // A black strip under the 208-row playfield.
        g.setColor(0);
        g.fillRect(0, 208, 176, 12);
        sortCars();
        // Drawn from far to near, so nearer cars cover farther ones. Cars at or behind the camera
        // are skipped, since their depth would be zero or less.
        for (int i = sortedCount - 1; i >= 0; i--)
        {
            Car car = sortedCars[i];
            if (car == player || car.disabled || car.posZ <= camera.posZ)
            {
                continue;
            }
            car.baseOffset = Track.screenOffset(car.posX, car.posZ);
            if (car.kind == 4)
            {
                // spacing << 11 is the same distance within which Track.update spawns slots.
                if (car.posZ - camera.posZ > Track.spacing << 11)
                {
                    car.stateFlags |= 0x100;
                }
                else
                {
                    car.stateFlags &= ~0x100;
                }
            }
            car.renderRelativeTo(camera);
        }
        // The player is drawn last, on top of every car.
        player.renderRelativeTo(null);
        // Each effect advances one frame per paint, so effects run at the paint rate.
        for (int i = 0; i < effectCount; i++)
        {
            effects[i].drawSprite();
            effects[i].advanceFrame();
            if (effects[i].loopCount > 0)
            {
                retire(effects[i]);
            }
        }
        effectCount = drop(effects, effectCount);
        carCount = drop(cars, carCount);
        this.paintHud(g);
    }

    public void paintTitle(Graphics g)
    {
        g.setColor(0x203060);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xffffff);
        this.centred(g, new String(texts[textTitle]), 40);
        String[] values = {"" + mode, "" + carType, new String(texts[hardMode ? textOn : textOff])};
        for (int i = 0; i < 3; i++)
        {
            g.setColor(i == choice ? 0xffff00 : 0xc0c0c0);
            this.centred(g, new String(texts[textMode + i]) + "  < " + values[i] + " >", 80 + i * 20);
        }
        g.setColor(0xffffff);
        this.centred(g, new String(texts[textStart]), 160);
    }

    public void paintHud(Graphics g)
    {
        // The score line is built again only when Car says it changed.
        if (hudText == null || hudDirty || needsRedraw)
        {
            // The nitro count comes from player.params[3].
            hudText = new String(texts[textScore]) + " " + score + "  " + new String(texts[textBonus]) + " " + bonus + "  " + new String(texts[textNitro]) + " " + player.params[3];
            hudDirty = needsRedraw = false;
        }
        g.setColor(0xffffff);
        g.drawString(hudText, 2, 1, Graphics.TOP | Graphics.LEFT);
        g.drawString((player.speed >> 9) + " " + new String(texts[textSpeed]) + "  " + new String(texts[textGear]) + " " + (gear + 1), 2, 14, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x000000);
        g.fillRect(120, 16, 52, 8);
        // Green above a quarter of maxHealth, red otherwise. The bar is up to 50 px, so health 30
        // of 60 draws 25 px in green (120 > 60). A zero maxHealth or non-positive health draws
        // nothing.
        g.setColor(Car.health * 4 > Car.maxHealth ? 0x20e020 : 0xe02020);
        g.fillRect(121, 17, Car.maxHealth > 0 && Car.health > 0 ? Car.health * 50 / Car.maxHealth : 0, 6);
        if (message != null)
        {
            g.setColor(0xffff40);
            this.centred(g, message, 40);
        }
        if (overlay != null)
        {
            String[] lines = split(overlay);
            // Lines are 14 px apart and centred on y 104; five lines start at 69.
            int top = 104 - lines.length * 7;
            g.setColor(0x000000);
            g.fillRect(16, top - 4, 144, lines.length * 14 + 8);
            g.setColor(0xffffff);
            for (int i = 0; i < lines.length; i++)
            {
                this.centred(g, lines[i], top + i * 14);
            }
        }
    }

    public void centred(Graphics g, String text, int y)
    {
        // x 88 is the middle of the 176-pixel width.
        g.drawString(text, 88, y, Graphics.TOP | Graphics.HCENTER);
    }
}
