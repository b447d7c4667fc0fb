/*
 * Shows one full-screen information image chosen by the "info" string extra, and turns taps on
 * that image into navigation between sections, external links or a return to the home screen.
 * showSection refills three parallel lists: hotspot rectangles in coordinates relative to the
 * image size, pressed-state images and target section names. The touch handler uses hitTest to
 * find which hotspot was touched, shows its pressed image on press and opens its target on
 * release. The language read in attachBaseContext before onCreate decides which hotspot
 * coordinates are used. A slide-down menu offers the same sections plus home, language change and
 * share.
 */
package com.dorrero.android.swissescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrero.android.brandmark.BrandmarkController;

import java.util.ArrayList;
import java.util.List;

public class InformationActivity extends Activity implements Animation.AnimationListener
{

    private final String logTag = "swissescanner-INFO";

    private ImageView infoImage;
    private ImageButton menuButton;
    private ImageButton scanButton;
    private TextView versionText;
    private LinearLayout menuLayout;

    /**
     * When true, the bottom button sends a plain-text share intent instead of going back home;
     * only the "share" section sets it.
     */
    boolean sharing = false;

    /**
     * Overwritten in attachBaseContext before onCreate runs, and only tested for "zh" to pick
     * hotspot rectangles.
     */
    String language = "en";

    private Animation menuHideAnim, menuShowAnim;

    /**
     * Drawable restored by resetImage when a press ends; only sections that have hotspots set it.
     */
    private int currentImage;
    /**
     * Entry i is the pressed-state drawable for hotspots entry i.
     */
    private List<Integer> downImages;
    private List<RectF> hotspots;
    /**
     * Entry i is the section name passed to showSection when hotspot i is tapped.
     */
    private List<String> targets;

    /**
     * Set only when ACTION_DOWN lands inside a hotspot, so a touch that starts elsewhere never
     * navigates on release.
     */
    private boolean pressed = false;
    /**
     * Written by hitTest as a side effect and read right after it by the touch handler.
     */
    private int hotspotIndex = 0;

    //  tests the touch point against the hotspots (relative coordinates); stores the hit index
    private boolean hitTest(float x, float y)
    {
        // Dividing by the view size maps the touch into the 0..1 range of the hotspot rectangles,
        // e.g. width 1000 and x 600 gives hf 0.6, inside the English howto rectangle's 0.55 to
        // 0.86 span.
        float h = infoImage.getWidth();
        float v = infoImage.getHeight();

        float hf = (1.0f / h) * x;
        float vf = (1.0f / v) * y;

        // Counts the rectangles already passed, so on a hit it equals that rectangle's list
        // position; the first match in list order wins, and on a miss it ends equal to
        // hotspots.size().
        hotspotIndex = 0;
        for ( RectF rect : hotspots ) {
            if (rect.contains(hf, vf)) {
                return true;
            }
            hotspotIndex += 1;
        }
        return false;
    }

