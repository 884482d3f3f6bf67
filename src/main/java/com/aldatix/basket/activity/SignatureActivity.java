/*
 * Captures a hand-drawn signature from an mPaintView and writes it as a PNG named after the
 * current sales header's id in AppUtils.getFolderPath(). ok checks write permission first. When
 * the permission has to be requested, the save happens in onRequestPermissionsResult instead, once
 * it is granted.
 * saveSignature sets RESULT_OK when the write succeeds and RESULT_CANCELED when it fails, then finishes.
 */
package com.aldatix.basket.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.baktat.blgstuttgart.R;
import com.aldatix.base.BaseActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.managers.TranslationManager;
import com.aldatix.shared.utils.AppUtils;
import com.aldatix.shared.views.mPaintView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends BaseActivity {
    mPaintView paintView;

    /**
     * Draws the view's background (or white if it has none) and then the view itself onto an ARGB
     * bitmap of the view's current size. The view must be laid out, since createBitmap rejects a
     * zero width or height.
     */
    public Bitmap captureView(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) bgDrawable.draw(c); else c.drawColor(Color.WHITE);
        v.draw(c);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bs);

        return b;
    }

    /**
     * Returns true when writing is already allowed. Otherwise it starts a request with code 1 and
     * returns false, so the save moves to onRequestPermissionsResult.
     */
    public boolean hasStoragePermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    public void cancel(View v) {
        finish();
    }


    /**
     * Errors are printed and give RESULT_CANCELED. mkdir creates just the last folder level. The file path joins the
     * folder path and the id directly, so getFolderPath must end with a separator.
     */
    void saveSignature(Bitmap b) {
        FileOutputStream output = null;
        try {
            File root = new File(AppUtils.getFolderPath());

            if(!root.exists()) {
                root.mkdir();
            }
            output = new FileOutputStream(AppUtils.getFolderPath() + BasketManager.getSalesHeader().realmGet$id()+".png");

            if (!b.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Could not write signature");
            }
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
            return;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after the finally block only when the write succeeded, so the caller receives
        // RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }



    public void ok(View v) {
        if(hasStoragePermission()) {
        View content = paintView;
        saveSignature(captureView(content));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        paintView  = findViewById(R.id.paintView);

        DisplayMetrics dm= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Hands the display metrics to paintView before any drawing.
        paintView.init(dm);

        TranslationManager.applyTranslation((Button) findViewById(R.id.btnOk));
        TranslationManager.applyTranslation((Button) findViewById(R.id.btnCancel));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 1 matches the request made in hasStoragePermission; the signature is saved
            // only when writing was allowed, else the screen stays open.
            case 1: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                View content = paintView;
                saveSignature(captureView(content));
                break;
            }
        }
    }
}
