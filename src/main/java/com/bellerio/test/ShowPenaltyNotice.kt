/*
 * Toasts the pending penalty notice, or the submit error if there is no notice, then calls
 * clearNotice.
 */
package com.bellerio.test

import android.widget.Toast

internal fun showPenaltyNotice(activity: MainActivity) {
    val msg = activity.penaltyViewModel.submitNotice
        ?: activity.penaltyViewModel.submitError
        ?: return
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    activity.penaltyViewModel.clearNotice()
}
