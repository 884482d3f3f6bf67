/*
 * Displays four strings from intent extras and treats keystrokes from physical input devices as
 * scanner input. On key-up, characters build up in scannedInput; ENTER either hands a string of at
 * least eight characters to BarcodeHandler or closes the screen. Scans delivered through
 * onBarcodeResult go to the same handler. BACK, clickBack and onBackPressed all just finish.
 */
package com.aldatix.basket.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BarcodeActivity;
import com.aldatix.shared.utils.BarcodeHandler;

// Shows four labels passed as intent extras.
// Hardware key input is collected and handled as a barcode on ENTER.
public class FullscreenCountActivity extends BarcodeActivity {
    /** Characters collected from hardware key events until ENTER. */
    String scannedInput = "";

    /**
     * Every hardware event returns false, ACTION_DOWN included, so those keys never reach focused
     * views or the default key handling; only key-up events change state.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // events with device id -1 (virtual keyboard) keep the default behavior
        if(String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1")) {
            return super.dispatchKeyEvent(event);
        }
        // hardware key events (e.g. a built-in scanner): collect characters until ENTER
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                // Eight characters is the shortest accepted barcode; for example, ENTER after
                // "1234567" (seven characters) closes the screen instead of scanning.
                if(scannedInput.length() >= 8) {
                    BarcodeHandler.handleBarcode(this, scannedInput);
                    scannedInput = "";
                    return false;
                }

                finish();
                scannedInput = "";
                return false;
            } else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                finish();

                scannedInput = "";
                return false;
            }
            // getUnicodeChar returns 0 for keys with no printable character, so such a key is
            // skipped and does not count toward the eight-character minimum.
            int unicodeChar = event.getUnicodeChar();
            if (unicodeChar != 0) {
                scannedInput += (char)unicodeChar;
            }
        }
        return false;
    }

    @Override
    protected void onBarcodeResult(String barcodeResultText, boolean forcePendingSearch) {
        scannedInput = "";
        BarcodeHandler.handleBarcode(this, barcodeResultText);
    }

    @Override
    public void clickBack(View v) {
        finish();
    }

    TextView  text1View, text2View, text3View, text4View;

    @Override
    public void initializeUIElements() {
        text1View = findViewById(R.id.txt1);
        text2View = findViewById(R.id.txt2);
        text3View = findViewById(R.id.txt3);
        text4View = findViewById(R.id.txt4);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_count);

        // A missing extra yields null, which the text view shows as empty text.
        String text1 = getIntent().getStringExtra("txt1s");
        String text2 = getIntent().getStringExtra("txt2s");
        String text3 = getIntent().getStringExtra("txt3s");
        String text4 = getIntent().getStringExtra("txt4s");

        text1View.setText(text1);
        text2View.setText(text2);
        text3View.setText(text3);
        text4View.setText(text4);
    }
}
