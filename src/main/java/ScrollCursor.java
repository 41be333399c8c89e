/**
 * Steps through the items of one section of an ItemList, advancing by pixel distance and wrapping
 * to the first item for a set number of passes. A caller picks a section with setSection or
 * setPosition, feeds pixel steps to scroll, paints the current item with draw, and polls isDone to
 * learn when the passes are used up.
 */
final class ScrollCursor implements Runnable {
    //internal state vars
    private int dirty;
    private int pixelOffset;
    /**
     * Passes still allowed after the current one; any negative value means the section repeats
     * without end.
     */
    private int repeatsLeft;
    private boolean finished;
    int section;
    int item;
    int left;
    int top;
    ItemList dataSource;
    /**
     * Pixels per unit of height; getItemHeight multiplies the list's height for an item by this,
     * so a height of 2 gives 80 pixels.
     */
    private static int itemHeight = 40;
    private static final int LIMIT; //2
    private static boolean ready;

    ScrollCursor() {
        this.init();
    }

    ScrollCursor(final ItemList dataSource, final int left, final int top) {
        this.init();
        this.left = left;
        this.top = top;
        this.dataSource = dataSource;
        // Because init leaves finished true, this call always runs, leaving section -1 and
        // repeatsLeft -2.
        this.setSection(-1, -1);
    }

    private void init() {
        this.left = 0;
        this.top = 0;
        this.section = -1;
        this.item = 0;
        this.dataSource = null;
        this.dirty = 0;
        this.pixelOffset = 0;
        this.repeatsLeft = 1;
        this.finished = true;
    }

    final void setPosition(final int n, final int n2, final boolean b) {
        // Switching to section -1 first makes the next call see a changed section, so the cursor
        // restarts even when n equals the current section.
        if (b) {
            this.setSection(-1, 1);
        }
        this.setSection(n, n2);
    }

    final void setSection(final int n, final int n2) {
        if (this.finished || n != this.section) {
            this.section = n;
            this.seekItem(0);
            // A count of 1 gives 0, which plays the section once; -1 gives -2, which never
            // finishes.
            this.repeatsLeft = n2 - 1;
            this.finished = false;
        }
    }

    final int seekItem(int item) {
        if (this.section < 0) {
            return -1;
        }
        // Reduces item by whole section counts, so with 5 items a request for 12 becomes 7 and
        // then 2; an empty section leaves it unchanged.
        for (int sectionCount = this.getSectionCount(); sectionCount > 0 && item >= sectionCount; item -= sectionCount) {
        }

        this.item = item;
        this.pixelOffset = 0;
        return item;
    }

    final void resetItem() {
        this.item = GameScreen.randomInt(0, this.getSectionCount());
        this.pixelOffset = 0;
    }

    final void markDirty(final int n) {
        this.dirty = 1;
    }

    final int getCount() {
        return this.dataSource.sections.length;
    }

    private int getSectionCount() {
        if (this.section >= 0) {
            return this.dataSource.getItemCount(this.section);
        }
        return -1;
    }

    private int getItemHeight() {
        if (this.section >= 0) {
            return this.dataSource.getHeight(this.section, this.item) * ScrollCursor.itemHeight;
        }
        return 0;
    }

    final boolean isDone() {
        if (this.section < 0) {
            return true;
        }
        // A cursor set to repeat without end is never reported done.
        if (this.repeatsLeft < 0) {
            return false;
        }
        return this.finished;
    }

    final void draw() {
        if (this.section < 0) {
            return;
        }
        this.dataSource.paint(GameScreen.drawContext, this.section, this.item, this.left, this.top, this.dirty, 0, 0);
    }

    final void scroll(final int n) {
        if (this.finished || this.section < 0) {
            return;
        }
        int itemHeight = this.getItemHeight();
        // Whole item heights already covered are used up before the new step is added. With
        // 40-pixel items and an offset of 95, the cursor moves forward two items and keeps 15.
        while (this.pixelOffset >= itemHeight) {
            this.pixelOffset -= itemHeight;
            if (this.item < this.dataSource.getItemCount(this.section) - 1) {
                ++this.item;
            } else {
                // On the last item, an empty pass count ends the cursor, while a positive count is
                // spent and the cursor wraps to the first item.
                if (this.repeatsLeft == 0) {
                    this.finished = true;
                    break;
                }
                if (this.repeatsLeft > 0) {
                    --this.repeatsLeft;
                }
                this.item = 0;
            }
            itemHeight = this.getItemHeight();
        }
        this.pixelOffset += n;
    }

    static final void resetState(final int n) {
        final int first = -1;
        final int second = -1;
        final int third = -1;
        final int fourth = -1;
        final int steps = 2;
        final int start = n;
    }

    static void checkFlags() {
        try {
            for (int i = 0; i < ScrollCursor.LIMIT; ++i) {
                final int index = i;
                final int modulus = 4;
                final int offset = i;
                final int first = -1;
                final int second = -1;
                final int third = -1;
                final int fourth = -1;
                final int wrap = 4;
                final int position = i;
            }
            final boolean running = GameScreen.running;
            final boolean runningAgain = GameScreen.running;
            return;
        } catch (Exception ex2) {
            return;
        }
    }

    static void stop() {
    }

    @Override
    public final void run() {
    }

    static {
        // LIMIT bounds the loop in checkFlags.
        LIMIT = 2;
        ready = false;
    }
}
