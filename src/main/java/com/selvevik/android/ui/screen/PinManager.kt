/*
 * Keeps at most one PIN hash under one key in private shared preferences and checks entered PINs
 * against it. setPin and removePin write or clear that key, and isPinEnabled only tests whether it
 * exists. verifyPin chooses the legacy or salted check by the stored prefix and calls setPin to
 * resave a matching legacy value.
 */
package com.selvevik.android.ui.screen

import android.content.Context
import androidx.biometric.BiometricManager
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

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
        // With no stored hash the result is false, whatever PIN is given.
        val stored = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_PIN_HASH, null) ?: return false
        // A PIN saved in the old unsalted form is checked that way once, then saved salted.
        if (stored.startsWith("pin_")) return (legacyHashPin(pin) == stored).also { if (it) setPin(ctx, pin) }
        // The 16-byte salt encodes to 24 Base64 characters and the 32-byte hash to 44, and neither
        // contains ':', so the split gives the two parts.
        val (salt, hash) = stored.removePrefix("pbkdf2_").split(':').map { Base64.getDecoder().decode(it) }
        // Compares every byte instead of stopping at the first difference.
        return MessageDigest.isEqual(derive(pin, salt), hash)
    }

    // PBKDF2 with a random 16-byte salt per saved PIN, written as pbkdf2_<salt>:<hash> in Base64
    private fun hashPin(pin: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val enc = Base64.getEncoder()
        return "pbkdf2_${enc.encodeToString(salt)}:${enc.encodeToString(derive(pin, salt))}"
    }

    /**
     * 10,000 iterations with a 256-bit key length give the 32-byte hash stored after the colon.
     */
    private fun derive(pin: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pin.toCharArray(), salt, 10_000, 256)).encoded

    // The old form: a 31-based string hash kept to 32 bits, written in base 36
    private fun legacyHashPin(pin: String): String {
        var h = 0L
        // (h shl 5) - h is h times 31, so for "1" h becomes 49, which is "1d" in base 36, giving
        // "pin_1d".
        for (c in pin) h = (h shl 5) - h + c.code
        // The Long can overflow for long PINs, but its low 32 bits still match 32-bit arithmetic,
        // and the mask keeps the value non-negative.
        h = h and 0xFFFFFFFFL
        return "pin_${h.toString(36)}"
    }

    /**
     * Only strong biometrics count, so weak-only sensors, nothing enrolled or no hardware all give
     * false.
     */
    fun isBiometricAvailable(ctx: Context): Boolean =
        BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
}
