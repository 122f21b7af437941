/*
 * Base class for Bluetooth slot-device sessions that runs the native authentication handshake and
 * keeps the locally stored pairing data in step with the device. checkAuthentication picks an
 * authentication mode in deviceInfo.flags from the config, the saved record, the recent-device
 * list and, for BLE, the connection time. It then calls doAuthenticate, which runs
 * prepareAuthenticate and authenticate under getLock(). New auth data is written into
 * deviceInfo.authCode and saved to the database. Some native failures make normalizeCharset delete
 * the stored record and, for flags 3, the Android bond. The paired-host delete calls also clear
 * local data once the device accepts them.
 */
package com.mividex.slotapi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Environment;

import com.mividex.config.EsConfig;
import com.mividex.slotapi.ext.DbRecord;
import com.mividex.slotapi.ext.DeviceInfoDBService;
import com.mividex.support.LibraryLoader;
import com.mividex.support.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Abstract representation of a session and operation, to the slot device.
 *
 */
public abstract class BaseSession extends BaseDevice {
    /**
     * Flag indicating whether debug mode is enabled.
     */
    protected static final boolean DEBUG=false;
    /**
     * Log tag
     */
    static final String TAG6=BaseSession.class.getSimpleName();

    /**
     * Device data structure.
     */
    protected BluetoothDeviceInfo deviceInfo =null;

    /**
     * Hostname.
     */
    private String hostName="";

    /**
     * Indicates whether authentication is required.
     */
    private boolean needAuth =true;

    private boolean securityCheck =false;

    /**
     * Indicates whether a scan mode authentication retry is in progress.
     */
    private boolean retryingAuth =false;


    /**
     * Constructor
     *
     * @param info the device info of this session
     */
    protected BaseSession(BluetoothDeviceInfo info)
    {
        // Keeps the reference passed in, not a copy, so the changes that connect and
        // checkAuthentication make to flags and authCode are seen by whoever else holds this
        // object.
        deviceInfo =info;
    }

