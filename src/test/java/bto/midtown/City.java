package bto.midtown;

import java.io.DataInputStream;
import java.io.IOException;

// The game's city and a stage loaded as RaceController does, without the screen
// (TileMap.load would draw the minimap, which needs the emulator's display).
final class City {

    static TileMap level;

    static RaceController race(int mode, int stage) throws IOException {
        // Cell size must be set before gridSize is derived from it.
        SaveData.cellSize = 144;                 // MenuCanvas's cell size for a 128x128 screen
        DataInputStream in = new DataInputStream(City.class.getResourceAsStream("/res/level.map"));
        // Two leading shorts are skipped before the map size.
        in.readShort();
        in.readShort();
        level = new TileMap();
        level.width = in.readShort();
        level.height = in.readShort();
        level.tiles = new byte[level.width * level.height];
        in.readFully(level.tiles);
        // Cells per side over the map's pixel width. For example, 64 tiles is 1024 pixels; 1024 /
        // 144 = 7, plus 1 gives 8.
        SaveData.gridSize = (level.width << 4) / SaveData.cellSize + 1;
        SaveData.segmentStart = new int[SaveData.gridSize * SaveData.gridSize];
        SaveData.segmentCount = new int[SaveData.gridSize * SaveData.gridSize];
        RouteMap.loadGrid(in, SaveData.gridSize, SaveData.cellSize, true);
        SaveData.opponents = new Chaser[] { new Chaser(), new Chaser() };
        // Traffic cars read the map through this static, so it must be set before any spawn.
        TrafficCar.map = level;
        RaceController race = new RaceController();
        race.level = level;
        race.trafficCar = new TrafficCar();
        race.setup((byte) mode, (byte) stage);
        race.selectCar((byte) 0);
        race.advanceLoading(stage);           // the stage file
        race.advanceLoading(stage);           // its route
        // State 1 is the running race, as after the countdown.
        race.state = 1;
        return race;
    }

    // Puts the car on the given checkpoint's midpoint, offset by dx, dy pixels.
    static void onCheckpoint(Car car, int node, int dx, int dy) {
        // Midpoint of the checkpoint line's two ends, in 16.16 fixed point.
        car.x = ((RouteMap.nodeX[node] + RouteMap.nodeX2[node]) / 2 + dx) << 16;
        car.y = ((RouteMap.nodeY[node] + RouteMap.nodeY2[node]) / 2 + dy) << 16;
        car.velocityX = 0;
        car.velocityY = 0;
    }
}
