/*
 * Lets several callers compete for two focus requesters, a direct one and an indirect one. Each is
 * bound to the first owner that asks and stays bound until releaseOwner frees it. Owners are
 * compared by identity, not equals.
 */
package app.tv.ui;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.focus.FocusRequester;
import androidx.compose.ui.focus.FocusRequesterModifierKt;

public final class FocusOwnerTracker {
    public Object directOwner;
    public final FocusRequester directFocusState;
    public Object indirectOwner;
    public final FocusRequester indirectFocusState;

    public FocusOwnerTracker() {
        FocusRequester directRequester = new FocusRequester();
        this.directFocusState = directRequester;
        FocusRequester indirectRequester = new FocusRequester();
        this.indirectFocusState = indirectRequester;
    }

    public final FocusRequester getIndirectFocusState() {
        return this.indirectFocusState;
    }

    public final Object getIndirectOwner() {
        return this.indirectOwner;
    }

    public final FocusRequester getDirectFocusState() {
        return this.directFocusState;
    }

    public final Object getDirectOwner() {
        return this.directOwner;
    }

    public final Modifier focusModifierFor(Object owner, boolean direct) {
        
        // A direct claim succeeds when the direct slot is free or already held by this owner.
        // Otherwise the request, direct or not, falls through to the indirect slot.
        if (direct && (this.directOwner == null || this.directOwner == owner)) {
            this.directOwner = owner;
            return FocusRequesterModifierKt.focusRequester(Modifier.Companion, this.directFocusState);
        }
        Object obj = this.indirectOwner;
        
        // Only the first owner to claim a requester gets it attached
        boolean acceptIndirect = (obj == null || obj == owner);
        if (acceptIndirect) {
            this.indirectOwner = owner;
            return FocusRequesterModifierKt.focusRequester(Modifier.Companion, this.indirectFocusState);
        }
        // Both slots are held by other owners, so the caller gets a plain modifier with no
        // requester attached.
        return Modifier.Companion;
    }

    /**
     * Frees every slot this owner holds and leaves slots held by others untouched.
     */
    public final void releaseOwner(Object owner) {
        if (this.directOwner == owner) {
            this.directOwner = null;
        }
        if (this.indirectOwner == owner) {
            this.indirectOwner = null;
        }
    }
}
