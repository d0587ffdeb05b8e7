/*
 * Immutable value holder for one comment: four text fields and two counts, all fixed at
 * construction. It offers field-by-field equality, a hash built from the same fields and a
 * readable string form.
 */
package app.repo;

import kotlin.jvm.internal.Intrinsics;

public final class CommentRow {
    public final String id;
    public final String author;
    public final String content;
    public final String timeLabel;
    public final int likes;
    public final int replyCount;


   /**
    * Each of the four strings goes to Intrinsics.e together with its parameter name before any field is
    * assigned. The two counts take any int, zero or negative included, with no check.
    */
   public CommentRow(String id, String author, String content, String timeLabel, int likes, int replyCount) {
      Intrinsics.checkNotNullParameter(id, "id");
      Intrinsics.checkNotNullParameter(author, "author");
      Intrinsics.checkNotNullParameter(content, "content");
      Intrinsics.checkNotNullParameter(timeLabel, "timeLabel");
      this.id = id;
      this.author = author;
      this.content = content;
      this.timeLabel = timeLabel;
      this.likes = likes;
      this.replyCount = replyCount;
   }

   public final String getId() {
      return this.id;
   }

   public final String getAuthor() {
      return this.author;
   }

   public final String getContent() {
      return this.content;
   }

   public final String getTimeLabel() {
      return this.timeLabel;
   }

   public final int getLikes() {
      return this.likes;
   }

   public final int getReplyCount() {
      return this.replyCount;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof CommentRow)) {
         return false;
      } else {
         CommentRow row = (CommentRow)other;
         // Compares fields in declaration order and returns false at the first one that differs;
         // the counts are compared by value.
         if (!Intrinsics.areEqual(this.id, row.id)) {
            return false;
         } else if (!Intrinsics.areEqual(this.author, row.author)) {
            return false;
         } else if (!Intrinsics.areEqual(this.content, row.content)) {
            return false;
         } else if (!Intrinsics.areEqual(this.timeLabel, row.timeLabel)) {
            return false;
         } else if (this.likes != row.likes) {
            return false;
         } else {
            return this.replyCount == row.replyCount;
         }
      }
   }

   @Override
   public int hashCode() {
      // Folds the fields in the same order as equals with multiplier 31, so equal rows always
      // share a hash; int overflow simply wraps.
      return ((((this.id.hashCode() * 31 + this.author.hashCode()) * 31 + this.content.hashCode()) * 31 + this.timeLabel.hashCode()) * 31 + this.likes) * 31 + this.replyCount;
   }

   @Override
   public String toString() {
      // The printed prefix is TvCommentRow rather than the class name, so search logs for that
      // label.
      return "TvCommentRow(id=" + this.id + ", author=" + this.author + ", content=" + this.content + ", timeLabel=" + this.timeLabel + ", likes=" + this.likes + ", replyCount=" + this.replyCount + ")";
   }
}
