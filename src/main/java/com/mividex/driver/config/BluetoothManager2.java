package com.mividex.driver.config;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.mividex.driver.Native;
import com.mividex.driver.transport.BluetoothService;
import com.mividex.driver.util.Logger;

/**
 * <h1>Bluetooth manager</h1>
 *
 * <p>Main guy for the Bluetooth driver.
 * </p>
 */
public class BluetoothManager2 {
  /**
   * Pending length.
   */
  static int pendingLength = 0;

  /**
   * Send length.
   */
  static int sendLength = 0;

  /**
   * Receive length.
   */
  static int receiveLength = 0;

  /**
   * Connected event.
   */
  public static final int EVENT_CONNECTED = 2;

  /**
   * Disconnected event.
   */
  public static final int EVENT_DISCONNECTED = 3;

  /**
   * Timeout event.
   */
  public static final int EVENT_TIMEOUT = 4;

  /**
   * Link lost event.
   */
  public static final int EVENT_LINK_LOST = 5;

  /**
   * Retry event.
   */
  public static final int EVENT_RETRY = 7;

  private static final int NO_EVENT = 0;

  /**
   * TAG
   */
  static final String TAG = BluetoothManager2.class.getSimpleName();

  /**
   * The only instance.
   */
  private static volatile BluetoothManager2 instance = null;

  /**
   * Send buffer.
   */
  static final byte[] sendBuffer = new byte[8192];

  /**
   * Receive buffer.
   */
  static final byte[] receiveBuffer = new byte[8192];

  /**
   * Receive length holder.
   */
  static int[] lengthHolder = new int[1];

  /**
   * Available on current platform.
   */
  private boolean available = false;

  /**
   * Receiver registered flag.
   */
  private boolean receiverRegistered = false;

  /**
   * Application context.
   */
  private Context appContext = null;

  /**
   * Local Bluetooth adapter.
   */
  BluetoothAdapter adapter = null;

  /**
   * Bluetooth driver.
   */
  BluetoothService driver = null;

  /**
   * Background thread handler for notification.
   */
  private Handler notifyHandler = null;

  /**
   * Event listener.
   */
  EventListener listener = null;

  /**
   * Bluetooth adapter discoverable flag.
   */
  boolean discoverable = false;

  /**
   * Both hold this manager so they can act on it. They are built as fields, before the constructor
   * body runs.
   */
  private BroadcastReceiver receiver = new StateReceiver(this);
  private BluetoothService.StateListener driverCallback = new DriverEventForwarder(this);

  /**
   * Constructor.
   *
   * @param context application context.
   */
  private BluetoothManager2(Context context) {
    Native.esBTDriverInitProvider();

    // The application context is kept because this singleton outlives any caller's context.
    appContext = context.getApplicationContext();
    // Listener callbacks run on this dedicated thread, not on the caller's thread or the main
    // thread.
    HandlerThread handlerThread = new HandlerThread(TAG + " [notify_thread]");
    handlerThread.start();

    notifyHandler = new Handler(handlerThread.getLooper());

    // The default adapter is looked up on the main looper. From another thread, the lookup is
    // posted there while holding the lock, so the task cannot notify before wait() releases it. An
    // interrupt ends the wait and may leave adapter null.
    if (Looper.myLooper() != context.getMainLooper()) {
      Object lock = new Object();
      synchronized (lock) {
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new AdapterInitTask(this, lock));
        try {
          lock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } else {
      adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // With no adapter, available stays false and every available-guarded method does nothing.
    if (adapter != null) {
      driver = new BluetoothService(adapter);
      available = true;
    }
  }

  /**
   * Get the instance singleton.
   *
   * @param context application context.
   * @return instance singleton.
   */
  public static BluetoothManager2 getInstance(Context context) {
    // Only the first call's context is used. Later calls ignore their argument.
    if (instance == null) {
      synchronized (BluetoothManager2.class) {
        if (instance == null) {
          instance = new BluetoothManager2(context);
        }
      }
    }
    return instance;
  }

  /**
   * Register or unregister the state receiver.
   *
   * @param enabled register if true, unregister otherwise.
   */
  private synchronized void setReceiverRegistered(boolean enabled) {
    // The flag makes repeated calls harmless. Unregistering a receiver that is not registered
    // would throw IllegalArgumentException.
    if (enabled) {
      if (!receiverRegistered) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);

        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        appContext.registerReceiver(receiver, filter);
        receiverRegistered = true;
      }
    } else {
      if (receiverRegistered) {
        appContext.unregisterReceiver(receiver);
        receiverRegistered = false;
      }
    }
  }

