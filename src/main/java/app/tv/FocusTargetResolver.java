/*
 * Turns focus-request callbacks into a FocusTarget. Each callback is invoked, and its Boolean
 * result says whether that target took focus. resolveContentOrCapsule tries the content entry
 * first and invokes the capsule request only when the first returns false. When every request
 * returns false, the answer is NONE.
 */
package app.tv;

import q3.a_2;
import r3.o_2;

public final class FocusTargetResolver {
    public static final FocusTargetResolver INSTANCE = new FocusTargetResolver();

    public final FocusTarget resolveSidebar(a_2 requestSidebar) {
        o_2.e(requestSidebar, "requestSidebar");
        return ((Boolean) requestSidebar.invoke()).booleanValue() ? FocusTarget.SIDEBAR : FocusTarget.NONE;
    }

    public final FocusTarget resolveContentEntry(a_2 requestContentEntry) {
        o_2.e(requestContentEntry, "requestContentEntry");
        return ((Boolean) requestContentEntry.invoke()).booleanValue() ? FocusTarget.CONTENT_ENTRY : FocusTarget.NONE;
    }

    public final FocusTarget resolveContentOrCapsule(a_2 requestContentEntry, a_2 requestModeCapsule) {
        o_2.e(requestContentEntry, "requestContentEntry");
        o_2.e(requestModeCapsule, "requestModeCapsule");
        if (((Boolean) requestContentEntry.invoke()).booleanValue()) {
            return FocusTarget.CONTENT_ENTRY;
        }
        return ((Boolean) requestModeCapsule.invoke()).booleanValue() ? FocusTarget.MODE_CAPSULE : FocusTarget.NONE;
    }
}
