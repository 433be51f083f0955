package com.server.auditor.ssh.client.encryption

import android.util.Base64
import com.server.auditor.ssh.client.app.AppStorage
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Gives the account's encryption key, kept Base64 in the sensitive storage; a new random key is
 * made and stored when there is none.
 */
class CipherKeyFactory(val params: CipherParams) {

    fun getKey(): SecretKey {
        val storage = AppStorage.getInstance().sensitiveKeyValueRepository
        val stored = storage.getString(ENCRYPTION_KEY, null)
        if (stored != null) {
            return SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), params.algorithm)
        }
        val key = KeyGenerator.getInstance(params.algorithm).apply { init(params.keyLengthBits) }.generateKey()
        storage.edit().putString(ENCRYPTION_KEY, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
        return key
    }

    companion object {
        const val ENCRYPTION_KEY = "encryption_key"
    }
}
