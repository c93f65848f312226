package ch.dranera.taporder

/**
 * Top-level const: inlined at compile time, usable without an instance.
 */
const val LOGIN_WS_TAG = "LoginWebSocketService"
