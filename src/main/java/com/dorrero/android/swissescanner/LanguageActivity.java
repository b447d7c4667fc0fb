/*
 * Lets the user pick one of two language codes once the brand controller has reported event code
 * 3117. Both buttons start disabled; handleEvent enables them on that event when the activity was
 * opened with the "change" extra or the stored language contains "na", and otherwise goes straight
 * to HomeActivity. Event code 3000 asks the controller for its configuration. A button moves on to
 * HomeActivity only when setLanguage returns true, so a failed set leaves the user here.
 */
package com.dorrero.android.swissescanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.dorrero.android.brandmark.BrandmarkController;
import com.dorrero.android.brandmark.Event;
import com.dorrero.android.brandmark.Listener;

public class LanguageActivity extends Activity
{
    private final String languageLabel = "Language";
    private final String choiceLabel   = "Choice";

    private static final String[] languages = {"en", "zh"};

    private boolean changing = false;
    /**
     * Ensures only the first 3117 event acts, so later ones neither re-enable buttons nor start
     * HomeActivity twice.
     */
    private boolean languageChosen = false;

    private ImageButton engButton;
    private ImageButton manButton;

    private BrandmarkController brandManager;

    private void handleEvent(Event e)
    {
        switch ( e.getCode() ) {
        case 3000:
            brandManager.requestConfig();
            break;
        case 3117:
            if (!languageChosen) {
                languageChosen = true;
                if (changing || brandManager.getLanguage().contains("na")) {
                    engButton.setEnabled(true);
                    manButton.setEnabled(true);
                }
                else {
                    Intent toScan = new Intent(getApplicationContext(), HomeActivity.class);
                    toScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toScan);
                    finish();
                }
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        // Raises the priority of the thread running onCreate, which is the UI thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Absent extra means false, which lets a stored language skip the choice.
        changing = getIntent().getBooleanExtra("change", false);

        languageChosen = false;

        engButton = (ImageButton) findViewById(R.id.btnEng);
        engButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (brandManager.setLanguage(languages[0])) {
                    Intent toScan = new Intent(getApplicationContext(), HomeActivity.class);
                    toScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toScan);
                    finish();
                }
            }
        });
        // Disabled until handleEvent enables them; this also keeps the click listeners, which use
        // brandManager, from running before it is assigned below.
        engButton.setEnabled(false);
        manButton = (ImageButton) findViewById(R.id.btnMan);
        manButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (brandManager.setLanguage(languages[1])) {
                    Intent toScan = new Intent(getApplicationContext(), HomeActivity.class);
                    toScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(toScan);
                    finish();
                }
            }
        });
        manButton.setEnabled(false);

        // Assigned after both buttons exist, because events passed to handleEvent enable or bypass
        // them.
        brandManager = BrandmarkController.getInstance(getApplicationContext());
        brandManager.setListener(new Listener<com.dorrero.android.brandmark.Event>()
        {
            @Override
            public void onEvent(com.dorrero.android.brandmark.Event e)
            {
                handleEvent(e);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
}
