/*
 * Drives a remote weighing display and its upload queue: buttons send commands through the
 * SocketManager singleton, and once start() registers this fragment as its socketFragment, the
 * manager calls back with main text, annunciator states, queue size and device MAC, version and
 * country. Three kinds of timers cooperate with these callbacks: a 250 ms annunciator timer
 * redraws the flags on the UI thread, a watchdog flashes NODATA when main messages stop arriving,
 * and a queue timer uploads stored records through Volley one at a time. The application-wide
 * rotateNoDataSquealch flag is set in onStop and cleared after a delay or on real data, so NODATA
 * is not flashed right after the screen is rebuilt. start() and stop() bring the socket and both
 * display timers up and down together, and onStop tears everything down.
 */
package com.bf.cabcontrol.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bf.cabcontrol.CabControlApplication;
import com.bf.cabcontrol.R;
import com.bf.cabcontrol.activities.SettingsActivity;
import com.bf.cabcontrol.net.VolleyManager;
import com.bf.cabcontrol.net.requests.RecordRequest;
import com.bf.zaltavan_lib.Constants;
import com.bf.zaltavan_lib.ISocketFragment;
import com.bf.zaltavan_lib.SettingsManager;
import com.bf.zaltavan_lib.SocketManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ISocketFragment callbacks that SocketManager invokes after start() hands it this
 * instance, plus a shared click listener for all command buttons except zero.
 */
public class ControlFragment extends Fragment implements ISocketFragment, View.OnClickListener {
	private TextView textMain;

	private TextView annMotion;
	private TextView annId;
	private TextView annLoad;
	private TextView annNet;
	private TextView annData;
	private TextView annGross;
	private TextView annTest;
	private TextView annCal;
	private TextView annlb;
	private TextView annkg;

	private TextView commStatus;
	private TextView textBadge;
	
	private ImageView annWifi;

    private CabControlApplication appState;

    private Timer startUnit;

    /**
     * Flipped on every annunciator tick; it picks which of the two stored states per annunciator
     * is drawn, so a flag with differing states blinks.
     */
    boolean annunciatorState;
    private Timer timerAnnunciators = null;
    private Timer timerWatchDog;
    private Timer timerDataQueue;
    
    /**
     * Captured by setupWatchdog so WatchDogTimerTask, which runs on a timer thread, can post its
     * NODATA flashing to this view through watchdogActivity.
     */
    public TextView textMainToFlash;
    
    public Activity watchdogActivity;
    /**
     * Static, so the on/off phase of the NODATA flash lives outside any single fragment instance
     * and is reset to off by setupWatchdog.
     */
    public static boolean watchdogFlash;
    /**
     * Time of the last main message; the watchdog compares the current time against it on each
     * period.
     */
    public static long tsLastMessage;
    
    /**
     * Updated on both press and release of the zero button; ClearUnitTask reads it to tell a held
     * press from a short one.
     */
    public static long tsZeroButtonLast;
    
    /**
     * Last main text received, put back on screen during the off phase of the NODATA flash.
     */
    private String savedMainText = "";
    
