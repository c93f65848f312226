/*
 * Describes a menu with grid size, color and pages, while its dishware, layout, role and deposit
 * fields are vars that can change after construction.
 */
package ch.dranera.taporder

data class MenuDataModel(
    val id: Int,
    val name: String,
    val gridColumns: Int,
    val gridRows: Int,
    val primaryColor: String?,
    val pages: List<MenuPageModel>,
    var dishwareEnabled: Boolean = false,
    var dishware: List<DishwareItem> = emptyList(),
    var layoutKey: String? = null,
    var roleKey: String? = null,
    var roleFiltered: Boolean = false,
    /// Pfand-Typen ([DepositTypeModel]). Mutierbar genau wie [dishware].
    var depositTypes: List<DepositTypeModel> = emptyList(),
) {
    val hasDepositTypes: Boolean
        get() = depositTypes.isNotEmpty()

    /**
     * Linear scan that returns the first deposit type with this id, or null when none matches.
     */
    fun depositType(id: Int): DepositTypeModel? = depositTypes.firstOrNull { it.id == id }
}
