/*
 * Turns a JSON object into room plan data by reading its points, groups and elements arrays. Each
 * value goes through the JsonHelpers number and string readers, and entries lacking required
 * fields are skipped.
 */
package ch.dranera.taporder

import ch.dranera.taporder.core.JsonHelpers
import ch.dranera.taporder.core.array
import ch.dranera.taporder.core.dicts
import ch.dranera.taporder.core.value

import org.json.JSONObject

object RoomPlanParser {
  fun parse(raw: Any?): RoomPlanData? {
    // Any input that is not a JSONObject, null included, gives null rather than empty data.
    val obj = raw as? JSONObject ?: return null

    // A point is kept only when both x and y read as numbers.
    val points = obj.array("points").dicts().mapNotNull { p ->
      val x = double(p.value("x")) ?: return@mapNotNull null
      val y = double(p.value("y")) ?: return@mapNotNull null
      RoomPlanPoint(x, y)
    }

    val groups = obj.array("groups").dicts().mapNotNull { g ->
      val id = stringValue(g.value("id")) ?: return@mapNotNull null
      val color = stringValue(g.value("color"))
      val prefix = stringValue(g.value("prefix"))
      val suffix = stringValue(g.value("suffix"))
      RoomPlanGroup(id, color, prefix, suffix)
    }

    // index is the position in the source array before filtering, so skipped entries leave gaps in
    // the kept indices.
    val elements = obj.array("elements").dicts().mapIndexedNotNull { index, e ->
      val type = stringValue(e.value("type"))
      if (type.isNullOrEmpty()) return@mapIndexedNotNull null
      val x = double(e.value("x")) ?: return@mapIndexedNotNull null
      val y = double(e.value("y")) ?: return@mapIndexedNotNull null
      // A missing width defaults to 0.5, depth falls back to height and then to 0.5, and rotation
      // defaults to 0.0.
      RoomPlanElement(
        type = type,
        uid = stringValue(e.value("uid")),
        id = stringValue(e.value("id")),
        x = x,
        y = y,
        width = double(e.value("width")) ?: 0.5,
        depth = double(e.value("depth")) ?: double(e.value("height")) ?: 0.5,
        rotation = double(e.value("rotation")) ?: 0.0,
        tableNumber = stringValue(e.value("tableNumber")),
        customLabel = stringValue(e.value("customLabel")),
        color = stringValue(e.value("color")),
        groupId = stringValue(e.value("groupId")),
        shape = stringValue(e.value("shape")),
        subtype = stringValue(e.value("subtype")),
        doorOpen = stringValue(e.value("doorOpen")),
        doorHinge = stringValue(e.value("doorHinge")),
        index = index,
      )
    }

    return RoomPlanData(points = points, elements = elements, groups = groups)
  }

  internal fun double(value: Any?): Double? = JsonHelpers.doubleValue(value)
  internal fun stringValue(value: Any?): String? = JsonHelpers.stringOrNumber(value)
}
