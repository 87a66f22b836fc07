/*
 * Writes notification rows through the provider's notifications URI, each holding an action name,
 * a message and a creation time from DateTools.toSQL at the moment of the call. addNotify always
 * inserts. updateNotify rewrites the rows with the same action name, or inserts when none is
 * found. removeNotify deletes by local id.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.NotificationTable;
import com.talnevex.yocard.util.DateTools;

import java.util.Date;

public class NotificationDbHelper {

	public static Uri addNotify(ContentResolver contentResolver, 
		NotifyAction action, 
		String message) {
		
		ContentValues initialValues = new ContentValues();		
        // The constant's name, not its ordinal, is stored, so renaming a NotifyAction constant
        // stops updateNotify from matching older rows.
        initialValues.put(NotificationTable.action.name(), action.name());
        initialValues.put(NotificationTable.message.name(), message);
        initialValues.put(NotificationTable.created.name(), DateTools.toSQL(new Date()));
		return contentResolver.insert(ProviderContract.Notifications.CONTENT_URI, initialValues);
	}
	
	/**
	 * Updates the notification with the same action, or inserts it when none exists.
	 */
	public static void updateNotify(ContentResolver contentResolver, 
			NotifyAction action, 
			String message) {
		
		ContentValues initialValues = new ContentValues();		
        initialValues.put(NotificationTable.action.name(), action.name());
        initialValues.put(NotificationTable.message.name(), message);
        initialValues.put(NotificationTable.created.name(), DateTools.toSQL(new Date()));
        
		// When a match exists, every row with this action name is overwritten, created included,
		// so its timestamp moves to now.
		if (ProviderHelper.hasData(contentResolver, ProviderContract.Notifications.CONTENT_URI, 
				NotificationTable.action+"=?", action.name())) {
			contentResolver.update(ProviderContract.Notifications.CONTENT_URI, initialValues, 
					NotificationTable.action+"=?", new String[]{action.name()});
		} else 
			contentResolver.insert(ProviderContract.Notifications.CONTENT_URI, initialValues);
	}
	
	public static int removeNotify(ContentResolver resolver, String notifyId) {
		// notifyId is passed as the _id selection argument; the result is the deleted row count, 0
		// when nothing matched.
		return resolver.delete(ProviderContract.Notifications.CONTENT_URI, NotificationTable._id+"=?", new String[]{notifyId});	
	}
	
	public static enum NotifyAction {
		None,
		UserStatusChanged,
		MessageExpired,
		ClientIsLocked
	}
}
