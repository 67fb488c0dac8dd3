/*
 * Produces view-model creation extras for an activity on demand.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // Activity defaults apply only when extrasProducer is null, and a given producer's result
        // is always used.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
