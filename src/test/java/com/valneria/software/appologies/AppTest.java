/*
 * Base of the Robolectric tests. A test starts MainActivity from the package's launch intent,
 * drives it by typing into and clicking its views, and reads back their texts, colours and
 * visibility. Addresses come from TestGeocoder, a shadow that answers from a static map, records
 * each geocoder and name it is asked for, and can hold a name on a latch. Contacts come from the
 * static rows of the Contacts provider. The main looper runs only when idled, so click and fix
 * idle afterwards, and lookUp also waits for the lookup thread.
 */
package com.valneria.software.appologies;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/** What the tests share: the app started by its launch intent, its views, and the phone's parts. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.valneria.software.appologies", shadows = AppTest.TestGeocoder.class)
public abstract class AppTest {
	/**
	 * The one name the geocoder knows, placed at 51.6, -0.1 by knowPlace; meeting() writes it into
	 * stored lines too.
	 */
	static final String PLACE = "1 High St";
	/**
	 * Kept so tests can drive the lifecycle or recreate the activity; after controller.recreate()
	 * the test must read app again from it.
	 */
	ActivityController<MainActivity> controller;
	MainActivity app;

	/** Answers the address lookup's synchronous call from the addresses a test knows. */
	@Implements(Geocoder.class)
	public static class TestGeocoder {
		/**
		 * Name to address; a lookup of any other name gets an empty list.
		 */
		static final Map<String, Address> known = new ConcurrentHashMap<>();
		/**
		 * Each entry is a two-element list of the Geocoder instance and the name, so a test can
		 * wait for one activity's geocoder in particular. It is a concurrent set because lookups
		 * run off the main thread.
		 */
		static final Set<List<Object>> asked = ConcurrentHashMap.newKeySet();
		/** A lookup of a name held here waits until the test opens its latch. */
		static final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
		/**
		 * The Geocoder being shadowed, recorded with each name so lookUp can match app.geocoder.
		 */
		@RealObject
		Geocoder geocoder;

		/**
		 * Replaces the real lookup; max is ignored, so the list holds at most one address.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			List<Address> found = new ArrayList<>();
			if (known.containsKey(name)) {
				found.add(known.get(name));
			}
			// Recorded before any wait, so lookUp sees the name was asked even while its latch
			// holds the lookup thread.
			asked.add(Arrays.asList(geocoder, name));
			if (held.containsKey(name)) {
				try {
					// Blocks the lookup thread until the test counts the latch down; an interrupt
					// ends the wait and the found list is still returned.
					held.get(name).await();
				} catch (InterruptedException e) {
				}
			}
			return found;
		}
	}

	/** The Contacts app's data: phone rows and postal rows, columns in the order asked. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row gives its values in the order of the columns the app asks for; MatrixCursor
		 * rejects a row whose length differs from the column count.
		 */
		static Object[][] phones = {};
		static Object[][] postal = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			// A path ending in "phones" gets the phone rows, and any other path gets the postal
			// rows. The where, args and order are ignored, so every row comes back whatever
			// contact the app selects.
			for (Object[] row : uri.getPath().endsWith("phones") ? phones : postal) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes do nothing: nothing is stored, and no rows are counted.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * Runs before each test of each subclass. A fresh Address is put under PLACE, so runLate's
	 * move of the place lasts only for its own test.
	 */
	@Before
	public void knowPlace() {
		Address address = new Address(null);
		address.setLatitude(51.6);
		address.setLongitude(-0.1);
		TestGeocoder.known.put(PLACE, address);
		// Only answers to this test's own lookups may count in lookUp's wait.
		TestGeocoder.asked.clear();
		TestGeocoder.held.clear();
		// A test that asserts no text was sent must not see one from an earlier test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Registered under the contacts authority, so the app's ContactsContract queries reach
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	Intent launch() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valneria.software.appologies");
	}

	MainActivity start() {
		return start(launch());
	}

	MainActivity start(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		app = controller.get();
		return app;
	}

	/** Writes the meeting file as the app keeps it, one line a meeting. */
	void store(String... lines) throws Exception {
		// Overwrites the file the app reads, in the app's files directory, ending each line with a
		// newline.
		try (FileWriter out = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), MainActivity.MEETING_FILE))) {
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
	}

	static String meeting(String name) {
		// One behaviour block: six |-separated fields. It is repeated four times below, each copy
		// closed by ^.
		String b = "Late %D|Still late|5|10|true|true|";
		return name + "\u00AC0123456789\u00AC86400000\u00AC" + PLACE + "\u00AC51.6\u00AC-0.1\u00AC"
				+ b + "^" + b + "^" + b + "^" + b + "^\u00ACtrue\u00AC10\u00AC";
	}

	void idle(long millis) {
		// Runs the tasks due on the paused main looper and moves the clock on by millis, so
		// delayed updates happen only here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void click(int id) {
		click(app.findViewById(id));
	}

	void click(View view) {
		// performClick returns false when the view has no click listener, so clicking a dead view
		// fails the test.
		assertTrue(view.performClick());
		// Runs whatever the click posted before the test looks at the views.
		idle(0);
	}

	/** The view of the layout that shows this text. */
	View labelled(int text) {
		// Searches the whole window depth-first for the first text view whose text equals the
		// string resource.
		return find(app.getWindow().getDecorView(), app.getString(text));
	}

	View find(View view, String text) {
		// contentEquals compares with any CharSequence, so styled text still matches.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// The loop test checks the view is a group, so a leaf ends the search at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The list of stored meetings in the dialog last shown. */
	ListView meetingList() {
		// Reads from the latest dialog, so a dialog shown after the meeting list hides it.
		return ShadowDialog.getLatestDialog().findViewById(R.id.meeting_list_view);
	}

	/**
	 * Sets the text only; nothing is clicked or idled, so the app sees the text at its next save
	 * or click.
	 */
	void type(int id, String text) {
		((TextView) app.findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	int colour(int id) {
		return ((TextView) app.findViewById(id)).getCurrentTextColor();
	}

	boolean shown(int id) {
		return app.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void fix(double latitude, double longitude) {
		// Accuracy 5 and the shadow clock's time make the app's text read "Within 5 m"; the fix is
		// delivered by the idle that follows.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(ShadowSystem.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(MainActivity.LOCATION_SERVICE)).simulateLocation(location);
		idle(0);
	}

	/** Types the place, saves the meeting and waits for the address lookup thread to ask. */
	void lookUp(String place) throws Exception {
		type(R.id.place_edit, place);
		// A click on personal_prompt makes the app save, which starts the address lookup.
		click(R.id.personal_prompt);
		// Polls every 50 ms, up to 400 times (20 s), until this activity's geocoder has asked for
		// the place; if it never asks, the loop just ends.
		for (int i = 0; i < 400 && !TestGeocoder.asked.contains(Arrays.asList(app.geocoder, place)); i++) {
			Thread.sleep(50);
		}
		// Gives the lookup thread time to post its result, which idle then runs on the main
		// looper.
		Thread.sleep(200);
		idle(1000);
	}

	/** HH:MM of the app's clock, some minutes on. */
	static String clock(int minutesOn) {
		// Whole minutes of the shadow clock plus minutesOn, shown in UTC; for example, 1505
		// minutes gives 1505 / 60 % 24 = 1 and 1505 % 60 = 5, so "01:05".
		long minutes = ShadowSystem.currentTimeMillis() / 60000 + minutesOn;
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	/** A meeting with Ann at PLACE, starting some minutes on, the phone at a fix. */
	void meetAnn(int minutesOn) throws Exception {
		start();
		// The fix comes before the lookup, as go needs a fix to start the journey.
		fix(51.5, -0.12);
		type(R.id.meeting_edit, "Ann");
		type(R.id.number_edit, "07700 900123");
		lookUp(PLACE);
		// The time is typed last, after lookUp has saved the rest.
		type(R.id.time_edit, clock(minutesOn));
	}

	/** The threads that run an activity's address lookup. */
	static Set<Thread> lookupThreads() {
		Set<Thread> threads = new HashSet<>();
		// Takes a snapshot of all live threads and keeps those with a GetAddressTask frame
		// anywhere on their stack.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().endsWith("GetAddressTask")) {
					threads.add(thread.getKey());
				}
			}
		}
		return threads;
	}

	/** Lets an app in another package answer intents of this action. */
	void handled(String action, String scheme, String type) throws Exception {
		IntentFilter filter = new IntentFilter(action);
		// An implicit startActivity matches only filters with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) {
			filter.addDataScheme(scheme);
		}
		if (type != null) {
			filter.addDataType(type);
		}
		// A made-up package and class, named after the action, that is outside the app.
		ComponentName host = new ComponentName("org.example.host", "org.example.host." + action);
		// The activity is registered first, then its filter, so the package manager resolves the
		// intent to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(host);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(host, filter);
	}
}
