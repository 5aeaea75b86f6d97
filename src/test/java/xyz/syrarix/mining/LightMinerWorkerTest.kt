/*
 * Drives LightMinerWorker through the WorkManager that HostApplication sets up for each test.
 * schedule must leave exactly one periodic unique job, with the expected tag, interval and
 * constraints. The run tests enqueue one-time requests and poll them until they finish. They check
 * that a first run seals a fresh 32-byte secret without writing to chess_miner_keystore, that a
 * second run reuses that secret, and that a run fails only when there is header input.
 */
package xyz.syrarix.mining

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LightMinerWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val workManager = WorkManager.getInstance(context)
    private val prefs = context.getSharedPreferences("chess_miner_keystore", Context.MODE_PRIVATE)
    /**
     * Worker input carries the header under header_bytes; runs given Data.EMPTY have nothing to
     * sign.
     */
    private val header = Data.Builder().putByteArray("header_bytes", "CHESS_HEADER_HEIGHT_7".toByteArray()).build()

    @Test
    fun scheduleKeepsOnePeriodicWork() {
        LightMinerWorker.schedule(context)
        val first = workManager.getWorkInfosForUniqueWork("chess_light_miner_worker").get().single()
        LightMinerWorker.schedule(context)
        val work = workManager.getWorkInfosForUniqueWork("chess_light_miner_worker").get().single()

        // The same id after a second schedule means the existing work was kept rather than
        // replaced.
        assertEquals(first.id, work.id)
        assertTrue(work.tags.contains(LightMinerWorker::class.java.name))
        // 15 minutes is also the shortest repeat interval WorkManager accepts for periodic work.
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(
            Constraints.Builder().setRequiresBatteryNotLow(true).setRequiredNetworkType(NetworkType.CONNECTED).build(),
            work.constraints
        )
    }

    @Test
    fun runSealsItsSecretAndSignsTheHeader() {
        assertEquals(WorkInfo.State.SUCCEEDED, run(header))
        // Nothing may land in the chess_miner_keystore preferences; the secret is read back only
        // through the sealed vault.
        assertEquals(emptyMap<String, Any>(), prefs.all)
        val secret = HardwareKeystoreManager.loadSealedBlsKey(context)!!.first
        assertEquals(32, secret.size)

        assertEquals(WorkInfo.State.SUCCEEDED, run(header))
        assertArrayEquals(secret, HardwareKeystoreManager.loadSealedBlsKey(context)!!.first)
    }

    @Test
    fun refusedSecretFailsOnlyWhenThereIsAHeader() {
        // This seals a fixed secret and key in place of the worker's own. A run with the header
        // must then end FAILED, while a run with Data.EMPTY still SUCCEEDS, so the failure depends
        // on there being header bytes.
        HardwareKeystoreManager.saveSealedBlsKey(context, ByteArray(32), "00".repeat(48))
        assertEquals(WorkInfo.State.FAILED, run(header))
        assertEquals(WorkInfo.State.SUCCEEDED, run(Data.EMPTY))
    }

    /**
     * This waits for the enqueue operation, not the work, then polls the state every 20 ms. It
     * returns the first finished state, or whatever state holds after 30 seconds, so a stuck
     * worker fails the assertion instead of hanging the test.
     */
    private fun run(input: Data): WorkInfo.State {
        val request = OneTimeWorkRequestBuilder<LightMinerWorker>().setInputData(input).build()
        workManager.enqueue(request).result.get()
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            val state = workManager.getWorkInfoById(request.id).get()!!.state
            if (state.isFinished || System.currentTimeMillis() > deadline) return state
            Thread.sleep(20)
        }
    }
}
