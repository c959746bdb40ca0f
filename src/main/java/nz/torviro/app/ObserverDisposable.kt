/*
 * Lets a Compose DisposableEffect unregister a lifecycle observer when the effect leaves
 * composition.
 */
package nz.torviro.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // After removal the observer receives no further lifecycle events.
        lifecycle.removeObserver(observer)
    }
}
