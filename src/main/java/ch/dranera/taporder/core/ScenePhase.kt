/*
 * Three scene states; declaration order fixes each value's ordinal.
 */
package ch.dranera.taporder.core

enum class ScenePhase { Active, Inactive, Background }
