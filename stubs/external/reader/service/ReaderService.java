// Stand-in for the CipherLab reader service's interface (the service app can't be had here). A reader bound in the
// same process is a ReaderServiceStub; it keeps the output settings it is given and reports what is fed to it through
// the app's "sw.reader.barcodebaseapi.CALLBACK" broadcast.
package external.reader.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.cipherlab.barcode.decoder.ClResult;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

public interface ReaderService extends IInterface {
    boolean isReady() throws RemoteException;

    String getVersion() throws RemoteException;

    int setOutputConfiguration(ReaderOutputConfiguration config) throws RemoteException;

    int updateOutputConfiguration(ReaderOutputConfiguration config) throws RemoteException;

    void setCallbackEnabled(boolean enabled) throws RemoteException;

    class ReaderServiceStub extends Binder implements ReaderService {
        private static final String DESCRIPTOR = "external.reader.service.ReaderService";
        public final ReaderOutputConfiguration configuration = new ReaderOutputConfiguration();
        public boolean callbackEnabled;

        public ReaderServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ReaderService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ReaderService ? (ReaderService) local : null;
        }

        @Override public IBinder asBinder() { return this; }

        @Override public boolean isReady() { return true; }

        @Override public String getVersion() { return "1.2.86"; }

        /** Reads the current settings into the given configuration. */
        @Override public int setOutputConfiguration(ReaderOutputConfiguration config) {
            config.enableKeyboardEmulation = configuration.enableKeyboardEmulation;
            return ClResult.S_OK.ordinal();
        }

        @Override public int updateOutputConfiguration(ReaderOutputConfiguration config) {
            configuration.enableKeyboardEmulation = config.enableKeyboardEmulation;
            return ClResult.S_OK.ordinal();
        }

        @Override public void setCallbackEnabled(boolean enabled) { callbackEnabled = enabled; }
    }
}
