package ch.dranera.taporder

/** [MenuItemModel] verbunden mit seiner Zubereitungs-Statistik. */
data class MeasuredPrepEntry(val item: MenuItemModel, val stat: ItemPrepStat)
