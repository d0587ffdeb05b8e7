/*
 * Renders the body of one cinema tab for a given tab and content type, choosing among the home,
 * schedule-or-rankings, catalog, search, library and settings views. The class holds the screen's
 * shared MutableState objects, a coroutine scope, the repositories and the APK updater, and each
 * branch wraps some of them in small callback objects that it hands to the view. Selection
 * callbacks write into primaryState, login prompts write into resetState or the auth pair, and
 * every error callback receives the full state set, so no view is given those states directly.
 * Only the pane that matches the current tabState and typeState gets the focus target.
 */
package app.tv.cinema

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import app.repo.ContentRepository
import app.repo.MemberAccount
import app.tv.CinemaTab
import app.tv.ContentType
import app.tv.GateResult
import app.tv.SettingsRepository
import app.tv.TvUpdater
import app.tv.UpdateEvaluation
import app.tv.UserSettings
import app.tv.ForceUpdateUiState
import app.tv.gate.TvGateAction
import kotlinx.coroutines.Job
import app.tv.ui.TvHomeView
import app.tv.ui.searchView
import app.tv.ui.showScheduleOrRankings
import kotlinx.coroutines.CoroutineScope

/**
 * Holds references only and reads no state when constructed, so all reads of the shared states
 * happen inside renderTabContent during composition.
 */
