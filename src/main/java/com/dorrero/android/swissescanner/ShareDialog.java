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
 * Dialog asking whether to share.
 */
public class ShareDialog extends Dialog
{
  private ImageButton yesButton;                 // yes button
  private ImageButton noButton;                    // no button

  /**
   * Constructor.
   *
   * @param context context
   * @param theme theme
   */
  public ShareDialog(Context context, int theme)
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
    View view = LayoutInflater.from(context).
      inflate(R.layout.dialog_share, null);

    // Must come before setContentView, since requesting a feature after content is added throws.
    // The transparent background leaves only the layout's own drawing visible.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    this.setContentView(view);

    // Both ids must exist in dialog_share. A missing one leaves the field null, and the matching
    // setter then throws NullPointerException.
    this.yesButton = (ImageButton)view.findViewById(R.id.ibShareYes);
    this.noButton = (ImageButton)view.findViewById(R.id.ibShareNo);
  }

  /**
   * Set yes button listener.
   *
   * @param text text
   * @param listener on click listener
   */
  public void setPrimaryListener(String text, View.OnClickListener listener)
  {
    this.yesButton.setOnClickListener(listener);
  }

  /**
   * Set no button listener.
   *
   * @param text text
   * @param listener on click listener
   */
  public void setSecondaryListener(String text, View.OnClickListener listener)
  {
    this.noButton.setOnClickListener(listener);
  }
}
