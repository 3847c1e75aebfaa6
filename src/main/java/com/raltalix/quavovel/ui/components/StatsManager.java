/*
 * Holds one process-wide queue of usage statistics and one of ratings, which callers fill through
 * the add methods and send(Context) flushes to the remote service through Retrofit. The flush
 * copies and clears both queues under a shared lock, then posts each non-empty batch
 * asynchronously. A reply without "status=ok", a network failure or an exception while posting
 * puts the batch back in its queue, so the next flush retries it.
 */
package com.raltalix.quavovel.ui.components;

import android.content.Context;

import com.raltalix.quavovel.Quavovel;
import com.raltalix.quavovel.Utility;
import com.raltalix.quavovel.application.services.ServiceFactory;
import com.raltalix.quavovel.domain.models.Statistica;
import com.raltalix.quavovel.domain.models.Valutazione;
import com.raltalix.quavovel.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatsManager {

	public enum StatsType {
		UNKNOWN, LIST, HOME, AGENDA, REPOSITORY, FUNZIONE, MODULO, USERLOGIN, APPOPENING
	}

	private static StatsManager me;
	private List<Statistica> mList;
	private List<Valutazione> mRate;
	private static Object lock;

	/**
	 * The instance is created lazily together with the lock; since the constructor is private, the
	 * lock exists before any add or send can use it.
	 */
	public static StatsManager getInstance() {

		if (me == null) {
			me = new StatsManager();
			lock = new Object();
		}
		return me;
	}

	private StatsManager() {
		mList = new ArrayList<Statistica>();
		mRate = new ArrayList<Valutazione>();
	}

	public void addStats(Statistica stat) {
		synchronized (lock) {
			mList.add(stat);
		}
	}

	public void addRate(Valutazione val) {
		synchronized (lock) {
			mRate.add(val);
		}
	}

	private void send(final Context context, final List<Statistica> stats) {

		// With statistics off for the event, the batch that send(Context) already took out of the
		// queue is not put back.
		if(!((Quavovel) context.getApplicationContext()).getApplicationData().evento().isAbilitaStatistiche())
			return;
		
		try {

			String cookie = Utility.loadUserPreference(context, "AUTH_COOKIE");
			Call<Object> call = ServiceFactory.getService().sendStats(cookie, stats);

			call.enqueue(new Callback<Object>() {

				@Override
				public void onResponse(Call<Object> call, Response<Object> response) {
					String resp = "" + response.body();
					// Success means the lowercased text of the body contains "status=ok"; a null
					// body becomes "null" and the batch goes back into the queue.
					if (resp.toLowerCase().contains("status=ok")) {

					} else
						resend(stats);

				}

				@Override
				public void onFailure(Call<Object> call, Throwable t) {
					t.printStackTrace();
					resend(stats);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			resend(stats);
		}

	}

	private void sendRates(final Context context, final List<Valutazione> stats) {

		try {

			String cookie = Utility.loadUserPreference(context,
					"AUTH_COOKIE");

			Call<Object> call = ServiceFactory.getService().sendRates(cookie,
					stats);

			call.enqueue(new Callback<Object>() {

				@Override
				public void onResponse(Call<Object> call, Response<Object> response) {
					String resp = "" + response.body();
					if (resp.toLowerCase().contains("status=ok")) {

					} else
						resendRates(stats);

				}

				@Override
				public void onFailure(Call<Object> call, Throwable t) {
					t.printStackTrace();
					resendRates(stats);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			resendRates(stats);
		}

	}

	private void resend(List<Statistica> stats) {
		synchronized (lock) {
			mList.addAll(stats);
		}
	}

	private void resendRates(List<Valutazione> stats) {
		synchronized (lock) {
			mRate.addAll(stats);
		}
	}

	/**
	 * Does nothing while offline or when both queues are empty, leaving queued items for a later
	 * call.
	 */
	public void send(Context context) {
		if (!IoUtils.isNetworkConnected(context))
			return;

		if (mList.size() <= 0 && mRate.size() <= 0)
			return;

		ArrayList<Statistica> tmpList = new ArrayList<Statistica>();
		ArrayList<Valutazione> tmpRate = new ArrayList<Valutazione>();


		// Copying and clearing in one locked step means items added during the network calls go
		// into the emptied lists and are not sent twice.
		synchronized (lock) {
			tmpList.addAll(mList);
			mList.clear();

			tmpRate.addAll(mRate);
			mRate.clear();
		}

		if (tmpList.size() > 0)
			send(context,tmpList);
		
		if (tmpRate.size() > 0)
			sendRates(context,tmpRate);
	}

}
