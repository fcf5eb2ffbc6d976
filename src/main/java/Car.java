/**
 * Models every on-track object, including the player car (kind 1), computer-driven cars and
 * one-off effect sprites, as one type whose kind field selects its behaviour in tick and its
 * drawing path in renderRelativeTo. A car is built with its sprite's current cell decoded.
 * setupKind then fills kind-specific fields from a data array, and the constructor may register
 * the car through Game.claimSlot. Each tick advances position, speed and state for one kind, and
 * renderRelativeTo projects the car against a viewer, picks an animation and paints it, while
 * setAnimation, advanceFrame and updateFrame decode the sprite's cell data. Static fields hold the
 * player's steering, charge, brake and health values plus scratch values (deltaX, deltaY,
 * distance, distanceSq) that renderRelativeTo, spawnEffects and tick write and read in turn, so
 * call order within a frame matters.
 */
public final class Car {

    /**
     * Scratch reference to the most recently created effect or marker car. It is overwritten on
     * every spawn and only used right after its construction.
     */
    public static Car spawnedEffect;
    /**
     * Shared car used to draw the shadow under the player and under kind 2 and kind 4 cars. It
     * must be assigned before renderRelativeTo reaches that branch.
     */
    public static Car shadow;
    public static int anchorPos;
    public static int keyMask;
    public static int moveStep;
    /**
     * Lateral steering accumulator for the player. applyThrust grows it by the car's steering
     * rate, decays it toward zero and clamps it to -240..240.
     */
    public static int speedAccum;
    /**
     * Braking strength, 0..64. It rises by 4 per braking tick and falls by 8 per tick once braking
     * stops.
     */
    public static int brakeLevel;
    /**
     * Charge held during a slide, 0..carTable[47]. It is filled while flag 0x80000 alone is set
     * and drained while flag 0x100000 alone is set.
     */
    public static int chargeLevel;
    public static int accelStep;
    public static int maxSpeed;
    public static int maxHeat;
    public static int maxHealth;
    public static int health;
    public static int respawnDelay;
    public static int cachedFlags;
    public static int frameDuration;
    public static boolean lockedState;
    public static boolean comboFired;
    public static int extraValue;
    public static int extraCount;
    public static int extraIndex;

    public int verticalSpeed;
    /**
     * Ticks left, from 5 down, in which a second key press fires the combo slide in tick.
     */
    public static int comboTimer;

    public int palette = 0;

    public Sprite sprite;
    public int posX;
    public int posY;
    public int posZ;

    public int level;

    public int tilt;
    public int baseOffset;
    public int width;
    public int speed;
    public int fastTicks;
    public int fasterTicks;
    /**
     * -1 while idle. A kind-4 car that hits the edge sets it to 30, and it counts down each tick
     * back to -1.
     */
    public int deathTimer = -1;

    public int spinAccum;
    public int heat;

    public int cellWidth;
    public int cellHeight;
    public int frameWidth;
    public int frameDelay;
    public int animIndex;
    public int subFrame;
    public int frameOffset;
    public int frameTicks;
    public int flipBits;
    public int cellIndex;
    /**
     * Amount added to frameTicks on each advanceFrame call, so larger values play the animation
     * faster.
     */
    public int tickStep = 3;
    public int stateFlags;

    public int loopCount;
    public int carIndex;
    public int kind;
    /**
     * Per-kind scratch slots. Kind 1 uses [0] lateral impulse, [1] target speed, [2] boost
     * counter, [3] boosts left and [5] frame counter for effects. Kind 4 uses [0] lateral impulse,
     * [1] spin impulse, [2] target lane, [3] lane-change position, [4] car type, [5] acceleration
     * step, [6] gear, [7] top speed and [8] smoothed speed offset.
     */
    public int[] params = new int[10];
    public int laneIndex;
    public int state;
    public int stateTicks;

    public int trailLength;
    public int trailColor;
    public int smoothedMove;
    public int lateralSpeed;

    public int pitchStep;
    public int heightOffset;

    public boolean disabled = false;
    public static int drawFlags;

    public void updateFrame() {
        if (sprite == null) return;
        if (sprite.frameSizes == null) return;
        // Wraps to the first sub-frame once the animation's length is reached and counts the
        // completed loop in loopCount.
        if (subFrame >= (Sprite.animationLength(sprite, animIndex) & 0xff)) {
            // Changing subFrame here, before cellIndex is computed, keeps the index inside the
            // animation's range.
            subFrame = 0;
            loopCount++;
        }

        // Each frame record in cellData is 5 bytes: bytes 0-1 hold the cell index and flip bits,
        // byte 2 the duration read by advanceFrame, byte 3 the width and byte 4 the delay.
        cellIndex = Sprite.animationStart(sprite, animIndex) + subFrame;
        frameOffset = cellIndex * 5;
        // The cell index takes 13 bits: byte 0 plus the low 5 bits of byte 1. For example, bytes
        // 0x34 and 0x42 give 0x34 | (0x02 << 8) = 0x234 (564).
        cellIndex = (byteAt(sprite.cellData, frameOffset + 0) & 0xff)
                | ((byteAt(sprite.cellData, frameOffset + 1) & 0x1f) << 8);
        // byteAt returns the raw signed byte, so stored values above 127 arrive here as negative
        // numbers.
        frameWidth = byteAt(sprite.cellData, frameOffset + 3);
        frameDelay = byteAt(sprite.cellData, frameOffset + 4);
        // The top three bits of byte 1 are kept as flip bits. With byte 1 = 0x42 this gives 0x40.
        flipBits = byteAt(sprite.cellData, frameOffset + 1) & 0xe0;
        // Sprite flag 0x200 means per-cell size tables exist. Otherwise every cell uses the
        // sprite's default size.
        if ((sprite.flags & 0x200L) != 0) {
            cellWidth = sprite.widths[cellIndex] & 0xff;
            cellHeight = sprite.heights[cellIndex] & 0xff;
        } else {
            cellWidth = sprite.defaultWidth;
            cellHeight = sprite.defaultHeight;
        }
    }

    public void setAnimation(int anim) {
        if (sprite == null) return;

        // An index past the sprite's animation table falls back to animation 0 instead of failing
        // later in updateFrame.
        if (anim >= sprite.animationStarts.length)
            anim = 0;
        // Counters reset only on a real change, so renderRelativeTo can call this every frame with
        // the same index without restarting the animation.
        if (anim != animIndex) {
            frameTicks = 0;
            subFrame = 0;
            loopCount = 0;
        }
        this.animIndex = anim;
        updateFrame();
    }

    public void advanceFrame() {
        if (sprite == null) return;

        // Byte 2 of the current frame record is the number of ticks, in tickStep units, the frame
        // stays on screen.
        frameDuration = sprite.cellData[frameOffset + 2] & 0xff;

        // A duration of 0 holds the current frame indefinitely.
        if (frameDuration == 0) return;
        frameTicks = frameTicks + tickStep;
        if (frameTicks < frameDuration) {
            return;
        }
        // Any excess ticks are dropped. For example, with duration 7 and tickStep 3 the counter
        // goes 3, 6, 9 and the frame moves on at 9, restarting from 0.
        frameTicks = 0;
        subFrame++;
        updateFrame();
    }

    public Car(Sprite sprite, int kind, int[] data, boolean register) {
        this.sprite = sprite;
        // updateFrame must run before setupKind, because kind 12's setupKind calls setAnimation,
        // which relies on the sprite already being set.
        tickStep = 3;
        updateFrame();
        if (kind != -1) {
            setupKind(kind, data);
        }
        // params[0] is set only by setupKind (kind 12 from data[0], kind 11 to 11), so in mode 1 a
        // kind-12 car with data[0] equal to 2 is neither registered nor reset below.
        if ((Game.mode == 1) && (params[0] == 2)) {
            return;
        }

        if (register) {
            // Only the first kind-4 car (carIndex 0) records the slot it receives in
            // Game.freeSlot.
            if ((kind == 4) && (carIndex == 0)) {
                Game.freeSlot = Game.claimSlot(this);
            } else {
                Game.claimSlot(this);
            }
        }

        if ((kind == 5) || (kind == 10)) {
            this.state = 0;
            this.speed = 0;
            if (kind == 10) {
                palette = Track.hoverPalette;
            }
        }

        // Runs after setupKind and slot registration, so any state or heightOffset set by those is
        // cleared and each kind's tick starts at state 0.
        this.heightOffset = 0;
        this.state = 0;
    }

    /**
     * Scratch values shared by renderRelativeTo, spawnEffects and tick. Their meaning changes
     * between steps, so every use must be read against the assignment just before it.
     */
    public static int deltaX;
    public static int deltaY;
    public static int distance;
    public static int distanceSq;

