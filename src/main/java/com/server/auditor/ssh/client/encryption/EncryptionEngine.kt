/*
 * Turns a stored value back into text. When enabled, it Base64-decodes the value, takes the first
 * ivLength bytes as the IV and decrypts the rest with the account key from CipherKeyFactory.
 */
package com.server.auditor.ssh.client.encryption

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec

/**
 * Decrypts stored values when encryption is enabled; passes them through unchanged when not.
 */
class EncryptionEngine(private val keyFactory: CipherKeyFactory, private val enabled: Boolean) {

    fun decrypt(value: String): String {
        if (!enabled) {
            return value
        }
        val params = keyFactory.params
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(params.transformation)
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.getKey(), IvParameterSpec(bytes, 0, params.ivLength))
        // With 48 decoded bytes and an ivLength of 16, bytes 16 to 47 are decrypted.
        return String(cipher.doFinal(bytes, params.ivLength, bytes.size - params.ivLength))
    }
}
