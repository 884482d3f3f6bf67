/*
 * Downloads an invoice PDF and displays it, with print and share actions. launch passes a
 * PostedHeader as the "invoice" extra. onCreate shows a progress dialog and requests the bytes
 * from the server. On success the bytes are kept in memory, written to a temp file in the cache
 * dir and rendered; on error a dialog finishes the activity. Share and print first check the
 * storage permission. onRequestPermissionsResult resumes whichever action was waiting, and
 * onDestroy deletes the temp file.
 */
package com.aldatix.shared.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.libraries.core.permissions.PermissionsHelper;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.managers.DialogManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.models.PostedHeader;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.utils.KotlinUtils;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class PdfViewerActivity extends BaseActivity {

    /**
     * Temp copy of the PDF used only for sharing; null until a save succeeds or after a failed
     * save.
     */
    File pdfFile;
    PDFView pdfView;
    AppCompatTextView titleView;
    PostedHeader postedHeader;
    /**
     * Raw response body; null until the download completes, which print and share both check.
     */
    byte[] pdfBytes;

    private void displayPdf() {
        // Renders from memory, not from pdfFile, so a failed save still leaves the document
        // visible.
        pdfView.fromBytes(pdfBytes).load();
    }

    private void savePdfToFile() {
        try {

            File path = getCacheDir();
            // createTempFile inserts a unique part between prefix and suffix, e.g. prefix
            // "42-INV1-2" gives a name like "42-INV1-2<unique>.pdf", so reopening the same invoice
            // never collides.
            pdfFile = File.createTempFile(postedHeader.getCustomerId() + "-" + postedHeader.getPostedHeaderId() + "-" + postedHeader.getType(), ".pdf", path);

            FileOutputStream fos = new FileOutputStream(pdfFile);

            fos.write(pdfBytes);
            fos.flush();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed and the field reset, so sharePdf will try saving
            // again.
            if (pdfFile != null) pdfFile.delete();
            pdfFile = null;
        }
    }

    /**
     * onCreate reads the extra back with getSerializableExtra and casts it to PostedHeader.
     */
    public static void launch(PostedHeader invoice, Activity activity) {

        Intent intent = new Intent(activity, PdfViewerActivity.class);

        intent.putExtra("invoice", invoice);
        activity.startActivity(intent);
    }

    /**
     * If the permission is missing it is requested through PermissionsHelper. A grant with any
     * request code other than 1 re-enters here with a null view.
     */
    public void clickDocumentPrint(View view) {

        if(PermissionsHelper.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if(pdfBytes != null) {
                DialogManager.showToast(TranslationManager.translate("MessagePleaseWait"));
                // The output name is postedHeaderId + "_" + type, e.g. "INV1_2".
                KotlinUtils.preparePdfFile(pdfBytes, postedHeader.getPostedHeaderId() + "_" + postedHeader.getType());

            } else {
                dialogManager.showErrorWithCallback(TranslationManager.translate("CouldNotFindInvoice"), new DialogManager.DialogCompletionListener(){
                    @Override
                    public void didCompletedPositive() {
                        finish();
                    }
                });
            }
        } else {
            PermissionsHelper.askPermissionsFor(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    public void clickShare(View view) {

        if(checkStoragePermission()) {

            sharePdf();
        }
    }

    /**
     * Returns true only when already granted. Otherwise it starts a request with code 1 and
     * returns false, and sharing resumes in onRequestPermissionsResult.
     */
    public  boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("PDF_VIEWER","Permission is granted");
                return true;
            } else {
                Log.v("PDF_VIEWER","Permission is revoked");
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("PDF_VIEWER","Permission is granted");
            return true;
        }
    }

    public void sharePdf() {
        try {
            // Saves lazily when the save in onCreate failed. If pdfFile is still null,
            // getUriForFile fails and the catch below shows a toast.
            if (pdfFile == null && pdfBytes != null) savePdfToFile();
            Intent intentShareFile = new Intent(Intent.ACTION_SEND);
            intentShareFile.setType("application/pdf");
            // The authority is the package name plus ".files", which must match a FileProvider
            // declared in the manifest. The read-grant flag lets the chosen app open the content
            // URI.
            intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".files", pdfFile));
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, postedHeader.getPostedHeaderId());
            intentShareFile.putExtra(Intent.EXTRA_TEXT, "");

            startActivity(Intent.createChooser(intentShareFile, "Share File"));

        } catch (Exception e) {
            e.printStackTrace();
            DialogManager.showToast(TranslationManager.translate("CouldNotFindInvoice"));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);

        pdfView = findViewById(R.id.pdfView);
        titleView = findViewById(R.id.title);

        // The extra must be present; its id is used as title, URL part and share subject.
        postedHeader = (PostedHeader) getIntent().getSerializableExtra("invoice");
        titleView.setText(postedHeader.getPostedHeaderId());

        dialogManager.showProgressMessage("");

        Response.Listener listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // The order matters: bytes are stored before saving, and the file is saved before
                // display, so share finds both ready.
                dialogManager.dismissDialog();
                pdfBytes = response;
                savePdfToFile();
                displayPdf();
            }
        };

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control","no-cache");
        headers.put("Content-Type","application/pdf");

        // Builds the path from the selected customer and the invoice, e.g. customer 7, invoice
        // INV1, type 2 gives "customers/7/invoices/INV1/pdf?type=2".
        ConnectionManager.requestBytes("customers/" + AppUtils.getSelectedCustomer().id + "/invoices/" + postedHeader.getPostedHeaderId() + "/pdf?type=" + postedHeader.getType(), headers, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogManager.dismissDialog();

                dialogManager.showErrorWithCallback(TranslationManager.translate("CouldNotFindInvoice"), new DialogManager.DialogCompletionListener(){
                    @Override
                    public void didCompletedPositive() {
                        finish();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {

        // Removes the temp copy so the cache does not keep one file per viewed invoice.
        if (pdfFile != null && pdfFile.exists()) {

            pdfFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. Code 1 comes from checkStoragePermission (share); any
        // other code re-runs print.
        if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {

            Log.v("PDF_VIEWER","Permission: "+permissions[0]+ "was "+grantResults[0]);
            if (requestCode == 1) sharePdf(); else clickDocumentPrint(null);
        }
    }
}
