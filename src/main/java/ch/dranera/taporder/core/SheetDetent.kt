/*
 * Three sheet sizes; MediumLarge is its own value.
 */
package ch.dranera.taporder.core

enum class SheetDetent { Medium, Large, MediumLarge }
