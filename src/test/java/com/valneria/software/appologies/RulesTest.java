/*
 * Checks the rules the jobs rest on: how stored lines are read, what input is refused and with
 * which message, the free meeting limit, how minutes are worded and message codes expanded, that
 * an on-time journey sends nothing, and which contact details a business meeting takes. Some
 * private methods are reached by reflection through call, after the test has started the activity.
 */
package com.valneria.software.appologies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.telephony.SmsManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The rules that the jobs rest on, through the app's own code. */
public class RulesTest extends AppTest {

	Object call(String name, Class<?> type, Object argument) throws Exception {
		// Finds a method declared on MainActivity with exactly one parameter of that type and runs
		// it on the current activity.
		Method method = MainActivity.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		// An exception thrown by the method comes back wrapped in InvocationTargetException.
		return method.invoke(app, argument);
	}

	String toastAfterSaving() {
		// Reset so that null means this save showed no toast.
		ShadowToast.reset();
		click(R.id.personal_prompt);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void anIllFormedLineIsSkipped() throws Exception {
		// The middle line has too few fields and "soon" in a number field, so it is skipped and
		// Bob is listed at index 1.
		store(meeting("Ann"), "Eve\u00AC0123456789\u00ACsoon\u00AC", meeting("Bob"));
		start();
		click(R.id.pick_meeting);
		ListView list = meetingList();
		assertEquals(2, list.getCount());
		shadowOf(list).performItemClick(1);
		assertEquals("Bob", text(R.id.meeting_edit));
	}

	@Test
	public void timesAndMinutesAreChecked() {
		start();
		type(R.id.meeting_edit, "Ann");
		// A time with no colon gives invalid_time, and a letter O in the minutes gives "minute is
		// not a number".
		type(R.id.time_edit, "0930");
		assertEquals(app.getString(R.string.invalid_time), toastAfterSaving());
		type(R.id.time_edit, "09:3O");
		assertEquals("minute is not a number", toastAfterSaving());
		type(R.id.time_edit, "09:30");
		// A courtesy delay of 60 is outside 1 to 59; 15 is accepted without a toast, and the time
		// is kept.
		type(R.id.courtesy_delay_edit, "60");
		assertEquals("Warning minutes must be from 1 to 59", toastAfterSaving());
		type(R.id.courtesy_delay_edit, "15");
		assertNull(toastAfterSaving());
		assertEquals("09:30", text(R.id.time_edit));
	}

	@Test
	public void phoneNumbersAreChecked() throws Exception {
		meetAnn(30);
		// Too short and a letter are refused; a plus sign, brackets, spaces and dashes are
		// accepted.
		type(R.id.number_edit, "0770090");
		click(R.id.add_meeting);
		assertEquals(app.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
		type(R.id.number_edit, "07700 9001X3");
		click(R.id.add_meeting);
		assertEquals(app.getString(R.string.invalid_phone), ShadowToast.getTextOfLatestToast());
		type(R.id.number_edit, "+44 (20) 7946-0000");
		click(R.id.add_meeting);
		assertEquals(app.getString(R.string.remembered), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFreeVersionKeepsFewMeetings() throws Exception {
		// Four stored meetings reach the free limit, so adding is refused and the list keeps four.
		store(meeting("Ann"), meeting("Bob"), meeting("Cy"), meeting("Di"));
		start();
		click(R.id.add_meeting);
		assertEquals(app.getString(R.string.free_meeting_limit), ShadowToast.getTextOfLatestToast());
		click(R.id.pick_meeting);
		assertEquals(4, meetingList().getCount());
	}

	@Test
	public void minutesAreWordedAndCodesExpanded() throws Exception {
		start();
		assertEquals("1 minute", call("minutes", long.class, 1L));
		assertEquals("59 minutes", call("minutes", long.class, 59L));
		assertEquals("1 hour", call("minutes", long.class, 60L));
		assertEquals("1 hour and 1 minute", call("minutes", long.class, 61L));
		assertEquals("2 hours and 5 minutes", call("minutes", long.class, 125L));
		// The ETA is 21:05 in milliseconds. %D gives "7 minutes" and %% gives "%"; %T gives " 9:05
		// PM", so two spaces follow "at". %x and the trailing % give nothing.
		app.eta = (21 * 60 + 5) * 60000L;
		app.timeOverdue = 7;
		assertEquals("7 minutes late, 100% there at  9:05 PM", call("expandedMsg", String.class, "%D late, 100%% there at %T%x%"));
	}

	@Test
	public void onTimeSendsNothing() throws Exception {
		// With the meeting an hour on and short moves, the run page shows on_time and no delay,
		// and no text is sent.
		meetAnn(60);
		click(labelled(R.string.go));
		for (int minute = 1; minute <= 3; minute++) {
			fix(51.5 + 0.01 * minute, -0.12);
			idle(MainActivity.JOURNEY_UPDATE_INTERVAL);
		}
		assertEquals(app.getString(R.string.on_time), text(R.id.running_update));
		assertEquals("", text(R.id.running_delay));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
	}

	@Test
	public void aBusinessMeetingTakesWorkDetails() throws Exception {
		// A business meeting takes the work mobile over the work and personal numbers, and the
		// work address.
		Contacts.phones = new Object[][] {
				{"07700 900123", Phone.TYPE_MOBILE, "Ann Lee"},
				{"020 7946 0002", Phone.TYPE_WORK, "Ann Lee"},
				{"07700 900456", Phone.TYPE_WORK_MOBILE, "Ann Lee"}};
		Contacts.postal = new Object[][] {
				{"1 High St", "London", "N1 1AA", StructuredPostal.TYPE_HOME},
				{"9 Office Rd", "London", "EC1 1AA", StructuredPostal.TYPE_WORK}};
		start();
		click(R.id.business_prompt);
		// Called directly, with no picker, using the activity as context.
		app.getContactDetails(app, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
		assertEquals("07700 900456", text(R.id.number_edit));
		assertEquals("9 Office Rd London EC1 1AA", text(R.id.place_edit));
	}
}
