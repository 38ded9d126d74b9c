/*
 * Shows a list of publications, with optional date headers and a loading footer, in a
 * RecyclerView. setData replaces the list and addData appends to it; when showHeaders is on, both
 * pass new items through addHeadersToData, which puts synthetic DATE_HEADER Publication objects
 * into the same data list. getItemViewType maps each position to a layout id, and
 * onCreateViewHolder and onBindViewHolder both branch on that id. The loading footer is not stored
 * in data; it is an extra position at data.size that getItemCount and getItemViewType add while
 * isShowLoadingFooter is true.
 */
package com.velsafen.app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velsafen.app.R
import com.velsafen.app.components.DATE_HEADER
import com.velsafen.app.components.GlideApp
import com.velsafen.app.components.PUBLICATION_ARTICLE
import com.velsafen.app.components.PUBLICATION_PHOTOSTORY
import com.velsafen.app.components.PUBLICATION_VIDEO
import com.velsafen.app.components.formatDateAgo
import com.velsafen.app.models.Publication

import java.text.SimpleDateFormat
import java.util.Locale

class PublicationsAdapter(val onPublicationClick: (Publication) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isShowLoadingFooter: Boolean = false

        set(showLoadingFooter) {
            // The old value must be read before the field is assigned, or the change could not be
            // detected and no insert or remove would be reported.
            val isLoadingFooter = isShowLoadingFooter
            field = showLoadingFooter

            if (isLoadingFooter != showLoadingFooter) {
                if (!showLoadingFooter) {
                    // The footer always sits at index data.size, just after the last stored item,
                    // so that is the position that appears or disappears.
                    notifyItemRemoved(data.size)
                } else {
                    notifyItemInserted(data.size)
                }
            }
        }

    /**
     * Read only when setData or addData runs, so changing it does not add or remove headers for
     * items already in data.
     */
    var showHeaders: Boolean = false

    /**
     * Adapter positions map one-to-one onto this list, with headers included, so data[position] is
     * valid for every position below data.size.
     */
    val data = arrayListOf<Publication>()

    /**
     * Formats as day plus full month name in the device locale that is current when the adapter is
     * built.
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMMM", Locale.getDefault())

    fun setData(newData: ArrayList<Publication>) {
        // Clearing first means the header scan in addHeadersToData finds no old header, so a fresh
        // list always starts with its own header.
        data.clear()
        data.addAll(if (showHeaders) addHeadersToData(newData) else newData)
        notifyDataSetChanged()
    }

    /**
     * Example: if formatDateAgo gives the same text for A and B but different text for C, the
     * input [A, B, C] becomes [H(A), A, B, H(C), C]. With addData, a first item that matches the
     * last header already in data gets no duplicate header.
     */
    private fun addHeadersToData(dataToAdd: List<Publication>): ArrayList<Publication> {
        val arrayWithHeaders = arrayListOf<Publication>()
        var headerInserted: Publication? = null
        // Continue from the last date header already in the list, if any
        run {
            for (j in data.indices.reversed()) {
                val item = data[j]
                if (item.type == DATE_HEADER) {
                    headerInserted = item
                    return@run
                }
            }
        }
        var i = 0
        while (i < dataToAdd.size) {
            val publication = dataToAdd[i]
            // Start a new date header whenever the formatted date changes
            if (headerInserted == null) {
                headerInserted = generateHeader(publication)
                arrayWithHeaders.add(headerInserted!!)
            } else if (publication.publishedAt.formatDateAgo() != headerInserted?.title) {
                headerInserted = generateHeader(publication)
                arrayWithHeaders.add(headerInserted!!)
            }
            arrayWithHeaders.add(publication)
            i++
        }
        return arrayWithHeaders
    }

    /**
     * The header copies publishedAt and uses formatDateAgo for its title, which is the text the
     * next publication's date is compared against.
     */
    private fun generateHeader(publication: Publication): Publication {
        val header = Publication()
        header.type = DATE_HEADER
        header.title = publication.publishedAt.formatDateAgo()
        header.publishedAt = publication.publishedAt
        return header
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder

        // The footer layout has no click listener and binds no data.
        if (viewType == TYPE_FOOTER) {
            viewHolder = object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)) {}
        } else {
            viewHolder = when (viewType) {
                TYPE_PUBLICATION_ARTICLE -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_article, parent, false)) {}
                TYPE_PUBLICATION_NEWS -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)) {}
                TYPE_PUBLICATION_VIDEO -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)) {}
                TYPE_PUBLICATION_PHOTOSTORY -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)) {}
                TYPE_DATE_HEADER -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news_date, parent, false)) {}
                else -> object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_news, parent, false)) {}
            }
            // The position is read at click time, so the item clicked is the one bound now, not
            // the one present when the holder was created; a row already gone has none. Date
            // headers are not publications and get no listener.
            if (viewType != TYPE_DATE_HEADER)
                viewHolder.itemView.setOnClickListener { if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) onPublicationClick.invoke(data[viewHolder.adapterPosition]) }
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Branching on getItemViewType rather than on holder type keeps the views bound here
        // matching the layout inflated for the same id.
        when (getItemViewType(position)) {
            TYPE_PUBLICATION_PHOTOSTORY -> {
                val publication: Publication = data[position]
                holder.itemView.findViewById<TextView>(R.id.tvPhotoTitle).text = publication.title
                // Articles, videos and photostories show this absolute date, while headers carry
                // the relative formatDateAgo text.
                holder.itemView.findViewById<TextView>(R.id.tvPhotoDate).text = simpleDateFormat.format(publication.publishedAt)
                GlideApp.with(holder.itemView.findViewById<ImageView>(R.id.ivPhotoMain)).load(publication.picture?.fullImageUrl).dontAnimate().centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivPhotoMain))
            }
            TYPE_DATE_HEADER -> holder.itemView.findViewById<TextView>(R.id.tvDate).text = data[position].title
            TYPE_PUBLICATION_ARTICLE -> {
                val publication: Publication = data[position]
                holder.itemView.findViewById<TextView>(R.id.tvArticleTitle).text = publication.title
                holder.itemView.findViewById<TextView>(R.id.tvArticleSubTitle).text = publication.subtitle
                holder.itemView.findViewById<TextView>(R.id.tvArticleDate).text = simpleDateFormat.format(publication.publishedAt)
                GlideApp.with(holder.itemView.findViewById<ImageView>(R.id.ivArticleMain)).load(publication.picture?.fullImageUrl).dontAnimate().centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivArticleMain))
            }
            TYPE_PUBLICATION_VIDEO -> {
                val publication: Publication = data[position]
                holder.itemView.findViewById<TextView>(R.id.tvVideoTitle).text = publication.title
                holder.itemView.findViewById<TextView>(R.id.tvVideoDate).text = simpleDateFormat.format(publication.publishedAt)
                GlideApp.with(holder.itemView.findViewById<ImageView>(R.id.ivVideoMain)).load(
                    publication.picture?.fullImageUrl)
                    .dontAnimate().centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.ivVideoMain))
            }
            // The footer has no data item behind it, so data[position] must not be read here;
            // position equals data.size.
            TYPE_FOOTER -> {
            }
            else -> holder.itemView.findViewById<TextView>(R.id.tvNewsTitle).text = data[position].title
        }
    }

    fun addData(newData: List<Publication>) {
        // Taken before the append, so the reported range starts where the new items begin; a
        // visible footer is pushed down past them.
        val positionInserted = data.size
        val dataToInsert = if (showHeaders) addHeadersToData(newData) else newData
        data.addAll(dataToInsert)
        // The count includes any inserted headers, not only newData.size.
        notifyItemRangeInserted(positionInserted, dataToInsert.size)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // The footer check comes first because data has no element at data.size.
            isShowLoadingFooter && position == data.size -> TYPE_FOOTER
            else -> when (data[position].type) {
                DATE_HEADER -> TYPE_DATE_HEADER
                PUBLICATION_ARTICLE -> TYPE_PUBLICATION_ARTICLE
                PUBLICATION_VIDEO -> TYPE_PUBLICATION_VIDEO
                PUBLICATION_PHOTOSTORY -> TYPE_PUBLICATION_PHOTOSTORY
                else -> TYPE_PUBLICATION_NEWS
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row while the footer is shown, which is the position getItemViewType reports
        // as TYPE_FOOTER.
        var count = data.size
        if (isShowLoadingFooter) {
            count++
        }
        return count
    }

    companion object {
        /**
         * Layout ids returned by getItemViewType; each must stay distinct so holders for one
         * layout are never reused for another.
         */
        private val TYPE_FOOTER = 1
        private val TYPE_PUBLICATION_NEWS = 2
        private val TYPE_PUBLICATION_ARTICLE = 3
        private val TYPE_PUBLICATION_VIDEO = 4
        private val TYPE_PUBLICATION_PHOTOSTORY = 5
        private val TYPE_DATE_HEADER = 6
    }

}
