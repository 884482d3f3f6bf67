/*
 * Header row above the customer's ship-to addresses, with its text taken from the
 * "ShipmentAdresses" translation key.
 */
package com.aldatix.basket.activity

import com.aldatix.managers.TranslationManager
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

internal class ShipmentAddressSectionHeader : RecyclerViewSelectionAdapter.SectionHeader{
    override fun getHeaderText(): String? {
        return TranslationManager.translate("ShipmentAdresses")
    }
}