    public void renderRelativeTo(Car viewer) {
        // Flag 0x20 hides the car, and state 99 or higher marks it as leaving, so neither is
        // drawn.
        if ((stateFlags & 0x20) != 0) {
            return;
        }
        if (this.state >= 99) {
            return;
        }
        if (viewer != null) {
            // posX is compared unscaled, while y and z are 8.8 fixed point, so they are shifted
            // down by 8 before the squared distance is formed.
            deltaX = posX - viewer.posX;
            deltaY = posY - viewer.posY >> 8;
            distance = posZ - viewer.posZ >> 8;
            distanceSq = deltaX * deltaX + deltaY * deltaY + distance * distance;

            if (distanceSq <= 0) {
                return;
            }

            if (distance == 0) {
                distance = 1;
            }
            // distance becomes the true 3D distance, and the perspective scale level below is
            // inversely proportional to it: halving the distance doubles level.
            distance = Game.sqrt(distanceSq);
            this.level = 192 * Track.focalLength / distance;
            // Kind 2 and kind 4 pick a view angle from a 5-column grid. deltaX, scaled by distance
            // and tilt and clamped to -15..15, selects the column. deltaY, clamped to 0..255,
            // selects the row.
            if ((this.kind == 2) || (this.kind == 4)) {
                if (distance >> 8 != 0) {
                    deltaX = deltaX / (distance >> 8);
                }

                deltaX += this.tilt;
                deltaX *= 2;
                if (Game.abs(deltaX) > 15) {
                    deltaX = 15 * Game.sign(deltaX);
                }

                if (deltaY > 255) {
                    deltaY = 255;
                }

                if (deltaY < 0) {
                    deltaY = 0;
                }

                // deltaX / 15 is -1, 0 or 1 only at -15, the middle and 15, giving columns 3, 2 or
                // 1. deltaY / 127 gives rows 0, 5 or 10 (254 and 255 reach 10). Braking flag
                // 0x10000 adds 15. For example, deltaX -20 and deltaY 130 give 2 + 1 + 5 = 8.
                this.setAnimation(2 - deltaX / 15 + 5 * (deltaY / 127) + (((stateFlags & 0x10000) != 0) ? 15 : 0));
            }

            // The z gap is recomputed at a coarser shift (>> 7) as the perspective divisor, and 0
            // is replaced by 1 to avoid dividing by zero.
            distance = posZ - viewer.posZ >> 7;
            if (distance == 0) {
                distance = 1;
            }

            // The screen row of the horizon shifts with the viewer's tilt: tilt 0 gives 151, and
            // tilt 256 gives 151 + 224 = 375.
            int baseY = viewer.tilt * 224 / 256 + 151;
            // The sprite's cell height, shifted into world units, is subtracted so the bottom of
            // the sprite sits on the road, and the height difference is divided by depth.
            deltaY = baseY + (Track.horizonY - this.posY - ((this.sprite.heights[this.cellIndex] & 255) << 9)) / distance;
            // A kind-6 car with flag 1 showing animation 0 is replaced by a kind-7 effect from
            // sprite 29, placed at its screen spot with random jitter, and is then retired.
            if ((this.kind == 6) && ((this.stateFlags & 1) != 0))
            {
                if (this.animIndex == 0) {
                    spawnedEffect = new Car(Game.sprites[29], 7, null, false);
                    // Game.abs of nextInt() % 3 gives 0, 1 or 2, so one of three effect animations
                    // is chosen.
                    spawnedEffect.setAnimation(Game.abs(Game.random.nextInt() % 3));
                    spawnedEffect.posX = 88 + this.baseOffset + Game.random.nextInt() % 15;
                    spawnedEffect.posY = deltaY + Game.random.nextInt() % 15 - 19;
                    spawnedEffect.posZ = -1;
                    Game.addCar(spawnedEffect);
                    Game.retire(this);
                    return;
                }
                if (animIndex == 1)
                {
                    this.setAnimation(2);
                }
            }
        } else {
            // While respawnDelay counts down, odd values skip drawing, so the player blinks every
            // other frame. tick sets it to 20 on respawn.
            if (respawnDelay != 0) {
                respawnDelay--;
                if ((respawnDelay & 1) != 0) {
                    return;
                }
            }

            this.level = 255;
            // Slope of the current track segment, dx * 32 / dz, reduced to its sign (-1, 0 or 1),
            // picks the row of the player's animation grid.
            deltaY = Track.segmentX[Track.segmentIndex + 1] - Track.segmentX[Track.segmentIndex];
            distance = Track.segmentZ[Track.segmentIndex + 1] - Track.segmentZ[Track.segmentIndex];
            distance = deltaY * 32 / distance;
            if (Game.abs(distance) > 1) {
                distance = Game.sign(distance);
            }
            // Without slide flags, steering only tilts the sprite once |speedAccum| exceeds 80.
            // Flag 0x80000 always uses the full tilt of 2.
            if ((stateFlags & 0x180000) == 0) {
                if (Game.abs(speedAccum) > 80) {
                    deltaX = Game.sign(speedAccum);
                } else {
                    deltaX = 0;
                }
            } else if ((stateFlags & 0x80000) != 0) {
                deltaX = Game.sign(speedAccum) * 2;
            } else {
                // The tilt grows with charge: 1 + chargeLevel * 2 / max, so half charge gives 2
                // and full charge gives 3, which is clamped to 2.
                deltaX = Game.sign(speedAccum) * (1 + chargeLevel * 2 / (Game.carTable[47 + (Game.carType * 65)] & 255));
                if (Game.abs(deltaX) > 2) {
                    deltaX = Game.sign(deltaX) * 2;
                }
            }
            if ((stateFlags & 0x4000000) != 0) {
                this.setAnimation(30);
            } else {
                // For example, with speedAccum 100, no flags and a flat segment, the index is 2 +
                // 1 + 5 * 1 = 8.
                this.setAnimation(2 + deltaX + 5 * (1 + distance) + (((stateFlags & 0x10000) != 0) ? 15 : 0));
            }
            // The player's screen y is fixed at 194 plus its height above the horizon, corrected
            // by the camera offset.
            deltaY = 194 + (Track.horizonY - this.posY >> 8) - Track.cameraOffset;
            if (this.params[2] != 0) {
                // params[2] is the running boost counter (1..30), so early in a boost the car is
                // raised a few pixels. For example, p = 1 gives 99 * 5 / 100 = 4.
                deltaY = deltaY - (100 - this.params[2]) * 5 / 100;
            }
        }

        deltaX = 88 + this.baseOffset;
        // The shadow is drawn before the body so the body paints over it.
        if ((viewer == null) || (this.kind == 2) || ((this.kind == 4) && ((this.stateFlags & 0x100) == 0))) {
            // animIndex % 16 keeps the shadow inside 0..15. For example, 17 becomes 1.
            Car.shadow.setAnimation(animIndex % 16);
            Car.shadow.level = level;
            if (viewer == null) {
                // The player's screen x leads into a turn by chargeLevel pixels in the direction
                // of the current lateral move.
                deltaX += Game.sign(Car.moveStep) * chargeLevel;
                // During the first ticks of a boost the odd counter values nudge the car right one
                // pixel, giving a shake.
                if (this.params[2] <= 6) {
                    deltaX += this.params[2] & 1;
                }
                // Must run before shadow.posX and the body paint read deltaX and deltaY, because
                // spawnEffects adds its jitter and bob to these shared values.
                spawnEffects();
                // The player's shadow always uses full scale, since the player is not
                // perspective-scaled.
                Car.shadow.level = 255;
            }
            if ((stateFlags & 0x20000) != 0) {
                // With flag 0x20000 the shadow row comes from Car.anchorPos instead of this car's
                // posY.
                Car.shadow.posY = 194 + (Track.horizonY - Car.anchorPos >> 8) - Track.cameraOffset - 19;
            } else {
                Car.shadow.posY = deltaY - 19;
            }
            Car.shadow.posX = deltaX;
            Car.shadow.drawSprite();
        }
        // The car's two flip bits from the cell record are toggled by stateFlags bits 0x40 and
        // 0x80. For example, cell flips 0x40 with stateFlags 0x40 draw unflipped.
        Car.drawFlags = this.flipBits & 192 ^ stateFlags & 192;
        // A kind-10 car is placed relative to the player's screen position: x is the player's
        // screen x plus the lead and its own posX, and y is heightOffset used as a raw screen row.
        if (this.kind == 10) {
            distance = 88 + Game.player.baseOffset;
            distanceSq = 194 + (Track.horizonY - Game.player.posY >> 8) - Track.cameraOffset;
            deltaX = distance;
            deltaX += Game.sign(Car.moveStep) * chargeLevel;
            deltaX += posX;
            deltaY = heightOffset;
            // trailLength and trailColor come from the kind-10 branch of tick and draw a line from
            // this car down to the player's screen point.
            if (this.trailLength > 0) {
                Sprite.graphics.setColor(this.trailColor);
                Sprite.graphics.drawLine(deltaX, deltaY - 19, distance, distanceSq - 19);
            }
        } else {
            deltaY = deltaY + heightOffset;
        }


        this.sprite.selectPalette(this.palette);
        // A kind-4 car with flag 0x100 skips its body and shows the sprite-40 marker below
        // instead.
        if ((this.kind != 4) || ((this.stateFlags & 0x100) == 0)) {
            this.sprite.paint(this.cellIndex, deltaX, deltaY - 19, drawFlags, this.level);
        }

        // With flag 0x100, a kind-4 car is drawn as a marker from sprite 40, raised by level/4,
        // instead of its body.
        if ((this.kind == 4) && ((this.stateFlags & 0x100) != 0)) {
            // Only the rival, once ahead of the player, takes its marker cell from its lane index,
            // which setupKind set to carIndex.
            if ((this == Game.rival) && (this.posZ > Game.player.posZ)) {
                distance = Game.sprites[40].readCell(9, this.laneIndex);
            } else {
                distance = Game.sprites[40].readCell(10, 0);
            }
            Game.sprites[40].paint(distance, deltaX, deltaY - (this.level >> 2) - 19, 0, 0);
        }
    }
    /**
     * Draws at posX and posY as screen coordinates with no projection. The shadow and effect cars
     * are drawn this way.
     */
    public void drawSprite() {
        if ((stateFlags & 0x20) != 0) {
            return;
        }
        Car.drawFlags = this.flipBits & 192 ^ stateFlags & 192;
        this.sprite.paint(this.cellIndex, this.posX, this.posY, Car.drawFlags, this.level);
    }

