/*
 * Builds an animated panel's content by reading eight state values, wrapping the writable ones in
 * callbacks and passing everything to LayoutBridge.forwardLayout. Tree parents expand and collapse
 * through expandParent. On first expansion, expandParent loads the parent's children from the
 * repository on cacheIndex and caches them in childrenState. loadedKeysState marks fetches still
 * in flight.
 */
package app.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.repo.ContentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerPanelContent(
    private val nameState: MutableState<String>,
    private val labelState: MutableState<String>,
    private val flagState: MutableState<Boolean>,
    private val listState: MutableState<List<Any?>>,
    private val itemsState: MutableState<List<Any?>>,
    private val expandedState: MutableState<Set<String>>,
    private val childrenState: MutableState<Map<String, List<Any?>>>,
    private val loadedKeysState: MutableState<Set<String>>,
    private val cacheIndex: CoroutineScope,
    private val repository: ContentRepository,
    private val launchRequest: TvPlaybackLaunchRequest,
    private val filterState: MutableState<String>,
    private val selectedIndex: MutableIntState,
    private val visibilityState: MutableState<VisibilityMode>,
) : @Composable ((AnimatedVisibilityScope) -> Unit) {

    @Composable
    override fun invoke(animatedScope: AnimatedVisibilityScope) {
        // These snapshots feed the layout, but the callbacks below read the states again when they
        // run, because by then these values may be stale.
        val name = LayoutBridge.readString(nameState)
        val label = LayoutBridge.readLabel(labelState)
        val flag = LayoutBridge.isFlagSet(flagState)
        val list = LayoutBridge.readList(listState)
        val items = LayoutBridge.readItems(itemsState)
        val expanded = LayoutBridge.readSet(expandedState)
        val children = LayoutBridge.readMap(childrenState)
        val loaded = LayoutBridge.readKeys(loadedKeysState)

        // Collapses an expanded parent; otherwise expands it and fetches its children once.
        val expandParent: (String) -> Unit = { parentId ->
            if (LayoutBridge.readSet(expandedState).contains(parentId)) {
                // A new set is written instead of mutating the old one, so the state receives a
                // different value.
                LayoutBridge.writeSet(expandedState, LayoutBridge.readSet(expandedState) - parentId)
            } else {
                LayoutBridge.writeSet(expandedState, LayoutBridge.readSet(expandedState) + parentId)
                // A fetch starts only if no children are cached and none is in flight. For
                // example, expanding "a", collapsing it and expanding it again before the first
                // load returns finds "a" in loadedKeysState, so no second request starts.
                if (!LayoutBridge.readMap(childrenState).containsKey(parentId) && !LayoutBridge.readKeys(loadedKeysState).contains(parentId)) {
                    LayoutBridge.writeKeys(loadedKeysState, LayoutBridge.readKeys(loadedKeysState) + parentId)
                    cacheIndex.launch {
                        try {
                            // filterState is read when the coroutine runs, not when the parent was
                            // expanded.
                            val loadedItems = repository.fetchListing(
                                launchRequest.mode,
                                launchRequest.dramaId,
                                LayoutBridge.readFilter(filterState),
                                parentId
                            )
                            // Children are stored before the in-flight marker is removed, so neither
                            // guard is ever lifted while the other is still missing, and no repeat
                            // fetch can start in between.
                            LayoutBridge.writeMap(childrenState, LayoutBridge.readMap(childrenState) + (parentId to loadedItems))
                        } catch (e: Exception) {
                            // A failed load stores no children, so expanding the parent again
                            // fetches them anew.
                        } finally {
                            LayoutBridge.writeKeys(loadedKeysState, LayoutBridge.readKeys(loadedKeysState) - parentId)
                        }
                    }
                }
            }
        }
        val setName: (String) -> Unit = { LayoutBridge.setString(nameState, it) }
        val setLabel: (String) -> Unit = { LayoutBridge.setLabel(labelState, it) }
        // Clears the selection before switching to CONTROLS, the same order
        // ResetControlsVisibility uses.
        val showControls: () -> Unit = {
            LayoutBridge.clearSelection(selectedIndex)
            LayoutBridge.setPlayerOptions(visibilityState, VisibilityMode.CONTROLS)
        }
        LayoutBridge.forwardLayout(name, label, flag, list, items, expanded, children, loaded, expandParent, setName, setLabel, showControls)
    }
}
