/*
 * Callbacks that report an encryption result, with nullable output bytes on success.
 */
package com.example.recyclebinapp.interfaces

interface CryptoListener
{
    fun onEncryptionSuccess(byteArray: ByteArray?)
    fun onEncryptionFailed()
}
