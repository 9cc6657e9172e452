/*
 * Builds an email-and-password sign-in form in code and lays out its five child views by hand.
 * Tapping the login button runs a local password-length check and then posts the credentials
 * through RestClient. The button's clickable flag guards against repeat submits while a request is
 * in flight. A well-formed reply queues a RestoreStateTask, and every other outcome re-enables the
 * button. runLayout both places the children and returns the content height, so onMeasure reuses
 * it when its parent gives no height.
 */
package com.jalvonix.cloudcam.register;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.io.AssetTaskManager;
import com.jalvonix.cloudcam.io.JsonHttpResponse;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.io.RestoreStateTask;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginView extends ViewGroup {
  private TextView emailHeader;
  private EditText emailEntry;
  private TextView passwordHeader;
  private EditText passwordEntry;
  /**
   * A plain TextView styled as a button; its clickable flag marks whether a sign-in request is
   * pending.
   */
  private TextView submitButton;

  public LoginView(Context context) {
    super(context);

    this.emailHeader = new TextView(context);
    emailHeader.setText("Enter your email address");
    addView(this.emailHeader);

    this.emailEntry = new EditText(context);
    emailEntry.setHint("you@yourdomain.com");
    emailEntry.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    );
    emailEntry.setSingleLine();
    addView(emailEntry);

    this.passwordHeader = new TextView(context);
    passwordHeader.setText("Enter your password");
    addView(this.passwordHeader);

    this.passwordEntry = new EditText(context);
    passwordEntry.setSingleLine();
    passwordEntry.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
    );
    passwordEntry.setTransformationMethod(
        PasswordTransformationMethod.getInstance()
    );
    addView(passwordEntry);

    this.submitButton = new TextView(context);
    submitButton.setBackgroundColor(0xffffcd00);
    submitButton.setGravity(Gravity.CENTER_HORIZONTAL);
    submitButton.setText("        LOGIN        ");
    // The same 8 dp padding is used in runLayout as the gap below a header and below the button.
    int pad = Formatting.getInstance(context).pixels(8);
    submitButton.setPadding(pad, pad, pad, pad);
    addView(submitButton);


    submitButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        login();
      }
    });
  }

  /**
   * Reads both fields as typed; the email is passed on as entered, and only the password length is
   * checked here.
   */
  private void login() {
    String email = emailEntry.getText().toString();
    String password = passwordEntry.getText().toString();

    // Passwords shorter than six characters never reach the network; the toast is the only effect
    // and the button stays clickable.
    if (password.length() < 6) {
      Toast.makeText(getContext(), "password 6 character minimum", Toast.LENGTH_LONG).show();
    }
    else {
      // Disabled before the request so repeated taps cannot send parallel sign-ins; each failure
      // path below sets it back to clickable.
      submitButton.setClickable(false);
      RestClient.getInstance(getContext()).postSignInEmail(
        email,
        password,
        new JsonHttpResponse() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject jsonRoot) {
            try {
              // Writes the whole reply, indented by five spaces per level, to the trace log.
              Trace.warn(jsonRoot.toString(5));
              String userId = jsonRoot.getString("userId");
              // Fails into the catch block if the response lacks these fields
              jsonRoot.getString("userName");
              jsonRoot.getString("email");
              // A present but empty userId counts as a failed sign-in, so the user is told to
              // retry and the button is re-enabled.
              if (userId == null || userId.length() == 0) {
                Toast.makeText(
                    getContext(),
                    "An error occurred. Please try again.",
                    Toast.LENGTH_LONG
                ).show();
                submitButton.setClickable(true);
              }
              else {
                // Only here does the button stay disabled: the form's work is done, and restoring
                // the user's state is left to the asset task queue.
                AssetTaskManager.getInstance(getContext()).addTask(
                    new RestoreStateTask(getContext()));
              }
            }
            catch (Exception e) {
              // Any JSON error, such as a missing field, lands here; the button is re-enabled but
              // no message is shown.
              submitButton.setClickable(true);
            }
          }

          @Override
          public void onFail(int statusCode, Header[] headers, Throwable throwable) {
            submitButton.setClickable(true);
            Trace.warn("RestClient.postSignInEmail failed ", statusCode, throwable);
            // Status 403 is taken as bad credentials; every other failure, including a status of
            // 0, gets the generic retry message.
            if (statusCode == 403) {
              Toast.makeText(
                  getContext(),
                  "Email address or password is incorrect. Please try again.",
                  Toast.LENGTH_LONG
              ).show();
            }
            else {
              Toast.makeText(
                  getContext(),
                  "An error occurred. Please try again.",
                  Toast.LENGTH_LONG
                ).show();
            }
          }
        }
      );
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int w = View.MeasureSpec.getSize(widthMeasureSpec);
    int h = View.MeasureSpec.getSize(heightMeasureSpec);
    // A zero height spec means no height was imposed, so the height comes from a layout pass at
    // this width.
    if (h <= 0) {
      h = runLayout(w);
    }
    setMeasuredDimension(w, h);
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The returned height is ignored here, since the view's bounds are already fixed.
    runLayout(r - l);
  }

  /**
   * Stacks the headers and fields at full content width and centres the button at its own measured
   * size, using index 1 of each getViewSize result as the height. For example, if pixels(16) is 32
   * and w is 1080, each row is 1016 wide starting at x 32, and the first header starts at y 64.
   * Returns the button's bottom plus the 8 dp pad.
   */
  private int runLayout(int w) {
    Formatting formatting = Formatting.getInstance(getContext());
    int space = formatting.pixels(16);
    int pad = formatting.pixels(8);
    int[] emailHeaderWH = Formatting.getViewSize(emailHeader);
    int[] emailEntryWH = Formatting.getViewSize(emailEntry);
    int[] passwordHeaderWH = Formatting.getViewSize(passwordHeader);
    int[] passwordEntryWH = Formatting.getViewSize(passwordEntry);
    int[] submitButtonWH = Formatting.getViewSize(submitButton);

    int contentWidth = w - space * 2;

    int y = space * 2;
    int x = space;
    emailHeader.layout(x,y,x+contentWidth,y+emailHeaderWH[1]);
    y = emailHeader.getBottom()+pad;
    emailEntry.layout(x,y,x+contentWidth,y+emailEntryWH[1]);

    // A 16 dp gap separates the email group from the password group, while each header sits only 8
    // dp above its own field.
    y = emailEntry.getBottom()+space;
    passwordHeader.layout(x,y,x+contentWidth,y+passwordHeaderWH[1]);
    y = passwordHeader.getBottom()+pad;
    passwordEntry.layout(x,y,x+contentWidth,y+passwordEntryWH[1]);

    y = passwordEntry.getBottom()+space;
    // Centres the button horizontally; with w 1080 and a 300-wide button, x is 390.
    x = (w - submitButtonWH[0])/2;
    submitButton.layout(x,y,x+submitButtonWH[0],y+submitButtonWH[1]);

    return submitButton.getBottom()+pad;
  }

  /**
   * Both fields are asked in turn because the keyboard may belong to whichever one had focus.
   */
  public void hideKeyboard() {
    InputMethodManager inputMethodManager = (InputMethodManager)
        getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(emailEntry.getWindowToken(), 0);
    inputMethodManager.hideSoftInputFromWindow(passwordEntry.getWindowToken(), 0);
  }
}
