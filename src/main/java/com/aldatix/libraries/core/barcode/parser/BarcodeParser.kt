/*
 * Turns a scanned barcode string into BarcodeData. Long inputs are split into identifier and value
 * pairs using a table of BarcodeElement definitions. Inputs of 13 characters that begin with 2 are
 * read as a code with an embedded three-decimal quantity. For long inputs, getResultOf rebuilds
 * the table, and then parse walks the input with the shared cursor fromIndex, calling
 * getBarcodeElement to match an identifier and then getCodeOf to cut its value; both calls advance
 * the cursor. Selected fields become a code, lot, expiry date and quantity, and any Exception
 * along the way returns the raw input wrapped in BarcodeData.
 */
package com.aldatix.libraries.core.barcode.parser

import com.aldatix.libraries.core.barcode.parser.common.BarcodeData
import com.aldatix.libraries.core.barcode.parser.common.BarcodeElement
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Being a Kotlin object, it is a single instance, so barcodeElements and fromIndex are shared by
 * every caller. getResultOf refills the table and parse resets the cursor before each use.
 */
object BarcodeParser {

    /**
     * parse inserts this between integer and fraction digits. It is kept as a literal dot so that
     * BigDecimal(String) can read the result whatever the default locale is.
     */
    private const val localeIndependentDecimalSeparator = "."
    /**
     * This is ASCII 29, the group separator control character. getCodeOf uses it to end a
     * variable-length value, and its string form is one character long, so the cursor skips
     * exactly one extra character.
     */
    private const val groupSeparator = 29.toChar()
    /**
     * parse strips this three-character prefix before reading identifiers, and the literal 3 in
     * parse's substring call matches its length.
     */
    private const val ean128StartCode = "]C1"

    /**
     * getBarcodeElement uses these as the shortest and longest identifier prefix to try. The value
     * 4 matches the longest table keys, such as 7001 or 310d.
     */
    private const val maxLengthOfData = 4
    private const val minLengthOfData = 1

    /**
     * Maps each identifier to its definition and is filled by prepareBarcodeElements. Keys ending
     * in d stand for a four-character identifier whose last digit is read as a decimal position
     * rather than matched literally.
     */
    private val barcodeElements = HashMap<String, BarcodeElement>()

    /**
     * Read cursor into the input being parsed. parse sets it to 0, and only getBarcodeElement and
     * getCodeOf move it forward, so those two must be called in that order for each field.
     */
    private var fromIndex = 0

    /**
     * Uses the default locale and time zone. DateFormat is lenient by default, so out-of-range
     * months or days roll over. SimpleDateFormat.parse(String) throws ParseException rather than
     * returning null, and that exception reaches the catch in getResultOf.
     */
    private fun date(from: String, pattern: String): Calendar {
        val date = SimpleDateFormat(pattern).parse(from)!!
        return Calendar.getInstance().also {
            it.time = date
        }
    }

