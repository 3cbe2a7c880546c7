package com.rennofen.guardian

/**
 * Fixed configuration.
 *
 * The topics must be unguessable slugs — anyone who knows one can read/publish
 * to that feed. Do not reuse this scheme for anything sensitive.
 */
object Config {
    // The system properties guardian.ntfy.base and guardian.update.manifest point these at
    // another host, read at each use.
    val NTFY_BASE get() = System.getProperty("guardian.ntfy.base", "https://ntfy.sh")
    const val PERSON_TOPIC = "YOUR_ALARM_TOPIC"
    // Welfare/check-in topic.
    const val WELFARE_TOPIC = "YOUR_WELFARE_TOPIC"

    // Manifest for self-updates; relative APK URLs resolve against its directory.
    val UPDATE_MANIFEST_URL get() = System.getProperty("guardian.update.manifest", "https://guardian-updates.example/version.json")

    // A stream that sends no line for this long, not even the keepalive ntfy sends every 45
    // seconds, has dropped, and is reconnected. The system property guardian.stream.timeout sets it.
    val STREAM_READ_TIMEOUT get() = System.getProperty("guardian.stream.timeout", "90000").toInt()

    // Minimum message priority treated as an alarm.
    const val ALARM_PRIORITY_MIN = 4

    // Role tags, stored in SharedPreferences (see Prefs).
    const val ROLE_MOM = "mom"
    const val ROLE_FAMILY = "family"

    // Family phones subscribe to alarms and welfare; every other role gets
    // alarms only, so welfare never reaches a phone that doesn't subscribe.
    fun topicsForRole(role: String?): List<String> = when (role) {
        ROLE_FAMILY -> listOf(PERSON_TOPIC, WELFARE_TOPIC)
        else -> listOf(PERSON_TOPIC)
    }
}
