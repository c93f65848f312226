package ch.dranera.taporder

/** Shared per-item lookup that yields null for every item. */
val NullItemKey: (Any?) -> Any? = { null }