    /**
     * Mutates and returns the same Calendar, moving it to the last day of its month; for example,
     * a February in a leap year becomes the 29th.
     */
    private fun endOfMonth(calendar: Calendar): Calendar {
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE))
        return calendar
    }

    /**
     * Tries prefixes of length 1 to 4 at the cursor, shortest first, so a shorter key wins over a
     * longer one that begins the same way. If no literal key matches, it retries once in
     * placeholder mode, where the last prefix character is swapped for d: 3102 looks up 310d and
     * sets its position to 2. A match moves the cursor past the identifier only.
     */
    private fun getBarcodeElement(fromData: String, usingPlaceHolder: Boolean): BarcodeElement? {
        for (length in minLengthOfData..maxLengthOfData) {
            // The strict less-than needs at least one character after the identifier. A trailing
            // identifier with no value is therefore never matched, and getCodeOf always has data
            // to read.
            if (fromIndex + length < fromData.length) {
                val applicationIdentifier = fromData.substring(startIndex = fromIndex, endIndex = fromIndex + length)
                // Only the last character is replaced, so the prefix 3923 becomes the key 392d.
                // Shorter prefixes produce keys such as d or 3d, which the table does not contain.
                val key = if (usingPlaceHolder) applicationIdentifier.dropLast(1) + "d" else applicationIdentifier
                val barcodeElement = barcodeElements[key]
                if (barcodeElement != null) {
                    if (usingPlaceHolder) {
                        val placeHolder = applicationIdentifier.lastOrNull()
                        placeHolder?.also {
                            // The position is written onto the shared table entry, so it stays set
                            // for later matches of the same key during this parse. A non-digit
                            // last character gives 0, which means no decimal point is inserted.
                            barcodeElement.position = it.toString().toIntOrNull() ?: 0
                        }
                    }
                    fromIndex += length
                    return barcodeElement
                }
            }
        }

        // The placeholder pass runs only after every literal prefix length has failed, so a
        // literal key always takes precedence over a d key.
        if (!usingPlaceHolder)
            return getBarcodeElement(fromData, true)

        // Moving the cursor forward here keeps parse's loop advancing on unrecognised input, and
        // scanning resumes three characters later.
        fromIndex += 3 // discard not found identifer
        return null
    }

    /**
     * Cuts the value of the element just matched, starting at the cursor. Elements take dataLength
     * characters, or fewer when the input ends sooner. Elements with needsFunctionCode also stop
     * at the first group separator inside that window: for 10AB<GS>17…, the code is AB and the
     * cursor advances 3, past the separator.
     */
    private fun getCodeOf(data: String, from: BarcodeElement): String {
        // Clamping to the remaining length keeps the read inside the input. Because
        // getBarcodeElement always leaves at least one character, length is at least 1 and the
        // cursor always moves.
        val length = minOf(from.dataLength, data.length - fromIndex)
        var code = data.substring(
            startIndex = fromIndex,
            endIndex = fromIndex + length
        )
        var textLength = length

        // If the window has no separator, a variable-length value takes up to dataLength
        // characters, just like a fixed-length one.
        if (from.needsFunctionCode) {
            val code1Index = code.indexOf(groupSeparator)
            if (code1Index != -1) {
                code = data.substring(
                    fromIndex,
                    fromIndex + code1Index
                )
                // Adding the separator's length consumes it, so the next getBarcodeElement call
                // starts at the following identifier rather than at the separator.
                textLength = code1Index + groupSeparator.toString().length
            }
        }
        fromIndex += textLength
        return code
    }

    /**
     * Converts a date string read as yyMMdd into a Calendar, and returns null for null input. A
     * string of 0 or 1 characters makes substring(0, 2) throw, and the exception propagates to
     * getResultOf.
     */
    private fun getNormalizedDate(dateString: String?): Calendar? {
        var normalized: Calendar? = null
        dateString?.let {
            val firstDigits = dateString.substring(0, 2)
            // When the string starts with 00, characters 2 to 5 are parsed as yyMM and moved to
            // the month end: 002406 reads 2406 and gives the last day of June of year 24, as
            // SimpleDateFormat resolves two-digit years.
            if (firstDigits == "00") {
                val year = dateString.substring(2, 6)
                normalized = endOfMonth(date(year, "yyMM"))
            } else if (dateString.length > 3) {
                // Characters 4 and 5 are the dd part of yyMMdd, and 00 there makes the date
                // month-end: 251200 gives December 31 of year 25. Strings of four or five
                // characters make this substring call throw.
                val monthDigits = dateString.substring(4, 6)
                if (monthDigits == "00") {
                    val yearMonth = dateString.substring(0, 4)
                    normalized = endOfMonth(date(yearMonth, "yyMM"))
                } else {
                    normalized = date(dateString, "yyMMdd")
                }
            } else {
                // Strings of three characters or fewer that do not start with 00 are parsed with
                // the full yyMMdd pattern.
                normalized = date(dateString, "yyMMdd")
            }
        }
        return normalized
    }

    /**
     * Builds a map keyed by each element's applicationIdentifier. A placeholder field such as
     * 3102000150 is found under the 310d entry and stored with the value 0001.50, so the decimal
     * position survives only inside the value. If an identifier appears twice, the later value
     * overwrites the earlier one.
     */
    private fun parse(input: String): Map<String, String> {
        val data = HashMap<String, String>()
        var actualInput = input

        if (actualInput.startsWith(ean128StartCode)) // remove leading encoding indicator if present
            actualInput = actualInput.substring(3)

        // The reset is needed because fromIndex lives on the object and would otherwise keep the
        // end position of the previous call.
        fromIndex = 0
        // Each pass moves fromIndex forward by at least one, either by reading an identifier and
        // its value or by the three-character skip, so the loop always ends.
        while (fromIndex < actualInput.length) {
            // A null element means those characters were skipped, and no entry is added for them.
            getBarcodeElement(actualInput, false)?.let { barcodeElement ->
                var code = getCodeOf(actualInput, barcodeElement)

                // position counts digits from the right, so the code 000150 with position 2
                // becomes 0001.50. A position larger than the code length makes substring throw,
                // and getResultOf turns that into the raw fallback.
                if (barcodeElement.position > 0) {
                    code = code.substring(
                        0,
                        code.length - barcodeElement.position
                    ) + localeIndependentDecimalSeparator + code.substring(
                        code.length - barcodeElement.position,
                        code.length
                    )
                }
                data[barcodeElement.applicationIdentifier] = code
            }
        }
        return data
    }

    /**
     * getResultOf calls this at the start of every call. Each call therefore replaces all entries
     * with new BarcodeElement objects, and any position left by an earlier parse is dropped.
     */
    private fun prepareBarcodeElements() {
        barcodeElements["00"] = BarcodeElement("00", "SerialShippingContainerCode", 2, BarcodeElement.DataType.Numeric, 18, false)

        barcodeElements["01"] = BarcodeElement("01", "EAN-NumberOfTradingUnit", 2, BarcodeElement.DataType.Numeric, 14, false)
        barcodeElements["02"] = BarcodeElement("02", "EAN-NumberOfTheWaresInTheShippingUnit", 2, BarcodeElement.DataType.Numeric, 14, false)

        barcodeElements["10"] = BarcodeElement("10", "Charge_Number", 2, BarcodeElement.DataType.AlphaNumeric, 20, true)

        barcodeElements["11"] = BarcodeElement("11", "ProducerDate_JJMMDD", 2, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["12"] = BarcodeElement("12", "DueDate_JJMMDD", 2, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["13"] = BarcodeElement("13", "PackingDate_JJMMDD", 2, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["15"] = BarcodeElement("15", "MinimumDurabilityDate_JJMMDD", 2, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["17"] = BarcodeElement("17", "ExpiryDate_JJMMDD", 2, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["20"] = BarcodeElement("20", "ProductModel", 2, BarcodeElement.DataType.Numeric, 2, false)
        barcodeElements["21"] = BarcodeElement("21", "SerialNumber", 2, BarcodeElement.DataType.AlphaNumeric, 20, true)
        barcodeElements["22"] = BarcodeElement("22", "HIBCCNumber", 2, BarcodeElement.DataType.AlphaNumeric, 29, false)
        barcodeElements["240"] = BarcodeElement("240", "PruductIdentificationOfProducer", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["241"] = BarcodeElement("241", "CustomerPartsNumber", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["250"] = BarcodeElement("250", "SerialNumberOfAIntegratedModule", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["251"] = BarcodeElement("251", "ReferenceToTheBasisUnit", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["252"] = BarcodeElement("252", "GlobalIdentifierSerialisedForTrade", 3, BarcodeElement.DataType.Numeric, 2, false)

        barcodeElements["30"] = BarcodeElement("30", "AmountInParts", 2, BarcodeElement.DataType.Numeric, 8, true)
        // Each of these d keys covers ten input identifiers that share a three-digit prefix. The
        // fourth input digit only sets the decimal position.
        barcodeElements["310d"] = BarcodeElement("310d", "NetWeight_Kilogram", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["311d"] = BarcodeElement("311d", "Length_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["312d"] = BarcodeElement("312d", "Width_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["313d"] = BarcodeElement("313d", "Heigth_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["314d"] = BarcodeElement("314d", "Surface_SquareMeter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["315d"] = BarcodeElement("315d", "NetVolume_Liters", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["316d"] = BarcodeElement("316d", "NetVolume_CubicMeters", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["320d"] = BarcodeElement("320d", "NetWeight_Pounds", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["321d"] = BarcodeElement("321d", "Length_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["322d"] = BarcodeElement("322d", "Length_Feet", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["323d"] = BarcodeElement("323d", "Length_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["324d"] = BarcodeElement("324d", "Width_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["325d"] = BarcodeElement("325d", "Width_Feed", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["326d"] = BarcodeElement("326d", "Width_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["327d"] = BarcodeElement("327d", "Heigth_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["328d"] = BarcodeElement("328d", "Heigth_Feed", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["329d"] = BarcodeElement("329d", "Heigth_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["330d"] = BarcodeElement("330d", "GrossWeight_Kilogram", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["331d"] = BarcodeElement("331d", "Length_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["332d"] = BarcodeElement("332d", "Width_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["333d"] = BarcodeElement("333d", "Heigth_Meter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["334d"] = BarcodeElement("334d", "Surface_SquareMeter", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["335d"] = BarcodeElement("335d", "GrossVolume_Liters", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["336d"] = BarcodeElement("336d", "GrossVolume_CubicMeters", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["337d"] = BarcodeElement("337d", "KilogramPerSquareMeter", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["340d"] = BarcodeElement("340d", "GrossWeight_Pounds", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["341d"] = BarcodeElement("341d", "Length_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["342d"] = BarcodeElement("342d", "Length_Feet", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["343d"] = BarcodeElement("343d", "Length_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["344d"] = BarcodeElement("344d", "Width_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["345d"] = BarcodeElement("345d", "Width_Feed", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["346d"] = BarcodeElement("346d", "Width_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["347d"] = BarcodeElement("347d", "Heigth_Inches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["348d"] = BarcodeElement("348d", "Heigth_Feed", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["349d"] = BarcodeElement("349d", "Heigth_Yards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["350d"] = BarcodeElement("350d", "Surface_SquareInches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["351d"] = BarcodeElement("351d", "Surface_SquareFeet", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["352d"] = BarcodeElement("352d", "Surface_SquareYards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["353d"] = BarcodeElement("353d", "Surface_SquareInches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["354d"] = BarcodeElement("354d", "Surface_SquareFeed", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["355d"] = BarcodeElement("355d", "Surface_SquareYards", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["356d"] = BarcodeElement("356d", "NetWeight_TroyOunces", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["357d"] = BarcodeElement("357d", "NetVolume_Ounces", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["360d"] = BarcodeElement("360d", "NetVolume_Quarts", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["361d"] = BarcodeElement("361d", "NetVolume_Gallonen", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["362d"] = BarcodeElement("362d", "GrossVolume_Quarts", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["363d"] = BarcodeElement("363d", "GrossVolume_Gallonen", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["364d"] = BarcodeElement("364d", "NetVolume_CubicInches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["365d"] = BarcodeElement("365d", "NetVolume_CubicFeet", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["366d"] = BarcodeElement("366d", "NetVolume_CubicYards", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["367d"] = BarcodeElement("367d", "GrossVolume_CubicInches", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["368d"] = BarcodeElement("368d", "GrossVolume_CubicFeet", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["369d"] = BarcodeElement("369d", "GrossVolume_CubicYards", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["37"] = BarcodeElement("37", "QuantityInParts", 2, BarcodeElement.DataType.Numeric, 8, true)

        barcodeElements["390d"] = BarcodeElement("390d", "AmountDue_DefinedValutaBand", 4, BarcodeElement.DataType.Numeric, 15, true)
        barcodeElements["391d"] = BarcodeElement("391d", "AmountDue_WithISOValutaCode", 4, BarcodeElement.DataType.Numeric, 18, true)
        barcodeElements["392d"] = BarcodeElement("392d", "BePayingAmount_DefinedValutaBand", 4, BarcodeElement.DataType.Numeric, 15, true)
        barcodeElements["393d"] = BarcodeElement("393d", "BePayingAmount_WithISOValutaCode", 4, BarcodeElement.DataType.Numeric, 18, true)

        barcodeElements["400"] = BarcodeElement("400", "JobNumberOfGoodsRecipient", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["401"] = BarcodeElement("401", "ShippingNumber", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["402"] = BarcodeElement("402", "DeliveryNumber", 3, BarcodeElement.DataType.Numeric, 17, false)
        barcodeElements["403"] = BarcodeElement("403", "RoutingCode", 3, BarcodeElement.DataType.AlphaNumeric, 30, true)

        barcodeElements["410"] = BarcodeElement("410", "EAN_UCC_GlobalLocationNumber(GLN)_GoodsRecipient", 3, BarcodeElement.DataType.Numeric, 13, false)
        barcodeElements["411"] = BarcodeElement("411", "EAN_UCC_GlobalLocationNumber(GLN)_InvoiceRecipient", 3, BarcodeElement.DataType.Numeric, 13, false)
        barcodeElements["412"] = BarcodeElement("412", "EAN_UCC_GlobalLocationNumber(GLN)_Distributor", 3, BarcodeElement.DataType.Numeric, 13, false)
        barcodeElements["413"] = BarcodeElement("413", "EAN_UCC_GlobalLocationNumber(GLN)_FinalRecipient", 3, BarcodeElement.DataType.Numeric, 13, false)
        barcodeElements["414"] = BarcodeElement("414", "EAN_UCC_GlobalLocationNumber(GLN)_PhysicalLocation", 3, BarcodeElement.DataType.Numeric, 13, false)
        barcodeElements["415"] = BarcodeElement("415", "EAN_UCC_GlobalLocationNumber(GLN)_ToBilligParticipant", 3, BarcodeElement.DataType.Numeric, 13, false)

        barcodeElements["420"] = BarcodeElement("420", "ZipCodeOfRecipient_withoutCountryCode", 3, BarcodeElement.DataType.AlphaNumeric, 20, true)
        barcodeElements["421"] = BarcodeElement("421", "ZipCodeOfRecipient_withCountryCode", 3, BarcodeElement.DataType.AlphaNumeric, 12, true)
        barcodeElements["422"] = BarcodeElement("422", "BasisCountryOfTheWares_ISO3166Format", 3, BarcodeElement.DataType.Numeric, 3, false)

        barcodeElements["7001"] = BarcodeElement("7001", "Nato Stock Number", 4, BarcodeElement.DataType.Numeric, 13, false)

        barcodeElements["8001"] = BarcodeElement("8001", "RolesProducts", 4, BarcodeElement.DataType.Numeric, 14, false)
        barcodeElements["8002"] = BarcodeElement("8002", "SerialNumberForMobilePhones", 4, BarcodeElement.DataType.AlphaNumeric, 20, true)
        barcodeElements["8003"] = BarcodeElement("8003", "GlobalReturnableAssetIdentifier", 4, BarcodeElement.DataType.AlphaNumeric, 34, true)
        barcodeElements["8004"] = BarcodeElement("8004", "GlobalIndividualAssetIdentifier", 4, BarcodeElement.DataType.Numeric, 30, true)
        barcodeElements["8005"] = BarcodeElement("8005", "SalesPricePerUnit", 4, BarcodeElement.DataType.Numeric, 6, false)
        barcodeElements["8006"] = BarcodeElement("8006", "IdentifikationOfAProductComponent", 4, BarcodeElement.DataType.Numeric, 18, false)
        barcodeElements["8007"] = BarcodeElement("8007", "IBAN", 4, BarcodeElement.DataType.AlphaNumeric, 30, true)
        barcodeElements["8008"] = BarcodeElement("8008", "DataAndTimeOfManufacturing", 4, BarcodeElement.DataType.Numeric, 12, true)
        barcodeElements["8018"] = BarcodeElement("8018", "GlobalServiceRelationNumber", 4, BarcodeElement.DataType.Numeric, 18, false)
        barcodeElements["8020"] = BarcodeElement("8020", "NumberBillCoverNumber", 4, BarcodeElement.DataType.AlphaNumeric, 25, false)

        barcodeElements["8100"] = BarcodeElement("8100", "CouponExtendedCode_NSC_offerCcode", 4, BarcodeElement.DataType.Numeric, 10, false)
        barcodeElements["8101"] = BarcodeElement("8101", "CouponExtendedCode_NSC_offerCcode_EndOfOfferCode", 4, BarcodeElement.DataType.Numeric, 14, false)
        barcodeElements["8102"] = BarcodeElement("8102", "CouponExtendedCode_NSC", 4, BarcodeElement.DataType.Numeric, 6, false)

        barcodeElements["90"] = BarcodeElement("90", "InformationForBilateralCoordinatedApplications", 2, BarcodeElement.DataType.AlphaNumeric, 30, true)
    }

    /**
     * Public entry point. Inputs longer than 14 characters are parsed as identifier fields, and
     * 13-character inputs starting with 2 are read as a code with an embedded quantity. Every
     * other input is wrapped unchanged, and every path returns a non-null BarcodeData.
     */
    fun getResultOf(data: String): BarcodeData? {
        prepareBarcodeElements()

        when {
            data.length > 14 -> {
                // Removing the parentheses turns human-readable forms such as (01)… into the plain
                // run of digits that parse expects. ignoreCase has no effect on these characters.
                var barCode = data.replace("(", "", true)
                barCode = barCode.replace(")", "", true)

                try {
                    // For (01)04012345678901(17)251231(10)AB12, the map holds 01=04012345678901,
                    // 17=251231 and 10=AB12. The 10 value ends at the end of the input because no
                    // group separator follows it.
                    val r = parse(barCode)
                    if (r.isNotEmpty()) {
                        // The field 17 is preferred over 15. Both are normalized eagerly, so a
                        // malformed 15 triggers the fallback even when 17 is valid. For 251231 the
                        // expiry becomes December 31 of year 25.
                        val validThru = getNormalizedDate(r["17"])
                        val bestBefore = getNormalizedDate(r["15"])
                        // The quantity comes from 310d, which already carries its decimal point,
                        // or otherwise from 37. BigDecimal throws NumberFormatException on a
                        // non-numeric value, and the catch below handles it.
                        return BarcodeData(
                                code = r["01"] ?: r["02"],
                                lot = r["10"],
                                expireDate = (validThru ?: bestBefore)?.time,
                                quantity = (r["310d"] ?: r["37"])?.let { x -> BigDecimal(x) },
                                extraBarcode01 = r["02"],
                                extraBarcode02 = r["00"]
                        )
                    }
                    // Reached when no identifier in the input was recognised, so the map is empty.
                    return BarcodeData(data)
                } catch (ignored: Exception) {
                    // Any Exception from parsing, date normalization or number conversion falls
                    // back to the raw input.
                    return BarcodeData(data)
                }
            }
            // This check runs only after the branch for lengths above 14, so it sees inputs of 14
            // characters or fewer.
            data.length == 13 && (data.startsWith("2") || data.startsWith("02")) -> {
                // The first six characters become note. Character 6 and the final character are
                // left out of both note and value.
                val ean = data.substring(0, 6)
                // For a 13-character input this is always five characters, at indices 7 to 11.
                val value = data.substring(7, data.length - 1)
                // The last three of the five digits become the fraction: 2001234012347 gives value
                // 01234, text 01.234 and quantity 1.234.
                val text = value.substring(0, value.length - 3) + localeIndependentDecimalSeparator + value.substring(value.length - 3, value.length)

                try {
                    return BarcodeData(
                            code = data,
                            quantity = BigDecimal(text),
                            note = ean
                    )
                } catch (ignored: Exception) {}
                // Reached when BigDecimal rejects text, for example when the value digits contain
                // a letter.
                return BarcodeData(data)
            }
            else -> {
                // Inputs of 14 characters or fewer that fail the 13-character check are returned
                // without interpretation.
                return BarcodeData(data)
            }
        }
    }
}
