package com.server.auditor.ssh.client.encryption

/**
 * How stored values are encrypted: AES in CBC mode, each value Base64 of its IV then its cipher text.
 */
data class CipherParams(
    val algorithm: String = "AES",
    val transformation: String = "AES/CBC/PKCS5Padding",
    val keyLengthBits: Int = 256,
    val ivLength: Int = 16
)
