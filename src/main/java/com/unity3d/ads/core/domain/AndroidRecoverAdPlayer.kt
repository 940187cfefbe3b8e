/*
 * Rebuilds the ad player of an ad object whose old player's scope is no longer active. It does so
 * only when graceful recovery is enabled, the render process is gone and the player is not
 * embeddable. invoke holds a mutex for the whole attempt. It swaps a fresh scope, web view
 * container, bridge and player into the ad object, loads the saved URL and waits for the first
 * load event under a timeout. On success it forwards allowed-PII updates and reports a success
 * timing; when the rebuild fails it destroys what was built, puts the old player and scope back
 * and reports a failure timing with a reason.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.EmbeddableAdPlayer
import com.unity3d.ads.adplayer.WebViewContainer
import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.CoroutineOpportunity
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.extensions.elapsedMillis

import java.util.concurrent.CancellationException

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * createAdPlayerScope is called once per recovery attempt, giving each rebuilt player its own
 * scope.
 */
class AndroidRecoverAdPlayer(
    val getWebViewContainerUseCase: GetWebViewContainerUseCase,
    val getWebViewBridge: GetWebViewBridgeUseCase,
    val getAdPlayer: GetAdPlayer,
    val getHandleInvocationsFromAdViewer: HandleInvocationsFromAdViewer,
    private val deviceInfoRepository: DeviceInfoRepository,
    private val sessionRepository: SessionRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val createAdPlayerScope: () -> CoroutineScope,
) : RecoverAdPlayer {

    /**
     * Serializes every recovery attempt through this instance, so a waiting caller sees the ad
     * object as the previous attempt left it.
     */
    private val mutex = Mutex()

    override suspend fun invoke(adObject: AdObject): RecoverAdPlayer.Result {
        return mutex.withLock {
            val adPlayer = adObject.adPlayer
            // Results are checked in this order: no player is NotRecoverable, and a player whose
            // scope is still active is NotNeeded.
            if (adPlayer == null) {
                return RecoverAdPlayer.Result.NotRecoverable
            } else if (adPlayer.scope.isActive) {
                // No need to recover here
                return RecoverAdPlayer.Result.NotNeeded
            }

            val gracefulRecoveryEnabled =
                sessionRepository.nativeConfiguration.featureFlags.enableGracefulRecovery
            val renderProcessGone = adPlayer.isRenderProcessGone()
            // All three conditions must hold to go on; any one failing returns NotRecoverable
            // without a diagnostic event.
            if (
                !gracefulRecoveryEnabled
                || !renderProcessGone
                || adPlayer is EmbeddableAdPlayer
            ) {
                return RecoverAdPlayer.Result.NotRecoverable
            }

            // Timing starts only after the eligibility checks, so only real attempts, including
            // the no_load_data failure, are timed.
            val startTime = TimeSource.Monotonic.markNow()

            // Missing load data fails before anything on the ad object is replaced, so neither
            // cleanup nor restore is needed here.
            val currentLoadData =
                adObject.adViewerLoadData ?: return failed(
                    adObject,
                    startTime,
                    "no_load_data"
                )

            // Set before the attempt and never reset by restore, so it stays true even when
            // recovery fails.
            adObject.recovered = true

            // Kept so restore can put the old scope back if the rebuild does not succeed.
            val deadAdPlayerScope = adObject.adScope

            val newAdPlayerScope = createAdPlayerScope()

            // These hold partial progress, so the catch blocks destroy exactly the objects created
            // before a failure.
            var newWebViewContainer: WebViewContainer? = null
            var newAdPlayer: AdPlayer? = null
            var success = false

            try {
                // The timeout, in milliseconds from configuration, covers building every object as
                // well as waiting for the first load event.
                val loadResult =
                    withTimeout(
                        timeMillis = sessionRepository.nativeConfiguration.adOperations.urlLoadTimeoutV3,
                    ) {
                        // The ad object's scope is switched to the new scope plus a
                        // CoroutineOpportunity element carrying this opportunity id.
                        adObject.adScope =
                            newAdPlayerScope + CoroutineOpportunity(adObject.opportunityId)

                        val webViewContainer = getWebViewContainerUseCase(
                            scope = newAdPlayerScope,
                            adObject = adObject,
                        )
                        newWebViewContainer = webViewContainer

                        val webViewBridge = getWebViewBridge(
                            webViewContainer,
                            newAdPlayerScope
                        )

                        val loadedAdPlayer = getAdPlayer(
                            webViewBridge = webViewBridge,
                            webViewContainer = webViewContainer,
                            adObject = adObject,
                            adType = adObject.adType,
                        )
                        newAdPlayer = loadedAdPlayer

                        // The new player is attached before the invocation handler is built,
                        // because that handler is given the same ad object.
                        adObject.adPlayer = loadedAdPlayer

                        val adViewerExposedFunctions =
                            getHandleInvocationsFromAdViewer(
                                initializationData = currentLoadData.adData,
                                impressionConfiguration = currentLoadData.impressionConfiguration,
                                token = currentLoadData.adDataRefreshToken,
                                adObject = adObject,
                            )

                        // Exposed functions are registered before loadUrl, so they are already set
                        // when the page load is started.
                        webViewBridge.setExposedFunctions(
                            exposedFunctions = adViewerExposedFunctions
                        )

                        webViewContainer.loadUrl(url = currentLoadData.webViewUrl)

                        // Only the first load event decides the outcome: an Error fails the
                        // attempt, and any other event counts as loaded.
                        loadedAdPlayer.onLoadEvent.first()
                    }

                if (loadResult is LoadEvent.Error) {
                    return cleanUpAndFail(
                        adObject = adObject,
                        startTime = startTime,
                        newAdPlayer = newAdPlayer,
                        newWebViewContainer = newWebViewContainer,
                        newAdPlayerScope = newAdPlayerScope,
                        reason = "ad_viewer_error",
                        reasonDebug = loadResult.message,
                    )
                } else {
                    // newAdPlayer is always set here, because getAdPlayer had to return before its
                    // load event could be awaited.
                    val recoveredAdPlayer = requireNotNull(newAdPlayer)

                    // Collection runs in the recovered player's own scope, so it lives only as
                    // long as that scope does.
                    deviceInfoRepository
                        .allowedPii
                        .onEach {
                            recoveredAdPlayer.onAllowedPiiChange(
                                allowedPii = it.toByteArray(),
                            )
                        }
                        .launchIn(recoveredAdPlayer.scope)

                    sendDiagnosticEvent(
                        "native_ad_player_recovery_success_time",
                        startTime.elapsedMillis(),
                        adObject = adObject,
                    )

                    // Set just before returning, so the finally block skips restore only on
                    // success.
                    success = true
                    return RecoverAdPlayer.Result.Recovered
                }
            } catch (e: TimeoutCancellationException) {
                return cleanUpAndFail(
                    adObject = adObject,
                    startTime = startTime,
                    newAdPlayer = newAdPlayer,
                    newWebViewContainer = newWebViewContainer,
                    newAdPlayerScope = newAdPlayerScope,
                    reason = "timeout",
                )
            } catch (e: CancellationException) {
                // Release whatever was created before propagating the cancellation
                withContext(NonCancellable) {
                    destroy(
                        newAdPlayer,
                        newWebViewContainer,
                        newAdPlayerScope,
                    )
                }
                // Cancellation is rethrown without a diagnostic event, but the finally block still
                // restores the old player and scope.
                throw e
            } catch (e: Throwable) {
                return cleanUpAndFail(
                    adObject = adObject,
                    startTime = startTime,
                    newAdPlayer = newAdPlayer,
                    newWebViewContainer = newWebViewContainer,
                    newAdPlayerScope = newAdPlayerScope,
                    reason = "exception",
                    reasonDebug = e.message,
                )
            } finally {
                // finally also runs after each catch returns or rethrows, so timeout, ad viewer
                // error, exception and cancellation all restore the old state.
                if (!success) {
                    restore(
                        adObject = adObject,
                        deadAdPlayer = adPlayer,
                        deadAdPlayerScope = deadAdPlayerScope,
                    )
                }
            }
        }
    }

    private suspend fun cleanUpAndFail(
        adObject: AdObject,
        startTime: TimeMark,
        newAdPlayer: AdPlayer?,
        newWebViewContainer: WebViewContainer?,
        newAdPlayerScope: CoroutineScope,
        reason: String,
        reasonDebug: String? = null,
    ): RecoverAdPlayer.Result {
        // NonCancellable lets teardown finish even when the calling coroutine has already been
        // cancelled.
        withContext(NonCancellable) {
            destroy(
                newAdPlayer,
                newWebViewContainer,
                newAdPlayerScope,
            )
        }

        return failed(
            adObject = adObject,
            startTime = startTime,
            reason = reason,
            reasonDebug = reasonDebug,
        )
    }

    private suspend fun destroy(
        newAdPlayer: AdPlayer?,
        newWebViewContainer: WebViewContainer?,
        newAdPlayerScope: CoroutineScope,
    ) {
        // Only the most complete object is destroyed: the player if one exists, else the
        // container; the scope is cancelled directly only when neither was created.
        when {
            newAdPlayer != null -> newAdPlayer.destroy()
            newWebViewContainer != null -> newWebViewContainer.destroy()
            else -> newAdPlayerScope.cancel()
        }
    }

    private fun failed(
        adObject: AdObject,
        startTime: TimeMark,
        reason: String,
        reasonDebug: String? = null,
    ): RecoverAdPlayer.Result {
        // The reason tag is always sent; reason_debug is added only when a message exists, for
        // example the load error text or the exception message.
        sendDiagnosticEvent(
            "native_ad_player_recovery_failure_time",
            startTime.elapsedMillis(),
            buildMap {
                put("reason", reason)
                if (reasonDebug != null) {
                    put("reason_debug", reasonDebug)
                }
            },
            adObject = adObject,
        )

        return RecoverAdPlayer.Result.Failed(reason = reason)
    }

    private fun restore(
        adObject: AdObject,
        deadAdPlayer: AdPlayer?,
        deadAdPlayerScope: CoroutineScope,
    ) {
        // Puts back the player and scope captured before the attempt; the new objects have already
        // been destroyed by the failure path.
        adObject.adPlayer = deadAdPlayer
        adObject.adScope = deadAdPlayerScope
    }
}
