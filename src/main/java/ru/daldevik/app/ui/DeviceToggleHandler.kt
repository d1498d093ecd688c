/*
 * Switches one device's install id in the shared selection: it is removed when on was true and
 * added otherwise.
 */
package ru.daldevik.app.ui

import androidx.compose.runtime.MutableState
import ru.daldevik.app.net.KnownDevice

internal class DeviceToggleHandler(
    private val on: Boolean,
    private val device: KnownDevice,
    private val picked: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // The captured on flag sets the direction, not the passed value; adding or removing an id
        // twice leaves the set unchanged.
        picked.value =
            if (on) {
                picked.value - device.installId
            } else {
                picked.value + device.installId
            }
    }
}
