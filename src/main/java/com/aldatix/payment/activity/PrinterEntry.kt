/*
 * Wraps a printer's name and address as a selectable row, with the name as title and the address
 * as overline.
 */
package com.aldatix.payment.activity

import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

internal class PrinterEntry(private val name: String, private val address: String) : RecyclerViewSelectionAdapter.SectionData {
    fun getAddress(): String = address
    fun getName(): String = name

    override fun getTitle(): String = name
    override fun getOverLine(): String = address
}
