/*
 * Binds to the external reader service, forwards output-configuration and callback requests to it,
 * and relays decoded barcode broadcasts to the registered ReaderCallback. getInstance must run
 * first, since it sets the static context and registers the broadcast receiver on its own handler
 * thread. A worker thread sleeps on lock and is woken by onServiceConnected or by
 * ReaderManager.getInstance through wakeWaiter. On each wake it waits until the service reports
 * ready, then broadcasts SERVICE_CONNECTED with the caller's package name. deinit unregisters the
 * receiver, stops both threads and clears the singleton.
 */
package reader.manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.cipherlab.barcode.decoder.ClResult;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;

import external.reader.service.ReaderCallback;
import external.reader.service.ReaderService;

import java.io.IOException;
import java.io.Serializable;

public class ReaderManagerAPI extends Application implements Serializable
{

	private static ReaderManagerAPI instance = null;
	private static Context appContext = null;
	static ReaderCallback readerCallback = null;
	private static Handler handler = null;
	private static HandlerThread handlerThread = null;
	private static Looper looper = null;


	/**
	 * One static receiver is shared by every instance. It is registered with a handler, so
	 * onReceive runs on the handler thread, and it passes the Decoder_Data extra on only when a
	 * callback is set and the action matches.
	 */
	private static final BroadcastReceiver callbackReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ((readerCallback != null) && (intent.getAction().equals("sw.reader.barcodebaseapi.CALLBACK")))
			{
				String barcodeData = intent.getStringExtra("Decoder_Data");
				try
				{
					readerCallback.onDecodeComplete(barcodeData);
				}catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	public boolean connected = false;
	ReaderService service = null;

	private ReaderReadyRunnable readyRunnable = null;
	private class ReaderReadyRunnable implements Runnable
	{

		private boolean running = true;

		public void stop()
		{
			Log.d("ReaderManager", "[ReaderReadyRunnable] Somebody stop Continuous thread!!");
			running = false;
		}

		@Override
		public void run()
		{
			String sServiceVer;
			while (running)
			{
				boolean bIsReady = false;

				synchronized (lock)
				{

					try
					{
						// Blocks until wakeWaiter notifies; an interrupt from deinit ends the
						// thread here.
						lock.wait();
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
						return;
					}
				}

					// A wake that comes before the service is bound goes back to waiting.
					if (service == null)
						continue;

					sServiceVer = getServiceVersion();


					while (!bIsReady)
					{
						Log.i("ReaderManager", "[ReaderReadyRunnable] sServiceVer.compareTo = " + compareVersion(sServiceVer, "1.2.86"));
						// Services older than 1.2.86 count as ready at once. A failed version read
						// gives "", which compares 0 against 1 and so counts as older. Newer
						// services are polled with isReady every 500 ms, and a RemoteException
						// counts as not ready.
						if (compareVersion(sServiceVer, "1.2.86") < 0)
						{
							bIsReady = true;
						} else
						{
							try
							{
								bIsReady = service.isReady();
							} catch (RemoteException e)
							{
								e.printStackTrace();
							}
						}

						if (bIsReady)
						{
							Log.i("ReaderManager", "[ReaderReadyRunnable] Broadcast Intent_READERSERVICE_CONNECTED");
							Log.i("ReaderManager", "[ReaderReadyRunnable] Package Name = " + appContext.getPackageName());

							Intent intent = new Intent("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
							intent.setFlags(Intent.FLAG_FROM_BACKGROUND);
							intent.putExtra("PackageName", appContext.getPackageName());
							appContext.sendBroadcast(intent);
						} else
						{
							try
							{
								Thread.sleep(500);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
								return;
							}
						}
					}

            }
        }

    }

	private Thread workerThread = null;
	Object lock = new Object();

	// Constructor
	public ReaderManagerAPI()
	{
		// readyRunnable is an instance field, so every new instance starts its own worker thread,
		// including the one built after deinit clears the singleton. lock is already set here
		// because field initializers run before the constructor body.
		if (readyRunnable == null)
		{
			Log.i("ReaderManager", "Start ReaderReadyRunnable");
			readyRunnable = new ReaderReadyRunnable();
			workerThread = new Thread(readyRunnable);
			workerThread.start();
		}
	}

	public static ReaderManagerAPI getInstance(Context context)
	{
		appContext = context;

		if (instance == null)
		{
			instance = new ReaderManagerAPI();
		}

		Log.i("ReaderManager", "Version 1.1.22");
		Log.i("ReaderManager", "_instance(ReaderManagerAPI) hashcode is " + instance.hashCode()
				+ " handler is "
				+ handler);

		// handler doubles as the flag that the receiver is registered, so registration happens
		// only once until deinit clears it.
		if(handler == null){
            Log.i("ReaderManager", "_instance(ReaderManagerAPI) create handler");
            handlerThread = new HandlerThread("MyNewThread");
			handlerThread.start();
			looper = handlerThread.getLooper();
			handler = new Handler(looper);

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("sw.reader.barcodebaseapi.CALLBACK");
            context.registerReceiver(callbackReceiver, intentFilter, null, handler);

        }

		return instance;
	}

	private static int compareVersion(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			// Missing parts count as 0, and each part keeps only its leading digits. So "1.2.86b"
			// against "1.2.86" compares 86 with 86, and "1.3" against "1.2.86" returns 1 at the
			// second part.
			int diff = versionPart(pa, i) - versionPart(pb, i);
			if (diff != 0)
				return diff < 0 ? -1 : 1;
		}
		return 0;
	}

	private static int versionPart(String[] parts, int i)
	{
		if (i >= parts.length)
			return 0;
		String digits = parts[i].replaceAll("\\D.*", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public String getServiceVersion()
	{
		String sServiceVer = "";
		try
		{
			// Needs a bound service, since service is dereferenced directly; the worker calls this
			// only after its null check.
			sServiceVer = service.getVersion();
		} catch (RemoteException e)
		{
			e.printStackTrace();
			sServiceVer = "";
		}
		return sServiceVer;
	}

	public ClResult setOutputConfiguration(ReaderOutputConfiguration config)
	{
		int iResultCode = -1;
		ClResult result = ClResult.S_ERR;
		try
		{
			if (service == null)
				return ClResult.S_ERR;
			iResultCode = service.setOutputConfiguration(config);
			// The service's integer result is used as an index into ClResult.values(), so it must
			// be a valid ordinal; for example, 0 gives the first constant.
			result = ClResult.values()[iResultCode];
		} catch (RemoteException e)
		{
			e.printStackTrace();
			result = ClResult.S_ERR;
		}
		return result;
	}

	public void wakeWaiter()
	{
		synchronized (lock)
		{
			// notify wakes at most one waiter, and each instance's lock has only its own worker
			// thread waiting on it.
			lock.notify();
		}
	}

	public ClResult updateOutputConfiguration(ReaderOutputConfiguration config)
	{
		int iResultCode = -1;
		ClResult result = ClResult.S_ERR;
		try
		{
			if (service == null)
				return ClResult.S_ERR;
			iResultCode = service.updateOutputConfiguration(config);
			result = ClResult.values()[iResultCode];
		} catch (RemoteException e)
		{
			e.printStackTrace();
			result = ClResult.S_ERR;
		}
		return result;
	}

	public ClResult setReaderCallback(ReaderCallback callbackHandler)
	{
		ClResult result = ClResult.S_ERR;

		try
		{
			if (service == null)
				return ClResult.S_ERR;
			// A null handler clears the stored callback and disables callbacks on the service.
			// Both branches report S_OK once the remote call succeeds, and nothing is stored while
			// the service is unbound.
			if (callbackHandler != null)
			{
				readerCallback = callbackHandler;
				service.setCallbackEnabled(true);
				result = ClResult.S_OK;
			} else
			{
				readerCallback = null;
				service.setCallbackEnabled(false);
				result = ClResult.S_OK;
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
			result = ClResult.S_ERR;
		}

		return result;
	}

	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{

			// connected is set before the worker wakes, so a later ReaderManager.getInstance sees
			// the connection and can wake the worker again.
			service = ReaderService.ReaderServiceStub.asInterface(binder);
			connected = true;

			wakeWaiter();

			Log.i("ReaderManager", "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{

		}
	};


	public void bindReaderService()
	{
		// connected is set only in onServiceConnected, so this guards against binding again once
		// connected. The intent names the service component explicitly, and BIND_AUTO_CREATE
		// starts the service if needed.
		if (!connected)
		{
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.cipherlab.clbarcodeservice", "com.cipherlab.clbarcodeservice.MainService"));
			appContext.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
	}

	public void unbindReaderService()
	{
		if (connected)
		{
			appContext.unbindService(serviceConnection);
			connected = false;
			Log.i("ReaderManager", "unbindBReaderService()");
		}
	}

	public void deinit() throws IOException
	{
		Log.i("ReaderManager", "deinit()");

		// A non-null handler means getInstance registered the receiver and started the handler
		// thread, so teardown runs only then; instance is cleared either way.
		if (callbackReceiver != null && appContext != null && handler != null) {
			Log.i("ReaderManager", "unregisterReceiver()");
			appContext.unregisterReceiver(callbackReceiver);

			looper.quitSafely();
			handlerThread.quitSafely();
			looper = null;
			handlerThread = null;
			handler = null;

			// stop alone cannot end a worker blocked in wait, so the interrupt below makes wait
			// throw and run return.
			if(readyRunnable != null)
				readyRunnable.stop();

			if (workerThread != null)
			{
				workerThread.interrupt();
				workerThread = null;
			}
		}
		instance = null;
	}

}
