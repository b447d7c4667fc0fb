/*
 * Checks that launching the app through Phone after a first start cut short still opens
 * LanguageActivity, and that both of its language buttons become enabled within 10000 ms.
 */
package com.dorrero.android.swissescanner;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorrero.android.brandmark.core.backend.BrandmarkDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void freshInstallShowsTheLanguageChoice() throws Exception
    {
        // A first start that ended after the database was opened and before the asset was copied.
        BrandmarkDatabaseHelper died = new BrandmarkDatabaseHelper(RuntimeEnvironment.getApplication(), true);
        died.getReadableDatabase();
        died.close();
        Activity start = Phone.launch();
        assertTrue(start instanceof LanguageActivity);
        // Phone.await returns the condition's last value, so this fails if either button is still
        // disabled once 10000 ms of polling have passed.
        assertTrue(Phone.await(() -> start.findViewById(R.id.btnEng).isEnabled()
                && start.findViewById(R.id.btnMan).isEnabled(), 10000));
    }
}
