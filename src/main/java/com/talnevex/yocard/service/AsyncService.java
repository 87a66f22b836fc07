/*
 * Runs sync actions named in the start intent on background AsyncTasks, and stops itself once none
 * remain. onStart reads an action-name array or, if there is none, a single action name. It starts
 * one ServiceTask per action unless SyncHelper says syncing is not possible. Each task joins a
 * shared queue before it runs, dispatches through selectTaskToDo, and leaves the queue when it
 * finishes or is cancelled. The task that leaves the queue empty calls stopSelf.
 */
package com.talnevex.yocard.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.talnevex.yocard.entries.SyncEvent;

import java.util.LinkedList;
import java.util.Queue;

public class AsyncService extends Service {

	private static final String TAG = AsyncService.class.getSimpleName();

	/**
	 * AsyncTask runs onPreExecute, onPostExecute and onCancelled on the main thread, so these adds
	 * and removes never overlap.
	 */
	private Queue<AsyncTask> sOperationTasks = new LinkedList<AsyncTask>();

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		String[] actions = intent.getStringArrayExtra(SyncService.EXTRA_ACTIONS);
		// With no array extra, the single action is wrapped; if that extra is also absent the
		// element is null, and valueOf throws.
		if (actions == null) {
			actions = new String[]{intent.getStringExtra(SyncService.EXTRA_ACTION)};
		}

		if (!SyncHelper.isPossibilityToSync(this)) {
			stopSelf();
		} else {
			for (String action : actions) {
				new ServiceTask().execute(SyncEvent.Action.valueOf(action));
			}
		}

	}

	protected void selectTaskToDo(SyncEvent.Action action) {

		switch (action) {
			case SEND_STATISTICS:
				SyncHelper.sendStatistics(this);
				SyncHelper.sendCustomerActionStatistics(this);
				break;
			case SYNC_CLIENTS:
				SyncHelper.syncClients(this, null);
				break;
			case SYNC_SHOPS:
				SyncHelper.syncShops(this, null);
				break;
			case POST_UPDATE_USER_CARDS:
				SyncHelper.postUpdateUserCards(this);
				break;
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	class ServiceTask extends AsyncTask<SyncEvent.Action, Void, Void> {

		@Override
		protected void onPreExecute() {
			sOperationTasks.add(this);
		}

		@Override
		protected Void doInBackground(SyncEvent.Action... tasks) {
			for (SyncEvent.Action task : tasks) {
				selectTaskToDo(task);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			Log.d(TAG, "onPostExecute: - end");
			sOperationTasks.remove(this);
			// The service stops only after the last outstanding task, so all actions from one
			// start finish first.
			if (sOperationTasks.size() == 0) {
				stopSelf();
			}
		}

		@Override
		protected void onCancelled() {
			sOperationTasks.remove(this);
			if (sOperationTasks.size() == 0) {
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
