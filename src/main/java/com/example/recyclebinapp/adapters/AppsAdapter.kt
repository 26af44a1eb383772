/*
 * Shows a list of AppsModel entries as rows of icon and name, turning each stored icon byte array
 * into a bitmap when a row is bound and reporting taps back through OnClickInterface by row index.
 * The adapter holds the caller's list itself, so the caller keeps ownership and must notify the
 * adapter after changing it.
 */
package com.example.recyclebinapp.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.recyclebinapp.R
import com.example.recyclebinapp.interfaces.OnClickInterface
import com.example.recyclebinapp.model.AppsModel

import java.util.ArrayList

class AppsAdapter(private val context: Context, private val arrayList: ArrayList<AppsModel>, private val onClickInterface: OnClickInterface) :
    RecyclerView.Adapter<AppsAdapter.ViewHolder>() {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.ivApp)
        val name: TextView = itemView.findViewById(R.id.tvAppName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.itemview_apps, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    /**
     * The icon bytes are decoded in full, synchronously, on every bind before Glide places the
     * bitmap; the tap callback reports the position passed to this bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bitmap =
            BitmapFactory.decodeByteArray(arrayList[position].appIcon, 0, arrayList[position].appIcon.size)
        Glide.with(context).load(bitmap).into(holder.iv)
        holder.name.text = arrayList[position].appName
        holder.itemView.setOnClickListener {
            onClickInterface.onItemClick(position)
        }
    }
}
