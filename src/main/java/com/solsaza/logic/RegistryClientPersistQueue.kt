package com.solsaza.logic

import com.solsaza.core.OpsDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs persist flushes on a background scope.
 * Repeated [enqueue] calls coalesce by cancelling the previous job, and flushes
 * are serialized through one mutex.
 */
object RegistryClientPersistQueue {
    /**
     * SupervisorJob keeps one failed or cancelled flush from cancelling the scope, so later
     * enqueues still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + OpsDispatchers.background)
    /** Single lock shared by enqueued persists, flush-now and exclusive blocks. */
    private val ioMutex = Mutex()
    private var coalescedJob: Job? = null

    /** Coalesces bursts; only the latest flush runs (earlier ones are cancelled). */
    fun enqueue(flush: suspend () -> Boolean) {
        // A job already inside flush only stops at its next suspension point, so its flush may
        // still finish.
        coalescedJob?.cancel()
        coalescedJob = scope.launch { ioMutex.withLock { flush() } }
    }

    /**
     * Cancels any pending coalesced persist, waits for it to stop, then runs [flush]
     * under [ioMutex] and returns its result.
     */
    @Throws(InterruptedException::class)
    fun flushNow(flush: suspend () -> Boolean): Boolean =
        runBlocking {
            ioMutex.withLock {
                coalescedJob?.let { job ->
                    job.cancel()
                    // Joining while holding the lock cannot deadlock, because the job has not yet
                    // entered its own withLock, and cancelling it ends its lock wait.
                    runCatching { job.join() }
                    if (coalescedJob === job) coalescedJob = null
                }
                flush()
            }
        }

    /** Cancels any pending coalesced persist, then runs [block] under [ioMutex]. */
    fun runExclusive(block: () -> Boolean): Boolean =
        runBlocking {
            ioMutex.withLock {
                coalescedJob?.let { job ->
                    job.cancel()
                    runCatching { job.join() }
                    if (coalescedJob === job) coalescedJob = null
                }
                // Block cannot suspend and runs with the calling thread blocked.
                block()
            }
        }

    /** Completes after any pending coalesced persist finishes. */
    fun awaitIdle() {
        runBlocking {
            // The pending job itself needs ioMutex, so it is awaited before taking the lock.
            val job = coalescedJob
            job?.join()
            ioMutex.withLock {
                if (coalescedJob === job) coalescedJob = null
            }
        }
    }
}
