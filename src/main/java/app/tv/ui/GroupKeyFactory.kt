/*
 * Builds list keys from the group's own index plus its position, e.g. grp.index 3 at position 0
 * gives grp_3_0.
 */
package app.tv.ui

import app.tv.EpisodeGroup

object GroupKeyFactory {
    fun formatGroupKey(
        index: Int,
        grp: EpisodeGroup,
    ): Any = "grp_${grp.index}_$index"
}