    /**
     * Created with no looper argument, so it is bound to the thread that built the fragment;
     * AnnunciatorsTimerTask posts here so that views are only touched on that thread.
     */
    public Handler handler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {                   
        	displayAnnunciators();
        }
    };
    
    private SharedPreferences preferences;
    
    private ProgressDialog progressDialog;
    
    /**
     * Snapshot of the stored queue taken at the start of an upload pass; recursiveStep indexes
     * into it, dataCounter holds its size and successCounter counts accepted records.
     */
    private ArrayList<String> data;
    int dataCounter;
    int successCounter;
    int recursiveStep;
    /**
     * Records to keep after the pass: those that failed or errored, plus any queued after the
     * snapshot was taken.
     */
    private ArrayList<String> remainingData;
    private Boolean showDialogs;
    
    /**
     * Last values reported by the device through setMac, setVersion and setCountry; handed to the
     * settings screen when it is opened.
     */
    private String recordedMac = "";
    private String recordedVersion = "";
    private String recordedCountry = "";
    /**
     * Set by a country refresh that follows a country change, so the next setCountry callback
     * marks the change as confirmed through setPropertySuccess.
     */
    private Boolean showCountryConfirmIndicator = false;
    private Boolean setPropertySuccess = false;
    public Boolean showPropertyFailureNotice = false;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_control_new, container, false);
			appState = (CabControlApplication)getActivity().getApplicationContext();
			preferences =
					getParentActivity().getSharedPreferences(Constants.PREFERENCE_NAME, Context.MODE_PRIVATE);
			
			setupViewItems(v);
			setupButtons(v);

			return v;
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	if(timerDataQueue != null){
    		timerDataQueue.cancel();
    	}
    	stop();
	    appState.rotateNoDataSquealch = true;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	start();
    	// First upload pass runs 30 s after resume; processResult schedules each following pass on
    	// this same timer.
    	timerDataQueue = new Timer();
    	timerDataQueue.schedule(new SendDataTimerTask(), 30000);
    	commStatus.setVisibility(SettingsManager.getInstance().isDebugMode(preferences) ? View.VISIBLE : View.INVISIBLE);
    	
		// if phone was rotated, lift the no-data squealch after a short delay
		if(appState.rotateNoDataSquealch)
		{
			Timer timer = new Timer();
			ResetSquealchTimerTask sqealch = new ResetSquealchTimerTask();
			// The task keeps its own reference to the application object, since it clears the flag
			// from a timer thread 5 s later.
			sqealch.setApp(appState);
			timer.schedule(sqealch, 5000);
		}
    }
    
    public void setupAnnunciators()
    {
        if(timerAnnunciators == null)
        {
            timerAnnunciators = new Timer();
            timerAnnunciators.schedule(new AnnunciatorsTimerTask(), 0, 250);
        }

    }
    
    /**
     * Looks up all display views once and applies fonts; the ten annunciator labels are the same
     * set that changeAllAnnunciators and setAnnunciator toggle.
     */
    private void setupViewItems(View v){
		TextView triotronicCc300App = (TextView)v.findViewById(R.id.triotronic_cc300_app);
    	textMain = (TextView)v.findViewById(R.id.text_main);
    	
    	annMotion = (TextView)v.findViewById(R.id.ANMOTION);
    	annId = (TextView)v.findViewById(R.id.ANID);
    	annLoad = (TextView)v.findViewById(R.id.ANLOAD);
    	annNet = (TextView)v.findViewById(R.id.ANNET);
    	annData = (TextView)v.findViewById(R.id.ANDATA);
    	annGross = (TextView)v.findViewById(R.id.ANGROSS);
    	annTest = (TextView)v.findViewById(R.id.ANTEST);
    	annCal = (TextView)v.findViewById(R.id.ANCAL);
    	annlb = (TextView)v.findViewById(R.id.ANlb);
    	annkg = (TextView)v.findViewById(R.id.ANkg);
    	annWifi = (ImageView)v.findViewById(R.id.ANWIFI);
    	
	   commStatus = (TextView)v.findViewById(R.id.COMMSTATUS);
	   textBadge = (TextView)v.findViewById(R.id.text_badge);

    	triotronicCc300App.setTypeface(consolas());
    	
        annMotion.setTypeface(openSansBold());
        annCal.setTypeface(openSansBold());
        annData.setTypeface(openSansBold());
        annGross.setTypeface(openSansBold());
        annId.setTypeface(openSansBold());
        annkg.setTypeface(openSansBold());
        annlb.setTypeface(openSansBold());
        annLoad.setTypeface(openSansBold());
        annNet.setTypeface(openSansBold());
        annTest.setTypeface(openSansBold());
        
    	textMain.setTypeface(consolas());
    }
    
	/**
	 * Each call loads the typeface from the app assets again; it is called once per view that uses
	 * it.
	 */
	private Typeface consolas()
	{
		return Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/Consolas.ttf");
	}	
	
	private Typeface openSansBold()
	{
		return Typeface.createFromAsset(getActivity().getAssets(), 
				"fonts/OpenSans-Bold.ttf");
	}
	
	public void setupWatchdog()
	{
        timerWatchDog = new Timer(); 
        tsLastMessage = System.currentTimeMillis();
        watchdogFlash = false;
        watchdogActivity = getActivity();
	    textMainToFlash = textMain;
	    
        timerWatchDog.scheduleAtFixedRate(new WatchDogTimerTask(), Constants.TIMING_WATCHDOG_PERIODIC_MS, Constants.TIMING_WATCHDOG_PERIODIC_MS);
	}
	
    public void shutdownWatchdog()
    {
    	if (timerWatchDog != null) 
    	{
    		timerWatchDog.cancel();
        	timerWatchDog = null;
    	}
    }
    
    public void shutdownAnnunciatorTimer()
    {
		if (timerAnnunciators != null)
		{
			timerAnnunciators.cancel();
			timerAnnunciators = null;
		}
	}

    public void resetWatchdog()
    {
        tsLastMessage = System.currentTimeMillis();
	    
	    Log.i("Watchdog", "reset");
    }
    
    private void hideAllAnnunciators(){
    	changeAllAnnunciators(false);
    }
    
    private void showAllAnnunciators(){
    	changeAllAnnunciators(true);
    }
    
    @Override
    public void changeAllAnnunciators(boolean visible){
    	int i = visible ? View.VISIBLE : View.INVISIBLE;
    	
    	annMotion.setVisibility(i);
    	annId.setVisibility(i);
    	annLoad.setVisibility(i);
    	annNet.setVisibility(i);
    	annData.setVisibility(i);
    	annGross.setVisibility(i);
    	annTest.setVisibility(i);
    	annCal.setVisibility(i);
    	annlb.setVisibility(i);
    	annkg.setVisibility(i);
    }
    
    private void setupButtons(View v){
    	// Annunciators start hidden until the first timer tick draws them from socket data.
    	hideAllAnnunciators();
    	
    	Button buttonZero = (Button)v.findViewById(R.id.button_zero);
    	buttonZero.setOnTouchListener(new View.OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
   			 
				switch(action){
					case MotionEvent.ACTION_DOWN:
						tsZeroButtonLast = System.currentTimeMillis();
						setCommStatus("ZWAIT");
		        		Timer timer = new Timer();
		        		timer.schedule(new ClearUnitTask(),
										   Constants.TIMING_ZERO_TIMEOUT_MS);
						break;
						
					case MotionEvent.ACTION_UP:
						tsZeroButtonLast = System.currentTimeMillis();					
						break;
				}
				
				// Returning false leaves the event unconsumed, so the button keeps its normal
				// pressed feedback.
				return false;
			}
    	});
    	
    	Button buttonGrossNet = (Button)v.findViewById(R.id.button_gross_net);
    	buttonGrossNet.setOnClickListener(this);
    	
    	Button buttonTare = (Button)v.findViewById(R.id.button_tare);
    	buttonTare.setOnClickListener(this);
    	
    	Button buttonPause = (Button)v.findViewById(R.id.button_pause);
    	buttonPause.setOnClickListener(this);
    	
    	Button buttonPrint = (Button)v.findViewById(R.id.button_print);
    	buttonPrint.setOnClickListener(this);
    	
    	Button buttonEnter = (Button)v.findViewById(R.id.button_enter);
    	buttonEnter.setOnClickListener(this);
    	
    	ImageView buttonPower = (ImageView)v.findViewById(R.id.button_power);
    	buttonPower.setOnClickListener(this);
    	
    	Button buttonSettings = (Button)v.findViewById(R.id.button_settings);
    	buttonSettings.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			case R.id.button_enter:
				SocketManager.getInstance().sendCommand(Constants.COMMAND_CC300_ENTER);
				break;
			case R.id.button_settings:
				
				Intent toStart = new Intent (getActivity(), SettingsActivity.class);
				toStart.putExtra("recordedMac", recordedMac);
				toStart.putExtra("recordedVersion", recordedVersion);
				toStart.putExtra("recordedCountry", recordedCountry);
    	        // The result is handled in onActivityResult by result code only; the request code
    	        // 1 is not checked there.
    	        startActivityForResult(toStart, 1);
				
				break;
			case R.id.button_power:
				if(appState.connectedState){
					stop();
				}else{
					start();
				}
				
				break;
			case R.id.button_gross_net:
				SocketManager.getInstance().sendCommand(Constants.COMMAND_CC300_GROSS_NET);
				break;
			case R.id.button_tare:
				SocketManager.getInstance().sendCommand(Constants.COMMAND_CC300_TARE);
				break;
			case R.id.button_pause:
				SocketManager.getInstance().sendCommand(Constants.COMMAND_CC300_PAUSE);
				break;
			case R.id.button_print:
				SocketManager.getInstance().sendCommand(Constants.COMMAND_CC300_PRINT);
				break;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    Log.d("control", "have result " + resultCode);
		
		if (resultCode == 100)
	    {
			Timer timer = new Timer();
			UpdateSSIDTask task = new UpdateSSIDTask();
			task.ssidText = data.getStringExtra("ssid");
			task.passText = data.getStringExtra("password");

			Log.d("control", "running 100 " + task.ssidText);
			
			// Clears both property flags so the outcome of an earlier change cannot be read as the
			// outcome of this one.
			setPropertySuccess = showPropertyFailureNotice = false;
			timer.schedule(task, 1000);
	    }
		else if (resultCode == 200)
	    {
			Timer timer = new Timer();
			UpdateDataTask task = new UpdateDataTask();
			task.queryCountry = false;
			Log.d("control", "running 200 ");
			
			timer.schedule(task, 1000);
	    }
		else if (resultCode == 300)
	    {
			Timer timer = new Timer();
			UpdateCountryTask task = new UpdateCountryTask();
			task.country = data.getStringExtra("country");
			Log.d("control", "running 300 " + task.country);
			
			setPropertySuccess = showPropertyFailureNotice = false;
			timer.schedule(task, 1000);

			Toast.makeText(getActivity(), "Updating Country", 
					       Toast.LENGTH_LONG).show();
	    }
	}

    private void start() 
    {
        if (!SocketManager.getInstance().isRunning()) 
    	{
        	SocketManager.getInstance().socketFragment = this;
        	SocketManager.getInstance().start();
        	appState.connectedState = true;
        	
        	hideAllAnnunciators();
    	    setupWatchdog();
            setupAnnunciators();
    	}
    }
    
    private void stop() 
    {
    	if(SocketManager.getInstance().isRunning())
    	{
	    	SocketManager.getInstance().stop();
	    	
			setMainMessage("");
			setLineOneMessage("");
			setLineTwoMessage("");
			setLineThreeMessage("");
			setCommStatus("POWROFF", true);
	
	    	hideAllAnnunciators();
			appState.connectedState = false;
			shutdownWatchdog();
			shutdownAnnunciatorTimer();
	    }
    }
    
	@Override
	public void setMainMessage(String message) {
		resetWatchdog();
		textMain.setText(message);
		savedMainText = message;
		
		// check if a message has been sent
		// and disable the squealch that prevents the rotation issue
		if(message != null && message.length() > 1)
		{
			((CabControlApplication)getActivity().getApplicationContext()).rotateNoDataSquealch = false;
		}
		else
		{
			Log.d("squealch", "empty main message");
		}
	}

	@Override
	public void setLineOneMessage(String message) {
	}

	@Override
	public void setLineTwoMessage(String message) {
	}
	
	@Override
	public void setLineThreeMessage(String message) {
	}
	
	@Override
	public void setCommStatus(String status){
		setCommStatus(status, false);
	}
	
	public void setCommStatus(final String status, final boolean resetField){
		// Runs on the UI thread since callers include timer threads; nothing is shown unless debug
		// mode is on in the preferences.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!SettingsManager.getInstance().isDebugMode(preferences))
					return;

                // New status is put in front of the old text and the result cut to 40 characters,
                // so the oldest entries fall off the end; for example "ZWAIT" on "ZERO" gives
                // "ZWAIT ZERO".
                String concatString = status + " " + commStatus.getText();
				int length = concatString.length();
				if(length > 40) length = 40;
                String trimString = concatString.substring(0, length);
				
				if (resetField)
					commStatus.setText(status);
				else
					commStatus.setText(trimString);
			}
		});
		
	}
	
	@Override
	public void setAnnunciator(Integer name, boolean value){
		int vis = value ? View.VISIBLE : View.INVISIBLE;
		
		switch(name){
		
			case Constants.ANN_Bit_motion_up_1:
				annMotion.setVisibility(vis);
				break;
				
			case Constants.ANN_Bit_ID_2:
				annId.setVisibility(vis);
				break;
				
			case Constants.ANN_Bit_test_2:
				annTest.setVisibility(vis);
				break;
			
			case Constants.ANN_Bit_CAL_45:
				annCal.setVisibility(vis);
				break;
				
			case Constants.ANN_Bit_net_down_1:
				annNet.setVisibility(vis);
				break;
			
			case Constants.ANN_Bit_GrossDown_6:
				annGross.setVisibility(vis);
				break;
			
			case Constants.ANN_Bit_kg_5:
				annkg.setVisibility(vis);
				break;
				
			case Constants.ANN_Bit_lb_5:
				annlb.setVisibility(vis);
				break;
				
			case Constants.ANN_Bit_PrintRight_1:
				annData.setVisibility(vis);
				break;
			case Constants.ANN_Bit_load_down_4:
				annLoad.setVisibility(vis);
				break;
		}
			
	}
	
	@Override
	public void setQueueRecords(int number){
		textBadge.setText(String.valueOf(number));
	}
	
    
    /**
     * Starts the socket and watchdog like start(), but does not set connectedState or start the
     * annunciator timer.
     */
    public class StartUnitTask extends TimerTask {
    	public void run() 
    	{
    	    SocketManager.getInstance().socketFragment = ControlFragment.this;
        	SocketManager.getInstance().start();
    	    setupWatchdog();
        }
    }

    public class ClearUnitTask extends TimerTask {
    	/**
    	 * Example with a 2000 ms timeout: press at 0 and hold, the task at 2000 sees a gap of 2000
    	 * and sends zero; release at 500, and the task sees a gap of 1500 and only logs ZCANCL. A
    	 * second press also moves the timestamp, so the earlier task cancels.
    	 */
    	public void run() 
    	{
    	    if(System.currentTimeMillis() - tsZeroButtonLast >= Constants.TIMING_ZERO_TIMEOUT_MS)
    	    {
    	    	setCommStatus("ZERO");
    	    	SocketManager.getInstance().sendCommand(Constants.COMMAND_460_ZERO);
    	    }
    	    else
    	    {
    	    	setCommStatus("ZCANCL");
    	    }
        }
    }

    public class AnnunciatorsTimerTask extends TimerTask {
        /**
         * Only posts message 1 to the handler, so the annunciator redraw happens on the handler's
         * thread rather than the timer thread.
         */
        public void run(){  
        	handler.obtainMessage(1).sendToTarget();
        }
    }

    public class WatchDogTimerTask extends TimerTask {
        /**
         * After the timeout each tick toggles watchdogFlash: the on phase shows NODATA unless
         * squelched and stops the annunciator timer, the off phase hides the text and annunciators
         * and restores the saved text. Once messages resume, the else branch shows the text again
         * and restarts the annunciator timer.
         */
        public void run(){
            if(System.currentTimeMillis() - tsLastMessage > Constants.TIMING_WATCHDOG_TIMEOUT_MS)
            {
                if(!watchdogFlash) {
                    watchdogFlash = true;
                    watchdogActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            CabControlApplication appState = (CabControlApplication)getActivity().getApplicationContext();
                            if (!appState.rotateNoDataSquealch) {
                                textMainToFlash.setVisibility(View.VISIBLE);
                                textMainToFlash.setText("NODATA");
                            }
                            shutdownAnnunciatorTimer();
                        }
                    });
                }
                else {
                    watchdogFlash = false;
                    watchdogActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            textMainToFlash.setVisibility(View.INVISIBLE);
                            hideAllAnnunciators();
                            textMainToFlash.setText(savedMainText);
                        }
                    });
                }
            } else {
                watchdogActivity.runOnUiThread(new Runnable() {
                    public void run() {
                    	textMainToFlash.setVisibility(View.VISIBLE);
                    	hideAllAnnunciators();
                        setupAnnunciators();
                    }
                });
            }
        }
    }
    
    public void displayAnnunciators(){
    	// The first tick after creation reads index 1, since annunciatorState starts false; a flag
    	// stored as {true, false} then shows for 250 ms and hides for 250 ms. If the manager has
    	// no table yet, only the phase flips.
    	int stateIndex = annunciatorState ? 0 : 1;
    	
    	TreeMap<Integer, Boolean[]> annunciatorTwoStatesDict =
				SocketManager.getInstance().getAnnunciatorTwoStatesDict();

        if (annunciatorTwoStatesDict != null) {
            for (Integer annHexObj : annunciatorTwoStatesDict.keySet()) {

                Boolean[] states = annunciatorTwoStatesDict.get(annHexObj);
                boolean state = states[stateIndex];
                setAnnunciator(annHexObj, state);
            }
        }

    	annunciatorState = !annunciatorState;
    }
    
    @Override
    public Activity getParentActivity(){
    	return getActivity();
    }

    /**
     * Carries the network name and password from the settings result to SocketManager after the 1
     * s delay.
     */
    public class UpdateSSIDTask extends TimerTask {
    	String ssidText;
    	String passText;

        @Override
        public void run() {
   			Log.d("command", "click SSID " + ssidText);
            SocketManager.getInstance().sendChangeSSID(ssidText, passText);
        }

    }

    public class UpdateDataTask extends TimerTask {
    	/**
    	 * Defaults ask for the country as well; result code 200 turns that off, and the follow-up
    	 * from a country change turns on showCountryResponse.
    	 */
    	public boolean queryCountry = true;
    	public boolean showCountryResponse = false;

        @Override
        public void run() {
        	if(showCountryResponse){
        		// Arms the confirmation before any request is sent, so the setCountry reply to
        		// this refresh is the one that sets setPropertySuccess.
        		showCountryConfirmIndicator = true;
        	}
            // With queryCountry the country is requested both before and after firmware and MAC.
            if(queryCountry) SocketManager.getInstance().sendGetCountry();
            SocketManager.getInstance().sendGetFirmware();
            SocketManager.getInstance().sendGetMAC();
            if(queryCountry) SocketManager.getInstance().sendGetCountry();
        }
    }

    public class UpdateCountryTask extends TimerTask {
    	String country;

        @Override
        public void run() {
   			Log.d("command", "click COUNTRY " + country);
            SocketManager.getInstance().sendChangeCountry(country);

			Timer timer = new Timer();
			UpdateDataTask task = new UpdateDataTask();
			task.queryCountry = true;
			task.showCountryResponse = true;
			timer.schedule(task, 500);
        }
    }

    public class PropertyUpdateTask extends TimerTask {
        public Context context = null;

        @Override
        public void run() {
        	if(!setPropertySuccess)
        	{
        		showPropertyFailureNotice = true;
        	}
        }
    }

    public class ResetSquealchTimerTask extends TimerTask {
        CabControlApplication appState = null;

        public void setApp(CabControlApplication app) {
            appState = app;
        }

        @Override
        public void run() {
            appState.rotateNoDataSquealch = false;
        }
    }

    private void sendQueue()
    {
		if(showDialogs){
			progressDialog = ProgressDialog.show(getActivity(), "Please wait...", "Sending reports...");
		}
    	
		sendData();
    }
    
    @Override
    public void setMac(String data){
    	recordedMac = data;
    	Log.d("dataup", "mac " + data);
    }
    
    @Override
    public void setVersion(String data){
    	recordedVersion = data;
    	Log.d("dataup", "version " + data);
    }
    
    @Override
    public void setCountry(String data){
    	recordedCountry = data;
    	if(showCountryConfirmIndicator){
    		showCountryConfirmIndicator = false;
	        Log.d("country", " TOASTING " + data);
	        setPropertySuccess = true;
    	}
    	
        Log.d("country", " noticed country " + data);
    }
    
	private void sendData()
	{
		successCounter = 0;
		data = SettingsManager.getInstance().getQueueData(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
		
		
		if(data != null && data.size() > 0){
			dataCounter = data.size();
			recursiveStep = 0;
			remainingData = new ArrayList<String>();
			recursiveSend();
		}else{
			if(progressDialog != null){
				progressDialog.cancel();
			}
		}
	}
	
	private void recursiveSend()
	{
		if (recursiveStep < data.size())
		{
			// Get the RequestQueue.
	    	RequestQueue queue = VolleyManager.getInstance(getActivity()).getRequestQueue();
	    	try {
		    	JSONObject params = new JSONObject();
		    	params.put("DongleGUID", "DONGLE_GUID_PLACEHOLDER");
		    	params.put("FarmGUID", SettingsManager.getInstance().getFarmGUID(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE)));
		    	params.put("GT460Record", data.get(recursiveStep));
		    	
		    	RecordRequest request = new RecordRequest("http://records.example/GT/Record_Records_JSON.aspx", params,
		    			new Response.Listener<Boolean>() {
				    		@Override
				        	public void onResponse(Boolean success) {
				        		// A false reply keeps the record for a later pass, the same as a
				        		// transport error.
				        		if(success){
				        			successCounter++;
				        		}else{
				        			remainingData.add(data.get(recursiveStep));
				        		}
				        		
					        	recursiveStep++;
					        	recursiveSend();
				    		}
				    	},
				    	new Response.ErrorListener() {
				    		@Override
				        	public void onErrorResponse(VolleyError error) {
				        		
				        		// on error, keep the record for a later attempt
				        		remainingData.add(data.get(recursiveStep));
				        		
				        		recursiveStep++;
				        		recursiveSend();
				    		}
				    	});
		    	
		    	// Add the request to the RequestQueue.
		    	queue.add(request);
	    	} catch (JSONException e) {
	    		Log.e("", "JSON encode error");
	    	}
		}else{
			if(progressDialog != null){
				progressDialog.cancel();
			}
			
			processResult();
		}
	}
	
	private void processResult(){
		// Message choice, for example with 5 records: 5 accepted gives the success text, 0 gives
		// the failure text, 3 gives "Successfully synced 3 of 5 records".
		if(showDialogs){
			if(successCounter == dataCounter){
				AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setMessage("Sync successfull.");
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}});
				alert.show();
			}else if(successCounter == 0){
				AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setMessage("Sync failed. None of the remaining records could be synced.");
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}});
				alert.show();
			}else if(successCounter < dataCounter){
				AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
				alert.setMessage(String.format("Successfully synced %d of %d records",successCounter, dataCounter));
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}});
				alert.show();
			}
		}
		
		// The queue is read again before saving, because records may have been added during the
		// upload. Entries past the snapshot's length are treated as new: with 4 sent, 2 failed and
		// 6 now stored, the 2 failures and the 2 new records are saved and the badge shows 4.
		if(getActivity() != null){
			// keep the records that the scale printed while the upload ran
			ArrayList<String> queued = SettingsManager.getInstance().getQueueData(getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
			if(queued != null && queued.size() > data.size())
				remainingData.addAll(queued.subList(data.size(), queued.size()));
			SettingsManager.getInstance().setQueueData(remainingData, getActivity().getSharedPreferences(Constants.SharedPreferences, Context.MODE_PRIVATE));
			setQueueRecords(remainingData.size());
			// Queues the next pass 30 s from now on the same timer started in onResume.
			timerDataQueue.schedule(new SendDataTimerTask(), 30000);
			
			if(progressDialog != null){
				progressDialog.cancel();
			}
		}
	}

	/**
	 * Background upload of queued records, without result dialogs.
	 */
	public class SendDataTimerTask extends TimerTask {
		@Override
		public void run() {
			// Timer-driven passes run with dialogs off, so no progress or result dialog appears
			// for them.
			showDialogs = false;
			sendQueue();
		}
	}
}
