package com.aldatix.libraries.core.barcode.parser.common

import java.io.Serializable
import java.math.BigDecimal
import java.util.Date

/**
 * Stores the value of parsed barcodes
 * @param code The discount code
 * @param lot The lot or batch number
 * @param productionDate The date of production
 * @param quantity The amount of product
 * @param price The price of product
 * @param expireDate The expire date of product
 * @param extraBarcode01 Extra discount code/price information
 * @param extraBarcode02 Extra discount code/price information
 * @param note Additional information
 */
class BarcodeData(
    val code: String? = null,
    val lot: String? = null,
    val productionDate: Date? = null,
    val quantity: BigDecimal? = null,
    val price: BigDecimal? = null,
    val expireDate: Date? = null,
    val extraBarcode01: String? = null,
    val extraBarcode02: String? = null,
    val note: String? = null,
): Serializable {
    /**
     * Secondary constructor for a code-only result; the primary constructor is invoked with lot
     * explicitly null, and every remaining field falls back to its null default.
     */
    constructor(code: String?) : this(code, null)
}
