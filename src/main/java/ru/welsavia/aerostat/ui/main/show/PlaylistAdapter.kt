/*
 * Lists cue tracks in a RecyclerView, showing each track's performer as the title and its track
 * title as the subtitle, and passes a tapped row's track to the callback.
 */
package ru.welsavia.aerostat.ui.main.show

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.welsavia.aerostat.R
import ru.welsavia.aerostat.api.model.CueTrackData

class PlaylistAdapter(
    private val onItemClicks: (CueTrackData) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>() {

    /**
     * Replacing this list does not redraw rows by itself; the adapter's notify calls must follow.
     */
    var items: List<CueTrackData> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrackViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rootView = inflater.inflate(R.layout.item_track, parent, false)

        return TrackViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item)
    }

    /**
     * Inner class, so the click listener reads the adapter's current items at the holder's present
     * position rather than the item it was bound with.
     */
    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val item = items[adapterPosition]
                onItemClicks(item)
            }
        }

        fun bind(trackData: CueTrackData) {
            itemView.findViewById<TextView>(R.id.title).text = trackData.performer
            itemView.findViewById<TextView>(R.id.subtitle).text = trackData.title
        }
    }
}
