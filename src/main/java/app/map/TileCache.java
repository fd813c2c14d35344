package app.map;

import javax.microedition.lcdui.Image;

/**
 * Caches images and tiles and loads them in time-limited steps
 */
public final class TileCache {
    /**
     * The images cache
     */
    public Image[][] images;

    /**
     * The tiles cache
     */
    public SpriteAnimation[][] tiles;

    /**
     * The tiles queue
     */
    private int[][] queuedTiles;

    /**
     * The images queue
     */
    private int[][] queuedImages;

    /**
     * Previous tile queue
     */
    private int[][] prevTiles;

    /**
     * The previous images queue
     */
    private int[][] prevImages;

    /**
     * The tile count
     */
    private int tileCount;

    /**
     * The image count
     */
    private int imageCount = 27;

    /**
     * The tile family count
     */
    private int rows;

    /**
     * The total work units
     */
    private int total;

    /**
     * The current work unit
     */
    private int cursor;

    /**
     * True if work is done
     */
    private boolean done;

    /**
     * The singleton
     */
    private static TileCache instance;

    /**
     * True if the cache has been cleaned
     */
    private boolean cleaned;

    /**
     * @param maxTileFamilyCount Unused; the cache is made with 8 families
     * @return The tile cache
     */
    public static TileCache getInstance(int maxTileFamilyCount) {
        if (instance == null) {
            // The first call fixes the cache at 8 families; later arguments have no effect.
            instance = new TileCache(8);
        }

        return instance;
    }

    /**
     * @param maxTileFamilyCount The max tile family count
     */
    private TileCache(int maxTileFamilyCount) {
        // Before anything is queued, both counts are 27, so the first reset sets total to 54.
        this.tileCount = 27;
        this.rows = maxTileFamilyCount;
        this.images = new Image[this.rows][this.imageCount];
        this.tiles = new SpriteAnimation[this.rows][this.tileCount];

        reset();
    }

    /**
     * Reset work units
     */
    private void reset() {
        cursor = 0;
        total = imageCount + tileCount;
        cleaned = done = false;
    }

    /**
     * Add images to the queue
     * @param queue Add a list of images to the queue
     */
    public final void queueImages(int[][] queue) {
        if (queuedImages == null) {
            queuedImages = queue;
            // Both queue arrays hold two rows: row 0 has indexes and row 1 has families, matched
            // by position.
            imageCount = queuedImages != null ? queuedImages[0].length : 0;
            reset();
            return;
        }

        // A new queue is appended after the pending one; reset starts the loading pass over, but
        // entries already in the cache are skipped.
        int[][] join = new int[2][queue[0].length + queuedImages[0].length];

        System.arraycopy(queuedImages[0], 0, join[0], 0, queuedImages[0].length);
        System.arraycopy(queuedImages[1], 0, join[1], 0, queuedImages[1].length);

        System.arraycopy(queue[0], 0, join[0], queuedImages[0].length, queue[0].length);
        System.arraycopy(queue[1], 0, join[1], queuedImages[1].length, queue[1].length);

        queuedImages = join;
        imageCount = queuedImages != null ? queuedImages[0].length : 0;
        reset();
    }

    /**
     * Add tiles to the queue
     * @param queue Add a list of tiles to the queue
     */
    public final void queueTiles(int[][] queue) {
        if (queuedTiles == null) {
            queuedTiles = queue;
            tileCount = queuedTiles != null ? queuedTiles[0].length : 0;
            reset();
            return;
        }

        int[][] join = new int[2][queue[0].length + queuedTiles[0].length];

        System.arraycopy(queuedTiles[0], 0, join[0], 0, queuedTiles[0].length);
        System.arraycopy(queuedTiles[1], 0, join[1], 0, queuedTiles[1].length);

        System.arraycopy(queue[0], 0, join[0], queuedTiles[0].length, queue[0].length);
        System.arraycopy(queue[1], 0, join[1], queuedTiles[1].length, queue[1].length);

        queuedTiles = join;
        tileCount = queuedTiles != null ? queuedTiles[0].length : 0;
        reset();
    }

    /**
     * Clear the data
     */
    public final void clear() {
        queuedTiles = null;
        queuedImages = null;

        prevTiles = null;
        prevImages = null;

        tileCount = 0;
        imageCount = 0;

        reset();
    }

    /**
     * Step the loader for up to 100 ms
     * @param ms Unused
     * @return True if all work is done
     */
    public final boolean loadStep(int ms) {
        // Once done, no more work is taken until a queue call or clear resets the state.
        if (done) {
            return true;
        }

        long init = System.currentTimeMillis();

        final TileCache self = TileCache.this;

        // Before loading, prior entries that are not queued again are removed from the cache, so
        // entries still in use stay put and are not loaded a second time.
        if (!cleaned) {
            if (self.prevImages != null) {
                for (int i = 0; i < self.prevImages[0].length; i++) {
                    boolean found = false;

                    if (self.queuedImages != null) {
                        for (int j = 0; !found && j < self.queuedImages[0].length; j++) {
                            if (self.prevImages[0][i] == self.queuedImages[0][j] && self.prevImages[1][i] == self.queuedImages[1][j]) {
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        self.images[self.prevImages[1][i]][self.prevImages[0][i]] = null;
                    }
                }
            }

            if (self.prevTiles != null) {
                for (int i = 0; i < self.prevTiles[0].length; i++) {
                    boolean found = false;

                    if (self.queuedTiles != null) {
                        for (int j = 0; j < self.queuedTiles[0].length; j++) {
                            if (self.prevTiles[0][i] == self.queuedTiles[0][j] && self.prevTiles[1][i] == self.queuedTiles[1][j]) {
                                found = true;
                            }
                        }
                    }

                    if (!found) {
                        self.tiles[self.prevTiles[1][i]][self.prevTiles[0][i]] = null;
                    }
                }
            }

            cleaned = true;
        }

        // Work runs in 100 ms slices, each unit being one image or one tile; images come first so
        // that tiles can reuse them.
        while (cursor < total && System.currentTimeMillis() - init < 100L) {
            if (cursor < imageCount) {
                int index = queuedImages[0][cursor];
                int family = queuedImages[1][cursor];

                if (index >= 0 && images[family][index] == null) {
                    images[family][index] = ImageUtil.loadImage(index, family);
                }
            } else if (cursor - imageCount < tileCount) {
                int index = queuedTiles[0][cursor - imageCount];
                int family = queuedTiles[1][cursor - imageCount];

                if (index >= 0 && tiles[family][index] == null) {
                    // A tile is keyed by its index but shares the image of its kind; the first
                    // tile of that kind loads the image and stores it for the rest.
                    if (images[family][ImageUtil.pngIds[index]] == null) {
                        tiles[family][index] = ImageUtil.loadTileAt(index, family);

                        images[family][ImageUtil.pngIds[index]] = tiles[family][index].getImage();
                    } else {
                        tiles[family][index] = ImageUtil.loadTileWith(index, images[family][ImageUtil.pngIds[index]]);
                    }
                }
            }

            cursor++;
        }

        // The finished queues become the previous set, which the next pass compares against when
        // it removes stale entries.
        if (cursor >= total) {
            prevImages = queuedImages;
            prevTiles = queuedTiles;

            queuedImages = null;
            queuedTiles = null;
            imageCount = 0;
            tileCount = 0;
            cleaned = false;
            done = true;

            return true;
        }

        return false;
    }
}
