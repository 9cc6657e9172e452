/*
 * A single account panel that shows one of several forms: a sign-up form with email, password and
 * a Facebook button, a logged-in summary for either an email or a Facebook account, or a
 * change-password form. The constructor builds every child for every state once, then refresh()
 * reads the current Facebook profile and the stored web-credential email to pick a State, and
 * refreshWithState() shows only that state's children and sets the top bar title. runLayout()
 * stacks only the current state's children top-down and returns the bottom edge, which onMeasure()
 * uses as the height when none is given; dispatchDraw() then draws divider lines and boxes from
 * those laid-out positions. Register, unregister and Facebook login each post to the server
 * through RestClient, and their success handlers call refresh(), so the shown state follows server
 * results. The state field is shared by all of these steps.
 */
package com.jalvonix.cloudcam.register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.cloudcam.Environment;
import com.jalvonix.cloudcam.Formatting;
import com.jalvonix.cloudcam.R;
import com.jalvonix.cloudcam.Thumbnailer;
import com.jalvonix.cloudcam.Trace;
import com.jalvonix.cloudcam.data.User;
import com.jalvonix.cloudcam.io.RestClient;
import com.jalvonix.cloudcam.ui.RotateImageView;
import com.jalvonix.cloudcam.ui.RoundedTextView;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * A view that prompts the user to register or log in.
 */
public class RegisterView extends ViewGroup {

    /**
     * Screen modes; each constant carries the string resource that getTitle() turns into the top
     * bar title, and the two logged-in modes share one title.
     */
    private enum State {
        NO_INTERNET(0),
        REQUEST_LOGIN(R.string.register_title_sign_up),
        LOGGED_IN_EMAIL(R.string.register_title_logged_in),
        LOGGED_IN_FACEBOOK(R.string.register_title_logged_in),
        CHANGE_PASSWORD(R.string.register_change_password_button),
        ;

        /**
         * String resource id read by getTitle() and shown in topBar by refreshWithState().
         */
        public int titleResId;

        State(int titleResId) {
            this.titleResId = titleResId;
        }

        String getTitle(Context context) {
            return context.getResources().getString(titleResId);
        }
    }

    /**
     * Side of the square profile thumbnail before conversion with formatting.pixels; both the
     * thumbnail Dim in refresh() and the facebookPicture bounds in runLayout() use this same
     * value, so picture and view size agree.
     */
    public static final int THUMBNAIL_SIZE_DP = 40;
    /**
     * Converted with formatting.pixels and passed to Thumbnailer.Dim right after the two size
     * values.
     */
    public static final int THUMBNAIL_CORNER_DP = 4;

    private LoginButton facebookButton;

    private TopBar topBar;
    private TextView messageHeader;
    private TextView separator;
    private TextView emailHeader;
    private EditText emailEntry;
    private TextView passwordHeader;
    private EditText passwordEntry;
    private TextView submitButton;
    private RotateImageView facebookPicture;
    private TextView disconnectFacebookButton;
    private TextView disconnectEmailButton;
    private TextView changePasswordButton;

    private TextView loginButton; // TODO: login button, or not?

    private TextView urlHeader;
    private TextView urlEntry;
    private TextView idHeader;
    private TextView idEntry;

    private TextView newPasswordHeader;
    private EditText newPasswordEntry;
    private TextView confirmPasswordHeader;
    private EditText confirmPasswordEntry;
    private TextView confirmPasswordButton;

    /**
     * Starts as REQUEST_LOGIN, but the constructor ends with refresh(), which replaces it;
     * register(), runLayout() and dispatchDraw() all branch on it.
     */
    private State state = State.REQUEST_LOGIN;

    /**
     * Both set only by refresh(); email is looked up only when facebookId is null, so at most one
     * of the two is non-null after a refresh.
     */
    private String facebookId;
    private String email;

