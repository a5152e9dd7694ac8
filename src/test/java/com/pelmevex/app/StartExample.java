/*
 * Launches the app as the tests do and prints the texts of countryCodeTV, queryBenefitLeftTV and
 * additionQueryBenefitLeftTV; it asserts nothing, so it fails only if launching or loading times
 * out.
 */
package com.pelmevex.app;

import android.widget.TextView;

import com.pelmevex.app.ui.activities.MainActivity;

import org.junit.Test;

/**
 * The README's start command: the stand-in server, the stand-in store bound as the host would, and
 * MainActivity launched through the manifest's launcher intent; prints what the first screen shows.
 */
public class StartExample extends AppTestBase {

    @Test
    public void start() {
        MainActivity activity = launchAndLoad();
        for (int id : new int[]{R.id.countryCodeTV, R.id.queryBenefitLeftTV, R.id.additionQueryBenefitLeftTV})
            System.out.println(((TextView) activity.findViewById(id)).getText());
    }
}
