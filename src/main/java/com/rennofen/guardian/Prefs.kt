package com.rennofen.guardian

import android.content.Context

/**
 * Per-device preferences. This phone's role is a local client setting.
 */
object Prefs {
    private const val FILE = "guardian"
    private const val KEY_ROLE = "role"

    fun role(ctx: Context): String? =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(KEY_ROLE, null)

    fun setRole(ctx: Context, role: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(KEY_ROLE, role).apply()
    }
}
