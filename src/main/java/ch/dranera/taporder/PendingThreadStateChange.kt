/*
 * Records a thread state change's previous date and name together with its send time.
 */
package ch.dranera.taporder

import java.util.Date

internal data class PendingThreadStateChange(
    val previous: Date?,
    val previousName: String?,
    val sentAt: Date,
)
