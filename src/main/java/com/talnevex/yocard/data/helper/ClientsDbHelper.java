/*
 * Keeps the local clients table in step with the server and with user-created clients, all through
 * the content provider. Rows carry a local _id and, for server clients, a server_id; getServerId
 * and getClientIdByServerId translate between the two, giving -1 when unknown. Server inserts and
 * updates first call clientFromServerExist, so insertClientFromServer skips a server_id that
 * already has a row and updateClientFromServer never creates one. Subscription changes go through
 * an async handler and mark the row as updated.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.ClientsTable;
import com.talnevex.yocard.entries.BaseClient;
import com.talnevex.yocard.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;
import java.util.List;

public class ClientsDbHelper {

    private static final String TAG = "ClientsDbHelper";

    /**
     * Delegates to the id and name overload, so it also returns null when the client is already
     * stored.
     */
    public static Uri insertClientFromServer(ContentResolver resolver, BaseClient client) {
        return insertClientFromServer(resolver, client.getServerId(), client.getName());
    }

    /**
     * Inserts a SERVER-type row only when no row has this server_id. Returns the new row's uri, or
     * null when the insert was skipped.
     */
    public static Uri insertClientFromServer(ContentResolver resolver, int serverClientId, String clientName) {

        Uri uri = null;
        if (!clientFromServerExist(resolver, serverClientId)) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ClientsTable.server_id.name(), serverClientId);
            initialValues.put(ClientsTable.name.name(), clientName);
            initialValues.put(ClientsTable.type.name(), BaseClient.Type.SERVER.code());
            uri = resolver.insert(ProviderContract.Clients.CONTENT_URI, initialValues);
        }

        return uri;
    }

    /**
     * Rows with an empty or NULL name fail name<>'' and are left out. A non-empty filter adds a
     * case-insensitive substring match, for example "ab" becomes "%ab%" and matches "Cabin"; any %
     * or _ in the filter act as LIKE wildcards. Results are sorted by name, and a null cursor
     * gives an empty list.
     */
    public static List<BaseClient> getClientsList(ContentResolver resolver, String filter) {
        StringBuilder where = new StringBuilder();
        String[] whereArg = null;

        where.append(ClientsTable.name + "<>''");
        if (!TextUtils.isEmpty(filter)) {
            where.append(" AND lower(" + ClientsTable.name + ") LIKE lower(?) ");
            whereArg = new String[]{"%" + filter + "%"};
        }

        ArrayList<BaseClient> result = new ArrayList<>();
        Cursor cursor = resolver.query(ProviderContract.Clients.CONTENT_URI,
                BaseClient.Query.PROJECTION, where.toString(),
                whereArg, ClientsTable.name.name());
        if (null != cursor) {
            while (cursor.moveToNext()) {
                result.add(new BaseClient(cursor));
            }
            cursor.close();
        }
        return result;
    }

    public static List<BaseClient> getClientsListForServer(ContentResolver contentResolver) {
        ArrayList<BaseClient> result = new ArrayList<>();
        // Which clients count as for the server is decided by the provider behind this uri; here
        // each row becomes one BaseClient.
        Cursor cursor = contentResolver.query(ProviderContract.Clients.CLIENTS_FOR_SERVER_URI,
                BaseClient.Query.PROJECTION, null, null, null);
        if (null != cursor) {
            while (cursor.moveToNext()) {
                result.add(new BaseClient(cursor));
            }
            cursor.close();
        }

        return result;
    }


    /**
     * True when any row carries this server_id; a null cursor gives false.
     */
    public static boolean clientFromServerExist(ContentResolver contentResolver, int serverId) {
        boolean result = false;
        Cursor cur = contentResolver.query(ProviderContract.Clients.CONTENT_URI,
                new String[]{ClientsTable._id.name()},
                ClientsTable.server_id + "=?",
                new String[]{Integer.toString(serverId)},
                null);
        if (null != cur) {
            result = cur.moveToFirst();
            cur.close();
        }
        return result;
    }


    /**
     * A USER-type row gets only a name and no server_id; the provider's uri for the new row is
     * returned.
     */
    public static Uri insertUserClient(ContentResolver resolver, String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(ClientsTable.name.name(), name);
        initialValues.put(ClientsTable.type.name(), BaseClient.Type.USER.code());
        return resolver.insert(ProviderContract.Clients.CONTENT_URI, initialValues);
    }

    /**
     * Renames the row matched by server_id only when it already exists; nothing is inserted
     * otherwise.
     */
    public static void updateClientFromServer(ContentResolver resolver, BaseClient client) {
        if (clientFromServerExist(resolver, client.getServerId())) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(ClientsTable.server_id.name(), client.getServerId());
            initialValues.put(ClientsTable.name.name(), client.getName());
            resolver.update(ProviderContract.Clients.CONTENT_URI, initialValues,
                    ClientsTable.server_id + "=?",
                    new String[]{Integer.toString(client.getServerId())});
        }
    }


    public static int getServerId(ContentResolver resolver, int clientId) {
        int result = -1;
        // 0 and -1 both mean no client and return -1 without a query; an unmatched id also gives
        // -1.
        if (clientId == 0 || clientId == -1) {
            return -1;
        }

        Cursor cur = resolver.query(ProviderContract.Clients.CONTENT_URI,
                new String[]{ClientsTable.server_id.name()},
                ClientsTable._id + "=?", new String[]{Integer.toString(clientId)}, null);

        if (null != cur) {
            if (cur.moveToFirst()) {
                result = cur.getInt(0);
            }
            cur.close();
        }

        return result;
    }

    public static int getClientIdByServerId(ContentResolver resolver, int serverId) {
        int result = -1;
        // As in getServerId, 0 and -1 short-circuit to -1, and an unmatched server_id also gives
        // -1.
        if (serverId == 0 || serverId == -1) {
            return -1;
        }

        Cursor cur = resolver.query(ProviderContract.Clients.CONTENT_URI,
                new String[]{ClientsTable._id.name()},
                ClientsTable.server_id + "=?", new String[]{Integer.toString(serverId)}, null);

        if (null != cur) {
            if (cur.moveToFirst()) {
                result = cur.getInt(0);
            }
            cur.close();
        }

        return result;
    }

    /**
     * Returns null when no row has this local _id or the cursor is null.
     */
    public static BaseClient getClient(ContentResolver resolver, int clientId) {
        BaseClient result = null;

        Cursor cur = resolver.query(ProviderContract.Clients.CONTENT_URI,
                BaseClient.Query.PROJECTION,
                ClientsTable._id + "=?", new String[]{Integer.toString(clientId)},
                null);

        if (null != cur) {
            if (cur.moveToFirst()) {
                result = new BaseClient(cur);
            }
            cur.close();
        }

        return result;
    }

    public static BaseClient.SubscribeType getSubscription(ContentResolver resolver, int servarClientId) {
        // SUBSCRIBE is the default when no row matches. The full row is fetched, so the column is
        // found by name, and a missing subscribe_type column throws.
        BaseClient.SubscribeType result = BaseClient.SubscribeType.SUBSCRIBE;
        Cursor cur = resolver.query(ProviderContract.Clients.CONTENT_URI, null,
                ClientsTable.server_id + "=?",
                new String[]{Integer.toString(servarClientId)}, null);
        if (null != cur) {
            if (cur.moveToFirst()) {
                result = BaseClient.SubscribeType.byCode(cur.getInt(cur.getColumnIndexOrThrow(ClientsTable.subscribe_type.name())));
            }
            cur.close();
        }
        return result;
    }

    /**
     * Queues the write on the handler (token 0, no cookie) and returns before it completes.
     * updated is set to 1 along with the new subscription code.
     */
    public static void updateClientSubscription(NotifyingAsyncQueryHandler handler,
                                                int serverClientId, BaseClient.SubscribeType subscribe) {
        ContentValues values = new ContentValues();
        values.put(ClientsTable.subscribe_type.name(), subscribe.code());
        values.put(ClientsTable.updated.name(), 1);

        handler.startUpdate(0, null, ProviderContract.Clients.CONTENT_URI, values,
                ClientsTable.server_id + "=?", new String[]{Integer.toString(serverClientId)});

    }
}
