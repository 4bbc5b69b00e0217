/*
 * Loads a level from a binary map resource and draws it. One stream is read in order: header, tile
 * layers, collision grid, item records, then spawn pages. paint draws a sky and ground fill, a
 * parallax strip at half speed, the visible tiles, and then advances a drifting cloud. The
 * constructor must run first, because resource loading and the screen size use its static fields.
 * loadLevel must come before setStage, since setStage fills the tile offset cache that readLayers
 * allocates. isTileOfType answers collision queries from the grid, and drawSnow keeps a static
 * particle field that lasts until release.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {

    public static final byte[] rowSpeeds = {30, 30, 30, 40, 40, 40, 60, 60, 60, 60, 60, 60, 80, 80, 80, 80, 80, 90, 90, 90, 90};
    /**
     * Pixel offsets of each tile inside its sheet, indexed by tile id, with one slot per tileset.
     * readLayers allocates a single slot and setStage fills slot 0.
     */
    private int[][] tileXs;
    private int[][] tileYs;
    /**
     * Tile ids as [layer][row][col]. Negative ids are empty cells, and drawLayers skips them.
     */
    private byte[][][] layers = null;
    /**
     * Each layer's index into tileXs and tileYs, read from that layer's header byte.
     */
    private int[] layerTilesets = null;
    public int mapWidth = 0;
    public int mapHeight = 0;
    public int tileW = 0;
    public int tileH = 0;
    private int layerRows = 0;
    private int layerCols = 0;
    /**
     * Collision bytes as [row][col]. The upper four bits hold the type that isTileOfType tests.
     */
    private byte[][] collision = null;
    private byte[] mapName = null;
    public int collisionTileW = 0;
    public int collisionTileH = 0;
    private int collisionCols = 0;
    private int collisionRows = 0;
    /**
     * Spawn pages as [page][entry][3 shorts]. resetStones takes x and y from entry 0 of a page.
     */
    public short[][][] spawns;
    /**
     * Each row holds one item record: x and y in columns 0 and 1, the leading type byte in column
     * 2 and the trailing byte in column 3.
     */
    public int[][] itemSpawns = null;
    public String[] itemNames = null;
    /**
     * Camera position in world pixels, static and so shared by every instance. Tile culling, the
     * parallax strip and the drifting sprites are computed from it.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    private int viewW = 240;
    private int viewH = 320;
    /**
     * Bit 0 enables the tile layers in drawLayers, and the default value 5 has it set.
     */
    private int layerFlags = 5;
    /**
     * Set by the constructor and shared by all instances. Snow, strip tiling and the cloud and
     * leaf start positions use it.
     */
    public static int screenW;
    public static int screenH;
    public static short hitLeft;
    public static short hitRight;
    public static short hitTop;
    public static short hitBottom;
    /**
     * The owning level, which openResource also uses to locate resource files.
     */
    public static Level level;
    public byte stage;
    public byte tilesetId;
    public boolean hasScroll = false;
    public byte scrollDir = -1;
    public Sequencer cloud;
    public int cloudTick = 0;
    public int cloudX;
    public int cloudY;
    public int leafTick;
    public int leafX;
    public int leafY;
    /**
     * Particle x,y pairs. While this is null, the next drawSnow call builds the field.
     */
    public static short[][] snowPos;
    public static byte[] snowType;
    public int[] snowColors;
    public static int snowCount;
    public static int snowGravity = 15;


    /**
     * Drops the map arrays, requests a collection, then drops the snow field so that a later
     * drawSnow rebuilds it.
     */
    public final void release() {
        clearMapData();
        System.gc();
        clearSnow();
    }

    /**
     * Stores the screen size and level in static fields, so constructing a second map replaces
     * them for the first one as well.
     */
    public LevelMap(int scrW, int scrH, Level lvl) {
        screenW = scrW;
        screenH = scrH;
        level = lvl;
    }

    /**
     * Moves the cloud 2 px left per call. On tick 0 it starts 150 px past the right edge of the
     * view. cloud must be assigned before paint reaches here. Example with viewX 0 and screenW
     * 240: it starts at 390 and is at 390 - 2k after k more calls. It passes -200 at k = 296, the
     * tick resets, and the next call places it back on the right.
     */
    private final void updateClouds() {
        cloudX = (cloudTick == 0) ? (viewX + screenW + 150) : (cloudX - 2);
        cloudY = 147;
        cloud.setOffset(cloudX, cloudY);
        cloud.currentSequence = 0;
        cloud.stepFrame();
        cloud.tick();
        cloudTick++;

        if (cloudX < viewX - 200) {
            cloudTick = 0;
        }
    }

    /**
     * Uses the cloud's scheme with a 1 px step and an extra random start offset from
     * randomRange(0, 10). The height is fixed at 220. The tick resets once the sprite's whole
     * width plus 5 px has passed viewX, and it draws sprite 24 directly.
     */
    private final void updateLeaves() {
        leafX = (leafTick == 0) ? (viewX + screenW + 50 + Draw.randomRange(0, 10)) : (leafX - 1);
        leafTick++;
        leafY = 220;
        Draw.drawSprite(24, leafX, leafY, 20, 0, 6);

        if (leafX < viewX - Draw.spriteWidth(24) - 5) {
            leafTick = 0;
        }
    }

    /**
     * Picks the tileset and scroll flags for a stage and queues its images with
     * Level.queueRelease. Stage numbers outside 0 to 9 keep the previous tilesetId. Stages 1, 4
     * and 5 scroll with scrollDir 0, and stages 7 and 8 scroll with scrollDir 1.
     */
    public final void setStage(int stageNum) {
        // Cleared first so that only the scrolling cases set it again; scrollDir is left as it was
        // for the others.
        hasScroll = false;

        switch (stageNum) {
            case 0:
            case 9:
                tilesetId = 51;
                Level.queueRelease(11);
                Level.queueRelease(6);
                Level.queueRelease(24);
                break;

            case 1:
                hasScroll = true;
                scrollDir = 0;
                tilesetId = 52;
                Level.queueRelease(15);
                Level.queueRelease(7);
                break;

            case 2:
                tilesetId = 53;
                Level.queueRelease(12);
                Level.queueRelease(8);
                break;

            case 3:
                tilesetId = 54;
                Level.queueRelease(14);
                Level.queueRelease(9);
                break;

            case 6:
                tilesetId = 55;
                Level.queueRelease(13);
                Level.queueRelease(10);
                break;

            case 4:
            case 5:
                hasScroll = true;
                scrollDir = 0;
                tilesetId = 54;
                Level.queueRelease(14);
                Level.queueRelease(9);
                break;

            case 7:
            case 8:
                tilesetId = 55;
                Level.queueRelease(13);
                Level.queueRelease(10);
                hasScroll = true;
                scrollDir = 1;
                break;
        }

        // The chosen tileset is queued too, after the stage's own images.
        Level.queueRelease(tilesetId);

        // Slot 0 gets offsets for 20 tiles laid out five per row, so tileW and tileH from
        // readLayers must already be loaded. For example, tile 7 sits at (2 * tileW, tileH).
        tileXs[0] = new int[20];
        tileYs[0] = new int[20];

        for (int i = 0; i < 20; i++) {
            tileXs[0][i] = (i % 5) * tileW;
            tileYs[0][i] = (i / 5) * tileH;
        }
    }

    /**
     * Reads /map<stage>.jmp. Every exception is printed and swallowed, including the
     * NullPointerException from a missing resource, for which getResourceAsStream returns null. A
     * failed load can therefore leave fields set by a partial read.
     */
    public final void loadLevel(int stageIdx) {
        stage = (byte) stageIdx;

        try {
            if (readMap("/map" + stage + ".jmp")) {
                System.out.println("加载地图数据...第" + stage + "关...成功");
            } else {
                System.out.println("加载地图数据失败");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses colours and images by stage, then fills a sky band 240 px wide and 200 px high with
     * the ground band under it. It draws the background image at the left of the view and tiles a
     * strip beneath it. Only stages 0 and 9 also move and draw the leaf. For stages outside 0 to
     * 9, all four values stay 0.
     */
    private final void drawBackdrop(Graphics g) {
        int skyColor = 0;
        int groundColor = 0;
        int bgImg = 0;
        int tileImg = 0;
        switch (stage) {
            case 0:
            case 9:
                skyColor = 10468572;
                groundColor = 14343900;
                bgImg = 11;
                tileImg = 6;
                updateLeaves();
                break;

            case 1:
                skyColor = 8543048;
                groundColor = 10846056;
                bgImg = 15;
                tileImg = 7;
                break;

            case 2:
                skyColor = 12300987;
                groundColor = 16576181;
                bgImg = 12;
                tileImg = 8;
                break;

            case 3:
            case 4:
            case 5:
                skyColor = 8281182;
                groundColor = 13414005;
                bgImg = 14;
                tileImg = 9;
                break;

            case 6:
            case 7:
            case 8:
                skyColor = 8297953;
                groundColor = 15265275;
                bgImg = 13;
                tileImg = 10;
                break;
        }

        Draw.fillRect(viewX, viewY, 240, 200, true, 20, skyColor, 0);
        // The offset of 160 + 40 places the ground band directly under the 200 px sky band.
        Draw.fillRect(viewX, viewY + 160 + 40, 240, 200, true, 20, groundColor, 0);

        Draw.drawSprite(bgImg, viewX, 0, 20, 0, 0);
        // The strip is anchored at viewX / 2, so on screen a copy sits at k * width - viewX / 2
        // and scrolls at half the camera speed. Its y is the background image's height, which puts
        // it just under that image.
        drawTiled(g, tileImg, viewX / 2, Draw.imageHeight(bgImg), 0, 0);
    }

    /**
     * The backdrop is drawn first and the tiles over it. Layers are skipped until readLayers has
     * run, and the cloud is advanced last.
     */
    public final void paint(Graphics g) {
        drawBackdrop(g);

        if (layers != null) {
            drawLayers(0, 0);
        }

        updateClouds();
    }

    /**
     * Repeats the whole image edge to edge across the view. Because transVal is 0, each copy goes
     * through drawRegionClip.
     */
    private static void drawTiled(Graphics g, int imgId, int x, int y, int roundVal, int transVal) {
        Image img = Draw.loadImage(imgId, 0);
        drawTileRow(g, imgId, x, y, 0, 0, img.getWidth(), img.getHeight(), roundVal, transVal);
    }

    /**
     * Finds the copy on the grid startX + k * step at or left of viewX, then steps right until the
     * view's right edge. Example: viewX 100, startX 50 and step 60 give lookLeft 50, with copies
     * at 50, 110, 170 and onward while below 100 + screenW. transVal -1 draws through the Graphics
     * with drawRegion, and any other value uses drawRegionClip.
     */
    private static void drawTileRow(Graphics g, int imgId, int startX, int y, int srcX, int srcY, int segW, int segH, int roundVal, int transVal) {
        int step = segW + roundVal;
        int lookLeft = (viewX - startX) % step;
        int curX = viewX - lookLeft;

        while (curX < viewX + screenW) {
            if (Draw.isVisible(curX, y, segW, segH, 20)) {
                if (transVal == -1) {
                    Draw.drawRegion(g, imgId, curX, y, srcX, srcY, segW, segH, 20, 0);
                } else {
                    Draw.drawRegionClip(imgId, curX, y, srcX, srcY, segW, segH, 20, 0, transVal);
                }
            }

            curX += step;
        }
    }

    /**
     * Reads the sections in file order. Each reader after the header first skips one byte and one
     * int. On a header mismatch, readHeader closes the stream and this returns false, leaving the
     * map fields untouched.
     */
    private boolean readMap(String path) throws Exception {
        DataInputStream input = new DataInputStream(openResource(path));

        if (!readHeader(input)) {
            return false;
        }

        readLayers(input);
        readCollision(input);
        readItems(input);
        readSpawns(input);
        input.close();
        return true;
    }

    private void clearMapData() {
        tileXs = null;
        tileYs = null;
        layers = null;
        layerTilesets = null;
        collision = null;
        mapName = null;
        spawns = null;
        itemSpawns = null;
    }

    /**
     * Compares the first five of eight leading bytes with magic and the last three with version,
     * closing the stream on the first mismatch. It then skips an int and reads the width and
     * height as signed shorts.
     */
    private boolean readHeader(DataInputStream input) throws Exception {
        // 文件头 "JCMAP" 与版本号 "092"
        byte[] magic = {74, 67, 77, 65, 80};
        byte[] version = {48, 57, 50};
        byte[] buf = new byte[8];
        input.readFully(buf);
        int i;

        for (i = 0; i < magic.length; i++) {
            if (magic[i] != buf[i]) {
                input.close();
                return false;
            }
        }

        for (i = 0; i < version.length; i++) {
            if (version[i] != buf[i + 5]) {
                input.close();
                return false;
            }
        }

        input.readInt();

        mapWidth = input.readShort();

        mapHeight = input.readShort();

        System.out.println("MAP_H=" + mapHeight + " MAP_W=" + mapWidth);
        return true;
    }

    /**
     * Tile width and height come from signed bytes, so only sizes up to 127 read as positive. The
     * grid size comes from two shorts, and two bytes and a UTF string are skipped. Each layer then
     * carries its tileset index byte, one skipped byte, and layerRows rows of layerCols tile
     * bytes, which are read straight into the grid.
     */
    private void readLayers(DataInputStream input) throws Exception {
        input.readByte();

        input.readInt();

        tileW = (short) input.readByte();

        tileH = (short) input.readByte();

        layerCols = (short) input.readShort();

        layerRows = (short) input.readShort();

        input.readByte();

        input.readByte();

        // Only one tileset slot is allocated here, and setStage fills it.
        tileXs = new int[1][];
        tileYs = new int[1][];

        input.readUTF();
        int layerCount = (byte) input.readByte();

        layers = new byte[layerCount][layerRows][layerCols];
        layerTilesets = new int[layers.length];

        for (int i = 0; i < layers.length; i++) {
            layerTilesets[i] = (byte) input.readByte();
            input.readByte();

            for (int r = 0; r < layerRows; r++) {
                input.readFully(layers[i][r]);
            }
        }
    }

    /**
     * Holds a name prefixed by its length, the collision cell size, the column and row counts,
     * then one byte per cell row by row. This grid can differ from the tile layers in both size
     * and cell size.
     */
    private void readCollision(DataInputStream input) throws Exception {
        input.readByte();

        input.readInt();

        // The length is a signed byte, so the format limits the name to 127 bytes.
        mapName = new byte[(byte) input.readByte()];
        input.readFully(mapName);

        collisionTileW = (short) input.readByte();

        collisionTileH = (short) input.readByte();

        collisionCols = (short) input.readShort();

        collisionRows = (short) input.readShort();

        collision = new byte[collisionRows][collisionCols];

        for (int i = 0; i < collision.length; i++) {
            input.readFully(collision[i]);
        }
    }

    /**
     * Each record is a type byte, a UTF name, x and y as shorts, and a trailing byte. With a count
     * of 0, itemSpawns and itemNames are left unchanged.
     */
    private void readItems(DataInputStream input) throws Exception {
        input.readByte();

        input.readInt();

        // 物品数量按无符号字节读取
        int itemCount = input.readByte();
        if (itemCount < 0) {
            itemCount += 256;
        }
        
        if (itemCount > 0) {
            // The column order differs from the file order: x and y go to columns 0 and 1, and the
            // type byte goes to column 2.
            itemSpawns = new int[itemCount][4];
            itemNames = new String[itemCount];
        }

        for (int i = 0; i < itemCount; i++) {
            itemSpawns[i][2] = input.readByte();
            itemNames[i] = input.readUTF();
            itemSpawns[i][0] = input.readShort();
            itemSpawns[i][1] = input.readShort();
            itemSpawns[i][3] = input.readByte();
        }
    }

    /**
     * Starts with a page count byte. Each page has an entry count byte followed by three shorts
     * per entry, and a count of 0 gives an empty page.
     */
    private void readSpawns(DataInputStream input) throws Exception {
        input.readByte();

        input.readInt();

        byte spawnPages = (byte) input.readByte();
        spawns = new short[spawnPages][][];

        for (int p = 0; p < spawns.length; p++) {
            byte cnt = (byte) input.readByte();
            spawns[p] = new short[cnt][3];

            for (int e = 0; e < spawns[p].length; e++) {
                spawns[p][e][0] = input.readShort();
                spawns[p][e][1] = input.readShort();
                spawns[p][e][2] = input.readShort();
            }
        }
    }

    /**
     * For each layer, converts the view rectangle to a tile range and clamps it to the grid. It
     * then draws each non-negative tile at its world position plus the offset. The +1 covers a
     * last row or column that is only partly visible. Example: tileW 16, viewX 100 and viewW 240
     * give columns 6 up to, but not including, 22.
     */
    private void drawLayers(int offX, int offY) {
        if ((layerFlags & 1) != 0) {
            for (int l = 0; l < layers.length; l++) {
                int firstTileRow = viewY / tileH;
                int lastTileRow = (viewY + viewH) / tileH + 1;
                int firstTileCol = viewX / tileW;
                int lastTileCol = (viewX + viewW) / tileW + 1;

                if (firstTileRow < 0) {
                    firstTileRow = 0;
                }

                if (lastTileRow > layerRows) {
                    lastTileRow = layerRows;
                }

                if (firstTileCol < 0) {
                    firstTileCol = 0;
                }

                if (lastTileCol > layerCols) {
                    lastTileCol = layerCols;
                }

                int srcTiles = layerTilesets[l];
                int[] cachedX = tileXs[srcTiles];
                int[] cachedY = tileYs[srcTiles];
                byte[][] grid = layers[l];
                int curY = firstTileRow * tileH;

                for (int r = firstTileRow; r < lastTileRow; r++) {
                    int curX = firstTileCol * tileW;

                    for (int c = firstTileCol; c < lastTileCol; c++) {
                        int tileId = grid[r][c];

                        if (tileId >= 0) {
                            // Source offsets come from the layer's tileset slot in the cache,
                            // while the image drawn from is tilesetId for all layers.
                            Draw.drawRegionClip(tilesetId, curX + offX, curY + offY, cachedX[tileId], cachedY[tileId], tileW, tileH, 20, 0, 10);
                        }

                        curX += tileW;
                    }

                    curY += tileH;
                }
            }
        }
    }

    /**
     * Maps world pixels to a collision cell and compares that cell's upper nibble with typeMask.
     * typeMask must therefore be a multiple of 16, and the low nibble never matters. Points
     * outside the grid return false. Example: collisionTileW 16 and worldX 35 give column 2.
     */
    public final boolean isTileOfType(int worldX, int worldY, int typeMask) {
        int tileRow = worldY / collisionTileH;
        int tileCol = worldX / collisionTileW;

        // The sign tests are needed because integer division truncates toward zero. For example,
        // -5 / 16 is 0, which would otherwise land on row or column 0.
        if (worldY < 0 || tileRow > collision.length - 1) {
            return false;
        }

        if (worldX < 0 || tileCol > collision[tileRow].length - 1) {
            return false;
        }

        return ((collision[tileRow][tileCol] & 0xf0) == typeMask);
    }

    private static final InputStream openResource(String resourceName) {
        // getResourceAsStream resolves the absolute path against the jar root, and the static level
        // set in the constructor must be non-null.
        return level.getClass().getResourceAsStream(resourceName);
    }

    private void clearSnow() {
        snowPos = null;
        snowType = null;
        snowColors = null;
    }

    /**
     * Weather 1 builds 35 petals of 3 kinds with no palette, and any other value builds 50 streaks
     * of 5 kinds with a palette. Particles start at x from 10 to screenW + screenH / 2, so some
     * begin right of the screen, since they drift left. They start up to 20 px above the top.
     */
    private void initSnow(int weatherType) {
        int particleTypes;

        if (weatherType == 1) {
            particleTypes = 3;
            snowCount = 35;
        } else {
            particleTypes = 5;
            snowCount = 50;
            // The six entries cover snowType values 0 to 5, which drawSnow uses as the colour
            // index.
            snowColors = new int[]{11965573, 10584435, 10713704, 9595480, 9068364, 9068364};
        }

        snowPos = new short[snowCount][2];
        snowType = new byte[snowCount];

        for (int i = 0; i < snowCount; i++) {
            snowPos[i][0] = ((short) Draw.randomRange(10, screenW + screenH / 2));
            snowPos[i][1] = ((short) (-Draw.randomRange(0, 20)));
            snowType[i] = ((byte) Draw.randomRange(0, particleTypes));
        }
    }

    /**
     * Weather 0 moves each particle left by offset = snowGravity - 2 * type and down by twice
     * that. For example, gravity 15 and type 2 give 11 left and 22 down. Past the bottom, it
     * respawns above the screen. Weather 1 uses 4 * type - snowGravity / 2, less 2 more for type
     * 3, so type 2 moves 1 left and 2 down. Other weather values move nothing.
     */
    private static void moveSnow(int weatherType) {
        for (int i = 0; i < snowCount; i++) {
            switch (weatherType) {
                case 0:
                    int offset = snowType[i] + snowGravity - 3 * snowType[i];
                    snowPos[i][0] = ((short) (snowPos[i][0] - offset));
                    snowPos[i][1] = ((short) (snowPos[i][1] + offset * 2));

                    if (snowPos[i][1] > screenH) {
                        snowPos[i][0] = ((short) Draw.randomRange(10, screenW + screenH / 2));
                        snowPos[i][1] = ((short) (-Draw.randomRange(0, 20)));
                    }
                    break;

                case 1:
                    int offset2 = snowType[i] - snowGravity / 2 + 3 * snowType[i];

                    if (snowType[i] == 3) {
                        offset2 = offset2 - 2;
                    }

                    snowPos[i][0] = ((short) (snowPos[i][0] - offset2));
                    snowPos[i][1] = ((short) (snowPos[i][1] + offset2 * 2));

                    if (snowPos[i][1] > screenH + 30) {
                        // Petals respawn further right and up to a full screen height above the
                        // top, which staggers their return.
                        snowPos[i][0] = ((short) Draw.randomRange(screenH / 2, screenW + screenH / 2));
                        snowPos[i][1] = ((short) (-Draw.randomRange(0, screenH)));
                    }
                    break;
            }
        }
    }

    /**
     * Builds the field on first use, so the weather type of that call fixes the particle count and
     * kinds until clearSnow runs. Each call moves every particle one step and then draws it.
     */
    public final void drawSnow(Graphics g, int weatherType) {
        if (snowPos == null) {
            initSnow(weatherType);
        }

        moveSnow(weatherType);
        int[][] petalRegions = null;

        if (weatherType == 1) {
            // Source rectangles (x, y, w, h) in image 65 for petal kinds 0 to 3.
            petalRegions = new int[][]{{0, 0, 3, 3}, {3, 0, 3, 3}, {0, 3, 3, 3}, {3, 3, 4, 4}};
        }

        for (int i = 0; i < snowCount; i++) {
            switch (weatherType) {
                case 0:
                    int colorIdx = snowType[i];
                    short px = snowPos[i][0];
                    short py = snowPos[i][1];
                    g.setColor(snowColors[colorIdx]);
                    g.setClip(0, 0, screenW, screenH);
                    // The streak runs from the particle up and to the right, back along its path.
                    // Its length grows with snowGravity and with the particle's kind.
                    g.drawLine(px, py, px + snowType[i] + snowGravity, py - snowType[i] * 2 - snowGravity * 2 - snowType[i]);
                    break;

                case 1:
                    int petalKind = snowType[i];
                    short segX = snowPos[i][0];
                    short segY = snowPos[i][1];

                    if (Draw.rectsOverlap(segX, segY, 4, 4, 0, screenH, screenW, screenH)) {
                        Draw.drawRegion(g, 65, segX, segY, petalRegions[petalKind][0], petalRegions[petalKind][1], petalRegions[petalKind][2], petalRegions[petalKind][3], 20, 0);
                    }
                    break;
            }
        }
    }
}
