/*
 * Tracks recovery attempts for the episode currently playing. It escalates from a rebuild to a
 * software fallback, then returns no action until the episode or index changes or reset is called.
 */
package app.playback.decoder;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Per-episode recovery state: phase 0 is idle, 1 after the first recovery for an episode,
 * 2 after the software fallback.
 */
public final class EpisodeRecoveryState {
  public String episode = "";
  public int episodeIndex = -1;
  public int phase;

  // Clears all per-episode recovery tracking: blank episode, index -1, phase 0.
  public final void reset() {
    this.episode = "";
    this.episodeIndex = -1;
    this.phase = 0;
  }

  // Returns null for a blank episode. A new (episode, index) pair gets RECLAIM_AND_REBUILD and
  // phase 1; a repeat in phase 1 gets SYNCHRONOUS_SOFTWARE_FALLBACK and phase 2; later repeats get null.
  public final RecoveryAction decideRecovery(String episode, int episodeIndex) {
    Intrinsics.checkNotNullParameter(episode, "episode");
    if (StringsKt.isBlank(episode)) {
      return null;
    }
    // After reset the stored episode is blank, which is never accepted, so the first real call is
    // always a new key. A repeat while phase is 0 cannot occur, and phase 2 returns null
    // indefinitely.
    boolean isNewKey = !Intrinsics.areEqual(this.episode, episode) || this.episodeIndex != episodeIndex;
    if (!isNewKey) {
      if (this.phase == 1) {
        this.phase = 2;
        return RecoveryAction.SYNCHRONOUS_SOFTWARE_FALLBACK;
      }
      return null;
    }
    this.episode = episode;
    this.episodeIndex = episodeIndex;
    this.phase = 1;
    return RecoveryAction.RECLAIM_AND_REBUILD;
  }
}
