/*
 * Works out which handheld device the app runs on by mapping `Build.BRAND` and `Build.MODEL` onto
 * a fixed set of vendor and model names, with "Others" as the fallback for each. `getModelName`
 * first resolves the vendor through `getVendorName`, then tests vendor/model pairs through
 * `modelIsConformToWithVendor`, so a model is recognised only when its brand matched too.
 */
package com.aldatix.device

import android.os.Build
import java.util.Locale

object DeviceInfo {

    @JvmStatic
    fun getVendorName(): String {
        // The brand and each constant are lowercased with the same default locale, so the match
        // ignores case: a brand of "HONEYWELL" returns "Honeywell".
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        return when {
            brand == "Honeywell".lowercase(Locale.getDefault()) -> "Honeywell"
            brand == "CipherLab".lowercase(Locale.getDefault()) -> "CipherLab"
            brand == "Intermec".lowercase(Locale.getDefault()) -> "Intermec"
            brand == "Zebra".lowercase(Locale.getDefault()) -> "Zebra"
            brand == "Newland".lowercase(Locale.getDefault()) -> "Newland"
            else -> "Others"
        }
    }

    @JvmStatic
    fun getModelName(): String {
        val model = Build.MODEL
        val vendor = getVendorName()
        // Checks run top to bottom and the first match wins, for example a Honeywell device with
        // model "CN51A" skips the Intermec branch and returns "CN51" from the Honeywell branch.
        return when {
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "Intermec", modelPrefix = "CN51") -> "CN51"
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "Honeywell", modelPrefix = "CN51") -> "CN51"
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "Honeywell", modelPrefix = "CT60") -> "CT60"
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "CipherLab", modelPrefix = "RK25") -> "RK25"
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "Zebra", modelPrefix = "TC70") -> "TC70"
            modelIsConformToWithVendor(vendor = vendor, model = model, vendorType = "Newland", modelPrefix = "MT90") -> "MT90"
            else -> "Others"
        }
    }

    private fun modelIsConformToWithVendor(vendor: String, model: String, vendorType: String, modelPrefix: String): Boolean {
        val lowerCaseModel = model.lowercase(Locale.getDefault())
        val lowerCaseModelPrefix = modelPrefix.lowercase(Locale.getDefault())
        // The vendor must equal the canonical name from `getVendorName` exactly, while the model
        // only has to contain the prefix anywhere, so "CT60-L1" matches "CT60".
        return (vendor == vendorType) && (lowerCaseModel.contains(lowerCaseModelPrefix))
    }
}
