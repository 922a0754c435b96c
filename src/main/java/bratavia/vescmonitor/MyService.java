package bratavia.vescmonitor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class MyService extends Service
{
	private final IBinder binder = new LocalBinder();
	boolean running = false;
	VescConnection connection;
	/**
	 * A Thread can be started only once, so this one worker serves a single polling run for each
	 * service instance.
	 */
	Thread worker = new PollingThread(this);
	
	public void attach(VescConnection connection) {
		running = true;
		this.connection = connection;
		
		// The worker starts only when a connection is given, although running is set true even for
		// null.
		if (this.connection != null) {
			worker.start();
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		return binder;
	}
	
	public class LocalBinder extends Binder
	{
		MyService getService()
		{
			return MyService.this;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Let it continue running until it is stopped.
		worker.start();
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Called once all clients have unbound. It clears the running flag.
		running = false;
		return super.onUnbind(intent);
	}
}
