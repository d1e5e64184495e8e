/*
 * Opens the full version screen from the menu and checks two things. Without a purchase the screen
 * reports not active. A canceled purchase shows the canceled dialog once the screen comes back
 * into view.
 */
package com.braleza.aviator.fullversion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.braleza.aviator.MenuNav;
import com.braleza.aviator.R;
import com.braleza.aviator.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FullVersionActivityTest {

    @Test
    public void notActiveAndBuyingIsDeclinedWithTheCancelDialog() throws Exception {
        ActivityController<FullVersionActivity> screen = MenuNav.open("MENU_FULL_VERSION", FullVersionActivity.class);
        FullVersionActivity fv = screen.get();
        // The active line is the active label and the word for no, joined by one space.
        assertEquals(fv.getString(R.string.full_version_active) + " " + fv.getString(R.string.no),
                TestApp.text(fv, R.id.fvActiveView));

        fv.findViewById(R.id.purchaseCancelButton).performClick();
        // Idling lets the canceled purchase result be posted before the screen is paused and
        // resumed.
        ShadowLooper.idleMainLooper();
        // the store's purchase screen covered this one; the dialog shows when it is back
        screen.pause().resume();
        ShadowLooper.idleMainLooper();

        // The latest dialog is the canceled one, with its own title and text.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(fv.getString(R.string.dlg_title_canceled), shadowOf(dialog).getTitle().toString());
        assertEquals(fv.getString(R.string.dlg_text_canceled), shadowOf(dialog).getMessage().toString());
    }
}
