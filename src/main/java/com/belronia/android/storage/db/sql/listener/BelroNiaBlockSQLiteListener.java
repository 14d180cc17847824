/*
 * Declares two callbacks that each receive a BlockedNumberItem: one for an addition and one for a
 * deletion.
 */
package com.belronia.android.storage.db.sql.listener;

import com.belronia.android.data.BlockedNumberItem;

public interface BelroNiaBlockSQLiteListener
{
	public void numberAdded(final BlockedNumberItem item);
	public void numberDeleted(final BlockedNumberItem item);
}
