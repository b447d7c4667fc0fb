package com.dorrero.android.swissescanner;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

/**
 * Dialog for a failed scan.
 */
public class FailDialog extends Dialog
{
  private ImageButton againButton;                 // again button
  private ImageButton moreButton;                    // more button

  /**
   * Constructor.
   *
   * @param context context
   * @param theme theme
   */
  public FailDialog(Context context, int theme)
  {
    super(context, theme);
    this.init(context);
  }

  /**
   * Initialize view.
   *
   * @param context context
   */
  private void init(Context context)
  {
    // Inflated with no parent, so the layout parameters on the root of the layout are ignored.
    View view = LayoutInflater.from(context).inflate(R.layout.dialog_fail, null);

    // Must come before setContentView, since requesting a feature after content is added throws.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // A NullPointerException here is swallowed. The dialog then keeps the theme's background and
    // setup continues.
    try
    {
      ColorDrawable drawable = new ColorDrawable(Color.TRANSPARENT);
      this.getWindow().setBackgroundDrawable(drawable);
    }
    catch(NullPointerException e)
    {
      // do nothing, attempt failed
    }
    this.setContentView(view);

    // Both ids must exist in dialog_fail. A missing one leaves the field null, and the matching
    // setter then throws NullPointerException.
    this.againButton = (ImageButton)view.findViewById(R.id.ibAgain);
    this.moreButton = (ImageButton)view.findViewById(R.id.ibMore);
  }

  /**
   * Set again button listener.
   *
   * @param text text
   * @param listener on click listener
   */
  public void setPrimaryListener(String text, View.OnClickListener listener)
  {
    this.againButton.setOnClickListener(listener);
  }

  /**
   * Set more button listener.
   *
   * @param text text
   * @param listener on click listener
   */
  public void setSecondaryListener(String text, View.OnClickListener listener)
  {
    this.moreButton.setOnClickListener(listener);
  }
}
