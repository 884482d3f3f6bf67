/*
 * Collects barcode reads from several sources and delivers each one to the single abstract
 * onBarcodeResult. Broadcast receivers handle ACTION_BARCODE_DATA,
 * ZEBRA_DATA_WEDGE_INTENT_KEY_ACTION, NEWLAND_INTENT_KEY_ACTION_RESULT and three CipherLab
 * actions. onDecodeComplete takes reader callbacks, dispatchKeyEvent assembles digits typed on an
 * input device, and onActivityResult takes returned results. onResume registers every receiver and
 * claims the external scanner, and onPause undoes each step. The two must stay paired, because
 * unregisterReceiver throws for a receiver that is not registered.
 */
package com.aldatix.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.aldatix.device.DeviceInfo;
import com.aldatix.shared.dialogs.BarcodeScannerDialog;

import external.reader.service.ReaderCallback;
import reader.manager.ReaderManager;

/**
 * Basisklasse für alle Activities mit Barcode Scanner Interaktion.
 * Reagiert auf Barcode Scans und stellt den gescannten Barcode der abgeleiteten Klasse zur Verfügung.
 */
public abstract class BarcodeActivity extends BaseActivity implements ReaderCallback {


    /**
     * Runs on the main thread for every source: receivers registered without a handler and key
     * events run there, and onDecodeComplete posts to it. activityResult is true only for values
     * from onActivityResult.
     */
    protected abstract void onBarcodeResult(@NonNull String barcodeResult, boolean activityResult);

    /**
     * Broadcast contract with the external scanner service: claim and release actions carry
     * EXTRA_SCANNER, EXTRA_PROFILE and EXTRA_PROPERTIES, and reads come back as
     * ACTION_BARCODE_DATA.
     */
    protected static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    protected static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    protected static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    protected static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    protected static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    protected static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    protected static final String ZEBRA_DATA_WEDGE_INTENT_KEY_ACTION = "com.aldatix.sales.zebra.ACTION";
    protected static final String DATA_WEDGE_INTENT_KEY_LABEL_TYPE = "com.symbol.datawedge.label_type";
    protected static final String DATA_WEDGE_INTENT_KEY_DATA = "com.symbol.datawedge.data_string";
    protected static final String DATA_WEDGE_INTENT_KEY_SOURCE = "com.symbol.datawedge.source";
    private static String NEWLAND_MANUFACTURER_NAME = "Newland";
    protected static final String NEWLAND_INTENT_KEY_ACTION_RESULT = "nlscan.action.SCANNER_RESULT";
    private static String NEWLAND_INTENT_KEY_SCAN_BARCODE1 = "SCAN_BARCODE1";
    private static String NEWLAND_INTENT_KEY_ACTION_BAR_SCANCFG = "ACTION_BAR_SCANCFG";
    private static String NEWLAND_INTENT_KEY_ACTION_BAR_SCANCFG_EXTRA = "EXTRA_SCAN_MODE";
    private static String NEWLAND_INTENT_KEY_ACTION_SCANNER_TRIG = "nlscan.action.SCANNER_TRIG";
    private static String NEWLAND_INTENT_KEY_SCAN_STATE_OK = "ok";
    private static String NEWLAND_INTENT_KEY_SCAN_STATE = "SCAN_STATE";