    public final int intAt(int[] values, int index) {
        return values[index];
    }

    /**
     * Returns the signed byte value, -128..127, so callers mask with 0xff when they need 0..255.
     */
    public final int byteAt(byte[] bytes, int index) {
        return bytes[index];
    }

    /**
     * data layout: [0] carIndex, [1] width, [2] speed. Kind 4 also reads [3] heat, [4] lane, [5]
     * car type. Kind 12 uses [0], [2], [3], [4] directly. A null data is allowed only for kinds
     * that read nothing from it.
     */
    public void setupKind(int kind, int[] data) {
        // data is read only when non-null, yet kinds 4 and 12 index it unconditionally below, so
        // they need an array.
        this.kind = kind;

        if (data != null) {
            this.carIndex = intAt(data, 0);
            this.width = intAt(data, 1);
            this.speed = intAt(data, 2);
            // Data-driven cars start 10 units above the road line.
            this.posY = -10;
        }

        if (kind == 4) {
            this.heat = intAt(data, 3);
            this.params[3] = this.heat >> 1;
            this.params[2] = intAt(data, 4);
            this.params[4] = intAt(data, 5);
            // carTable holds a 65-byte row per car type. From byte 5 each gear has 5 bytes: +0
            // acceleration (shifted << 5), +1 top speed (<< 10) and +4 steering factor. Byte 4
            // names the gear whose top speed becomes the cap in params[7].
            this.params[5] = (Game.carTable[5 + (this.params[4] * 65)] & 255) << 5;
            this.params[7] = (Game.carTable[5 + (this.params[4] * 65) + Game.carTable[4 + (this.params[4] * 65)] * 5 + 1] & 255) << 10;
            this.width = Game.carTable[42 + (this.params[4] * 65)];
            // Lane offsets are stored at a quarter scale, so posX is the lane offset times 4, and
            // tick steers toward that same scale.
            this.posX = Track.laneOffsets[this.params[2]][0] << 2;
            if (Game.mode == 1) {
                // Shift binds looser than +, so (offset + spacing) is shifted by 4 - carIndex. Car
                // 1 is shifted by 3, placing later cars nearer the start. Mode 1 uses a shorter
                // base shift than the 9 below.
                this.posZ = Game.randomOffset() + Track.spacing << 4 - this.carIndex;
                this.heat /= 2;
            } else {
                this.posZ = Game.randomOffset() + Track.spacing << 9 - this.carIndex;
            }
            this.laneIndex = this.carIndex;
            this.params[6] = 1;
            this.params[8] = 0;
            this.deathTimer = -1;
            Game.log("******************* car enemy:" + this.carIndex + "     @pos:" + this.posZ + "      err:" + this.heat + "    pos:" + this.laneIndex);
        } else if (kind == 1) {
            this.params[3] = 5;
            // The player's cap is the top speed of the gear named in byte 4 of its row, stored in
            // the static maxSpeed shared by all cars.
            maxSpeed = (Game.carTable[5 + (Game.carType * 65) + Game.carTable[4 + (Game.carType * 65)] * 5 + 1] & 255) << 10;
            maxHeat = Game.carTable[49 + (Game.carType * 65)] & 255;
            maxHealth = Game.carTable[50 + (Game.carType * 65)] & 255;
            // Health starts full. tick subtracts 4 per edge contact and regains carTable[51] or
            // [52] per tick.
            health = Car.maxHealth;
        } else if (kind == 12) {
            this.params[0] = data[0];
            this.posX = data[3];
            this.width = data[4];
            this.setAnimation(data[2]);
        } else if (this.kind == 11) {
            this.params[0] = 11;
        } else if ((this.kind == 5) || (this.kind == 10)) {
            this.stateTicks = 0;
            this.trailLength = 0;
            this.trailColor = 0;
            this.smoothedMove = 0;
        }
    }

    public void applyThrust(int dir, int scale) {
        // Below speed 256, or with flag 0x20000, steering is ignored and moveStep keeps its last
        // value.
        if ((this.speed < 256) || ((this.stateFlags & 0x20000) != 0)) {
            return;
        }

        if (dir == 0) {
            // With no input the accumulator decays by carTable[44] toward 0 and snaps to 0 instead
            // of overshooting. For example, 10 with a rate of 16 becomes 0, not -6. Flag 0x100000
            // holds the slide, so no decay.
            if (Car.speedAccum == 0) {
                return;
            }
            if ((this.stateFlags & 0x100000) == 0) {
                deltaX = Game.sign(Car.speedAccum);
                if (Game.sign(Car.speedAccum - deltaX * Game.carTable[44 + (Game.carType * 65)]) != deltaX) {
                    Car.speedAccum = 0;
                } else {
                    Car.speedAccum -= deltaX * Game.carTable[44 + (Game.carType * 65)];
                }
            }
        } else if ((Car.moveStep != 0) && (dir != Game.sign(Car.moveStep))) {
            if ((this.stateFlags & 0x180000) != 0) {
                if ((this.stateFlags & 0x100) != 0) {
                    this.chargeLevel -= Game.carTable[45 + (Game.carType * 65)];
                } else {
                    this.chargeLevel -= Game.carTable[45 + (Game.carType * 65)] >> 1;
                }
                if (this.chargeLevel <= 0) {
                    this.chargeLevel = 0;
                    this.stateFlags &= ~0x180000;
                }
            } else {
                Car.speedAccum += Game.carTable[44 + (Game.carType * 65)] * dir;
            }
        } else {
            // Only while charging (0x80000 without 0x100000) does steering into the move fill the
            // charge. At carTable[47] it switches to the release flag 0x100000 and caps there.
            if ((this.stateFlags & 0x180000) == 524288)
            {
                this.chargeLevel += (Game.carTable[45 + (Game.carType * 65)]);
                if (this.chargeLevel >= (Game.carTable[47 + (Game.carType * 65)] & 255))
                {
                    this.stateFlags |= 0x100000;
                    this.chargeLevel = (Game.carTable[47 + (Game.carType * 65)] & 255);
                }
            }
            // acceleration step
            Car.speedAccum += Game.carTable[43 + (Game.carType * 65)] * dir;
            // Clamping to ±240 bounds moveStep, which scales speedAccum by the gear's steering
            // factor and speed.
            if (Game.abs(Car.speedAccum) > 240) {
                Car.speedAccum = dir * 240;
            }

        }
        // moveStep = speedAccum * gear steering byte * (scale >> 8) >> 14. For example, 240 * 10 *
        // (25600 >> 8 = 100) = 240000, and >> 14 gives 14 units per tick.
        Car.moveStep = (Car.speedAccum * Game.carTable[5 + (Game.carType * 65) + Game.gear * 5 + 4] * (scale >> 8)) >> 14;
        deltaX = this.posX;

        if ((this.stateFlags & 0x100000) != 0) {
            // Releasing the charge adds moveStep * charge * carTable[48] / (carTable[47] << 6). At
            // full charge the extra is moveStep * carTable[48] / 64.
            this.posX += Car.moveStep + (Car.moveStep * this.chargeLevel * (Game.carTable[48 + (Game.carType * 65)] & 255) / ((Game.carTable[47 + (Game.carType * 65)] & 255) << 6));
        } else {

            this.posX += Car.moveStep;
        }

        // While only the release flag is set, the charge drains by carTable[46] per tick, doubled
        // with flag 0x100. Reaching 0 ends the release.
        if ((this.stateFlags & 0x180000) == 1048576) {

            if ((this.stateFlags & 0x100) != 0) {
                this.chargeLevel -= (Game.carTable[46 + (Game.carType * 65)] << 1);
            } else {
                this.chargeLevel -= Game.carTable[46 + (Game.carType * 65)];
            }
            if (this.chargeLevel <= 0) {
                this.chargeLevel = 0;
                this.stateFlags &= ~0x100000;
            }
        } else if (((this.stateFlags & 0x180000) == 0) && (this.chargeLevel != 0))
        {
            this.chargeLevel = 0;
        }
    }

