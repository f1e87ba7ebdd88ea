/*
 * Keeps a short list of meetings, each with a contact number, address, start time and message
 * templates, and tracks a journey to the selected one, texting the contact when the estimated
 * arrival falls after the start. Meetings persist as one text line each in a private file; screen
 * and journey state lives in NonVolatile and crosses rotation in the instance Bundle. switchToPage
 * swaps three pages, pairing pageDone, which saves widgets through updateMeeting, with pageInit,
 * which reloads them through updateFields. A geocoding thread resolves the address; Handler
 * runnables poll location, refresh the screen and run minute journey checks.
 */
package com.valneria.software.appologies;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity  {
	/**
	 * Names the folder that initialise creates under the shared Pictures directory.
	 */
	static final String UNIQ_APP_ID = "com.valneria.software/appologies";
	/**
	 * File name, inside the app's private files directory, of the meeting store: one text line per
	 * meeting.
	 */
	static final String MEETING_FILE = "MEETING_FILE";
	static final boolean debugVersion = false;
	static final boolean freeVersion = true;
	static final int REQUEST_SELECT_CONTACT = 1;
	/**
	 * Minimum milliseconds between speed samples: percentageDone recomputes only when at least
	 * 50,000 ms have passed since nv.lastTime, otherwise it returns the previous fraction and ETA.
	 * With checks every 60,000 ms, each journey check normally qualifies.
	 */
	static final int ALLOW_CALCULATION = 50000;
	static final double LOCATION_ACCURACY = 4.0;
	/**
	 * Period in ms of the getLocation runnable, which asks for a fresh location every 5 s while
	 * the main page is showing.
	 */
	static final int CHECK_LOCATION_INTERVAL = 5 * 1000;
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	/**
	 * Period in ms between journey checks (checkAlarm) and the delay of the wake-up alarm set on
	 * pause; message timers are therefore only tested about once a minute.
	 */
	static final int JOURNEY_UPDATE_INTERVAL = 60 * 1000;
	static final int STARTUP_CALCULATION_DELAY = 2;

	/**
	 * Row indexes into Behaviours.behaviours; the boolean pair below selects the same rows and
	 * columns through Behaviours.behaviour.
	 */
	static final int PERSONAL = 0;
	static final int BUSINESS = 1;
	static final boolean IS_ACTUAL = true;
	static final boolean IS_PREDICTED = false;

	// distance thresholds in metres when the journey is considered complete
	static final int IN_PERSONAL_RANGE = 20;
	/**
	 * Chosen by meeting kind in goThere and stored in nv.closeEnough; percentageDone ends the run
	 * once the straight-line distance left drops below it.
	 */
	static final int IN_BUSINESS_RANGE = 100;

	static final int N_PROMPTS = 2;
	/**
	 * 86,400,000 ms; the product fits in an int before widening to long. stepDay moves a meeting
	 * by this fixed span.
	 */
	static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

	/* number of rows of behaviours: personal and business */
	static final int N_ROWS = 2;
	/**
	 * Column indexes of the 2×2 behaviour table. They equal INITIAL_PROMPT and SECOND_PROMPT,
	 * which Behaviours.behaviour uses for the same columns, so the two pairs must keep matching
	 * values.
	 */
	static final int ACTUAL = 1;
	static final int PREDICTED = 0;
	/**
	 * Indexes into pages and values of nv.page; NUM_PAGES must stay one more than the largest.
	 */
	static final int MAIN_PAGE = 0;
	static final int SET_PAGE = 1;
	static final int RUN_PAGE = 2;
	static final int ONE_MINUTE = 60 * 1000;
	static final int ONE_SECOND = 1000;
	/**
	 * 5 km/h expressed in metres per second, about 1.39 m/s. A filtered speed below this keeps the
	 * last good ETA moving forward with the clock instead of dividing distance by a near-zero
	 * speed.
	 */
	static final double STOPPED = (5.0 * 1000.0) / 3600.0;
	static final String VALID_PHONE_VALUES = "0123456789 +-()";
	/**
	 * Colours are ARGB with full alpha; setFieldColour uses the first two to mark which option is
	 * selected.
	 */
	final static int CLICKABLE_TEXT_COLOUR = 0xFFB0B0FF;
	final static int CHOSEN_TEXT_COLOUR = 0xFFFFFFFF;
	final static int DISABLED_COLOUR = 0xff777777;
	final static int ERROR_COLOUR = 0xFFff3333;
	static final int DEFAULT_COLOUR = 0xFFffffff;
	static final int HIGH_HEADING = 0xFFFFFFFF;
	static final int LOW_HEADING = 0xFFA0A0A0;
	final static String LOG_FILE = "LOG_FILE.TXT";
	/**
	 * When the activity was started with the is_asleep extra, checkAlarm runs after this 10 s and
	 * finishes the activity instead of checking the journey.
	 */
	static final int ASLEEP_DISPLAY_DURATION = 10 * 1000;
	/**
	 * Upper bound on the moving-average window in filtered: the first ten samples average equally,
	 * later ones give the newest sample a tenth of the weight.
	 */
	static final int FILTER_SIZE = 10;
	/**
	 * Index into Behaviour.enabled: the first flag gates pre_text, the second the repeated
	 * post_text.
	 */
	static final int INITIAL_PROMPT = 0;
	static final int SECOND_PROMPT = 1;
	/**
	 * addMeeting refuses once the list already holds this many meetings.
	 */
	static final int FREE_MEETING_LIMIT = 4;
	/**
	 * Minutes before the start at which a predicted late message is due; new meetings take this
	 * value.
	 */
	static final int DEFAULT_COURTESY_DELAY = 10;
	static final int NUM_PAGES = 3;

	static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	AdView adView;
	AdRequest adRequest;
	AdRequest.Builder adRequestBuilder;

	/**
	 * refreshScreen's first tick calls pageInit; later ticks check the address instead.
	 */
	boolean              firstRun = true;
	File                 logFile = null;
	FileWriter           logFileWriter = null;
		
	View					   listItemView;
	LayoutInflater 	inflater;
	AlarmManager    alarmService;
	/**
	 * Broadcast to AlarmReceiver; cancelled in initialise and re-armed by setAlarms on pause when
	 * the activity was started with is_asleep.
	 */
	PendingIntent   alarmIntent;
	
	PowerManager    pm = null;
	/**
	 * Partial wake lock taken when the run page opens during a journey; null until first needed.
	 */
	PowerManager.WakeLock wakeLock = null;
	LocationManager locationManager;
	SmsManager      smsManager = SmsManager.getDefault();
	
	SharedPreferences sharedPref;
	Geocoder               geocoder;
	GetAddressTask    getAddress;
	Thread            getAddressThread;
	ListView          meetingsView;
	String          [] meetingText;
	ArrayAdapter
	<String>  				meetingAdapter = null;
	File                  meeting_file;
	private Handler       eventHandler = new Handler();
	private NonVolatile   nv = new NonVolatile();
	private File          picturesDirectory = 
	    	Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	private File          imageDirectory;
		
	/**
	 * Set by updateETA when the ETA passes the start minute; sendMessage sends nothing while it is
	 * false.
	 */
	boolean               runningLate;
	/**
	 * Wall-clock ms when the next message is due, 0 when none; expandUpdateMsgs turns it into the
	 * remaining-time text.
	 */
	long                   updateDue;
	MessageTimer     predictedTimer;
	MessageTimer        actualTimer;
	/**
	 * Estimated arrival in wall-clock ms; etaValid tells whether refreshUpdateMessage may show it.
	 */
	long                eta;
	boolean           etaValid;
	/**
	 * Whole minutes the ETA falls after the start, from updateETA; %D in message templates expands
	 * to it.
	 */
	long            timeOverdue;
	/**
	 * Accuracy bar in metres for accepting a reading. requestLocation resets it to 1000 and each
	 * accepted reading lowers it to that reading's accuracy, so until the next request only equal
	 * or better readings replace the location.
	 */
	double        locationAccuracy;
	boolean            wasAsleep;
	/**
	 * Validation result shared by the field readers: they only ever set it, and updateMeeting and
	 * addMeeting clear it before a new round, so one bad field marks the whole pass.
	 */
	private boolean     inputError;
	private  String currLocation;
	
	DeliveryStatusHandler	deliveryStatusHandler;
	SendStatusHandler     sendStatusHandler;
	int									selectedMeeting;
	View                  []pages;
	
	ArrayList
	<Meeting>            meetings =  new ArrayList<Meeting>();
	String logMsg;
	
	private AdapterView.OnItemClickListener meetingsItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position,
                long id) {
            // Stores the widgets into the meeting being left before the index moves, then reloads
            // the page for the chosen one and writes its parsed fields back. The list position
            // equals the meetings index because initMeetingsList builds the list in order.
            updateMeeting();
            nv.meetingIndex = position;
            correctMeetingDay();
            pageInit();
            updateMeeting();
        }
	};
	
	
	LocationListener locListener = new LocationListener() {

		public void onLocationChanged(Location newLocation) {
			if (newLocation != null) {
				// A reading is taken only when at least as accurate as the best one since the last
				// requestLocation; e.g. after a 30 m reading, a 50 m one is ignored until the bar
				// is reset to 1000.
				if (newLocation.getAccuracy() <= locationAccuracy) {
			        nv.locationsEnabled = true;
					nv.currentLocation = newLocation;
					locationAccuracy = newLocation.getAccuracy();
			        updateCoordinates();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Clears the flag goThere checks before it will start a journey.
			nv.locationsEnabled = false;
		}

		@Override
		public void onProviderEnabled(String provider) {
			nv.locationsEnabled = true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};	
	
	/*
	 * Interface support
	 */
	PickMeetingDialog  pickMeetingDialog = new PickMeetingDialog(this);
	
	/* timer driven from main screen for location and update message */
	Runnable getLocation = new TimerTask () {
		@Override
		public void run() {
			// Reposts itself, so it keeps running every 5 s until pageDone removes it when the
			// main page is left.
			requestLocation();
			eventHandler.postDelayed(getLocation,
                                CHECK_LOCATION_INTERVAL);		
		}

	};
	
	/* timer driven screen update */
	Runnable refreshScreen = new TimerTask () {
		@Override
		public void run() {
			// The first tick calls pageInit; later ticks notice edits of the place field and
			// recolour its label when the geocoding thread reports a result.
			if (firstRun) {
				pageInit();
				firstRun = false;
			} else {
				findChangedAddress();
				// The geocoding thread raises updateDisplay after every lookup attempt, success or
				// IOException; clearing it here makes each result recolour the label once.
				if (getAddress.updateDisplay) {
					getAddress.updateDisplay = false;
					showError(R.id.pick_place, !nv.validAddress);
				}
			}
			eventHandler.postDelayed(refreshScreen, ONE_SECOND);	
		}

	};

	
	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
	    // Copies the tapped item's text into the meeting name field.
	    public void onItemClick(AdapterView parent, View v, int position, long id) {
	    	((TextView) findViewById(R.id.meeting_edit)).setText(((TextView) v).getText());		
	    }
	};
	
	ConfirmDeleteDialog confirmDeleteDialog = new ConfirmDeleteDialog(this);
	ConfirmDeleteMeeting confirmDeleteMeeting = new ConfirmDeleteMeeting(this);


	/*
	 * Management of persistent values
	 */	
	private class NonVolatile {
		
		/**
		 * Read from preferences in load; markExit records it, so it reflects whether the last
		 * session reached onPause.
		 */
		boolean cleanExit;
		int page;                  // work page currently displayed
		int meetingDay;            // displayed day
		int meetingIndex;          // displayed meeting
		boolean running;           // person is actually on their way
		boolean actual;            // currently working with actual details
		boolean updatesEnabled;    // send update SMS to recipient
		volatile boolean validAddress;      // set when the address is a good location
		boolean locationsEnabled;  // when the app can get GPS data
		long    startTime;         // when we started running
		long    lastTime;          // when we sampled for velocity
		long    lastGoodETA;       // when we last calculated a valid one
		long    lastGoodETATime;
		int     updateCount;       // journey checks made so far
		double  startLatitude;
		double  startLongitude;
		double  lastLatitude;
		double  lastLongitude;
		double  slJourneyLength;   // distance to destination
		double  slLastDistanceGone;
		double  closeEnough;       // distance when we are there
		double  percentDone;       // % where on our way
		String  updateDelay;       // String version of delay to next SMS 
		String  updateMessage;     // String version of SMS we will send

		/* use filtered velocity to eliminate noise */
		float currentFilterValue;
		
		/* index of the lowest meeting time found */
		int lowestIndex;
		
		/**
		 * Templates that new meetings copy; saveBehaviour and loadBehaviour move sets between
		 * these and the current meeting.
		 */
		Behaviours defaultBehaviours;
		/**
		 * Latest accepted location; written by locListener and read by the journey calculations.
		 */
		Location currentLocation;
		/**
		 * Address text the geocoding thread looks up; requestLookup changes it.
		 */
		String lastAddress;
		
		public void save(Bundle savedState) {
			// Every key written below must be read back by the same name in load; updateCount
			// travels under the key fake_distance.
			SharedPreferences.Editor editor = sharedPref.edit();
			if (savedState != null) {
			    savedState.putInt("meeting_day", meetingDay);
			    savedState.putInt("meeting_index", meetingIndex);
			    savedState.putBoolean("actual", actual);
			    savedState.putBoolean("running", running);
			    savedState.putBoolean("updates_enabled", updatesEnabled);
			    savedState.putBoolean("locations_enabled", locationsEnabled);
			    savedState.putBoolean("valid_address", validAddress);
			    savedState.putInt("page", page);
			    savedState.putInt("fake_distance", updateCount);
			    savedState.putLong("start_time", startTime);
			    savedState.putLong("last_time", lastTime);
			    savedState.putLong("last_good_eta", lastGoodETA);
			    savedState.putLong("last_good_eta_time", lastGoodETATime);
			    savedState.putFloat("current_filter_value", currentFilterValue);
			    savedState.putDouble("sl_journey_length", slJourneyLength);
			    savedState.putDouble("sl_last_distance_gone", slLastDistanceGone);
			    savedState.putDouble("close_enough", closeEnough);
			    savedState.putDouble("start_latitude", startLatitude);
			    savedState.putDouble("start_longitude", startLongitude);
			    savedState.putDouble("last_latitude", lastLatitude);
			    savedState.putDouble("last_longitude", lastLongitude);
			    // Coordinates go in only when a location exists; load applies them only to the
			    // location it obtains at start-up, so they are dropped when no last-known location
			    // is available then.
			    if (currentLocation != null) {
			        savedState.putDouble("curr_latitude", currentLocation.getLatitude());
			        savedState.putDouble("curr_longitude", currentLocation.getLongitude());
			    }
				savedState.putDouble("percent_done", percentDone);
				savedState.putInt("lowest_index", lowestIndex);
				// Default behaviours go in as text and are rebuilt by the Behaviours text
				// constructor.
				savedState.putString("def_beh", defaultBehaviours.asText());
				savedState.putString("last_address", lastAddress);
				savedState.putString("update_message", updateMessage);
				savedState.putString("update_delay", updateDelay);
			}
			editor.commit();
		}
		
		public void load(Bundle savedState) {
			// Shared by the four default behaviours below; each Behaviour copies the flags, so
			// toggling one later does not change the others.
			boolean[] bothEnabled = {true, true};
			
			// Filled first so that a restored state can overwrite its coordinates; null when no
			// provider has a last-known location.
			currentLocation = lastKnownLocation();
			// No saved state means a fresh start: the main page, the first meeting, the predicted
			// message set and the default templates.
			if (savedState == null) {
				page = MAIN_PAGE;
				lowestIndex = -1;
				meetingDay = 0;
				meetingIndex = 0;
				actual = IS_PREDICTED;
				running = false;
				startTime = 0;
				lastTime = 0;
				lastGoodETA = 0;
				lastGoodETATime = 0;
				updateCount = 0;
				startLatitude = 0.0;
				startLongitude = 0.0;
				lastLatitude = 0;
				lastLongitude = 0;
				slJourneyLength = 0.0;
				slLastDistanceGone = 0.0;
				closeEnough = 0.0;
				percentDone = 0.0;
				currentFilterValue = 0.0f;
				updatesEnabled = true;
				locationsEnabled = false;
				validAddress = false;
				lastAddress = "";
				updateMessage = "";
				updateDelay = "";
				defaultBehaviours = new Behaviours();
				// Default delays in minutes, first-message delay then repeat interval, e.g.
				// personal predicted 15 and 10, business predicted 5 and 10; every prompt starts
				// enabled.
				defaultBehaviours.behaviours[PERSONAL][PREDICTED] = 
						new Behaviour(getString(R.string.per_pre_1),
								getString(R.string.per_pre_2), 15, 10,
								bothEnabled);
				defaultBehaviours.behaviours[PERSONAL][ACTUAL] = 
					    new Behaviour(getString(R.string.per_act_1),
					    		getString(R.string.per_act_2), 10, 20,
								bothEnabled);
				defaultBehaviours.behaviours[BUSINESS][PREDICTED] = 
						new Behaviour(getString(R.string.bus_pre_1), 
								getString(R.string.bus_pre_2), 5, 10,
								bothEnabled);
				defaultBehaviours.behaviours[BUSINESS][ACTUAL] = 
					    new Behaviour(getString(R.string.bus_act_1), 
					    		getString(R.string.bus_act_2), 5, 10,
								bothEnabled);
			} else { /* resuming from a move such as rotation */
			    currentFilterValue = savedState.getFloat("current_filter_value");
			    slJourneyLength = savedState.getDouble("sl_journey_length");
			    slLastDistanceGone = savedState.getDouble("sl_last_distance_gone");
			    closeEnough = savedState.getDouble("close_enough");
			    startLatitude = savedState.getDouble("start_latitude");
			    startLongitude = savedState.getDouble("start_longitude");
			    lastLatitude = savedState.getDouble("last_latitude");
			    lastLongitude = savedState.getDouble("last_longitude");
			    percentDone = savedState.getDouble("percent_done");
			    page = savedState.getInt("page");
				updateCount = savedState.getInt("fake_distance");
			    startTime = savedState.getLong("start_time");
			    lastTime = savedState.getLong("last_time");
			    lastGoodETA = savedState.getLong("last_good_eta");
			    lastGoodETATime = savedState.getLong("last_good_eta_time");
			    lowestIndex = savedState.getInt("lowest_index");
			    meetingDay = savedState.getInt("meeting_day");
			    meetingIndex = savedState.getInt("meeting_index");
			    actual = savedState.getBoolean("actual");
			    running = savedState.getBoolean("running");
			    updatesEnabled = savedState.getBoolean("updates_enabled");
			    locationsEnabled = savedState.getBoolean("locations_enabled");
			    validAddress = savedState.getBoolean("valid_address");
			    lastAddress = savedState.getString("last_address");
			    updateMessage = savedState.getString("update_message");
			    updateDelay = savedState.getString("update_delay");
			    defaultBehaviours = new Behaviours(savedState.getString("def_beh"));
			    if (currentLocation != null) {
			        currentLocation.setLatitude(savedState.getDouble("curr_latitude"));
			        currentLocation.setLongitude(savedState.getDouble("curr_longitude"));
			    }
			}
			// Read before initialise calls markExit(false), so it holds the value left by the
			// previous session.
			cleanExit = sharedPref.getBoolean("clean_exit", false);
		}
	}

	
	/*
	 * Management of meeting data
	 */
	private class Meeting {
		/**
		 * Meeting start as wall-clock ms; correctMeetingDay pushes past values up to now.
		 */
		long startTime;
		boolean personal;
		String name;
		String address;
		String sms;
		/**
		 * Minutes before the start that a predicted late message is scheduled; updateMeeting
		 * accepts 1 to 59.
		 */
		int courtesy_delay;
		/**
		 * Geocoded destination, copied from the lookup result by locateAddress; 0.0 until
		 * resolved.
		 */
		double latitude;
		double longitude;
		Behaviours behaviours;  /* message handling miscellaneia */
		
		/**
		 * Starts as a personal meeting at the current time with no name, number or address, and
		 * with its own text copy of the default templates.
		 */
		public Meeting() {
			// The new meeting takes its own copy of the defaults.
			behaviours = new Behaviours(nv.defaultBehaviours.asText());
			startTime = System.currentTimeMillis();
			personal = true;
			name = null;
			sms = null;
			address = null;
			courtesy_delay = DEFAULT_COURTESY_DELAY;
		}
				
		/**
		 * Builds a meeting from parsed parts, rebuilding its behaviours from their text form.
		 */
		public Meeting(String newName, String textNumber, long newTime, 
				String newAddress, double newLat, double newLong, String behaves,
				boolean isPersonal, int delay) {
			name = newName;
			sms = textNumber;
			startTime = newTime;
			address = newAddress;
			latitude = newLat;
			longitude = newLong;
			behaviours = new Behaviours(behaves);
			personal = isPersonal;
			courtesy_delay = delay;
		}
		

		/**
		 * Picks the personal or business row and the predicted or actual column.
		 */
		public Behaviour behaviour(boolean isPersonal, boolean isActual) {
			return behaviours.behaviour(isPersonal, isActual);
		}
		
		public void setBehaviour(boolean isPersonal, boolean isActual, Behaviour b) {
			behaviours.setBehaviour(isPersonal, isActual, b);
		}
		

		/**
		 * Parses one line written by asText, field by field in the same order; a short line or a
		 * bad number throws, and loadMeetings skips such a line. Empty text fields come back as a
		 * single space, since asText writes nonNullString values. Text fields must be free of '¬',
		 * '^', '|' and newlines to reload intact.
		 */
		public Meeting(String asText) {
			String[] fields = asStrings(asText, '\u00AC');
			name = fields[0];
			sms = fields[1];
			startTime = Long.valueOf(fields[2]);
			address = fields[3];
			latitude = Double.valueOf(fields[4]);
			longitude = Double.valueOf(fields[5]);
			behaviours = new Behaviours(fields[6]);
			personal = Boolean.valueOf(fields[7]);
			courtesy_delay = Integer.valueOf(fields[8]);
		}
		
		public String asText() {
			// Every field, the last included, ends with '¬' because asStrings drops text after the
			// final separator. The nested Behaviours use '^' and '|', so they do not split here.
			// %f writes six decimals, e.g. 51.500000, with a point whatever the phone's locale.
			return String.format(Locale.US, "%s\u00AC%s\u00AC%d\u00AC%s\u00AC%f\u00AC%f\u00AC%s\u00AC%s\u00AC%d\u00AC",
					nonNullString(name), nonNullString(sms),
					startTime, nonNullString(address), latitude, longitude,
					behaviours.asText(), Boolean.toString(personal), courtesy_delay);
		}
		
		/**
		 * One line for the meeting list: the name, the at string and a format such as 09:30
		 * Tuesday 21.
		 */
		public String asReadableText() {
			Time t = new Time();
			t.set(startTime);
			return String.format("%s %s, %s", name, getString(R.string.at), t.format("%H:%M %A %d"));
			
		}
	}
	
	private class Behaviours {
		/**
		 * Rows are PERSONAL and BUSINESS, columns PREDICTED and ACTUAL; the no-argument
		 * constructor leaves all four null until filled.
		 */
		Behaviour[][] behaviours = new Behaviour[N_ROWS][N_PROMPTS];
		
		public Behaviours() {}
		
		/**
		 * Expects four '^'-terminated parts in the order asText writes them.
		 */
		public Behaviours(String asText) {
			String[] fields = asStrings(asText, '^');
			behaviours[PERSONAL][PREDICTED] = new Behaviour(fields[0]);
			behaviours[PERSONAL][ACTUAL] = new Behaviour(fields[1]);
			behaviours[BUSINESS][PREDICTED] = new Behaviour(fields[2]);
			behaviours[BUSINESS][ACTUAL] = new Behaviour(fields[3]);
		}
		
		/**
		 * Each part ends with '^' so asStrings keeps the last one.
		 */
		public String asText() {
			return String.format("%s^%s^%s^%s^",
					behaviours[PERSONAL][PREDICTED].asText(),
					behaviours[PERSONAL][ACTUAL].asText(),
					behaviours[BUSINESS][PREDICTED].asText(),
					behaviours[BUSINESS][ACTUAL].asText());
			
		}

		public Behaviour behaviour(boolean isPersonal, boolean isActual) {
			// Predicted maps to column 0 and actual to column 1, the same cells as PREDICTED and
			// ACTUAL.
			return behaviours[isPersonal ? PERSONAL : BUSINESS][!isActual ? INITIAL_PROMPT : SECOND_PROMPT];
		}
		
		public void setBehaviour(boolean isPersonal, boolean isActual, Behaviour b) {
			behaviours[isPersonal ? PERSONAL : BUSINESS][!isActual ? INITIAL_PROMPT : SECOND_PROMPT] = b;
		}

	}
	
	private class Behaviour {
		/**
		 * pre_text is sent first and post_text on each repeat; pre_delay, in minutes, sets when
		 * the actual timer first fires after the start, and post_delay is the repeat interval in
		 * minutes.
		 */
		String pre_text;
		String post_text;
		int pre_delay;
		int post_delay;
		/**
		 * enabled[INITIAL_PROMPT] gates the first message and enabled[SECOND_PROMPT] the repeats.
		 */
		boolean[] enabled;
		
		public Behaviour(String pre, String post, int pre_time, int post_time,
				boolean[] enabledFlags) {
			pre_text = pre;
			post_text = post;
			pre_delay = pre_time;
			post_delay = post_time;
			// Copies the flags into a fresh array so the caller's array is never shared.
			enabled = new boolean[N_PROMPTS];
			enabled[INITIAL_PROMPT] = enabledFlags[INITIAL_PROMPT];
			enabled[SECOND_PROMPT] = enabledFlags[SECOND_PROMPT];
		}

		public Behaviour(String asText) {
			// Parses 'pre|post|pre_delay|post_delay|flag|flag|' as written by asText;
			// Boolean.valueOf gives false for anything but true, ignoring case.
			String[] fields = asStrings(asText, '|');
			pre_text = fields[0];
			post_text = fields[1];
			pre_delay = Integer.valueOf(fields[2]);
			post_delay = Integer.valueOf(fields[3]);
			enabled = new boolean[N_PROMPTS];
			enabled[INITIAL_PROMPT] = Boolean.valueOf(fields[4]);
			enabled[SECOND_PROMPT] = Boolean.valueOf(fields[5]);
		}
		/**
		 * Example output: 'On my way|Still coming|15|10|true|false|'; every field ends with '|'
		 * for asStrings.
		 */
		public String asText() {
			return String.format("%s|%s|%d|%d|%s|%s|",
					nonNullString(pre_text), nonNullString(post_text),
					pre_delay, post_delay,
					enabled[INITIAL_PROMPT], enabled[SECOND_PROMPT]);
		}
	}

	/* periodically check for errors in the entered address */
	private class GetAddressTask extends TimerTask {
		/**
		 * Raised after each lookup attempt and consumed by refreshScreen on the main thread.
		 */
		boolean updateDisplay = true;
		/**
		 * Holds the last resolved coordinates; seeded from the meeting by fromMeeting and replaced
		 * only by a successful lookup.
		 */
		Address address = new Address(null);

		private void getAddress() {
			List<Address> addresses = null;
			// requestLookup may change nv.lastAddress while the geocoder runs.
			String lookedUp = nv.lastAddress;
			try
			{
				// At most one match; an empty result, or a match for an address changed
				// meanwhile, leaves validAddress false.
				addresses = geocoder.getFromLocationName(lookedUp, 1);
				// Synchronised on the task, as requestLookup is, so this check and update cannot
				// interleave with an address change.
				synchronized (this) {
					if (addresses.size() > 0 && lookedUp.equals(nv.lastAddress)) {
						address = addresses.get(0);
						nv.validAddress = true;
					}
				}
				updateDisplay  = true;
			}
			catch (IOException e)
			{
				Log.e("", "geocoder failed " + e);
				updateDisplay = true;
			}
		}
		
		/**
		 * Called on the main thread; an unchanged address keeps its result, a new one is marked
		 * unresolved so the loop in run looks it up on its next pass, up to 5 s later.
		 */
		public synchronized void requestLookup(String newAddress) {
			if (!newAddress.equals(nv.lastAddress)) {
				nv.lastAddress = newAddress;
				nv.validAddress = false;
			}
		}
		
		public void fromMeeting(Meeting m) {
			if (m != null) {
				address.setLongitude(m.longitude);
				address.setLatitude(m.latitude);
			}
		}
		
		@Override
		public void run() {
			// Polls every 5 s and geocodes only while the address is unresolved. onDestroy
			// interrupts the thread; an interrupt during a lookup leaves the flag set, so the next
			// sleep throws and the loop ends.
			try {
				while (true) {
					if (!nv.validAddress) {
						getAddress();
					}
					Thread.sleep(5000);
				}
			} catch (InterruptedException e) {}
		}
	
	}
	
	private class DeliveryStatusHandler extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}
	
	private class SendStatusHandler extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        switch (getResultCode())
	        {
	        case RESULT_OK:
	            break;
	        }
	    }
	}

	/* timer "Thread" for update messages */
	
	private class MessageTimer {
		/**
		 * Wall-clock ms at which check() next fires.
		 */
		long trigger_time;
		/**
		 * Milliseconds between repeats, from the behaviour's post_delay.
		 */
		long repeat_interval;
		boolean timerEnabled;
		boolean actual;     /* for actual or predicted message */
		/**
		 * False until the first firing; afterwards each firing sends post_text instead of
		 * pre_text.
		 */
		boolean isRepeating;
		Behaviour behaviour;
		
		public MessageTimer(Behaviour b, boolean isActual, int repeat_minutes) {
			isRepeating = false;
			actual = isActual;
			repeat_interval = ONE_MINUTE * repeat_minutes;
			trigger_time = 0;
			timerEnabled = false;
		}
		
		
		/**
		 * Creates a disarmed timer; start or setTo arms it.
		 */
		public MessageTimer(boolean isActual, Behaviour b) {
			behaviour = b;
			timerEnabled = false;
			actual = isActual;
		}
		
		/**
		 * Keys are prefixed with type, which must match the prefix loadFrom derives from the
		 * actual flag: actual or predicted.
		 */
		public void saveTo(Bundle state, String type) {
			state.putString(type + "_pre_msg", behaviour.pre_text);
			state.putString(type + "_post_msg", behaviour.post_text);
			state.putBoolean(type + "_is_repeating", isRepeating);
			state.putBoolean(type + "_actual", actual);
			state.putBoolean(type + "_initial", behaviour.enabled[INITIAL_PROMPT]);
			state.putBoolean(type + "_second", behaviour.enabled[SECOND_PROMPT]);
			state.putLong(type + "_trigger_time", trigger_time);
			state.putLong(type + "_repeat_interval", repeat_interval);
			state.putBoolean(type + "_enabled", timerEnabled);
		}

		/**
		 * Arms the timer and resets it to a first firing: e.g. post_delay 10 gives a repeat
		 * interval of 600,000 ms.
		 */
		public void setTo(long alarmTime, Behaviour b) {
			trigger_time = alarmTime;
			timerEnabled = true;
			repeat_interval = b.post_delay * ONE_MINUTE;
			isRepeating = false;
			behaviour = b;
		}
		
		
		/**
		 * The predicted timer refreshes the run-page text before arming.
		 */
		public void start(long startTime, Behaviour b) {
			if (!actual) {
				refreshUpdateMessage();
			}
			setTo(startTime, b);
			timerEnabled = true;
		}
		
		/**
		 * Fires at most once per call; checkAlarm calls it each minute, so a message may go out up
		 * to a minute after trigger_time.
		 */
		public void check(long now) {
			if (timerEnabled && (now >= trigger_time)) {
				run();
			}
		}
		
		/**
		 * sendMessage adds a second condition, runningLate, before anything is actually sent.
		 */
		private void sendIfEnabled(String msg) {
			if (nv.updatesEnabled) {
				sendMessage(expandedMsg(msg));
				((TextView) findViewById(R.id.running_delay)).setText(getString(R.string.sent));					
			}
		}
		
		/**
		 * After a first message, whether repeats go out follows the second flag; the toggle button
		 * is relabelled only when that changes the setting.
		 */
		private void updateEnabled() {
			boolean b = nv.updatesEnabled;
			nv.updatesEnabled = behaviour.enabled[SECOND_PROMPT];
			if (b != nv.updatesEnabled) {
				showSend();
			}
		}

		public void run() {
			// A repeat sends post_text. A first firing of the actual timer stops the predicted one
			// and takes its send setting from the first flag; then pre_text goes out and the
			// setting switches to the second flag for later repeats.
			if (isRepeating) {
				updateEnabled();
				sendIfEnabled(behaviour.post_text);
			} else {
				if (actual) {
					if (predictedTimer.timerEnabled) {
						predictedTimer.timerEnabled = false;
					}
					nv.updatesEnabled = behaviour.enabled[INITIAL_PROMPT];
				}
				sendIfEnabled(behaviour.pre_text);
				updateEnabled();
			}

			// Rearming repeat_interval ahead keeps check() from firing again on the next tick;
			// setTo clears isRepeating, so it is set after.
			updateDue = System.currentTimeMillis() + repeat_interval;
			setTo(updateDue, behaviour);
			isRepeating = true;
			
			/* but update the message shown */
			expandUpdateMsgs(behaviour.post_text);
		}
	}

	
	
	
	/*
	 * utility functions 
	 */
	
	/* splits "source" into "delimited" strings. Used
	 * to extract off text strings from lines in the meeting file
	 */	
	public String[] asStrings(String source, char separator) {
		// Keeps only text that precedes a separator: 'a|b|' gives [a, b], 'a|b|c' also gives [a,
		// b], '||' gives two empty strings and an empty source an empty array.
		char [] data = new char[source.length()];
		source.getChars(0, source.length(), data, 0);
		long nChars = source.length();
		int numParts = countCharsInBuffer(separator, data, nChars);
		return splitBuffer(separator,
				data, nChars, numParts);
	}
	
	/**
	 * Null and empty both become a single space, so serialised fields always hold at least one
	 * character and reload as ' '.
	 */
	private String nonNullString(String initialValue) {
		return initialValue == null ? " " 
				: initialValue.length() == 0 ? " " : initialValue;
	}
	
	/**
	 * Builds text for a count of minutes: 1 uses fmt_minute, other values under 60 fmt_minutes,
	 * whole hours hours_only, and the rest hours_and_minutes with the remainder formatted by a
	 * recursive call. E.g. 135 gives 2, the hours word and minutes(15); 0 and negative counts go
	 * through fmt_minutes.
	 */
	private String minutes(long m) {
		String text;
		if (m == 1) {
			text = getString(R.string.fmt_minute);
		} else {
			if (m >= 60) {
				long hours = (m / 60);
				long mins = m % 60;
				String hourText = getString((hours == 1) ? R.string.hour : R.string.hours);
				text = mins == 0 ? String.format(getString(R.string.hours_only), hours, hourText)
                                 : String.format(getString(R.string.hours_and_minutes), hours, hourText, minutes(m % 60));
			} else {
				text = String.format(getString(R.string.fmt_minutes), m);
			}
		}
		return text;
	}

	/**
	 * Expands template codes: %T becomes the ETA as 12-hour time, %D the overdue minutes through
	 * minutes(), and %% a single %. Any other character after % is dropped along with the %, as is
	 * a trailing lone %. E.g. 'Late %D, here %T' gives 'Late ' + minutes(timeOverdue) + ', here '
	 * + millisAsText(eta).
	 */
	private String expandedMsg(String msg) {
		String s = "";
		boolean special = false;
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			if (special) {
				switch (c) {
				case 'T':
					s = s + millisAsText(eta);
					break;
				case 'D':
					s = s + minutes(timeOverdue);
					break;
				case '%':
					s = s + '%';
					break;
				}
				special = false;
			} else {
				if (c == '%') {
					special = true;
				} else {
					s = s + c;
				}
			}
		}
		return s;
	}
	
	/**
	 * Stores the expanded message and, when a message is due, the delay text. The minute count
	 * truncates toward zero: 150 s ahead gives 2, up to 59 s in the past gives 0, shown as no
	 * delay, and more than a minute past leaves the previous delay text.
	 */
	private void expandUpdateMsgs(String msg) {
		nv.updateMessage = expandedMsg(msg);
		if (updateDue > 0) {
			long mins = (updateDue - System.currentTimeMillis()) / ONE_MINUTE;
			if (mins >= 0) {
			    nv.updateDelay = mins == 0 ? getString(R.string.next_message_no_delay)
			    	                       : String.format(getString(R.string.next_message_delay),
					                                        minutes(mins));
			}
		}
	}
	
	
	/**
	 * Sends only while running late, to the current meeting's number, with a send-status broadcast
	 * and no delivery report.
	 */
	private void sendMessage(String message) {
		if (runningLate) {
			PendingIntent sendIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_SEND),
					0);
			smsManager.sendTextMessage(meetings.get(nv.meetingIndex).sms,
					                   null, message, sendIntent, null); 
		}
	}

	
	/**
	 * With saved state, the timer's behaviour is b itself, the meeting's own object, so restored
	 * texts and flags are written into the meeting; the delays stay those of b.
	 */
	public MessageTimer loadFrom(Bundle state, boolean actual, Behaviour b) {
		String type = actual ? "actual" : "predicted";
		MessageTimer t;
		if (state == null) { // no repeats on start-up
			t = new MessageTimer(actual, b);
		} else {
			t = new MessageTimer(actual, b);
			t.behaviour.pre_text = state.getString(type + "_pre_msg");
			t.behaviour.post_text = state.getString(type + "_post_msg");
			t.isRepeating = state.getBoolean(type + "_is_repeating");
			t.actual = state.getBoolean(type + "_actual");
			t.behaviour.enabled[INITIAL_PROMPT] = state.getBoolean(type + "_initial");
			t.behaviour.enabled[SECOND_PROMPT] = state.getBoolean(type + "_second");
			t.trigger_time = state.getLong(type + "_trigger_time");
			t.repeat_interval = state.getLong(type + "_repeat_interval");
			t.timerEnabled = state.getBoolean(type + "_enabled");
		}
		return t;
	}
	
	/**
	 * Day of week from android.text.format.Time, 0 for Sunday to 6 for Saturday; decDate stops at
	 * 0.
	 */
	public int weekDayFromStart(long startTime) {
		Time t = new Time();
		t.set(startTime);
		return t.weekDay;
	}
	
	
	/*
	 * write the meetings array to the persistent store
	 * of meetings
	 */
	
	private void saveMeetings() {
		// Rewrites the whole file, one asText line per meeting, each ended by a newline so the
		// reader keeps the last line; an empty list removes the file instead. Write errors are
		// logged.
		if (meetings.size() > 0) {
			try {
				FileWriter output = new FileWriter(meeting_file, false);
				for (Meeting meeting : meetings) {
					output.write(meeting.asText() + '\n');
				}
				output.close();
			} catch (Exception e) {
				Log.e("", "Unable to write meeting file: " + e);
			}
		} else {
			meeting_file.delete();
		}
	}
	
	/**
	 * Reads the file into a buffer sized by its length in bytes, which is at least its length in
	 * chars, and splits it on newlines. Each line that fails to parse is logged and skipped; if
	 * nothing survives, or no file exists, one blank meeting is added so meetings.get(0) succeeds.
	 */
	private void loadMeetings() {
		if (meeting_file.exists()) {
			try {
				FileReader input = new FileReader(meeting_file);
				char [] data = new char[(int) meeting_file.length()];
				long nChars = input.read(data);
				input.close();
				int numLoci = countCharsInBuffer('\n', data, nChars);
				String [] meetingsText = splitBuffer('\n',
						data, nChars, numLoci);
				meetings.ensureCapacity(numLoci);
				for (String lText : meetingsText) {
					try {
						meetings.add(new Meeting(lText));
					} catch (Exception e) {
						logError("meeting is ill-formed '" + lText + "' " + e);
					}
				}
			} catch (IOException e) {
				logError("Unable to read Meetings file");
			}
		}
		if (meetings.size() == 0) {
			meetings.add(new Meeting());
		}
	}
	
	
	/**
	 * Records whether the session ended through onPause: initialise stores false and onPause true,
	 * and NonVolatile.load reads the previous value first.
	 */
	private void markExit(boolean isClean) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("clean_exit", isClean); 
		editor.commit();


	}
	
	private void log(String msg) {
	}
	
	private void logError(String msg) {
		Log.e("DRM", msg);
	}
	
	/*
	 * maintain loop driven actions 
	 */
	
	private void initialise(Bundle savedInstanceState) {

		/* retrieve state */
		sharedPref = this.getPreferences(Context.MODE_PRIVATE);
		inflater = getLayoutInflater();
		// Needed before nv.load, which reads the last-known location through it; sharedPref above
		// is needed there for the clean-exit flag.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

		/* locate persistent storage */
		nv.load(savedInstanceState);
		// The store must be located before loadMeetings; both files live in the app's private
		// files directory.
		meeting_file = new File(getFilesDir(), MEETING_FILE);
		logFile = new File(getFilesDir(), LOG_FILE);
		loadMeetings();
		// Only a fresh start pulls a past start time up to now; a restored state keeps the meeting
		// as it was.
		if (savedInstanceState == null) {
			correctMeetingDay();
		}
		
		// Timers start from the selected meeting's behaviours for its kind; after rotation their
		// saved state is written over them.
		final Meeting m = meetings.get(nv.meetingIndex);
		
		predictedTimer = loadFrom(savedInstanceState, IS_PREDICTED, m.behaviour(m.personal, IS_PREDICTED));
		actualTimer    = loadFrom(savedInstanceState, IS_ACTUAL, m.behaviour(m.personal, IS_ACTUAL));
		if (savedInstanceState != null) {
			updateDue = savedInstanceState.getLong("update_due");
		}

		imageDirectory = new File(picturesDirectory, UNIQ_APP_ID);
		if (!imageDirectory.exists()) {
			imageDirectory.mkdirs();
		}
		// Set after nv.load has read the previous value.
		markExit(false);

		/* set up background tasks */
		alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, AlarmReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
 		// Cancels any wake-up alarm left by onPause in an earlier session.
 		alarmService.cancel(alarmIntent);
		Intent receivedIntent = getIntent();
		getAddress = new GetAddressTask();
		// Before the thread starts, whose first failed lookup leaves no address to fill.
		getAddress.fromMeeting(meetings.get(nv.meetingIndex));
		getAddressThread = new Thread(getAddress);
		getAddressThread.start();

		/* initialise the UI */
		pages = new View[NUM_PAGES];
		// The layout must be set before any findViewById below; drawPage then shows only the saved
		// page.
		setContentView(R.layout.activity_main);
		pages[MAIN_PAGE] = findViewById(R.id.main_page);
		pages[RUN_PAGE] = findViewById(R.id.run_page);
		pages[SET_PAGE] = findViewById(R.id.set_page);
		listItemView = inflater.inflate(R.layout.loci_list_item_view, null);
		meetingsView = (ListView) findViewById(R.id.meeting_list_view);
		meetingsView.setOnItemClickListener(meetingsItemClicked);
		drawPage();
		pageInit();
		currLocation = "";
		
		// Loads a banner ad into the layout's ad view with a default request.
		adView = (AdView) findViewById(R.id.adView);
		adRequestBuilder = new AdRequest.Builder();
		adRequest = adRequestBuilder.build();
		adView.loadAd(adRequest);
		requestLocation();

		// Starts the one-second refresh loop; its first tick runs pageInit.
		eventHandler.post(refreshScreen);
	    /* we have loaded from the last stored position, but we are running, we
		   need to set our location, update status etc. */
		
		wasAsleep = receivedIntent.getBooleanExtra("is_asleep", false);
		// Started with the is_asleep extra, the activity shows for 10 s before checkAlarm finishes
		// it; otherwise the first journey check runs a minute later.
		if (wasAsleep) {
			eventHandler.removeCallbacks(checkAlarm);
			eventHandler.postDelayed(checkAlarm, ASLEEP_DISPLAY_DURATION);
		} else {
			eventHandler.postDelayed(checkAlarm, JOURNEY_UPDATE_INTERVAL);			
		}
		registerReceiver(sendStatusHandler, new IntentFilter(Intent.ACTION_SENDTO));
		
		((TextView) findViewById(R.id.running_title)).setText("");
		((TextView) findViewById(R.id.help)).setText("?");
		((TextView) findViewById(R.id.date_left)).setText("<<");
		((TextView) findViewById(R.id.date_right)).setText(">>");	
		
		openLogFile();
	}
	
	
	/* update the list view of meetings */
	private void initMeetingsList() {
		// The list order matches meetings, so a tapped position is a valid meetings index.
		int count = 0;
		meetingText = new String[meetings.size()];
		for (Meeting meeting : meetings) {
			meetingText[count++] = meeting.asReadableText();
		}
		meetingAdapter = new ArrayAdapter<String>(this, R.layout.loci_list_item_view, meetingText);
		meetingsView.setAdapter(meetingAdapter);
	}
	
	private void drawPage() {
		// Hides every page except nv.page.
		for (int page = 0; page < NUM_PAGES; page++) {
			pages[page].setVisibility(page == nv.page ? View.VISIBLE : View.GONE);
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager systemService = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	private void setFieldColour(int field, boolean chosen) {
		((TextView) findViewById(field)).setTextColor(chosen ? CHOSEN_TEXT_COLOUR : CLICKABLE_TEXT_COLOUR);
	}
	
	/* Friendly description of the date - e.g. Tuesday 21 */
	private String meetingDate(long startTime) {
		Time date = new Time();
		date.set(startTime);
		return date.format("%A %d");
	}
	
	private void showError(int field, boolean hasError) {
		 ((TextView) findViewById(field)).setTextColor(hasError ?  ERROR_COLOUR : DEFAULT_COLOUR);
	}
	
	private void updateFieldColours() {
		// Highlights the selected kind and message set, and disables the back-date arrow when the
		// meeting falls on a Sunday (meetingDay 0).
		final Meeting meeting = meetings.get(nv.meetingIndex);
		setFieldColour(R.id.personal_prompt, meeting.personal);
		setFieldColour(R.id.business_prompt, !meeting.personal);
		setFieldColour(R.id.predicted_prompt, !nv.actual);
		setFieldColour(R.id.actual_prompt, nv.actual);		
		((TextView) findViewById(R.id.date_left)).setEnabled(nv.meetingDay > 0);
		
		/* in this version, the navigation buttons are never shown */
		((ImageButton) findViewById(R.id.prev_meeting)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.next_meeting)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.delete_meeting)).setVisibility(View.GONE);
		((ImageButton) findViewById(R.id.add_meeting)).setVisibility(View.GONE);
		
		// Marks the name label red when the name is missing.
		showError(R.id.pick_meeting, meeting.name == null || meeting.name.length() == 0);
	
	}

	/**
	 * Runs every second from refreshScreen. A meeting with no address yet, as a new one has until
	 * updateMeeting first stores the field, is skipped.
	 */
	private void findChangedAddress() {
		String newAddress = editableText(R.id.place_edit);
		Meeting meeting = meetings.get(nv.meetingIndex);
		if (meeting.address != null) {			
			if (!newAddress.equals(meeting.address)) {
				meeting.address = newAddress;
				getAddress.requestLookup(meeting.address);
			}
		}
	}

	/**
	 * Because the lookup runs on its own thread, an address just changed stays unresolved for up
	 * to 5 s; meanwhile inputError is set and the old coordinates stay in the meeting.
	 */
	private void locateAddress(Meeting meeting) {
		if (meeting.address != null) {
			getAddress.requestLookup(meeting.address);
			if (nv.validAddress) {
				meeting.latitude = getAddress.address.getLatitude();
				meeting.longitude = getAddress.address.getLongitude();
			} else {
				inputError = true;
			}
		} else {				
			inputError = true;
		}
	}

	// return distance in metres
	private double distanceBetween(Location here, double latit, double longit) {
		// Straight-line metres from Location.distanceTo; with no location the distance is 0. The
		// copy of here keeps its provider so only the coordinates differ.
		double distance = 0;
		if (here == null) {
			distance = 0;
		} else {
			Location there = new Location(here);
			there.setLatitude(latit);
			there.setLongitude(longit);
			distance = here.distanceTo(there);
		}
		
		return distance;
	}
	
	/* Running Locations calculations */
	private void stopRunning() {
		// Clears running before switching so that pageDone on the run page also treats the journey
		// as over; if the main page is already showing, only the wake lock is released.
		nv.running = false;
		releaseWakeLock();
		switchToPage(MAIN_PAGE);
	}
	
	private void releaseWakeLock() {
		// Releasing a lock that is not held throws, hence both checks.
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
	}
	
	// filtered moving average of velocities
	private float filtered(float v) {
		float newMean;
		int size;
		// Moving average over up to FILTER_SIZE samples, weighted by updateCount: sample 1 is
		// taken as is; at count 3 with mean 2.0 and v 5.0 the result is (2.0×2 + 5.0)/3 = 3.0;
		// from count 10 on, the new sample gets a tenth of the weight.
		if (nv.updateCount == 1) {
			newMean = v;
		} else {
			size = (nv.updateCount < FILTER_SIZE) ? nv.updateCount : FILTER_SIZE;
			newMean = (nv.currentFilterValue * (size - 1) + v) / size;
		}
		nv.currentFilterValue = newMean;
		return newMean;
	}
	
	// add a random error element to start off with
	private double approximate(double exactValue) {
		// Scales the value by updateCount/30 and adds up to 0.001 of noise: at count 3, 100
		// becomes 10.0 plus a little.
		return (((double) nv.updateCount * exactValue) / (FILTER_SIZE * 3)) + Math.random() / 1000;
	}
	
	private float velocityFromDistance(long timeTaken) {
		// Speed in m/s since the previous sample, which this call then replaces with the current
		// location: 600 m over 60,000 ms gives 10 m/s. Needs a non-null current location; a zero
		// interval returns 0.
		double travelled = distanceBetween(nv.currentLocation, nv.lastLatitude, nv.lastLongitude);
		nv.lastTime = System.currentTimeMillis();
		nv.lastLatitude = nv.currentLocation.getLatitude();
		nv.lastLongitude = nv.currentLocation.getLongitude();
		return (float) ((timeTaken == 0) ? 0 : travelled / (((float) timeTaken) / 1000.0f));
	}
	
	private void report(String msg) {
		// Writes one line to the session log; any failure, including a log file that never opened,
		// is ignored.
		try {
		logFileWriter.write("log: "+ msg + '\n');
		} catch (Exception e) {
		}
	}
	
	/* How far along the straight line to the destination are we now? Also
	 * works out the eta from the filtered velocity */
	private double percentageDone(boolean always) {
		double fractionDone;
		Meeting dest = meetings.get(nv.meetingIndex);
		long timeTaken = System.currentTimeMillis() - nv.lastTime;
		// Below ALLOW_CALCULATION ms since the last sample, the previous ETA and fraction are
		// returned unchanged.
		if (timeTaken >= ALLOW_CALCULATION) {
			float velocity = filtered(velocityFromDistance(timeTaken));

			// travelled is measured from the start point and toGo to the destination, both in
			// straight lines.
			double travelled = distanceBetween(nv.currentLocation, nv.startLatitude, nv.startLongitude);
			double toGo = distanceBetween(nv.currentLocation, dest.latitude, dest.longitude);

			// On the first check the fraction stays 0; from the second on, coming within
			// closeEnough of the destination ends the journey.
			if (nv.updateCount >= 2) {

				if (toGo < nv.closeEnough) {
					// you are here!! stop the journey
					stopRunning();
				}						

				// A fraction, not a percentage: 500 m from a start 2,000 m away gives 0.25.
				fractionDone = (travelled / nv.slJourneyLength);
				long meetingSpan = dest.startTime - nv.startTime;
				long now = System.currentTimeMillis();
				long elapsed = now - nv.startTime;
				long timeLeft = dest.startTime - now;

				// Below 5 km/h the last good ETA is advanced by the time since it was computed;
				// with none yet, the ETA is marked invalid.
				if (velocity < STOPPED) {
					eta = nv.lastGoodETA + (now - nv.lastGoodETATime);
					if (nv.lastGoodETA == 0) {
						etaValid = false;
					}
				} else {						
					// Seconds to go are truncated before conversion to ms: 1,505 m at 10 m/s gives
					// 150 s, so eta is now + 150,000.
					eta = (long) (toGo / velocity) * ONE_SECOND + now;
					nv.lastGoodETA = eta;
					nv.lastGoodETATime = now;
				}

				nv.percentDone = fractionDone;

			} else {
				fractionDone = 0.0;   // could this be anything but 0%!
			}
		} else {
			/* temporarily return last backup values */
			eta = nv.lastGoodETA;
			fractionDone = nv.percentDone;
		}
		return fractionDone;	
	}
	
	/*
	 * updates the app's knowledge for you are here an on the way messages
	 */
	private void updateETA(Meeting meeting, boolean always) {
		// Acts only during a journey with a location. etaValid starts as updateCount >= 2 and
		// percentageDone may clear it; nothing changes until the traveller is at least 10% of the
		// straight-line distance along, a condition that holds even with always set, which only
		// waives the validity test.
		if (nv.running && (nv.currentLocation != null)) {
			etaValid = (nv.updateCount >= 2);
			double percentDone = percentageDone(always);
			if ((always || etaValid) && (percentDone >= 0.1)) {
				long now = System.currentTimeMillis();
				Meeting m = meetings.get(nv.meetingIndex);
				// After the start, a still-enabled predicted timer hands over to the actual
				// message set: the predicted timer stops, the actual first text, or the second if
				// the first is off, becomes the update message, and updateDue is set pre_delay
				// minutes ahead.
				if (now > m.startTime) {
					if (predictedTimer.timerEnabled) {
						/* nudge along next update or start timer */
						Behaviour b = m.behaviour(m.personal, true);
						predictedTimer.timerEnabled = false;
						if (b.enabled[INITIAL_PROMPT] || b.enabled[SECOND_PROMPT]) {
							expandUpdateMsgs(b.enabled[INITIAL_PROMPT] ? b.pre_text : b.post_text);
							updateDue = now + (b.pre_delay * ONE_MINUTE);
							updateUpdateMessages();
						}
					}
				} else {
					Behaviour b = m.behaviour(m.personal, false);
					// Difference of whole epoch minutes: an ETA of 09:47:30 against a 09:40 start
					// gives 7.
					timeOverdue = (eta / ONE_MINUTE) - (m.startTime / ONE_MINUTE);
					runningLate = (timeOverdue > 0) && etaValid;
					if (runningLate) {
						// Already scheduled, or no predicted prompt enabled: just show the first
						// text unless repeats have begun. Otherwise schedule the first late
						// message courtesy_delay minutes before the start and enable the predicted
						// timer, whose trigger time startJourney set to that same moment.
						if (predictedTimer.timerEnabled || (!(b.enabled[INITIAL_PROMPT]  || b.enabled[SECOND_PROMPT]))) {
							if (!predictedTimer.isRepeating) {
								expandUpdateMsgs(b.pre_text);
							}
						} else {
							updateDue = m.startTime - (m.courtesy_delay * ONE_MINUTE);
							predictedTimer.timerEnabled = true;
							nv.updatesEnabled = b.enabled[INITIAL_PROMPT];
							expandUpdateMsgs(b.pre_text);
							showSend();
						}
					} else {
						// On time again: show the on-time text and stop any pending predicted
						// message.
						showOnTime(R.string.on_time);
						if (predictedTimer.timerEnabled) {							
							predictedTimer.timerEnabled = false;
						}
					}
				}
			}
		}
	}
	
    private void showOnTime(int msgIndex) {
		nv.updateMessage = getString(msgIndex);
		nv.updateDelay = "";
		((TextView) findViewById(R.id.running_title)).setText("");
		((TextView) findViewById(R.id.percent_done)).setText("");	    	
    }
    
	private void updateCoordinates() {
		String report;
		// Shows accuracy, latitude, longitude and altitude through the within format, or the
		// no-provider text.
		if (nv.locationsEnabled && nv.currentLocation != null) {
		    report = String.format(getString(R.string.within), 
				    		       nv.currentLocation.getAccuracy(), 
				    		       nv.currentLocation.getLatitude(), 
				    		       nv.currentLocation.getLongitude(), 
				    		       nv.currentLocation.getAltitude());
		} else {
			report = getString(R.string.no_provider);
		}
		((TextView) findViewById(R.id.coordinates)).setText(report);
		
	}

	private void updateFields() {
		// Copies the selected meeting into every widget, recomputes meetingDay from its start and
		// re-checks its address, which may set inputError. The message widgets show the behaviour
		// for the meeting's kind and for the predicted or actual set chosen by nv.actual.
		final Meeting meeting = meetings.get(nv.meetingIndex);
		((AutoCompleteTextView) findViewById(R.id.meeting_edit)).setText(meeting.name);
		((AutoCompleteTextView) findViewById(R.id.place_edit)).setText(meeting.address);
		((AutoCompleteTextView) findViewById(R.id.number_edit)).setText(meeting.sms);
		((AutoCompleteTextView) findViewById(R.id.time_edit)).setText(millisAsHHMM(meeting.startTime));
		((AutoCompleteTextView) findViewById(R.id.courtesy_delay_edit)).setText(Integer.toString(meeting.courtesy_delay));	
		nv.meetingDay = weekDayFromStart(meeting.startTime);
		((TextView) findViewById(R.id.date_text)).setText(meetingDate(meeting.startTime));
		locateAddress(meeting);
		
		final Behaviour b = meeting.behaviour(meeting.personal, nv.actual);
		((AutoCompleteTextView) findViewById(R.id.initial_send_edit)).setText(b.pre_text);
		((AutoCompleteTextView) findViewById(R.id.second_send_edit)).setText(b.post_text);
		((AutoCompleteTextView) findViewById(R.id.late_time_edit)).setText(Integer.toString(b.pre_delay));
		((AutoCompleteTextView) findViewById(R.id.second_send_minutes_edit)).setText(Integer.toString(b.post_delay));
		((TextView) findViewById(R.id.initial_send_prompt_text)).setText(getString(b.enabled[INITIAL_PROMPT] ? R.string.send : R.string.dont_send));
		((TextView) findViewById(R.id.second_send_prompt_text)).setText(getString(b.enabled[SECOND_PROMPT] ? R.string.send : R.string.dont_send));
		((TextView) findViewById(R.id.late_prompt_text)).setText(String.format(getString(R.string.late_prompt),nv.actual ? getString(R.string.actual_prompt) : getString(R.string.predicted_prompt)));
				
		updateCoordinates();

		refreshUpdateMessage();
		updateFieldColours();
		showSend();	
	}
	
	private void updateMeeting() {
		// Reverse of updateFields: reads every widget back into the selected meeting. The
		// behaviour is replaced by a new object built from the fields, keeping the old enabled
		// flags; each delay must be 1 to 59. validatedValue returns the parsed number whether or
		// not it passes, so inputError, not the stored value, records a failure.
		final Meeting meeting = meetings.get(nv.meetingIndex);
		
		inputError = false;
		meeting.setBehaviour(meeting.personal, nv.actual, 
				new Behaviour(editableText(R.id.initial_send_edit),
						editableText(R.id.second_send_edit),
						fieldValue(R.id.late_time_edit, R.string.overrun),
						fieldValue(R.id.second_send_minutes_edit, R.string.rep_interval),
						meeting.behaviour(meeting.personal, nv.actual).enabled));
		Time startTime = inputTime(R.id.time_edit);
		// inputError accumulates over the reads above, so a bad delay also keeps the old start
		// time.
		if (!inputError) {
			meeting.startTime = startTime.toMillis(true);
		}
		meeting.sms = editableText(R.id.number_edit);
		meeting.name = editableText(R.id.meeting_edit);
		// An empty name is an input error; goThere then refuses to start.
		if (meeting.name.length() == 0) {
			inputError = true;
		}
		showError(R.id.pick_meeting, meeting.name.length() == 0);
		meeting.address = editableText(R.id.place_edit);
		meeting.courtesy_delay = fieldValue(R.id.courtesy_delay_edit, R.string.transmission_threshold);
		
		/* if we have changed the address, try to locate new address, but if it doesn't
		 * resolve, just fall back on the last value we got
		 */
		locateAddress(meeting);

	}
	
	/**
	 * Prepares the page in nv.page: the main page starts 5-second location polling and the run
	 * page prepares the journey display; every page then reloads its fields. Called on page entry
	 * and whenever the selected meeting or its date changes.
	 */
	private void pageInit() {
		/* for the incoming page */
	    switch (nv.page) {
	    
	    	case MAIN_PAGE:
	    		eventHandler.postDelayed(getLocation, CHECK_LOCATION_INTERVAL);
	    		hideKeyboard();
	    		break;
	    
	    	case RUN_PAGE:
	    		// Entry while running takes a partial wake lock, unless one is already held, and
	    		// lets the page show over the lock screen. stopRunning, leaving while stopped, or
	    		// onDestroy releases it.
	    		if (nv.running) {
	    			if (wakeLock == null || !wakeLock.isHeld()) {
			            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appologies");
			            wakeLock.acquire();
	    			}
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
					updateRunningStatus();
	    		} else {
	    			showOnTime(R.string.not_running);
	    		}
	    		break;
	    }
		
		updateFields();
	}

	/* for the outgoing page */
	private void pageDone() {
		// Saves the widgets before the page changes; the run page keeps its wake lock while a
		// journey continues.
		updateMeeting();
	    switch (nv.page) {
	    	case MAIN_PAGE:
				eventHandler.removeCallbacks(getLocation);
	    		break;
	    	case RUN_PAGE:
    			if (!nv.running) {
    				releaseWakeLock();
    			}
	    	default:
	    		break;
	    }
	}

	private void switchToPage(int newPage) {
		// Does nothing for the page already shown; otherwise the outgoing page is closed before
		// nv.page changes and the incoming one prepared after.
		if (newPage != nv.page) {
			pageDone();
			pages[nv.page].setVisibility(View.GONE);
			pages[newPage].setVisibility(View.VISIBLE);
			nv.page = newPage;
			pageInit();
		}
	}
		
	public void clickMain(View view) {
		switchToPage(MAIN_PAGE);
	}
	
	public void clickSet(View view) {
		switchToPage(SET_PAGE);
	}
	
	public void clickRun(View view) {
		switchToPage(RUN_PAGE);
	}
	
	@Override
	public void onBackPressed() {
		// During a journey Back only ends it; otherwise loops and timers stop and edits are saved
		// before the default Back finishes the activity.
		if (nv.running) {
			stopRunning();
		} else {
			closeLogFile();
			eventHandler.removeCallbacks(refreshScreen);
			eventHandler.removeCallbacks(getLocation);
			eventHandler.removeCallbacks(checkAlarm);

			predictedTimer.timerEnabled = false;
			actualTimer.timerEnabled = false;
			updateMeeting();
			super.onBackPressed();
		}
	}
    
	@Override
	protected void onDestroy() {
		// Rotation or finish() ends the activity without onBackPressed, so its lookup thread,
		// repeating callbacks, wake lock and log file are let go here.
		getAddressThread.interrupt();
		eventHandler.removeCallbacksAndMessages(null);
		releaseWakeLock();
		closeLogFile();
		super.onDestroy();
	}

    @Override
    protected void onPause() {
    	// Saves the clean-exit flag and the meetings; a session started with is_asleep arms the
    	// wake-up alarm for a minute later.
    	markExit(true);
    	saveMeetings();
    	nv.save(null);
		if (wasAsleep) {
			setAlarms();
		}
		super.onPause();
	} 
	
	
	@SuppressLint("NewApi")
	private void requestLocation() {
		// Asks every enabled provider for one reading, delivered to locListener on the calling
		// thread's looper because the looper argument is null. A failing provider is skipped; the
		// accuracy bar is reset to 1000 m so any reading within that is accepted.
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			try {
				locationManager.requestSingleUpdate(provider,
						locListener, null);
				locationAccuracy = 1000;
			} catch (Exception e) {
			}

		}
	}

	private AlertDialog createMeetingDialog() {
		/*
		 * build a dialog showing the list of stored meetings
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Rebuilds the list each time the dialog is created, so it reflects the current meetings.
		initMeetingsList();
		// The list sits in the layout, then in the last dialog shown; a view takes one parent.
		if (meetingsView.getParent() != null) {
			((ViewGroup) meetingsView.getParent()).removeView(meetingsView);
		}

		// Both buttons only close the dialog; a meeting is chosen by tapping it in the list.
		builder.setView(meetingsView)
		// Add action buttons
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
									/* nothing changed ***/
							}
						});
		return builder.create();
	}
	
	/* reads the text contents of the editable "field" */
	private String editableText(Editable field) {
		String s = "";
		if (field != null) {
			s = field.toString();
		}
		return s;
	}
	
	/* reads the text contents of the editable field, given its field id */
	private String editableText(int field) {
		// Works for the AutoCompleteTextView fields too, as they extend EditText.
		return editableText(((EditText) findViewById(field)).getText());
	}
	
	/* converts the contents of String "s" to integer */
	private int asInteger(String s) {
		int n = 0;
		// Assumes digits only: '42' gives 4×10 + 2; any other character adds its offset from '0'
		// unchecked.
		for (int i = 0; i < s.length(); i++) {
			n = (n * 10) + s.charAt(i) - '0';
		}
		return n;
	}
	
	/* returns a value within the acceptable limit, note the user */
	private boolean withinLimits(int value, int low, int high) {
		// Toasts the allowed range when value lies outside low to high inclusive.
		if ((value < low) || (value > high )) {
			toast(getString(R.string.must_be_within) + String.format(" %d ", low) + 
					getString(R.string.and) + String.format(" %d", high));
			return false;
		} else {
			return true;
		}
	}
	
	/* counts the number of the delimiter 'delim'. Used
	 * to find no of text strings from lines in the meeting file
	 */
	private int countCharsInBuffer(char delim, char[] buffer, long size) {
		// Counts separators among the first size chars; splitBuffer uses this count as its array
		// length.
		int parts = 0;
		for (long b = 0; b < size; b++) {
			if (buffer[(int)b] == delim) {
				parts++;
			}
		}
		return parts;
	}
	
	/* splits "source" into "delimited" strings. Used
	 * to extract off text strings from lines in the meeting file
	 */
	private String[] splitBuffer(char delim, char[] buffer, long size,
			                     int numRawParts) {
		// Each part is the text before a separator; text after the last one is dropped. E.g.
		// 'ab|c|d' with count 2 gives [ab, c].
		String [] parts = new String[numRawParts];
		
		String element = "";
		int element_count = 0;
		for (long b = 0; b < size; b++) {
			char c = buffer[(int)b];
			if (c == delim) {
				parts[element_count++] = element;
				element = "";
			} else {
				element = element + c;
			}
		}
		return parts;
	}
	
		public void pickMeeting (View view) {
		// Opens the meeting list as a dialog fragment tagged with the app name.
		pickMeetingDialog.show(getSupportFragmentManager(), getString(R.string.app_name));
	}	
	
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {
		// Everything written here, including update_due, is read back in initialise and nv.load on
		// recreation.
		nv.save(savedInstanceState);
    	actualTimer.saveTo(savedInstanceState, "actual");
		predictedTimer.saveTo(savedInstanceState, "predicted");
		savedInstanceState.putLong("update_due", updateDue);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	
	private String sanitised(String old) {
		String safe = "";
		// Replaces each newline with '/' and each '|' with '%': 'a|b', a newline, then 'c' becomes
		// 'a%b/c'.
		for (int i = 0; i < old.length(); i++) {
			char c = old.charAt(i);
			switch (c) {
				case '\n': c = '/'; break;
				case '|' : c = '%'; break;
			}
			safe += c;
		}
		return safe;
	}
	
	/*
	 * append "text" to the end of file "filename". If file 
	 * does not exist, just create it.
	 */
	
	private void appendText(String text, String filename ) {
		try {
			// Opens in append mode, creating the file when absent; a failure is logged with the
			// name.
			FileWriter output = new FileWriter(filename, true);
			output.append(text);
			output.close();
		} catch (Exception e) {
			Log.e("", "Unable to append to file " + filename);
		}
	}
	
	public int meetingIndex(String target) {
		for (int i = 0; i < meetings.size(); i++) {
			Meeting meeting = meetings.get(i);
			if (meeting.equals(target)) {
				return i;
			}
		}
		return -1;
	}
	

	public void delMeeting(View view) {
		// Asks for confirmation only when another meeting would remain.
		if (meetings.size() > 1) {
			confirmDeleteMeeting.show(getSupportFragmentManager(), getString(R.string.app_name));
		}
	}
	
	/* easy interface to Android's toast-ie toaster */
	private void toast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/* start the default application to show a map from the uri that it sent in */
	public void showMap(Uri geoLocation) {
		// Starts a map viewer only if some installed app handles the intent; otherwise nothing
		// happens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(geoLocation);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}
	
	/* carry out common tasks before making a journey */
    private void startJourney() {

    	// Runs once per journey: resets the sampling and message state, then arms the timers. E.g.
    	// for a 10:00 personal meeting with default settings, the actual timer fires at 10:10 and
    	// the predicted one is prepared for 09:50.
    	if (!nv.running) {
			nv.running = true;
    		nv.lastTime = System.currentTimeMillis();
    		nv.lastGoodETATime = nv.lastTime;
    		nv.lastGoodETA = 0;
			// goThere has checked that a location exists.
			nv.lastLatitude = nv.currentLocation.getLatitude();
			nv.lastLongitude = nv.currentLocation.getLongitude();	
			nv.percentDone = 0.0;  
			eta = 0;
			etaValid = false;
			runningLate = false;
			nv.updateMessage = "";
			updateDue = 0;

			Meeting dest = meetings.get(nv.meetingIndex);
			Behaviour a = dest.behaviour(dest.personal, IS_ACTUAL);
			Behaviour p = dest.behaviour(dest.personal, IS_PREDICTED);
			if (a.enabled[INITIAL_PROMPT] || a.enabled[SECOND_PROMPT]) {
			    actualTimer.start(dest.startTime + (a.pre_delay * ONE_MINUTE), a);
			}
			if (p.enabled[INITIAL_PROMPT] || p.enabled[SECOND_PROMPT]) {
				predictedTimer.start((dest.startTime - (dest.courtesy_delay * ONE_MINUTE)), p);
			}		
    		// The predicted timer stays disarmed even though start set its time; updateETA
    		// re-enables it only once the trip is found to be running late.
    		predictedTimer.timerEnabled = false;
			nv.updatesEnabled = true;	

    		// Entering the run page takes the wake lock.
    		switchToPage(RUN_PAGE);
    	}
    }

	/* start a journey to the current meeting */
	public void goThere(View view) {
		// Saves the fields first, so inputError reflects the current input.
		updateMeeting();
		if (!nv.running) {				
			// Starts only with location updates on, a location known and valid input; otherwise
			// nothing happens.
			if (!nv.locationsEnabled || inputError || nv.currentLocation == null) {		
				/* refuse to start run - cannot deal with an invalid address */
			} else {
			
				nv.startTime = System.currentTimeMillis();
				nv.startLatitude = nv.currentLocation.getLatitude();
				nv.startLongitude = nv.currentLocation.getLongitude();		
				nv.currentFilterValue = 0.0f;
				nv.updateCount = 0;
				// Schedules the first journey check a minute from now.
				setRunningAlarm();

				Meeting dest = meetings.get(nv.meetingIndex);
				// Locale.US keeps decimal points in the geo URI, e.g.
				// geo:10.500000,20.250000?q=10.600000,20.300000(name).
				Uri uri = Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)",
						nv.startLatitude, nv.startLongitude, dest.latitude, dest.longitude, dest.name));
				showMap(uri);
				// Straight-line distance that percentageDone treats as the whole journey.
				nv.slJourneyLength = distanceBetween(nv.currentLocation, dest.latitude, dest.longitude);
				nv.closeEnough = dest.personal ? IN_PERSONAL_RANGE : IN_BUSINESS_RANGE;	

				startJourney();	
			}
		}
	}

	private void deleteMeeting() {
		// Removes the selected meeting, keeps at least one and moves the index to the last meeting
		// when it ran past the end: deleting index 2 of 3 leaves two meetings, so the index
		// becomes 1.
		if (nv.meetingIndex >= 0) {
			meetings.remove(nv.meetingIndex);
			if (meetings.size() == 0) {
				meetings.add(new Meeting());
				nv.meetingIndex = 0;
			} else {
				if (nv.meetingIndex >= (meetings.size() - 1)) {
					nv.meetingIndex = meetings.size() - 1;
				}
				updateFieldColours();
			}
			pageInit();
		}
	}

	// launched by delete meeting icon
	private Dialog buildConfirmDelete() {
		// Confirming deletes the selected meeting; Cancel does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(
				R.layout.confirm_delete, null);

		builder.setView(dialogView)
		// Add action buttons
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteMeeting();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								/* never mind - do nothing **/

							}
						});
		return builder.create();
	}

	// launched by delete meeting icon
	private Dialog buildDeleteMeeting() {
		// Same dialog as buildConfirmDelete, built for the ConfirmDeleteMeeting fragment.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(
				R.layout.confirm_delete, null);

		builder.setView(dialogView)
		// Add action buttons
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteMeeting();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								/* never mind - do nothing **/

							}
						});
		return builder.create();
	}

	public static class ConfirmDeleteDialog extends DialogFragment {
		MainActivity main;

		// The framework rebuilds a shown dialog with this constructor after a rotation.
		public ConfirmDeleteDialog() {}

		public ConfirmDeleteDialog(MainActivity m) {
			main = m;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Takes the activity from the fragment, so a dialog rebuilt after rotation uses the
			// new activity.
			main = (MainActivity) getActivity();
			return main.buildConfirmDelete();
		}
	}

	public static class ConfirmDeleteMeeting extends DialogFragment {
		MainActivity main;

		// The framework rebuilds a shown dialog with this constructor after a rotation.
		public ConfirmDeleteMeeting() {}

		public ConfirmDeleteMeeting(MainActivity m) {
			main = m;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			main = (MainActivity) getActivity();
			return main.buildDeleteMeeting();
		}
	}

	public static class PickMeetingDialog extends DialogFragment {
		MainActivity main;

		// The framework rebuilds a shown dialog with this constructor after a rotation.
		public PickMeetingDialog() {}

		public PickMeetingDialog(MainActivity m) {
			main = m;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Builds the list dialog from the current activity's meetings.
			main = (MainActivity) getActivity();
			return main.createMeetingDialog();
		}
	}
	
	public void deleteMeeting(View view) {
		// Shows the confirmation dialog; deletion itself happens in deleteMeeting().
		if (meetings.size() > 0) {
			confirmDeleteDialog.show(getSupportFragmentManager(), getString(R.string.app_name));
		}
	}
	
	/* start time of the earliest meeting still to come, noting its index */
	private long nextAlarm() {
		// E.g. at 12:00 with meetings at 11:00, 14:00 and 13:00 it returns 13:00 and sets
		// lowestIndex to 2; with none upcoming it returns 0 and leaves lowestIndex unchanged.
		long lowest = 0;
		long now = System.currentTimeMillis();
		int index = 0;
		for (Meeting meeting : meetings) {
			if (meeting.startTime >= now) {
				if (lowest == 0) {
					lowest = meeting.startTime;
					nv.lowestIndex = index;
				} else if ((meeting.startTime != 0) && (meeting.startTime < lowest)) {
					lowest = meeting.startTime;
					nv.lowestIndex = index;
				}
			}
			index++;
		}
		return lowest;
	}
	
	private void setRunningAlarm() {
		// Removing first keeps a single pending check, however often it is called.
		eventHandler.removeCallbacks(checkAlarm);
		eventHandler.postDelayed(checkAlarm, JOURNEY_UPDATE_INTERVAL);		
	}
	
	/* set up alarm until we next update eta */
	private void setAlarms() {
 		// RTC_WAKEUP fires at the wall-clock time even if the device sleeps; cancelling first
 		// drops any earlier alarm for the same intent.
 		alarmService.cancel(alarmIntent);
		alarmService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + JOURNEY_UPDATE_INTERVAL, alarmIntent);
	}

	private void refreshUpdateMessage() {
		// When late, shows the next-message heading, the delay or the no-next-message text
		// depending on whether sending is on, and the send toggle; the ETA line changes only when
		// the estimate is valid.
		if (nv.running) {
			if (runningLate) {
				((TextView) findViewById(R.id.running_title)).setText(getString(R.string.next_message_title));
				((TextView) findViewById(R.id.running_delay)).setText(nv.updatesEnabled ? nv.updateDelay : getString(R.string.no_next_message));
				((Button) findViewById(R.id.toggle_send)).setVisibility(View.VISIBLE);
			} else {
				((TextView) findViewById(R.id.running_title)).setText("");
				((TextView) findViewById(R.id.running_delay)).setText("");
				((Button) findViewById(R.id.toggle_send)).setVisibility(View.GONE);
			}

			((TextView) findViewById(R.id.running_update)).setText(nv.updateMessage);
			final Meeting m = meetings.get(nv.meetingIndex);
			if (etaValid && (eta > 0)) {
				((TextView) findViewById(R.id.eta)).setText(String.format(getString(R.string.eta), millisAsHHMM(eta), millisAsHHMM(m.startTime)));
			}
		} else {
			((TextView) findViewById(R.id.running_title)).setText("");
			((TextView) findViewById(R.id.running_update)).setText(getString(R.string.not_running));
			((TextView) findViewById(R.id.percent_done)).setText("");
			((TextView) findViewById(R.id.running_delay)).setText("");
			((TextView) findViewById(R.id.eta)).setText("");
			((Button) findViewById(R.id.toggle_send)).setVisibility(View.GONE);
		}
	}
	
	/* checks whether eta prediction has updated, and runs post processing if it has */
	private void updateRunningStatus() {
		// Order matters: the ETA is updated with the current location before a new reading is
		// requested, and the display refreshed last.
		final Meeting meeting = meetings.get(nv.meetingIndex);
		updateETA(meeting, false);
		
		/* start hunting for location */
		requestLocation();
		
		/* update message windows */
		refreshUpdateMessage();
	}
	
	/* label the send toggle with the action it will take */
	private void showSend() {
		((Button) findViewById(R.id.toggle_send)).setText(getString(nv.updatesEnabled ? R.string.dont_send : R.string.send));
	}
	
	public void toggleSend(View v) {
		// Flips the send setting for the journey; the button then names the opposite action.
		nv.updatesEnabled = !nv.updatesEnabled;
		showSend();
		refreshUpdateMessage();
	}
	
	public void endJourney(View v) {
		if (nv.running) {
			stopRunning();
		}
	}
	
	/* Convert Unix time to readable format, e.g. 9:05 PM */
	private String millisAsText(long millis) {
		Time t = new Time();
		t.set(millis);
		return t.format("%l:%M %p");
	}
	/**
	 * 24-hour form, e.g. 21:05.
	 */
	private String millisAsHHMM(long millis) {
		Time t = new Time();
		t.set(millis);		
		return t.format("%H:%M");
	}
	
	/**
	 * 24-hour form with seconds, e.g. 21:05:09.
	 */
	private String millisAsHHMMSS(long millis) {
		Time t = new Time();
		t.set(millis);
		return t.format("%H:%M:%S");
	}
	
    public void openWebPage(String url) {
        // Opens only when an app can handle the link.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }
    
    public void urlClicked(View view) {    	
    	openWebPage(getString(R.string.home_url));
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All set-up happens in initialise, which takes the saved state for restoring.
		super.onCreate(savedInstanceState);
        initialise(savedInstanceState);
	}
	

	public void clickBusiness(View v) {
		// Saves edits into the current kind's behaviour before switching, so they are not lost
		// when the display moves to the other set; the three handlers below keep the same order.
		updateMeeting();
		meetings.get(nv.meetingIndex).personal = false;
		updateFields();
	}
	
	public void clickPersonal(View v) {
		updateMeeting();
		meetings.get(nv.meetingIndex).personal = true;
		updateFields();
	}
	
	public void clickPredicted(View v) {
		updateMeeting();
		nv.actual = IS_PREDICTED;
		updateFields();
	}
	
	public void clickActual(View v) {
		updateMeeting();
		nv.actual = IS_ACTUAL;
		updateFields();
	}

	public void chooseContact(View v) {
		// Lets the user pick a contact; onActivityResult receives the chosen contact's URI.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_SELECT_CONTACT);
		}
	}

	/* fill in contact details if we got one (result will be OK) */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Check which request we're responding to
		if ((requestCode == REQUEST_SELECT_CONTACT) && (resultCode == RESULT_OK)) {
	        // The URI's last path segment serves as the contact id in getContactDetails.
	        Uri contactUri = data.getData();
	        getContactDetails(this, contactUri);
		}
	}
	
	private void getContactData(Uri uri) {

	    String lookupKey = uri.getLastPathSegment();
	    String[] selectionArgs = new String[] { lookupKey };
	    String[] projection = new String[] {
	            ContactsContract.Contacts.DISPLAY_NAME,
	            ContactsContract.Contacts.HAS_PHONE_NUMBER };

	    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	    cursor.moveToFirst();

	    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    String hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	}
	
	private String field(Cursor cursor, String fieldName) {
		// A missing column throws; a failed read leaves the empty string.
		int fieldIndex = cursor.getColumnIndexOrThrow(fieldName);
		String s = "";
		try {
			s = cursor.getString(fieldIndex);
		} catch (Exception e) {}
		return s;
	}
		
	/* get the name, number and address of the picked contact */
	public void getContactDetails(Context context, Uri contactUri) {
	    ContentResolver contentResolver = context.getContentResolver();
	    String homeAddress = null;
	    String workAddress = null;
	    String businessCell = null;
	    String cell = null;
	    
	    // Used as the contact id for both the phone and the postal query.
	    String contactId = contactUri.getLastPathSegment();

	    String[] phoneProjection = new String[] {
	    	    ContactsContract.CommonDataKinds.Phone.NUMBER,
	    	    ContactsContract.CommonDataKinds.Phone.TYPE,
	    	    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, };
	  		
		Meeting m = meetings.get(nv.meetingIndex);

    	Cursor cursor = contentResolver.query(
    			ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    			phoneProjection,
    			"contact_id=? ", 
    			new String[]{contactId},
    			null);
    		
    	if (cursor != null) {
    		try { 
    			// Every phone row overwrites the name. A mobile number replaces any home number,
    			// while a home number is kept only if none was found yet; likewise a work mobile
    			// beats a plain work number whatever the row order.
    			while (cursor.moveToNext()) {
    				m.name = field(cursor, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        			switch (Integer.valueOf(field(cursor, ContactsContract.CommonDataKinds.Phone.TYPE))) {
        				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
        					if (cell == null) {        					        				    	
        				    	cell = field(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        					}
        					break;
        				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: 
        				    cell = field(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        				    break;
        				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: 
        				    businessCell = field(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        				    break;
        				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: 
        					if (businessCell == null) {
        						businessCell = field(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
        					}
        					break;
        			}		        				
    			}
    		} catch (Exception e) {
    			log("closing cursor " + e);
    			cursor.close();
    		}
    		cursor.close();

    		// Personal meetings prefer the personal number and fall back to the work one, business
    		// meetings the reverse; with neither found the old number stays.
    		String phone = (m.personal) ? (cell == null ? businessCell : cell)
    				                    : (businessCell == null ? cell : businessCell);
    		if (phone != null) {
		    		m.sms = phone;
		    	} 

		    String [] postalProjection = new String[] {
		    		ContactsContract.CommonDataKinds.StructuredPostal.STREET, 
		    		ContactsContract.CommonDataKinds.StructuredPostal.CITY, 
		    		ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
		    		ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
		    	};
		    String postalSelectionString = ContactsContract.Data.CONTACT_ID + "=? AND " 
                                         + ContactsContract.Data.MIMETYPE + "=?";
		    String[] postalSelectionArgs = new String[] { 
		    		contactId, 
		    		ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
		    };
			        	
	        // The postal query runs only when the phone query returned a cursor.
	        cursor = contentResolver.query(
	        		ContactsContract.Data.CONTENT_URI, 
	        		postalProjection, 
	        		postalSelectionString, 
	        		postalSelectionArgs, 
	        		null);
    	}
	    if (cursor != null) {
	    	String address;
	    	try {
	    		while (cursor.moveToNext()) {
	    			// Blank parts become single spaces, so the address always has three
	    			// space-separated parts; the last home row and the last non-home row win.
	    			address = String.format("%s %s %s",
	    					nonNullString(field(cursor, ContactsContract.CommonDataKinds.StructuredPostal.STREET)),
			    			nonNullString(field(cursor, ContactsContract.CommonDataKinds.StructuredPostal.CITY)),
			    			nonNullString(field(cursor, ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)));
			    	if (Integer.valueOf(field(cursor, ContactsContract.CommonDataKinds.StructuredPostal.TYPE)) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME) {
			    		homeAddress = address;
			    	} else {
			    		workAddress = address;
			    	}
    			}
	    	} catch (Exception e) {
	    		log("closing cursor " + e);
	    		cursor.close();
	    	}
	    	cursor.close();
    		// Chosen by meeting kind like the phone number; with no postal rows the address
    		// becomes null.
    		address = (m.personal) ? (homeAddress == null ? workAddress : homeAddress)
    				               : (workAddress == null ? homeAddress : workAddress);
    		m.address = address;
    	}
        		
        // Shows the new name, number and address and starts their checks.
        updateFields();
	}
	
	/* parse one of the fields and validate it */
	private int validatedValue(String f, int low, int high, int fieldName) {
		// Reads digits left to right, stopping with a toast at the first non-digit. The range
		// check runs only when no error is already set, including one from an earlier field. With
		// fieldValue's 1 to 59: '7' passes, '75' fails the range, and an empty field gives 0 and
		// fails.
		int value = 0;
		for (int i = 0; i < f.length(); i++) {
			char c = f.charAt(i);
			if ((c < '0') || (c > '9')) {
				toast(String.format("%s %s", getString(fieldName), getString(R.string.not_numeric)));
				inputError = true;
				break;
			}
			value = (value * 10) + (c - '0');
		}
		if ((!inputError) && ((value < low) || (value > high))) {
			inputError = true;
			toast(String.format(getString(R.string.must_be_within), 
				                getString(fieldName), low, high));
		}
		return value;
	}
	
	int fieldValue(int field, int fieldName) {
		// All delay fields share this range: 1 to 59 minutes.
		return validatedValue(editableText(field), 1, 59, fieldName);
	}
	
	/* parse "HH:MM" input into a time on the meeting's day */
	private Time inputTime(int field) {
		String f = editableText(field);
		// Adding ':' makes '9:30' split into [9, 30]; '930' gives one part and '9:30:00' three,
		// both rejected.
		String[] parts = asStrings(f + ':', ':');
		Time t = null;
		if (parts.length != 2) {
			toast(getString(R.string.invalid_time));
			inputError = true;
		} else {
			int h = validatedValue(parts[0], 0, 23, R.string.hour);
			int m = validatedValue(parts[1], 0, 59, R.string.minute);
			if (!inputError) {
				t = new Time();
				// Keeps the meeting's date and seconds, replacing only hour and minute; returns
				// null on any error.
				t.set(meetings.get(nv.meetingIndex).startTime);
				t.hour = h;
				t.minute = m;
			}
		}
		return t;
	}
	
	/* the number must be long enough and hold only digits and dialling symbols */
	private void validatePhoneNumber(String number) {
		// Needs at least ten characters drawn from digits, space, parentheses, '+' and '-'; each
		// bad character toasts again. E.g. '0123456789' passes and '12345' is too short.
		if (number.length() > 9) {
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				switch (c) {
				case ' '  : break;
				case '('  : break; 
				case ')'  : break;
				case '+'  : break;
				case '-'  : break;
				default : 
					if ((c >= '0') && (c <= '9')) break;
					toast(getString(R.string.invalid_phone));
					inputError = true;
					break;
				}
			}
		} else {
			toast(getString(R.string.invalid_phone));
			inputError = true;
		}
	}

	public void addMeeting(View v) {
		Meeting meeting = meetings.get(nv.meetingIndex);
		// Adds only below FREE_MEETING_LIMIT: with 3 meetings a fourth is allowed, with 4 the
		// limit message shows. The current meeting must pass every check, including a resolved
		// address and a valid phone number, before a blank meeting is appended and selected.
		if (meetings.size() < FREE_MEETING_LIMIT) {
			if (currLocation == null) {
				toast(getString(R.string.no_location));
			} else {
				inputError = false;
				updateMeeting();
				locateAddress(meeting);
				validatePhoneNumber(meeting.sms);
				
				if (!inputError) {
					meetings.add(new Meeting());
					nv.meetingIndex = meetings.size() - 1;
					pageInit();
					toast(getString(R.string.remembered));
				}
			}
		} else {
			toast(getString(R.string.free_meeting_limit));
		}
	}
	
	private void stepDay(int direction) {
		final Meeting meeting = meetings.get(nv.meetingIndex);		
		// Moves the start by whole 24-hour spans; the caller then re-reads the fields, keeping the
		// typed time on the new date.
		meeting.startTime += (DAY_IN_MILLIS * direction);		
	}

	public void decDate(View v) {
		// Stepping back stops at meetingDay 0, Sunday; updateMeeting after stepDay puts the time
		// field onto the shifted date.
		if (nv.meetingDay > 0) {
			nv.meetingDay--;
			stepDay(-1);
			updateMeeting();
			pageInit();
		}
	}
	
	public void incDate(View v) {
			// No upper limit; updateFields, reached through pageInit, recomputes meetingDay from
			// the new date.
			nv.meetingDay++;
			stepDay(1);
			updateMeeting();
			pageInit();
	}
	
	public void prevMeeting(View v) {
		// Same order as a list tap: save, move, reload, write back.
		if (nv.meetingIndex > 0) {
			updateMeeting();
			nv.meetingIndex--;
			pageInit();
			correctMeetingDay();
			updateMeeting();
		}
	}
	
	public void nextMeeting(View v) {
		if (nv.meetingIndex < (meetings.size() - 1)) {
			updateMeeting();
			nv.meetingIndex++;
			correctMeetingDay();
			pageInit();
			updateMeeting();
		}
	}
	
	public void sendClicked(int fieldId, int prompt) {
		// updateMeeting replaces the Behaviour object first, so the flag is flipped on the new one
		// that stays in the meeting.
		updateMeeting();
		final Meeting m = meetings.get(nv.meetingIndex);
		boolean e = !m.behaviour(m.personal, nv.actual).enabled[prompt];
		m.behaviour(m.personal, nv.actual).enabled[prompt] = e;
		updateFields();
	}
	
	public void secondSendClicked(View v) {
		sendClicked(R.id.second_send_prompt_text, SECOND_PROMPT);
	}
	
	public void firstSendClicked(View v) {
		sendClicked(R.id.initial_send_prompt_text, INITIAL_PROMPT);
	}
	
	private void copyBehaviour(Behaviour source, Behaviour dest) {
			// Copies values into dest's existing objects, including the flags into its own array,
			// so the two sets never share state.
			dest.pre_text = source.pre_text;
			dest.enabled[INITIAL_PROMPT] = source.enabled[INITIAL_PROMPT];
			dest.enabled[SECOND_PROMPT] = source.enabled[SECOND_PROMPT];
			dest.post_text = source.post_text;
			dest.pre_delay = source.pre_delay;
			dest.post_delay = source.post_delay;
	}
	private void copyBehaviours(Behaviours source, Behaviours dest) {
		copyBehaviour(source.behaviours[PERSONAL][ACTUAL], dest.behaviours[PERSONAL][ACTUAL]);
		copyBehaviour(source.behaviours[PERSONAL][PREDICTED], dest.behaviours[PERSONAL][PREDICTED]);
		copyBehaviour(source.behaviours[BUSINESS][ACTUAL], dest.behaviours[BUSINESS][ACTUAL]);
		copyBehaviour(source.behaviours[BUSINESS][PREDICTED], dest.behaviours[BUSINESS][PREDICTED]);
	}
	
	public void loadBehaviour(View v) {
		// Overwrites the current meeting's four behaviours with the defaults; the widgets are not
		// read first, so unsaved edits are discarded.
		copyBehaviours(nv.defaultBehaviours, meetings.get(nv.meetingIndex).behaviours);
		updateFields();
	}
	
	public void saveBehaviour(View v) {
		// Fields are saved first so the defaults take the texts on screen; new meetings then copy
		// these defaults.
		updateMeeting();
		copyBehaviours(meetings.get(nv.meetingIndex).behaviours, nv.defaultBehaviours);
	}

	/* periodic journey check: fire due messages and update the running status */
	Runnable checkAlarm = new TimerTask() {
		@Override
		public void run() {
			// An activity started with is_asleep closes after its display time. Otherwise each
			// tick of a journey counts a sample, fires due timers, updates ETA and display, and
			// schedules the next tick; when not running it stops rescheduling until goThere starts
			// it again.
			if (wasAsleep) {
				finish();
			} else {
				if (nv.running) {
					nv.updateCount++;
					long now = System.currentTimeMillis();
					actualTimer.check(now);
					predictedTimer.check(now);
					updateRunningStatus();
					setRunningAlarm();
				}
			}
		}
	};
	
	/**
	 * Shown by clickedCopyright.
	 */
	AboutDialogFragment aboutDialog= new AboutDialogFragment();
    
	public static class AboutDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogView = getActivity().getLayoutInflater().inflate(R.layout.about, null);
	
			builder.setView(dialogView)
			       .setPositiveButton(R.string.done,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									/* just user-read-that do nothing */
								}
							});
			return builder.create();
		}
	}
	
    public void clickedCopyright(View view) {
    	aboutDialog.show(getSupportFragmentManager(), getString(R.string.about));
    }
	
	public void clickedHelp(View v) {
		openWebPage(getString(R.string.help_url));
	}
	
	/* Find the last known location of the phone */
	private Location lastKnownLocation() {
		// Returns the first non-null last-known location among enabled providers, in the order the
		// manager lists them; null when none has one.
		Boolean ENABLED_ONLY = true;
		Location here = null;
		List<String> providers = locationManager.getProviders(ENABLED_ONLY);
		for (String provider : providers) {
			here = null;
			try {
			here = locationManager.getLastKnownLocation(provider);
			} catch (Exception e) {
			}
			if (here != null) {
				break;
			}
		}
		return here;
	}
	
	private float mph(float mps) {
		// Metres per second to miles per hour: 10 m/s gives about 22.4 mph.
		return 2.2369363f * mps;
	}
	
	private void showLogFile() {
		try {
			// A missing file is a FileNotFoundException, itself an IOException, so it is only
			// logged.
			FileReader input = new FileReader(logFile);
			char [] data = new char[(int) logFile.length()];
			long nChars = input.read(data);
			input.close();
			int numLines = countCharsInBuffer('\n', data, nChars);
			String [] logText = splitBuffer('\n',
					data, nChars, numLines);
			for (String lText : logText) {
				log(lText);
			}
		} catch (IOException e) {
			logError("Unable to read log file " + e);
		}
	}
	private void openLogFile() {
		showLogFile();
		try {
			// Opening without append truncates the previous session's log.
			logFileWriter = new FileWriter(logFile, false);
		} catch (Exception e) {
			logError("Unable to write logFile: " + e);
		}
	}
	
	private void closeLogFile() {
		try {
			if (logFileWriter != null) {
				logFileWriter.close();
			}
		}
		catch (Exception e) {
			logError("logFile close failed " + e);
		}
	}
	
	private void correctMeetingDay() {
		// A start already past is moved to the current moment, time of day included: a meeting at
		// 09:00 yesterday becomes now.
		final Meeting m = meetings.get(nv.meetingIndex);
		long now = System.currentTimeMillis();
		if (m.startTime < now) {
			m.startTime = now;
		}
	}	
	
	/**
	 * Pushes the stored delay and message to the run page as they stand.
	 */
	private void updateUpdateMessages() {
		((TextView) findViewById(R.id.running_delay)).setText(nv.updateDelay);
		((TextView) findViewById(R.id.running_update)).setText(nv.updateMessage);
	}
	
}
