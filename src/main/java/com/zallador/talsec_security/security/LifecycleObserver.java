/*
 * Passes AndroidX lifecycle events on to a two-method listener: ON_PAUSE calls onPause, ON_RESUME
 * calls onResume, and every other event is ignored.
 */
package com.zallador.talsec_security.security;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public class LifecycleObserver implements LifecycleEventObserver {

    /**
     * Stored as given, so a null listener throws NullPointerException on the first pause or
     * resume.
     */
    public final PauseResumeListener listener;

    public LifecycleObserver(PauseResumeListener pauseResumeListener) {
        this.listener = pauseResumeListener;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        switch (event) {
            case ON_PAUSE:
                listener.onPause();
                break;
            case ON_RESUME:
                listener.onResume();
                break;
        }
    }

    public interface PauseResumeListener {

        void onResume();

        void onPause();

    }
}