internal class CinemaTabContent(
    private val focusTarget: FocusRequester?,
    private val repo: ContentRepository,
    private val settingsRepo: SettingsRepository,
    private val tabState: MutableState<CinemaTab>,
    private val typeState: MutableState<ContentType>,
    private val primaryState: MutableState<Any?>,
    private val secondaryState: MutableState<TvGateAction?>,
    private val pagingState: MutableState<Any?>,
    private val filterState: MutableState<Boolean>,
    private val cacheIndex: CoroutineScope,
    private val sessionState: MutableState<ForceUpdateUiState>,
    private val keywordState: MutableState<Boolean>,
    private val queryKey: String,
    private val timestamp: Long,
    private val logState: MutableState<String>,
    private val refreshState: MutableState<Any?>,
    private val evaluationState: MutableState<UpdateEvaluation?>,
    private val deviceInfoState: MutableState<String>,
    private val attemptsState: MutableState<Job?>,
    private val tvUpdater: TvUpdater,
    private val pendingState: MutableState<Boolean>,
    private val selectedState: MutableState<Boolean>,
    private val indexState: MutableIntState,
    private val regionState: MutableState<Boolean>,
    private val onSelect: (Any?) -> Unit,
    private val accountState: MutableState<MemberAccount>,
    private val authState: MutableState<String>,
    private val authFlag: MutableState<Boolean>,
    private val settingsFlag: MutableState<Boolean>,
    private val launchState: MutableState<String?>,
    private val resetState: MutableState<Boolean>,
    private val settingsState: MutableState<UserSettings>,
    private val pageIndexState: MutableIntState
) {
    // Must be called from a composable context; the pair names the tab and content type being
    // drawn, which need not match the live selection held in tabState and typeState.
    @Composable
    fun renderTabContent(scope: AnimatedContentScope, pair: Pair<CinemaTab, ContentType>) {
        val tab = pair.component1()
        // The pair is split so that each half can be compared against its own state; for example,
        // (CATALOG, type A) while typeState holds type B gets a null focus target.
        val type = pair.component2()
        // 只有与当前选中的页签和类型一致的内容才接收焦点
        val target = if (tab == getDownloadInfo(tabState) && type == getUpdateStatusState(typeState)) focusTarget else null
        // Each branch builds its callbacks and then calls one view, passing type as contentType;
        // the settings view is the only one not given the type.
        when (tab) {
            CinemaTab.HOME -> {
                // remember has no keys, so this handler keeps the primaryState it captured on
                // first composition for as long as the HOME branch stays composed; leaving and
                // re-entering the branch builds a new one.
                val stateUpdater = remember { AssignStateUpdater(primaryState) }
                // A second primaryState writer, handed to the title-selection hook rather than the
                // item hook.
                val cardAction = remember { CardSelectAction(primaryState) }
                // Not remembered, so a new instance is created on every recomposition of this
                // branch; it takes the same 26 values, in the same order, that ErrorActionHandler
                // forwards to handleErrorAction.
                val errorAction = HandleErrorAction(
                    repo = repo,
                    secondaryState = secondaryState,
                    pagingState = pagingState,
                    filterState = filterState,
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect,
                    accountState = accountState,
                    authState = authState,
                    authFlag = authFlag,
                    settingsFlag = settingsFlag,
                    launchState = launchState
                )
                // Login requests from the home view go to resetState, which is also what every tab
                // except LIBRARY uses for onRequestLogin.
                val triggerAction = remember { SetFlagTrueActionS(resetState) }
                TvHomeView(
                    contentType = type,
                    repo = repo,
                    onSelectItem = stateUpdater,
                    onSelectTitle = cardAction,
                    onError = errorAction,
                    onRequestLogin = triggerAction,
                    focusTarget = target
                )
            }

            CinemaTab.SCHEDULE_OR_RANKINGS -> {
                val intlMarket = getInstallStep(settingsState).intlMarket
                val intlLocale = getInstallStep(settingsState).intlLocale
                // Built without remember, so each recomposition wraps settingsState, settingsRepo
                // and repo anew; the view receives it as onReportError.
                val settingsSaver = ReportErrorAction(settingsState, settingsRepo, repo)
                // Although it is named promptLogin, it is bound to onSelectItem and wraps
                // primaryState, like the selection handlers of the other tabs.
                val promptLogin = remember { CardSelectActionU(primaryState) }
                // The same 26-value error action as the other tabs, rebuilt on each recomposition.
                val startPorting = HandleErrorActionV(
                    repo = repo,
                    secondaryState = secondaryState,
                    pagingState = pagingState,
                    filterState = filterState,
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect,
                    accountState = accountState,
                    authState = authState,
                    authFlag = authFlag,
                    settingsFlag = settingsFlag,
                    launchState = launchState
                )
                val markPendingReset = remember { SetFlagTrueActionW(resetState) }
                // Only this view gets onReportError and the market and locale values taken from
                // the settings.
                showScheduleOrRankings(
                    contentType = type,
                    repo = repo,
                    intlMarket = intlMarket,
                    intlLocale = intlLocale,
                    onReportError = settingsSaver,
                    onSelectItem = promptLogin,
                    onError = startPorting,
                    onRequestLogin = markPendingReset,
                    focusTarget = target
                )
            }

            CinemaTab.CATALOG -> {
                // A remembered primaryState writer, used as onSelectTitle.
                val assignContent = remember { CardSelectActionX(primaryState) }
                // Not remembered: a new CatalogErrorAction is allocated on each recomposition with
                // the same 26 values.
                val safeErrorAction = CatalogErrorAction(
                    repo = repo,
                    secondaryState = secondaryState,
                    pagingState = pagingState,
                    filterState = filterState,
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect,
                    accountState = accountState,
                    authState = authState,
                    authFlag = authFlag,
                    settingsFlag = settingsFlag,
                    launchState = launchState
                )
                // Although it is named preloadAction, it is the catalog's login request and wraps
                // resetState.
                val preloadAction = remember { ShowLoadingAction(resetState) }
                app.tv.ui.CatalogView(
                    contentType = type,
                    repo = repo,
                    onSelectTitle = assignContent,
                    onError = safeErrorAction,
                    onRequestLogin = preloadAction,
                    focusTarget = target
                )
            }

            CinemaTab.SEARCH -> {
                val stateUpdater = remember { StateAssignHandler(primaryState) }
                // The search error action, rebuilt on each recomposition with the full state set.
                val recoveryAction = ErrorActionRetryHandler(
                    repo = repo,
                    secondaryState = secondaryState,
                    pagingState = pagingState,
                    filterState = filterState,
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect,
                    accountState = accountState,
                    authState = authState,
                    authFlag = authFlag,
                    settingsFlag = settingsFlag,
                    launchState = launchState
                )
                val modalAction = remember { ShowLoadingActionAlt(resetState) }
                // searchView is the only view handed settingsRepo itself; the other tabs reach it
                // only through wrapped actions.
                searchView(
                    contentType = type,
                    repo = repo,
                    settingsRepo = settingsRepo,
                    onSelect = stateUpdater,
                    onError = recoveryAction,
                    onRequestLogin = modalAction,
                    focusTarget = target
                )
            }

            CinemaTab.LIBRARY -> {
                val memberAccount = getDeviceInfo2(accountState)
                // The library routes onRequestLogin to a QR prompt over authState and authFlag,
                // and keeps the resetState action for onRequestLibraryLogin; every other tab sends
                // onRequestLogin to resetState.
                val showQrPrompt = remember { ShowQrLoginPrompt(authState, authFlag) }
                val selectAction = remember { StateAssignHandlerAlt(primaryState) }
                val retryDataErrorAction = ErrorActionDismissHandler(
                    repo = repo,
                    secondaryState = secondaryState,
                    pagingState = pagingState,
                    filterState = filterState,
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect,
                    accountState = accountState,
                    authState = authState,
                    authFlag = authFlag,
                    settingsFlag = settingsFlag,
                    launchState = launchState
                )
                // Bound to onRequestLibraryLogin, not onRequestLogin.
                val prepQrLogin = remember { SetFlagTrueAction(resetState) }
                app.tv.ui.TvLibraryView(
                    contentType = type,
                    accountState = memberAccount,
                    repo = repo,
                    onRequestLogin = showQrPrompt,
                    onSelectTitle = selectAction,
                    onError = retryDataErrorAction,
                    onRequestLibraryLogin = prepQrLogin,
                    focusTarget = target
                )
            }

            CinemaTab.SETTINGS -> {
                val memberAccount = getDeviceInfo2(accountState)
                val settingsData = getInstallStep(settingsState)
                // Rebuilt on each recomposition from settingsRepo, repo and settingsState, and
                // passed as onApplySettings.
                val launchSettings = ApplySettingsAction(settingsRepo, repo, settingsState)
                // A remembered handler over authState and authFlag, the same pair that the
                // library's QR prompt uses; it is passed as onNotifyAuthReset.
                val dismissAuthFlow = remember { ResetAndFlagAction(authState, authFlag) }
                // Logout is the only action given pageIndexState, alongside cacheIndex, repo,
                // accountState and launchState.
                val onLogoutAction = LaunchExitAction(cacheIndex, repo, accountState, pageIndexState, launchState)
                // Receives 19 of the error actions' 26 values, leaving out pagingState,
                // filterState, accountState, authState, authFlag, settingsFlag and launchState; it
                // becomes onStartDeviceSelection.
                val startDevicePinging = StartPlaybackAction(
                    cacheIndex = cacheIndex,
                    sessionState = sessionState,
                    keywordState = keywordState,
                    repo = repo,
                    queryKey = queryKey,
                    timestamp = timestamp,
                    logState = logState,
                    refreshState = refreshState,
                    typeState = typeState,
                    secondaryState = secondaryState,
                    evaluationState = evaluationState,
                    deviceInfoState = deviceInfoState,
                    attemptsState = attemptsState,
                    tvUpdater = tvUpdater,
                    pendingState = pendingState,
                    selectedState = selectedState,
                    indexState = indexState,
                    regionState = regionState,
                    onSelect = onSelect
                )
                // installLog comes from logState, the same state that the error and
                // device-selection actions receive.
                val installLog = getInstallLog(logState)
                val setPendingLogin = remember { SetFlagTrueActionP(resetState) }
                val currentUpdate = getUpdateResult(evaluationState)
                // activateMember exists only when an update result is present; with no result, the
                // view's startUpdateProcess is null. The action captures that result as update,
                // together with the launch, device and selection states, but not repo or the
                // settings.
                val activateMember = currentUpdate?.let {
                    StartSessionAction(
                        update = it,
                        sessionState = sessionState,
                        deviceInfoState = deviceInfoState,
                        keywordState = keywordState,
                        cacheIndex = cacheIndex,
                        attemptsState = attemptsState,
                        tvUpdater = tvUpdater,
                        pendingState = pendingState,
                        selectedState = selectedState,
                        indexState = indexState,
                        regionState = regionState,
                        onSelect = onSelect
                    )
                }
                // Calls getUpdateResult on evaluationState again rather than testing
                // activateMember, so the flag follows the same lookup that decided whether
                // activateMember was built.
                val isUpdateEvaluated = getUpdateResult(evaluationState) != null
                app.tv.ui.TvSettingsView(
                    accountState = memberAccount,
                    settings = settingsData,
                    repo = repo,
                    onApplySettings = launchSettings,
                    onNotifyAuthReset = dismissAuthFlow,
                    onLogout = onLogoutAction,
                    onStartDeviceSelection = startDevicePinging,
                    installLog = installLog,
                    onRequestLogin = setPendingLogin,
                    startUpdateProcess = activateMember,
                    isUpdateEvaluated = isUpdateEvaluated,
                    focusTarget = target
                )
            }
        }
    }
}
