package xyz.syrarix.mining

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Periodic background worker that keeps a BLS secret key and signs
 * the header passed in its input data.
 */
class LightMinerWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // The secret is the one sealed in the Android Keystore, as MainActivity's wallet keeps it.
        var skBytes = HardwareKeystoreManager.loadSealedBlsKey(applicationContext)?.first
        
        if (skBytes == null) {
            // Generate initial keys via JNI
            val initData = ChessMinerBridge.generateLightMinerKeys(1L, 1)
            // Any other size is retried, and nothing is stored.
            if (initData.size != 80) return Result.retry()
            // Keep only the first 32 bytes, the BLS secret key.
            val priv = ByteArray(32) { initData[it] }
            skBytes = priv
            val pkHex = initData.copyOfRange(32, 80).joinToString("") { "%02x".format(it) }
            HardwareKeystoreManager.saveSealedBlsKey(applicationContext, priv, pkHex)
        }
        
        // With no header to sign, the run still counts as a success.
        val headerBytes = inputData.getByteArray("header_bytes") ?: return Result.success()
        
        // Native validation and signing of the header
        val signature = ChessMinerBridge.validateAndSignHeader(skBytes, headerBytes)

        // The outcome depends only on the signature being 96 bytes long.
        return if (signature.size == 96) Result.success() else Result.failure()
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val workRequest = PeriodicWorkRequestBuilder<LightMinerWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .build()

            // KEEP leaves an existing schedule untouched, so repeated calls do not restart the
            // 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "chess_light_miner_worker",
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }
    }
}
