/*
 * Starts MainActivity and checks the Start page: its quote comes from the quote array and its
 * buttons are shown. It then checks that each drawer position opens its fragment class, and that
 * the Start page's buttons still work after its view is rebuilt by detaching and reattaching it.
 */
package com.midania.designcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsStartPageAndEveryDrawerPageOpens() {
        MainActivity activity = AppDriver.start();
        assertTrue(AppDriver.page(activity) instanceof StartFragment);
        String quote = ((TextView) activity.findViewById(R.id.text_quote)).getText().toString();
        // The quote must be one of the entries of the quote array.
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.quote_array)).contains(quote));
        for (int id : new int[]{R.id.btn_newDesign, R.id.btn_import, R.id.btn_openDesign, R.id.btn_save,
                R.id.btn_edit, R.id.btn_export, R.id.btn_add_custom_image, R.id.btn_save_custom_image,
                R.id.btn_discard_saved_design}) {
            assertTrue(activity.findViewById(id).isShown());
        }

        Class<?>[] pages = {StartFragment.class, ImageSettingsFragment.class, DesignToolsFragment.class,
                PropertiesFragment.class};
        // Goes from position 3 down to 0, so the loop ends on the Start page, which the detach
        // check below needs.
        for (int position = 3; position >= 0; position--) {
            AppDriver.openPage(activity, position);
            assertEquals(pages[position], AppDriver.page(activity).getClass());
        }

        // The Start page still answers its buttons once its view is made anew while it stays attached.
        Fragment start = AppDriver.page(activity);
        // commitNow runs each transaction at once: detach tears down the Start page's view and
        // attach builds a new one.
        activity.getSupportFragmentManager().beginTransaction().detach(start).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(start).commitNow();
        // The click must reach a listener on the new view and open the image settings page.
        AppDriver.click(activity, R.id.btn_newDesign);
        assertTrue(AppDriver.page(activity) instanceof ImageSettingsFragment);
    }
}
