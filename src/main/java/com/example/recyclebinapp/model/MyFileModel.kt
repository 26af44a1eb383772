/*
 * Holds a file's name, path, length and whether it is selected.
 */
package com.example.recyclebinapp.model

class MyFileModel(var fileName: String, var filePath: String, var fileLength: Long, var isFileSelected: Boolean)
