/*
 * Immutable snapshot of the force-update screen: the latest evaluation (null before one arrives),
 * the current stage, whether the flow started automatically, and how many download attempts were
 * made. New states come from copyWith or copy$default, which always build a new object. Value
 * equality lets observers skip states that did not change.
 */
package app.tv;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * UI state of the TV force-update flow.
 */
public final class ForceUpdateUiState {
    public final UpdateEvaluation evaluation;

    /**
     * Never null; both constructors and copyWith check it.
     */
    public final UpdateStage stage;

    public final boolean autoTriggered;

    /**
     * Incremented by the reducer each time a download attempt starts; nothing here resets it.
     */
    public final int attemptCount;

    public ForceUpdateUiState(UpdateEvaluation evaluation, UpdateStage stage, boolean autoTriggered, int attemptCount) {
        this.evaluation = evaluation;
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.stage = stage;
        this.autoTriggered = autoTriggered;
        this.attemptCount = attemptCount;
    }

    // Each set bit of mask takes the default value (null, Idle, false, 0) for that parameter.
    public ForceUpdateUiState(UpdateEvaluation evaluation, UpdateStage stage, boolean autoTriggered, int attemptCount, int mask, DefaultConstructorMarker marker) {
        // Example: mask 3 gives a state with a null evaluation and an Idle stage while keeping the
        // given autoTriggered and attemptCount.
        this((mask & 1) != 0 ? null : evaluation, (mask & 2) != 0 ? UpdateStage.Idle.INSTANCE : stage, (mask & 4) != 0 ? false : autoTriggered, (mask & 8) != 0 ? 0 : attemptCount);
    }

    // Each set bit of mask keeps the current value of that property instead of the given one.
    public static ForceUpdateUiState copy$default(ForceUpdateUiState state, UpdateEvaluation evaluation, UpdateStage stage, boolean autoTriggered, int attemptCount, int mask, Object marker) {
        // Example: mask 13 keeps evaluation, autoTriggered and attemptCount from state and takes
        // only the given stage; the marker argument is ignored.
        return state.copyWith((mask & 1) != 0 ? state.evaluation : evaluation, (mask & 2) != 0 ? state.stage : stage, (mask & 4) != 0 ? state.autoTriggered : autoTriggered, (mask & 8) != 0 ? state.attemptCount : attemptCount);
    }

    public final UpdateEvaluation getEvaluation() {
        return evaluation;
    }
    public final UpdateStage getStage() {
        return stage;
    }
    public final int getAttemptCount() {
        return attemptCount;
    }
    public final ForceUpdateUiState copyWith(UpdateEvaluation evaluation, UpdateStage stage, boolean autoTriggered, int attemptCount) {
        Intrinsics.checkNotNullParameter(stage, "stage");
        return new ForceUpdateUiState(evaluation, stage, autoTriggered, attemptCount);
    }
    /**
     * True only when an evaluation exists and it is mandatory; a null or optional evaluation gives
     * false.
     */
    public final boolean isEvaluationAvailable() {
        UpdateEvaluation evaluation = this.evaluation;
        if (evaluation == null || !evaluation.isMandatory()) return false;
        return true;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ForceUpdateUiState)) return false;
        ForceUpdateUiState v = (ForceUpdateUiState)obj;
        // The evaluation may be null, so it is compared with a null-tolerant check; in hashCode a
        // null evaluation contributes 0.
        if (!Intrinsics.areEqual(this.evaluation, v.evaluation)) return false;
        if (!Intrinsics.areEqual(this.stage, v.stage)) return false;
        if (this.autoTriggered != v.autoTriggered) return false;
        return this.attemptCount == v.attemptCount;
    }
    @Override public int hashCode() {
        return ((((this.evaluation == null ? 0 : this.evaluation.hashCode())*31+this.stage.hashCode())*31+Boolean.hashCode(this.autoTriggered))*31+this.attemptCount);
    }
    @Override public String toString() {
        return "TvForceUpdateUiState(evaluation=" + evaluation + ", stage=" + stage + ", autoTriggered=" + autoTriggered + ", attemptCount=" + attemptCount + ")";
    }
}