    public BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                // Reads need a version extra of at least 1; a missing version counts as 0 and the
                // read is dropped. Data is trimmed and every space removed, so " 40 12 345 "
                // arrives as 4012345.
                int version = intent.getIntExtra("version", 0);
                if (version >= 1) {
                    // get and trim barcode data
                    String data = intent.getStringExtra("data");
                    if (data == null) {
                        return;
                    }
                    data = data.trim();
                    data = data.replace(" ", "");
                    onBarcodeResult(data, false);

                }
            }
        }
    };

    /**
     * Barcode Scanner
     **/
    protected String barCode = ""; //Holds data from key events

    /*
     * Request a claim to the external scanner Honeywell.
     */
    private void claimScanner() {
        Bundle properties = new Bundle();
        // These properties ask the service to send reads as broadcasts with the
        // ACTION_BARCODE_DATA action, which barcodeDataReceiver listens for.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice").putExtra(EXTRA_SCANNER, "dcs.scanner.imager").putExtra(EXTRA_PROFILE, "DEFAULT").putExtra(EXTRA_PROPERTIES, properties));
    }

    private void releaseScanner() {
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice"));
    }


    public void presentBarcodeScannerForShowroom(){
        BarcodeScannerDialog.present(getSupportFragmentManager());
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Exceptions from unregistering barcodeDataReceiver are swallowed. The three release
            // calls below unregister without such a guard and rely on the matching register calls
            // in onResume.
            unregisterReceiver(barcodeDataReceiver);
        } catch (Exception e) {

        }

        releaseScanner();


        releaseCipherLabDevice();
        releaseZebraDevice();
        releaseNewlandDevice();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // registerCipherLabDevice sets mReaderManager before cipherLabReceiver can receive
        // SERVICE_CONNECTED, which uses that field.
        registerCipherLabDevice();
        registerZebraDevice();
        registerNewlandDevice();
        // register the broadcast receiver, and assign the intent to receive

        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));

        // The claim follows the receiver registration so reads sent right after the claim reach
        // barcodeDataReceiver.
        claimScanner();
    }


    /* End Honeywell ext. Scanner */


    private ReaderCallback mReaderCallback;
    private ReaderManager mReaderManager;

    public ReaderManager getCipherLabReaderManager() {
        // Stores this activity as the callback that cipherLabReceiver hands to setReaderCallback
        // once the service connects.
        mReaderManager = ReaderManager.getInstance(this.getApplicationContext());
        mReaderCallback = this;
        return mReaderManager;
    }

    /* ReaderCallback: */
    @Override
    public IBinder asBinder() {
        return (IBinder) mReaderCallback;
    }

    /**
     * End CipherLab Code
     **/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK and a non-null barcode extra counts; the value is
        // passed on untrimmed with activityResult true.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            String scanResult = data.getStringExtra("barcode");
            if (scanResult != null) {
                onBarcodeResult(scanResult, true);

            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // if this is HID input device
        if (!String.valueOf(event.getDeviceId()).equalsIgnoreCase("-1")) { //if not Command button Key Event for Keyboard
            // Enter and digit keys are consumed on both down and up, so focused views never see
            // them; every other key goes to super.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (event.getKeyCode() >= KeyEvent.KEYCODE_0 && event.getKeyCode() <= KeyEvent.KEYCODE_9)) {

                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Acting only on ACTION_UP keeps each press from counting twice. Enter
                    // delivers the buffer with spaces removed and resets it: keys 4, 2, Enter give
                    // 42, and Enter on an empty buffer delivers an empty string.
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        barCode = barCode.trim();
                        barCode = barCode.replace(" ", "");
                        onBarcodeResult(barCode, false);
                        barCode = "";
                    }
                } else {

                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // For KEYCODE_0 to KEYCODE_9, getUnicodeChar gives the digit character, so
                        // the buffer holds the typed digits.
                        barCode += (char) event.getUnicodeChar();
                    }
                }

                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Cipher lab data wedge stuff
     **/

    @Override
    public void onDecodeComplete(final String s) {
        // Line breaks are removed. runOnUiThread makes onBarcodeResult run on the main thread
        // whichever thread calls this.
        final String S_VALUE = s.replace("\n", "");


        runOnUiThread(new Runnable() {
            public void run() {
                onBarcodeResult(S_VALUE, false);
            }
        });
    }

    /**
     * Zebra data wedge
     **/
    private final BroadcastReceiver zebraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            // The data string extra is passed on as sent, without the trimming applied to
            // ACTION_BARCODE_DATA; a missing extra is ignored.
            if (intent.getAction().contentEquals(ZEBRA_DATA_WEDGE_INTENT_KEY_ACTION)) {
                final String zebraResult = intent.getStringExtra(DATA_WEDGE_INTENT_KEY_DATA);

                if (zebraResult != null) {
                    onBarcodeResult(zebraResult, false);
                }
            }
        }
    };

    private void registerZebraDevice() {
        IntentFilter zebraFilter = new IntentFilter();
        // An intent that carries the default category only matches a filter listing that category,
        // hence CATEGORY_DEFAULT here.
        zebraFilter.addCategory(Intent.CATEGORY_DEFAULT);
        zebraFilter.addAction(ZEBRA_DATA_WEDGE_INTENT_KEY_ACTION);
        registerReceiver(zebraReceiver, zebraFilter);
    }

    private void releaseZebraDevice() {
        unregisterReceiver(zebraReceiver);
    }


    /**
     * Newland data wedge
     **/
    private final BroadcastReceiver newlandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            if (intent.getAction().contentEquals(NEWLAND_INTENT_KEY_ACTION_RESULT)) {
                String newlandResult = intent.getStringExtra(NEWLAND_INTENT_KEY_SCAN_BARCODE1);
                String newlandState = intent.getStringExtra(NEWLAND_INTENT_KEY_SCAN_STATE);
                // A read counts only when SCAN_STATE equals ok and SCAN_BARCODE1 is present; with
                // the constant compared first, a missing state simply fails.
                if (NEWLAND_INTENT_KEY_SCAN_STATE_OK.equals(newlandState) && newlandResult != null) {

                    onBarcodeResult(newlandResult, false);
                }
            }
        }
    };

    private void registerNewlandDevice() {
        // Registers only when DeviceInfo reports NEWLAND_MANUFACTURER_NAME as vendor;
        // releaseNewlandDevice repeats this check so it only unregisters on that vendor.
        if (!DeviceInfo.getVendorName().equals(NEWLAND_MANUFACTURER_NAME)) {
            return;
        }
        Intent scannerCfgIntent = new Intent(
                NEWLAND_INTENT_KEY_ACTION_BAR_SCANCFG);    // init scanner setting
        // Sends the scanner configuration broadcast with EXTRA_SCAN_MODE 3 before listening for
        // results.
        scannerCfgIntent.putExtra(NEWLAND_INTENT_KEY_ACTION_BAR_SCANCFG_EXTRA, 3);
        sendBroadcast(scannerCfgIntent);

        IntentFilter newlandFilter = new IntentFilter();
        newlandFilter.addCategory(Intent.CATEGORY_DEFAULT);
        newlandFilter.addAction(NEWLAND_INTENT_KEY_ACTION_RESULT);
        registerReceiver(newlandReceiver, newlandFilter);
    }

    private void releaseNewlandDevice() {
        if (!DeviceInfo.getVendorName().equals(NEWLAND_MANUFACTURER_NAME)) {
            return;
        }
        unregisterReceiver(newlandReceiver);
    }

    private final BroadcastReceiver cipherLabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            // Both data actions carry the read in Decoder_Data and are handled the same way.
            if (intent.getAction().contentEquals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA")) {
                String decoderData0 = intent
                        .getStringExtra("Decoder_Data");
                if (decoderData0 != null) {
                    onBarcodeResult(decoderData0, false);
                }
            } else if (intent.getAction().contentEquals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")) {
                String decoderData1 = intent
                        .getStringExtra("Decoder_Data");
                if (decoderData1 != null) {
                    onBarcodeResult(decoderData1, false);
                }
            } else if (intent.getAction().contentEquals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")) {
                // On service connection a new configuration is passed to setOutputConfiguration,
                // switched to KeyEvent keyboard emulation and applied with
                // updateOutputConfiguration. Then mReaderCallback is attached so onDecodeComplete
                // receives reads.
                ReaderOutputConfiguration mReaderOutputConfiguration = new ReaderOutputConfiguration();
                mReaderManager.setOutputConfiguration(mReaderOutputConfiguration);

                mReaderOutputConfiguration.enableKeyboardEmulation = KeyboardEmulationType.KeyEvent;
                mReaderManager.updateOutputConfiguration(mReaderOutputConfiguration);

                mReaderManager.setReaderCallback(mReaderCallback);

            }

        }
    };

    private void registerCipherLabDevice() {
        // Refreshes mReaderManager and mReaderCallback on every resume, since
        // releaseCipherLabDevice released the previous manager.
        mReaderManager = getCipherLabReaderManager();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
        filter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
        registerReceiver(cipherLabReceiver, filter);
    }

    private void releaseCipherLabDevice() {
        // Unregisters first, then releases the manager taken in registerCipherLabDevice when there
        // is one.
        unregisterReceiver(cipherLabReceiver);
        if (mReaderManager != null)
            mReaderManager.release();

    }


}
