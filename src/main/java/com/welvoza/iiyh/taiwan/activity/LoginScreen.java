/*
 * Checks that both fields are filled, then posts a JSON login command with the trimmed e-mail and
 * the password in a background task. On success it saves the returned token under "token_member"
 * in the "IIYH" preferences, opens the profile screen and closes itself; any failure shows a
 * toast. A progress dialog covers the screen from the moment the task starts until its result
 * arrives.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.taiwan.R;

import org.json.JSONObject;

/**
 * The login page: posts e-mail and password, keeps the member token the profile screens use and
 * opens the profile.
 */
public class LoginScreen extends AppCompatActivity {
    SharedPreferences prefs;
    EditText email, password;
    Button login_button;
    private ProgressDialog m_ProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Login");

        // Same preference file the main screen reads to choose between login and profile.
        prefs = getSharedPreferences("IIYH", MODE_PRIVATE);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        login_button = (Button) findViewById(R.id.button_login);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is checked after trimming, so blanks alone count as empty; the
                // password is checked untrimmed, so a password of spaces passes.
                if (email.getText().toString().trim().length() == 0) {
                    email.requestFocus();
                    // Already on the main thread inside a click, so the toast runnable runs
                    // immediately.
                    runOnUiThread(showError("Please fill your email address!"));
                } else if (password.getText().toString().length() == 0) {
                    password.requestFocus();
                    runOnUiThread(showError("Please fill your password"));
                } else {
                    try {
                        // The request body has three fields: cmd set to "login", the trimmed
                        // e-mail and the password as typed.
                        JSONObject data = new JSONObject();
                        data.put("cmd", "login");
                        data.put("email", email.getText().toString().trim());
                        data.put("password", password.getText().toString());
                        new SendLogin().execute(data);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps a message in a runnable so every error path can hand it to runOnUiThread the same way.
     */
    private Runnable showError(final String message) {
        return new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    private class SendLogin extends AsyncTask<JSONObject, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            m_ProgressDialog = ProgressDialog.show(LoginScreen.this, null, "Logging in..", true);
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            try {
                // Any exception from the post turns into a null result, which onPostExecute
                // reports as a failed login.
                return JsonHandler.SendHttpPost("https://app-backend.example/iiyh-3.1/fservices/data/put", params[0]);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            // Dismissed first, so the dialog closes on every outcome below.
            m_ProgressDialog.dismiss();
            if (resp == null) {
                runOnUiThread(showError("Login failed, please try again"));
                return;
            }
            try {
                // err_code 0 means success; otherwise the server's "message" is shown.
                if (resp.getInt("err_code") == 0) {
                    // A new member's profile is fetched again, not taken from the last one.
                    prefs.edit().putString("token_member", resp.getString("token")).remove("profile_data").commit();
                    startActivity(new Intent(LoginScreen.this, ProfileScreen.class));
                    // Finishing removes the login screen, so going back from the profile skips it.
                    finish();
                } else {
                    runOnUiThread(showError(resp.getString("message")));
                }
            } catch (Exception e) {
                // Also reached when err_code or token is missing from the reply.
                runOnUiThread(showError(e.getMessage()));
            }
        }
    }
}
