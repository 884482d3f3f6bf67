/*
 * Serializable value holding a payment company's companyName, postCode, city and vatRegNo.
 */
package com.aldatix.models

import java.io.Serializable

data class PaymentCompany(
    val companyName: String,
    val postCode: String,
    val city: String,
    val vatRegNo: String
) : Serializable
