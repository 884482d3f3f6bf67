/*
 * Runs three barcode strings through BarcodeParser.INSTANCE.getResultOf and checks the code, note
 * and quantity it puts into BarcodeData.
 */
package com.aldatix.libraries.core.barcode.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldatix.libraries.core.barcode.parser.common.BarcodeData;

import java.math.BigDecimal;

import org.junit.Test;

public class BarcodeParserTest {

    @Test
    public void gs1KeepsTheItemCodeAndTheKilogramDecimals() {
        BarcodeData data = BarcodeParser.INSTANCE.getResultOf("(01)04012345678901(3103)001250(10)LOT7");
        assertEquals("04012345678901", data.getCode());
        // BigDecimal.equals also compares scale, so the three decimals of (3103) must survive:
        // 001250 is expected as 1.250, and 1.25 would fail.
        assertEquals(new BigDecimal("1.250"), data.getQuantity());
    }

    @Test
    public void variableWeightEanLooksUpByItsPrefix() {
        BarcodeData data = BarcodeParser.INSTANCE.getResultOf("2123456012345");
        assertEquals("2123456012345", data.getCode());
        // The note is expected to hold the first six characters of the code.
        assertEquals("212345", data.getNote());
        assertEquals(new BigDecimal("1.234"), data.getQuantity());
    }

    @Test
    public void malformedGs1FallsBackToTheRawCode() {
        BarcodeData data = BarcodeParser.INSTANCE.getResultOf("(01)04012345678901(3103)00X250");
        assertEquals("(01)04012345678901(3103)00X250", data.getCode());
        assertNull(data.getQuantity());
    }
}
