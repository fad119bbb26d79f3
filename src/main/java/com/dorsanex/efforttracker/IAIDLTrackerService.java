/*
 * Binder contract for the tracker service. The interface declares seven calls, and Stub maps each
 * incoming transaction code to one of them. For each code, onTransact checks the interface
 * descriptor, calls the matching method, and writes a no-exception header followed by any result
 * into the reply. A caller must use the same descriptor string and the same code-to-method
 * numbering. Otherwise its calls reach the wrong method or fail the descriptor check.
 */
package com.dorsanex.efforttracker;

import android.os.Binder;
import android.os.IBinder;

public interface IAIDLTrackerService extends android.os.IInterface {
    void sendLocation(java.lang.String location);

    void exit();

    int getUnsyncedCount();

    long getTracksLastSyncTime();

    void syncRecords();

    String getLastSyncTimeString();

    boolean canTrack();

    abstract class Stub extends Binder implements IAIDLTrackerService {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface hand this object directly to
            // callers in the same process.
            this.attachInterface(this, "com.dorsanex.efforttracker.IAIDLTrackerService");
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            // Codes do not follow declaration order: 1 exit, 2 canTrack, 3 sendLocation, 4
            // getUnsyncedCount, 5 syncRecords, 6 getLastSyncTimeString, 7 getTracksLastSyncTime.
            switch (code) {
                case 1: {
                    // enforceInterface throws SecurityException when the parcel's descriptor token
                    // differs, so a mismatched caller fails before exit runs.
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    this.exit();
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    boolean _result = this.canTrack();
                    reply.writeNoException();
                    // The boolean travels as an int, 1 for true and 0 for false, so the reader
                    // must compare the value against zero.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    java.lang.String serializedLocation;
                    // The string read here may be null, and it is passed to sendLocation
                    // unchanged.
                    serializedLocation = data.readString();
                    this.sendLocation(serializedLocation);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    int _result = this.getUnsyncedCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    this.syncRecords();
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    String _result = this.getLastSyncTimeString();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.dorsanex.efforttracker.IAIDLTrackerService");
                    long _result = this.getTracksLastSyncTime();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                // Replies with the descriptor string so a caller can learn which interface this
                // binder implements. This code makes no enforceInterface check.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.dorsanex.efforttracker.IAIDLTrackerService");
                    return true;
                }
            }
            // Any other code, such as 0 or 8, falls through to Binder.onTransact, which handles
            // framework codes and returns false for unknown ones.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the binder, so the service can return it directly from onBind.
            return this;
        }
    }
}
