package com.norlezo.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.norlezo.app.NorlezoApplication;

/**
 * Takes one picture through the device's camera app and hands it to NorlezoApplication, where
 * MainActivity picks it up when this activity finishes with RESULT_OK.
 */
public class CameraActivity extends Activity {

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            NorlezoApplication application = (NorlezoApplication)getApplication();
            application.setLastImageFromCamera((Bitmap) data.getExtras().get("data"));
        }
        setResult(resultCode);
        finish();
    }
}
