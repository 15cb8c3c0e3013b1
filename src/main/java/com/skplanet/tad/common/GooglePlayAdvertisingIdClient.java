package com.skplanet.tad.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public class GooglePlayAdvertisingIdClient {

	/**
	 * Given a Context, this can be used to get AdvertisingIdInfo which includes
	 * the Google Play services advertising ID and a boolean representing
	 * whether the user has opted out of ad tracking. Requires a valid Context.
	 * This cannot be invoked on the main thread.
	 * 
	 * @param context
	 * @return AdvertisingIdInfo The info object containing the information
	 *         about Google Play services advertising ID and opt-out.
	 * @throws IOException
	 *             if binding to the Google Play services fails.
	 */
	public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
		Logger.logDebug("GooglePlayAdvertisingIdClient getAdvertisingIdInfo()");
		// Binding waits on a queue filled by a callback on the main thread, so a call from the
		// main thread would block forever; this check stops that.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"Cannot be called from the main thread");
		}

		BinderServiceConnection connection;
		try {
			PackageManager packageManager = context.getPackageManager();
			// Throws NameNotFoundException when the Play Store package is absent, so the method
			// fails before any bind is tried.
			packageManager.getPackageInfo("com.android.vending", 0);
			connection = new BinderServiceConnection();
			Intent intent = new Intent(
					"com.google.android.gms.ads.identifier.service.START");
			intent.setPackage("com.google.android.gms");
			// A false result means the service could not be bound; control then falls through to
			// the IOException below without unbinding.
			boolean bound = context.bindService(intent,
					connection, Context.BIND_AUTO_CREATE);
			if (bound) {
				try {
					// takeBinder blocks until onServiceConnected delivers the binder, so this is
					// where the calling thread waits.
					AdvertisingIdServiceProxy proxy = new AdvertisingIdServiceProxy(
							connection.takeBinder());
					return new AdvertisingIdInfo(
							proxy.getAdvertisingId(),
							proxy
									.getLimitAdTracking(true));
				} catch (Exception exception) {
					// Rethrown as is; the catch exists only so the finally block still unbinds
					// after a failed call.
					throw exception;
				} finally {
					// Runs on success and on failure, so the connection never outlives this call
					// once binding succeeded.
					context.unbindService(connection);
				}
			}
			throw new IOException("Google Play connection failed");
		} catch (Exception e) {
			// Checked exceptions such as IOException, RemoteException and NameNotFoundException
			// leave undeclared, so callers must catch Exception to see them.
			throw sneakyThrow(e);
		}
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original throwable is thrown unchanged; the return
		// type only lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}

	/**
	 * Hand-written binder proxy: each call writes the interface token first and reads the
	 * exception slot before any result, in that order.
	 */
	private final static class AdvertisingIdServiceProxy implements IInterface {

		private IBinder binder;

		public AdvertisingIdServiceProxy(IBinder binder) {
			this.binder = binder;
		}

		public IBinder asBinder() {
			return binder;
		}

		public String getAdvertisingId() throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data
						.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// The transaction code and the token together select the remote method; changing
				// either breaks the call.
				binder.transact(1, data, reply, 0);
				// Turns a remote exception written by the service into a local throw before the
				// reply is read.
				reply.readException();
				return reply.readString();
			} finally {
				// Both parcels go back to the pool even when the transaction throws.
				reply.recycle();
				data.recycle();
			}

		}

		public boolean getLimitAdTracking(boolean enabled) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data
						.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
				// Parcels carry booleans as ints: true is written as 1, false as 0.
				int i = enabled ? 1 : 0;
				data.writeInt(i);
				binder.transact(2, data, reply, 0);
				reply.readException();
				i = reply.readInt();
				// Any nonzero reply reads as true, e.g. 1 gives true and 0 gives false.
				return 0 != i;
			} finally {
				reply.recycle();
				data.recycle();
			}

		}
	}

	/**
	 * BinderServiceConnection is used to synchronously fetch the binder for the
	 * service connection. It cannot be used more than once.
	 */
	private final static class BinderServiceConnection implements
			ServiceConnection {

		/**
		 * Capacity 1: one binder is handed over, and a second put would block the callback thread.
		 */
		private final LinkedBlockingQueue<IBinder> binderQueue;
		boolean connectionUsed = false;

		private BinderServiceConnection() {
			binderQueue = new LinkedBlockingQueue<IBinder>(1);
		}

		public void onServiceConnected(ComponentName name,
				IBinder binder) {
			try {
				// If the callback is interrupted, the binder is dropped and takeBinder keeps
				// waiting.
				binderQueue.put(binder);
				return;
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Left empty; a binder already taken keeps being used until unbind.
		 */
		public void onServiceDisconnected(ComponentName name) {

		}

		public IBinder takeBinder() {
			// A second take would wait forever on the emptied queue, so reuse is refused outright.
			if (connectionUsed)
				throw new IllegalStateException();
			this.connectionUsed = true;
			try {
				// Blocks with no timeout until a binder arrives; an interrupt is rethrown
				// undeclared.
				return this.binderQueue.take();
			} catch (InterruptedException e) {
				throw sneakyThrow(e);
			}
		}
	}

	/**
	 * AdvertisingIdInfo is a object for retrieving a Google Play services
	 * advertising ID and a boolean representing whether the user has opted out
	 * of ad tracking.
	 */
	public static final class AdvertisingIdInfo {
		private final String advertisingId;
		private final boolean limitAdTracking;

		AdvertisingIdInfo(String advertisingId, boolean limitAdTracking) {
			this.advertisingId = advertisingId;
			this.limitAdTracking = limitAdTracking;
		}

		/**
		 * @return the Advertising ID.
		 */
		public String getAdvertisingId() {
			// May be null if the service reply holds a null string.
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}
}
