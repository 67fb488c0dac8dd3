/*
 * Shows a non-null session-expired message as a short toast, then clears it in the user view
 * model.
 */
package com.bellerio.test

import android.widget.Toast

internal fun showSessionExpiredNotice(activity: MainActivity, sessionExpiredNotice: String?) {
    if (sessionExpiredNotice != null) {
        Toast.makeText(activity, sessionExpiredNotice, Toast.LENGTH_SHORT).show()
        activity.userViewModel.clearSessionExpiredNotice()
    }
}
