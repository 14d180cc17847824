/*
 * Full-screen activity shown after a call, over the lock screen, that types out a message, shows
 * the caller's name and picture, and offers reminder buttons for a later callback. The static
 * showActivity picks the text for a hangup mode and starts the screen through
 * showActivityWithText. onCreate wires in dependencies and passes the launching intent to
 * onNewIntent, which fills the screen and schedules an automatic close on a Timer. A reminder tap,
 * the back key or the timer ends in closeHangup. The closeTask field marks the only scheduled task
 * that is still allowed to close the screen.
 */
package com.belronia.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belronia.android.R;
import com.belronia.android.app.BelroNiaApplication;
import com.belronia.android.common.BoundScreenNavigator;
import com.belronia.android.common.CallNavigator;
import com.belronia.android.common.anim.AnimationUtils;
import com.belronia.android.common.contact.ContactAccess;
import com.belronia.android.common.picture.ImageUtil;
import com.belronia.android.common.picture.PictureRxUseCase;
import com.belronia.android.common.picture.PictureUseCase;
import com.belronia.android.common.rx.RxDisposables;
import com.belronia.android.data.ContactDetails;
import com.belronia.android.data.ReminderItem;
import com.belronia.android.di.BoundComponentRoot;
import com.belronia.android.server.endpoint.BelroNiaClient;
import com.belronia.android.storage.HangupTextUseCase;
import com.belronia.android.storage.db.sql.BelroNiaSQLLiteOpenHelper;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HangupActivity extends BaseActivity
{
	/**
	 * The single Timer is created in onCreate and cancelled in onDestroy, and every close task is
	 * scheduled on it.
	 */
	private Timer timer;

	/**
	 * contact and callSid are set from the latest full intent in onNewIntent and copied into any
	 * reminder that addReminder creates.
	 */
	private String contact;
	private String callSid;

	private ContactAccess contactAccess;

	private PictureUseCase pictureUseCase;

	private BoundScreenNavigator screenNavigator;

	private PictureRxUseCase pictureRxUseCase;

	/**
	 * Replacing or nulling this field makes an older scheduled task return without acting when it
	 * fires.
	 */
	private TimerTask closeTask;

	private RxDisposables disposables=new RxDisposables();

	private CallNavigator callNavigator;

	/**
	 * Tells the call navigator that the call ended and cancels and forgets any pending close task
	 * so it cannot fire again. It then lets the navigator show a rewards ad or finish, and
	 * finishes this activity itself.
	 */
	private void closeHangup()
	{
		this.callNavigator.disconnected();
		if (this.closeTask != null)
		{
			this.closeTask.cancel();
		}
		this.closeTask=null;
		screenNavigator.showRewardsAdOrFinish();
		finish();
	}

	/**
	 * Determine the text to show based on the {@link HangupTextUseCase.HangupMode}.
	 */
	public static void showActivity(final Context context, final HangupTextUseCase.HangupMode hangupMode, final String contact, final String callSid)
	{
		final BelroNiaApplication app=(BelroNiaApplication) context.getApplicationContext();

		final HangupTextUseCase hangupTextUseCase=app.getComponentRoot().getHangupTextUseCase();

		// Nothing is shown when the mode is null or the use case returns empty text.
		if (hangupMode!=null)
		{
			final String text=hangupTextUseCase.getHangupText(hangupMode);
			if (!Utils.isEmpty(text))
			{
				showActivityWithText(context, text, contact, callSid);
			}
		}
	}

	public static void showActivityWithText(final Context context, final String text, final String contact, final String callSid)
	{
		// The text, contact and call id travel as extras that onNewIntent reads back; the new-task
		// flag lets a context that is not an activity start the screen.
		final Intent showIntent=new Intent(context, HangupActivity.class);
		showIntent.putExtra(Intent.EXTRA_TEXT, text);
		showIntent.putExtra("contact", contact);
		showIntent.putExtra("call_id", callSid);
		showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(showIntent);
	}

	protected void addReminder(final Date date)
	{
		// Builds a reminder from the current contact, call id and the given time, and hands it to
		// the SQL helper to store and set up an alarm. It then closes the screen.
		final BelroNiaApplication app=BelroNiaApplication.getInstance(HangupActivity.this);
		final BelroNiaSQLLiteOpenHelper sqlHelper=app.getSqlLiteOpenHelper();
		final ReminderItem item=new ReminderItem();
		item.setCallId(callSid);
		item.setAddress(contact);
		item.setDate(date.getTime());
		sqlHelper.insertReminderToDatabaseAndSetupAlarm(item);
		closeHangup();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);

		// Phones are locked to portrait; tablets keep any orientation.
		if (!Utils.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Lets the window appear over the lock screen, dismiss the keyguard and draw past the
		// system bar limits.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
						WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
						WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Dark status-bar and navigation-bar icons are requested only on Android O and later.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
					View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		getEvents().logEvent("hangup_activity");
		final BoundComponentRoot boundComponentRoot=getBoundComponentRoot();
		screenNavigator=boundComponentRoot.getScreenNavigator();
		pictureRxUseCase=boundComponentRoot.getPictureRxUseCase();
		pictureUseCase=boundComponentRoot.getPictureUseCase();
		contactAccess=boundComponentRoot.getContactAccess();

		setContentView(R.layout.activity_hangup);
		this.callNavigator=((BelroNiaApplication) getApplicationContext()).getComponentRoot().getCallNavigator();
		// The timer must exist before onNewIntent runs, because that method schedules the close
		// task on it.
		timer=new Timer();
		// The launching intent goes through the same path as any later intent.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Disposes outstanding Rx work and cancels the timer, so no queued close task fires after
		// destruction.
		this.disposables.dispose();
		timer.cancel();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back closes the screen through closeHangup; returning true consumes every key, so other
		// keys have no effect here.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			closeHangup();
		}

		return true;
	}

	/** Called when a new intent with the text to show is received.*/
	@Override
	public void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		final View reminderButtonsWrapper=findViewById(R.id.reminderButtons);

		// Cancels the previous task before replacing it, so a new intent restarts the countdown
		// instead of closing early.
		if (closeTask!=null)
		{
			closeTask.cancel();
		}
		closeTask=new CloseActivityTimerTask(this);

