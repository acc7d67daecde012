/*
 * Lets a logged-in member change their password. The update button runs changePassword, which
 * validates the three fields and then starts UpdatePassword with a JSON request holding the stored
 * "token_member". UpdatePassword shows a progress dialog, posts the request off the main thread,
 * then dismisses the dialog and reads "err_code". A value of 0 returns RESULT_OK and closes the
 * screen; any other code shows the server's message. The cancel button returns RESULT_CANCELED.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.ProgressDialog;
import android.content.Context;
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

public class ChangePasswordScreen extends AppCompatActivity {
    SharedPreferences prefs;
    private ProgressDialog m_ProgressDialog = null;
    Button update;
    Button cancel;
    EditText old_password, password, password_konfirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Change Password");

        prefs = getSharedPreferences("IIYH", Context.MODE_PRIVATE);
        update = (Button) findViewById(R.id.button_update);
        cancel = (Button) findViewById(R.id.button_cancel);
        old_password = (EditText)findViewById(R.id.old_password);
        password = (EditText)findViewById(R.id.new_password);
        password_konfirm = (EditText)findViewById(R.id.new_password_konfirm);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangePasswordScreen.this.setResult(RESULT_CANCELED);
                ChangePasswordScreen.this.finish();
            }
        });
    }

    /**
     * Validation stops at the first failure, shows a toast and focuses that field.
     */
    private void changePassword() {
        if (old_password.getText().toString().trim().length() == 0) {
            runOnUiThread(showError("Please fill old password"));
            old_password.requestFocus();
        }else if (password.getText().toString().trim().length() == 0) {
            runOnUiThread(showError("Please fill new password"));
            password.requestFocus();
        }else if (! password.getText().toString().equals(password_konfirm.getText().toString())){
            runOnUiThread(showError("New Password konfirm not match"));
            password_konfirm.requestFocus();
        } else {
            try {
                JSONObject data = new JSONObject();
                data.put("cmd", "upd_pwd");
                // Falls back to an empty token when no member token has been stored.
                data.put("token", prefs.getString("token_member", ""));
                data.put("old_pwd", old_password.getText().toString());
                // Both passwords are sent as typed, without trimming.
                data.put("pwd", password.getText().toString());
                new UpdatePassword().execute(data);


            } catch (Exception e) {

            }
        }

    }
    /**
     * Wraps a short toast in a Runnable so it can be handed to runOnUiThread; on the UI thread it
     * runs at once.
     */
    private Runnable showError(final String message){
        return new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
            }
        };
    }
    /**
     * Creates the cancelable dialog on first use and afterwards reuses it, only updating its
     * message and showing it again.
     */
    private Runnable showProgress(final String message) {
        return new Runnable() {
            public void run() {
                if (m_ProgressDialog == null) {
                    m_ProgressDialog = ProgressDialog.show(ChangePasswordScreen.this, null,
                            message, true);
                    m_ProgressDialog.setCancelable(true);
                } else {
                    m_ProgressDialog.setMessage(message);
                    m_ProgressDialog.show();
                }

            }
        };
    }

    private Runnable dismissProgress = new Runnable() {
        public void run() {
            // Does nothing if no progress dialog was ever shown.
            if (m_ProgressDialog != null) {
                m_ProgressDialog.dismiss();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Up button finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    private class UpdatePassword extends AsyncTask<JSONObject, Void, JSONObject> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(showProgress("Updating password.."));
        }

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            JSONObject respon = null;
            try {
                // Any failure here, including a network error, leaves respon null, which
                // onPostExecute reports as the toast "null".
                respon = JsonHandler.SendHttpPost("https://service.example/iiyh-3.1/fservices/data/put", params[0]);


            } catch (Exception e) {
            }
            return respon;
        }

        @Override
        protected void onPostExecute(JSONObject resp) {
            runOnUiThread(dismissProgress);
            if (resp != null) {
                System.out.println("DATA:"+resp.toString());
                try {
                    // A missing or non-integer "err_code" throws and is swallowed, so the user
                    // sees no message.
                    int err_code = resp.getInt("err_code");
                    if (err_code == 0) {

                        // The success toast is shown before finish, so it stays visible after the
                        // screen closes.
                        runOnUiThread(showError("Password updated successfully, please login using your new password"));
                        ChangePasswordScreen.this.setResult(RESULT_OK);
                        ChangePasswordScreen.this.finish();
                    }else {
                        runOnUiThread(showError(resp.getString("message")));

                    }
                } catch (Exception e) {
                }
            } else {
                runOnUiThread(showError("null"));
            }
        }
    }

}
