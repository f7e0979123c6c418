/*
 * Runs one race. setup picks the mode and stage, selectCar configures the player from SaveData
 * tables, loadLevel reads the tile map and route grid, and advanceLoading is then called once per
 * step to read the stage file, place cars, swap images and stand props. Each update call advances
 * a countdown, racing or finishing state by the elapsed milliseconds, moving the player, up to two
 * Chaser opponents and one TrafficCar. Movement goes through moveCar, which resolves tile walls,
 * and collideCars, which pushes cars apart. Checkpoints, ranking, finish flags and best times are
 * kept here and in the static SaveData and RouteMap state.
 */
package bto.midtown;

import game.mobiles.nokia_7250.GameImages;
import bto.sh.mobiles.nokia_7250.SoundCanvas;
import java.io.DataInputStream;
import java.io.IOException;

public final class RaceController
{

    public TrafficCar trafficCar;
    public TileMap level;
    public CarPhysics playerCar;
    public long startTime;
    /**
     * 0 is the countdown and 1 is racing. 2 means the player finished before any opponent; 3 means
     * finished behind an opponent or out of time. update ignores 4.
     */
    public byte state;
    /**
     * Indexed by Car.index: 0 is the player, 1 and 2 are the opponents. A slot is set when that
     * opponent's progress reaches the route length.
     */
    private boolean finished[] = new boolean[3];

    /**
     * Sound data passed to SoundCanvas.loadSound; loadSounds drops these references afterwards.
     */
    static byte soundCrash[] = {
        2, 74, 58, 97, 85, -71, -47, -91, -47, -79, 
        -107, -112, 4, 0, 17, 36, -53, -24, 35, 3, 
        16, 73, 24, 0, 0
    };
    static byte soundStart[] = {
        2, 74, 58, 97, 85, -71, -47, -91, -47, -79, 
        -107, -112, 4, 0, 25, 16, -53, -24, 34, -62, 
        12, 34, -62, 12, 34, -62, 12, 73, 20, 0, 
        0
    };
    static byte soundHorn[] = {
        2, 74, 58, 97, 85, -71, -47, -91, -47, -79, 
        -107, -112, 4, 0, 19, 30, -53, -23, 39, 2, 
        112, 39, 4, 25, -128, 0
    };
    static byte soundEngine[] = {
        2, 74, 58, 97, 85, -71, -47, -91, -47, -79, 
        -107, -112, 4, 0, 23, 30, -53, -24, 35, 2, 
        -80, 35, 3, 16, 43, 4, -111, -128, 0
    };
    /**
     * Each is -1 until loadSounds stores the id returned by SoundCanvas.
     */
    private int startSoundId;
    private int engineSoundId;
    private int hornSoundId;
    private int crashSoundId;
    public byte mode;
    public byte stageIndex;
    public int loadingStep;
    /**
     * Player and opponents ordered by progress, leader first. Filled during loading and re-sorted
     * after each checkpoint capture.
     */
    public Car cars[];
    /**
     * Finish time as milliseconds divided by 10.
     */
    public int raceTime;
    public int panelDelay;
    /**
     * Milliseconds: counts down from the stage limit when timed is set, and up from zero
     * otherwise.
     */
    public int timeLeft;
    /**
     * timed follows the mode branch in advanceLoading, while isTimed covers modes 0 and 1.
     * totalTime keeps the starting limit of mode 2 so the remaining time can be turned into
     * elapsed time.
     */
    private boolean timed;
    private static int totalTime;

    public RaceController()
    {
        playerCar = new CarPhysics();
        mode = 3;
        startSoundId = -1;
        engineSoundId = -1;
        hornSoundId = -1;
        crashSoundId = -1;
        cars = new Car[3];
    }

    /**
     * Also decides the route shape type and the last argument loadLevel passes to
     * RouteMap.loadGrid.
     */
    public final boolean isTimed()
    {
        return mode == 0 || mode == 1;
    }

    public final void setup(byte mode, byte stageIndex)
    {
        this.mode = mode;
        this.stageIndex = stageIndex;
        // Returns to the countdown with no opponent marked finished, so a controller can be set up
        // again for a new race.
        state = 0;
        RouteMap.shapeType = (byte)(isTimed() ? 1 : 0);
        for(int i = 0; i < finished.length; i++)
            finished[i] = false;

    }