// A waiting intent (not on an emulator) closes sooner and shows no reminder buttons.
		if (!Utils.isEmulator()&&intent.getBooleanExtra("waiting", false))
		{
			// A waiting intent closes after 10 seconds and returns here, so the text, contact
			// fields and name are not updated.
			timer.schedule(closeTask, 10*1000);
			reminderButtonsWrapper.setVisibility(View.INVISIBLE);
			return;
		}

		final View belroNiaSpeakingTo=findViewById(R.id.belroNiaSpeakingTo);
		belroNiaSpeakingTo.setVisibility(View.VISIBLE);

		// A regular intent closes after 15 seconds unless a reminder tap or back closes it sooner.
		timer.schedule(closeTask, 15*1000);

		reminderButtonsWrapper.setVisibility(View.VISIBLE);
		AnimationUtils.applyFadeInAnimation(reminderButtonsWrapper, 1000, true);

		String text=intent.getStringExtra(Intent.EXTRA_TEXT);
		contact=intent.getStringExtra("contact");
		callSid=intent.getStringExtra("call_id");

		TypeWriterTextView textAssistant=((TypeWriterTextView) findViewById(R.id.textAssistant));
		// Types the text at 50 ms per character.
		textAssistant.setCharacterDelay(50);
		textAssistant.animateText(text);

		ImageView imageContact=((ImageView) findViewById(R.id.imageContact));
		ImageView backgroundContact=((ImageView) findViewById(R.id.imageContactFull));

		TextView textName=((TextView) findViewById(R.id.textName));
		TextView textNumber=((TextView) findViewById(R.id.textNumber));

		// Picks the displayed name from the first available source. A device contact gives just
		// its name. Otherwise a cached web lookup name is shown with the formatted number below
		// it. With neither, the formatted number alone is shown as the name.
		final ContactDetails cachedContact=contactAccess.queryContactDetails(contact);
		if (cachedContact==null)
		{
			final BelroNiaClient client=BelroNiaClient.getInstance();
			final String webName=client.cachedLookupNumber(contact);
			if (!Utils.isEmpty(webName))
			{
				textNumber.setText(Utils.getPrettyNumber(this, contact));
				textName.setText(webName);
			}
			else
			{
				textNumber.setVisibility(View.GONE);
				textName.setText(Utils.getPrettyNumber(this, contact));
			}
		}
		else
		{
			textNumber.setVisibility(View.GONE);
			textName.setText(cachedContact.getName());
		}

		TextView textInitials=((TextView) findViewById(R.id.contactInitials));
		// The first picture lookup decides the branch. If a picture exists, a 150 dp version fills
		// the avatar and a blurred copy fills the background. Otherwise a coloured circle with the
		// contact's initials is shown.
		Bitmap bitmap=pictureUseCase.getContactBitmap(contact, false, false, 0);
		if (bitmap!=null)
		{
			imageContact.setImageBitmap(pictureUseCase.getContactBitmap(contact, true, false, ImageUtil.convertDiptoPix(this, 150.0f)));
			pictureRxUseCase.fastBlur(backgroundContact, bitmap, 10);
			backgroundContact.setVisibility(View.VISIBLE);
			AnimationUtils.applyFadeInAnimation(imageContact, 1000);
			textInitials.setVisibility(View.INVISIBLE);
		}
		else
		{
			final int width=getResources().getDimensionPixelSize(R.dimen.image_call_size);
			final int height=width;
			backgroundContact.setVisibility(View.VISIBLE);
			final Bitmap icon=pictureUseCase.getBitmapFromXmlResource(pictureUseCase.getContactColoredCircle(0), false, width, height, 0);
			imageContact.setImageBitmap(icon);
			textInitials.setText(UI.getInitials(this, contact));
			textInitials.setVisibility(View.VISIBLE);
		}

		// One Calendar, taken when the screen is filled, is shared and changed by all four
		// buttons. Reminder times are therefore relative to when the screen appeared, not to the
		// click, and each click also closes the screen.
		final Calendar calendar=Calendar.getInstance();

		final Button reminderCoupleOfHours=findViewById(R.id.reminderCoupleOfHours);
		final Button reminderAfternoon=findViewById(R.id.reminderAfternoon);
		final Button reminderEvening=findViewById(R.id.reminderTonight);
		final Button reminderTomorrow=findViewById(R.id.reminderTomorrow);

		reminderCoupleOfHours.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Two hours after the screen appeared, keeping the minutes.
				calendar.add(Calendar.HOUR_OF_DAY, 2);
				addReminder(calendar.getTime());
			}
		});
		reminderAfternoon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Only the hour is set, so the minutes are kept. For example, a screen shown at
				// 18:20 gives 13:20 the next day, and one shown at 09:05 gives 13:05 the same day.
				if (calendar.get(Calendar.HOUR_OF_DAY)>=17)
				{
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, 13);
				addReminder(calendar.getTime());
			}
		});
		reminderEvening.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Sets 20 o'clock on the same day with the minutes kept; from 21:00 on, this
				// button is hidden below.
				calendar.set(Calendar.HOUR_OF_DAY, 20);
				addReminder(calendar.getTime());
			}
		});
		reminderTomorrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// From 05:00 on, this gives the next day at 8; before that, it gives the same day.
				// For example, a screen shown at 03:10 gives 08:10 that day.
				if (calendar.get(Calendar.HOUR_OF_DAY)>=5)
				{
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY,8);
				addReminder(calendar.getTime());
			}
		});

		// Adjusts buttons by the hour shown, and the checks stack. From 11, afternoon hides and
		// the tomorrow button is labelled tomorrow morning. From 17, afternoon returns labelled
		// tomorrow afternoon, matching its click that moves to the next day. From 21, evening also
		// hides. Before 11, the layout defaults remain.
		if (calendar.get(Calendar.HOUR_OF_DAY)>=11)
		{
			reminderAfternoon.setVisibility(View.GONE);
			reminderTomorrow.setText(R.string.tomorrow_morning);
			reminderTomorrow.setVisibility(View.VISIBLE);
		}
		if (calendar.get(Calendar.HOUR_OF_DAY)>=17)
		{
			reminderAfternoon.setVisibility(View.VISIBLE);
			reminderAfternoon.setText(R.string.tomorrow_afternoon);
			reminderTomorrow.setText(R.string.tomorrow_morning);
			reminderTomorrow.setVisibility(View.VISIBLE);
		}
		if (calendar.get(Calendar.HOUR_OF_DAY)>=21)
		{
			reminderEvening.setVisibility(View.GONE);
			reminderTomorrow.setText(R.string.tomorrow_morning);
			reminderAfternoon.setText(R.string.tomorrow_afternoon);
			reminderAfternoon.setVisibility(View.VISIBLE);
			reminderTomorrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the activity on the UI thread when the timer fires; the weak reference does not keep
	 * a closed activity alive while the task waits.
	 */
	private static class CloseActivityTimerTask extends TimerTask
	{
		private final WeakReference<HangupActivity> activityWeakReference;

		@Override
		public void run()
		{
			final HangupActivity activity=this.activityWeakReference.get();
			// Does nothing if the activity is gone or already finishing.
			if (activity==null||activity.isFinishing())
			{
				return;
			}
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// This check runs on the UI thread, so it reads the same field that
					// onNewIntent and closeHangup change. A task that was replaced or cleared
					// returns without closing.
					final TimerTask closeTask=activity.closeTask;
					if (closeTask!=CloseActivityTimerTask.this)
					{
						return;
					}
					activity.closeTask=null;
					activity.closeHangup();
				}
			});
		}

		private CloseActivityTimerTask(final HangupActivity activity)
		{
			this.activityWeakReference=new WeakReference<>(activity);
		}
	}
}
