package ccc71.at.receivers;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of at_service (onBind hands out a TunerServiceClient): the phone and recorder
 * figures it holds. Clients are in the app's own process, so asInterface gives the local object.
 */
public interface TunerInterface extends IInterface {

	long getRecordTime() throws RemoteException;
	int getBatteryLevel() throws RemoteException;
	int getBatteryScale() throws RemoteException;
	float getBatteryTemp() throws RemoteException;
	int getTimeout() throws RemoteException;
	boolean isLocked() throws RemoteException;
	boolean isBusy() throws RemoteException;
	int getBatteryRate() throws RemoteException;
	int getPendingId() throws RemoteException;
	int getStatus() throws RemoteException;
	String getLabel() throws RemoteException;
	int getFlags() throws RemoteException;
	int getAttempts() throws RemoteException;
	int getLastState() throws RemoteException;
	int getDelay() throws RemoteException;
	int getTimeoutMs() throws RemoteException;
	boolean isEnabled() throws RemoteException;
	boolean isRunning() throws RemoteException;
	boolean isActive() throws RemoteException;
	int getIndex() throws RemoteException;
	int getRetryCount() throws RemoteException;
	int getRetryRate() throws RemoteException;
	int getRefreshInterval() throws RemoteException;
	String getProfileType() throws RemoteException;
	String getProfileName() throws RemoteException;
	boolean isReady() throws RemoteException;
	int getCurrentLevel() throws RemoteException;

	abstract class TunerStub extends Binder implements TunerInterface {
		private static final String DESCRIPTOR = "ccc71.at.receivers.TunerInterface";

		public TunerStub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The local object behind the binder, or null for a binder of another process. */
		public static TunerInterface asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			if (local instanceof TunerInterface)
				return (TunerInterface) local;
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
