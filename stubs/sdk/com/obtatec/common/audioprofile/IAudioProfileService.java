// Stand-in for the maker's AIDL interface of the "audioprofile_service" system service. The phone
// that the start class and the tests set up registers stubs/host's AudioProfileService under that
// name; Stub.asInterface only hands back a local implementation, never a remote proxy.
package com.obtatec.common.audioprofile;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAudioProfileService extends IInterface {
    Uri getRingtoneUri(String profileKey, int type) throws RemoteException;

    boolean isRingtoneExist(Uri uri) throws RemoteException;

    Uri getDefaultRingtone(int type) throws RemoteException;

    void setRingtoneUri(String profileKey, int type, Uri uri) throws RemoteException;

    abstract class Stub extends Binder implements IAudioProfileService {
        private static final String DESCRIPTOR =
                "com.obtatec.common.audioprofile.IAudioProfileService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAudioProfileService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAudioProfileService) {
                return (IAudioProfileService) local;
            }
            // A binder with no local implementation, as from another process, gives null here;
            // AIDL-generated asInterface would wrap it in a proxy instead.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
