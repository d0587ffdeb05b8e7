/*
 * Immutable result that CooldownTracker returns after recording a failure or applying a server
 * directive. It reports the attempt count, the policy limits in force at that moment, the whole
 * seconds of cooldown still to wait, whether a cooldown is running, and the server's rejection
 * flag and message. Equality and hashing cover every field.
 */
package app.playback;

import java.util.Objects;

public final class PlaybackRetryFailureOutcome {
    /**
     * Attempts counted for the key after the update, either incremented locally or taken from the
     * server.
     */
    public final int attemptsUsed;
    /**
     * maxRetries and cooldownSeconds are copied from the tracker's policy after any directive
     * limits were applied.
     */
    public final int maxRetries;
    public final int cooldownSeconds;
    /**
     * Rounded up to whole seconds, so 1 ms left still reports 1; 0 means no cooldown.
     */
    public final int remainingCooldownSeconds;
    /**
     * The tracker sets this whenever any cooldown remains after the update, including one that was
     * already running.
     */
    public final boolean enteredCooldown;
    public final boolean serverCooldownRejected;
    /**
     * The tracker passes an empty string when the directive is absent or has no message, except in
     * the branch of applyServerDirective that updates an entry.
     */
    public final String serverMessage;

    public PlaybackRetryFailureOutcome(int attemptsUsed, int maxRetries, int cooldownSeconds, int remainingCooldownSeconds, boolean enteredCooldown, boolean serverCooldownRejected, String serverMessage) {
        this.attemptsUsed = attemptsUsed;
        this.maxRetries = maxRetries;
        this.cooldownSeconds = cooldownSeconds;
        this.remainingCooldownSeconds = remainingCooldownSeconds;
        this.enteredCooldown = enteredCooldown;
        this.serverCooldownRejected = serverCooldownRejected;
        this.serverMessage = serverMessage;
    }

    public final boolean getEnteredCooldown() {
        return this.enteredCooldown;
    }

    public final int getRemainingCooldownSeconds() {
        return this.remainingCooldownSeconds;
    }

    public final boolean getServerCooldownRejected() {
        return this.serverCooldownRejected;
    }

    public final String getServerMessage() {
        return this.serverMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlaybackRetryFailureOutcome)) {
            return false;
        }
        PlaybackRetryFailureOutcome other = (PlaybackRetryFailureOutcome) o;
        if (attemptsUsed != other.attemptsUsed) {
            return false;
        }
        if (maxRetries != other.maxRetries) {
            return false;
        }
        if (cooldownSeconds != other.cooldownSeconds) {
            return false;
        }
        if (remainingCooldownSeconds != other.remainingCooldownSeconds) {
            return false;
        }
        if (enteredCooldown != other.enteredCooldown) {
            return false;
        }
        if (serverCooldownRejected != other.serverCooldownRejected) {
            return false;
        }
        // Objects.equals treats two null messages as equal.
        return Objects.equals(serverMessage, other.serverMessage);
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with the 31 multiplier; the message's hash is
        // added last.
        return (((((attemptsUsed * 31 + maxRetries) * 31 + cooldownSeconds) * 31 + remainingCooldownSeconds) * 31
                + Boolean.hashCode(enteredCooldown)) * 31 + Boolean.hashCode(serverCooldownRejected)) * 31
                + Objects.hashCode(serverMessage);
    }

    @Override
    public String toString() {
        return "PlaybackRetryFailureOutcome(attemptsUsed=" + attemptsUsed + ", maxRetries=" + maxRetries
                + ", cooldownSeconds=" + cooldownSeconds + ", remainingCooldownSeconds=" + remainingCooldownSeconds
                + ", enteredCooldown=" + enteredCooldown + ", serverCooldownRejected=" + serverCooldownRejected
                + ", serverMessage=" + serverMessage + ")";
    }
}
