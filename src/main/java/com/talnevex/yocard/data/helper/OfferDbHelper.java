/*
 * Keeps the offers stored in the content provider in step with a list of offers, and resets their
 * detail and "new" flags. saveOffers hands the list to a background AsyncTask, whose updateOffers
 * call reads the stored server id and type pairs. It updates offers already stored, inserts the
 * rest marked as new, and deletes stored rows whose pair is missing from the list. The optional
 * listener then runs on the main thread. Rows are matched by server id plus type, or by local _id
 * when only a flag changes.
 */
package com.talnevex.yocard.data.helper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;

import com.talnevex.yocard.data.prov.ProviderContract;
import com.talnevex.yocard.data.table.OfferTable;
import com.talnevex.yocard.data.table.TableField;
import com.talnevex.yocard.entries.Offer;

import java.util.ArrayList;
import java.util.List;

public class OfferDbHelper {


	/**
	 * When offers is null nothing runs and the listener is never called; otherwise this returns at
	 * once and the sync runs on the AsyncTask background thread.
	 */
	public static void saveOffers(ContentResolver cr, ArrayList<Offer> offers, final OnSaveOffersListener l) throws SQLException {
		if (offers != null) {
			new UpdateOffersActionTask(cr, offers, l).execute();
		}
	}

	public static void updateOffer(ContentResolver cr, Offer offer) throws SQLException {
		if (offer != null) {
			// Server id and type together form the key, so the same server id with a different
			// type is a separate row; if no row matches, nothing is written and nothing is
			// inserted.
			cr.update(ProviderContract.Offer.CONTENT_URI, offer.getContentValues(), OfferTable.serverId + "=? AND " + OfferTable.type + "=?", new String[] {Integer.toString(offer.getServerId()),
					Integer.toString(offer.getType())});
		}
	}

	public static void setOffersStatusIsNotNew(ContentResolver cr) throws SQLException {
		// There is no callback, so callers cannot tell when the flags have been cleared.
		new OffersIsNotNewActionTask(cr).execute();
	}

	public static void clearOfferDetail(ContentResolver cr, long dbId) {
		try {
			ContentValues cv = new ContentValues();
			// Only the hasDetails flag is reset; no other column is touched here.
			cv.put(OfferTable.hasDetails.name(), false);
			// A failed update is printed and swallowed, so the loop in clearOffersDetail moves on
			// to the next row.
			cr.update(ProviderContract.Offer.CONTENT_URI, cv, OfferTable._id + "=?", new String[] {Long.toString(dbId)});
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void clearOffersDetail(ContentResolver cr, int loyaltyProgramId) throws SQLException {
		try {
			Cursor cur = ProviderHelper.getCursor(cr, ProviderContract.Offer.CONTENT_URI, new TableField[]{OfferTable._id}, OfferTable.loyaltyProgramId + "=?",
					Integer.toString(loyaltyProgramId));
			if (cur.moveToFirst()) {
				do {
					// The local row id is read as an int and widened to long for clearOfferDetail.
					int dbId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable._id.name()));
					clearOfferDetail(cr, dbId);
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: stored pairs are (5, type 1) and (7, type 1), and the incoming list holds (7, type
	 * 1) and (9, type 1); 7 is updated, 9 is inserted with isNew set, and 5 is deleted.
	 */
	private static void updateOffers(ContentResolver cr, ArrayList<Offer> offers) {
		List<Offer> offersFromDb = new ArrayList<>();
		List<Offer> offersNeedDelete = new ArrayList<>();
		Cursor cur;

		try {
			// If this query throws before any row is read, offersFromDb stays empty, so every
			// incoming offer is inserted as new and nothing is deleted.
			cur = ProviderHelper.getCursor(cr, ProviderContract.Offer.CONTENT_URI, new TableField[]{OfferTable.serverId, OfferTable.type}, null);

			if (cur.moveToFirst()) {
				do {
					int serverId = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.serverId.name()));
					int type = cur.getInt(cur.getColumnIndexOrThrow(OfferTable.type.name()));

					// Each placeholder carries only server id and type, and the loops below
					// compare it with full incoming offers through contains, which means
					// Offer.equals.
					Offer offerFromDb = new Offer();
					offerFromDb.setType(type);
					offerFromDb.setServerId(serverId);
					offersFromDb.add(offerFromDb);
				} while (cur.moveToNext());
			}
			cur.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		for (Offer offer : offers) {
			if (offersFromDb.contains(offer)) {
				updateOffer(cr, offer);
			} else {
				// Only offers not yet stored are flagged new; updated rows take whatever isNew
				// value getContentValues gives.
				offer.setNew(true);
				insertOffer(cr, offer);
			}
		}

		// Stale rows are collected in a separate list first and deleted after the update and
		// insert pass.
		for (Offer offerFromDb : offersFromDb) {
			if (!offers.contains(offerFromDb)) {
				offersNeedDelete.add(offerFromDb);
			}
		}

		for (Offer offerNeedDelete : offersNeedDelete) {
			cr.delete(ProviderContract.Offer.CONTENT_URI, OfferTable.serverId + "=? AND " + OfferTable.type + "=?",
					new String[]{Integer.toString(offerNeedDelete.getServerId()), Integer.toString(offerNeedDelete.getType())});

		}
	}

	private static Uri insertOffer(ContentResolver cr, Offer offer) throws SQLException {
		// A null offer gives a null Uri and never reaches the provider.
		return offer != null ? cr.insert(ProviderContract.Offer.CONTENT_URI, offer.getContentValues()) : null;
	}

	public interface OnSaveOffersListener {
		public void onSaveOffers();
	}

	private static class UpdateOffersActionTask extends AsyncTask<Void, Void, Void> {

		private ArrayList<Offer> mOffers;
		private ContentResolver mCr;
		private OnSaveOffersListener mListener;


		public UpdateOffersActionTask(ContentResolver resolver, ArrayList<Offer> offers, OnSaveOffersListener l) {
			mOffers = offers;
			mCr = resolver;
			mListener = l;
		}

		@Override
		protected final Void doInBackground(Void... args) {

			if (mOffers != null) {
				updateOffers(mCr, mOffers);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The listener may be null; onPostExecute runs on the main thread.
			if (mListener != null) {
				mListener.onSaveOffers();
			}
		}
	}

	private static class OffersIsNotNewActionTask extends AsyncTask<Void, Void, Void> {

		private ContentResolver mCr;

		public OffersIsNotNewActionTask(ContentResolver resolver) {
			mCr = resolver;
		}

		@Override
		protected final Void doInBackground(Void... args) {

			ContentValues cv = new ContentValues();
			cv.put(OfferTable.isNew.name(), false);

			// Only ids whose isNew equals "1" are fetched, and each is updated on its own, so a
			// failing row is printed and the rest still change.
			List<Integer> idsFromDb = ProviderHelper.getIntList(mCr, ProviderContract.Offer.CONTENT_URI, OfferTable._id, OfferTable.isNew + "=?", "1");
			for (Integer idFromDb : idsFromDb) {
				try {
					mCr.update(ProviderContract.Offer.CONTENT_URI, cv, OfferTable._id + " = ?", new String[]{Integer.toString(idFromDb)});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

}
