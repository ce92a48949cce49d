/*
 * Keeps the application context and a weakly held resumed activity; attach must run before
 * anything reads context.
 */
package com.solsaza.core

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

object AndroidPlatform {
    private var appContext: Context? = null
    /**
     * The weak reference lets a destroyed activity be collected even if detach is never called.
     */
    private var resumeActivityRef: WeakReference<Activity>? = null

    fun attach(context: Context) {
        appContext = context.applicationContext
    }

    fun attachResumeActivity(activity: Activity) {
        resumeActivityRef = WeakReference(activity)
    }

    fun detachResumeActivity(activity: Activity) {
        // The identity check stops an older activity's late detach from clearing a newer
        // activity's reference.
        if (resumeActivityRef?.get() === activity) {
            resumeActivityRef = null
        }
    }

    fun resumeActivity(): Activity? = resumeActivityRef?.get()

    val context: Context
        get() = appContext
            ?: throw IllegalStateException("AndroidPlatform.attach(Application) must run before platform bridges are used")

    fun isAttached(): Boolean = appContext != null
}
