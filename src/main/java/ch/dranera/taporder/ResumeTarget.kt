package ch.dranera.taporder

/// A server order that can be resumed.
data class ResumeTarget(val order: ServerOrderModel) {
    /**
     * Computed from order on each read, so equals and hashCode depend on order alone.
     */
    val id: Int
        get() = order.id
}
