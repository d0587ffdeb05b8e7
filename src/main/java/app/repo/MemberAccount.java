/*
 * Immutable snapshot of a member's login state, identity, VIP status and avatar links. The main
 * constructor checks its five strings and stores all seven values. A second constructor takes a
 * bit mask, swaps in a default for each flagged argument and then delegates to the main one, so a
 * caller can leave any field at its default. Equality and hash cover all seven fields in
 * declaration order, and the string form lists them under the TvMemberAccount label.
 */
package app.repo;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MemberAccount {
   public final boolean loggedIn;
   public final String userId;
   public final String nickname;
   public final boolean vipActive;
   public final String vipLabel;
   public final String avatarUrl;
   public final String avatarFallbackUrl;

   /**
    * Only the five strings go through Intrinsics.checkNotNullParameter; the two booleans are stored as given.
    */
   public MemberAccount(boolean loggedIn, String userId, String nickname, boolean vipActive, String vipLabel, String avatarUrl, String avatarFallbackUrl) {
      Intrinsics.checkNotNullParameter(userId, "userId");
      Intrinsics.checkNotNullParameter(nickname, "nickname");
      Intrinsics.checkNotNullParameter(vipLabel, "vipLabel");
      Intrinsics.checkNotNullParameter(avatarUrl, "avatarUrl");
      Intrinsics.checkNotNullParameter(avatarFallbackUrl, "avatarFallbackUrl");
      this.loggedIn = loggedIn;
      this.userId = userId;
      this.nickname = nickname;
      this.vipActive = vipActive;
      this.vipLabel = vipLabel;
      this.avatarUrl = avatarUrl;
      this.avatarFallbackUrl = avatarFallbackUrl;
   }

   // Each set bit in mask replaces the matching argument with its default value.
   public MemberAccount(boolean loggedIn, String userId, String nickname, boolean vipActive, String vipLabel, String avatarUrl, String avatarFallbackUrl, int mask, DefaultConstructorMarker marker) {
      // Bit values run 1, 2, 4 and so on through 64, one per parameter in order. For example, mask
      // 5 sets loggedIn to false and the nickname to the fixed default text, while the other five
      // arguments pass through unchanged. Mask 127 gives a logged-out, non-VIP account with that
      // nickname and four empty strings. Both booleans default to false.
      this((mask & 1) != 0 ? false : loggedIn,
            (mask & 2) != 0 ? "" : userId,
            (mask & 4) != 0 ? "游客模式" : nickname,
            (mask & 8) == 0 ? vipActive : false,
            (mask & 16) != 0 ? "" : vipLabel,
            (mask & 32) != 0 ? "" : avatarUrl,
            (mask & 64) != 0 ? "" : avatarFallbackUrl);
   }

   public final boolean isLoggedIn() {
      return this.loggedIn;
   }

   public final String getUserId() {
      return this.userId;
   }

   public final String getNickname() {
      return this.nickname;
   }

   public final boolean isVipActive() {
      return this.vipActive;
   }

   public final String getVipLabel() {
      return this.vipLabel;
   }

   public final String getAvatarUrl() {
      return this.avatarUrl;
   }

   public final String getAvatarFallbackUrl() {
      return this.avatarFallbackUrl;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof MemberAccount)) {
         return false;
      } else {
         MemberAccount account = (MemberAccount)other;
         // Returns false at the first field that differs, checking all seven fields in declaration
         // order; booleans are compared with != and strings through Intrinsics.a.
         if (this.loggedIn != account.loggedIn) {
            return false;
         } else if (!Intrinsics.areEqual(this.userId, account.userId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.nickname, account.nickname)) {
            return false;
         } else if (this.vipActive != account.vipActive) {
            return false;
         } else if (!Intrinsics.areEqual(this.vipLabel, account.vipLabel)) {
            return false;
         } else if (!Intrinsics.areEqual(this.avatarUrl, account.avatarUrl)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.avatarFallbackUrl, account.avatarFallbackUrl);
         }
      }
   }

   @Override
   public int hashCode() {
      // Boolean.hashCode yields 1231 for true and 1237 for false, so both flags still shift the
      // result. The field order matches equals.
      return (((((Boolean.hashCode(this.loggedIn) * 31 + this.userId.hashCode()) * 31 + this.nickname.hashCode()) * 31 + Boolean.hashCode(this.vipActive)) * 31 + this.vipLabel.hashCode()) * 31 + this.avatarUrl.hashCode()) * 31 + this.avatarFallbackUrl.hashCode();
   }

   @Override
   public String toString() {
      // The label reads TvMemberAccount, not the class name, and the avatar URLs are printed in
      // full.
      return "TvMemberAccount(loggedIn=" + this.loggedIn + ", userId=" + this.userId + ", nickname=" + this.nickname + ", vipActive=" + this.vipActive + ", vipLabel=" + this.vipLabel + ", avatarUrl=" + this.avatarUrl + ", avatarFallbackUrl=" + this.avatarFallbackUrl + ")";
   }
}
