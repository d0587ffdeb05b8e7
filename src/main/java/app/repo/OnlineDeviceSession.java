/*
 * Immutable record of one signed-in device session: id, platform, device name, login method, a
 * flag for the current device and a last-active time held as a long. Getters exist only for
 * platform, device name and the current flag; the id, login method and timestamp are read through
 * the public fields. Equality, hash and string form cover all six fields.
 */
package app.repo;

import kotlin.jvm.internal.Intrinsics;

public final class OnlineDeviceSession {
   public final String sessionId;
   public final String platform;
   public final String deviceName;
   public final String loginMethod;
   public final boolean current;
   public final long lastActiveAt;

   /**
    * The four strings go to Intrinsics.e by parameter name before assignment. The current flag and
    * lastActiveAt are stored as given; this code fixes no unit or range for the timestamp.
    */
   public OnlineDeviceSession(String sessionId, String platform, String deviceName, String loginMethod, boolean current, long lastActiveAt) {
      Intrinsics.checkNotNullParameter(sessionId, "sessionId");
      Intrinsics.checkNotNullParameter(platform, "platform");
      Intrinsics.checkNotNullParameter(deviceName, "deviceName");
      Intrinsics.checkNotNullParameter(loginMethod, "loginMethod");
      this.sessionId = sessionId;
      this.platform = platform;
      this.deviceName = deviceName;
      this.loginMethod = loginMethod;
      this.current = current;
      this.lastActiveAt = lastActiveAt;
   }

   public final String getPlatform() {
      return this.platform;
   }
   public final String getDeviceName() {
      return this.deviceName;
   }
   public final boolean isCurrent() {
      return this.current;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof OnlineDeviceSession)) {
         return false;
      } else {
         OnlineDeviceSession session = (OnlineDeviceSession)other;
         // Checks the four strings first, then the current flag, then the timestamp, and returns
         // false at the first mismatch. The long is compared with ==.
         if (!Intrinsics.areEqual(this.sessionId, session.sessionId)) {
            return false;
         } else if (!Intrinsics.areEqual(this.platform, session.platform)) {
            return false;
         } else if (!Intrinsics.areEqual(this.deviceName, session.deviceName)) {
            return false;
         } else if (!Intrinsics.areEqual(this.loginMethod, session.loginMethod)) {
            return false;
         } else if (this.current != session.current) {
            return false;
         } else {
            return this.lastActiveAt == session.lastActiveAt;
         }
      }
   }

   @Override
   public int hashCode() {
      // Long.hashCode folds the high and low 32 bits of lastActiveAt together, so sessions that
      // differ only in that time usually hash differently.
      return ((((this.sessionId.hashCode() * 31 + this.platform.hashCode()) * 31 + this.deviceName.hashCode()) * 31 + this.loginMethod.hashCode()) * 31 + Boolean.hashCode(this.current)) * 31 + Long.hashCode(this.lastActiveAt);
   }

   @Override
   public String toString() {
      // The printed label is TvOnlineDeviceSession, and lastActiveAt appears as the raw number.
      return "TvOnlineDeviceSession(sessionId=" + this.sessionId + ", platform=" + this.platform + ", deviceName=" + this.deviceName + ", loginMethod=" + this.loginMethod + ", current=" + this.current + ", lastActiveAt=" + this.lastActiveAt + ")";
   }
}
