/*
 * Read-only view over a WritableState, so holders can hand out their state without its update.
 * kind is the caller's tag and does not change what the view reads.
 */
package adapters

import flow.ReadableState
import flow.WritableState

@Suppress("UNUSED_PARAMETER")
class StateAdapter<T>(kind: Int, private val source: WritableState<T>) : ReadableState<T> {
    override val value: T
        get() = source.value
}