    /**
     * sortedIndex is this car's position in Game.sortedCars. Only kind 4 uses it, to scan the cars
     * ahead of it.
     */
    public void tick(int sortedIndex) {
        switch (this.kind) {
            case 1:
                // comboFired is reset every tick, so it is true only on the tick the combo slide
                // starts.
                Car.comboFired = false;
                if ((stateFlags & 0x4020000) != 0) {
                    // input is ignored in these states
                } else if ((stateFlags & 0x2000000) != 0) {
                    if (this.speed > 0) {
                        this.speed /= 2;
                    } else {
                        Game.announce = 18;
                    }
                } else {
                    // Slides can start only above 1/16 of maxSpeed.
                    if (this.speed > Car.maxSpeed >> 4) {
                        // Outside a slide, these keys start charging: 525312 is 0x80000 | 0x400,
                        // and any running boost is cancelled.
                        if (((this.stateFlags & 0x180000) == 0) && ((Game.keys & 0x14500) != 0)) {
                            this.params[2] = 0;
                            Game.needsRedraw = true;

                            this.stateFlags |= 525312;
                        }

                        // While the 5-tick window is open, a key matching keyMask starts a combo
                        // slide with 0x880400 (0x800000 | 0x80000 | 0x400) and closes the window.
                        if (Car.comboTimer > 0) {
                            Car.comboTimer--;
                            if ((this.stateFlags & 0x180000) == 0) {
                                if ((Game.keys & Car.keyMask) != 0) {
                                    this.params[2] = 0;
                                    Game.needsRedraw = true;

                                    this.stateFlags |= 0x880400;
                                    Car.comboTimer = 0;
                                    Car.comboFired = true;
                                }
                            }
                        } else if ((Game.keys & 32770) != 0) {
                            Car.comboTimer = 5;
                            Car.keyMask = 10252;
                        } else if ((Game.keys & 10252) != 0) {
                            Car.comboTimer = 5;
                            Car.keyMask = Game.keys;
                        } else if ((this.stateFlags & 0x80000) != 0) {
                            if ((Game.keysHeld & (Car.keyMask | 256 | 1024 | 0x4000 | 0x10000)) != 0) {
                                if ((this.stateFlags & 0x800000) != 0) {
                                    this.stateFlags &= ~0x800000;
                                }
                                this.stateFlags &= ~0x80000;
                            }
                        }
                    }

                    // Braking ramps brakeLevel by 4 up to 64. It lowers the target params[1] by
                    // brakeLevel*c40 and speed by twice that.
                    if (Game.throttle != -1) {
                        // brakeLevel is static, so it carries between ticks and grows 4 per tick,
                        // reaching the 64 cap after 16 ticks.
                        if (Car.brakeLevel < 64) {
                            Car.brakeLevel += 4;
                        }

                        this.stateFlags |= 65536;
                        this.params[1] -= Car.brakeLevel * Game.carTable[40 + (Game.carType * 65)];
                        if (this.params[1] < 0) {
                            this.params[1] = 0;
                        }

                        // Speed drops by twice the target drop. For example, brakeLevel 64 with
                        // carTable[40] = 3 lowers the target by 192 and speed by 384.
                        this.speed -= Car.brakeLevel * Game.carTable[40 + (Game.carType * 65)] << 1;
                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                    } else {
                        this.stateFlags &= ~0x10000;
                        // Acceleration for the current gear: byte 0 of the gear's 5-byte group
                        // shifted left by 5.
                        Car.accelStep = (Game.carTable[5 + (Game.carType * 65) + Game.gear * 5] & 255) << 5;
                        // A boost needs the key, at least one of the boosts in params[3] (5 at
                        // setup) and no boost already running.
                        if (((Game.keys & 4625) != 0) && (this.params[3] != 0) && (this.params[2] == 0)) {
                            if (this.params[3] != 0) {
                                this.params[3]--;
                            }

                            this.params[2]++;
                            Game.needsRedraw = true;
                        }

                        // A running boost counts params[2] up to 31 and then stops, about 30
                        // ticks. It sets flag 512 for the spawnEffects trail and lets the target
                        // reach 6/5 of maxSpeed. For example, 100000 allows 120000.
                        if (this.params[2] != 0) {
                            this.spinAccum += 256;
                            this.stateFlags |= 512;
                            this.params[2]++;
                            if (this.params[2] > 30) {
                                this.params[2] = 0;
                            }

                            this.params[1] += Car.accelStep * 2;
                            this.speed += Car.accelStep;
                            if (this.params[1] > Car.maxSpeed * 6 / 5) {
                                this.params[1] = Car.maxSpeed * 6 / 5;
                            }

                            Game.needsRedraw = true;
                        } else {
                            this.params[1] += Car.accelStep;
                            if (this.params[1] > Car.maxSpeed) {
                                this.params[1] = Car.maxSpeed;
                            }
                        }

                        // Held brake keys cancel the counter and brake as above. Otherwise
                        // brakeLevel falls by 8 per tick.
                        if ((Game.keysPressed & 0x1c002) != 0) {
                            // Brake keys also cancel a running boost.
                            this.params[2] = 0;
                            Game.needsRedraw = true;
                            if (Car.brakeLevel < 64) {
                                Car.brakeLevel += 4;
                            }

                            this.stateFlags |= 65536;
                            this.params[1] -= Car.brakeLevel * Game.carTable[40 + (Game.carType * 65)];
                            if (this.params[1] < 0) {
                                this.params[1] = 0;
                            }
                        } else if (Car.brakeLevel > 0) {
                            Car.brakeLevel -= 8;
                        }

                        // Speed chases the target params[1]: up by accelStep per tick, and down
                        // below by carTable[40] << 4.
                        if (this.speed < this.params[1]) {
                            this.speed += Car.accelStep;
                        }
                    }

                    if (this.speed > this.params[1]) {
                        this.speed -= Game.carTable[40 + (Game.carType * 65)] << 4;
                    }

                    if (this.speed < 0) {
                        this.speed = 0;
                    }
                }

                // deltaX is the z at the far end of the view (spacing << 11 ahead) and deltaY is
                // the last segment z in posZ units. Only on the tick the view crosses the end is a
                // kind-9 marker spawned there.
                deltaX = this.posZ + (Track.spacing << 11);
                deltaY = Track.segmentZ[Track.segmentZ.length - 1] << 8;
                if ((deltaX < deltaY) && (deltaX + this.speed > deltaY)) {
                    spawnedEffect = new Car(Game.sprites[27], 9, null, true);
                    spawnedEffect.setAnimation(4);
                    spawnedEffect.posX = 0;
                    spawnedEffect.posZ = deltaX;
                }

                this.posZ += this.speed;
                // Passing the track end wraps the race: every car's z drops by the track length,
                // track indices and counters restart, and every slot except type-2 slots becomes
                // usable again.
                if (this.posZ > deltaY) {
                    Track.cameraFlag = 0;
                    Game.raceReset = true;

                    for (deltaX = 0; deltaX < Game.carCount; ++deltaX) {
                        Game.cars[deltaX].posZ -= deltaY;
                        if (Game.cars[deltaX].kind == 4) {
                            Game.cars[deltaX].params[3] = 0;
                        }
                    }

                    Game.track.progress = 0;
                    Track.segmentIndex = 0;
                    Track.slopeIndex = 0;
                    Track.checkpoint = 0;
                    Track.lapCount = 0;


                    for (distance = 0; distance < Track.slotUsed.length; ++distance) {
                        if (Track.slotData[distance * 5 + 0] != 2) {
                            Track.slotUsed[distance] = false;
                        }
                    }
                }

                // The lateral impulse halves each tick. -1 is cleared by hand because -1 >> 1
                // stays -1. For example, 20 adds 20, 10, 5, 2, 1 and -20 ends at -10, -5, -3, -2,
                // -1, then 0.
                if (this.params[0] != 0) {
                    this.posX += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }

                // One key group steers +1 and another -1. With neither pressed, applyThrust still
                // runs with 0 so the accumulator decays.
                if ((this.stateFlags & 0x20000) == 0) {
                    if ((Game.keysPressed & 18692) != 0) {
                        this.applyThrust(1, this.speed);
                    } else if ((Game.keysPressed & 74760) != 0) {
                        this.applyThrust(-1, this.speed);
                    } else {
                        this.applyThrust(0, this.speed);
                    }
                }

                // The curve value is clamped to ±256 before indexing the 1024-entry table at
                // (slope - 256) & 1023, so a slope of 0 reads entry 768.
                deltaY = Track.slopes[Track.slopeIndex];
                if (Game.abs(deltaY) > 256) {
                    deltaY = 256 * Game.sign(deltaY);
                }

                // distance is the drift this tick: (speed >> 8) times the table entry over 32767,
                // divided by 4.
                distance = (this.speed >> 8) * Game.sineTable[2][(deltaY - 256) & 1023] / 32767 >> 2;

                if (Car.brakeLevel > 0) {
                    // Braking cuts the drift by brakeLevel/128, so 64 halves it.
                    distance -= (distance * Car.brakeLevel) >> 7;
                }


                deltaX = this.posZ;
                // Drift costs forward distance in proportion to how far off-centre the car is and
                // how fast it goes, and then moves the car sideways.
                this.posZ -= distance * this.posX * (this.speed >> 8) >> 9;
                this.posX += distance;
                if (((this.stateFlags & 0x20000) == 0) && (Car.moveStep != 0)) {
                    // distance now holds how much the steering exceeds the drift. Only on a curve
                    // with the rival more than 511 (z >> 8) ahead does it change spinAccum.
                    distance = Game.abs(Car.moveStep) - Game.abs(distance);
                    if ((deltaY == 0) || (Game.rival == null) || (Game.rival.posZ - this.posZ >> 8 <= 511)) {
                        // flat road or rival not far ahead: no spin change
                    } else if (distance > -10) {
                        // Steering within 10 of the drift or beyond it adds (distance + 10) *
                        // speed >> 8.
                        this.spinAccum += (distance - -10) * this.speed >> 8;
                    } else if (Game.abs(Car.speedAccum) <= 60) {
                        // Subtracting the negative (-10 * speed) >> 7 raises spinAccum by about 10
                        // * speed / 128 while steering is light.
                        this.spinAccum -= ((-10) * this.speed) >> 7;
                    }
                } else {
                    // Without steering, spin grows with the curve's strength: (|slope| + 10) *
                    // speed >> 9.
                    this.spinAccum += (Game.abs(Track.slopes[Track.slopeIndex]) - -10) * this.speed >> 9;
                }

                // Within 96 of the edge, heat falls by physics[2] / 4, except on the left side of
                // a negative slope, where it rises by physics[2].
                if (Game.abs(this.posX) >= Track.edgeLimit - 96) {
                    if ((Track.slopes[Track.slopeIndex] >= 0) || (this.posX >= 0)) {
                        this.heat -= Track.physics[2] / 4;
                    } else {
                        this.heat += Track.physics[2];
                    }
                }

                // On the edge: dust flag 0x100 (above speed 256), heat gain, and flag 0x200000,
                // which skips cooling this tick. The car also slides by half moveStep and loses
                // 1/16 of its speed, so 3200 becomes 3000.
                if (Game.abs(this.posX) >= Track.edgeLimit) {
                    if (this.speed > 256) {
                        this.stateFlags |= 256;
                    }
                    this.stateFlags &= ~0x800000;
                    this.heat += Track.physics[1];
                    this.stateFlags |= 2097152;
                    this.posX += Car.moveStep >> 1;
                    this.speed -= this.speed >> 4;
                    // While lockedState is false, edge drag never takes speed below a quarter of
                    // the target.
                    if (!Car.lockedState && (this.speed < this.params[1] / 4)) {
                        this.speed = this.params[1] / 4;
                    }

                    // Health loss is skipped while the wrecked flag 0x4000000 is set.
                    if ((this.stateFlags & 67108864) == 0) {
                        Car.health -= 4;
                    }
                }

                // posX is clamped to 50 past the edge on either side.
                if (Game.abs(this.posX) > Track.edgeLimit + 50) {
                    this.posX = (Track.edgeLimit + 50) * Game.sign(this.posX);
                }

                Track.playerX = this.posX;
                Track.playerZ = this.posZ;

                // Heat is capped at 4096. On ticks without edge contact it cools by physics[5]
                // down to 0. The edge flag 0x200000 is cleared afterwards so it lasts one tick.
                if (this.heat > 4096) {
                    this.heat = 4096;
                }

                if ((this.stateFlags & 2097152) == 0) {
                    if (this.heat > Track.physics[5]) {
                        this.heat -= Track.physics[5];
                    } else {
                        this.heat = 0;
                    }
                } else {
                    this.stateFlags &= ~0x200000;
                }

                if (this.spinAccum < 0) {
                    this.spinAccum = 0;
                }

                // speed >> 9 in 201..299 feeds fastTicks and 300 or more feeds fasterTicks. More
                // than 25 ticks in a row scores once, then the count restarts.
                deltaX = this.speed >> 9;
                // speed >> 9 above 200 means speed above 102911. Each band resets the other's
                // counter, so a run must stay in one band.
                if (deltaX > 200) {
                    if (deltaX < 300) {
                        this.fastTicks++;
                        this.fasterTicks = 0;
                        if (this.fastTicks > 25) {
                            this.fastTicks = 0;
                            Game.counters[4]++;
                            Game.score += Game.hardMode ? 200 : 100;
                            Game.bonus += 15;
                            Game.hudDirty = true;
                            Game.showEvent(269, 12);
                        }
                    } else {
                        this.fastTicks = 0;
                        this.fasterTicks++;
                        if (this.fasterTicks > 25) {
                            this.fasterTicks = 0;
                            Game.counters[5]++;
                            Game.score += Game.hardMode ? 400 : 200;
                            Game.bonus += 25;
                            Game.hudDirty = true;
                            Game.showEvent(271, 12);
                        }
                    }
                } else {
                    this.fastTicks = 0;
                    this.fasterTicks = 0;
                }

                // Running out of health adds physics[4] heat and clears the charge. The message
                // shows only on the first such tick, before flag 0x4000000 is set.
                if (Car.health <= 0) {
                    this.heat += Track.physics[4];
                    Car.chargeLevel = 0;
                    if ((this.stateFlags & 67108864) == 0) {
                        // After the finish the results banner stays.
                        if (Game.throttle == -1) {
                            // Game.throttle of -1 is the non-braking state used above, and only
                            // then is the overlay cleared.
                            Game.overlay = null;
                        }
                        Game.message = new String(Game.texts[260]);
                        Game.messageTicks = 20;
                    }

                    this.stateFlags |= 67108864;
                }

                // Health regains carTable[51] per tick normally and carTable[52] while wrecked.
                // The addition is not capped, so health may pass maxHealth by less than one step.
                if (Car.health < Car.maxHealth) {
                    if ((this.stateFlags & 67108864) == 0) {
                        Car.health += Game.carTable[51 + (Game.carType * 65)];
                    } else {
                        Car.health += Game.carTable[52 + (Game.carType * 65)];
                    }
                } else if ((this.stateFlags & 67108864) != 0) {
                    // Full health while wrecked respawns the car in the centre at speed 256 with
                    // slides, impulse and vertical speed cleared and 20 ticks of blinking.
                    this.posX = 0;
                    Car.respawnDelay = 20;
                    this.stateFlags &= ~0x4000000;
                    this.speed = 256;
                    Car.moveStep = 0;
                    this.params[0] = 0;
                    this.stateFlags &= ~0x180000;
                    this.verticalSpeed = 0;
                    this.posY = -10;
                }

                // The player returns here, unlike the other kinds.
                return;
            case 2:
                // Traffic in kind 2 moves with the player: its own speed plus two thirds of the
                // player's speed. params[1] and params[0] are forward and sideways impulses that
                // halve each tick.
                this.posZ += this.speed + Game.player.speed * 2 / 3;
                if (this.params[1] != 0) {
                    this.posZ += this.params[1];
                    this.params[1] = this.params[1] >> 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }

                if (this.params[0] != 0) {
                    this.posX += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }

                // Cars leaving the window from 256 behind the camera to the draw distance ahead
                // are retired.
                if ((this.posZ < Game.camera.posZ - 256) || (this.posZ > Game.camera.posZ + (Track.spacing << 11))) {
                    Game.retire(this);
                }
                break;
            case 3:
                // Kind 3 always moves back by at least 1 per tick. For example, speed -3000 with
                // player speed 4000 gives -1000, and any non-negative sum becomes -1.
                deltaX = this.speed + Game.player.speed / 2;
                if (deltaX > -1) {
                    deltaX = -1;
                }

                this.posZ += deltaX;
                if (this.params[1] != 0) {
                    this.posZ += this.params[1];
                    this.params[1] >>= 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }

                if (this.params[0] != 0) {
                    this.posX += this.params[0];
                    this.params[0] = this.params[0] >> 1;
                    if (this.params[0] == -1) {
                        this.params[0] = 0;
                    }
                }

                if ((this.posZ < Game.camera.posZ - 256) || (this.posZ > Game.camera.posZ + (Track.spacing << 11))) {
                    Game.retire(this);
                }
                break;
            case 4:
                // params[8] is a running average, (old + target) >> 1, of the player's speed times
                // a tuning factor. Which factor applies depends on a player boost, then the
                // player's heat against this car's heat and position.
                if (Game.player.params[2] != 0) {
                    // For example, old 0 with player speed 20000 and tuning 300 gives 20000 * 300
                    // >> 8 = 23437, so params[8] becomes 11718.
                    this.params[8] = (this.params[8] + (Game.player.speed * Track.tuning[0] >> 8)) >> 1;
                } else if ((Game.player.heat > this.heat >> 1) && (Game.player.heat < this.heat)) {
                    this.params[8] = (this.params[8] + (Game.player.speed * Track.tuning[2] >> 8)) >> 1;
                } else if (Game.player.heat <= this.heat) {
                    this.params[8] = (this.params[8] + (Game.player.speed * Track.tuning[3] >> 8)) >> 1;
                } else if ((this.posZ < Game.player.posZ) && (Game.player.heat > this.heat)) {
                    this.params[8] = (this.params[8] + (Game.player.speed * Track.tuning[1] >> 8)) >> 1;
                } else {
                    this.params[8] >>= 1;
                }

                // With autoPilot 0, a negative offset is halved again, so this car falls back more
                // slowly.
                if ((Game.autoPilot == 0) && (this.params[8] < 0)) {
                    this.params[8] >>= 1;
                }

                // With player flag 0x400000, every car except the rival matches the player's speed
                // exactly.
                if (((Game.player.stateFlags & 4194304) != 0) && (Game.rival != this)) {
                    this.speed = Game.player.speed;
                } else if ((Game.player.params[2] == 0) && (this.posZ - Game.player.posZ + 51200 < Track.spacing << 8)) {
                    this.speed = Game.player.speed + ((this.params[8] >> 8) * Game.abs(this.posZ - Game.player.posZ + 51200) / (Track.spacing << 1));
                } else {
                    this.speed = Game.player.speed + this.params[8];
                }

                // Below half of maxSpeed (the player's cap), a car already in gear 2 or higher
                // jumps to half that cap. Otherwise it accelerates by its gear step and moves up
                // one gear when it passes the gear's top speed.
                if (this.speed < (maxSpeed >> 1)) {
                    if (this.params[6] >= 2) {
                        this.speed = Game.player.maxSpeed >> 1;
                    } else {
                        deltaX = 5 + (this.params[4] * 65);
                        if (this.speed > ((Game.carTable[deltaX + this.params[6] * 5 + 1] & 255) << 10)) {
                            ++this.params[6];
                            this.params[5] = (Game.carTable[deltaX + this.params[6] * 5] & 255) << 5;
                        }

                        this.speed += this.params[5];
                    }
                }

                // Near the edge and not yet in the last ticks of a crash, the car brakes by 1/16
                // and pulls its next lane change closer by its speed.
                if ((Game.abs(this.posX) >= Track.edgeLimit - 16) && (this.deathTimer < 20)) {
                    this.params[3] -= this.speed;
                    this.speed -= this.speed >> 4;
                }

                if (this.speed > this.params[7]) {
                    this.speed = this.params[7];
                }

                this.posZ += this.speed;
                if (this.params[1] != 0) {
                    // For kind 4, params[1] feeds spinAccum instead of posZ.
                    this.spinAccum += this.params[1];
                    this.params[1] = this.params[1] >> 1;
                    if (this.params[1] == -1) {
                        this.params[1] = 0;
                    }
                }

                if (this.params[0] != 0) {
                    this.posX += this.params[0];
                    // The sideways impulse loses a quarter each tick and is cleared below 4. For
                    // example, 40 becomes 30, 23, 18, 14, 11, 9, 7, 6, 5, 4, 3 and then 0.
                    // Clearing also drops bump flag 0x40000.
                    this.params[0] -= this.params[0] >> 2;
                    if (this.params[0] == -1 || this.params[0] >> 2 == 0) {
                        this.params[0] = 0;
                    }

                    if (this.params[0] == 0) {
                        this.stateFlags &= ~0x40000;
                    }
                }

                // deltaY starts at 4095 and keeps the posX nearest the target lane seen among cars
                // ahead. The scan stops once a car is more than 512000 ahead.
                deltaY = 4095;
                distance = Track.laneOffsets[this.params[2]][0] << 2;
                distanceSq = this.params[2];

                for (deltaX = sortedIndex + 1; deltaX < Game.sortedCount; ++deltaX) {
                    if (Game.sortedCars[deltaX].posZ - this.posZ > 512000) {
                        break;
                    }

                    // A car ahead sitting exactly at the target lane's x forces a lane change.
                    // deltaY >> 2 converts the nearest posX back to lane-offset scale.
                    if ((Game.sortedCars[deltaX].posZ - this.posZ > 0) && (Game.sortedCars[deltaX].posX == distance)) {
                        deltaY >>= 2;

                        // deltaX doubles as the inner loop index. The test after the loop checks
                        // whether it ran out, and the break that follows leaves the outer loop.
                        for (deltaX = 0; deltaX < Track.laneCount; ++deltaX) {
                            if (Game.abs(Track.laneOffsets[deltaX][0] - deltaY) < 2) {
                                // The car moves one lane away from the matched lane. A lane past
                                // laneLimits[carIndex * 7 + 4] or [+ 5] is set one lane inside
                                // that limit.
                                if (this.params[2] < deltaX) {
                                    --this.params[2];
                                    if (this.params[2] < Track.laneLimits[this.carIndex * 7 + 4]) {
                                        this.params[2] = Track.laneLimits[this.carIndex * 7 + 4] + 1;
                                    }
                                } else if (this.params[2] >= deltaX) {
                                    ++this.params[2];
                                    if (this.params[2] > Track.laneLimits[this.carIndex * 7 + 5]) {
                                        this.params[2] = Track.laneLimits[this.carIndex * 7 + 5] - 1;
                                    }
                                }
                                break;
                            }
                        }

                        if (deltaX == Track.laneCount) {
                            // nextInt() % 2 is -1, 0 or 1. 0 becomes 1, so the fallback always
                            // moves one lane.
                            deltaX = Game.random.nextInt() % 2;
                            if (deltaX == 0) {
                                deltaX = 1;
                            }

                            this.params[2] += deltaX;
                            if (this.params[2] < Track.laneLimits[this.carIndex * 7 + 4]) {
                                this.params[2] = Track.laneLimits[this.carIndex * 7 + 4] + 1;
                            }

                            if (this.params[2] > Track.laneLimits[this.carIndex * 7 + 5]) {
                                this.params[2] = Track.laneLimits[this.carIndex * 7 + 5] - 1;
                            }
                        }
                        break;
                    }

                    if (Game.abs(deltaY - distance) > Game.abs(Game.sortedCars[deltaX].posX - distance)) {
                        deltaY = Game.sortedCars[deltaX].posX;
                    }
                }

                // The next lane change is placed ahead by four times the gap to the player plus up
                // to 65535 at random, so cars far from the player change lanes less often.
                if (this.posZ > this.params[3]) {

                    this.params[3] = this.posZ + (Game.abs(posZ - Game.player.posZ) << 2) + (Game.random.nextInt() & 65535);


                    // Here nextInt() % 2 may be 0, so the car can keep its lane.
                    deltaX = Game.random.nextInt() % 2;
                    this.params[2] += deltaX;
                    if (this.params[2] < Track.laneLimits[this.carIndex * 7 + 4]) {
                        this.params[2] = Track.laneLimits[this.carIndex * 7 + 4] + 1;
                    }

                    if (this.params[2] > Track.laneLimits[this.carIndex * 7 + 5]) {
                        this.params[2] = Track.laneLimits[this.carIndex * 7 + 5] - 1;
                    }
                }

                // posX eases toward 4 * laneOffset. For example, offset 40 and posX 0 step by (40
                // - 0) >> 1 = 20, then 17. The bump flag 0x40000 slows this to >> 3.
                if ((this.stateFlags & 0x40000) != 0) {
                    this.posX += Track.laneOffsets[this.params[2]][0] - (this.posX >> 2) >> 3;
                } else {
                    this.posX += Track.laneOffsets[this.params[2]][0] - (this.posX >> 2) >> 1;
                }

                // Hitting the edge starts the 30-tick countdown and scores once. The check needs
                // deathTimer == -1, so a new countdown can start only after the previous one runs
                // out.
                if ((Game.abs(this.posX) >= Track.edgeLimit - 16) && (this.deathTimer == -1)) {
                    this.deathTimer = 30;
                    this.speed = 0;
                    Game.counters[1]++;
                    Game.score += Game.hardMode ? 5000 : 2500;
                    Game.bonus += 50;
                    Game.hudDirty = true;
                    Game.showEvent(261, 12);
                    Game.playSound(11527664, 1);
                }

                if (this.deathTimer >= 0) {
                    this.deathTimer--;
                }
                break;
            case 5:
                ++this.stateTicks;
                // A kind-5 car that has not yet reached state 98 gives up after 100 ticks.
                if ((this.state < 98) && (this.stateTicks > 100)) {
                    this.setAnimation(1);
                    this.state = 98;
                    this.pitchStep = -1536;
                }

                switch (this.state) {
                    case 0:
                        this.setAnimation(0);
                        this.sprite.selectFrame(0);
                        // In kind 5, speed is the distance kept ahead of the player (posZ =
                        // player.posZ + 12800 + speed), held between 35 << 9 = 17920 and 215 << 8
                        // = 55040.
                        this.width = this.sprite.currentWidth / 4;
                        this.speed = 17920;
                        this.posX = 0;
                        this.posY = 0;
                        this.posZ = Game.player.posZ + 12800 + this.speed;
                        this.heightOffset = 0;
                        this.stateTicks = 0;
                        this.state = 1;
                        return;
                    case 1:
                        this.posX = 0;
                        this.posY = 0;
                        this.heightOffset = 0;
                        this.posZ = Game.player.posZ + 12800 + this.speed;
                        // A player boost shrinks the gap by 1536 three times in one tick: here, in
                        // the countdown and below, leaving pitchStep at -5.
                        if (Game.player.params[2] != 0) {
                            this.pitchStep = -20;
                            this.speed -= 1536;
                        }

                        // Once the gap passes 73 << 9 = 37376 the car starts tracking the player.
                        // With pitchStep 0 the gap grows 1536 per tick, about 13 ticks from the
                        // start value.
                        if (this.speed > (73 << 9)) {
                            this.stateFlags &= ~0x40000;
                            this.params[0] = 0;
                            this.state = 2;
                        } else if (this.pitchStep == 0) {
                            this.pitchStep = 1;
                        }

                        if (this.pitchStep > 0) {
                            --this.pitchStep;
                            this.speed += 1536;
                        } else if (this.pitchStep < 0) {
                            ++this.pitchStep;
                            this.speed -= 1536;
                        }

                        if (Game.player.params[2] != 0) {
                            this.pitchStep = -5;
                            this.speed -= 1536;
                        }

                        if (this.speed > (215 << 8)) {
                            this.speed = 215 << 8;
                        } else if (this.speed < (35 << 9)) {
                            this.speed = 35 << 9;
                            this.state = 99;
                        }
                        break;
                    case 2:
                        // lockedState disables the player's edge speed floor while this car is
                        // tracking.
                        lockedState = true;
                        if (Game.abs(Game.player.posX) >= Track.edgeLimit) {
                            // A player on the edge loses a quarter of their speed each tick.
                            Game.player.speed *= 6;
                            Game.player.speed /= 8;
                        }

                        // Once the player falls to 20 * 512 or below, the car gives up.
                        if ((Game.player.speed / 512) <= 20) {
                            this.setAnimation(1);
                            Game.announce = 19;
                            this.state = 98;
                            this.pitchStep = -1536;
                        } else {
                            // Without a bump the car steers toward the player by 5 per tick. After
                            // a bump it takes a third of the impulse and then decays by 7/8 until
                            // it stops, which clears the bump flag.
                            if ((this.stateFlags & 0x40000) == 0) {
                                if (this.posX < Game.player.posX) {
                                    this.lateralSpeed += 5;
                                } else if (this.posX > Game.player.posX) {
                                    this.lateralSpeed -= 5;
                                }
                            } else {
                                if (this.params[0] != 0) {
                                    this.lateralSpeed = this.params[0] / 3;
                                    this.params[0] = 0;
                                } else {
                                    this.lateralSpeed *= 7;
                                    this.lateralSpeed /= 8;
                                    if (this.lateralSpeed == 0) {
                                        this.stateFlags &= ~0x40000;
                                    }
                                }
                            }

                            if (this.lateralSpeed > 25) {
                                this.lateralSpeed = 25;
                            } else if (this.lateralSpeed < -25) {
                                this.lateralSpeed = -25;
                            }

                            this.posX += this.lateralSpeed;
                            // Near the edge the car is pushed back inward: 1 per tick on the left
                            // and 2 on the right.
                            if (Game.abs(this.posX) >= Track.edgeLimit - 25) {
                                if (this.posX < 0) {
                                    ++this.lateralSpeed;
                                } else {
                                    this.lateralSpeed -= 2;
                                }
                            }

                            this.posY = 0;
                            this.heightOffset = 0;
                            // A player boost shrinks the gap and player braking (flag 0x10000)
                            // widens it. pitchStep then pulls the gap back toward 37376, changing
                            // it by 256 per tick.
                            if (Game.player.params[2] != 0) {
                                this.pitchStep = -5;
                                this.speed -= 1536;
                            } else if ((Game.player.stateFlags & 65536) != 0) {
                                this.pitchStep = 0;
                                this.speed += 1536;
                            }

                            if (this.speed > 73 << 9) {
                                --this.pitchStep;
                            } else {
                                ++this.pitchStep;
                            }

                            if (this.pitchStep > 10) {
                                this.pitchStep = 10;
                            } else if (this.pitchStep < -10) {
                                this.pitchStep = -10;
                            }

                            if (this.pitchStep > 0) {
                                --this.pitchStep;
                                this.speed += 256;
                                 if (this.animIndex != 0) {
                                    this.setAnimation(0);
                                }
                            } else if (this.pitchStep < 0) {
                                ++this.pitchStep;
                                this.speed -= 256;
                            }

                            if (this.speed > 215 << 8) {
                                this.speed = 215 << 8;
                                if (this.pitchStep > 0) {
                                    this.pitchStep = 0;
                                }
                            } else if (this.speed < 35 << 9) {
                                this.speed = 35 << 9;
                                this.state = 99;
                                Game.counters[0]++;
                                Game.score += 5000;
                                Game.bonus += 70;
                                Game.hudDirty = true;
                                Game.showEvent(267, 12);
                            }

                            this.posZ = Game.player.posZ + 12800 + this.speed;
                            if (Game.abs(this.posX) >= Track.edgeLimit + 16) {
                                this.state = 98;
                                this.pitchStep = -1536;
                                this.setAnimation(1);


                                Game.counters[0]++;
                                Game.score += 5000;
                                Game.bonus += 70;
                                Game.hudDirty = true;
                                Game.showEvent(267, 12);
                            }
                        }
                        return;
                    case 98:
                        lockedState = false;
                        // While leaving, posX drifts one unit per tick toward 0 and the gap
                        // shrinks by 1536 until it reaches the minimum.
                        if (this.posX > 0) {
                            --this.posX;
                        } else if (this.posX < 0) {
                            ++this.posX;
                        }

                        this.posZ = Game.player.posZ + 12800 + this.speed;
                        this.speed -= 1536;
                        if (this.speed >= 35 << 9) {
                            break;
                        }

                        this.speed = 35 << 9;
                        this.state = 99;
                        return;
                    // Retiring clears Game.pendingCar and Game.phase so another such car can be
                    // started.
                    case 99:
                        Game.retire(this);
                        Game.pendingCar = null;
                        lockedState = false;
                        Game.phase = 0;
                        return;
                    default:
                        break;
                }
                break;
            case 6:
            case 8:
                // Impulses lose 1/16 per tick and are cleared below 16. For example, 160 adds 160,
                // 150, 141 and so on. Negative values stop at -1, which is also cleared.
                if (this.params[1] != 0) {
                    this.posZ += this.params[1];
                    this.params[1] -= this.params[1] >> 4;
                    if (this.params[1] == -1 || this.params[1] >> 4 == 0) {
                        this.params[1] = 0;
                    }
                }


                if (this.params[0] != 0) {
                    this.posX += this.params[0];
                    this.params[0] -= this.params[0] >> 4;
                    if (this.params[0] == -1 || this.params[0] >> 4 == 0) {
                        this.params[0] = 0;
                    }
                }


                if ((this.posZ < Game.camera.posZ - 256) || (this.posZ > Game.camera.posZ + (Track.spacing << 11))) {
                    Game.retire(this);
                }
                break;
            case 9:
                // Unlike the other kinds, kind 9 has no 256 margin behind the camera.
                if ((this.posZ < Game.camera.posZ) || (this.posZ > Game.camera.posZ + (Track.spacing << 11))) {
                    Game.retire(this);
                }
                break;
            case 10:
                ++this.stateTicks;
                // Before leaving, the car exits after 300 ticks toward the side it faces. While
                // the track is blocked it takes state 50 or 51, chosen by the current checkpoint's
                // fourth value.
                if (this.state < 98) {
                    if (this.stateTicks > 300) {
                        if (this.animIndex == 0) {
                            this.lateralSpeed = 2;
                        } else {
                            this.lateralSpeed = -2;
                        }

                        this.state = 98;
                    } else if (Track.blocked) {
                        if (Track.checkpointData[6 * (Track.checkpoint - 1) + 3] < 350) {
                            this.state = 50;
                        } else {
                            this.state = 51;
                        }
                    }
                }

                switch (this.state) {
                    case 0:
                        this.setAnimation(0);
                        // stateFlags is replaced, not OR-ed, so only flag 1 remains. heightOffset
                        // is a screen row, since renderRelativeTo draws kind 10 at y =
                        // heightOffset.
                        this.stateFlags = 1;
                        this.posX = 44 << 2;
                        this.heightOffset = 25;
                        this.posZ = Game.player.posZ + 25600 + 300;
                        this.speed = Game.player.speed;
                        this.lateralSpeed = 2;
                        this.stateTicks = 0;
                        this.trailLength = 0;
                        this.state = 1;
                        this.lockedState = true;
                        this.smoothedMove = 0;
                        break;
                    case 1:
                        this.posZ = Game.player.posZ + 25600 + 200;
                        // The car follows the player's lateral moves: the change in moveStep
                        // against its smoothed value is added at 3/2 scale, and posX * 13 / 16
                        // pulls it back toward the centre. For example, 176 becomes 143.
                        if (Car.speedAccum < 0) {
                            this.posX += (Car.moveStep - this.smoothedMove) * 3 / 2;
                        } else if (Car.speedAccum > 0) {
                            this.posX += (Car.moveStep - this.smoothedMove) * 3 / 2;
                        }

                        this.smoothedMove = (this.smoothedMove + Car.moveStep) / 2;
                        this.posX *= 13;
                        this.posX /= 16;
                        if (Car.moveStep > 0) {
                            this.setAnimation(0);
                        } else if (Car.moveStep < 0) {
                            this.setAnimation(1);
                        }

                        // deltaY is the player's screen row. The car moves down 2 rows per tick
                        // until it is within 80 rows of the player.
                        deltaY = 194 + (Track.horizonY - Game.player.posY >> 8) - Track.cameraOffset;
                        if ((deltaY - this.heightOffset) > 80) {
                            this.heightOffset += 2;
                        } else {
                            this.state = 2;
                        }

                        // A rising player (negative verticalSpeed) lifts the car one row, and a
                        // boost lifts it five.
                        if (Game.player.verticalSpeed < 0) {
                            --this.heightOffset;
                        }

                        if (Game.player.params[2] != 0) {
                            this.heightOffset -= 5;
                        }
                        break;

                    case 2:
                        this.posZ = Game.player.posZ + 25600 + 200;
                        if (Car.speedAccum < 0) {
                            this.posX += (Car.moveStep - this.smoothedMove) / 2;
                        } else if (Car.speedAccum > 0) {
                            this.posX += (Car.moveStep - this.smoothedMove) / 2;
                        }

                        this.smoothedMove = (this.smoothedMove + Car.moveStep) / 2;
                        this.posX *= 13;
                        this.posX /= 16;
                        if (Car.moveStep > 0) {
                            this.setAnimation(0);
                        } else if (Car.moveStep < 0) {
                            this.setAnimation(1);
                        }

                        // pitchStep acts as vertical velocity. It decays toward 0, is pushed by
                        // the segment's sideways change / 32, and is pulled toward 80 rows above
                        // the player.
                        if (this.pitchStep > 0) {
                            --this.pitchStep;
                        } else if (this.pitchStep < 0) {
                            ++this.pitchStep;
                        }

                        this.pitchStep += (Track.segmentX[Track.segmentIndex + 1] - Track.segmentX[Track.segmentIndex]) / 32;
                        deltaY = 194 + (Track.horizonY - Game.player.posY >> 8) - Track.cameraOffset;
                        if (this.heightOffset > (deltaY - 80)) {
                            --this.pitchStep;
                        } else if (this.heightOffset < (deltaY - 80)) {
                            this.pitchStep += 2;
                        }

                        if (Game.player.verticalSpeed < 0) {
                            --this.pitchStep;
                        }


                        // heightOffset stays between 110 and 64 rows above the player's row.
                        // During a boost the car rises 10 rows and the floor becomes 130 above.
                        if (Game.player.params[2] != 0) {
                            this.heightOffset -= 10;
                            this.pitchStep = 0;
                            if (this.heightOffset > (deltaY - 64)) {
                                this.heightOffset = deltaY - 64;
                            } else if (this.heightOffset < (deltaY - 64 - 66)) {
                                this.heightOffset = deltaY - 64 - 66;
                            }
                        } else {
                            this.heightOffset += this.pitchStep;
                            if (this.heightOffset > (deltaY - 64)) {
                                this.heightOffset = deltaY - 64;
                                this.pitchStep = 0;
                            } else if (this.heightOffset < (deltaY - 64 - 46)) {
                                this.heightOffset = deltaY - 64 - 46;
                                this.pitchStep = 0;
                            }
                        }

                        // The trail grows only while the car is within 31 rows of its lowest
                        // position and |posX| is below 16. Any miss resets it.
                        if ((this.heightOffset <= (deltaY - 64 - 31)) || (Game.abs(this.posX) >= 16)) {
                            this.trailLength = 0;
                        } else {
                            ++this.trailLength;
                            // Colour follows length: 1-4 green, 5-8 yellow, 9-12 orange, 13-16 red
                            // and 17-21 white. At 22 the player gets flag 0x2000000, which halves
                            // the player's speed to 0, and this car leaves.
                            if (this.trailLength > 21) {
                                if ((Game.player.stateFlags & 33554432) == 0) {
                                    Game.player.stateFlags |= 33554432;
                                }

                                this.state = 98;
                                if (this.animIndex == 0) {
                                    this.lateralSpeed = -2;
                                } else {
                                    this.lateralSpeed = 2;
                                }
                            } else if (this.trailLength > 16) {
                                this.trailColor = 0xffffff;
                            } else if (this.trailLength > 12) {
                                this.trailColor = 0xff0000;
                            } else if (this.trailLength > 8) {
                                this.trailColor = 0xff7f00;
                            } else if (this.trailLength > 4) {
                                this.trailColor = 0xffff00;
                            } else {
                                this.trailColor = 0x00ff00;
                            }
                        }
                        break;
                    case 50:
                        // While blocked, the trail is cleared and the car follows at full scale.
                        // State 50 rises to row 25, state 51 sinks to 48 above the player, and
                        // each returns to state 1 or 2 once the block clears.
                        this.trailLength = 0;
                        if (Car.speedAccum < 0) {
                            this.posX += Car.moveStep - this.smoothedMove;
                        } else if (Car.speedAccum > 0) {
                            this.posX += Car.moveStep - this.smoothedMove;
                        }

                        this.smoothedMove = (this.smoothedMove + Car.moveStep) / 2;
                        this.posX *= 13;
                        this.posX /= 16;
                        if (Car.moveStep > 0) {
                            this.setAnimation(0);
                        } else if (Car.moveStep < 0) {
                            this.setAnimation(1);
                        }

                        if (this.heightOffset > 25) {
                            this.heightOffset -= 5;
                        }

                        this.posZ = Game.player.posZ + 25600 + 200;
                        if (!Track.blocked) {
                            this.state = 1;
                        }
                        break;
                    case 51:
                        this.trailLength = 0;
                        if (Car.speedAccum < 0) {
                            this.posX += Car.moveStep - this.smoothedMove;
                        } else if (Car.speedAccum > 0) {
                            this.posX += Car.moveStep - this.smoothedMove;
                        }

                        this.smoothedMove = (this.smoothedMove + Car.moveStep) / 2;
                        this.posX *= 13;
                        this.posX /= 16;
                        if (Car.moveStep > 0) {
                            this.setAnimation(0);
                        } else if (Car.moveStep < 0) {
                            this.setAnimation(1);
                        }

                        this.heightOffset += 5;
                        deltaY = 194 + (Track.horizonY - Game.player.posY >> 8) - Track.cameraOffset;
                        if (this.heightOffset > deltaY - 48) {
                            this.heightOffset = deltaY - 48;
                        }

                        this.posZ = Game.player.posZ + 25600 + 200;
                        if (!Track.blocked) {
                            this.state = 2;
                        }
                        break;
                    case 98:
                        lockedState = false;
                        this.trailLength = 0;
                        this.posZ = Game.player.posZ + 25600 + 200;
                        // The car rises 3 rows per tick while drifting sideways and is retired at
                        // row 25.
                        if (this.heightOffset > 25) {
                            this.heightOffset -= 3;
                            this.posX += this.lateralSpeed;
                        } else {
                            this.state = 99;
                        }
                        break;
                    case 99:
                        Game.retire(this);
                        Game.pendingCar = null;
                        lockedState = false;
                        Game.phase = 0;
                }
                break;
            case 11:
                // Kinds 11 and 12 fall back at 80% of the camera's speed and are retired once
                // behind it.
                this.posZ += Game.camera.speed * 80 / 100;
                if (this.posZ < Game.camera.posZ - 256) {
                    Game.retire(this);
                }
                break;
            case 12:
                this.posZ += Game.camera.speed * 80 / 100;
                if (this.posZ < Game.camera.posZ) {
                    Game.retire(this);
                }
        }
    }

