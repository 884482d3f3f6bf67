package com.aldatix.libraries.core.barcode.parser.common

/**
 * Defines the metadata for each GS1 barcode element
 *
 * @param applicationIdentifier The GS1 barcode element application identifier
 * @param description The application identifier description
 * @param applicationIdentifierLength The length of the application identifier string
 * @param dataType See [DataType] enum
 * @param dataLength The length of the data associated with this application identifier
 * @param needsFunctionCode Whether the element needs a function code
 */
class BarcodeElement(
    val applicationIdentifier: String,
    val description: String,
    val applicationIdentifierLength: Int,
    val dataType: DataType,
    val dataLength: Int,
    val needsFunctionCode: Boolean,
) {
    /**
     * Defines the position of an element in the Barcode
     */
    var position = 0

    /**
     * The data type enumeration of an element
     */
    enum class DataType {
        /**
         * A numeric element
         */
        Numeric,

        /**
         * An alphanumeric element
         */
        AlphaNumeric
    }
}
