/*
 * Passes accessibility state changes on to a caller-supplied listener: the instance subscribes to
 * an AccessibilityMonitor while resumed and unsubscribes while paused, and each update is passed
 * on from the main thread as a View importantForAccessibility value.
 */
package com.zallador.talsec_security.security.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import com.zallador.talsec_security.security.LifecycleObserver
import unnamed.AccessibilityMonitor
import unnamed.UpdateCallback

class AccessibilityProtector(
    manager: AccessibilityManager,
    context: Context,
    private val services: ActiveAccessibilityServices,
) : UpdateCallback, LifecycleObserver.PauseResumeListener {

    /**
     * May be null; every use goes through a safe call, so registering and unregistering then do
     * nothing.
     */
    private val accessibilityMonitor: AccessibilityMonitor?

    init {
        accessibilityMonitor = AccessibilityMonitor.getInstance(manager, context)
    }

    fun registerView() {
        accessibilityMonitor?.addListener(this)
    }

    fun unregisterView() {
        accessibilityMonitor?.removeListener(this)
    }

    /**
     * Registers the current view in the [AccessibilityMonitor] instance.
     */
    override fun onResume() {
        registerView()
    }

    /**
     * Unregisters the current view from the [AccessibilityMonitor] instance.
     */
    override fun onPause() {
        unregisterView()
    }

    override fun update(active: Boolean) {
        if (active) {
            // Posting to the main looper makes onUpdate run on the main thread whatever thread
            // update came from; true maps to AUTO and false to NO_HIDE_DESCENDANTS, which hides
            // the view and its whole subtree from accessibility services.
            Handler(Looper.getMainLooper()).post { notifyServicesAllowed() }
        } else {
            Handler(Looper.getMainLooper()).post { notifyServiceNotAllowed() }
        }
    }

    private fun notifyServicesAllowed() {
        services.onUpdate(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO)
    }

    private fun notifyServiceNotAllowed() {
        services.onUpdate(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
    }

    interface ActiveAccessibilityServices {
        fun onUpdate(status: Int)
    }
}
