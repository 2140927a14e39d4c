/*
 * Boolean holder that calls its registered listeners with the new value whenever that value
 * changes.
 */
package net.ralnevo.installtv.data

class ObservableBoolean(private var value: Boolean) {

    private val observers = mutableListOf<(Boolean) -> Unit>()

    fun get(): Boolean {
        return value
    }

    fun set(newValue: Boolean) {
        // Setting an equal value is ignored, so observers never get repeated notifications.
        if (value != newValue) {
            value = newValue
            notifyObservers()
        }
    }

    fun addObserver(observer: (Boolean) -> Unit) {
        observers.add(observer)
        // A new observer is called at once with the current value, so it starts in sync.
        observer(value)
    }

    fun removeObserver(observer: (Boolean) -> Unit) {
        observers.remove(observer)
    }

    private fun notifyObservers() {
        observers.forEach { observer ->
            observer(value)
        }
    }
}
