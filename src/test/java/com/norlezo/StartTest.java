package com.norlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.util.SettingsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startShowsOverlayOverLoginForm() {
        MainActivity activity = launch().get();
        String id = SettingsHelper.getInstallationID(RuntimeEnvironment.getApplication());
        assertNotNull(id);
        View header = activity.findViewById(R.id.linearLayout);
        assertEquals(0xFF4A148C, ((ColorDrawable) header.getBackground()).getColor());
    }
}
