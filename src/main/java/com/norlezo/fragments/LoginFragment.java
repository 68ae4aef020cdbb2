/*
 * Login screen that reads a username and password, hands them to the current instance's
 * LoginService, and then moves the activity to the web view or back to the login form.
 * onCreateView inflates and brands the layout once and wires the login and settings buttons, and
 * onResume fills in the last saved username. performLogin shows the loading overlay before calling
 * the service. On success it saves branding properties, optionally starts push registration on its
 * own thread, updates locations if allowed, stores the username and shows the web view. On failure
 * it clears the stored username and shrinks the overlay to its header so the error text shows.
 */
package com.norlezo.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlezo.app.NorlezoApplication;
import com.norlezo.app.MainActivity;
import com.norlezo.app.R;
import com.norlezo.service.LoginService;
import com.norlezo.util.ConfigurationHelper;
import com.norlezo.util.LoadingStyle;
import com.norlezo.util.SettingsHelper;
import com.google.android.gms.iid.InstanceID;

import java.util.Properties;

public class LoginFragment extends Fragment {
    private EditText usernameView;
    private EditText passwordView;
    /**
     * Public so other code can set the error message; performLogin clears it before each attempt.
     */
    public TextView errorTextView;
    private Button loginButton;
    private Button settingsButton;
    private View fragmentView;


    @Override
    public void onResume() {

        super.onResume();

        // An empty string, as stored after a failed login, counts the same as no username, so the
        // field is not filled.
        String username = SettingsHelper.getCurrentUsername(getActivity().getApplicationContext());
        if (username != null && !username.equals("")) {
            this.usernameView.setText(username);
            this.passwordView.requestFocus();
            // ADJUST_RESIZE makes the window shrink for the soft keyboard that the focused
            // password field brings up, and invalidate redraws the decor view.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getActivity().getWindow().getDecorView().invalidate();
        }
    }

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (fragmentView == null) {
            // Built once per fragment instance; later calls return the same view with its colors
            // and listeners already in place.
            fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

            loginButton = (Button) fragmentView.findViewById(R.id.loginbutton);
            usernameView = (EditText) fragmentView.findViewById(R.id.username);
            passwordView = (EditText) fragmentView.findViewById(R.id.password);
            errorTextView = (TextView) fragmentView.findViewById(R.id.errorTextView);

            NorlezoApplication app= (NorlezoApplication) getActivity().getApplication();
            ConfigurationHelper config = app.getConfigurationHelper();

            // Update branding
            RelativeLayout relativeLayout = (RelativeLayout)fragmentView.findViewById(R.id.relativeLayout);
            relativeLayout.setBackgroundColor(config.getColorForKey("AWBackgroundColor"));

            TextView caption = (TextView)fragmentView.findViewById(R.id.caption);
            caption.setTextColor(config.getColorForKey("AWCaptionTextColor"));

            Button loginButton = (Button)fragmentView.findViewById(R.id.loginbutton);
            loginButton.setBackgroundColor(config.getColorForKey("AWButtonBackgroundColor"));
            loginButton.setTextColor(config.getColorForKey("AWButtonTextColor"));

            Button localSettingsButton = (Button)fragmentView.findViewById(R.id.settingsButton);
            localSettingsButton.setTextColor(config.getColorForKey("AWCaptionTextColor"));

            TextView errorTextView = (TextView)fragmentView.findViewById(R.id.errorTextView);
            errorTextView.setTextColor(config.getColorForKey("AWErrorTextColor"));

            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performLogin();
                }
            });

            Button settingsButton = (Button)fragmentView.findViewById(R.id.settingsButton);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the hosting activity is a MainActivity; the cast throws
                    // ClassCastException otherwise.
                    MainActivity mainActivity = ((MainActivity)getActivity());
                    mainActivity.showSettings();
                }
            });


        }
        return fragmentView;
    }

    private void performLogin() {
        final NorlezoApplication app= (NorlezoApplication) getActivity().getApplication();
        LoginService loginService = app.getCurrentNorlezoInstance().getLoginService();

        // The password is read into a local before the field is cleared below, so clearing it does
        // not change what is sent.
        final String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // Show loading screen
        final MainActivity activity = (MainActivity) getActivity();
        // The overlay covers the form while the request runs.
        activity.showLoading(LoadingStyle.VISIBLE, "logging into");
        passwordView.setText("");
        errorTextView.setText("");

        loginService.login(username, password, new LoginService.LoginCallback() {
            @Override
            public void onSuccess(Properties userProperties) {
                // Runs on whatever thread delivers the callback; only the UI updates below are
                // posted to the main thread.
                app.getConfigurationHelper().saveUserBrandingProperties(userProperties);

                if (app.getConfigurationHelper().pushAllowed()) {
                    registerForPush();
                }

                // runOnUiThread runs the block at once when already on the main thread and
                // otherwise posts it there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (app.getConfigurationHelper().locationAllowed()) {
                            app.getCurrentNorlezoInstance().getNorlezoLocationManager().updateLocations(getActivity().getApplicationContext());
                        } else {
                            Log.i("LoginFragment", "Location not allowed in configuration");
                        }
                        SettingsHelper.setCurrentUsername(getActivity().getApplicationContext(), username);

                        activity.showWebView();
                    }
                });

            }

            @Override
            public void onFailure(final String errorMessage) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Storing an empty username means the next onResume does not prefill the
                        // field.
                        SettingsHelper.setCurrentUsername(getActivity().getApplicationContext(), "");

                        // KEEP_HEADER clips the overlay to its top strip, uncovering the form and
                        // the error text set below.
                        activity.showLoading(LoadingStyle.KEEP_HEADER, "");
                        Log.e("LoginActivity", "Login failed for user " + username);
                        Log.e("LoginActivity", errorMessage);
                        errorTextView.setText(errorMessage);
                    }
                });

            }
        });
    }

    /**
     * Fetches a token off the main thread, since getToken blocks, then registers it with the push
     * service for the current user.
     */
    private void registerForPush() {
        Thread registerThread = new Thread() {
            @Override
            public void run() {

                try {
                    InstanceID instanceID = InstanceID.getInstance(getActivity().getApplicationContext());
                    ConfigurationHelper config = new ConfigurationHelper(getActivity().getApplicationContext());
                    Long googleNr = config.getGoogleProjectNr();
                    Log.e("DBG", "Google Prj Nr: " + googleNr );
                    // The project number serves as the sender id and "GCM" as the scope. Any
                    // exception, including a null project number failing at toString, is caught
                    // and logged, and registration is not retried.
                    String token = instanceID.getToken(googleNr.toString(), "GCM", null);
                    final NorlezoApplication application = (NorlezoApplication) getActivity().getApplication();
                    application.getCurrentNorlezoInstance().getPushService().registerDeviceForCurrentUser(application, token);
                } catch (Exception e) {
                    Log.e("LoginFragment", "Could not register for push ", e);
                }
            }
        };
        registerThread.start();
    }
}
