// Stand-in for the CipherLab reader service's callback interface (the service can't be had here).
package external.reader.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface ReaderCallback extends IInterface {
    void onDecodeComplete(String data) throws RemoteException;
}