    public final void selectCar(byte byte0)
    {
        // Only the first four settings go to configure. The fifth is the slowdown factor
        // collideCars applies when this car hits traffic.
        playerCar.type = byte0;
        playerCar.imageIndex = SaveData.carImages[byte0];
        playerCar.configure(SaveData.carSettings[byte0][0], SaveData.carSettings[byte0][1], SaveData.carSettings[byte0][2], SaveData.carSettings[byte0][3]);
        playerCar.reset();
    }

    public final void loadLevel()
    {
        try
        {
            level = new TileMap();
            // The file holds the tile map followed by the route grid, so both are read from this
            // one stream, in that order.
            DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream("/res/level.map"));
            level.load(datainputstream);
            RouteMap.loadGrid(datainputstream, SaveData.gridSize, SaveData.cellSize, !isTimed());
            RouteMap.clearFlags();
            datainputstream.close();
            SaveData.opponents = new Chaser[2];
            for(int i = 0; i < 2; i++)
                SaveData.opponents[i] = new Chaser();

            // TrafficCar reads the level through a static field, which is set before the traffic
            // car is created.
            TrafficCar.map = level;
            trafficCar = new TrafficCar();
        }
        catch(Exception exception)
        {
            // Only the message is kept; any failure here surfaces as an unchecked exception.
            throw new RuntimeException(exception.getMessage());
        }
    }

    public final void advanceLoading(int i)
    {
        try
        {
            // Steps 0 to 3 each do one slice of work per call and leave loadingStep at the next
            // step. Step 4 shares the stage-file branch with step 0.
            switch(loadingStep)
            {
            case 0:
            case 4:
                try
                {
                    System.gc();
                    // The stage file is named by mode and stage: mode 3, stage 2 reads /res/3_2.
                    DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(mode).append("_").append(i).toString()));
                    // Layout: route mode byte, time limit in seconds, opponent count, player x, y
                    // and heading, then x, y, heading and level for each opponent. Coordinates are
                    // shifted left 16 into fixed point.
                    byte byte0 = datainputstream.readByte();
                    short word0 = datainputstream.readShort();
                    byte byte1 = datainputstream.readByte();
                    short word1 = datainputstream.readShort();
                    short word3 = datainputstream.readShort();
                    byte byte2 = datainputstream.readByte();
                    playerCar.progress = 0;
                    playerCar.place(word1 << 16, word3 << 16, byte2);
                    // The count must not exceed 2, the size of SaveData.opponents and the number
                    // of slots left in cars.
                    SaveData.opponentCount = byte1;
                    for(int j = 0; j < byte1; j++)
                    {
                        short word4 = datainputstream.readShort();
                        short word6 = datainputstream.readShort();
                        byte byte3 = datainputstream.readByte();
                        byte byte4 = datainputstream.readByte();
                        Chaser chaser;
                        (chaser = SaveData.opponents[j]).setLevel(byte4);
                        chaser.place(word4 << 16, word6 << 16, byte3);
                        chaser.index = j + 1;
                        chaser.type = playerCar.type;
                        // Opponents drive the player's model, drawn with the image index four
                        // higher.
                        chaser.imageIndex = playerCar.imageIndex + 4;
                        chaser.nextCheckpoint = 0;
                        chaser.progress = 0;
                    }

                    // The file's route mode is in force while loadRoute reads. It is then replaced
                    // below by a value chosen from the race mode.
                    RouteMap.mode = byte0;
                    RouteMap.collisionRadius = 24;
                    RouteMap.loadRoute(datainputstream);
                    byte byte5 = datainputstream.readByte();
                    short aword0[] = new short[byte5];
                    short aword1[] = new short[byte5];
                    for(int k = 0; k < byte5; k++)
                    {
                        // Path points are cell indexes turned into cell centres: 3 gives 8 + 48 =
                        // 56.
                        aword0[k] = (short)(8 + (datainputstream.readByte() << 4));
                        aword1[k] = (short)(8 + (datainputstream.readByte() << 4));
                    }

                    for(int l = 0; l < byte1; l++)
                    {
                        SaveData.opponents[l].setPath(aword0, aword1, true);
                    }

                    // Mode 2 counts down and records the limit in totalTime, mode 1 counts down,
                    // and any other mode counts up from zero.
                    if(mode == 2)
                    {
                        timed = true;
                        timeLeft = word0 * 1000;
                        totalTime = timeLeft;
                        RouteMap.mode = 0;
                    } else
                    if(mode == 1)
                    {
                        timed = true;
                        timeLeft = word0 * 1000;
                        RouteMap.mode = 1;
                    } else
                    {
                        timed = false;
                        timeLeft = 0;
                        RouteMap.mode = 1;
                    }
                    datainputstream.close();
                    System.gc();
                    loadingStep = 1;
                    break;
                }
                catch(IOException ioexception)
                {
                    // an unreadable stage file goes on with the route setup below
                }

            case 1:
                System.gc();
                // i is reused here as the number of cars in the race, player included.
                RouteMap.remapRoute(i = 1 + SaveData.opponentCount);
                RouteMap.chooseTarget(playerCar);
                System.gc();
                // The player goes in first, then the opponents, before the first ranking.
                cars[0] = playerCar;
                for(int j = 0; j < SaveData.opponentCount; j++)
                    cars[1 + j] = SaveData.opponents[j];

                sortCars();
                loadingStep = 2;
                break;

            case 2:
                // HUD images are released before the car images for this mode are loaded.
                GameImages.unloadHudImages();
                GameImages.loadCarImages(playerCar.imageIndex, mode);
                loadingStep = 3;
                break;

            case 3:
                System.gc();
                // Marking the traffic car unplaced makes the next update spawn it.
                trafficCar.placed = false;
                Props.standAll(level);
                loadingStep = 4;
                break;
            }
        }
        catch(Exception exception)
        {
            throw new RuntimeException(exception.getMessage());
        }
    }

    public final void update(int i)
    {
        if(i == 0)
            return;
        if(state == 4)
            return;
        // The spawn area follows the player on every call, whether or not the race has started.
        TrafficCar.computeSpawnArea(playerCar, TileMapRenderer.bufferColumns, TileMapRenderer.bufferRows);
        if(trafficCar.placed)
        {
            // The traffic car moves only after being knocked into mode 3, with a fixed step of
            // 1024 that moveCar does not clamp for it.
            if(trafficCar.mode == 3)
                moveCar(trafficCar, 1024);
            trafficCar.interact(playerCar, TileMapRenderer.bufferColumns, TileMapRenderer.bufferRows);
        } else
        {
            trafficCar.spawn();
        }
        // The player's car stays still during the countdown.
        if(state != 0)
        {
            playerCar.update(level, i);
            moveCar(playerCar, i);
        }
        switch(state)
        {

        case 0:
            // After 4 seconds, opponent j waits j*8 frames (0, then 8) before moving, which
            // staggers the start.
            if(System.currentTimeMillis() - startTime > 4000L)
            {
                for(int j = 0; j < SaveData.opponentCount; j++)
                {
                    SaveData.opponents[j].spin = j * 8;
                }

                state = 1;
            }
            break;

        case 1:
            timeLeft += !timed ? i : -i;
            for(int k = 0; k < SaveData.opponentCount; k++)
            {
                Car car = SaveData.opponents[k];
                // Each opponent pair is tested twice, once from each side. Only a hit on the
                // player vibrates.
                if(collideCars(car, playerCar))
                    SoundCanvas.vibrate(100, 150);
                for(int j = 0; j < SaveData.opponentCount; j++)
                    if(k != j)
                        collideCars(car, SaveData.opponents[j]);

                // A captured checkpoint re-ranks the cars, and reaching the route length marks the
                // opponent finished.
                if(RouteMap.tryCaptureTarget(car))
                {
                    if(car.progress == RouteMap.routeLength)
                        finished[car.index] = true;
                    sortCars();
                }
            }

            updateCars(i);
            Props.updateFalling(level, i);
            if(RouteMap.tryCaptureTarget(playerCar))
            {
                // Capturing the final checkpoint ends the race: state 2 if no opponent has
                // finished, otherwise state 3 with the horn.
                SoundCanvas.playSound(crashSoundId, 1);
                if(playerCar.progress == RouteMap.routeLength && state == 1)
                {
                    state = 2;
                    for(int l = 1; l < finished.length; l++)
                        if(finished[l])
                        {
                            state = 3;
                            SoundCanvas.playSound(hornSoundId, 1);
                            break;
                        }

                    if(state == 2)
                    {
                        SoundCanvas.playSound(engineSoundId, 1);
                        if(mode == 1)
                            playerCar.progress /= 2;
                        panelDelay = 500;
                        // Mode 3 counts up, so timeLeft is already the elapsed time. Otherwise
                        // elapsed time is the limit minus the time left: 90000 left of 120000
                        // gives 3000.
                        if(mode == 3)
                            raceTime = timeLeft / 10;
                        else
                            raceTime = (totalTime - timeLeft) / 10;
                        // One best time is kept per selected stage, row 0 for mode 3 and row 1 for
                        // mode 2. A lower raceTime replaces the stored one.
                        if(mode == 3 || mode == 2)
                        {
                            int i1 = mode != 3 ? 1 : 0;
                            if(raceTime < SaveData.scoreTable[i1][SaveData.selected])
                                SaveData.scoreTable[i1][SaveData.selected] = (short)raceTime;
                        }
                    }
                } else
                {
                    SaveData.checkpointMessageTimer = 1500;
                }
                sortCars();
            }
            // The next checkpoint is chosen every racing frame, after any capture.
            RouteMap.chooseTarget(playerCar);
            if(SaveData.checkpointMessageTimer > 0)
                SaveData.checkpointMessageTimer -= i;
            // Untimed races end at 600000 ms, which is ten minutes.
            if(timed && timeLeft <= 0 || !timed && timeLeft >= 600000)
            {
                if(mode == 1)
                    playerCar.progress /= 2;
                state = 3;
                break;
            }
            break;

        case 2:
        case 3:
            if(panelDelay > 0)
                panelDelay -= i;
            // After the finish, the player's car is braked or accelerated toward a standstill.
            if(playerCar.forwardSpeed > 0)
            {
                playerCar.brake();
                break;
            }
            if(playerCar.forwardSpeed < 0)
                playerCar.accelerate();
            break;
        }
    }

    private final void sortCars()
    {
        // Insertion sort on progress, highest first. The strict < keeps cars with equal progress
        // in their current order. Example: progress 2, 5, 3 becomes 5, 3, 2.
        for(int i = 1; i <= SaveData.opponentCount; i++)
        {
            Car car = cars[i];
            int j;
            for(j = i; j > 0 && cars[j - 1].progress < car.progress; j--)
                cars[j] = cars[j - 1];

            cars[j] = car;
        }

    }

    private final void updateCars(int i)
    {
        for(int j = 0; j < SaveData.opponentCount; j++)
        {
            Chaser chaser;
            // spin holds an opponent still for that many frames.
            if((chaser = SaveData.opponents[j]).spin > 0)
            {
                chaser.spin--;
                continue;
            }
            if(finished[chaser.index])
            {
                // Finished opponents coast, losing a tenth of their speed each frame: 1000 becomes
                // 900, then 810.
                chaser.velocityX = chaser.velocityX * 9 / 10;
                chaser.velocityY = chaser.velocityY * 9 / 10;
            } else
            {
                chaser.move();
            }
            moveCar(chaser, i);
            // isStuck is asked after moveCar, so it sees the position this frame produced.
            if(chaser.isStuck())
                chaser.recordStep();
        }

    }

    private final void moveCar(Car car, int i)
    {
        int j = 0;
        int k = 0;
        car.updateDirection();
        // Players and opponents move by at most 166 ms per call, however long the frame was.
        if(car != trafficCar)
            i = Math.min(i, 166);
        if(trafficCar.placed)
            if(collideCars(car, trafficCar) && car.index == 0)
                SoundCanvas.vibrate(100, 150);
        // The step is velocity times elapsed time over 1024: velocityX 65536 over 66 ms moves
        // (66*2048)>>5 = 4224.
        int l = car.x + (i * (car.velocityX >> 5) >> 5);
        int i1 = car.y + (i * (car.velocityY >> 5) >> 5);
        // tile coordinates of the car's four corners
        int j1 = l - (64 * car.forwardX >> 7) >> 20;
        int k1 = l + (64 * car.forwardX >> 7) >> 20;
        int l1 = i1 + (64 * car.forwardY >> 7) >> 20;
        int i2 = i1 - (64 * car.forwardY >> 7) >> 20;
        // Corners lie half the forward offset either side of the new centre. The shift by 20 gives
        // tiles 1<<20 units wide.
        int j2 = level.getTileFlags(j1, i2);
        int k2 = level.getTileFlags(k1, i2);
        int l2 = level.getTileFlags(j1, l1);
        int i3 = level.getTileFlags(k1, l1);
        byte byte1 = 0;
        int j3 = 0;
        // Bit 1 blocks row l1, bit 4 blocks row i2, bit 8 blocks column k1 and bit 2 blocks column
        // j1. A hit sets the car back to the tile edge, one unit clear, and reverses that velocity
        // at half strength.
        if((i3 & 1) != 0 || (l2 & 1) != 0)
        {
            i1 = (l1 << 20) - car.forwardY - 65536;
            car.velocityY = -car.velocityY / 2;
            // byte1 counts the axes that hit a wall, and j3 is that wall's heading: 0 for a row, 4
            // for a column.
            byte1 = 1;
            j3 = 0;
        } else
        if((k2 & 4) != 0 || (j2 & 4) != 0)
        {
            i1 = ((i2 + 1) << 20) + car.forwardY + 65536;
            car.velocityY = -car.velocityY / 2;
            byte1 = 1;
            j3 = 0;
        }
        if((k2 & 8) != 0 || (i3 & 8) != 0)
        {
            l = (k1 << 20) - car.forwardX - 65536;
            car.velocityX = -car.velocityX / 2;
            byte1++;
            j3 = 4;
        } else
        if((j2 & 2) != 0 || (l2 & 2) != 0)
        {
            l = ((j1 + 1) << 20) + car.forwardX + 65536;
            car.velocityX = -car.velocityX / 2;
            byte1++;
            j3 = 4;
        }
        // Only a single-axis hit turns the player's car; a corner hit just bounces it.
        if(byte1 > 0 && car.index == 0)
        {
            if(byte1 == 1)
            {
                // turn the player's car along the wall it hit
                if(Math.abs(car.angle - j3) > 8)
                    car.angle -= 16;
                // Example: angle 14 against heading 4 first becomes -2 and differs by -6, which is
                // more than 4, so it becomes 4 - 7 = -3, masked to 13. Differences of 1 to 3 move
                // one step toward the wall, and differences of 0 and 4 leave the angle as it is.
                int k3 = car.angle - j3;
                int j4;
                if(k3 >= 0)
                    j4 = 1;
                else
                    j4 = -1;
                int l4;
                if((l4 = Math.abs(k3)) > 0 && l4 < 4)
                    car.angle = j3 + j4 * (l4 - 1);
                else
                if(l4 > 4)
                    car.angle = j3 + j4 * (l4 + 1);
                car.angle &= 0xf;
            }
            SoundCanvas.vibrate(100, 150);
        }
        if(Props.knockOver(level, car, this))
            if(car.index == 0)
                SoundCanvas.vibrate(100, 50);
        // The position is stored only after walls and props have adjusted it.
        car.x = l;
        car.y = i1;
    }

    private final boolean collideCars(Car car, Car car1)
    {
        // Cars more than 20 units apart on either axis (20 << 16) are skipped before the finer
        // test.
        int i = 1310720;
        if(Math.abs(car.x - car1.x) > i || Math.abs(car.y - car1.y) > i)
            return false;
        if(circlesOverlap(car.x >> 8, car.y >> 8, car.angle, car, car1.x >> 8, car1.y >> 8, car1.angle))
        {
            int i1 = (car1.x >> 8) - (car.x >> 8);
            int k1 = (car1.y >> 8) - (car.y >> 8);
            int k2;
            // Zero distance gives no direction to push along, so it counts as no collision.
            if((k2 = bto.sh.MathUtil.sqrt(i1 * i1 + k1 * k1)) == 0)
                return false;
            // l1 and j2 form the direction from car to car1, scaled to length 256. j1 sums both
            // cars' speeds along that direction, and i3 is car's speed across it.
            int l1 = (i1 << 8) / k2;
            int j2 = (k1 << 8) / k2;
            int k = 0;
            int l = 0;
            int j1 = Math.abs((car.velocityX >> 8) * l1 + (car.velocityY >> 8) * j2) + Math.abs((car1.velocityX >> 8) * l1 + (car1.velocityY >> 8) * j2) >> 10;
            int i3 = ((car.velocityX >> 8) * (-j2) + (car.velocityY >> 8) * l1) >> 8;
            // Index -1 marks the traffic car, which must be a TrafficCar for the cast below.
            if(car1.index == -1)
            {
                // the other one is the traffic car: it gets knocked away
                car.velocityX = (car.velocityX * SaveData.carSettings[car.type][4]) >> 8;
                car.velocityY = (car.velocityY * SaveData.carSettings[car.type][4]) >> 8;
                int i2 = (j1 * 3 / 4 * SaveData.carSettings[car.type][4]) >> 8;
                l = (i2 * l1) >> 7;
                int j3 = (i2 * j2) >> 7;
                int k3 = l <= 0 ? -1 : 1;
                // Each axis of the push is capped at 2560. A push under 96 on both axes is raised
                // to 256 on the larger axis, so the traffic car always moves off.
                int j4 = Math.min(Math.abs(l), 2560);
                int l3 = j3 <= 0 ? -1 : 1;
                int l4 = Math.min(Math.abs(j3), 2560);
                if(j4 < 96 && l4 < 96)
                    if(j4 > l4)
                        j4 = 256;
                    else
                        l4 = 256;
                l = j4 * k3;
                k = l4 * l3;
                TrafficCar traffic = (TrafficCar)car1;
                traffic.mode = 3;
                traffic.velocityX = l << 8;
                traffic.velocityY = k << 8;
                // The spin direction is picked at random: plus or minus 1 << 16.
                traffic.angularVel = (bto.sh.MathUtil.random() & 1) * 2 - 1 << 16;
            } else
            {
                // Both cars get the shared speed j1 along the line between them, car backwards and
                // car1 forwards, and keep their own speed across it. Each is then pushed one unit
                // apart.
                car.setVelocity(-j1 * l1 + (-j2) * i3, -j1 * j2 + i3 * l1);
                car.x -= l1 << 8;
                car.y -= j2 << 8;
                i3 = ((car1.velocityX >> 8) * (-j2) + (car1.velocityY >> 8) * l1) >> 8;
                car1.setVelocity(j1 * l1 + (-j2) * i3, j1 * j2 + i3 * l1);
                car1.x += l1 << 8;
                car1.y += j2 << 8;
            }
            return true;
        } else
        {
            return false;
        }
    }

    private final boolean circlesOverlap(int i, int j, int k, Car car, int l, int i1, int j1)
    {
        // The front and back points of each car sit a quarter of the car length from its centre.
        // Both cars use the first car's tables, so they are treated as the same size.
        int k1 = i + (car.cosHalfLength[k] >> 9);
        int l1 = j + (car.sinHalfLength[k] >> 9);
        int i2 = l + (car.cosHalfLength[j1] >> 9);
        int j2 = i1 + (car.sinHalfLength[j1] >> 9);
        int k2 = i - (car.cosHalfLength[k] >> 9);
        int l2 = j - (car.sinHalfLength[k] >> 9);
        int i3 = l - (car.cosHalfLength[j1] >> 9);
        int j3 = i1 - (car.sinHalfLength[j1] >> 9);
        // The radius is half the width plus 256 in these shifted units: 1280 + 256 = 1536. Any of
        // the four point pairs closer than about 2172 counts as a hit.
        int k3 = (car.carWidth >> 9) + 256;
        int l3 = k1 - i2;
        int i4 = l1 - j2;
        if(l3 * l3 + i4 * i4 <= 2 * k3 * k3)
            return true;
        l3 = k1 - i3;
        i4 = l1 - j3;
        if(l3 * l3 + i4 * i4 <= 2 * k3 * k3)
            return true;
        l3 = k2 - i2;
        i4 = l2 - j2;
        if(l3 * l3 + i4 * i4 <= 2 * k3 * k3)
            return true;
        l3 = k2 - i3;
        i4 = l2 - j3;
        return l3 * l3 + i4 * i4 <= 2 * k3 * k3;
    }

    public final void loadSounds()
    {
        // Each array is registered once. Clearing the static references afterwards lets the data
        // be collected, leaving only the ids.
        startSoundId = SoundCanvas.loadSound(soundStart);
        engineSoundId = SoundCanvas.loadSound(soundEngine);
        hornSoundId = SoundCanvas.loadSound(soundHorn);
        crashSoundId = SoundCanvas.loadSound(soundCrash);
        soundStart = null;
        soundEngine = null;
        soundHorn = null;
        soundCrash = null;
        System.gc();
    }

    public final void playStartSound()
    {
        SoundCanvas.playSound(startSoundId, 1);
    }

}
