/*
 * The two tab values, messages and questions, with lowercase constant names.
 */
package ch.dranera.taporder

enum class MessagesTab { messages, questions }
