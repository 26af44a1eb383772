/*
 * Callback through which the host activity hands its loaded file list to a listener.
 */
package com.example.recyclebinapp.interfaces

import java.io.File

interface FileListener {
    public fun fileLoaded(arrayList: ArrayList<File>)
}
