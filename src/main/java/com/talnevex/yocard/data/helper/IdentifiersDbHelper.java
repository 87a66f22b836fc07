/*
 * Reads and writes the user's identifiers (emails or phone numbers) through the content provider,
 * with status, type, primary flag, date and an is_changed flag on each row. Existence checks,
 * updates and the revival of Deleted rows all match the identifier text case-insensitively with
 * lower(), so values that differ only in letter case count as the same identifier. Every write
 * path sets is_changed, either to 1 or to the caller's flag. getIdentifiersForServer selects the
 * rows with is_changed = 1, and updateIdentifierChange can later clear that flag per identifier.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.IdentifiersTable;
import com.talnevex.yocard.entries.Identifier;
import com.talnevex.yocard.entries.User;
import com.talnevex.yocard.ui.tools.Utils;

import java.util.ArrayList;
import java.util.List;

public class IdentifiersDbHelper {

    private static final String TAG = "IdentifiersDbHelper";

    /**
     * Returns every non-Deleted identifier, or an empty list if the query throws, because the
     * exception is only logged. Only the query sits inside the try, so a failure while reading the
     * cursor still propagates.
     */
    public static List<Identifier> getIdentifiersToShow(ContentResolver cr) {
        List<Identifier> identifiers = new ArrayList<Identifier>();

        Cursor c = null;
        try {
            // Rows are ordered primary first, then by ascending status ordinal, then newest date
            // first. For example, two non-primary rows with equal status are listed with the
            // later-dated one first.
            c = cr.query(ProviderContract.Identifiers.CONTENT_URI, null, IdentifiersTable.status.name() + " <> " + Identifier.Status.Deleted.ordinal(), null,
                    IdentifiersTable.is_primary.name() + " DESC, " + IdentifiersTable.status.name() + ", " + IdentifiersTable.date.name() + " DESC");
        } catch (Exception ex) {
            Utils.LogMessage(TAG, "getIdentifiers: " + ex.getMessage());
        }
        if (c != null) {
            while (c.moveToNext()) {
                identifiers.add(new Identifier(c));
            }
            c.close();
        }
        return identifiers;
    }

    /**
     * Selects rows whose is_changed is 1, with no status filter, so Deleted rows are returned as
     * well. No order is imposed and query exceptions are not caught.
     */
    public static List<Identifier> getIdentifiersForServer(ContentResolver cr) {
        List<Identifier> identifiers = new ArrayList<Identifier>();
        Cursor c = cr.query(ProviderContract.Identifiers.CONTENT_URI, null, IdentifiersTable.is_changed.name() + " = 1 ", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                identifiers.add(new Identifier(c));
            }
            c.close();
        }
        return identifiers;

    }

    public static Uri addUserIdentifier(ContentResolver cr, User user) {

        // The existence check ignores letter case, so an identifier that differs only in case also
        // counts as present, unless Deleted, and null is returned.
        if (identifierExistAndNotDeleted(cr, user.getIdentifier())) {
            Utils.logError(TAG, user.getIdentifier() + " exist!");
            return null;

        } else //Add

        {
            int status = Identifier.Status.Confirmed.ordinal();
            // Only a user status of exactly 1 gives Confirmed; any other value, such as 0 or 2,
            // stores Pending.
            if (user.getStatus() != 1) status = Identifier.Status.Pending.ordinal();

            int type = user.getIdentifier().contains("@") ? Identifier.Type.Email.code() : Identifier.Type.Phone.code();

            ContentValues initialValues = new ContentValues();
            // The text is stored as given, without the lower-casing that addIdentifier and the
            // update methods apply.
            initialValues.put(IdentifiersTable.identifier.name(), user.getIdentifier());
            initialValues.put(IdentifiersTable.status.name(), status);
            initialValues.put(IdentifiersTable.type.name(), type);
            initialValues.put(IdentifiersTable.is_primary.name(), 1);
            initialValues.put(IdentifiersTable.date.name(), System.currentTimeMillis());
            // The row is always written as primary and marked changed, so getIdentifiersForServer
            // returns it.
            initialValues.put(IdentifiersTable.is_changed.name(), 1);

            Uri uri = cr.insert(ProviderContract.Identifiers.CONTENT_URI, initialValues);

            return uri;
        }

    }

    /**
     * Returns an identifier from a primary, Confirmed row, or null when no row matches.
     */
    public static String getPrimaryUserIdentifier(ContentResolver cr) {
        String primary = null;
        Cursor c = cr.query(ProviderContract.Identifiers.CONTENT_URI, null,
                IdentifiersTable.is_primary.name() + " = 1 AND " + IdentifiersTable.status.name() + " = " + Identifier.Status.Confirmed.ordinal(), null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    primary = c.getString(c.getColumnIndexOrThrow(IdentifiersTable.identifier.name()));
                    //test for old user yocard.com type!
                    if (primary.length() != 43 || !primary.contains("@yocard.com")) break;
                } while (c.moveToNext());
            }
            c.close();
        }
        return primary;
    }

    /**
     * Checks whether the identifier exists, ignoring case.
     *
     * @param identifier email or cell
     */
    public static boolean identifierExistAndNotDeleted(ContentResolver cr, String identifier) {
        boolean result = false;
        // Any row that matches while ignoring letter case, and isn't Deleted, makes this true. Only
        // _id is fetched because only presence matters.
        Cursor c = cr.query(ProviderContract.Identifiers.CONTENT_URI, new String[]{"_id"},
                "lower(" + IdentifiersTable.identifier.name() + ")=lower(?) AND " + IdentifiersTable.status.name() + " <> " + Identifier.Status.Deleted.ordinal(), new String[]{identifier}, null);

        if (c != null) {
            if (c.moveToFirst()) {
                result = true;
            }

            c.close();
        }

        return result;
    }

    public static void addIdentifier(ContentResolver cr, Identifier identifier) {
        // A duplicate that isn't Deleted, compared without regard to case, is rejected with an
        // SQLException instead of being inserted a second time, so callers must handle it.
        if (identifierExistAndNotDeleted(cr, identifier.getIdentifier())) {
            throw new SQLException(identifier.getIdentifier() + " already exist!");
        }

        ContentValues initialValues = new ContentValues();
        // The identifier is stored lower-cased, while the duplicate check and the update selection
        // still compare with lower() on both sides.
        initialValues.put(IdentifiersTable.identifier.name(), identifier.getIdentifier().toLowerCase());
        initialValues.put(IdentifiersTable.status.name(), identifier.getStatus().ordinal());
        initialValues.put(IdentifiersTable.type.name(), identifier.getType());
        initialValues.put(IdentifiersTable.is_primary.name(), identifier.isPrimary() ? 1 : 0);
        // is_changed is set to 1 on both the revive path and the insert path.
        initialValues.put(IdentifiersTable.date.name(), System.currentTimeMillis());
        initialValues.put(IdentifiersTable.is_changed.name(), 1);

        // A Deleted row of the same identifier is taken back rather than doubled.
        if (cr.update(ProviderContract.Identifiers.CONTENT_URI, initialValues, "lower(" + IdentifiersTable.identifier.name() + ")=lower(?)", new String[]{identifier.getIdentifier()}) == 0)
            cr.insert(ProviderContract.Identifiers.CONTENT_URI, initialValues);
    }

    public static void updateIdentifier(ContentResolver cr, Identifier identifier) {

        // A missing identifier is only logged. The update below still runs, and it then matches
        // zero rows and changes nothing.
        if (!identifierExistAndNotDeleted(cr, identifier.getIdentifier()))
            Utils.logError(TAG, "User identifier: " + identifier.getIdentifier() + " does not exist!");


        ContentValues initialValues = new ContentValues();
        initialValues.put(IdentifiersTable.identifier.name(), identifier.getIdentifier().toLowerCase());
        initialValues.put(IdentifiersTable.status.name(), identifier.getStatus().ordinal());
        initialValues.put(IdentifiersTable.type.name(), identifier.getType());
        // The booleans are put through the Boolean overload rather than as 1/0. No date is
        // written, so the row keeps its old date.
        initialValues.put(IdentifiersTable.is_primary.name(), identifier.isPrimary());
        initialValues.put(IdentifiersTable.is_changed.name(), true);

        // The selection has no status filter, so a Deleted row with the same identifier is
        // overwritten too, and its status is replaced by the given one.
        cr.update(
                ProviderContract.Identifiers.CONTENT_URI,
                initialValues,
                "lower(" + IdentifiersTable.identifier.name() + ")=lower(?)",
                new String[]{identifier.getIdentifier()});

    }

    /**
     * Updates the identifier if it exists, otherwise inserts it.
     */
    public static void updateOrAddIdentifier(ContentResolver cr, Identifier identifier, boolean isChanged) {

        // No date column is set here, so a row created by the insert below has no date from this
        // method.
        ContentValues initialValues = new ContentValues();
        initialValues.put(IdentifiersTable.identifier.name(), identifier.getIdentifier().toLowerCase());
        initialValues.put(IdentifiersTable.status.name(), identifier.getStatus().ordinal());
        initialValues.put(IdentifiersTable.type.name(), identifier.getType());
        initialValues.put(IdentifiersTable.is_primary.name(), identifier.isPrimary() ? 1 : 0);
        // Passing false stores 0, so getIdentifiersForServer does not return the row.
        initialValues.put(IdentifiersTable.is_changed.name(), isChanged ? 1 : 0);

        // The choice between insert and update uses the case-insensitive existence check; a Deleted
        // row of the same identifier is updated too, not doubled.
        if (!identifierExistAndNotDeleted(cr, identifier.getIdentifier())) {
            if (cr.update(ProviderContract.Identifiers.CONTENT_URI, initialValues, "lower(" + IdentifiersTable.identifier.name() + ")=lower(?)", new String[]{identifier.getIdentifier()}) == 0)
                cr.insert(ProviderContract.Identifiers.CONTENT_URI, initialValues);

        } else {
            // At least one non-Deleted row matches here, and every case-insensitive match is
            // overwritten, including any Deleted duplicates.
            cr.update(ProviderContract.Identifiers.CONTENT_URI, initialValues, "lower(" + IdentifiersTable.identifier.name() + ")=lower(?)", new String[]{identifier.getIdentifier()});
        }
    }

    /**
     * Rewrites only is_changed on every row matching the identifier case-insensitively. Passing
     * false removes those rows from getIdentifiersForServer's result, and passing true adds them
     * back.
     */
    public static void updateIdentifierChange(ContentResolver cr, Identifier identifier, boolean isChanged) {

        if (!identifierExistAndNotDeleted(cr, identifier.getIdentifier()))
            Utils.logError(TAG, "User identifier: " + identifier.getIdentifier() + " does not exist!");

        ContentValues initialValues = new ContentValues();
        initialValues.put(IdentifiersTable.is_changed.name(), isChanged ? 1 : 0);
        cr.update(ProviderContract.Identifiers.CONTENT_URI, initialValues, "lower(" + IdentifiersTable.identifier.name() + ")=lower(?)", new String[]{identifier.getIdentifier()});
    }
}
