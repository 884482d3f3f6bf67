/*
 * Header row above the customer's own address, with its text taken from the "Address" translation
 * key.
 */
package com.aldatix.basket.activity

import com.aldatix.managers.TranslationManager
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

internal class AddressSectionHeader : RecyclerViewSelectionAdapter.SectionHeader{
    override fun getHeaderText(): String? {
        return TranslationManager.translate("Address")
    }
}
