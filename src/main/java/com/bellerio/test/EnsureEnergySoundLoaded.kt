/*
 * Asks EnergySound to make sure its sound is loaded, using this activity.
 */
package com.bellerio.test

import com.bellerio.test.utils.EnergySound

internal fun ensureEnergySoundLoaded(activity: MainActivity) {
    EnergySound.ensureLoaded(activity)
}
