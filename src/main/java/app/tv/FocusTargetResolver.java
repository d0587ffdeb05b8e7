/*
 * Turns focus-request callbacks into a FocusTarget. Each callback is invoked, and its Boolean
 * result says whether that target took focus. resolveContentOrCapsule tries the content entry
 * first and invokes the capsule request only when the first returns false. When every request
 * returns false, the answer is NONE.
 */
package app.tv;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class FocusTargetResolver {
    public static final FocusTargetResolver INSTANCE = new FocusTargetResolver();

    public final FocusTarget resolveSidebar(Function0 requestSidebar) {
        Intrinsics.checkNotNullParameter(requestSidebar, "requestSidebar");
        return ((Boolean) requestSidebar.invoke()).booleanValue() ? FocusTarget.SIDEBAR : FocusTarget.NONE;
    }

    public final FocusTarget resolveContentEntry(Function0 requestContentEntry) {
        Intrinsics.checkNotNullParameter(requestContentEntry, "requestContentEntry");
        return ((Boolean) requestContentEntry.invoke()).booleanValue() ? FocusTarget.CONTENT_ENTRY : FocusTarget.NONE;
    }

    public final FocusTarget resolveContentOrCapsule(Function0 requestContentEntry, Function0 requestModeCapsule) {
        Intrinsics.checkNotNullParameter(requestContentEntry, "requestContentEntry");
        Intrinsics.checkNotNullParameter(requestModeCapsule, "requestModeCapsule");
        if (((Boolean) requestContentEntry.invoke()).booleanValue()) {
            return FocusTarget.CONTENT_ENTRY;
        }
        return ((Boolean) requestModeCapsule.invoke()).booleanValue() ? FocusTarget.MODE_CAPSULE : FocusTarget.NONE;
    }
}
