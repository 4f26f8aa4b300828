/*
 * Wraps the BiometricPrompt.CryptoObject and BiometricPrompt.Builder constructors in plain
 * functions, each building a new object from its argument; noOp has an empty body.
 */
package pay.remon.remonpayments

import android.content.Context
import android.hardware.biometrics.BiometricPrompt

import javax.crypto.Cipher

/**
 * Thin factories for BiometricPrompt objects.
 */
object BiometricPromptFactory {
    fun newCryptoObject(cipher: Cipher): BiometricPrompt.CryptoObject = BiometricPrompt.CryptoObject(cipher)
    fun newBiometricPromptBuilder(context: Context): BiometricPrompt.Builder = BiometricPrompt.Builder(context)
    /**
     * Does nothing.
     */
    fun noOp() {}
}
