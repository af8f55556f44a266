/*
 * Runs a login screen that posts the typed email and password as JSON through a Volley queue and,
 * when the reply is a non-empty token, stores the email and that token as the farm GUID before
 * opening ControlActivity. The same preferences file is read when the view is created and on each
 * start to prefill the email, and an already stored non-empty farm GUID makes onCreateView open
 * ControlActivity straight away. The offline button writes fixed test values into the same two
 * keys and opens the control screen, while the register button hands a URL to whatever app handles
 * ACTION_VIEW. The progressDialog field is set when a request is sent and cancelled by the success
 * or error listener.
 */
package com.bf.cabcontrol.ui.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bf.cabcontrol.R;
import com.bf.cabcontrol.net.VolleyManager;
import com.bf.cabcontrol.net.requests.LoginRequest;
import com.bf.cabcontrol.ui.ControlActivity;
import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.SettingsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {
	
	/**
	 * Assigned in onCreateView and then read by the click listeners and onStart, so they refer to
	 * the views of the most recently inflated layout.
	 */
	EditText txtUserId;
	EditText txtPassword;
	Button buttonLogin;
	Button buttonRegister;
	Button buttonOffline;
	
	/**
	 * Created on every login click; a second click before an answer replaces the reference, so a
	 * listener cancels only the newest dialog.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_login, container, false);
		
        txtUserId = (EditText)v.findViewById(R.id.editText_UserId);
        // getUserEmail returns an empty string when no email is stored, which leaves the field
        // blank.
        txtUserId.setText(SettingsManager.getInstance().getUserEmail(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE)));
        txtPassword = (EditText)v.findViewById(R.id.editText_Password);
        
		buttonLogin = (Button)v.findViewById(R.id.button_login);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shown before the request is queued and cancelled only inside the listeners, so
				// it stays up until Volley answers.
				progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Logging in...");
				
				RequestQueue queue = VolleyManager.getInstance(getActivity()).getRequestQueue();
				
		        try {
					JSONObject params = new JSONObject();
					params.put("EMail", txtUserId.getText().toString());
			        params.put("PW", txtPassword.getText().toString());
			        
					LoginRequest request = new LoginRequest(
					        Constants.API_LOGIN_URL, 
					        params,
					        new Response.Listener<String>() {
				    	        @Override
				    	        public void onResponse(String token) {
				    	        	if(getActivity() == null)
				    	        		return; // the screen is gone: rotated or left while waiting
				                	progressDialog.cancel();
				        			if(TextUtils.isEmpty(token)){
				        				// an empty response means the user or password was rejected
				        	          	AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				        	          	alert.setMessage("Invalid user email or password.");
				        	          	alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
				        	        	    @Override
				        	        	    public void onClick(DialogInterface dialog, int which) {
				        	        	        dialog.dismiss();                      
				        	        	    }
				        	        	});
				        	          	alert.show();		        				
				        			}
				        			else{//Valid User and PW, store the farm GUID and open the control screen
				        				// The email is saved only on success, so after a failed
				        				// attempt onStart still shows the previously stored email.
				        				SettingsManager.getInstance().setUserEmail(txtUserId.getText().toString(), getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
				        				// Storing the token as the farm GUID is what makes later
				        				// calls to onCreateView skip this screen.
				        				SettingsManager.getInstance().setFarmGUID(token, getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
				        				Intent intent = new Intent(getActivity(), ControlActivity.class);
				        				startActivity(intent);
				        			}
				    	        }
			        	}, new Response.ErrorListener() {
			    	        @Override
			    	        public void onErrorResponse(VolleyError error) {
			    	        	// Same guard as the success path, since the toast and the dialog
			    	        	// both need an attached activity.
			    	        	if(getActivity() == null)
			    	        		return;
			    	        	progressDialog.cancel();
			    	        	Toast.makeText(getActivity(), "Login failed. Please try again.", Toast.LENGTH_LONG).show();
			    	        }
		    	    });
		            // add returns at once; Volley later calls one of the two listeners on the main
		            // thread, which is why they can touch views and dialogs directly.
		            queue.add(request);
				} catch (JSONException e) {
					Log.e("", "JSON encode error");
				}
			}
		});
		
		buttonRegister = (Button)v.findViewById(R.id.button_register);
		buttonRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An ACTION_VIEW intent for a web URL is normally handled by a browser, outside
				// this app.
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(Constants.REGISTER_URL));
				startActivity(intent);
			}
		});
		
		buttonOffline = (Button)v.findViewById(R.id.button_offline);
		buttonOffline.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the same two keys a successful login writes, so the stored test farm GUID
				// also makes the next launch skip this screen.
				SettingsManager.getInstance().setUserEmail(Constants.TEST_USERNAME, getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
				SettingsManager.getInstance().setFarmGUID(Constants.TEST_FARMGUID, getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
				Intent intent = new Intent(getActivity(), ControlActivity.class);
				startActivity(intent);
			}
		});
		
		//if logged in before, automatically jump to the control screen
		String farmId = SettingsManager.getInstance().getFarmGUID(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
		// getFarmGUID yields an empty string when nothing is stored, so only a saved non-empty
		// GUID triggers the jump, and it does so on every view creation, including after rotation.
		if(!TextUtils.isEmpty(farmId)){
			Intent intent = new Intent(getActivity(), ControlActivity.class);
			startActivity(intent);
		}
		
		return v;
	}

	@Override
	public void onStart(){
		super.onStart();
		// onStart runs again when the user returns from ControlActivity, so the email is refreshed
		// from storage and the password field is cleared each time.
		if(txtUserId != null)
			txtUserId.setText(SettingsManager.getInstance().getUserEmail(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE)));
		txtPassword.setText("");
	}
}