    public void spawnEffects() {

        // The checks form a priority chain, so only the first matching flag spawns an effect this
        // frame. Each effect is a kind-7 car placed at the player's screen point in deltaX and
        // deltaY.
        if ((this.stateFlags & 33554432) != 0) {
            deltaX += Game.random.nextInt() % 1;
            deltaY += Game.random.nextInt() % 1;
            spawnedEffect = new Car(Game.sprites[30], 7, null, false);
            spawnedEffect.setAnimation(Game.frameSeed % 5);
            spawnedEffect.posX = deltaX;
            Game.sprites[30].selectFrame(0);
            spawnedEffect.posY = deltaY - 19;
            spawnedEffect.posZ = -1;
            Game.addCar(spawnedEffect);
        } else if ((this.stateFlags & 512) != 0) {
            deltaX += Game.random.nextInt() % 1;
            deltaY += Game.random.nextInt() % 1;
            // params[5] counts frames, so the boost trail spawns every other frame, shifted by
            // speedAccum >> 5.
            if ((this.params[5] & 1) == 0) {
                spawnedEffect = new Car(Game.sprites[28], 7, null, false);
                spawnedEffect.setAnimation(9);
                spawnedEffect.posX = deltaX + (Car.speedAccum >> 5);
                spawnedEffect.posY = deltaY - 19;
                spawnedEffect.posZ = -1;
                Game.addCar(spawnedEffect);
            }
        } else if ((this.stateFlags & 256) != 0) {
            // On the edge, odd frames shift the car down 2 rows. Dust spawns every 8th frame, with
            // animation 3 on the left side and 2 on the right.
            deltaY += (this.params[5] & 1) << 1;
            if ((this.params[5] & 7) == 0) {
                spawnedEffect = new Car(Game.sprites[28], 7, null, false);
                if (this.posX < 0) {
                    spawnedEffect.setAnimation(3);
                } else {
                    spawnedEffect.setAnimation(2);
                }

                spawnedEffect.posX = deltaX;
                spawnedEffect.posY = deltaY - 19;
                spawnedEffect.posZ = -1;
                Game.addCar(spawnedEffect);
            }
        } else if ((this.stateFlags & 6144) != 0) {
            deltaX += (this.params[5] & 1) << 1;
            if ((this.stateFlags & 2048) != 0) {
                spawnedEffect = new Car(Game.sprites[28], 7, null, false);
                if ((this.stateFlags & 8192) != 0) {
                    spawnedEffect.setAnimation(5);
                } else {
                    spawnedEffect.setAnimation(6);
                }

                spawnedEffect.posX = deltaX;
                spawnedEffect.posY = deltaY - 19;
                spawnedEffect.posZ = 1;
                Game.addCar(spawnedEffect);
            }

            if ((this.stateFlags & 4096) != 0) {
                spawnedEffect = new Car(Game.sprites[28], 7, null, false);
                if ((this.stateFlags & 8192) != 0) {
                    spawnedEffect.setAnimation(7);
                } else {
                    spawnedEffect.setAnimation(8);
                }

                spawnedEffect.posX = deltaX;
                spawnedEffect.posY = deltaY - 19;
                spawnedEffect.posZ = 1;
                Game.addCar(spawnedEffect);
            }
        } else if ((this.stateFlags & 1024) != 0) {
            // Only while charging (0x80000) does flag 0x400 spawn an effect, and the key group
            // picks its animation.
            if ((this.stateFlags & 524288) != 0) {
                spawnedEffect = new Car(Game.sprites[28], 7, null, false);
                if ((Game.keys & 2308) != 0) {
                    spawnedEffect.setAnimation(0);
                } else {
                    spawnedEffect.setAnimation(1);
                }

                spawnedEffect.posX = deltaX;
                spawnedEffect.posY = deltaY - 19;
                spawnedEffect.posZ = -1;
                Game.addCar(spawnedEffect);
            }
        } else if ((this.stateFlags & 16384) != 0) {
            spawnedEffect = new Car(Game.sprites[28], 7, null, false);
            spawnedEffect.setAnimation(15);
            spawnedEffect.posX = deltaX;
            spawnedEffect.posY = deltaY - 19;
            spawnedEffect.posZ = -1;
            Game.addCar(spawnedEffect);
        } else {
            // bob the sprite at a rate that depends on the missing speed
            Car.distance = (this.maxSpeed - this.speed) / 8191;
            // distance is at least 2, so the modulo below never divides by zero. For example, a
            // gap of 40000 below maxSpeed gives 40000 / 8191 = 4, so the car bobs one row every
            // 4th frame.
            if (Car.distance < 2) {
                distance = 2;
            }
            if (this.params[5] % Car.distance == 0) {
                ++deltaY;
            }
        }

        // Counting frames here drives the every-other-frame and every-8th-frame checks above on
        // later calls.
        ++this.params[5];
        // Clears bits 0x100 through 0x4000, the effect flags tested above, so tick has
        // to set them again every frame for an effect to keep spawning.
        this.stateFlags &= ~0x7f00;
    }
}
