/*
 * Immutable record of one busy lane: its row and the x, in pixels, where its text now ends. The
 * lane controller computes that x as the flight's position plus its layout width.
 */
package app.tv.ui;

public final class LaneOccupancy {
    public final int row;
    public final float rightEdgePx;

    public LaneOccupancy(int i, float f) {
        this.row = i;
        this.rightEdgePx = f;
    }

    public final float getRightEdgePx() {
        return this.rightEdgePx;
    }

    public final int getRow() {
        return this.row;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LaneOccupancy)) {
            return false;
        }
        LaneOccupancy laneOcc = (LaneOccupancy) obj;
        // Float.compare matches the bit-based hash, so NaN equals NaN while 0.0 and -0.0 differ.
        return this.row == laneOcc.row && Float.compare(this.rightEdgePx, laneOcc.rightEdgePx) == 0;
    }

    @Override
    public int hashCode() {
        return (this.row * 31) + Float.floatToIntBits(this.rightEdgePx);
    }

    @Override
    public String toString() {
        return "TvDanmakuLaneOccupancy(row=" + this.row + ", rightEdgePx=" + this.rightEdgePx + ")";
    }
}
