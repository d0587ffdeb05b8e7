/*
 * Immutable three-field value describing one track group. Equality and hashing cover trackType,
 * isSelected and hasSupportedTrack, so two snapshots compare equal whenever all three match.
 */
package app.tv;

/**
 * 播放器軌道群的快照：軌道類型、是否已選取、是否含有支援的軌道。
 */
public final class TrackGroupSnapshot {
    /**
     * Plain int, stored as given; this class attaches no meaning to particular values.
     */
    public final int trackType;
    public final boolean isSelected;
    public final boolean hasSupportedTrack;

    public TrackGroupSnapshot(int trackType, boolean isSelected, boolean hasSupportedTrack) {
        this.trackType = trackType;
        this.isSelected = isSelected;
        this.hasSupportedTrack = hasSupportedTrack;
    }

    public int getTrackType() {
        return trackType;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean getHasSupportedTrack() {
        return hasSupportedTrack;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackGroupSnapshot)) {
            return false;
        }
        TrackGroupSnapshot snapshot = (TrackGroupSnapshot) other;
        if (trackType != snapshot.trackType) {
            return false;
        }
        if (isSelected != snapshot.isSelected) {
            return false;
        }
        return hasSupportedTrack == snapshot.hasSupportedTrack;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the order equals checks them, using multiplier 31, so equal
        // snapshots always share a hash.
        return (trackType * 31 + Boolean.hashCode(isSelected)) * 31 + Boolean.hashCode(hasSupportedTrack);
    }

    @Override
    public String toString() {
        return "TvTrackGroupSnapshot(trackType=" + trackType + ", isSelected=" + isSelected + ", hasSupportedTrack="
                + hasSupportedTrack + ")";
    }
}
