/*
 * Immutable row for one parsed review, built by parseReviews from a review item: id, author,
 * title, content, numeric rating and display time label. The constructor rejects null for every
 * string field. equals, hashCode and toString cover all six fields, so two rows parsed from
 * identical JSON with the same clock are equal.
 */
package app.repo;

import kotlin.jvm.internal.Intrinsics;

public final class TvReviewRow {
    public final String author;
    public final String content;
    public final String id;
    /**
     * 0.0 when no positive stars, score or rating value was found.
     */
    public final double rating;
    /**
     * Either text sent by the server or a relative label computed from created_at.
     */
    public final String timeLabel;
    public final String title;

    public TvReviewRow(String id, String author, String title, String content, double rating, String timeLabel) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(author, "author");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(content, "content");
        Intrinsics.checkNotNullParameter(timeLabel, "timeLabel");
        this.id = id;
        this.author = author;
        this.title = title;
        this.content = content;
        this.rating = rating;
        this.timeLabel = timeLabel;
    }

    public final String getId() {
        return this.id;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getContent() {
        return this.content;
    }

    public final double getRating() {
        return this.rating;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TvReviewRow)) {
            return false;
        }
        TvReviewRow tvReviewRow = (TvReviewRow) other;
        // The rating is compared with Double.compare, so two NaN ratings count as equal while 0.0
        // and -0.0 do not, which matches Double.hashCode used below.
        return Intrinsics.areEqual(this.id, tvReviewRow.id) && Intrinsics.areEqual(this.author, tvReviewRow.author) && Intrinsics.areEqual(this.title, tvReviewRow.title) && Intrinsics.areEqual(this.content, tvReviewRow.content) && Double.compare(this.rating, tvReviewRow.rating) == 0 && Intrinsics.areEqual(this.timeLabel, tvReviewRow.timeLabel);
    }

    @Override
    public int hashCode() {
        // Combines the field hashes in declaration order with multiplier 31, consistent with the
        // fields equals compares.
        return (((((((((this.id.hashCode() * 31) + this.author.hashCode()) * 31) + this.title.hashCode()) * 31) + this.content.hashCode()) * 31) + Double.hashCode(this.rating)) * 31) + this.timeLabel.hashCode();
    }

    @Override
    public String toString() {
        return "TvReviewRow(id=" + this.id + ", author=" + this.author + ", title=" + this.title + ", content=" + this.content + ", rating=" + this.rating + ", timeLabel=" + this.timeLabel + ")";
    }
}
