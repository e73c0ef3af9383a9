/*
 * A value holder that can be read, updated and observed. ReadableState is the read-only view,
 * WritableState adds update, and StateCell keeps the value and tells its observers of each update.
 */
package flow

import java.util.concurrent.CopyOnWriteArrayList

interface ReadableState<out T> {
    val value: T
}

interface WritableState<T> : ReadableState<T> {
    fun update(value: T)
}

class StateCell<T>(initial: T) : WritableState<T> {
    private val observers = CopyOnWriteArrayList<(T) -> Unit>()

    @Volatile
    override var value: T = initial
        private set

    override fun update(value: T) {
        this.value = value
        observers.forEach { it(value) }
    }

    /** Calls [observer] with the current value now and with every later update. */
    fun observe(observer: (T) -> Unit) {
        observers.add(observer)
        observer(value)
    }

    fun removeObserver(observer: (T) -> Unit) {
        observers.remove(observer)
    }
}
