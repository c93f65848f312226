package ch.dranera.taporder

/** Screen edge used for recalling a card. */
enum class CardRecallEdge { top, bottom }
