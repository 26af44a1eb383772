/*
 * Callbacks for taps and long presses on grid items by position, plus a delete check.
 */
package com.example.recyclebinapp.interfaces

interface OnClickInterface {
    fun onItemClick(pos: Int)
    fun checkDelete()
    fun onLongClick(pos: Int)

}