    /**
     * Section names are matched with contains in a fixed order (disclaimer, share, howto, about,
     * fail, faq, form), so the first name found in info wins. "faq" and "form" open a link from
     * resources and finish the activity, and any other string goes home through onBackPressed.
     * Disclaimer and share add no hotspots, so touches on them never navigate.
     */
    private void showSection(String info)
    {
        // Resets the bottom button to its back role; only the share branch switches it again.
        scanButton.setImageDrawable(getResources().getDrawable(R.drawable.scanbtn70, null));
        sharing = false;

        // Cleared first so a section reached from a hotspot does not keep the previous section's
        // rectangles, images or targets.
        downImages.clear();
        hotspots.clear();
        targets.clear();

        //  disclaimer
        if (info.contains("disclaimer")) {
            infoImage.setImageDrawable(getResources().getDrawable(R.drawable.disclaimer3, null));
        }
        else {
        // share
            if (info.contains("share")) {
                infoImage.setImageDrawable(getResources().getDrawable(R.drawable.share3, null));
                sharing = true;
                scanButton.setImageDrawable(getResources().getDrawable(R.drawable.sharebtn70, null));
            }
            else {
        //  howto
                if (info.contains("howto")) {
                    infoImage.setImageDrawable(getResources().getDrawable(R.drawable.howtoup3, null));
                    // Each image has one rectangle set for "zh" and another for every other
                    // language.
                    if (language.contains("zh")) {
                        hotspots.add(new RectF(0.19f, 0.24f, 0.75f, 0.41f));
                    }
                    else {
                        hotspots.add(new RectF(0.55f, 0.22f, 0.86f, 0.4f));
                    }


                    currentImage = R.drawable.howtoup3;
                    downImages.add(R.drawable.howtodown3);

                    targets.add("about");
                }
                else {
        //   about
                    if (info.contains("about")) {
                        infoImage.setImageDrawable(getResources().getDrawable(R.drawable.aboutup3, null));
                        if (language.contains("zh")) {
                            hotspots.add(new RectF(0.04f, 0.71f, 0.32f, 0.91f));
                        }
                        else {
                            hotspots.add(new RectF(0.54f, 0.74f, 0.81f, 1.0f));
                        }
                        versionText.setText("ver. 1.3.5");

                        currentImage = R.drawable.aboutup3;
                        downImages.add(R.drawable.aboutdown3);

                        targets.add("faq");
                    }
                    else {
        //  fail
                        if (info.contains("fail")) {
                            // Adds four hotspots in the order about, howto, faq, form; downImages
                            // and targets are added in the same order, so tapping hotspot 2 shows
                            // scanfaildownfaq2 and then opens the faq link.
                            infoImage.setImageDrawable(getResources().getDrawable(R.drawable.scanfail2, null));
                            if (language.contains("zh")) {
                                hotspots.add(new RectF(0.24f, 0.375f, 0.55f, 0.45f));
                            }
                            else {
                                hotspots.add(new RectF(0.31f, 0.44f, 0.43f, 0.48f));
                            }
                            if (language.contains("zh")) {
                                hotspots.add(new RectF(0.6f, 0.375f, 0.9f, 0.45f));
                            }
                            else {
                                hotspots.add(new RectF(0.46f, 0.44f, 0.87f, 0.48f));
                            }
                            if (language.contains("zh")) {
                                hotspots.add(new RectF(0.12f, 0.46f, 0.37f, 0.53f));
                            }
                            else {
                                hotspots.add(new RectF(0.18f, 0.49f, 0.74f, 0.53f));
                            }
                            if (language.contains("zh")) {
                                hotspots.add(new RectF(0.42f, 0.59f, 0.65f, 0.66f));
                            }
                            else {
                                hotspots.add(new RectF(0.4f, 0.72f, 0.52f, 0.76f));
                            }

                            currentImage = R.drawable.scanfail2;
                            downImages.add(R.drawable.scanfaildownabout2);
                            downImages.add(R.drawable.scanfaildownhowto2);
                            downImages.add(R.drawable.scanfaildownfaq2);
                            downImages.add(R.drawable.scanfaildownform2);

                            targets.add("about");
                            targets.add("howto");
                            targets.add("faq");
                            targets.add("form");
                        }
                        else {
        //   faq
                            if (info.contains("faq")) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.faq_link))));
                                finish();
                            }
                            else {
        //  form
                                if (info.contains("form")) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.form_link))));
                                    finish();
                                }
                                else {
        //  unknown
                                    onBackPressed();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Called on every touch of the image or layout, so any tap closes an open menu.
     */
    private void hideMenuIfShown()
    {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            toggleMenu();
        }
    }

    private void toggleMenu()
    {
        // When hiding, the visibility is set right after the slide-up animation starts;
        // onAnimationEnd then moves the image back in front.
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.startAnimation(menuHideAnim);
            menuLayout.setVisibility(View.GONE);
        }
        else {
            // Brought to front before it becomes visible so the menu draws above the information
            // image.
            menuLayout.bringToFront();
            menuLayout.setVisibility(View.VISIBLE);
            menuLayout.startAnimation(menuShowAnim);
        }
    }

    private void resetImage()
    {
        infoImage.setImageDrawable(getResources().getDrawable(currentImage, null));
    }

    private void showDownImage( int no )
    {
        // Out-of-range indices are ignored, leaving the current image unchanged.
        if (no >= 0 && no < downImages.size()) {
            infoImage.setImageDrawable(getResources().getDrawable(downImages.get(no), null));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // The controller's language is stored before onCreate, so the first showSection call
        // already uses the right hotspot set.
        BrandmarkController brandManager = BrandmarkController.getInstance(null);
        language = brandManager.getLanguage();

        // The controller's context is handed to super in place of newBase.
        super.attachBaseContext(brandManager.createLocalizedContext());
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Only the hide animation reorders views; after it ends the image sits on top of the gone
        // menu again.
        if (animation == menuHideAnim) {
            infoImage.bringToFront();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
        //  Do nothing.
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
        //  Do nothing.
    }

    @Override
    public void onBackPressed()
    {
        // CLEAR_TOP reuses a HomeActivity already in the task and removes activities above it;
        // this one is finished in any case.
        Intent toStart = new Intent(getApplicationContext(), HomeActivity.class);
        toStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(toStart);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // Read before the lists and views below exist, but passed to showSection only after they
        // are created, because showSection clears and fills them.
        String info = getIntent().getStringExtra("info");
        hotspots = new ArrayList<RectF>();
        downImages = new ArrayList<Integer>();
        targets = new ArrayList<String>();

        scanButton = (ImageButton)findViewById(R.id.ibGoScanInfo);
        infoImage = (ImageView)findViewById(R.id.ivInformation);
        versionText = (TextView) findViewById(R.id.tvVersion);
        // Runs before menuLayout and the animations are assigned, which works because showSection
        // never touches the menu.
        showSection(info);

        //  handler for back/share button
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Goes home in every section except share.
                if (sharing == false) {
                    onBackPressed();
                }
                else {
                    String shareBody = getResources().getString(R.string.share_text);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(sharingIntent, null));
                }
            }
        });

        //  touch handler for the information image - hotspots
        infoImage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                hideMenuIfShown();

                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // A press outside every hotspot leaves pressed false, so the later
                        // ACTION_UP does nothing.
                        if (hitTest(event.getX(), event.getY())) {
                            showDownImage(hotspotIndex);
                            pressed = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (pressed) {
                            // The press image is reset on any release; the hit is tested again, so
                            // sliding off the hotspot before lifting cancels navigation.
                            resetImage();
                            pressed = false;
                            if (hitTest(event.getX(), event.getY())) {
                                // hotspotIndex now comes from the release point, which can name a
                                // different hotspot than the one pressed.
                                showSection(targets.get(hotspotIndex));
                            }
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what makes the view deliver the
                // later ACTION_UP.
                return true;
            }
        });

        //  menu handler
        menuLayout = (LinearLayout) findViewById(R.id.llMenu);
        menuButton = (ImageButton) findViewById(R.id.ibMenu);
        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleMenu();
            }
        });

        //  menu hide by touch handler
        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rlInformation);
        // Touches on the background only close the menu and are consumed.
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                hideMenuIfShown();
                return true;
            }
        });

        //  menu item handler
        findViewById(R.id.ibHome).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The menu is visible when an item is tapped, so this toggle hides it before
                // leaving.
                toggleMenu();
                onBackPressed();
            }
        });
        findViewById(R.id.ibScan).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
                onBackPressed();
            }
        });
        findViewById(R.id.ibAbout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
                showSection("about");
            }
        });
        findViewById(R.id.ibHowto).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
                showSection("howto");
            }
        });
        findViewById(R.id.ibFaqs).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
                showSection("faq");
            }
        });
        findViewById(R.id.ibLang).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
                Intent toChooseLang = new Intent(getApplicationContext(), LanguageActivity.class);
                // The "change" flag makes LanguageActivity enable its buttons instead of
                // forwarding straight home.
                toChooseLang.putExtra("change", true);
                startActivity(toChooseLang);
                finish();
            }
        });
        findViewById(R.id.ibDisclaimer).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleMenu();
                showSection("disclaimer");
            }
        });
        findViewById(R.id.ibShare).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleMenu();
                showSection("share");
            }
        });

        // Both animations register this activity so onAnimationEnd can tell the hide animation by
        // identity.
        menuHideAnim = AnimationUtils.loadAnimation (getApplicationContext(), R.anim.slide_up);
        menuHideAnim.setAnimationListener(this);
        menuShowAnim = AnimationUtils.loadAnimation (getApplicationContext(), R.anim.slide_down);
        menuShowAnim.setAnimationListener(this);
    }
}
