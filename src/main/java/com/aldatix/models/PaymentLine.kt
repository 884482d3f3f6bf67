/*
 * One payment line, which PaymentHeader.json serializes through Gson by these property names.
 */
package com.aldatix.models

import java.io.Serializable
import java.math.BigDecimal

data class PaymentLine (
    val documentType: Int,
    val documentNo: String,
    val amount: BigDecimal
  ) : Serializable
