package com.server.auditor.ssh.client.data.team

import com.server.auditor.ssh.client.encryption.EncryptionEngine

/**
 * Reads values that sync stored through the encryption engine.
 */
class EncryptedStorage(private val engine: EncryptionEngine) {
    fun decrypt(value: String): String = engine.decrypt(value)
}
