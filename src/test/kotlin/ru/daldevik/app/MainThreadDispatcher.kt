@file:Suppress("INVISIBLE_REFERENCE") // TestDispatcher's constructor is internal to kotlinx-coroutines-test

package ru.daldevik.app

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The compose rule's dispatcher, as the phone's main thread: a coroutine of the screens that is
 * resumed on the main thread goes on at once, one resumed on another thread (a worker setting a
 * StateFlow) goes on through the main looper, so composition and layout stay on the main thread.
 */
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val main = Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) block.run() else main.post(block)
    }
}
