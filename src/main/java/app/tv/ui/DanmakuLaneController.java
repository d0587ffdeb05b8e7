/*
 * Places timed text items into horizontal lanes and animates them across a view. Callers pass the
 * item list to setItems and the playhead to update. admitItems turns each due item into a Flight
 * in a free lane, FrameTicker moves the flights left each frame and DanmakuView draws them.
 * FrameTicker and DanmakuView read and write flights, playing, frameScheduled and lastFrameNanos
 * directly. After reset nothing can run again.
 */
package app.tv.ui;

import app.anime.DanmakuItem;
import app.tv.DanmakuSettings;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Choreographer;
import android.view.View;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class DanmakuLaneController {
    public final View view;

    /**
     * Insertion order sets the scan order in admitItems, so items with the same time compete for
     * lanes in list order. Putting an existing id again keeps its first position.
     */
    public final LinkedHashMap<String, DanmakuItem> itemsById = new LinkedHashMap<>();
    /**
     * Ids that were placed or deliberately skipped. An id in here is never admitted again until
     * clearFlights or setItems removes it.
     */
    public final HashSet<String> shownIds = new HashSet<>();
    /**
     * On-screen flights in draw order, each with its own layout and row.
     */
    public final ArrayList<Flight> flights = new ArrayList<>();
    public final FrameTicker frameTicker = new FrameTicker(this);
    public DanmakuSettings config = new DanmakuSettings(false, 0, null, null, 15, null);
    public float speedScale = 1.0f;
    public boolean playing = false;
    public long lastTimeMs = 0;
    public boolean initialized = false;
    /**
     * Zero means there was no previous frame, so the next doFrame moves nothing and only records
     * the time.
     */
    public long lastFrameNanos = 0;
    /**
     * Set when a callback is posted and cleared by doFrame or on removal, so at most one callback
     * is pending at a time.
     */
    public boolean frameScheduled = false;
    /**
     * Set only by reset and never cleared.
     */
    public boolean released = false;

    public DanmakuLaneController(Context context) {
        View danmakuView = new DanmakuView(context, this);
        danmakuView.setClickable(false);
        danmakuView.setFocusable(false);
        this.view = danmakuView;
    }

    /**
     * Returns the number of items placed in this call. It returns 0 while the view has no size,
     * because lane maths needs both width and height.
     */
    public final int admitItems() {
        if (!isMeasured()) {
            return 0;
        }
        int admitted = 0;
        for (DanmakuItem item : itemsById.values()) {
            if (!shownIds.contains(item.getId())) {
                if (item.getPositionMs() <= lastTimeMs) {
                    // Items that are too far behind the playhead are skipped instead of shown late
                    if (lastTimeMs - item.getPositionMs() > 1500) {
                        shownIds.add(item.getId());
                    } else if (tryPlaceItem(item)) {
                        shownIds.add(item.getId());
                        admitted++;
                    }
                }
            }
        }
        return admitted;
    }

    /**
     * Sizes the layout to the text's own measured width, so the text fits without wrapping. Lane
     * spacing and off-screen removal rely on that width being the on-screen length.
     */
    public final StaticLayout createTextLayout(DanmakuItem item) {
        float textSize = getTextSize();
        int percent = RangesKt.coerceIn(config.getOpacityPercent(), 25, 100);
        // Example: an opacity of 80 gives 80 / 100 * 255 = 204 alpha and a shadow alpha of 204 *
        // 0.85 = 173.
        int alpha = RangesKt.coerceIn((int) (percent / 100.0f * 255.0f), 0, 255);
        int shadowAlpha = RangesKt.coerceIn((int) (alpha * 0.85f), 0, 255);
        int parsedColor;

        try {
            int parsed = Color.parseColor(item.getColor());
            parsedColor = parsed;
        } catch (Throwable th) {
            // Unparsable colours fall back to white
            parsedColor = -1;
        }

        TextPaint paint = new TextPaint(1);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setColor(parsedColor);
        // setAlpha comes after setColor, so it replaces any alpha the parsed colour carried, and
        // opacity always comes from the settings.
        paint.setAlpha(alpha);

        paint.setShadowLayer(2.5f, 0.0f, 1.5f, Color.argb(shadowAlpha, 0, 0, 0));
        
        String renderedText = StringsKt.trim((CharSequence) item.getText()).toString();
        float textWidth = Layout.getDesiredWidth(renderedText, paint);

        // Example: a desired width of 99.2 px rounds up to 100, then adds 6, for a layout width of
        // 106 px.
        int layoutWidth = RangesKt.coerceAtLeast((int) (Math.ceil(textWidth)), 1) + 6;
        
        StaticLayout layout = StaticLayout.Builder.obtain(renderedText, 0, renderedText.length(), paint, layoutWidth).setIncludePad(false).build();
        return layout;

    }

    /**
     * Example: a 20 dp font at density 2 gives a 38 px text size and a stride of 38 * 1.48 + 12 =
     * 68.24 px. onDraw spaces rows by this same stride.
     */
    public final float getRowStride() {
        return (getTextSize() * 1.48f) + (view.getResources().getDisplayMetrics().density * 6.0f);
    }

    public final float getTextSize() {
        float density = view.getResources().getDisplayMetrics().density;
        return (config.getFontSize().getSizeDp() * density) * 0.95f;
    }

    /**
     * Example: height 1080, height fraction 0.5, density 2 and stride 68.24 give (540 - 36) /
     * 68.24 = 7.38, so 7 lanes. The 18 dp taken off is the top padding that onDraw uses.
     */
    public final int getLaneCount() {
        if (view.getHeight() <= 0) {
            return 0;
        }
        // Usable height below the top padding, divided into rows of one stride each
        return RangesKt.coerceAtLeast((int) ((view.getHeight() * config.getArea().getHeightFraction()
                - view.getResources().getDisplayMetrics().density * 18.0f) / getRowStride()), 1);
    }

    public final boolean hasPendingItems() {
        for (DanmakuItem item : itemsById.values()) {
            if (item.getPositionMs() <= lastTimeMs && !shownIds.contains(item.getId())) {
                return true;
            }
        }
        return false;
    }

    public final boolean isMeasured() {
        return view.getWidth() > 0 && view.getHeight() > 0;
    }

    /**
     * Does nothing after reset, while detached or while disabled, so any path that needs frames
     * must call this again once those conditions change.
     */
    public final void scheduleFrame() {
        if (released || frameScheduled || !view.isAttachedToWindow() || !config.isEnabled()) {
            return;
        }
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(frameTicker);
    }

    /**
     * The text layout is built only after findFreeLane returns a row, so a rejected item is never
     * measured. The 32 dp gap is 64 px at density 2.
     */
    public final boolean tryPlaceItem(DanmakuItem item) {
        int row;
        int viewportWidth = view.getWidth();
        int canvasHeight = view.getHeight();
        if (viewportWidth <= 0 || canvasHeight <= 0) {
            return false;
        }
        ArrayList occupied = new ArrayList(flights.size());
        for (Flight f : flights) {
            occupied.add(new LaneOccupancy(f.getRow(), f.getPositionX() + f.getLayout().getWidth()));
        }
        int laneCount = getLaneCount();
        float minGap = view.getResources().getDisplayMetrics().density * 32.0f;
        Integer lane = TvDanmakuRendererKt.findFreeLane(laneCount, viewportWidth, minGap, occupied);
        if (lane != null) {
            row = lane;
            StaticLayout layout = createTextLayout(item);
            // New flights enter at the right edge of the view
            flights.add(new Flight(item, layout, viewportWidth, row));
            return true;
        }
        return false;
    }

    /**
     * The change checks read the old config, so they must stay above the assignment.
     */
    public final void applyConfig(DanmakuSettings next) {
        
        boolean z = config.getFontSize() != next.getFontSize() || config.getOpacityPercent() != next.getOpacityPercent();
        boolean disabledTransition = !next.isEnabled() && config.isEnabled();
        config = next;
        // Turning off drops the flights and the pending callback but keeps shownIds, so items that
        // were on screen do not return when it is turned back on.
        if (disabledTransition) {
            flights.clear();
            Choreographer.getInstance().removeFrameCallback(frameTicker);
            frameScheduled = false;
            lastFrameNanos = 0;
            view.invalidate();
        } else {
            // A font or opacity change rebuilds every layout in place. Mask 13 (bits 1, 4 and 8)
            // keeps the old item, x and row and takes only the new layout.
            if (z && !flights.isEmpty()) {
                int index = 0;
                int size = flights.size();
                while (index < size) {
                    Flight copy = flights.get(index);
                    flights.set(index, Flight.copy(copy, (DanmakuItem) null, createTextLayout(copy.getItem()), 0.0f, 0, 13, (Object) null));
                    index++;
                }
            }
            view.invalidate();
            if (next.isEnabled() && playing && (!flights.isEmpty() || (isMeasured() && hasPendingItems()))) {
                scheduleFrame();
            }
        }
    }

    /**
     * After shownIds is cleared, every item at or before the playhead is due again. admitItems
     * still skips those more than 1500 ms old, so only recent ones come back.
     */
    public final void clearFlights() {
        flights.clear();
        shownIds.clear();
        lastFrameNanos = 0;
        view.invalidate();
    }

    public final View getView() {
        return view;
    }

    /**
     * Cannot be undone: released stays true, so scheduleFrame and the size handler do nothing
     * afterwards. The view is not invalidated here.
     */
    public final void reset() {
        released = true;
        Choreographer.getInstance().removeFrameCallback(frameTicker);
        frameScheduled = false;
        lastFrameNanos = 0;
        flights.clear();
        itemsById.clear();
        shownIds.clear();
    }

    public final void setItems(List<DanmakuItem> next) {
        Object key2;
        HashSet newIds = new HashSet();
        
        for (DanmakuItem item : next) {
            newIds.add(item.getId());
        }
        itemsById.keySet().retainAll(newIds);
        for (DanmakuItem item : next) {
            itemsById.put(item.getId(), item);
        }

        // shownIds keeps only ids that are still listed or still flying. An id that leaves the
        // list and later comes back, while not flying, can therefore be shown again.
        HashSet liveIds = new HashSet();
        for (Flight flight : flights) {
            liveIds.add(flight.getItem().getId());
        }
        AbstractCollection retained = new HashSet(newIds.size() + liveIds.size());
        retained.addAll(newIds);
        retained.addAll((Collection) liveIds);
        shownIds.retainAll(retained);
        // After the first update, newly listed items more than 1500 ms behind are marked skipped
        // at once. Example: with the playhead at 20000, an item at 18400 is marked and one at
        // 18600 stays due.
        if (initialized) {
            Iterator it = next.iterator();
            while (it.hasNext()) {
                key2 = it.next();
                if (((DanmakuItem) key2).getPositionMs() < lastTimeMs - 1500) {
                    shownIds.add(((DanmakuItem) key2).getId());
                }
            }
        }
        if (playing && config.isEnabled() && isMeasured() && hasPendingItems()) {
            scheduleFrame();
        }
    }

    /**
     * Must be called often. A move of more than 750 ms either way since the last call counts as a
     * seek and empties the screen; for example 10000 to 10800 clears it.
     */
    public final void update(long timeMs, boolean isPlaying, float nextSpeed) {
        long nextTimeMs = RangesKt.coerceAtLeast(timeMs, 0L);
        // A large jump in playback position counts as a seek
        if (initialized && Math.abs(nextTimeMs - lastTimeMs) > 750) {
            clearFlights();
        }
        lastTimeMs = nextTimeMs;
        if (!initialized) {
            initialized = true;
            Collection items = itemsById.values();
            ArrayList filtered = new ArrayList();
            for (Object item : items) {
                if (((DanmakuItem) item).getPositionMs() < lastTimeMs - 1500) {
                    filtered.add(item);
                }
            }
            ArrayList list = (ArrayList) filtered;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                shownIds.add(((DanmakuItem) it.next()).getId());
            }
        }
        playing = isPlaying;
        speedScale = RangesKt.coerceIn(nextSpeed, 0.5f, 2.0f);
        // Returns when paused, disabled, or with nothing flying and nothing due. Pausing zeroes
        // lastFrameNanos, so the first frame after resuming does not jump by the paused time.
        if (!playing || !config.isEnabled() || (flights.isEmpty() && (!isMeasured() || !hasPendingItems()))) {
            if (!playing) {
                lastFrameNanos = 0;
                return;
            }
            return;
        }
        scheduleFrame();
    }

    public static final class Flight {
        public final DanmakuItem item;
        public StaticLayout layout;
        public float positionX;
        public final int row;

        public Flight(DanmakuItem item, StaticLayout layout, float positionX, int i) {
            this.item = item;
            this.layout = layout;
            this.positionX = positionX;
            this.row = i;
        }

        /**
         * Each bit set in i2 takes that field from flight instead of from the argument: 1 item, 2
         * layout, 4 x, 8 row. obj is ignored.
         */
        public static Flight copy(Flight flight, DanmakuItem item, StaticLayout layout, float f, int i, int i2, Object obj) {
            if ((i2 & 1) != 0) {
                item = flight.item;
            }
            if ((i2 & 2) != 0) {
                layout = flight.layout;
            }
            if ((i2 & 4) != 0) {
                f = flight.positionX;
            }
            if ((i2 & 8) != 0) {
                i = flight.row;
            }
            return flight.copyWith(item, layout, f, i);
        }

        public final Flight copyWith(DanmakuItem danmakuItem, StaticLayout staticLayout, float f, int i) {
            return new Flight(danmakuItem, staticLayout, f, i);
        }

        public final DanmakuItem getItem() {
            return this.item;
        }

        public final StaticLayout getLayout() {
            return this.layout;
        }

        public final int getRow() {
            return this.row;
        }

        public final float getPositionX() {
            return this.positionX;
        }

        public final void setPositionX(float f) {
            this.positionX = f;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Flight)) {
                return false;
            }
            Flight flight = (Flight) obj;
            return Intrinsics.areEqual(this.item, flight.item) && Intrinsics.areEqual(this.layout, flight.layout) && Float.compare(this.positionX, flight.positionX) == 0 && this.row == flight.row;
        }

        @Override
        public int hashCode() {
            return (((((this.item.hashCode() * 31) + this.layout.hashCode()) * 31) + Float.floatToIntBits(this.positionX)) * 31) + this.row;
        }

        @Override
        public String toString() {
            return "Flight(item=" + this.item + ", layout=" + this.layout + ", x=" + this.positionX + ", row=" + this.row + ")";
        }
    }
}