    /**
     * Remove bonding to the current device.
     *
     * @return true flag bit indicating the bond is removed.
     */
    private boolean removeBond() {
        // Looks the device up by address on the default adapter and removes its bond through the
        // hidden removeBond method found by reflection. BluetoothDevice has no public call for
        // this.
        BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceInfo.address);
        if (btDevice == null) {
            return false;
        }
        try {
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            return (Boolean) removeBond.invoke(btDevice);
        } catch (Exception ex) {
            // Any lookup or invocation failure is only logged and reported as false, so callers
            // never see an exception from bond removal.
            Logger.warn(TAG6, ex.getLocalizedMessage());
            return false;
        }
    }


    /**
     * Determine whether it is SecurityCheck data.
     *
     * @param authData security check data.
     * @param offlineFlag flag to indicate offline communication.
     * @return true if handshake data is valid, otherwise false.
     */
    private static boolean isHandshakeData(  byte [] authData,int offlineFlag)
    {
        return authData!=null && (offlineFlag == 0x16 || offlineFlag == 0x10);
    }

    /**
     * Remove Authentication data.
     *
     * @param name device name used in the log messages.
     * @return true if authentication data is removed successfully, otherwise false.
     * @throws BluetoothException if an error occurred during authentication data removal.
     */
    private boolean normalizeCharset(  String name)throws BluetoothException {
        // The record built from the current device info identifies which stored entry to delete.
        DbRecord entity =deviceInfo.toDbRecord();
        DeviceInfoDBService service;
        boolean clearResult;
     {
            service = new DeviceInfoDBService(LibraryLoader.getContext());
        }
         // The result of the database removal is logged. For flags 3 it is then overwritten, so
         // for those devices the return value reflects only the bond removal.
         clearResult = service.removeByAddress(DeviceInfoDBService.toContentValues(entity));
        Logger.info("clearAuthData " + name + (clearResult ? " succeed" : " failed"));

        // Flags 3 is the value connect gives SPP keys. Only those devices also lose their Android
        // bond here.
        if (deviceInfo.flags == 3) {
            clearResult = removeBond();
            Logger.info("cancelBonded " + name + (clearResult ? " succeed" : " failed"));
        }
        return  clearResult;
    }

    /**
     *Save device information to the database.
     */
    private void  saveAuthData(){
        // Saves the whole current deviceInfo, including any authCode that checkAuthentication has
        // just set. The result is only logged, so a failed save never fails authentication.
        DbRecord record = deviceInfo.toDbRecord();
        DeviceInfoDBService service = new DeviceInfoDBService(LibraryLoader.getContext());
        boolean result = service.saveDevice(DeviceInfoDBService.toContentValues(record));
        Logger.info(TAG6,"saveAuthData succeed " + result);
    }
    /**
     * Removing delete registration information on the device.
     *
     * @param segment Text data structure to remove specified registration information.
     * @throws BluetoothException if an error occurred during removing registration data.
     */
    public void deletePairedHost(   TextSegment segment)
            throws BluetoothException {
        // A null segment is rejected with a fixed error code before any native call is made.
        if (segment==null)   { throw new BluetoothException( -530567164);}
        int ret=0;
        synchronized (getLock()) {
             // Runs under the session lock so it cannot interleave with authentication or other
             // native commands on handle.
             ret= EsSlotApiJni.DeletePairedHost(handle, segment.tag, segment.tag.length);
        }
         // A non-zero native result becomes an exception, so local auth data is kept whenever the
         // device refuses the deletion.
         if (ret!=0)   { throw new BluetoothException( ret);}
        if (segment.isOld())
        {
            /* flagged segment: clear the locally stored auth data */
            clearAuthDataForDevice();
        }
    }

    /**
     * Set current device session needs authentication or not.
     * @param needAuth true is need authentication, false is not.
     */
    public void  setNeedAuth(boolean needAuth) {
        // With false, checkAuthentication returns true at once, without loading the config or
        // running any handshake.
        this.needAuth = needAuth;
    }

    /**
     * Authentication interface for device authentication.
     *
     * @param flags Authentication mode.

     * @param deviceName bluetooth server device
     * @param authData data is used to authentication
     * @return new authentication data, or null for other modes.
     * @throws BluetoothException if an authentication is failed.
     */
    protected   byte[] doAuthenticate(int flags, String deviceName,
                                             byte[] authData) throws BluetoothException {
        // Flags 0 with an empty array is the only case that keeps the caller's data. For example,
        // flags 1 with a zero-length authCode is rerun as flags 0 with a 1024-byte buffer.
        if (authData == null ||
                (flags != 0 && authData.length == 0)) {
            // no stored auth data: work as scan mode
            authData =new byte[1024];
            flags = 0;
            Logger.warn(TAG6, "no authData, try to work as scan mode");
        }

        synchronized(getLock()){
            // macTextLength is an in/out value: it carries the 4096-byte capacity in and the
            // number of bytes prepareAuthenticate used back out.
            byte []macText =new byte[4096];
            int []macTextLength = {4096};
            int ret;
            byte []authResult = null;
            byte []name;
            try {
                // The local adapter name is sent as UTF-8. If that encoding is rejected, the
                // platform default encoding is used instead.
                name= BluetoothAdapter.getDefaultAdapter().
                        getName().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                Logger.warn(TAG6,e.getLocalizedMessage());
                name= BluetoothAdapter. getDefaultAdapter().
                        getName().getBytes();
            }
            ret= EsSlotApiJni.prepareAuthenticate(
                    handle, flags, name, name.length,
                    authData, authData.length, macText, macTextLength);
            // A preparation failure throws before setState(4), so the session state is untouched.
            if(ret!=0){Logger.debug(TAG6,String.format("prepareAuthenticate 0x%08x",ret));throw new BluetoothException(ret);}
            if(flags==0) {
                // In flags 0 the new auth data is the used length minus 4 bytes, and only its
                // first 20 bytes come from macText. For example, a used length of 40 gives a
                // 36-byte array whose last 16 bytes stay zero.
                authResult=new byte [macTextLength[0] - 4];
                //Transfer data of the specified length between arrays
                System.arraycopy(macText, 0, authResult, 0,16+4);
                // host name: the run of ASCII digits following the first 20 bytes
                int index=0;
                // The run stops at the first byte outside 0x30..0x39. For example, bytes
                // '1','2','x' at offset 20 give index 2 and hostName "12".
                while (macText[16+4+index]>0x2f&&macText[16+4+index]<0x3a)
                {
                    index++;
                }
                byte[] hostnameBaba=new byte[index];
                //Transfer data of the specified length between arrays
                System.arraycopy(macText, 16+4, hostnameBaba, 0, hostnameBaba.length);
                hostName=new String(hostnameBaba);
            }else if(flags==1){
                // Flags 1 keeps the full used length, again with only the first 20 bytes copied.
                // Any other flags value leaves authResult null, so checkAuthentication saves
                // nothing new.
                authResult  = new byte[macTextLength[0]];
                //Transfer data of the specified length between arrays
                System.arraycopy(macText, 0, authResult, 0,16+4);
            }
            Logger.info("***~~~ bluetooth auth start setState:4");

            // State 4 is set around the native authenticate call, and state 5 follows it whether
            // or not the call succeeds.
            setState(4);
            // Resets the in/out length to the full 4096-byte capacity. Without this, authenticate
            // would be limited to the length prepareAuthenticate left behind.
            macTextLength[0] = macText.length;
            // authentication slot device
            ret= EsSlotApiJni.authenticate(handle, macText, macTextLength);
            Logger.info("***~~~ bluetooth auth finish setState:5");

            setState(5);
            if (ret == 0) {
                return authResult;
            }
            else {
                // These four native codes delete the stored record (and the bond for flags 3)
                // before the exception is thrown.
                if (ret == -530486653 ||
                        ret == -530488384 ||
                        ret == -530573565 ||
                        ret == -530485255) {
                    normalizeCharset( deviceName);
                }
                throw new BluetoothException(ret);
            }

        }
    }

    /**
     * Starts the connection: posts a task logging the bond state and
     * switches the connection type to SPP for SPP keys.
     *
     * @return <code>false</code>
     */
    @Override
    public boolean connect() {
        // The bond-state log runs later on mainHandler and only reads deviceInfo.address.
        mainHandler.post(new BondStateTask(this));
        // Flags -1 is left as is. Otherwise an SPP device gets flags 3, which makes ClassicSession
        // connect insecurely and makes normalizeCharset also remove the bond.
        if (deviceInfo.flags != -1 && deviceInfo.isSpp()) {
             Logger.info(TAG6,"this key is a spp key");
             deviceInfo.flags=3;
        }
        else Logger.info(TAG6,"this key is a just work key");
        // Always false. ClassicSession calls this first and then works out its own result.
        return false;
    }

    /**
     * Retrieve the type of device.
     *
     * @return device session type - bluetooth session.
     */
    @Override
    public int getType() {
        return 2;
    }

    /**
     * Obtain device id
     *
     * @return hash code of the device info
     */
    @Override
    public int getId() {
        // The id is whatever deviceInfo.hashCode() returns, so it follows BluetoothDeviceInfo's
        // own hashCode.
        return deviceInfo.hashCode();
    }
    /**
     * Retrieve the type of device.
     *
     * @return the transport type of the device.
     */
    public int getDeviceType() {
        return deviceInfo.transport;
    }

    /**
     * Delete registration information on the device of current device.
     * @throws BluetoothException if an error occurred during removing registration data.
     */

    protected void  clearAuthDataForDevice() throws BluetoothException {
        // The name is used only in log messages. The record that gets removed is chosen from
        // deviceInfo itself.
        normalizeCharset( getDeviceInfo().getName());
    }

    /**
     * Query registration information on the device.
     * @return All device registration information of current device.
     * @throws BluetoothException if an error occurred during query registration data.
     */

    public List<TextSegment> queryPairedHosts()
            throws BluetoothException{
        // The device writes at most 1024 bytes here. The native call stores the used length in
        // queryResInfoLength[0], and that length bounds the parse.
        byte []queryeRegInfo =new byte[1024];
        int [] queryResInfoLength = {1024};
        synchronized (getLock()) {
            int ret= EsSlotApiJni.QueryPairInfo(handle, queryeRegInfo, queryResInfoLength);
            if (ret!=0) {throw new BluetoothException(ret);}
        }
        // Parsing runs outside the lock because it touches only the local buffer.
        return TextSegment.parse(queryeRegInfo, queryResInfoLength[0]);
    }

    /**
     * Delete all registration information on the device.
     * @throws BluetoothException if an error occurred during removing of all registration data.
     */
    public void deleteAllPairedHosts()
            throws  BluetoothException{
        int ret;
        synchronized (getLock()) {
             ret=EsSlotApiJni. DeleteAllPairedHost(handle);
        }
        if (ret!=0){
            throw new BluetoothException(ret);
        }
        // Local auth data is cleared only after the device reports success, because a failure
        // throws first.
        clearAuthDataForDevice();
    }
    /**
     * Cancels discovery, enables the adapter if it is off, and returns true only if the device is
     * already bonded. Otherwise it starts bonding through the hidden createBond method found by
     * reflection, and returns false whether or not that call works.
     */
    protected boolean ensureBonded() {
        Method createBondMethod;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
        if (!adapter.isEnabled()) {
            adapter.enable();
        }
        BluetoothDevice btDevice = adapter.getRemoteDevice(deviceInfo.address);
        if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            Logger.debug(TAG6, "device not bonded yet");

            try {
                createBondMethod = BluetoothDevice.class.getMethod("createBond");

                Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
                if (returnValue) {
                    Logger.debug(TAG6, "auto bonded failed");
                }
            } catch (Exception e) {
                Logger.debug(TAG6, "auto bonded failed");
            }
            return false;
        } else {
            return true;
        }

    }
    /**
     * Check authentication status.
     *
     * @return true if authentication succeeded, otherwise false.
     */
    protected boolean checkAuthentication() {
        // This short-circuit comes before EsConfig is loaded, so no config read happens when auth
        // is switched off.
        if(!needAuth){
            Logger.info(TAG6,"do not need auth");
            return true;
        }

        boolean  isAuthenticated = false;
        BluetoothDeviceInfo ess;
        EsConfig esConfig = EsConfig.load(LibraryLoader.getContext());
        // A config that does not require authentication also skips the handshake.
        if (!esConfig.isRequireAuth()) {
            return true;
        }

        if(securityCheck){
            Logger.info(TAG6,"isAcmeSecurityCheck");
            String path = Environment.getExternalStorageDirectory() + File.separator + "EsKeyManager";
            File esKeyPath = new File(path);
            esKeyPath.mkdir();

            EsSlotApiJni.setWriteEnable(true, path);
            try {
                resetDevice();

            } catch (BluetoothException e) {
                Logger.info(TAG6, String.format("doHandshake() false, errorCode: 0x%x",e.getErrorCode()));
                Logger.warn(TAG6, e.getLocalizedMessage());
            }
            isAuthenticated = true;
            return isAuthenticated;
        }
        // Flags -1 means no handshake at all and counts as authenticated.
        if(deviceInfo.flags== -1){
            return true;
        }else if (deviceInfo.isSaved() && deviceInfo.flags != 3) {

            for (Object o : BluetoothScanner.createDefault(LibraryLoader.getContext())
                    .getRecentDevices()) {
                ess = (BluetoothDeviceInfo) o;
                if (ess.getAddress().equals(deviceInfo.getAddress())) {
                    deviceInfo.flags = 2;
                    deviceInfo.authCode = ess.authCode;
                    break;
                }

            }
            Logger.info(TAG6, "mDeviceInfo.canConnectDirectly()" +
                    "&& mDeviceInfo.connectionType != EsDeviceInfo.CONNECTION_TYPE_SPP");

        } else {
            // This branch covers unsaved devices and SPP keys. In it, flags 2 drops back to 0,
            // while other values are kept.
            if (deviceInfo.flags == 2) {
                deviceInfo.flags = 0;
                Logger.info(TAG6,
                        "mDeviceInfo.connectionType == EsDeviceInfo.CONNECTION_TYPE_DIRECTLY");

            }
        }
        // For BLE, a connection time of 2 forces flags 0, whatever the steps above chose.
        if (this instanceof BleSlotDevice) {
            int bondmode = ((BleSlotDevice) this).getConnectionTime();
            if (bondmode == 2) {
                Logger.info(TAG6,"ble bond record missing, need reconnecting as scan mode");
                deviceInfo.flags = 0;
            }
        }
        try {
            byte [] authData=   doAuthenticate(deviceInfo.flags, deviceInfo.name, deviceInfo.authCode);
            // Only non-empty new data replaces authCode and is saved. Flags 2 returns null from
            // doAuthenticate, so the stored code stays as it is.
            if (authData != null && authData.length > 0) {
                deviceInfo.authCode = authData;
                saveAuthData();
            }

            isAuthenticated = true;
        } catch (BluetoothException e) {
            // One specific error code counts as success and saves deviceInfo unchanged.
            isAuthenticated= e.getErrorCode() == -530486656;
            if (isAuthenticated)saveAuthData();
            else{
                Logger.warn(TAG6,e.getLocalizedMessage());
                Logger.info(TAG6,"doAuth 认证失败:"+ e.getMessage());
                // This code sets flags 0 and runs the whole check once more. The selection steps
                // above can still change flags during the retry. retryingAuth stops the retry from
                // retrying again, and the finally clears it even if the retry throws.
                if(e.getErrorCode()== -530486653 && !retryingAuth){
                    deviceInfo.flags= 0;
                    retryingAuth = true;
                    try {
                        isAuthenticated=  checkAuthentication();
                    } finally {
                        retryingAuth = false;
                    }
                }
            }
        }

        return isAuthenticated;
    }

    /**
     *  Get hostname
     * @return hostname
     */
    public String getHostName() {
        // Empty until a flags 0 handshake has parsed a host name.
        return hostName;
    }

    /**
     * Get device info
     *
     * @return device info

     */
    public BluetoothDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }
}
