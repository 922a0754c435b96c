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
	 * A Thread can be started only once, so a worker that is not running is replaced by a new one
	 * before it starts.
	 */
	Thread worker = new PollingThread(this);
	
	public void attach(VescConnection connection) {
		running = true;
		this.connection = connection;
		
		// The worker starts only when a connection is given, although running is set true even for
		// null.
		if (this.connection != null && !worker.isAlive()) {
			worker = new PollingThread(this);
			worker.start();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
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
		if (!worker.isAlive()) {
			worker = new PollingThread(this);
			worker.start();
		}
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
