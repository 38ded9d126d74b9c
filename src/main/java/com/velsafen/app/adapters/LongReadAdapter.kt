/*
 * Shows publications as fixed-width cards in a RecyclerView and passes each tapped publication to
 * the callback given to the constructor. The card width is computed once, when the adapter is
 * constructed, from the screen width read through MyApplication.instance, so
 * MyApplication.onCreate must already have run. setData replaces the whole list and asks the view
 * to redraw every item. Each bind fills the title, the subtitle, a day-and-month date and a
 * centre-cropped picture from the item at that position.
 */
package com.velsafen.app.adapters

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velsafen.app.MyApplication
import com.velsafen.app.R
import com.velsafen.app.components.GlideApp
import com.velsafen.app.models.Publication

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class LongReadAdapter(private val onPublicationClick: (publication: Publication) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mData = ArrayList<Publication>()
    /**
     * The month is written out in the device's default locale, for example "05 March".
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())

    private var itemWidth = 0


    fun getData(): List<Publication>? = mData
    /**
     * Copies the given items into the internal list, and a null list leaves the adapter empty.
     */
    fun setData(newData: List<Publication>?) {
        mData.clear()
        if (newData != null) {
            mData.addAll(newData)
        }
        notifyDataSetChanged()
    }

    init {
        val displayMetrics = DisplayMetrics()

        val wm = MyApplication.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(displayMetrics)

        // Each card takes 80% of the display width, so a 1080 px wide screen gives 864 px cards.
        itemWidth = (displayMetrics.widthPixels * 0.8).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_longread, parent, false)

        val viewHolder = object : RecyclerView.ViewHolder(view) {

        }
        viewHolder.itemView.layoutParams.width = itemWidth
        viewHolder.itemView.setOnClickListener {
            // The position is read when the tap happens, and getOrNull ignores taps on a holder
            // with no valid position, such as NO_POSITION (-1) while the item is being removed.
            getData()?.getOrNull(viewHolder.adapterPosition)?.let { model ->
                onPublicationClick(model)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = mData[position]

        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = model.title
        holder.itemView.findViewById<TextView>(R.id.tvSubTitle).text = model.subtitle
        holder.itemView.findViewById<TextView>(R.id.tvDate).text = simpleDateFormat.format(model.publishedAt)

        GlideApp.with(holder.itemView.findViewById<ImageView>(R.id.ivMain))
            .load(model.picture?.fullImageUrl)
            .dontAnimate().centerCrop().into(holder.itemView.findViewById(R.id.ivMain))
    }

    override fun getItemCount(): Int {
        return mData.size
    }
}
