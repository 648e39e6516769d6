/*
 * Drains queued notification ingress items in a background WorkManager job. It starts OneSignal,
 * reads every pending item from NotificationIngressStore and routes each by kind: FCM payloads go
 * to BundleHandler, and DISMISS items go to IntentHandler as a rebuilt Intent. An item is deleted
 * once it is handled, unknown, expired or out of attempts. Otherwise its attempt count is saved
 * and the whole job asks WorkManager to retry. Initialization must succeed before any item is
 * touched, because both handlers come from OneSignalInit.services.
 */
package com.onesignal.notifications.internal.ingress

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import bundles.BundleHandler
import com.onesignal.OneSignalInit
import com.onesignal.debug.internal.logging.Logging
import intents.IntentHandler
import java.util.concurrent.CancellationException

internal class NotificationIngressDrainWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(context, workerParameters) {
    override suspend fun doWork(): Result {
        val store = NotificationIngressStore.get(applicationContext)
        var shouldRetry = false
        // A CancellationException is rethrown so coroutine cancellation is not turned into a
        // failed init. Any other exception counts as not started.
        val startedSdk =
            try {
                OneSignalInit.initWithContext(applicationContext)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logging.w("Notification ingress drain failed to initialize OneSignal", e)
                false
            }

        if (!startedSdk) {
            // runAttemptCount is WorkManager's zero-based counter, separate from each item's
            // stored attempts. With MAX_ATTEMPTS 3, a run with count 2 gives 2 + 1 >= 3 and fails,
            // while earlier runs retry.
            return if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                Result.failure()
            } else {
                Result.retry()
            }
        }

        // Retry the whole drain if any item asked to be retried.
        val ingress = store.pending()
        // A failing item does not stop the loop, so later items are still processed in the same
        // run and handled ones are deleted from the store.
        for (item in ingress) {
            val shouldRetryForItem = processIngress(store, item)
            if (shouldRetryForItem) {
                shouldRetry = true
            }
        }
        return if (shouldRetry) Result.retry() else Result.success()
    }

    /**
     * Returns true when the item failed and should be retried.
     */
    private suspend fun processIngress(
        store: NotificationIngressStore,
        ingress: NotificationIngress,
    ): Boolean {
        // Items with no kind are deleted without processing and never cause a retry. The same
        // applies to items older than MAX_AGE_MS.
        if (ingress.kind == null) {
            Logging.w("Dropping notification ingress ${ingress.id} with unknown kind")
            store.delete(ingress.id)
            return false
        }

        if (isIngressExpired(ingress)) {
            Logging.w("Dropping expired notification ingress ${ingress.id}")
            store.delete(ingress.id)
            return false
        }

        try {
            // Kinds other than FCM and DISMISS fall into the empty branch and are still deleted as
            // handled.
            when (ingress.kind) {
                IngressKind.FCM -> processFcmIngress(ingress)
                IngressKind.DISMISS -> deliverIngressIntent(ingress)
                else -> {}
            }
            store.delete(ingress.id)
            return false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return handleIngressFailure(store, ingress, e)
        }
    }

    /**
     * Age is measured from createdAt in wall-clock milliseconds. Because the check uses >=, an
     * item created exactly 86,400,000 ms ago already counts as expired.
     */
    private fun isIngressExpired(ingress: NotificationIngress): Boolean =
        System.currentTimeMillis() - ingress.createdAt >= MAX_AGE_MS

    private suspend fun deliverIngressIntent(ingress: NotificationIngress) {
        val intent =
            Intent(ingress.action)
                .putExtras(IngressPayloadCodec.toBundle(ingress.payload))
        val intentHandler = OneSignalInit.services.getService(IntentHandler::class.java)
        intentHandler.create(applicationContext, intent)
    }

    private fun processFcmIngress(ingress: NotificationIngress) {
        val bundle = IngressPayloadCodec.toBundle(ingress.payload)
        val bundleHandler = OneSignalInit.services.getService(BundleHandler::class.java)
        bundleHandler.handle(applicationContext, bundle)
    }

    // Returns true when the item failed and should be retried.
    private fun handleIngressFailure(
        store: NotificationIngressStore,
        ingress: NotificationIngress,
        throwable: Exception,
    ): Boolean {
        // Attempts are counted per item. A stored value of 1 becomes 2, is saved and the job
        // retries. A stored value of 2 becomes 3, and the item is deleted.
        val attempts = ingress.attempts + 1
        if (attempts >= MAX_ATTEMPTS) {
            Logging.e("Dropping notification ingress ${ingress.id} after $attempts attempts", throwable)
            store.delete(ingress.id)
            return false
        }

        Logging.w("Notification ingress ${ingress.id} failed attempt $attempts", throwable)
        store.updateAttempts(ingress.id, attempts)
        // Return true to retry later
        return true
    }

    /**
     * MAX_ATTEMPTS bounds both the job reruns when init fails and the per-item handler failures.
     */
    companion object {
        private const val MAX_ATTEMPTS = 3

        // One day in milliseconds.
        private const val MAX_AGE_MS = 86_400_000L
    }
}