  /**
   * Notify listeners.
   *
   * @param event event to notify.
   */
  final synchronized void notifyListeners(int event) {
    Logger.debug(TAG, "notifyListeners: " + stateName(event));
    // Listeners are called later on the notify thread, in the order the events were posted.
    notifyHandler.post(new NotifyListenerTask(this, event));
  }

  /**
   * Lets the state receiver register or unregister itself.
   *
   * @param manager manager owning the receiver.
   * @param enabled register if true, unregister otherwise.
   */
  static void updateReceiverRegistration(BluetoothManager2 manager, boolean enabled) {
    manager.setReceiverRegistered(enabled);
  }

  /**
   * Transceive the shared send and receive buffers.
   */
  static synchronized int transceiveBuffers() {
    // This is static and locks on the class, not on the instance. It sends sendLength bytes of the
    // shared buffer and copies the reply length into receiveLength.
    if (instance == null || instance.driver == null) {
      return -530573567;
    } else {
      int ret = instance.driver.getApduSender().send(
          sendBuffer, sendLength,
          receiveBuffer, lengthHolder);
      receiveLength = lengthHolder[0];
      return ret;
    }
  }

  /**
   * Make event name for logging.
   *
   * @param event event
   * @return event name.
   */
  private synchronized String stateName(int event) {
    String name = null;

    // Only three events have names. Any other value, such as EVENT_LINK_LOST, logs as
    // "ERROR(00000005)".
    switch (event) {
      case EVENT_DISCONNECTED:
        name = "DISCONNECTED";
        break;
      case EVENT_CONNECTED:
        name = "CONNECTED";
        break;
      case EVENT_TIMEOUT:
        name = "TIMEOUT";
        break;
      default:
        name = String.format("ERROR(%08x)", event);
        break;
    }

    return name;
  }

  /**
   * Start the driver.
   */
  final synchronized void startDriver() {
    // This runs again on every STATE_ON broadcast, not only from enable().
    if (available) {
      driver.setStateListener(driverCallback);
      driver.start();
    }
  }

  /**
   * Transceive APDU transmission.
   *
   * @param adpuInput        apdu request.
   * @param adpuInputLength  apdu request length.
   * @param adpuOutput       apdu response.
   * @param adpuOutputLength apdu response length.
   * @return operation result.
   */
  public synchronized int transceive(byte[] adpuInput, int adpuInputLength,
                                     byte[] adpuOutput, int[] adpuOutputLength) {
    if (!available) {
      return -530573567;
    }
    return driver.getApduSender().send(
        adpuInput, adpuInputLength,
        adpuOutput, adpuOutputLength);
  }

  /**
   * Enable driver.
   */
  public synchronized void enable() {
    if (available) {
      setReceiverRegistered(true);
      // Enabling the adapter completes asynchronously. The driver then starts from StateReceiver
      // on STATE_ON, which is why the receiver is registered first.
      if (!adapter.isEnabled()) {
        adapter.enable();
      } else {
        startDriver();
      }
    }
  }

  /**
   * Request the adapter to be discoverable.<br/>
   * It also prompts the user with a popup dialog to ask permission.
   *
   * @param duration discoverable duration.
   */
  public synchronized void requestDiscoverable(final int duration) {
    if (available) {
      int mode = adapter.getScanMode();
      // No prompt is shown if the adapter is already discoverable. The discoverable flag itself is
      // updated by StateReceiver from scan-mode broadcasts.
      if (mode != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
        Logger.debug(TAG, "ScanMode: " + adapter.getScanMode());

        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, duration);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        appContext.startActivity(intent);
      }
    }
  }

  /**
   * Interface to catch notified events.
   */
  public interface EventListener {
    /**
     * Event handler.
     *
     * @param event event received.
     */
    void onEvent(int event);
  }

  /**
   * Set event listener.
   *
   * @param listener listener to be set.
   */
  public synchronized void setListener(EventListener listener) {
    // NotifyListenerTask reads this field without the lock. An event goes to whichever listener is
    // set when the task runs, not when it was posted.
    this.listener = listener;
  }

  /**
   * Stop driver.
   */
  public synchronized void stop() {
    // Only the driver is stopped. The receiver stays registered until the adapter reports
    // STATE_OFF.
    if (available) {
      driver.stop();
    }
  }

}
