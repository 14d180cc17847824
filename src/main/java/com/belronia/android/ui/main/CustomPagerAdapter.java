/*
 * Supplies a fixed three-page pager of call log, contacts and voicemail fragments, all created
 * together on the first getItem call. Positions 0 to 2 map to the same order in getItem and
 * getPageTitle, and getCount fixes the total at three, so any other position gets null from both.
 */
package com.belronia.android.ui.main;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belronia.android.ui.main.calllog.CallLogFragment;
import com.belronia.android.ui.main.contacts.ContactsFragment;

public class CustomPagerAdapter extends FragmentPagerAdapter {
  /**
   * Null until the first getItem call; after that it holds the three page fragments in position
   * order, and later calls reuse them instead of creating new ones.
   */
  private Fragment[] mFragments;

  public CustomPagerAdapter(FragmentManager fm, int behavior) {
    super(fm, behavior);
  }

  private void initFragments() {
    CallLogFragment logFragment = new CallLogFragment();
    ContactsFragment contactsFragment = new ContactsFragment();
    VoicemailFragment voicemailFragment = new VoicemailFragment();
    mFragments = new Fragment[3];
    mFragments[0] = logFragment;
    mFragments[1] = contactsFragment;
    mFragments[2] = voicemailFragment;
  }

  @Override
  @Nullable
  public Fragment getItem(int position) {
    if (mFragments == null) {
      initFragments();
    }
    switch (position) {
      case 0:
        return mFragments[0];
      case 1:
        return mFragments[1];
      case 2:
        return mFragments[2];
    }
    return null;
  }

  @Override
  public int getCount() {
    return 3;
  }

  @Override
  @Nullable
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return "Recents";
      case 1:
        return "Contacts";
      case 2:
        return "Voicemails";
    }
    return null;
  }
}
