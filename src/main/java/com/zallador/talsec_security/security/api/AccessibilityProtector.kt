package com.zallador.talsec_security.security.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import unnamed.AccessibilityMonitor
import unnamed.UpdateCallback

internal class AccessibilityProtector(
    manager: AccessibilityManager,
    context: Context,
    private val services: ActiveAccessibilityServices,
) : UpdateCallback {

    private val viewRegistry: AccessibilityMonitor?

    init {
        viewRegistry = AccessibilityMonitor.getInstance(manager, context)
    }

    fun registerView() {
        viewRegistry?.onReport(this)
    }

    fun unregisterView() {
        viewRegistry?.onError(this)
    }

    /**
     * Registers the current view in the [AccessibilityMonitor] instance.
     */
    fun onResume() {
        registerView()
    }

    /**
     * Unregisters the current view from the [AccessibilityMonitor] instance.
     */
    fun onPause() {
        unregisterView()
    }

    override fun update(active: Boolean) {
        if (active) {
            Handler(Looper.getMainLooper()).post { notifyServicesActive() }
        } else {
            Handler(Looper.getMainLooper()).post { notifyServicesInactive() }
        }
    }

    private fun notifyServicesActive() {
        services.onUpdate(0)
    }

    private fun notifyServicesInactive() {
        services.onUpdate(4)
    }

    interface ActiveAccessibilityServices {
        fun onUpdate(status: Int)
    }
}
