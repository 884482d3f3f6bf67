/*
 * Runs the fetch of the document list to print on a one-thread scheduled executor every 20 seconds
 * and lets it stop itself after a bounded number of ticks. start() cancels any earlier schedule,
 * resets the countdown and schedules the shared tick. Each tick fetches first, then checks and
 * decrements the countdown under the companion's lock, the same monitor start() holds, so a
 * restart and a countdown step never interleave.
 */
package com.aldatix.managers

import com.aldatix.shared.utils.KotlinUtils
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class PrintListScheduler {

    companion object {
        private var running = false
        private var executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
        private var future: ScheduledFuture<*>? = null

        /**
         * With ticks at 0, 20, 40 seconds and so on, the 182nd tick runs at 181 × 20 = 3620
         * seconds after start().
         */
        private var countdown = 180

        // Restarts the periodic fetch of the documents to print (every 20 seconds)
        @JvmStatic
        @Synchronized
        fun start() {
            running = false
            countdown = 180
            // Passing false lets a tick that is already fetching finish instead of interrupting
            // it.
            future?.cancel(false)
            future = executor.scheduleAtFixedRate(PrintTick.instance, 0, 20, TimeUnit.SECONDS)
            running = true
        }

        private class PrintTick: Runnable {
            companion object {
                val instance = PrintTick()
            }
            override fun run() {
                running = true
                KotlinUtils.fetchDocumentListToPrint()
                synchronized(PrintListScheduler.Companion) {
                    // Checked before the decrement, so the 182nd tick, when countdown has reached -1,
                    // ends the schedule.
                    if (countdown < 0) {
                        running = false
                        future?.cancel(false)
                    }
                    countdown--
                }
            }
        }

    }
}
