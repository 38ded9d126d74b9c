/*
 * Gives an activity a main-thread coroutine scope backed by a SupervisorJob, so one failed child
 * does not cancel the others, and cancels every child when the activity is destroyed.
 */
package com.velsafen.app.components

import androidx.appcompat.app.AppCompatActivity

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class CoroutineLifecycleActivity : AppCompatActivity(), CoroutineScope {
    private val job: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    override fun onDestroy() {
        // Children are cancelled before the view is torn down.
        coroutineContext.cancelChildren()
        super.onDestroy()
    }

    @Suppress("unused")
    protected fun cancelAllJobs() {
        coroutineContext.cancelChildren()
    }
}
