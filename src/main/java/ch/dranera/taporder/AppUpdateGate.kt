package ch.dranera.taporder

// minAppBuild = mindestens benötigter Build; updateHard = ohne Aktualisierung
// geht es nicht weiter, sonst ist nach Warnung ein Weitermachen möglich.
internal data class AppUpdateGate(
    val minAppBuild: Int,
    val updateHard: Boolean,
)
