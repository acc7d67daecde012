/*
 * Collects a new user's registration details from a form, checks them in a fixed order and posts
 * them as a JSON command to a remote service. The register button runs the checks, and the first
 * failing field stops the chain. When every check passes, the built JSON object goes to an
 * AsyncTask that shows the shared progress dialog, sends the data off the UI thread, then
 * dismisses the dialog and handles the reply. The cancel button, the toolbar home button and a
 * successful reply each finish the activity, with cancel reporting RESULT_CANCELED and success
 * reporting RESULT_OK.
 */
package com.welvoza.iiyh.taiwan.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welvoza.iiyh.core.JsonHandler;
import com.welvoza.iiyh.taiwan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class RegistrationScreen extends AppCompatActivity {
	EditText nama, date, tempat, address,email,password, password_konfirm, ponsel;
	ImageView editDate;
	Button reg_button, cancel_button;	
	/**
	 * Set from the reply's "id" only when registration succeeds.
	 */
	String user_id;
	SharedPreferences prefs;
	RadioGroup radioSexGroup;
	
	/**
	 * Writes the picked date into the date field, and that text is sent unchanged as "dob".
	 */
	private SimpleDateFormat dateFormatter;
    private DatePickerDialog fromDatePickerDialog;
    
    /**
     * Created on first use by showProgress and reused afterwards, so there is at most one dialog
     * for dismissProgress to hide.
     */
    private ProgressDialog m_ProgressDialog = null;
    /**
     * The null check makes this a no-op if no dialog has been created yet.
     */
    private Runnable dismissProgress = new Runnable(){
        @Override
        public void run() {  
               if(m_ProgressDialog != null){
                     m_ProgressDialog.dismiss();}}};
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setTitle("Registration Form");		
		prefs = getSharedPreferences("IIYH",MODE_PRIVATE);
	
		tempat = (EditText)findViewById(R.id.place_birth);
		date = (EditText)findViewById(R.id.date_birth);
		nama = (EditText)findViewById(R.id.name);		
		address = (EditText)findViewById(R.id.address);
		email = (EditText)findViewById(R.id.email);
		ponsel = (EditText)findViewById(R.id.ponsel);
		password = (EditText)findViewById(R.id.password);
		password_konfirm = (EditText)findViewById(R.id.password_konfirm);
		editDate = (ImageView)findViewById(R.id.edit_date);
		reg_button = (Button)findViewById(R.id.button_register);
		cancel_button = (Button)findViewById(R.id.button_cancel);
		radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
	
		// The dialog is built further down in onCreate, which finishes before any click can be
		// delivered, so it exists when this handler runs.
		date.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fromDatePickerDialog.show();
				
			}
		});
		editDate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fromDatePickerDialog.show();
				
			}
		});
		reg_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in this order and stop at the first failure, which focuses that
				// field and shows a toast.
				if(nama.getText().toString().length()==0){
					nama.requestFocus(); runOnUiThread(showError("Name is required!"));
					
				}else if(tempat.getText().toString().length()==0){
					tempat.requestFocus(); runOnUiThread(showError("Please fill your place of birth!"));
					
				}else if(date.getText().toString().length()==0){
					// An empty date gets no toast; the picker opens instead, because the field is
					// filled only through the dialog.
					fromDatePickerDialog.show();
				
				}else if(address.getText().toString().length()==0){
					address.requestFocus(); runOnUiThread(showError("Please fill your address!"));
				
				}else if(ponsel.getText().toString().length()==0){
					ponsel.requestFocus(); runOnUiThread(showError("Please fill your phone number!"));
					
				}else if(email.getText().toString().length()==0){
					email.requestFocus(); runOnUiThread(showError("Please fill your email address!"));
					
				}else if(password.getText().toString().length()==0){
					password.requestFocus(); runOnUiThread(showError("Please fill your password"));
					
				}else if(!password.getText().toString().equals(password_konfirm.getText().toString())){
					password_konfirm.requestFocus(); runOnUiThread(showError("Password konfirm not match"));
				
				}else{
					try{
					    JSONObject data = new JSONObject();
					    data.put("cmd", "registration");
					    data.put("fullname", nama.getText().toString());
						data.put("dob", date.getText().toString());
						data.put("pob", tempat.getText().toString());
						// The label of the checked radio button decides the gender code, and any
						// label other than "Female" is sent as "L".
						int selectedId = radioSexGroup.getCheckedRadioButtonId();
						RadioButton radioSexButton = (RadioButton) findViewById(selectedId);
						// the service expects "P" for female and "L" for male
						if(radioSexButton.getText().toString().equalsIgnoreCase("Female")){
							data.put("gender", "P");
						}else{
							data.put("gender", "L");
						}
						data.put("address", address.getText().toString());
						data.put("mobile", ponsel.getText().toString());
						data.put("email", email.getText().toString());
						data.put("password", password.getText().toString());	
						
					    // AsyncTask.execute must be called on the UI thread, which holds here
					    // because this runs inside a click handler.
					    new SendRegistrationData().execute(data);	    
						
					} catch(Exception e){   }
				}
			}
		});	
		
		
		cancel_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tells the calling activity that registration was abandoned.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});	
		// Example: picking 5 March 2001 gives monthOfYear 2 because months are zero-based, and the
		// text becomes "05/03/2001".
		dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		Calendar newCalendar = Calendar.getInstance();	    
	    // The dialog opens on today's date.
	    fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

	        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	            Calendar newDate = Calendar.getInstance();
	            newDate.set(year, monthOfYear, dayOfMonth);
	            view.setMaxDate(Calendar.getInstance().getTime().getTime());
	            date.setText(dateFormatter.format(newDate.getTime()));
	        }

	    },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
	    // Caps the picker at the moment of creation, so future birth dates cannot be chosen.
	    fromDatePickerDialog.getDatePicker().setMaxDate(newCalendar.getTimeInMillis());
	    
	}
	
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {

        boolean rett = false;

        // The toolbar up arrow closes the screen without calling setResult.
        if (item.getItemId() == android.R.id.home)
        {
        	finish();
        	rett = true;
        }
        else
            rett = super.onOptionsItemSelected (item);

        return rett;
    }	
	
	/**
	 * Returns a Runnable so that callers can pass it to runOnUiThread, which runs it at once when
	 * called from the UI thread.
	 */
	private Runnable showError(final String message){
    	return new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
		};
    }
    private Runnable showProgress(final String message){
    	return new Runnable() {

			@Override
			public void run() {
				// The first call creates a cancelable, indeterminate dialog, and later calls
				// change the message on that same dialog and show it again.
				if(m_ProgressDialog == null){
					m_ProgressDialog = ProgressDialog.show(RegistrationScreen.this, null, message, true);
	                m_ProgressDialog.setCancelable(true);
	        	}else{
	        		m_ProgressDialog.setMessage(message);
	        		m_ProgressDialog.show();
	        	}
			}
		};
    }
	/**
	 * Takes the request payload and yields the parsed server reply, or null when the post throws.
	 */
	private class SendRegistrationData  extends AsyncTask<JSONObject, Void, JSONObject>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// onPreExecute already runs on the UI thread, so the progress dialog appears before
			// the network call starts.
			runOnUiThread(showProgress("Sending registration data.."));
		}
		@Override
		protected JSONObject doInBackground(JSONObject... params) {
			JSONObject respon = null;
			try{
			// Only the first argument is posted, and any exception leaves respon null.
			respon = JsonHandler.SendHttpPost("https://service.example/iiyh-3.1/fservices/data/put", params[0]);
			}catch(Exception e){}
			
			return respon;
		}
		@Override
		protected void onPostExecute(JSONObject resp) {
			// The dialog is dismissed before the reply is examined, so it closes on success, on a
			// server error and on a null reply alike.
			runOnUiThread(dismissProgress);
			if(resp != null){
				try{
					// Only err_code 0 counts as success. It returns RESULT_OK and closes the
					// screen. Any other code keeps the screen open and shows the server's message.
					if(resp.getInt("err_code") == 0){
						user_id = resp.getString("id");
						setResult(Activity.RESULT_OK);
						runOnUiThread(showError("Registration succeed, please go to login page"));
						finish();
					}else{ runOnUiThread(showError(resp.getString("message"))); }
				}catch(Exception e){ runOnUiThread(showError(e.getMessage())); }
			}else{ runOnUiThread(showError("Registration failed, please try again")); }
		}

		
		
	}

}
