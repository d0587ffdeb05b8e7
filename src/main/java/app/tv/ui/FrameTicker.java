/*
 * Runs once per display frame while the controller has flights. Each run moves them left at a
 * speed set by screen density and playback speed, admits newly due items, and posts itself again
 * through scheduleFrame.
 */
package app.tv.ui;

import android.view.Choreographer;

import kotlin.ranges.RangesKt;

public final class FrameTicker implements Choreographer.FrameCallback {
    private final DanmakuLaneController controller;

    public FrameTicker(DanmakuLaneController controller) {
        this.controller = controller;
    }

    @Override
    public void doFrame(long j) {
        float coerced;
        // Cleared first so that the scheduleFrame call at the end can post again.
        controller.frameScheduled = false;
        if (controller.released) {
            return;
        }
        if (!controller.playing || !controller.config.isEnabled()) {
            controller.lastFrameNanos = 0;
            return;
        }
        if (controller.lastFrameNanos == 0) {
            coerced = 0.0f;
        } else {
            float deltaSeconds = RangesKt.coerceIn((j - controller.lastFrameNanos) / 1000000000.0f, 0.0f, 0.1f);
            coerced = deltaSeconds;
        }
        controller.lastFrameNanos = j;
        boolean hadFlights = !controller.flights.isEmpty();
        float density = controller.getView().getResources().getDisplayMetrics().density;
        // 128 dp per second, scaled by the playback speed
        float timeScaledVelocity = (128.0f * density) * RangesKt.coerceIn(controller.speedScale, 0.5f, 2.0f);
        if (coerced > 0.0f && !controller.flights.isEmpty()) {
            // Example: at density 2 and speed 1 the speed is 256 px per second, so a 16.7 ms frame
            // moves each flight about 4.3 px.
            float deltaX = timeScaledVelocity * coerced;
            int size = controller.flights.size() - 1;
            // Walks backwards so that removing a flight does not skip the next one. A flight is
            // removed once its right edge is more than 16 px past the left side.
            for (int index = size; index >= 0; index--) {
                Object obj = controller.flights.get(index);
                DanmakuLaneController.Flight f = (DanmakuLaneController.Flight) obj;
                f.setPositionX(f.getPositionX() - deltaX);
                if (f.getPositionX() + f.getLayout().getWidth() < -16.0f) {
                    controller.flights.remove(index);
                }
            }
        }
        if (controller.admitItems() > 0 || hadFlights) {
            controller.getView().invalidate();
        }
        // Once nothing is flying the loop stops, even if items are due. update, setItems,
        // applyConfig or the view must restart it.
        if (!controller.flights.isEmpty()) {
            controller.scheduleFrame();
        } else {
            controller.lastFrameNanos = 0;
        }
    }
}
