/*
 * Draws the controller's flights and ties frame scheduling to the view's attach, detach and size
 * events.
 */
package app.tv.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.view.Choreographer;
import android.view.View;

public final class DanmakuView extends View {
    private final DanmakuLaneController controller;

    public DanmakuView(Context context, DanmakuLaneController controller) {
        super(context);
        this.controller = controller;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Zeroed so that time spent detached does not become one large step on the first frame.
        controller.lastFrameNanos = 0;
        if (controller.playing && controller.config.isEnabled() && (!controller.flights.isEmpty() || controller.hasPendingItems())) {
            controller.scheduleFrame();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Removing the callback and clearing frameScheduled together lets scheduleFrame post again
        // after the view is reattached.
        Choreographer.getInstance().removeFrameCallback(controller.frameTicker);
        controller.frameScheduled = false;
        controller.lastFrameNanos = 0;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!controller.config.isEnabled() || controller.flights.isEmpty()) {
            return;
        }
        
        float rowStride = controller.getRowStride();
        float topPadding = 18.0f * controller.getView().getResources().getDisplayMetrics().density;
        int m = 0;
        int size = controller.flights.size();
        while (m < size) {
            Object obj = controller.flights.get(m);
            DanmakuLaneController.Flight f = (DanmakuLaneController.Flight) obj;
            canvas.save();
            // Rows start 18 dp below the top and are one stride apart, the same figures
            // getLaneCount uses, so changing one means changing both.
            canvas.translate(f.getPositionX(), topPadding + (rowStride * f.getRow()));
            StaticLayout staticLayout = f.getLayout();
            staticLayout.draw(canvas);
            canvas.restore();
            m++;
        }
    }

    @Override
    public void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The first non-zero size is when lanes can be computed, so due items that were waiting
        // for layout start here.
        if (controller.released || i <= 0 || i2 <= 0) {
            return;
        }
        if (controller.playing && controller.config.isEnabled() && controller.hasPendingItems()) {
            controller.scheduleFrame();
        }
    }
}
