package com.selvevik.android.ui.screen

import android.content.Context
import androidx.biometric.BiometricManager

object PinManager {
    private const val PREF_NAME = "pin_prefs"
    private const val KEY_PIN_HASH = "pin_hash"

    fun isPinEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PIN_HASH, null) != null

    fun setPin(ctx: Context, pin: String) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_PIN_HASH, hashPin(pin)).apply()
    }

    fun removePin(ctx: Context) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_PIN_HASH).apply()
    }

    fun verifyPin(ctx: Context, pin: String): Boolean {
        val stored = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PIN_HASH, null) ?: return false
        return hashPin(pin) == stored
    }

    // 31-based string hash kept to 32 bits, written in base 36
    private fun hashPin(pin: String): String {
        var h = 0L
        for (c in pin) h = (h shl 5) - h + c.code
        h = h and 0xFFFFFFFFL
        return "pin_${h.toString(36)}"
    }

    fun isBiometricAvailable(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
}
