/*
 * Tracks two first-use milestones through flags in the ENGLISH_DOST_SHARED_PERF preferences file.
 * The first checkDayOneActivation call stores tomorrow's date and arms the D1_ACTIVE,
 * L1_ACTIVATION and L2_ACTIVATION flags; later calls show a toast and record a D1_ACTIVE event if
 * the app is opened on exactly that date. reportL1Activation and reportL2Activation each send
 * their event once to EventLogger and the Facebook AppEventsLogger, then clear their flag.
 */
package com.torrenia.englishdost2.media;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RetentionTracker {

	/**
	 * Static, so every instance uses the context passed most recently to forContext or the
	 * constructor.
	 */
	static Context context;
	
	RetentionTracker(Context context){
		this.context = context;
	}
	
	public static RetentionTracker forContext(Context activity) {
		context = activity;
		return new RetentionTracker(context);
	}

	/**
	 * Day-month-year text with no time part, so two dates match only when they fall on the same
	 * calendar day in the default time zone.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

	//check for installation and schedule the day_one retention check
	public void checkDayOneActivation(){
		//Check if day is marked
		if(!context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).contains("D1_ACTIVE")){
			// First run, detected by the absent D1_ACTIVE key: schedule the check and arm both
			// activation reports. Once the key exists, even as false, later calls go to
			// checkDayOneRetention instead.
			scheduleDayOne();

			//Flags for L1 and L2 activation reporting
			context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
					.edit().putBoolean("L1_ACTIVATION", true).commit();
			context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
					.edit().putBoolean("L2_ACTIVATION", true).commit();
		}else{
			checkDayOneRetention();
		}
	}

	private void scheduleDayOne(){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Adding one day of year rolls over month and year ends, so the stored date is the next
		// calendar day.
		cal.add(Calendar.DAY_OF_YEAR, 1);

		String date = dateFormat.format(cal.getTime());

		context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",	Context.MODE_PRIVATE)
				.edit().putString("DAY1_DATE", date).commit();

		// D1_ACTIVE is written after DAY1_DATE, in a separate commit.
		context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",	Context.MODE_PRIVATE)
				.edit().putBoolean("D1_ACTIVE", true).commit();
	}

	private void checkDayOneRetention(){
		// Only reached once the key exists; false means the day-one event was already recorded, so
		// nothing happens.
		if(context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("D1_ACTIVE", true)) {
			//Compare the day with the scheduled date
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			String today = dateFormat.format(cal.getTime());
			String day1Date = context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
					Context.MODE_PRIVATE).getString("DAY1_DATE", "");

			// Matches only on exactly the scheduled day: opening the app on day N+1 after a first
			// run on day N records the event, while skipping that day leaves D1_ACTIVE true and
			// the dates never match again.
			if(today.equals(day1Date)){
				Toast.makeText(context, today+":"+day1Date, Toast.LENGTH_SHORT).show();
				EventLogger.getInstance(context).recordEvent("D1_ACTIVE", today);

				// Clearing the flag makes the day-one event fire at most once.
				context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF",
						Context.MODE_PRIVATE).edit().putBoolean("D1_ACTIVE", false).commit();
			}
		}
	}

	public void reportL1Activation(){
		// Fires only while the flag armed on first run is true; a missing key defaults to false,
		// so nothing is reported until checkDayOneActivation has armed it.
		if(context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("L1_ACTIVATION", false)) {
			EventLogger.getInstance(context).trackEvent("L1_ACTIVATION", "Completed", "First Time");
			EventLogger.getInstance(context).recordEvent("L1_ACTIVATION", ""+System.currentTimeMillis());

			// The Facebook event carries the current script and on/off values from AppSettings and
			// is logged under the name DAY_ONE_RETENTION.
			Bundle params = new Bundle();
			params.putInt("SCRIPT", AppSettings.getInstance(context).getScript());
			params.putInt("ONOFF", AppSettings.getInstance(context).getOnOff());
			AppEventsLogger logger = AppEventsLogger.newLogger(context.getApplicationContext(), "L1_ACTIVATION");
			logger.logEvent("DAY_ONE_RETENTION", params);

			// Cleared only after every call above returns; if one throws, the flag stays true and
			// the report is tried again on the next call.
			context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
					.edit().putBoolean("L1_ACTIVATION", false).commit();
		}
	}

	public void reportL2Activation(){
		// Same one-shot pattern as reportL1Activation with its own flag, so the two milestones are
		// reported independently.
		if(context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE).getBoolean("L2_ACTIVATION", false)) {
			EventLogger.getInstance(context).trackEvent("L2_ACTIVATION", "Completed", "First Time");
			EventLogger.getInstance(context).recordEvent("L2_ACTIVATION", ""+System.currentTimeMillis());

			Bundle params = new Bundle();
			params.putInt("SCRIPT", AppSettings.getInstance(context).getScript());
			params.putInt("ONOFF", AppSettings.getInstance(context).getOnOff());
			AppEventsLogger logger = AppEventsLogger.newLogger(context.getApplicationContext(), "L2_ACTIVATION");
			logger.logEvent("DAY_ONE_RETENTION", params);

			context.getSharedPreferences("ENGLISH_DOST_SHARED_PERF", Context.MODE_PRIVATE)
					.edit().putBoolean("L2_ACTIVATION", false).commit();
		}
	}
}
