/*
 * Asynchronous front end for a SyncKeyInterface obtained from BankDeviceImpl. Most operations wrap
 * their arguments and callback in a task object that receives this instance, then submit it to a
 * single-thread executor, so those tasks run one at a time in submission order. writeAsync instead
 * starts its own IntSendThread outside that queue. Status queries and listener registration call
 * the device directly on the caller's thread, and a shared volatile instance backs both factory
 * methods.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.mividex.api.AsyncKeyInterface;
import com.mividex.api.KeyCommon;
import com.mividex.api.SyncKeyInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EsIBankDeviceAsync implements AsyncKeyInterface {
    private static volatile EsIBankDeviceAsync instance = null;
    SyncKeyInterface device = null;
    /**
     * Single worker thread, so a long-running task delays every later one queued through this
     * executor.
     */
    private  ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Public constructors bypass the shared instance and create a new wrapper and a new executor
     * on each call.
     */
    public EsIBankDeviceAsync(Context context){
         device = BankDeviceImpl.getInstance(context);
    }

    public EsIBankDeviceAsync(Context context, String deviceName){
        device = BankDeviceImpl.getInstanceWithName(context,deviceName);
    }

    /**
     * Double-checked locking on BankDeviceImpl.class with the volatile field. Both factories fill
     * the same field, so whichever runs first decides which device is wrapped; later calls return
     * that instance unchanged and ignore their context or name.
     */
    public  static EsIBankDeviceAsync getInstance(Context context)
    {
        if(instance == null) {
            synchronized(BankDeviceImpl.class) {
                if(instance == null)
                {
                    instance = new EsIBankDeviceAsync(context);
                }
            }
        }
        return instance;
    }


    public  static EsIBankDeviceAsync getInstanceWithName(Context context, String deviceName)
    {
        if(instance == null){
            synchronized(BankDeviceImpl.class){
                if(instance == null)
                {
                    instance = new EsIBankDeviceAsync(context,deviceName);
                }
            }
        }
        return instance;

    }

    @Override
    public int getAsyncStatus(){
        // Reports device.getVersion(); isAsyncConnected treats a value of 2 as connected.
        return device.getVersion();
    }

    /**
     * Casts the device, so a device that is not a BankDeviceImpl throws ClassCastException; the
     * index is handed to setTimeout.
     */
    public void setCurrentIndex(int deviceIndex){
        ((BankDeviceImpl)device).setTimeout(deviceIndex);
    }


    @Override
    public void readAsync(int offset, int length, ValueCallback2<byte[]> callback){
        executor.execute(new IndexedReadTask(this,offset,length,callback));
    }
    @Override
    public void writeAsync(int data, ValueCallback2<Void> callback){
         // Runs on a new thread per call, so it can overlap with, or overtake, tasks queued on the
         // executor.
         new IntSendThread(this,data,callback).start();
    }
    @Override
    public void writeBytesAsync(int type, byte[] data, ValueCallback2<Void> callback){
        executor.execute(new AsyncCallTask(this,type,data,callback));
    }

    @Override
    public void sendToDeviceAsync(BluetoothDevice other, byte[] data, ValueCallback2<Void> callback){
        executor.execute(new BluetoothConnectTask(this,other,data,callback));
    }
    @Override
    public void connectAsync(ValueCallback2<Void> callback){
        executor.execute(new StatusTask(this,callback));
    }

    @Override
    public void setAsyncDataListener(KeyCommon.DataListener listener){
          // Passed straight to the device on the calling thread rather than queued.
          device.setDataListener(listener);
    }

    public void post(Runnable task){
        // A null task is ignored; any other Runnable joins the same queue as the built-in tasks.
        if(task ==null)
            return;
        executor.execute(task);
    }


    @Override
    public void connectKeyAsync(String tag, int type, int timeout, byte[] list, TypedCallback<byte[]> callback){
       executor.execute(new ReadBytesTask(this,tag,type,timeout,list,callback));

    }
    @Override
    public void signAsync(String tag, int type, int timeout, byte[] list, ValueCallback2<Void> callback){
        executor.execute(new WriteBytesTask(this,tag,type,timeout,list,callback));

    }
    @Override
    public void encryptAsync(String tag, int type, byte[] list, TypedCallback<byte[]> callback) {
        executor.execute(new ExchangeTask(this,tag,type,list,callback));
    }
    @Override
    public void loginAsync(String other, TypedCallback<Void> callback){
        executor.execute(new ConnectTask2(this,callback,other));
    }
    @Override
    public void decryptAsync(String tag1, String timeout, int tag2, byte[] tag3, TypedCallback<byte[]> callback){
        executor.execute(new ExchangeStringTask(this, tag1, timeout, tag2, tag3, callback));
    }
    @Override
    public void changePinAsync(String first, String second, TypedCallback<Void> callback){
        executor.execute(new DualStringTask(this,first,second,callback));
    }

    @Override
    public void exportCertAsync(String curSid, String data,   boolean before, int tag1, int tag2, int tag3, TypedCallback<byte[]> callback) {
        executor.execute(new ReadStreamTask(this,curSid,data,before,tag1,tag2,tag3,callback));
    }


    @Override
    public void verifyAsync(byte[] data, ValueCallback2<Void> callback) {
        executor.execute(new SendBytesTask(this,data,callback));
    }
    @Override
    public void getCertListAsync(ValueCallback2<KeyCommon.CertEntry> callback){
        executor.execute(new InfoTask(this,callback));
    }

    @Override
    public void removeAsyncDataListener(KeyCommon.DataListener callback){
        device.removeDataListener(callback);
    }

    public void sendStreamAsync(String p1, String p2, int p3, byte[] p4, TypedCallback<byte[]> callback)
    {
        executor.execute(new AsyncStreamTask(this,p1,p2,p3,p4, callback));
    }

    @Override
    public boolean isAsyncConnected(){
        return getAsyncStatus() == 2;
    }
    @Override
    public int getAsyncDeviceCount(){
        return device.getDeviceCount();
    }

    @Override
    public void getStatusAsync(ValueCallback2<KeyCommon.DeviceStatus> callback){
        executor.execute(new AltInfoTask(this,callback));
    }

    public BaseDevice getSlotKeyPair() {
        // Returns null when the device is not a BankDeviceImpl.
        if(device instanceof  BankDeviceImpl){
            return ((BankDeviceImpl) device).getConnection();
        }
        return null;
    }
}
