/*
 * Contract for a hardware key reached over audio, Bluetooth or OTG, chosen by the device type
 * given to initialize. Each operation returns nothing and reports through a JSCallback's onResult.
 * enumCert passes the certificate list as the extra value, while sign and changePin pass an
 * Integer extra.
 */
package com.dorrimex.keyinterface;

import android.content.Context;

import java.util.List;

public interface IKeyInterface {

	public void initialize(Context activity, JSUserDeviceType dType);

	public void safeFinalize();

	public String getLibVersion();

	public void getSN(Context activity, JSCallback<String, Void> callback);

	public void connectKey(Context activity, JSCallback<String, Void> callback);

	public void connectKey(Context activity, String address, int type, JSCallback<String, Void> callback);

	public void disConnectKey();

	public void enumCert(Context activity, JSCallback<String, List<JSUserCertInfo>> callback);

	public void getCert(Context activity, JSUserCertInfo certInfo, JSCallback<String, Void> callback);

	public void sign(Context activity, String sourcMsg, JSUserCertInfo certInfo, JSUserSignAlg signAlg,
			String password, boolean detached, JSCallback<String, Integer> callback);

	public void changePin(Context activity, String oldPin, String newPin, JSCallback<String, Integer> callback);

	public void reverseScreen(Context activity, JSCallback<String, Void> callback);

}
