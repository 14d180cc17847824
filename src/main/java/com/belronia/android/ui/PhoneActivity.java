/*
 * Screen with a phone-number field that can be filled from the launching intent's "number" extra
 * or from a contact picked in another activity. onActivityResult reads the picked contact's number
 * from the returned URI. Request codes 1, 4 and 5 put the number in the field, and 4 and 5 also
 * call it. The screen registers itself as the current activity when created or resumed and clears
 * that registration when paused.
 */
package com.belronia.android.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belronia.android.R;
import com.belronia.android.common.picture.ImageUtil;
import com.belronia.android.ui.base.BaseActivity;
import com.belronia.android.utils.UI;
import com.belronia.android.utils.Utils;
import com.belronia.libs.recover.device.dialer.CallUseCase;

import timber.log.Timber;

public class PhoneActivity extends BaseActivity
{
	private EditText numberText;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (isFinishing())
		{
			return;
		}
		// Codes 2 and 3 pass this check but change nothing below, because only 1, 4 and 5 are
		// acted on.
		if ((resultCode==RESULT_OK)&&
				((requestCode==1)||
				(requestCode==4)||
				(requestCode==5)||
				(requestCode==2)||
				(requestCode==3))&&
				(data!=null))
		{
			Timber.d("requestCode, resultCode, data ok");

			Cursor cursor=null;
			final CallUseCase callUseCase=getBoundComponentRoot().getCallUseCase();
			try
			{
				final Uri uriContact=data.getData();

				final ContentResolver cr=getContentResolver();
				// Queries every column of the returned URI and reads the phone number only from
				// the first row.
				cursor=cr.query(uriContact, null, null, null, null);
				if (cursor==null)
				{
					return;
				}
				cursor.moveToFirst();

				Timber.d("Trying to retrieve the name and the number");

				final String number=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				if (requestCode==1)
				{
					this.numberText.setText(number);
					// Places the text cursor after the last digit.
					this.numberText.setSelection(number.length());
				}
				else if ((requestCode==4)
						||(requestCode==5))
				{
					this.numberText.setText(number);
					this.numberText.setSelection(number.length());
					callUseCase.callNumber(number);
				}
			}
			catch (Exception ex)
			{
				// Any failure while reading the contact or calling is logged, and the cursor is
				// still closed below.
				Timber.e(ex, "Contact error");
			}
			// Closing after the catch covers both success and a caught failure; the only early
			// return is when no cursor exists.
			if (cursor!=null&&!cursor.isClosed())
			{
				cursor.close();
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UI.setCurrentActivity(this);

		if (!Utils.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		final Window window=getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
					View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		}

		getEvents().logEvent("show_phone");
		setContentView(R.layout.phone_fragment);
		UI.configureTabletView(this, findViewById(R.id.phoneLayout), R.id.fragment);
		if (Utils.isTablet(this))
		{
		// larger top padding on tablets
			final View fragmentLayout=findViewById(R.id.phoneLayout);
			final View phoneLayout=findViewById(R.id.phoneLayout);
			// Sets the top padding to 100 dp and keeps the left, right and bottom padding.
			phoneLayout.setPadding(fragmentLayout.getPaddingLeft(), ImageUtil.convertDiptoPix(this, 100), fragmentLayout.getPaddingRight(), fragmentLayout.getPaddingBottom());
		}

		// The number field sits inside the fragment container, so it is looked up there.
		this.numberText=findViewById(R.id.fragment).findViewById(R.id.phoneText);

		final Toolbar toolbar=findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");

		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(final Intent intent)
	{
		super.onNewIntent(intent);

		final String intentNumber=intent.getStringExtra("number");
		// A missing or empty number leaves the field as it is.
		if (intentNumber!=null&&intentNumber.length()>0)
		{
			this.numberText.setText(intentNumber);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		final int itemId=menuItem.getItemId();
		if (itemId==R.id.action_close)
		{
			finish();
			return true;
		}
		if (itemId==android.R.id.home)
		{
			finish();
			return true;
		}

		return false;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// onResume sets the registration again.
		UI.setCurrentActivity(null);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		UI.setCurrentActivity(this);
	}
}