    /**
     * Every child for every state is created and added here, whatever the starting state;
     * visibility is decided afterwards by refresh(), so all views must exist before that call at
     * the end.
     */
    public RegisterView(Context context) {
        super(context);

        final Formatting formatting = Formatting.getInstance(context);
        setBackgroundColor(Color.WHITE);

        // Added first so it sits under the other children; runLayout() places it across the full
        // width at the top, 48 units of formatting.pixels tall.
        topBar = new TopBar(context);
        addView(topBar);

        // Header
        messageHeader = RoundedTextView.textOnly(
                context, getContext().getString(R.string.register_invitation), 16, Color.WHITE, formatting.normal, 0
        ).setBubble(0xff323c46, 0, 16, 16);
        addView(messageHeader);

        // Connect with Facebook

        // Dimensions
        int facebookButtonWidth = getWidth() - formatting.pixels(16) * 2;
        // Same height runLayout() later uses when it measures and lays out this button.
        int facebookButtonHeight = formatting.pixels(48);

        facebookButton = new LoginButton(context);
        facebookButton.setWidth(facebookButtonWidth);
        facebookButton.setHeight(facebookButtonHeight);
        facebookButton.setGravity(Gravity.CENTER);
        facebookButton.setPadding(0, formatting.pixels(11), 0, 0);

        facebookButton.setTextSize(18);

        // Facebook logo
        Drawable facebookLogo = facebookButton.getCompoundDrawables()[0];
        formatting.pixels(48);
        int iconSize = formatting.pixels(28);
        // 28 × 5 / 14 is 10, so this is formatting.pixels(10) of extra left inset.
        int padding = formatting.pixels(28.0f * 5.0f / 14.0f);
        // With iconSize 28 and padding 10 this gives a 28-unit square from x 12 to 40, shifted up
        // by 5.5 so its top is at −5.5 and its bottom at 22.5.
        facebookLogo.setBounds(
                formatting.pixels(2) + padding,
                -formatting.pixels(5.5f),
                iconSize + formatting.pixels(2) + padding,
                iconSize - formatting.pixels(5.5f)
        );
        // setCompoundDrawables keeps the bounds set above; the WithIntrinsicBounds variant would
        // reset them to the drawable's own size.
        facebookButton.setCompoundDrawables(facebookLogo, null, null, null);

        addView(facebookButton);
        // Must run after facebookButton exists, since it registers the login callback on that
        // button.
        setupFacebook();

        // Or
        separator = RoundedTextView.textOnly(
                context, "or", 14, 0x66323c46, formatting.normal, Gravity.CENTER
        );
        addView(separator);

        // Email
        emailHeader = RoundedTextView.textOnly(
                context, "EMAIL", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(emailHeader);

        int padding6 = formatting.pixels(6);
        emailEntry = new EditText(context);
        emailEntry.setHint("you@yourmail.com"); // TODO: string resource
        emailEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEntry.setSingleLine();
        emailEntry.setBackgroundColor(Color.TRANSPARENT);
        emailEntry.setPadding(padding6, padding6, padding6, padding6);
        addView(emailEntry);

        // Password
        passwordHeader = RoundedTextView.textOnly(
                context, "PASSWORD", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(passwordHeader);

        passwordEntry = new EditText(context);
        passwordEntry.setSingleLine();
        passwordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEntry.setBackgroundColor(Color.TRANSPARENT);
        passwordEntry.setPadding(padding6, padding6, padding6, padding6);
        addView(passwordEntry);

        // Submit button
        submitButton = RoundedTextView.textOnly(
                context, getContext().getString(R.string.register_email_button), 16, Color.WHITE, formatting.normal, Gravity.CENTER
        ).setBubble(0xfff57d3c, 4, 0, 10);
        addView(submitButton);
        // register() reads the email and password fields only while state is REQUEST_LOGIN.
        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        // For logged-in user
        facebookPicture = new RotateImageView(context);
        addView(facebookPicture);

        // Disconnect Facebook button
        Spannable disconnectFacebookText = new SpannableString(getContext().getString(R.string.register_disconnect_facebook_button));
        // Underline over the whole text, from 0 to its length, with no span flags.
        disconnectFacebookText.setSpan(new UnderlineSpan(), 0, disconnectFacebookText.length(), 0);

        disconnectFacebookButton = RoundedTextView.textOnly(
                context, disconnectFacebookText, 14, 0xb3323c46, formatting.normal, 0
        );
        addView(disconnectFacebookButton);
        // Only the positive button runs unregister(); the negative button has a null listener, so
        // it just closes the dialog.
        disconnectFacebookButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("disconnectFacebookButton clicked");
                // "Are you sure?" dialog
                AlertDialog LDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.register_disconnect_facebook_title))
                        .setMessage(getContext().getString(R.string.register_disconnect_facebook_message))
                        .setPositiveButton(getContext().getString(R.string.register_dialog_disconnect), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregister();
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.register_dialog_cancel), null)
                        .create();
                LDialog.show();
            }
        });

        // Disconnect email button
        Spannable disconnectEmailText = new SpannableString(getContext().getString(R.string.register_disconnect_email_button));
        disconnectEmailText.setSpan(new UnderlineSpan(), 0, disconnectEmailText.length(), 0);

        disconnectEmailButton = RoundedTextView.textOnly(
                context, disconnectEmailText, 14, 0xb3323c46, formatting.normal, 0
        );
        addView(disconnectEmailButton);
        // Calls the same unregister() as the Facebook button, which clears the stored email and
        // logs out of Facebook together.
        disconnectEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("disconnectEmailButton clicked");
                AlertDialog LDialog = new AlertDialog.Builder(getContext())
                        .setTitle(getContext().getString(R.string.register_disconnect_email_title))
                        .setMessage(getContext().getString(R.string.register_disconnect_email_message))
                        .setPositiveButton(getContext().getString(R.string.register_dialog_disconnect), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                unregister();
                            }
                        })
                        .setNegativeButton(getContext().getString(R.string.register_dialog_cancel), null)
                        .create();
                LDialog.show();
            }
        });

        // Change password button
        Spannable changePasswordText = new SpannableString(getContext().getString(R.string.register_change_password_button));
        changePasswordText.setSpan(new UnderlineSpan(), 0, changePasswordText.length(), 0);

        changePasswordButton = RoundedTextView.textOnly(
                context, changePasswordText, 14, 0xb3323c46, formatting.normal, 0
        );
        addView(changePasswordButton);
        // Switches with refreshWithState() rather than refresh(), so the stored credentials are
        // not re-read and the view stays in CHANGE_PASSWORD until a successful register() calls
        // refresh().
        changePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("changePasswordButton clicked");
                // Switch to change password form
                newPasswordEntry.setText("");
                confirmPasswordEntry.setText("");
                refreshWithState(State.CHANGE_PASSWORD);
            }
        });

        loginButton = new TextView(context); // TODO: Needs to say "Already a user, log in" or "Don't have an account"
        loginButton.setTextColor(0xff6688ff);
        loginButton.setText("already a user, login"); // TODO: string resource
        // This GONE lasts only until refresh(), because refreshWithState() gives this view the
        // same visibility as the rest of the login group.
        loginButton.setVisibility(GONE);
        addView(loginButton);
        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("loginButton clicked");
            }
        });

        // Setting a listener makes the whole group clickable, so taps on empty areas are consumed
        // here and only logged instead of going on to whatever lies behind this view.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("ViewGroup interceptor clicked");
            }
        });

        // The URL and ID rows are plain TextViews, not editable; urlEntry has fixed text and
        // refresh() fills idHeader and idEntry for the logged-in account.
        urlHeader = RoundedTextView.textOnly(
                context, "URL", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(urlHeader);
        urlEntry = RoundedTextView.textOnly(
                context, "gallery.example/username", 16, 0xff000000, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(urlEntry);
        idHeader = RoundedTextView.textOnly(
                context, "ID", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(idHeader);
        idEntry = RoundedTextView.textOnly(
                context, "", 16, 0xff000000, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(idEntry);

        // Change password
        newPasswordHeader = RoundedTextView.textOnly(
                context, "NEW PASSWORD", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(newPasswordHeader);

        // Set up the same way as passwordEntry: single line, masked input, transparent background
        // and 6-unit padding on all sides.
        newPasswordEntry = new EditText(context);
        newPasswordEntry.setSingleLine();
        newPasswordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
        newPasswordEntry.setHint("???");
        newPasswordEntry.setBackgroundColor(Color.TRANSPARENT);
        newPasswordEntry.setPadding(padding6, padding6, padding6, padding6);
        addView(newPasswordEntry);

        confirmPasswordHeader = RoundedTextView.textOnly(
                context, "CONFIRM PASSWORD", 16, 0xb3323c46, formatting.normal, Gravity.CENTER_VERTICAL
        );
        addView(confirmPasswordHeader);

        confirmPasswordEntry = new EditText(context);
        confirmPasswordEntry.setSingleLine();
        confirmPasswordEntry.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEntry.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEntry.setHint("???");
        confirmPasswordEntry.setBackgroundColor(Color.TRANSPARENT);
        confirmPasswordEntry.setPadding(padding6, padding6, padding6, padding6);
        addView(confirmPasswordEntry);

        confirmPasswordButton = RoundedTextView.textOnly(
                context, getContext().getString(R.string.register_change_password_button), 16, Color.WHITE, formatting.normal, Gravity.CENTER
        ).setBubble(0xfff57d3c, 4, 0, 10);
        addView(confirmPasswordButton);
        // Shares register() with the submit button; register() sees state CHANGE_PASSWORD and
        // takes the password-change branch.
        confirmPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Trace.info("confirmPasswordButton clicked");
                register();
            }
        });

        // Picks the starting state from the saved Facebook profile or stored email, and sets
        // visibility for every child created above.
        refresh();
    }

    /**
     * Hooks the Facebook button to Environment.callbackManager; a successful login sends the
     * access token to the server as a credential, and only a server success leads to refresh() and
     * the logged-in view.
     */
    private void setupFacebook() {
        facebookButton.registerCallback(Environment.callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Trace.info("Facebook login onSuccess()");
                    Trace.info(loginResult);
                    // Post facebook access token to server
                    String facebookToken = loginResult.getAccessToken().getToken();
                    final RestClient restClient = RestClient.getInstance(getContext());
                    restClient.postWebCredentials(
                        facebookToken, null, null,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                refresh();
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Can't log in to server, so error dialog & sign out of facebook
                                AlertDialog LDialog = new AlertDialog.Builder(getContext())
                                        .setTitle(getContext().getString(R.string.register_failure_title))
                                        .setMessage(getContext().getString(R.string.register_failure_facebook_message))
                                        .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                                        .create();
                                LDialog.show();
                                // Logging out of Facebook clears the current profile, so a later
                                // refresh() does not show the Facebook state for an account the
                                // server never accepted.
                                LoginManager.getInstance().logOut();
                            }
                        }
                    );
                }

                @Override
                public void onCancel() {
                    Trace.info("Facebook login onCancel()");
                }

                @Override
                public void onError(FacebookException exception) {
                    Trace.info("Facebook login onError()");
                    // Show error dialog
                    AlertDialog LDialog = new AlertDialog.Builder(getContext())
                            .setTitle(getContext().getString(R.string.register_failure_title))
                            .setMessage(getContext().getString(R.string.register_failure_facebook_message))
                            .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                            .create();
                    LDialog.show();
                }
            }
        );
    }

    /**
     * Facebook wins over email: with both a current profile and a stored email, facebookId is set,
     * email stays null and the state becomes LOGGED_IN_FACEBOOK; with neither, the state is
     * REQUEST_LOGIN.
     */
    public void refresh() {
        // Both are cleared first so a value left from an earlier refresh cannot keep a logged-out
        // account showing.
        email = null;
        facebookId = null;

        final Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            facebookId = profile.getId();
        }

        if (facebookId == null) {
            email = User.getWebCredentialEmail(getContext());
        }

        final State newState;
        if (facebookId != null) {
            newState = State.LOGGED_IN_FACEBOOK;

            // TODO: tell user their Facebook photo is visible at this gallery

            idHeader.setText("FACEBOOK");
            // profile cannot be null here, since facebookId is non-null only when profile was.
            idEntry.setText(profile.getName());

            // This fetches the user's photo
            // Note: This occurs on another thread automatically
            GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Trace.info("Facebook info fetched!");
                            String profileUrl = null;
                            if (object != null) {
                                try {
                                    // Expects the path picture → data → url; a missing key throws
                                    // JSONException, which is caught, leaving profileUrl null so
                                    // no download starts.
                                    profileUrl = (String) object.getJSONObject("picture").getJSONObject("data").get("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Fetch the photo through the REST client
                            if (profileUrl != null) {
                                final RestClient restClient = RestClient.getInstance(getContext());
                                // Downloads the raw image bytes with empty request parameters; the
                                // bytes go straight to the thumbnailer, not to disk.
                                restClient.get(
                                        profileUrl,
                                        new RequestParams(),
                                        new AsyncHttpResponseHandler() {
                                            @Override
                                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                                // Make round thumbnail version of profile photo
                                                Formatting formatting = Formatting.getInstance(getContext());
                                                // Both sides use
                                                // formatting.pixels(THUMBNAIL_SIZE_DP), the same
                                                // value runLayout() uses for facebookPicture's
                                                // square.
                                                Thumbnailer.Dim thumbnailDim = new Thumbnailer.Dim(
                                                        formatting.pixels(THUMBNAIL_SIZE_DP),
                                                        formatting.pixels(THUMBNAIL_SIZE_DP),
                                                        formatting.pixels(THUMBNAIL_CORNER_DP),
                                                        0,
                                                        true,
                                                        false
                                                );
                                                Thumbnailer.loadThumbnail(responseBody, thumbnailDim, facebookPicture, null);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                                // TODO: Use default Android profile photo place-holder
                                            }
                                        }
                                );
                            }
                        }
                    }
            );

            Bundle parameters = new Bundle();
            // Limits the Graph response to the picture field parsed in the callback above.
            parameters.putString("fields", "picture");
            request.setParameters(parameters);
            request.executeAsync();
        } else if (email != null) {
            newState = State.LOGGED_IN_EMAIL;
            idHeader.setText("EMAIL");
            idEntry.setText(email);
        } else {
            newState = State.REQUEST_LOGIN;
        }

        // The state switch happens at once; the profile photo arrives later and only fills
        // facebookPicture.
        refreshWithState(newState);
    }

    /**
     * Applies a state without reading credentials: sets the field, shows the five view groups that
     * belong to it and hides the rest, and updates the title. The logged-in group is shown for
     * both the email and the Facebook state, while each of those states also has its own group.
     */
    private void refreshWithState(State newState) {
        state = newState;
        Trace.info("State: " + state);

        // Show/hide stuff
        boolean showLoginElements = (state == State.REQUEST_LOGIN);
        boolean showEmailElements = (state == State.LOGGED_IN_EMAIL);
        boolean showFacebookElements = (state == State.LOGGED_IN_FACEBOOK);
        boolean showLoggedInElements = (showEmailElements || showFacebookElements);
        boolean showChangePasswordElements = (state == State.CHANGE_PASSWORD);

        for (View view : new View[] {
                messageHeader, facebookButton, separator, emailHeader, emailEntry, passwordHeader, passwordEntry,
                submitButton, loginButton
        }) {
            // GONE rather than INVISIBLE, so hidden views take no space and setVisibility asks for
            // a new layout pass.
            if (view != null) view.setVisibility(showLoginElements ? VISIBLE : GONE);
        }

        for (View view : new View[] { urlHeader, urlEntry, idHeader, idEntry, }) {
            if (view != null) view.setVisibility(showLoggedInElements ? VISIBLE : GONE);
        }

        for (View view : new View[] { facebookPicture, disconnectFacebookButton, }) {
            if (view != null) view.setVisibility(showFacebookElements ? VISIBLE : GONE);
        }

        for (View view : new View[] { disconnectEmailButton, changePasswordButton }) {
            if (view != null) view.setVisibility(showEmailElements ? VISIBLE : GONE);
        }

        for (View view : new View[] {
                newPasswordHeader, newPasswordEntry, confirmPasswordHeader, confirmPasswordEntry, confirmPasswordButton
        }) {
            if (view != null) view.setVisibility(showChangePasswordElements ? VISIBLE : GONE);
        }

        // Sign up/Create account => Logged in
        topBar.setText(newState.getTitle(getContext()));

        // Needed so dispatchDraw() runs again and redraws the divider lines and boxes for the new
        // state.
        invalidate(); // View element visibility may have changed
    }

    /**
     * Deletes the web credentials on the server; only after that succeeds are the stored email and
     * Facebook login cleared and the view returned to the login form. On failure nothing local
     * changes, so the view stays logged in and the error and response body are sent to the error
     * log.
     */
    private void unregister() {
        final RestClient restClient = RestClient.getInstance(getContext());
        restClient.deleteWebCredentials(
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // Signed out
                        User.setWebCredentialEmail(getContext(), null);
                        Trace.info("Unregistered!");

                        // Sign out of Facebook
                        LoginManager.getInstance().logOut();

                        // Now that facebook & email are logged out, change state
                        refresh();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        Trace.error("RegisterView.unregister", error);
                        restClient.postErrorLog(responseBody, "location", "RegisterView.unregister");
                        // TODO: Error dialog?
                    }
                }
        );
    }

    /**
     * Sends an email and password to the server in two modes: in CHANGE_PASSWORD the stored email
     * with the new password, in REQUEST_LOGIN the two form fields; any other state returns without
     * a request. Success stores the email and refreshes; failure picks a dialog from the HTTP
     * status.
     */
    private void register() {
        final String email;
        final String password;
        if (state == State.CHANGE_PASSWORD) {
            // if the passwords don't match: Toast
            // else: Success? Show dialog and return to logged in state : show error dialog
            email = User.getWebCredentialEmail(getContext());
            password = newPasswordEntry.getText().toString();
            // Exact string comparison; for example "abc1" against "abc2" shows the mismatch toast
            // and returns before any request, so the form stays open with its text.
            if (! password.equals(confirmPasswordEntry.getText().toString())) {
                Toast.makeText(getContext(), getContext().getString(R.string.register_status_password_mismatch), Toast.LENGTH_LONG).show();
                return;
            }
        } else if (state == State.REQUEST_LOGIN) {
            // Use form
            email = emailEntry.getText().toString();
            password = passwordEntry.getText().toString();
        } else {
            return;
        }

        // Post credentials to server
        final RestClient restClient = RestClient.getInstance(getContext());
        // Same server call as the Facebook path, with the token slot null.
        restClient.postWebCredentials(
            null, email, password,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Storing the email first is what lets refresh() below find it and show
                    // LOGGED_IN_EMAIL, unless a Facebook profile is present.
                    User.setWebCredentialEmail(getContext(), email);
                    Trace.info("Registered with e-mail: " + email + "!");
                    // state is read when the response arrives, not when the request was sent.
                    if (state == State.CHANGE_PASSWORD) {
                        // Success dialog
                        AlertDialog LDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.register_password_updated_title))
                                .setMessage(getContext().getString(R.string.register_password_updated_message))
                                .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                                .create();
                        LDialog.show();
                    }
                    submitButton.setClickable(true); // Just in case
                    refresh();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Trace.error("RegisterView.register", error);
                    // The error log gets the response body before any dialog is chosen; then 400
                    // shows the invalid-email dialog, 409 the conflicting-email dialog and any
                    // other status the generic failure dialog.
                    restClient.postErrorLog(responseBody, "location", "RegisterView.register");
                    // Error dialog
                    if (statusCode == 400) {
                        // Invalid e-mail address
                        AlertDialog LDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.register_invalid_email_title))
                                .setMessage(getContext().getString(R.string.register_invalid_email_message))
                                .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                                .create();
                        LDialog.show();
                    } else if (statusCode == 409) {
                        // E-mail is already logged in
                        AlertDialog LDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.register_invalid_email_title))
                                .setMessage(getContext().getString(R.string.register_conflicting_email_message))
                                .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                                .create();
                        LDialog.show();
                    } else {
                        // Can't log in
                        AlertDialog LDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.register_failure_title))
                                .setMessage(getContext().getString(R.string.register_failure_email_message))
                                .setPositiveButton(getContext().getString(R.string.register_dialog_ok), null)
                                .create();
                        LDialog.show();
                    }
                    submitButton.setClickable(true); // Just in case
                }
            }
        );
        // Runs right after the request is queued and before either handler, since the handlers are
        // asynchronous; both handlers set the button clickable again.
        submitButton.setClickable(false); // double-click prevention
    }

    /**
     * Width is always taken from the spec. When the spec's height size is zero or less, as a
     * parent that leaves height open may pass, runLayout() computes the content height, placing
     * children as it goes; otherwise the given height is used as is.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (height <= 0) {
            height = runLayout(width);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the width matters; children are placed from this view's own top-left corner, so t
        // and b are not used.
        runLayout(r - l);
    }

    /**
     * Stacks the current state's groups from just below the top bar, with side margins L and R set
     * to space from each edge, and returns the final y. Views hidden in this state are not touched
     * and keep their old bounds. Blocks that move L and R for centred or right-aligned items reset
     * them or leave R unchanged, so later rows keep the margins.
     */
    private int runLayout(int w) {
        Formatting formatting = Formatting.getInstance(getContext());
        int space = formatting.pixels(16);
        int pad = formatting.pixels(8);
        int barH = formatting.pixels(48);

        Formatting.measureView(topBar, w, barH);
        topBar.layout(0, 0, w, barH);
        int L;

        L = space;
        int R = w - L;
        int y = barH;

        final boolean showLoginElements = (state == State.REQUEST_LOGIN);
        final boolean showEmailElements = (state == State.LOGGED_IN_EMAIL);
        final boolean showFacebookElements = (state == State.LOGGED_IN_FACEBOOK);
        final boolean showLoggedInElements = (showEmailElements || showFacebookElements);
        final boolean showChangePasswordElements = (state == State.CHANGE_PASSWORD);

        if (showLoginElements) {
            // The message header spans the full width with no side margins, and its height is
            // measured at that width.
            int[] messageHeaderSize = { w, Formatting.getViewHeight(messageHeader, w) };
            int[] separatorSize = Formatting.getViewSize(separator);
            int[] emailHeaderSize = Formatting.getViewSize(emailHeader);
            int[] emailEntrySize = Formatting.getViewSize(emailEntry);
            int[] passwordHeaderSize = Formatting.getViewSize(passwordHeader);
            int[] passwordEntrySize = Formatting.getViewSize(passwordEntry);
            // The submit button takes the width between the margins, and its height is measured at
            // that width.
            int[] submitButtonSize = { R - L, Formatting.getViewHeight(submitButton, R - L) };
            Formatting.getViewSize(loginButton);

            messageHeader.layout(0, y, messageHeaderSize[0], y + messageHeaderSize[1]);
            // A double space separates the header from the Facebook button.
            y = messageHeader.getBottom() + space * 2;

            int[] facebookButtonSize = new int[] { R - L, formatting.pixels(48) };
            // Measures the Facebook button at the margin width and 48 units tall before layout,
            // replacing the size given in the constructor.
            Formatting.measureView(facebookButton, facebookButtonSize[0], facebookButtonSize[1]);
            facebookButton.layout(L, y, L + facebookButtonSize[0], y + facebookButtonSize[1]);
            y = facebookButton.getBottom() + space;

            // "or"
            separator.layout((w - separatorSize[0]) / 2, y, (w + separatorSize[0]) / 2, y + separatorSize[1]);
            y = separator.getBottom() + space;

            // Create the form layout
            int headerWidth = Math.max(emailHeaderSize[0], passwordHeaderSize[0]);

            // Email
            emailHeader.layout(L + pad, y + (emailEntrySize[1] - emailHeaderSize[1]) / 2, L + pad + emailHeaderSize[0], y + (emailEntrySize[1] + emailHeaderSize[1]) / 2);
            emailEntry.layout(L + headerWidth + pad * 2, y, R, y + emailEntrySize[1]);

            // Password
            y = emailEntry.getBottom() + pad * 0;
            passwordHeader.layout(L + pad, y + (passwordEntrySize[1] - passwordHeaderSize[1]) / 2, L + pad + passwordHeaderSize[0], y + (passwordEntrySize[1] + passwordHeaderSize[1]) / 2);
            passwordEntry.layout(L + headerWidth + pad * 2, y, R, y + passwordEntrySize[1]);

            // Submit form
            y = passwordEntry.getBottom() + pad;
            // The width equals R − L, so L is again space; the margins are reset after this block.
            L = (w - submitButtonSize[0]) / 2;
            R = L + submitButtonSize[0];
            submitButton.layout(L, y, R, y + submitButtonSize[1]);

            y = submitButton.getBottom() + space;

            L = space;
            R = w - L;
        }

        if (showLoggedInElements) {
            // Logged-in forms
            int[] urlHeaderSize = Formatting.getViewSize(urlHeader);
            int[] idHeaderSize = Formatting.getViewSize(idHeader);

            // Create a form layout
            int headerWidth = Math.max(urlHeaderSize[0], idHeaderSize[0]) + space * 2;

            int[] urlEntrySize = Formatting.getViewSize(urlEntry);
            int[] idEntrySize = Formatting.getViewSize(idEntry);

            // URL
            y += space * 2;
            urlHeader.layout(L + pad, y + (urlEntrySize[1] - urlHeaderSize[1]) / 2, L + pad + urlHeaderSize[0], y + (urlEntrySize[1] + urlHeaderSize[1]) / 2);
            urlEntry.layout(L + headerWidth, y, R, y + urlEntrySize[1]);

            // ID
            y = urlEntry.getBottom() + pad * 3;
            idHeader.layout(L + pad, y + (idEntrySize[1] - idHeaderSize[1]) / 2, L + pad + idHeaderSize[0], y + (idEntrySize[1] + idHeaderSize[1]) / 2);
            idEntry.layout(L + headerWidth, y, R, y + idEntrySize[1]);

            y = idEntry.getBottom() + space * 2;
        }

        if (showFacebookElements) {
            // Facebook status and disconnect button
            int DIM = formatting.pixels(THUMBNAIL_SIZE_DP);
            Formatting.measureView(facebookPicture, DIM, DIM);
            facebookPicture.layout((w - DIM) / 2, y, (w + DIM) / 2, y + DIM);
            y += DIM + pad;

            int[] disconnectFacebookButtonSize = Formatting.getViewSize(disconnectFacebookButton);
            // Right-aligned: L moves to R minus the button width while R is unchanged, so later
            // right-aligned items line up on the same edge.
            L = R - disconnectFacebookButtonSize[0];
            disconnectFacebookButton.layout(L, y, R, y + disconnectFacebookButtonSize[1]);
            y = disconnectFacebookButton.getBottom() + space;
        }

        if (showEmailElements) {
            // Change password and disconnect buttons
            int[] changePasswordButtonSize = Formatting.getViewSize(changePasswordButton);
            L = R - changePasswordButtonSize[0];
            changePasswordButton.layout(L, y, R, y + changePasswordButtonSize[1]);
            y = changePasswordButton.getBottom() + space;

            int[] disconnectEmailButtonSize = Formatting.getViewSize(disconnectEmailButton);
            L = R - disconnectEmailButtonSize[0];
            disconnectEmailButton.layout(L, y, R, y + disconnectEmailButtonSize[1]);
            y = disconnectEmailButton.getBottom() + space;

        }

        // Same structure as the login email and password form: shared header width, two rows that
        // touch, and a centred button below.
        if (showChangePasswordElements) {
            // New password form

            // Measure forms
            int[] newHeaderSize = Formatting.getViewSize(newPasswordHeader);
            int[] newEntrySize = Formatting.getViewSize(newPasswordEntry);
            int[] confirmHeaderSize = Formatting.getViewSize(confirmPasswordHeader);
            int[] confirmEntrySize = Formatting.getViewSize(confirmPasswordEntry);
            int[] submitButtonSize = { R - L, Formatting.getViewHeight(confirmPasswordButton, R - L) };

            // Create the form layout
            int headerWidth = Math.max(newHeaderSize[0], confirmHeaderSize[0]);

            // New password
            y += space * 2;
            newPasswordHeader.layout(L + pad, y + (newEntrySize[1] - newHeaderSize[1]) / 2, L + pad + newHeaderSize[0], y + (newEntrySize[1] + newHeaderSize[1]) / 2);
            newPasswordEntry.layout(L + headerWidth + pad * 2, y, R, y + newEntrySize[1]);

            // Confirm new password
            y = newPasswordEntry.getBottom() + pad * 0;
            confirmPasswordHeader.layout(L + pad, y + (confirmEntrySize[1] - confirmHeaderSize[1]) / 2, L + pad + confirmHeaderSize[0], y + (confirmEntrySize[1] + confirmHeaderSize[1]) / 2);
            confirmPasswordEntry.layout(L + headerWidth + pad * 2, y, R, y + confirmEntrySize[1]);

            // Submit form
            y = confirmPasswordEntry.getBottom() + pad;
            L = (w - submitButtonSize[0]) / 2;
            R = L + submitButtonSize[0];
            confirmPasswordButton.layout(L, y, R, y + submitButtonSize[1]);

            y = confirmPasswordButton.getBottom() + space;

            L = space;
            R = w - L;
        }

        // y is the bottom of the last placed item plus its trailing space; if no group was laid
        // out it is just the bar height.
        return y;
    }

    /**
     * Draws after the children so lines sit on top of them, using the child positions from the
     * last layout and the same state test as runLayout().
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        final boolean showLoginElements = (state == State.REQUEST_LOGIN);
        final boolean showEmailElements = (state == State.LOGGED_IN_EMAIL);
        final boolean showFacebookElements = (state == State.LOGGED_IN_FACEBOOK);
        final boolean showLoggedInElements = (showEmailElements || showFacebookElements);
        final boolean showChangePasswordElements = (state == State.CHANGE_PASSWORD);

        Formatting formatting = Formatting.getInstance(getContext());
        int space = formatting.pixels(16);
        int w = getWidth();
        int L, R;
        L = space;
        R = w - L;

        // A new Paint on each draw: outline only, 1 unit of formatting.pixels wide, in a
        // translucent version of the header colour.
        Paint paint = new Paint();

        paint.setColor(0x66323c46);
        paint.setStrokeWidth(Formatting.getInstance(getContext()).pixels(1));
        paint.setStyle(Paint.Style.STROKE);

        if (showLoginElements) {
            // Two horizontal lines at the separator's vertical centre, from the left margin to one
            // space before "or" and from one space after it to the right margin.
            canvas.drawLine(L, ((separator.getTop() + separator.getBottom()) / 2.0f), separator.getLeft() - space, ((separator.getTop() + separator.getBottom()) / 2.0f), paint);
            canvas.drawLine(separator.getRight() + space, ((separator.getTop() + separator.getBottom()) / 2.0f), R, ((separator.getTop() + separator.getBottom()) / 2.0f), paint);

            // Email - password box
            float B = passwordEntry.getBottom();
            float T = emailEntry.getTop();
            // Midpoint between the email bottom and the password top; since those rows touch, the
            // line lands on their shared edge.
            float Y = ((emailEntry.getBottom() + passwordEntry.getTop()) / 2);

            canvas.drawLine(L, Y, R, Y, paint);
            // Rounded outline around both rows, from the left to the right margin, with 5-unit
            // corner radii.
            RectF boxRectF = new RectF(L, T, R, B);
            canvas.drawRoundRect(boxRectF, formatting.pixels(5), formatting.pixels(5), paint);
        }

        if (showLoggedInElements) {
            float[] Bs = { urlEntry.getBottom(), idEntry.getBottom() };
            // Y is half the gap between the two rows: with urlEntry bottom 300 and idEntry top
            // 348, Y is 24, so lines are drawn at 324 and at idEntry's bottom plus 24, each
            // spanning urlEntry's left to right.
            float Y = (idEntry.getTop() - urlEntry.getBottom()) / 2.0f;
            float[] Xs = { urlEntry.getLeft(), urlEntry.getRight() };
            for (float B : Bs) {
                canvas.drawLine(Xs[0], B + Y, Xs[1], B + Y, paint);
            }
        }

        // Same divider line and rounded outline as the login form, drawn around the new-password
        // and confirm-password rows.
        if (showChangePasswordElements) {
            // Change password box
            float B = confirmPasswordEntry.getBottom();
            float T = newPasswordEntry.getTop();
            float Y = ((newPasswordEntry.getBottom() + confirmPasswordEntry.getTop()) / 2);

            canvas.drawLine(L, Y, R, Y, paint);
            RectF boxRectF = new RectF(L, T, R, B);
            canvas.drawRoundRect(boxRectF, formatting.pixels(5), formatting.pixels(5), paint);
        }
    }
}
