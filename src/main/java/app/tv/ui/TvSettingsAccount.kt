package app.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.repo.OnlineDeviceSession
import app.session.ClientRuntimeConfig

/**
 * The account row and the online devices of the settings (SettingsContentLambda): the devices are
 * loaded for a signed-in account; [title] names this TV, else the runtime config's device name.
 */
@Composable
fun AccountOnlineRows(
    account: MemberAccount?,
    repository: ContentRepository,
    onLoginClick: () -> Unit,
    onLogoutClick: () -> Unit,
    onSwitchClick: () -> Unit,
    focusRequester: FocusRequester,
    title: String,
    status: MutableState<String>,
) {
    val shown = account ?: repository.loadProfile()
    val devices = remember(shown.isLoggedIn, shown.userId) { mutableStateOf<List<OnlineDeviceSession>>(emptyList()) }
    LaunchedEffect(shown.isLoggedIn, shown.userId) {
        if (shown.isLoggedIn) {
            try {
                devices.value = repository.fetchDevices()
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                status.value = e.message.orEmpty()
            }
        }
    }
    val deviceName = title.ifEmpty { (ClientRuntimeConfig.getCachedConfig() ?: ClientRuntimeConfig.getFallbackConfig())?.deviceName.orEmpty() }
    remember(shown, repository, focusRequester, onLogoutClick, onSwitchClick, onLoginClick, deviceName) {
        SettingsContentLambda(shown, repository, focusRequester, onLogoutClick, onSwitchClick, onLoginClick, deviceName, devices)
    }()
}

fun getItems(state: MutableState<List<OnlineDeviceSession>>): List<OnlineDeviceSession> = state.value

/** A device's platform as shown in its row: trimmed. */
fun normalizeText(platform: String): String = platform.trim()
