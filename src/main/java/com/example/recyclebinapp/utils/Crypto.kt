/*
 * Encrypts and decrypts whole files with an AES key made from the bytes of Utils.cryptographyKey.
 * encrypt and decrypt both go through crypt, which reads the input fully into memory, runs it
 * through doCrypto, writes the result and reports to the listener. decryptAsBitmap uses the same
 * doCrypto step but decodes the bytes instead of writing them, so nothing reaches a listener
 * there.
 */
package com.example.recyclebinapp.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.example.recyclebinapp.interfaces.CryptoListener
import java.io.File
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * AES file encryption keyed by Utils.cryptographyKey. Results go to the CryptoListener, and
 * encrypt and decrypt also return whether the output file was written.
 */
object Crypto {
    private const val ALGORITHM = "AES"

    fun encrypt(inputFile: File, outputFile: File, listener: CryptoListener): Boolean {
        return crypt(Cipher.ENCRYPT_MODE, inputFile, outputFile, listener)
    }

    fun decrypt(inputFile: File, outputFile: File, listener: CryptoListener): Boolean {
        return crypt(Cipher.DECRYPT_MODE, inputFile, outputFile, listener)
    }

    /**
     * Decrypts the file in memory; null when it cannot be decrypted or is no image.
     */
    fun decryptAsBitmap(inputFile: File): Bitmap? {
        return try {
            val bytes = doCrypto(Cipher.DECRYPT_MODE, inputFile.readBytes())
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            null
        }
    }

    private fun crypt(mode: Int, inputFile: File, outputFile: File, listener: CryptoListener): Boolean {
        try {
            // Both directions report through onEncryptionSuccess and onEncryptionFailed. A failure
            // while reading, in the cipher or while writing lands in the catch and returns false.
            val outputBytes = doCrypto(mode, inputFile.readBytes())
            // Missing parent folders are created first so that writeBytes can write to a new path.
            outputFile.parentFile?.mkdirs()
            outputFile.writeBytes(outputBytes)
            listener.onEncryptionSuccess(outputBytes)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            listener.onEncryptionFailed()
            return false
        }
    }

    private fun doCrypto(mode: Int, input: ByteArray): ByteArray {
        try {
            // The key is the string's UTF-8 bytes. AES takes only 16, 24 or 32 key bytes, and any
            // other length fails in init, which is rethrown here as CryptoException.
            val secretKey = SecretKeySpec(Utils.cryptographyKey.toByteArray(), ALGORITHM)
            val cipher = Cipher.getInstance(ALGORITHM)
            cipher.init(mode, secretKey)
            return cipher.doFinal(input)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("Error encrypting/decrypting file", e)
        }
    }
}
