/*
 * Declares two callbacks that each receive a ReminderItem: one for an addition and one for a
 * deletion.
 */
package com.belronia.android.storage.db.sql.listener;

import com.belronia.android.data.ReminderItem;

public interface BelroNiaReminderSQLiteListener
{
	public void reminderAdded(final ReminderItem item);
	public void reminderDeleted(final ReminderItem item);
}
