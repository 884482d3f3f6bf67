/*
 * Process-wide entry point for a barcode reader. The first getInstance call builds the single
 * ReaderManager, which gets the ReaderManagerAPI singleton and starts binding the external reader
 * service. Later calls forward configuration and callback requests to that API. Binding completes
 * asynchronously, so calls made before the service connects get S_ERR from the API. release()
 * unbinds, tears the API down and clears the singleton, so the next getInstance starts over.
 */
package reader.manager;

import android.content.Context;
import android.util.Log;

import com.cipherlab.barcode.decoder.ClResult;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

import external.reader.service.ReaderCallback;

import java.io.IOException;
import java.security.InvalidParameterException;

public class ReaderManager {
	private static ReaderManager instance = null;
	private static Context appContext = null;

	private static ReaderManagerAPI apiManager = null;
	Object lock = new Object();

	private boolean isServiceEnabled() {
		return true;
	}

	protected ReaderManager() {
		apiManager = ReaderManagerAPI.getInstance(appContext);

		if (isServiceEnabled() && apiManager != null) {
			Log.d("ReaderManager", "bindBReaderService....");
			apiManager.bindReaderService();
		}

	}

	public static ReaderManager getInstance(Context context) {
		// Stored before construction because the constructor passes appContext on to
		// ReaderManagerAPI.getInstance; every call replaces it.
		appContext = context;

		if (instance == null) {
			instance = new ReaderManager();
		} else {
			// When a repeat call finds the service already connected, waking the API's worker
			// thread makes it check readiness again and rebroadcast the connected intent.
			if (apiManager.connected) {
				apiManager.wakeWaiter();
				Log.i("ReaderManager", "[InitInstance] Broadcast Intent_READERSERVICE_CONNECTED");
			}
		}

		Log.i("ReaderManager", "_instance(ReaderManager) hashcode is " + instance.hashCode());
		Log.i("ReaderManager", "_instance(ReaderManager) is " + instance);

		return instance;
	}

	public ClResult setOutputConfiguration(ReaderOutputConfiguration config) {
		ClResult result = ClResult.S_ERR;
		result = apiManager.setOutputConfiguration(config);
		return result;
	}

	public void release() {

		if (isServiceEnabled()) {
			if (apiManager != null) {
				apiManager.unbindReaderService();

				try {
					apiManager.deinit();
				} catch (InvalidParameterException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(instance != null){
			try {
				instance.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Clearing the singleton makes the next getInstance build a new manager, which binds
			// again through a fresh API instance because deinit cleared that singleton too.
			instance = null;
		}
		
	}

	public void setReaderCallback(ReaderCallback readerCallback) {
		// Only this method synchronizes on lock. The API drops the callback and returns S_ERR if
		// the service isn't bound yet, and that result is not passed back here.
		synchronized (lock) {
			apiManager.setReaderCallback(readerCallback);
			Log.i("ReaderManager", "SetReaderCallback() readerCallback = " + readerCallback);
		}
	}

	public ClResult updateOutputConfiguration(ReaderOutputConfiguration config) {
		ClResult result = ClResult.S_ERR;
		result = apiManager.updateOutputConfiguration(config);
		return result;
	}

}
