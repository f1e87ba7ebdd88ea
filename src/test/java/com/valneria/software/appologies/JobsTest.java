/*
 * Each test drives one job of MainActivity through its views and checks what the user would see:
 * page visibility, texts and colours, toasts, dialogs, started intents, sent texts, wake locks,
 * alarms or the meeting file. A journey is simulated by a GPS fix followed by an idle of
 * JOURNEY_UPDATE_INTERVAL, which gives one update of the app per step. runLate and drive build a
 * journey that turns late, and three tests share it.
 */
package com.valneria.software.appologies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** One test a job of the app, each through the layout's own views. */
public class JobsTest extends AppTest {

	/**
	 * Before any fix, the coordinates show the no_provider text, the courtesy delay defaults to 10
	 * and the first message is set to Send.
	 */
	@Test
	public void startShowsTheMainPage() {
		start();
		assertTrue(shown(R.id.main_page));
		assertFalse(shown(R.id.set_page) || shown(R.id.run_page));
		assertTrue(text(R.id.time_edit).matches("\\d\\d:\\d\\d"));
		assertEquals("10", text(R.id.courtesy_delay_edit));
		assertEquals("Thursday 01", text(R.id.date_text));
		assertEquals("Send", text(R.id.initial_send_prompt_text));
		assertEquals("?<<>>", text(R.id.help) + text(R.id.date_left) + text(R.id.date_right));
		assertEquals(app.getString(R.string.no_provider), text(R.id.coordinates));
		assertTrue(app.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void aFixFillsTheCoordinates() {
		start();
		fix(51.5, -0.12);
		// Latitude and longitude are shown to five places, and accuracy and altitude in whole
		// metres; the fix sets no altitude, so it reads 0.
		assertEquals("Within 5 m of 51.50000, -0.12000, altitude 0 m", text(R.id.coordinates));
	}

	@Test
	public void badInputIsFlagged() {
		start();
		// Hour 25 is refused before the courtesy delay is checked; the delay "ten" gives its own
		// message.
		type(R.id.time_edit, "25:00");
		click(R.id.personal_prompt);
		assertEquals("hour must be from 0 to 23", ShadowToast.getTextOfLatestToast());
		type(R.id.time_edit, "10:00");
		type(R.id.courtesy_delay_edit, "ten");
		click(R.id.personal_prompt);
		assertEquals("Warning minutes is not a number", ShadowToast.getTextOfLatestToast());
		// While the meeting name is empty, pick_meeting is coloured as an error; typing a name and
		// saving again restores it.
		assertEquals(MainActivity.ERROR_COLOUR, colour(R.id.pick_meeting));
		type(R.id.meeting_edit, "Ann");
		click(R.id.personal_prompt);
		assertEquals(MainActivity.DEFAULT_COLOUR, colour(R.id.pick_meeting));
	}

	@Test
	public void addressLookupColoursThePlace() throws Exception {
		start();
		// The place is changed while the lookup of the last one is still running.
		TestGeocoder.held.put(PLACE, new CountDownLatch(1));
		lookUp(PLACE);
		type(R.id.place_edit, "Nowhere at all");
		click(R.id.personal_prompt);
		// The lookup of PLACE finishes only after the place has changed; the colour checked next
		// must come from the later lookup.
		TestGeocoder.held.get(PLACE).countDown();
		// Cleared so the next lookUp waits for a fresh ask of "Nowhere at all", not for the one
		// the previous click may already have made.
		TestGeocoder.asked.clear();
		lookUp("Nowhere at all");
		assertEquals(MainActivity.ERROR_COLOUR, colour(R.id.pick_place));
		lookUp(PLACE);
		assertEquals(MainActivity.DEFAULT_COLOUR, colour(R.id.pick_place));
	}

	@Test
	public void arrowsMoveTheDay() {
		start();
		click(R.id.date_right);
		assertEquals("Friday 02", text(R.id.date_text));
		click(R.id.date_left);
		assertEquals("Thursday 01", text(R.id.date_text));
		for (int day = 0; day < 3; day++) {
			click(R.id.date_right);
		}
		assertEquals("Sunday 04", text(R.id.date_text));
		assertFalse(app.findViewById(R.id.date_left).isEnabled());
	}

	@Test
	public void kindAndPhaseChooseTheBehaviour() {
		start();
		click(R.id.business_prompt);
		assertEquals(MainActivity.CHOSEN_TEXT_COLOUR, colour(R.id.business_prompt));
		assertEquals(MainActivity.CLICKABLE_TEXT_COLOUR, colour(R.id.personal_prompt));
		assertEquals(app.getString(R.string.bus_pre_1), text(R.id.initial_send_edit));
		click(R.id.actual_prompt);
		assertEquals(MainActivity.CHOSEN_TEXT_COLOUR, colour(R.id.actual_prompt));
		assertEquals(app.getString(R.string.bus_act_1), text(R.id.initial_send_edit));
		assertEquals("When Actual late, first send", text(R.id.late_prompt_text));
	}

	@Test
	public void lateMessagesAreSetAndKept() {
		start();
		click(labelled(R.string.set_page));
		type(R.id.initial_send_edit, "Held up, there by %T");
		type(R.id.late_time_edit, "7");
		click(R.id.initial_send_prompt_text);
		assertEquals("Don't send", text(R.id.initial_send_prompt_text));
		click(R.id.second_send_prompt_text);
		assertEquals("Don't send", text(R.id.second_send_prompt_text));
		click(R.id.initial_send_prompt_text);
		assertEquals("Send", text(R.id.initial_send_prompt_text));
		assertEquals("Held up, there by %T", text(R.id.initial_send_edit));
		assertEquals("7", text(R.id.late_time_edit));
	}

	/**
	 * Changing the phase to predicted keeps the typed "Other"; only load_defaults brings back the
	 * saved "Mine".
	 */
	@Test
	public void defaultsAreSavedAndLoaded() {
		start();
		click(labelled(R.string.set_page));
		type(R.id.initial_send_edit, "Mine");
		click(labelled(R.string.save_defaults));
		type(R.id.initial_send_edit, "Other");
		click(R.id.predicted_prompt);
		assertEquals("Other", text(R.id.initial_send_edit));
		click(labelled(R.string.load_defaults));
		assertEquals("Mine", text(R.id.initial_send_edit));
	}

	@Test
	public void onePageAtATime() {
		start();
		click(labelled(R.string.set_page));
		assertTrue(shown(R.id.set_page));
		assertFalse(shown(R.id.main_page) || shown(R.id.run_page));
		click(labelled(R.string.run_page));
		assertTrue(shown(R.id.run_page));
		assertFalse(shown(R.id.main_page) || shown(R.id.set_page));
		click(labelled(R.string.main_page));
		assertTrue(shown(R.id.main_page));
		assertFalse(shown(R.id.set_page) || shown(R.id.run_page));
	}

	@Test
	public void aContactFillsTheMeeting() throws Exception {
		Contacts.phones = new Object[][] {
				{"020 7946 0001", Phone.TYPE_HOME, "Ann Lee"},
				{"07700 900123", Phone.TYPE_MOBILE, "Ann Lee"},
				{"020 7946 0002", Phone.TYPE_WORK, "Ann Lee"}};
		Contacts.postal = new Object[][] {
				{"1 High St", "London", "N1 1AA", StructuredPostal.TYPE_HOME},
				{"9 Office Rd", "London", "EC1 1AA", StructuredPostal.TYPE_WORK}};
		// Registers an outside picker, so the app's ACTION_PICK resolves and is started for a
		// result.
		handled(Intent.ACTION_PICK, null, ContactsContract.Contacts.CONTENT_TYPE);
		start();
		click(labelled(R.string.contacts));
		Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The contact id 7 reaches Contacts, which ignores it and returns every row.
		shadowOf(app).receiveResult(picker, MainActivity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Ann Lee", text(R.id.meeting_edit));
		assertEquals("07700 900123", text(R.id.number_edit));
		assertEquals("1 High St London N1 1AA", text(R.id.place_edit));
	}

	@Test
	public void aStoredMeetingIsPicked() throws Exception {
		store(meeting("Ann"), meeting("Bob"));
		start();
		click(R.id.pick_meeting);
		ListView list = meetingList();
		assertEquals(2, list.getCount());
		assertTrue(list.getItemAtPosition(1).toString().matches("Bob .*00:00 Friday 02"));
		shadowOf(list).performItemClick(1);
		assertEquals("Bob", text(R.id.meeting_edit));
		ShadowDialog.getLatestDialog().dismiss();
		idle(0);
		click(R.id.pick_meeting);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, meetingList().getCount());
	}

	@Test
	public void aValidMeetingIsAdded() throws Exception {
		meetAnn(30);
		click(R.id.add_meeting);
		assertEquals(app.getString(R.string.remembered), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.meeting_edit));
		click(R.id.prev_meeting);
		assertEquals("Ann", text(R.id.meeting_edit));
	}

	@Test
	public void arrowsStepThroughMeetingsKeepingEdits() throws Exception {
		store(meeting("Ann"), meeting("Bob"));
		start();
		click(R.id.next_meeting);
		assertEquals("Bob", text(R.id.meeting_edit));
		type(R.id.meeting_edit, "Bob Ray");
		click(R.id.prev_meeting);
		assertEquals("Ann", text(R.id.meeting_edit));
		click(R.id.next_meeting);
		assertEquals("Bob Ray", text(R.id.meeting_edit));
	}

	@Test
	public void deleteAsksFirst() throws Exception {
		store(meeting("Ann"), meeting("Bob"), meeting("Cy"));
		start();
		click(labelled(R.string.delete));
		controller.recreate();
		app = controller.get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Bob", text(R.id.meeting_edit));
		// The negative button leaves Bob, so two meetings remain.
		click(R.id.delete_meeting);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertEquals("Bob", text(R.id.meeting_edit));
		click(R.id.pick_meeting);
		assertEquals(2, meetingList().getCount());
	}

	@Test
	@Config(qualifiers = "de")
	public void goOpensTheMapAndTheJourney() throws Exception {
		handled(Intent.ACTION_VIEW, "geo", null);
		start();
		type(R.id.meeting_edit, "Ann");
		lookUp(PLACE);
		// Without any fix, go starts nothing and stays on the main page.
		click(labelled(R.string.go));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shown(R.id.main_page));
		// A provider is turned on, but there is no fix yet.
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Turning the provider off and on gives an enabled provider that has reported no fix.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);
		click(R.id.personal_prompt);
		click(labelled(R.string.go));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shown(R.id.main_page));
		fix(51.5, -0.12);
		click(labelled(R.string.go));
		// The map opens from the phone's fix to the place's coordinates, labelled with the meeting
		// name, and the run page is shown.
		assertEquals("geo:51.500000,-0.120000?q=51.600000,-0.100000(Ann)",
				shadowOf(app).getNextStartedActivity().getData().toString());
		assertTrue(shown(R.id.run_page));
	}

	@Test
	public void theJourneyIsFollowedToItsEnd() throws Exception {
		meetAnn(30);
		click(labelled(R.string.go));
		for (int minute = 1; minute <= 4; minute++) {
			fix(51.5 + 0.02 * minute, -0.12 + 0.005 * minute);
			idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		}
		assertTrue(text(R.id.eta).startsWith("ETA"));
		assertTrue(shown(R.id.run_page));
		fix(51.6, -0.1);
		idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		assertTrue(shown(R.id.main_page));
	}

	/** A journey of 24 km at 90 km/h to a meeting ten minutes on: late from the second check. */
	void runLate() throws Exception {
		// 24 / 111.2 degrees of latitude is 24 km north at 111.2 km a degree. This changes the
		// shared Address until knowPlace replaces it.
		TestGeocoder.known.get(PLACE).setLatitude(51.5 + 24 / 111.2);
		TestGeocoder.known.get(PLACE).setLongitude(-0.12);
		meetAnn(10);
		// A courtesy delay of 5 minutes, and the second message 2 minutes after the first.
		type(R.id.courtesy_delay_edit, "5");
		click(labelled(R.string.set_page));
		type(R.id.second_send_minutes_edit, "2");
		click(labelled(R.string.main_page));
		click(labelled(R.string.go));
	}

	void drive(int fromMinute, int toMinute) {
		for (int minute = fromMinute; minute <= toMinute; minute++) {
			// 1.5 km north each minute, so 90 km/h; at minute 4 the phone is 6 km on, at 51.5 + 6
			// / 111.2.
			fix(51.5 + 1.5 * minute / 111.2, -0.12);
			idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		}
	}

	/**
	 * No text through minute 4, then the first at minute 5 to the meeting's number, with every
	 * code expanded, so no % is left. Minute 6 sends nothing new, and minute 7 sends the second
	 * message in its "about N minutes late" form.
	 */
	@Test
	public void runningLateTextsTheApology() throws Exception {
		runLate();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		drive(1, 4);
		assertNull(sms.getLastSentTextMessageParams());
		drive(5, 5);
		assertEquals("07700 900123", sms.getLastSentTextMessageParams().getDestinationAddress());
		String first = sms.getLastSentTextMessageParams().getText();
		assertTrue(first, first.startsWith("Sorry, I am running late. I should be with you at ") && !first.contains("%"));
		drive(6, 6);
		assertEquals(first, sms.getLastSentTextMessageParams().getText());
		drive(7, 7);
		assertTrue(sms.getLastSentTextMessageParams().getText().matches("Still on my way, about \\d+ minutes late\\. Now expected at .*"));
	}

	@Test
	public void sendingIsToggled() throws Exception {
		runLate();
		drive(1, 3);
		assertEquals("Don't send", text(R.id.toggle_send));
		click(R.id.toggle_send);
		assertEquals("Send", text(R.id.toggle_send));
		assertEquals(app.getString(R.string.no_next_message), text(R.id.running_delay));
		click(R.id.toggle_send);
		assertEquals("Don't send", text(R.id.toggle_send));
		assertTrue(text(R.id.running_delay).startsWith("in "));
	}

	/**
	 * End and back both return to the main page; back during a journey does not finish the
	 * activity.
	 */
	@Test
	public void endOrBackStopsTheJourney() throws Exception {
		meetAnn(30);
		click(labelled(R.string.go));
		click(labelled(R.string.end));
		assertTrue(shown(R.id.main_page));
		click(labelled(R.string.go));
		assertTrue(shown(R.id.run_page));
		app.onBackPressed();
		assertTrue(shown(R.id.main_page));
		assertFalse(app.isFinishing());
	}

	@Test
	public void aboutShowsAndLinks() throws Exception {
		handled(Intent.ACTION_VIEW, "http", null);
		start();
		click(labelled(R.string.copyright));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.home_url)));
		assertEquals(app.getString(R.string.home_url), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		handled(Intent.ACTION_VIEW, "http", null);
		start();
		click(R.id.help);
		assertEquals(app.getString(R.string.help_url), shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "de")
	public void meetingsAreKept() throws Exception {
		// Lookup threads already alive from earlier tests are excluded, so only threads this
		// activity started are checked.
		Set<Thread> others = lookupThreads();
		start();
		fix(51.5, -0.12);
		type(R.id.meeting_edit, "Ann");
		type(R.id.number_edit, "07700 900123");
		click(R.id.personal_prompt);
		controller.pause().stop().destroy();
		// The ended activity neither asks for fixes nor looks up its address any more.
		idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		// A fix after destroy and an update interval must not reach the ended activity's
		// coordinates.
		fix(52, 0);
		assertFalse(text(R.id.coordinates).contains("52"));
		for (Thread lookup : lookupThreads()) {
			if (!others.contains(lookup)) {
				// Each new lookup thread must end within a second of the activity's end.
				lookup.join(1000);
				assertFalse(lookup.isAlive());
			}
		}
		// A fresh activity reads the meeting back from storage.
		start();
		assertEquals("Ann", text(R.id.meeting_edit));
		assertEquals("07700 900123", text(R.id.number_edit));
	}

	@Test
	public void rotationKeepsPageAndJourney() throws Exception {
		runLate();
		drive(1, 3);
		// After three minutes of the late journey, the first text is one minute away.
		assertEquals("in 1 minute", text(R.id.running_delay));
		PowerManager.WakeLock before = ShadowPowerManager.getLatestWakeLock();
		Bundle state = new Bundle();
		controller.saveInstanceState(state).pause().stop().destroy();
		assertFalse(before.isHeld());
		controller = Robolectric.buildActivity(MainActivity.class, launch()).create(state);
		PowerManager.WakeLock after = ShadowPowerManager.getLatestWakeLock();
		app = controller.start().restoreInstanceState(state).postCreate(state).resume().visible().get();
		idle(1000);
		assertTrue(shown(R.id.run_page));
		drive(4, 4);
		// From minute 4 the next message is due with no delay.
		assertEquals(app.getString(R.string.next_message_no_delay), text(R.id.running_delay));
		drive(5, 10);
		// Ten more update intervals at the last fix let the late messages go out; the last is the
		// "N minutes late" form.
		idle(10 * MainActivity.JOURNEY_UPDATE_INTERVAL);
		String last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertTrue(last, last.matches("Sorry, I am \\d+ minutes late\\. I will be there at .*"));
		click(labelled(R.string.end));
		// End releases the new activity's wake lock.
		assertFalse(after.isHeld());
		assertTrue(shown(R.id.main_page));
		click(labelled(R.string.set_page));
		// The set page also survives a plain recreate.
		controller.recreate();
		app = controller.get();
		assertTrue(shown(R.id.set_page));
	}

	@Test
	public void backLeavesAndSaves() throws Exception {
		start();
		fix(51.5, -0.12);
		type(R.id.meeting_edit, "Ann");
		app.onBackPressed();
		assertTrue(app.isFinishing());
		controller.pause();
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), MainActivity.MEETING_FILE).toPath())).startsWith("Ann\u00AC"));
		idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		fix(52, 0);
		assertTrue(text(R.id.coordinates).contains("51.50000"));
	}

	@Test
	public void anAlarmWakesTheAppBriefly() {
		Context context = RuntimeEnvironment.getApplication();
		new AlarmReceiver().onReceive(context, new Intent());
		Intent woken = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(woken.getBooleanExtra("is_asleep", false));
		start(woken);
		idle(MainActivity.ASLEEP_DISPLAY_DURATION);
		assertTrue(app.isFinishing());
		controller.pause();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		long due = alarms.getNextScheduledAlarm().getTriggerAtMs() - ShadowSystem.currentTimeMillis();
		assertTrue(due > 55000 && due <= 60000);
	}
}
