/*
 * Runs the home screen. A slide-down menu and a touch zone on the home image open information
 * pages, the language screen and the FAQ link. The scan button leads through the disclaimer and
 * tips dialogs to ScanActivity. Controller events set cameraSupported and the scan button's state,
 * and permission results set cameraGranted and canRequest. handleRequest reads these to choose
 * between the disclaimer, a new permission request or a toast. An open menu is closed before most
 * taps take effect.
 */
package com.dorrero.android.swissescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorrero.android.brandmark.BrandmarkController;
import com.dorrero.android.brandmark.Event;
import com.dorrero.android.brandmark.Listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HomeActivity extends Activity implements Animation.AnimationListener {

	/**
	 * Home screen. It enables scanning only after the controller reports camera support. While the
	 * camera permission is missing it asks for it on each return to the screen until it is refused,
	 * and on each tap on scan.
	 */
	private final String logTag = "swissescanner" + "-HOME";

	private final int modeHome = 0;
	private final int modeScan = 1;
	private final int modeCamera = 2;

	private final int cameraRequestCode = 124;

	private ImageButton scanButton;
	private RelativeLayout homeLayout;
	private ImageView homeImage;
	private DisclaimerDialog disclaimerDialog;
	private TipsDialog tipsDialog;
	private LinearLayout menuLayout;
	private ImageButton menuButton;

	private Animation slideUp;
	private Animation slideDown;

	private RectF hitArea;

	private BrandmarkController session;
	private boolean cameraSupported = false;
	private boolean canRequest;
	private boolean cameraGranted;

	private String language;

	private boolean touchStarted = false;

	@Override
	protected void attachBaseContext(Context base) {

		// attachBaseContext runs before onCreate, and onCreate reads language to size the hit
		// area, so language must be set here. When getInstance(null) returns no controller, the
		// base context is kept and language falls back to "en".
		BrandmarkController session = BrandmarkController.getInstance(null);
		if (session != null) {
			language = session.getLanguage();
			base = session.createLocalizedContext();
		} else {
			language = "en"; //default
		}
		super.attachBaseContext(base);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home2);

		scanButton = (ImageButton) findViewById(R.id.ibGoScanHome);
		// Stays disabled until controller event 3000 reports support, or event 3108 arrives.
		scanButton.setEnabled(false);
		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideMenuIfOpen();
				handleRequest(modeCamera);
			}
		});

		// Starts true so that the first onResume may ask for the camera permission.
		canRequest = true;

		disclaimerDialog = new DisclaimerDialog(this, R.style.MyDialog);
		disclaimerDialog.setCancelable(false);
		disclaimerDialog.setPrimaryListener("", new View.OnClickListener() {
			public void onClick(View v) {
				// Confirming the disclaimer dialog opens the tips dialog, and confirming that one
				// starts ScanActivity.
				disclaimerDialog.dismiss();
				tipsDialog.show();
			}
		});
		disclaimerDialog.setSecondaryListener("", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.faq_link)));
				startActivity(intent);
				disclaimerDialog.dismiss();
			}
		});

		tipsDialog = new TipsDialog(this, R.style.MyDialog);
		tipsDialog.setCancelable(false);
		tipsDialog.setPrimaryListener("", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intentScanner = new Intent(getApplicationContext(), ScanActivity.class);
				startActivity(intentScanner);
				tipsDialog.dismiss();
			}
		});
		tipsDialog.setSecondaryListener("", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.faq_link)));
				startActivity(intent);
				tipsDialog.dismiss();
			}
		});

		menuLayout = (LinearLayout) findViewById(R.id.llMenu);

		menuButton = (ImageButton) findViewById(R.id.ibMenu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
			}
		});

		homeLayout = (RelativeLayout) findViewById(R.id.rlHome);
		// Returns true so the layout consumes every touch. Any touch on it closes an open menu.
		homeLayout.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideMenuIfOpen();
				return true;
			}
		});

		homeImage = (ImageView) findViewById(R.id.ivHome);
		homeImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideMenuIfOpen();

				// A press must start inside the hit area to set touchStarted. The about page then
				// opens only if the release is also inside. A press that starts outside never
				// changes the image.
				switch (event.getActionMasked()) {

					case MotionEvent.ACTION_DOWN: {
						if (isInHitArea(event.getX(), event.getY())) {
							touchStarted = true;
							showPressedImage();
						}
						break;
					}

					case MotionEvent.ACTION_UP: {
						if (touchStarted) {
							touchStarted = false;
							showWelcomeUp();

							if (isInHitArea(event.getX(), event.getY())) {
								Intent intentFeedback = new Intent(getApplicationContext(), InformationActivity.class);
								intentFeedback.putExtra("info", "about");
								startActivity(intentFeedback);
							}
						}
						break;
					}
				}

					// Returning true also for ACTION_DOWN keeps the rest of the gesture, including
					// ACTION_UP, coming to this listener.
					return true;
				}
			});

		findViewById(R.id.ibHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
			}
		});

		findViewById(R.id.ibScan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideMenuIfOpen();
				handleRequest(modeCamera);
			}
		});

		findViewById(R.id.ibAbout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intentFeedback = new Intent(getApplicationContext(), InformationActivity.class);
				intentFeedback.putExtra("info", "about");
				startActivity(intentFeedback);
			}
		});

		findViewById(R.id.ibHowto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intentFeedback = new Intent(getApplicationContext(), InformationActivity.class);
				intentFeedback.putExtra("info", "howto");
				startActivity(intentFeedback);
			}
		});

		findViewById(R.id.ibFaqs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getResources().getString(R.string.faq_link)));
				startActivity(intent);
			}
		});

		findViewById(R.id.ibLang).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intent = new Intent(getApplicationContext(), LanguageActivity.class);
				intent.putExtra("change", true);
				startActivity(intent);
			}
		});

		findViewById(R.id.ibDisclaimer).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intentFeedback = new Intent(getApplicationContext(), InformationActivity.class);
				intentFeedback.putExtra("info", "disclaimer");
				startActivity(intentFeedback);
			}
		});

		findViewById(R.id.ibShare).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
				Intent intentFeedback = new Intent(getApplicationContext(), InformationActivity.class);
				intentFeedback.putExtra("info", "share");
				startActivity(intentFeedback);
			}
		});

		slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
		slideUp.setAnimationListener(this);
		slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
		slideDown.setAnimationListener(this);

		// Bounds are fractions of the image size. For a 1000-pixel-wide image, the non-zh zone
		// spans x 330 to 660 over the bottom fifth. The zh zone spans x 200 to 800.
		if (language.contains("zh")) {
			hitArea = new RectF(0.2f, 0.80f, 0.8f, 1.0f);
		} else {
			hitArea = new RectF(0.33f, 0.80f, 0.66f, 1.0f);
		}

		// Unlike attachBaseContext, this call passes the application context.
		session = BrandmarkController.getInstance(getApplicationContext());
		session.setListener(new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				onSessionEvent(event);
			}
		});
	}

	private void showPressedImage() {
		homeImage.setImageDrawable(getResources().getDrawable(R.drawable.welcomedown3, null));
	}

	private void showWelcomeUp() {
		homeImage.setImageDrawable(getResources().getDrawable(R.drawable.welcomeup3, null));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			// Reapplied on each focus gain, since sticky immersive mode must be set again after
			// the window regains focus.
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		requestCameraPermission();
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Refreshes cameraGranted on each call, and asks only when the permission is missing and
	 * canRequest is still true.
	 */
	private void requestCameraPermission() {

		List<String> permissionsNeeded = new ArrayList<String>();

		cameraGranted = checkPermission(permissionsNeeded, Manifest.permission.CAMERA);

		if (permissionsNeeded.size() > 0) {
			if (canRequest)
				ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), cameraRequestCode);
		}
	}

	/**
	 * Adds the permission to the list only when it is missing, and returns whether it is granted.
	 */
	private boolean checkPermission(List<String> list, String permission) {

		if (!hasPermission(permission)) {
			list.add(permission);
			return false;
		}
		return true;
	}

	private boolean hasPermission(String permission) {

		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Only modeCamera is handled, and any other mode does nothing. Setting canRequest back to true
	 * lets a tap ask again after a refusal.
	 */
	private void handleRequest(int mode) {

		switch (mode) {
			case modeCamera:{
				if (cameraSupported) {
					if (hasPermission(Manifest.permission.CAMERA)) {
						disclaimerDialog.show();
					} else {
						canRequest = true;
						requestCameraPermission();
					}
				} else Toast.makeText(this, "Sorry. Phone not supported.", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode) {

			case cameraRequestCode: {
				// Only the CAMERA entry is read. A refusal sets canRequest to false, so onResume
				// stops asking until the next tap on scan.
				for(int i=0; i<permissions.length; i++){
					if (Objects.equals(permissions[i], Manifest.permission.CAMERA)) {
						cameraGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
						canRequest = cameraGranted;
					}
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Scales the touch point into 0 to 1 by the image size before testing it. On a 1080 by 1920
	 * image, a touch at (540, 1700) becomes (0.5, 0.885), which is inside the non-zh zone.
	 */
	private boolean isInHitArea(float x, float y) {
		float width = homeImage.getWidth();
		float height = homeImage.getHeight();
		float factorX = 1.0f / width;
		float factorY = 1.0f / height;
		return hitArea.contains(x * factorX, y * factorY);
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * When the slide-up finishes, the home image is raised above the menu, which toggleMenu
	 * brought to the front when it opened.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == slideUp) {
			homeImage.bringToFront();
		}
	}

	public void onAnimationRepeat(Animation animation) {
	}

	private void hideMenuIfOpen() {

		if (menuLayout.getVisibility() == View.VISIBLE) {
			toggleMenu();
		}
	}

	/**
	 * Hiding starts the slide-up and sets GONE straight away. Showing raises the menu, makes it
	 * visible, then slides it down.
	 */
	private void toggleMenu() {

		if (menuLayout.getVisibility() == View.VISIBLE) {
			menuLayout.startAnimation(slideUp);
			menuLayout.setVisibility(View.GONE);
		} else {
			menuLayout.bringToFront();
			menuLayout.setVisibility(View.VISIBLE);
			menuLayout.startAnimation(slideDown);
		}
	}

	private void onSessionEvent(Event event) {

		// Code 3000 takes the controller's own support check, 3108 forces support on, and 3109
		// forces it off. Other codes are ignored.
		switch (event.getCode()) {

			case 3000: {
				cameraSupported = session.isDeviceSupported();
				scanButton.setEnabled(cameraSupported);
			}
			break;

			case 3108: {
				cameraSupported = true;
				scanButton.setEnabled(true);
			}
			break;

			case 3109: {
				cameraSupported = false;
				scanButton.setEnabled(false);
			}
			break;
		}
	}

}
