package com.dorrero.android.swissescanner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.dorrero.android.brandmark.BrandmarkController;
import com.dorrero.android.brandmark.Event;
import com.dorrero.android.brandmark.Listener;

/**
 * Scan activity for the Swiss e-Scanner.
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback,
        Animation.AnimationListener
{
  private final String logTag = "swissecanner-SCAN";           // log tag
  // scanner states for the state machine
  private final int stopCode = 7;                              // stop requested
  /**
   * These codes are the case labels in handleState, and stopCode is also used as a key in
   * hudMessages. Changing a value changes which branch or message a call reaches.
   */
  private final int idleCode = 0;                              // idle state
  private final int cameraCode = 1;                            // stopping preview
  private final int closeCode = 2;                             // stop the scanner
  private final int captureCode = 3;                           // restart the preview
  private final int resultCode = 4;                            // go to the target page
  private final int successCode = 5;                           // show the success dialog
  private final int retryCode = 6;                             // show the fail dialog
  private final int shareCode = 8;                             // proceed share results
  private BrandmarkController scanner;                         // scanner instance
  private Handler handler;                                     // main UI thread handler
  private AlphaAnimation fadeInAnimation;                      // HUD fade-in animation
  private AlphaAnimation fadeOutAnimation;                     // HUD fade-out animation
  private Animation slideUpAnimation;                          // menu slide up animation
  private Animation slideDownAnimation;                        // menu slide down animation
  private SparseArray<String> hudMessages;                     // HUD display messages
  private TextView hudText;                                    // HUD text
  private TextView percentText;                                // text for percentage
  private ProgressBar progressBar;                             // progress bar
  private ShareDialog shareDialog;                             // dialog asking to share results
  private SuccessDialog successDialog;                         // success dialog
  private FailDialog failDialog;                               // fail dialog
  private ImageButton menuButton;                              // menu
  private LinearLayout menuLayout;                             // menu layout
  private Bundle pendingResult;                                // latest result data
  /**
   * False from the start of a fade-in until its fade-out ends. setHudMessage drops every update in
   * that window.
   */
  private boolean hudIdle;                                     // whether HUD is free for a message
  private boolean scannerReady;                                // scanner ready
  private boolean cameraPermitted;                             // whether the camera is permitted
  private boolean cameraSetupDone;                             // whether the camera has been set up
  private boolean previewReady;                                // whether the preview is active
  private boolean paused;                                      // whether the scanner is paused
  /**
   * One-shot latch for event 3106. It is set when that event dispatches nextState, so later 3106
   * events do nothing. Events 3105, 3111 and 3113 clear it.
   */
  private boolean stopRequested;                               // whether a stop is requested
  private int previousProgress;                                // record previous progress
  private int progress;                                        // current progress
  private int previewDrawable;                                 // drawable for preview
  /**
   * State run when the scanner reports a stop (events 3106 and 3107). Status codes switch it to
   * success or retry; the idle state and event 3105 reset it to resultCode.
   */
  private int nextState;                                       // scanner state to go next
  private int fadeDuration;                                    // fading time
  private String targetPage;                                   // target page to go to

  /**
   * Constructor called during initialization of the object.
   */
  public ScanActivity()
  {
    // call parent class constructor
    super();

    // initialize object variables
    this.fadeDuration = 1300;
    this.scannerReady = false;
    this.cameraSetupDone = false;
    this.targetPage = null;
    this.nextState = this.resultCode;
    this.paused = false;
    this.stopRequested = false;
    this.progress = 0;
    // Starting true means the first 3106 event restarts capture rather than dispatching nextState.
    this.previewReady = true;
    this.previewDrawable = R.drawable.gold4;
  }

  /**
   * Convenience method to hide the menu if visible.
   */
  private void hideMenuIfVisible()
  {
    if(this.menuLayout.getVisibility() == View.VISIBLE)
      this.toggleMenu();
  }

  /**
   * Scanner state machine.
   *
   * @param stateCode state function selector
   */
  private void handleState(int stateCode)
  {
    // generate appropriate output based on current state
    switch(stateCode)
    {
      // Idle resets nextState so a later stop goes to the target page. Without camera permission
      // the scanner is closed straight away.
      case idleCode :
        // idle state
        this.nextState = this.resultCode;
        if(!this.cameraPermitted)
          this.handleState(this.closeCode);
        break;
      case cameraCode :
        // pause state, stop preview
        this.scanner.requestUpdate();
        break;
      case closeCode :
        // stop scanner
        this.scanner.requestClose();
        break;
      case captureCode :
        // stop scanner if the camera is active, start capture otherwise
        if(this.scanner.isCameraActive())
        {
          // An active scanner is closed instead of restarted. previewReady stays true, so the next
          // 3106 event comes back here to start capture.
          this.previewReady = true;
          this.scanner.requestClose();
        }
        else
        {
          // Cleared before capture starts, so the next 3106 event dispatches nextState instead of
          // restarting capture again.
          this.previewReady = false;
          SurfaceView preview = (SurfaceView)this.findViewById(R.id.svCamera);
          this.scanner.setSurface(preview.getHolder(), this.previewDrawable, this.cameraSetupDone);
        }
        break;
      case resultCode :
        // go to the target page
        Intent intent;
        // Null goes to HomeActivity. The other routes are substring tests in this order, so a name
        // holding both "lang" and "faq" goes to the language page.
        if(this.targetPage == null)
        {
          intent = new Intent(this.getApplicationContext(), HomeActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else if(this.targetPage.contains("lang"))
        {
          intent = new Intent(this.getApplicationContext(), LanguageActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("change", true);
        }
        else if(this.targetPage.contains("faq"))
        {
          // The FAQ opens as an ACTION_VIEW of the URL from the string resource, with no CLEAR_TOP
          // flag.
          String url = this.getResources().getString(R.string.faq_link);
          intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        else
        {
          // Every other name is passed as the "info" extra, e.g. "about", "howto", "disclaimer",
          // "share" or "fail".
          intent = new Intent(this.getApplicationContext(), InformationActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("info", this.targetPage);
        }
        this.startActivity(intent);
        // This activity finishes on every route, including the external FAQ.
        this.finish();
        break;
      case successCode :
        // success page
        this.successDialog.show();
        break;
      case retryCode :
        // fail page
        this.failDialog.show();
        break;
      case stopCode :
        // stop capture
        this.stopRequested = true;
        // Marks the stop so a later 3106 event will not dispatch nextState, and passes -1 to the
        // scanner.
        this.scanner.setAnswer(-1);
        break;
      default :
        // default: do nothing
        break;
    }
  }

  /**
   * Function to handle scanning status-related events. This function takes
   * appropriate actions if, for example, the user moves the camera too close
   * or too far from the target.
   *
   * @param code state code received from the scanner library
   * @param payload scan payload
   */
  private void handleStatus(int code, Bundle payload)
  {
    // identify state code and take appropriate actions
    switch(code)
    {
      // Codes 0 and 4 clear the HUD and show 100%.
      case 0 :
        this.setHudMessage(-1);
        this.setScanProgress(100);
        break;
      case 4 :
        this.setHudMessage(-1);
        this.setScanProgress(100);
        break;
      // nextState is set before the close, so the success dialog appears once the scanner reports
      // that it has stopped.
      case 3 :
        // successfully scanned
        this.setScanProgress(0);
        this.setHudMessage(-1);
        this.nextState = this.successCode;
        this.pendingResult = payload;
        this.handleState(this.closeCode);
        break;
      case 5 :
        // do nothing
        break;
      // Failure codes keep the payload and reach the retry dialog the same way.
      case -3 :
      case -9 :
      case -11 :
      case -12 :
      case -13 :
        // scan failed
        this.setScanProgress(0);
        this.setHudMessage(-1);
        this.nextState = this.retryCode;
        this.pendingResult = payload;
        this.handleState(this.closeCode);
        break;
      case -14 :
      case -4 :
        // do nothing
        break;
      // These cases fall through to one call. -10 maps to an empty message, so it only clears the
      // text.
      case -8 :
        // camera is too steep
      case -10 :
      case -7 :
        // camera is too close
      case -6 :
        // camera is too far away
      case -5 :
        // too much light
        this.setHudMessage(code);
        break;
      default :
        // progress codes
        if(code >= 100 && code < 200)
        {
          // Codes 100 to 199 carry a percentage, e.g. 150 shows 50%. stopCode serves here only as
          // a hudMessages key, which maps to empty text.
          this.setHudMessage(this.stopCode);
          this.setScanProgress(code - 100);
        }

        else if(code >= 200 && code <= 300)
        {
          // Codes 200 to 300 also carry a percentage, e.g. 300 shows 100%. Any other unlisted code
          // is ignored.
          this.setHudMessage(-1);
          this.setScanProgress(code - 200);
        }
        break;
    }
  }

  /**
   * Event receiver of the scanner library.
   *
   * @param event event received from the scanner library
   */
  private void onScannerEvent(Event event)
  {
    // check event code
    int eventCode = event.getCode();

    if(eventCode == 3000)
    {
      // mark the scanner as ready
      this.scannerReady = true;
    }
    else if(eventCode == 3103)
    {
      // status update
      // The payload is cast to Bundle. A null payload passes through, and any other type throws
      // ClassCastException.
      this.handleStatus(event.getSubcode(), (Bundle)event.getPayload());
    }
    else if(eventCode == 3104)
    {
      // pause once
      if(!this.paused)
      {
        // The paused flag makes repeated 3104 events send only one update request.
        this.paused = true;
        this.handleState(this.cameraCode);
      }
    }
    else if(eventCode == 3105)
    {
      // clean up
      this.paused = true;
      // Resets the latch and the route so the next stop goes to the target page.
      this.stopRequested = false;
      this.nextState = this.resultCode;
    }
    else if(eventCode == 3106)
    {
      // restart the preview or move on to the next state
      if(this.previewReady)
        this.handleState(this.captureCode);
      else if(!this.stopRequested)
      {
        // Latched so that repeated 3106 events dispatch nextState only once.
        this.stopRequested = true;
        this.paused = false;
        this.handleState(this.nextState);
      }
    }
    else if(eventCode == 3107)
    {
      // Unlike 3106, this dispatches nextState without the latch and regardless of previewReady.
      this.paused = false;
      this.handleState(this.nextState);
    }
    else if(eventCode == 3109)
    {
      this.handleState(this.closeCode);
    }
    else if(eventCode == 3110)
    {
      this.paused = false;
    }
    else if(eventCode == 3111)
    {
      // retrieve data
      this.pendingResult = (Bundle)event.getPayload();
      // Keeps the payload and clears the latch before closing, so the following stop event can
      // dispatch nextState.
      this.stopRequested = false;
      this.handleState(this.closeCode);
    }
    else if(eventCode == 3113)
    {
      // clear data
      this.pendingResult = null;
      this.stopRequested = false;
      this.handleState(this.closeCode);
    }
  }

  /**
   * Convenience method to check for permission.
   *
   * @param permission  permission to check for
   * @return true if permission has been granted, false otherwise
   */
  private boolean hasPermission(String permission)
  {
    // Only an exact match with PERMISSION_GRANTED counts as granted.
    return android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Convenience method to toggle the menu.
   */
  private void toggleMenu()
  {
    // When hiding, the slide-up starts before the view goes GONE. When showing, the view is made
    // VISIBLE first so the slide-down is drawn.
    if(this.menuLayout.getVisibility() == View.VISIBLE)
    {
      this.menuLayout.startAnimation(this.slideUpAnimation);
      this.menuLayout.setVisibility(View.GONE);
    }
    else
    {
      this.menuLayout.setVisibility(View.VISIBLE);
      this.menuLayout.startAnimation(this.slideDownAnimation);
    }
  }

  /**
   * Method to view message for the right status code.
   *
   * @param code scanning status code
   */
  private void setHudMessage(int code)
  {
    // With 1300 ms per fade, one message blocks all others for about 2600 ms. This includes clears
    // (-1).
    if(!this.hudIdle)
      return;
    if(code == -1)
      this.hudText.setText("");
    else
    {
      // Codes missing from hudMessages fall back to empty text. Empty text is set without starting
      // a fade.
      String message = this.hudMessages.get(code, "");
      this.hudText.setText(message);
      if(!message.equals(""))
        this.hudText.startAnimation(this.fadeInAnimation);
    }
  }

  /**
   * Check camera permission or call appropriate transitions.
   */
  private void checkCameraPermission()
  {
    // check for camera permissions
    if(!(this.cameraPermitted = this.hasPermission(Manifest.permission.CAMERA)))
    {
      // stop the scanner
      this.handleState(this.closeCode);
    }
    else
    {
      // go to idle state
      this.handleState(this.idleCode);
    }
  }

  /**
   * Convenience method to set progress.
   */
  private void setScanProgress(final int value)
  {
    // if progress has changed
    if(this.progress != value)
    {
      // set progress
      this.progress = value;

      // run the update from the UI thread
      this.handler.post(new Runnable()
      {
        // Equal values post nothing. The runnable reads the field when it runs, not the posted
        // value, so several queued changes all show the latest progress.
        public void run()
        {
          // update progress bar graphics
          ScanActivity.this.progressBar.setProgress(ScanActivity.this.progress);
          ScanActivity.this.progressBar.setSecondaryProgress(ScanActivity.this.progress);
          // Zero progress shows no percentage text.
          ScanActivity.this.percentText.setText((ScanActivity.this.progress > 0)?
            String.valueOf(ScanActivity.this.progress) + "%" : "");
        }
      });
    }
  }

  /**
   * Attach the localized context of the scanner.
   */
  @Override
  protected void attachBaseContext(Context base)
  {
    // get scanner language
    BrandmarkController scanner = BrandmarkController.getInstance(null);
    // This runs before onCreate, so the controller is fetched with a null context. Its localized
    // context becomes this activity's base, which every getString call in this class resolves
    // against.
    super.attachBaseContext(scanner.createLocalizedContext());
  }

  /**
   * Event handler called if animation ends.
   *
   * @param animation animation that has finished
   */
  public void onAnimationEnd(Animation animation)
  {
    // check for fade in animation
    if(animation == this.fadeInAnimation)
    {
      // start fade out animation
      this.hudText.startAnimation(this.fadeOutAnimation);
    }

    // check for fade out animation
    else if(animation == this.fadeOutAnimation)
    {
      // hide message
      this.hudText.setText("");
      // The end of the fade-out opens the HUD to updates again. The slide animations also report
      // here but match neither branch.
      this.hudIdle = true;
    }
  }

  /**
   * Dummy animation repeat handler.
   *
   * @param animation animation that should be repeated
   */
  public void onAnimationRepeat(Animation animation)
  {
  }

  /**
   * Event handler called if hud animation starts.
   *
   * @param animation animation that has started
   */
  public void onAnimationStart(Animation animation)
  {
    // Only the fade-in closes the HUD. It stays closed through the fade-out until onAnimationEnd.
    if(animation == this.fadeInAnimation)
      this.hudIdle = false;
  }

  /**
   * Handler for back button action.
   */
  @Override
  public void onBackPressed()
  {
    // stop the scanner
    this.handleState(this.closeCode);
  }

  /**
   * Entry point to the scan activity.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // call superclass method
    super.onCreate(savedInstanceState);

    // set content view
    this.setContentView(R.layout.activity_scan);

    // initialize handler
    this.handler = new Handler();

    // locate the camera preview and link handlers
    SurfaceView preview = (SurfaceView)this.findViewById(R.id.svCamera);
    // Surface callbacks drive the camera: surfaceChanged starts capture and surfaceDestroyed
    // closes the scanner.
    preview.getHolder().addCallback(this);

    // HUD text and messages
    this.hudText = (TextView)this.findViewById(R.id.tvHUD);
    // Keys are scanner status codes, except 7, which is stopCode. The keys -10, 0 and 7 map to
    // empty text, which clears the HUD without a fade.
    this.hudMessages = new SparseArray<String>();
    this.hudMessages.append(-10, "");
    this.hudMessages.append(-8, this.getResources().getString(R.string.scan_steep));
    this.hudMessages.append(-7, this.getResources().getString(R.string.scan_close));
    this.hudMessages.append(-6, this.getResources().getString(R.string.scan_far));
    this.hudMessages.append(-5, this.getResources().getString(R.string.scan_glare));
    this.hudMessages.append(0, "");
    this.hudMessages.append(this.stopCode, "");
    this.hudText.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent touch)
      {
        // if button released
        if(touch.getAction() == MotionEvent.ACTION_UP)
        {
          // close the menu
          ScanActivity.this.hideMenuIfVisible();
        }
        // Returning true for ACTION_DOWN is what makes the later ACTION_UP of the gesture arrive
        // here.
        return true;
      }
    });

    // create fading HUD animation
    this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    this.fadeInAnimation.setDuration(this.fadeDuration);
    this.fadeInAnimation.setAnimationListener(this);
    this.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    this.fadeOutAnimation.setDuration(this.fadeDuration);
    this.fadeOutAnimation.setAnimationListener(this);

    // locate progress bars
    this.progressBar = (ProgressBar)this.findViewById(R.id.pbScanProgress);
    this.percentText = (TextView)this.findViewById(R.id.tvScanPct);

    // initialize variables
    this.nextState = this.resultCode;
    this.hudIdle = true;
    this.previousProgress = -1;

    // create successful transaction dialog
    this.successDialog = new SuccessDialog(this, R.style.MyDialog);
    // Not cancelable, so the dialog closes only through its buttons, and each of them drives the
    // next state.
    this.successDialog.setCancelable(false);
    this.successDialog.setPrimaryListener("", new View.OnClickListener()
    {
      public void onClick(View view)
      {
        ScanActivity.this.successDialog.dismiss();
        // Restarts capture for another scan.
        ScanActivity.this.handleState(ScanActivity.this.captureCode);
      }
    });
    this.successDialog.setSecondaryListener("", new View.OnClickListener()
    {
      // Sharing is offered only when isSupported() returns false. Otherwise the dialog just
      // closes.
      public void onClick(View view)
      {
        // close the dialog
        ScanActivity.this.successDialog.dismiss();

        // offer sharing unless the scanner reports otherwise
        if(!ScanActivity.this.scanner.isSupported())
          ScanActivity.this.shareDialog.show();
      }
    });

    // create share posting dialog
    this.shareDialog = new ShareDialog(this, R.style.MyDialog);
    this.shareDialog.setCancelable(false);
    this.shareDialog.setPrimaryListener("", new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // go to share info page
        ScanActivity.this.shareDialog.dismiss();
        // resultCode navigates at once, and "share" reaches InformationActivity as the "info"
        // extra.
        ScanActivity.this.targetPage = "share";
        ScanActivity.this.handleState(ScanActivity.this.resultCode);
      }
    });
    this.shareDialog.setSecondaryListener("", new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // go to main page
        ScanActivity.this.shareDialog.dismiss();
        // Navigates to whatever targetPage holds; null leads to HomeActivity.
        ScanActivity.this.handleState(ScanActivity.this.resultCode);
      }
    });

    // create failed transaction dialog
    this.failDialog = new FailDialog(this, R.style.MyDialog);
    this.failDialog.setCancelable(false);
    this.failDialog.setPrimaryListener("", new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // try reading another document
        ScanActivity.this.failDialog.dismiss();
        // Restarts capture, as in the success dialog.
        ScanActivity.this.handleState(ScanActivity.this.captureCode);
      }
    });
    this.failDialog.setSecondaryListener("", new View.OnClickListener()
    {
      public void onClick(View view)
      {
        // go to support info page
        ScanActivity.this.failDialog.dismiss();
        // "fail" reaches InformationActivity as the "info" extra.
        ScanActivity.this.targetPage = "fail";
        ScanActivity.this.handleState(ScanActivity.this.resultCode);
      }
    });

    // locate and initialize the menu button
    this.menuLayout = (LinearLayout)this.findViewById(R.id.llMenu);
    this.menuButton = (ImageButton)this.findViewById(R.id.ibMenu);
    this.menuButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
      }
    });

    // handler to hide the menu if clicked elsewhere on the viewfinder
    RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.rlPreviewContainer);
    layout.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent touch)
      {
        // if button released
        if(touch.getAction() == MotionEvent.ACTION_UP)
        {
          // close the menu, if visible
          ScanActivity.this.hideMenuIfVisible();
        }
        return true;
      }
    });

    // handler for tapping on the viewfinder
    preview.setOnTouchListener(new View.OnTouchListener()
    {
      // Each tap on the viewfinder also sends requestExit to the scanner.
      public boolean onTouch(View view, MotionEvent touch)
      {
        // if button released
        if(touch.getAction() == MotionEvent.ACTION_UP)
        {
          // close the menu
          ScanActivity.this.hideMenuIfVisible();

          // notify the scanner of the tap
          ScanActivity.this.scanner.requestExit();
        }
        return true;
      }
    });

    // handlers for menu items
    this.findViewById(R.id.ibHome).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        // Home closes the scanner through onBackPressed. The page opened is whatever targetPage
        // holds when nextState is dispatched.
        ScanActivity.this.onBackPressed();
      }
    });
    this.findViewById(R.id.ibScan).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Scan only closes the menu and leaves the scanner running.
        ScanActivity.this.toggleMenu();
      }
    });
    this.findViewById(R.id.ibAbout).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        // Menu pages set the route and close the scanner. Navigation happens when a stop event
        // dispatches nextState, which is resultCode unless a scan status changed it.
        ScanActivity.this.targetPage = "about";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });
    this.findViewById(R.id.ibHowto).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        ScanActivity.this.targetPage = "howto";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });
    this.findViewById(R.id.ibFaqs).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        ScanActivity.this.targetPage = "faq";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });
    this.findViewById(R.id.ibLang).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        ScanActivity.this.targetPage = "lang";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });
    this.findViewById(R.id.ibDisclaimer).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        ScanActivity.this.targetPage = "disclaimer";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });
    this.findViewById(R.id.ibShare).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ScanActivity.this.toggleMenu();
        ScanActivity.this.targetPage = "share";
        ScanActivity.this.handleState(ScanActivity.this.closeCode);
      }
    });

    // initialize animations
    this.slideUpAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up);
    // The slide animations share this listener, but onAnimationStart and onAnimationEnd ignore
    // them.
    this.slideUpAnimation.setAnimationListener(this);
    this.slideDownAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down);
    this.slideDownAnimation.setAnimationListener(this);
    this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
    this.fadeInAnimation.setDuration(1300);
    this.fadeInAnimation.setAnimationListener(this);
    this.fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
    this.fadeOutAnimation.setDuration(1300);
    this.fadeOutAnimation.setAnimationListener(this);

    // keep the screen from dimming
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // set up the scanner library
    this.scanner = BrandmarkController.getInstance(this.getApplicationContext());

    // set up the listener
    this.scanner.setListener(new Listener<Event>()
    {
      public void onEvent(Event event)
      {
        ScanActivity.this.onScannerEvent(event);
      }
    });
  }

  /**
   * Handler for activity pause action.
   */
  @Override
  protected void onPause()
  {
    // call superclass
    super.onPause();

    // stop the scanner
    this.handleState(this.closeCode);
  }

  /**
   * Handler for activity resume action.
   */
  @Override
  protected void onResume()
  {
    // call superclass
    super.onResume();

    // check for camera permissions
    this.checkCameraPermission();
  }

  /**
   * Handler for window focus changes.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus)
  {
    // Immersive flags are applied again on every focus gain, e.g. after one of the dialogs closes.
    super.onWindowFocusChanged(hasFocus);

    // switch to immersive mode when focused
    if(hasFocus)
      this.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }

  /**
   * Handler for surface changes.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    int nextState;
    RelativeLayout container = (RelativeLayout)this.findViewById(R.id.rlPreviewContainer);
    if(container == null)
    {
      this.handleState(this.closeCode);
    }

    // set up camera only in non-full screen mode
    if(!this.scanner.isFullscreen() || !this.cameraSetupDone)
    {
      // Any surface change outside fullscreen redoes setup: the flag is cleared and the default
      // drawable restored.
      this.cameraSetupDone = false;
      this.previewDrawable = R.drawable.gold4;

      // fit the preview on the container
      int desiredPixels = (int)(Math.min(container.getWidth(), container.getHeight()) * 0.9f);

      // check if preview needs adjustment
      if(desiredPixels != width || desiredPixels != height)
      {
        // adjust the preview size
        holder.setFixedSize(desiredPixels, desiredPixels);
        // setFixedSize resizes the surface and triggers surfaceChanged again. Capture starts only
        // once the surface is a square of 90% of the container's shorter side, e.g. 1080x1920
        // gives 972x972.
        return;
      }

      // Only a surface already at the fitted size reaches capture. Fullscreen with setup done
      // takes resultCode instead, which navigates to the target page.
      nextState = this.captureCode;
    }
    else
      nextState = this.resultCode;

    // change the state
    this.handleState(nextState);
  }

  /**
   * Surface creation handler.
   */
  public void surfaceCreated(SurfaceHolder holder)
  {
    // do nothing
  }

  /**
   * Surface destruction handler.
   */
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // stop the scanner
    this.handleState(this.closeCode);
  }
}
