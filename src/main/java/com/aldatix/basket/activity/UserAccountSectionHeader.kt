/*
 * Header row above the user account list, with its text taken from the
 * "PleaseSelectYourUserAccount" translation key.
 */
package com.aldatix.basket.activity

import com.aldatix.managers.TranslationManager
import com.aldatix.shared.adapters.RecyclerViewSelectionAdapter

internal class UserAccountSectionHeader : RecyclerViewSelectionAdapter.SectionHeader {
    override fun getHeaderText(): String? {
        return TranslationManager.translate("PleaseSelectYourUserAccount")
    }
}
