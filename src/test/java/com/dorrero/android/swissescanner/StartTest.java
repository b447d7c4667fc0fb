package com.dorrero.android.swissescanner;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void freshInstallShowsTheLanguageChoice() throws Exception
    {
        Activity start = Phone.launch();
        assertTrue(start instanceof LanguageActivity);
        assertTrue(Phone.await(() -> start.findViewById(R.id.btnEng).isEnabled()
                && start.findViewById(R.id.btnMan).isEnabled(), 10000));
    }
}
