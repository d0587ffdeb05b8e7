/*
 * Immutable value holding a position, radius, phase and warm flag, with equals, hashCode and
 * toString all defined over those five fields.
 */
package app.tv.ui;

public final class StarDust {
   public final float phase;
   public final float radiusDp;
   public final boolean warm;
   public final float xFrac;
   public final float yFrac;

   /**
    * The parameter order (xFrac, yFrac, radiusDp, phase, warm) differs from the field declaration
    * order, so callers must follow the parameters.
    */
   public StarDust(float xFrac, float yFrac, float radiusDp, float phase, boolean warm) {
      this.xFrac = xFrac;
      this.yFrac = yFrac;
      this.radiusDp = radiusDp;
      this.phase = phase;
      this.warm = warm;
   }

   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof StarDust)) {
         return false;
      } else {
         StarDust that = (StarDust)other;
         // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
         // Two dots differing only in the sign of a zero are therefore unequal.
         if (Float.compare(this.xFrac, that.xFrac) != 0) {
            return false;
         } else if (Float.compare(this.yFrac, that.yFrac) != 0) {
            return false;
         } else if (Float.compare(this.radiusDp, that.radiusDp) != 0) {
            return false;
         } else if (Float.compare(this.phase, that.phase) != 0) {
            return false;
         } else {
            return this.warm == that.warm;
         }
      }
   }

   public final float getPhase() {
      return this.phase;
   }

   public final float getRadiusDp() {
      return this.radiusDp;
   }

   public final boolean getWarm() {
      return this.warm;
   }

   public final float getXFrac() {
      return this.xFrac;
   }

   public final float getYFrac() {
      return this.yFrac;
   }

   public int hashCode() {
      // Float.hashCode agrees with Float.compare equality, so equal objects hash alike. The fields
      // are combined with factor 31 in constructor order.
      return (((Float.hashCode(this.xFrac) * 31 + Float.hashCode(this.yFrac)) * 31 + Float.hashCode(this.radiusDp)) * 31 + Float.hashCode(this.phase)) * 31 + Boolean.hashCode(this.warm);
   }

   public String toString() {
      float xFrac = this.xFrac;
      float yFrac = this.yFrac;
      float radiusDp = this.radiusDp;
      float phase = this.phase;
      boolean warm = this.warm;
      StringBuilder builder = new StringBuilder();
      // For example, StarDust(0.5f, 0.25f, 2f, 1f, true) prints as StarDust(xFrac=0.5, yFrac=0.25,
      // radiusDp=2.0, phase=1.0, warm=true).
      builder.append("StarDust(xFrac=");
      builder.append(xFrac);
      builder.append(", yFrac=");
      builder.append(yFrac);
      builder.append(", radiusDp=");
      builder.append(radiusDp);
      builder.append(", phase=");
      builder.append(phase);
      builder.append(", warm=");
      builder.append(warm);
      builder.append(")");
      return builder.toString();
   }
}
