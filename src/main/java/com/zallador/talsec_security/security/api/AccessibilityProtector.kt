package com.zallador.talsec_security.security.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.accessibility.AccessibilityManager
import com.zallador.talsec_security.security.LifecycleObserver
import unnamed.AccessibilityMonitor
import unnamed.UpdateCallback

class AccessibilityProtector(
    manager: AccessibilityManager,
    context: Context,
    private val services: ActiveAccessibilityServices,
) : UpdateCallback, LifecycleObserver.PauseResumeListener {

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
