package com.mitador.spectre.widgets

import android.view.View

/**
 * A click eventListener interface
 */
interface RecyclerViewClickListener {
    /**
     * Implementers receive the position of the clicked item in the list.
     */
    fun recyclerViewListClicked(v: View, position: Int)
}
