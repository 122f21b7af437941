/*
 * Wraps one native instance of EsSlotApiJni, identified by handle, behind the DeviceApi methods.
 * Most methods follow one pattern: take the class-wide LOCK, call one native routine, copy the
 * filled prefix of a preallocated buffer using the length the native side writes back, and on a
 * nonzero status store a BluetoothException in lastError and throw it. The constructor creates the
 * handle and sets the device type from the subclass. Polled signing pairs sendSignMessage with
 * repeated drainResponse calls, and callbacks are posted to the main thread through mainHandler.
 */
package com.mividex.slotapi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mividex.support.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

abstract class AbstractSlotApi implements DeviceApi {
	private static final String TAG = AbstractSlotApi.class.getSimpleName();
	/**
	 * Bound to the main looper, so tasks posted from the polling thread in signMessageWithPolling
	 * run on the UI thread; it is static, so all instances share it.
	 */
	protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The Class object serves as the monitor, so calls made through these methods on different
	 * instances never overlap in native code.
	 */
	public static final Object LOCK = AbstractSlotApi.class;

	private static final int SUCCESS = 0;

	/**
	 * Starts as a success-coded exception and is replaced on every failure but never reset on
	 * success, so getLastError reports the most recent failure, not the most recent call.
	 */
	protected BluetoothException lastError = new BluetoothException(SUCCESS);
	protected long handle = 0;

	public AbstractSlotApi() {
		// getCommunicatorType runs during superclass construction, before subclass fields are
		// initialized, so implementations must not depend on their own instance state.
		handle = EsSlotApiJni.newInstance();
		setDeviceType(getCommunicatorType());
	}

	// Reads one chunk of the pending second-generation signature response into the stream.
	private int drainResponse(OutputStream out) {
		synchronized (LOCK) {
			// The length array is passed both ways: the native call reads 8192 as the capacity and
			// writes back the byte count actually filled.
			byte[] buf = new byte[8192];
			int[] length = new int[1];
			length[0] = 8192;

			int ret = EsSlotApiJni.sign2GGetResponse(handle, buf, length);
			// Only a successful chunk is written; on any other status, including the still-pending
			// code, the stream is left as it was.
			if (ret == SUCCESS) {
				try {
					out.write(buf, 0, length[0]);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return ret;
		}
	}

	/**
	 * Returns a status code rather than throwing; an empty or null message yields -530567164
	 * without touching the device.
	 */
	private int sendSignMessage(int slotId, int algSlotId, String message,
								String charsetName) {
		int ret = SUCCESS;
		if (!TextUtils.isEmpty(message)) {
			synchronized (LOCK) {
				// The charset is narrowed to one of two names first, and the same name is sent to
				// the native side so the device decodes the bytes with the encoding used to
				// produce them.
				charsetName = normalizeCharset(charsetName);
				byte[] msgBytes;
				try {
					msgBytes = message.getBytes(charsetName);
					EsSlotApiJni.setCharset(handle, charsetName);
					ret = EsSlotApiJni.sign2GSendData(handle, slotId, algSlotId,
							msgBytes, msgBytes.length);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ret = -530567164;
				}
				Logger.debug(TAG, String.format("signSendMessage(0x%08x)", ret));
			}
		} else {
			ret = -530567164;
		}

		return ret;
	}

	/**
	 * Returns UTF-8 unless the name is UTF-8 or GBK in any case. For example, "gbk" becomes "GBK",
	 * while null, "" or "latin1" become "UTF-8". Uppercasing under Locale.CHINESE gives the same
	 * result as the root locale for these ASCII letters.
	 */
	private String normalizeCharset(String charsetName) {
		String name = "UTF-8";
		if (!TextUtils.isEmpty(charsetName)) {
			charsetName = charsetName.toUpperCase(Locale.CHINESE);
			if ("UTF-8".equals(charsetName) || "GBK".equals(charsetName)) {
				name = charsetName;
			}
		}
		return name;
	}

	protected Object getLock() {
		return LOCK;
	}

	protected abstract int getCommunicatorType();

	protected int[] getPinMode2() throws BluetoothException {

		synchronized (LOCK) {
			// The native call fills exactly three ints, which are returned unchanged.
			int[] info = new int[3];

			int ret = EsSlotApiJni.getPinMode(handle, info);
			Logger.debug(TAG, String.format("getPinMode(0x%08x)", ret));
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			return info;
		}
	}

	@Override
	public void setOption(int option, int algId) throws BluetoothException {
		synchronized (LOCK) {
			// Forwards option and algId to the native removeKeypair routine.
			int ret = EsSlotApiJni.removeKeypair(handle, option, algId);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public void setOptionValue(int option, int alg, int used)
			throws BluetoothException {
		synchronized (LOCK) {
			int ret = EsSlotApiJni.removeKeypairByAlgAndUsage(handle, option, alg, used);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public void selectSlot(int slotId) throws BluetoothException {
		synchronized (LOCK) {
			// Forwards slotId to the native reverseScreen routine.
			int ret = EsSlotApiJni.reverseScreen(handle, slotId);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public void executeAsync(int pinSlotId, int appId, String answer,
							 String question, ResultCallback callback) {
		// The lock is held only while the thread is created and started, not while
		// TimeoutCommandTask runs; each call starts a new thread.
		synchronized (LOCK) {
			Thread thread = new Thread(new TimeoutCommandTask(this, pinSlotId, appId,
					answer, question, callback));
			thread.start();
		}
	}

	public void setCharset(String name) throws BluetoothException {
		// An empty name is rejected before locking, so no native call is made.
		if (TextUtils.isEmpty(name)) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		synchronized (LOCK) {
			int ret = EsSlotApiJni.setCharset(handle, name);
			if (ret != SUCCESS) {
				Logger.debug(TAG, String.format("signMessage(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public boolean verifyPin2(int pinSlotId, String pin)
			throws BluetoothException {
		boolean b = false;
		synchronized (LOCK) {
			// A null or empty PIN is sent as an empty string rather than being rejected.
			if (TextUtils.isEmpty(pin)) {
				pin = "";
			}
			int ret = EsSlotApiJni.verifyPin(handle, pin);
			if (ret == SUCCESS) {
				Logger.logInfo("验证密码:成功");
			} else {
				Logger.logInfo("验证密码:失败");
			}
			Logger.debug(TAG, String.format("verifyPin(0x%08x)", ret));
			// There are three outcomes. SUCCESS returns true. A failure whose extracted nibble is
			// zero or positive returns false without throwing and without updating lastError. A
			// failure with a negative nibble throws.
			if (ret != SUCCESS
					&& BluetoothException.extractErrorNibble(ret) < 0) {
				lastError = new BluetoothException(ret);
				throw lastError;
			} else if (ret == SUCCESS) {
				b = true;
			}
		}

		return b;
	}

	@Override
	public boolean changePin2(int pinSlotId, String odlPin,
							  String newPin) throws BluetoothException {
		boolean b = false;

		synchronized (LOCK) {
			// Null or empty PINs become empty strings, and the result follows the same three-way
			// rule as verifyPin2.
			if (TextUtils.isEmpty(odlPin)) {
				odlPin = "";
			}

			if (TextUtils.isEmpty(newPin)) {
				newPin = "";
			}

			int ret = EsSlotApiJni.changePin(handle, odlPin, newPin);
			if (ret == SUCCESS) {
				Logger.logInfo("修改密码:成功");
			} else {
				Logger.logInfo("修改密码:失败");
			}
			Logger.debug(TAG, String.format("changePin(0x%08x)", ret));
			if (ret != SUCCESS
					&& BluetoothException.extractErrorNibble(ret) < 0) {
				lastError = new BluetoothException(ret);
				throw lastError;
			} else if (ret == SUCCESS) {
				b = true;
			}

			return b;
		}
	}

	@Override
	public byte[] exportCertificate(int pinSlotId, int appId, String iSymCert,
			String caName) throws BluetoothException {
		// The text is encoded in the charset named by caName after normalization. If encoding
		// fails, msgBytes stays null and the initial -530567164 is thrown.
		if (TextUtils.isEmpty(iSymCert)) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		Logger.debug(TAG, String.format("signMesesage:\n%s", iSymCert));
		synchronized (LOCK) {
			int ret = -530567164;
			caName = normalizeCharset(caName);
			byte[] signedMsg = null;
			byte[] msgBytes = null;

			try {
				msgBytes = iSymCert.getBytes(caName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (msgBytes != null) {
				// The signature must fit in 4096 bytes, and only the length reported back is
				// copied out.
				byte[] buf = new byte[4096];
				int[] length = new int[1];
				length[0] = buf.length;

				Logger.debug("**~JNI Msg length", String.valueOf(msgBytes.length));
				ret = EsSlotApiJni.sign2GData(handle, pinSlotId, appId, msgBytes,
						msgBytes.length, buf, length);

				if (ret == SUCCESS) {
					signedMsg = new byte[length[0]];
					System.arraycopy(buf, 0, signedMsg, 0, length[0]);
				}
			}

			Logger.debug(TAG, String.format("signMessage(0x%08x)", ret));

			if (ret != SUCCESS) {
				Logger.logInfo("二代签名:失败");

				lastError = new BluetoothException(ret);

				throw lastError;
			}
			Logger.logInfo("二代签名:成功");

			return signedMsg;
		}
	}

	/**
	 * The lock is not held across the whole exchange: each send and each poll takes it separately,
	 * so other calls can run between polls. polling is the sleep in milliseconds after every poll,
	 * including the last one.
	 */
	protected byte[] signMessageWithPolling(int pinSlotId, int appId,
			String message, String charsetName, ResultCallback callback,
			int polling) throws BluetoothException {

		byte[] signedMsg = null;

		int ret = -530567164;
		if (!TextUtils.isEmpty(message)) {
			ret = sendSignMessage(pinSlotId, appId, message, charsetName);
			// -530485503 is accepted as well as SUCCESS, since that is the same code that keeps
			// the polling loop below running.
			if (ret == SUCCESS
					|| ret == -530485503) {
				// notify the callback on the main thread that the data has been sent
				if (callback != null) {
					mainHandler.post(new CallbackNotifyTask(this, callback));
				}

				ByteArrayOutputStream out = new ByteArrayOutputStream(8192);

				do {
					// The stream is reset before each poll, so only the chunk from the final
					// successful poll is kept.
					out.reset();
					ret = drainResponse(out);
					Logger.debug(TAG, "sign2GGetResponse");
					try {
						Thread.sleep(polling);
					} catch (Exception e) {
					}
				} while (-530485503 == ret);

				// -530486650 from the poll is reported as -530485256 to both the callback and the
				// thrown exception.
				if (ret == -530486650) {
					ret = -530485256;
				}

				// A successful poll with no bytes leaves signedMsg null, and null is then
				// returned.
				if (ret == SUCCESS && out.size() > 0) {
					signedMsg = out.toByteArray();
				}
			}
		}

		// The callback always receives the final status and data, even on failure or an empty
		// message, and it is posted before the exception is thrown.
		if (callback != null) {
			mainHandler.post(new DataCallbackTask(this, callback, ret,
					signedMsg));
		}

		if (ret != SUCCESS) {
			lastError = new BluetoothException(ret);
			throw lastError;
		}

		return signedMsg;
	}

	@Override
	public byte[] encryptData(int pinSlotId, int appId, byte[] dataBytes)
			throws BluetoothException {
		if (dataBytes == null) {
			// A null array throws without updating lastError, unlike the native failure path
			// below.
			throw new BluetoothException(-530567164);
		}

		synchronized (LOCK) {
			// The output from sign1GData must fit in 4096 bytes.
			byte[] buf = new byte[4096];
			int[] length = new int[1];
			length[0] = buf.length;

			int ret = EsSlotApiJni.sign1GData(handle, pinSlotId, appId,
					dataBytes, dataBytes.length, buf, length);
			if (ret != SUCCESS) {
				Logger.logInfo("一代签名:失败");
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			Logger.logInfo("一代签名:成功");

			byte[] configs = new byte[length[0]];
			System.arraycopy(buf, 0, configs, 0, length[0]);

			Logger.debug(TAG, String.format("signHashValue(0x%08x)", ret));

			return configs;
		}
	}

	@Override
	public byte[] signData(int pinSlotId, byte[] dataBytes)
			throws BluetoothException {
		if (dataBytes == null) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		synchronized (LOCK) {
			// The output capacity is the input length plus 128; for example, a 256-byte input gets
			// a 384-byte buffer, trimmed afterwards to the length reported back.
			byte[] buf = new byte[dataBytes.length + 128];
			int[] msgLen = new int[1];
			msgLen[0] = buf.length;
			int ret = EsSlotApiJni.asymDecrypt(handle, pinSlotId, dataBytes,
					dataBytes.length, buf, msgLen);
			if (ret != SUCCESS) {
				Logger.debug(TAG, String.format("asymEncrypt(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}
			byte[] enMsg = new byte[msgLen[0]];
			System.arraycopy(buf, 0, enMsg, 0, enMsg.length);

			return enMsg;
		}
	}

	@Override
	public byte[] importKey(String symmAlgId, int pk, int symmKeyId,
			byte[] data) throws BluetoothException {
		if (data == null) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		synchronized (LOCK) {
			// The output capacity is the input length plus 512.
			byte[] buf = new byte[data.length + 512];
			int[] msgLen = new int[1];
			msgLen[0] = buf.length;
			// The algorithm name's bytes in the platform default charset are copied into an array
			// one byte longer, so the native side receives them followed by a zero byte. A null
			// symmAlgId throws NullPointerException.
			byte[] algId = new byte[symmAlgId.getBytes().length + 1];
			System.arraycopy(symmAlgId.getBytes(), 0, algId, 0,
					symmAlgId.getBytes().length);
			int ret = EsSlotApiJni.asymEncryptWithoutIndex(handle,
					algId, pk, symmKeyId, data, data.length, buf, msgLen);
			if (ret != SUCCESS) {
				Logger.debug(TAG, String.format("asymEncrypt(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}
			byte[] enMsg = new byte[msgLen[0]];
			System.arraycopy(buf, 0, enMsg, 0, enMsg.length);

			return enMsg;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Only logs the handle after superclass finalization.
		super.finalize();
		Logger.verbose(TAG, "finalize: " + handle);
	}

	public byte[] sendApdu(byte[] command) throws BluetoothException {
		synchronized (LOCK) {
			byte[] buf = new byte[4096];
			int[] length = new int[1];
			length[0] = buf.length;

			// A null command throws NullPointerException at command.length; the response must fit
			// in 4096 bytes.
			int ret = EsSlotApiJni.sendSlotApdu(handle, command, command.length,
					buf, length, true);

			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			byte[] rsp = new byte[length[0]];
			System.arraycopy(buf, 0, rsp, 0, rsp.length);

			return rsp;
		}
	}

	@Override
	public int[] getSlotStatus(int slotId) throws BluetoothException {
		synchronized (LOCK) {

			// At most 16 ints are accepted. The native side writes the count into len, and only
			// that many are copied; for example, len 3 gives a 3-element result.
			int[] buf = new int[16];
			int[] len = new int[1];
			len[0] = buf.length;
			int ret = EsSlotApiJni.getKeyPairList(handle, slotId, buf, len);
			if (ret != SUCCESS) {
				Logger.error(TAG, String.format("getKeyPairList(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			int[] signData = new int[len[0]];
			for (int i = 0; i < signData.length; i++) {
				signData[i] = buf[i];
			}

			Logger.debug(TAG, String.format("getKeyPairList(0x%08x): size=%d", ret,
					signData.length));

			return signData;
		}
	}

	public BaseDevice.ConnectInfo generateKeypair(int algId, int usage, int keyLen)
			throws BluetoothException {
		int[] index = new int[1];

		// The lock covers only generation. readPublicKey takes it again separately, so another
		// call can run in between.
		synchronized (LOCK) {
			int ret = EsSlotApiJni.generateKeypair(handle, algId, usage,
					keyLen, index);

			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}

		// version holds algId, flags holds the new key index, length holds usage and offset holds
		// keyLen.
		BaseDevice.ConnectInfo info = new BaseDevice.ConnectInfo();
		info.version = algId;
		info.flags = index[0];
		info.length = usage;
		info.offset = keyLen;

		info.key = readPublicKey(index[0]);

		return info;
	}

	public void writeCertificate(int pinSlotId, byte[] dataBytes)
			throws BluetoothException {
		synchronized (LOCK) {
			// Any failing status is thrown; the native call's return is the only result.
			int ret = EsSlotApiJni.writeCertificate(handle, pinSlotId, dataBytes);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	public void writeCertificateWithoutIndex(byte[] dataBytes)
			throws BluetoothException {
		synchronized (LOCK) {
			int ret = EsSlotApiJni.writeCertificateWithOutIndex(handle, dataBytes);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public byte[] readCertificate(int certId) throws BluetoothException {
		synchronized (LOCK) {

			byte[] cert = null;

			// The certificate must fit in 4096 bytes and is trimmed to the length reported back.
			byte[] buf = new byte[1024 * 4];
			int[] length = new int[1];
			length[0] = buf.length;
			int ret = EsSlotApiJni.readCert(handle, certId, buf, length);
			if (ret != SUCCESS) {
				Logger.error(TAG, String.format("readCert(0x%08x)", ret));
				Logger.logInfo("读取证书:失败");
				lastError = new BluetoothException(ret);
				throw lastError;
			}
			Logger.logInfo("读取证书:成功");

			cert = new byte[length[0]];
			System.arraycopy(buf, 0, cert, 0, cert.length);
			Logger.debug(TAG, "readCert: " + certId + " len: " + cert.length);
			return cert;
		}
	}

	@Override
	public byte[] decryptData(int pinSlotId, int appId, byte[] iSymCert)
			throws BluetoothException {
		// Same native call as exportCertificate, but the bytes are sent as given with no charset
		// conversion.
		if (iSymCert == null) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		Logger.debug(TAG, String.format("signMesesage:\n%s", iSymCert));
		synchronized (LOCK) {
			int ret = -530567164;
			byte[] signedMsg = null;
			byte[] msgBytes = iSymCert;

			byte[] buf = new byte[4096];
			int[] length = new int[1];
			length[0] = buf.length;

			Logger.debug("**~JNI Msg length", String.valueOf(msgBytes.length));
			ret = EsSlotApiJni.sign2GData(handle, pinSlotId, appId, msgBytes,
					msgBytes.length, buf, length);

			if (ret == SUCCESS) {
				signedMsg = new byte[length[0]];
				System.arraycopy(buf, 0, signedMsg, 0, length[0]);
			}

			Logger.debug(TAG, String.format("signMessage(0x%08x)", ret));

			if (ret != SUCCESS) {
				Logger.logInfo("二代签名:失败");

				lastError = new BluetoothException(ret);

				throw lastError;
			}
			Logger.logInfo("二代签名:成功");

			return signedMsg;
		}
	}

	public int getPublicKeyBits(int id) throws BluetoothException {
		// Returns the first element of readPubKeyProperty, which comes from the native len output.
		int[] len = readPubKeyProperty(id);

		return len[0];
	}

	@Override
	public byte[] exportKey(String symmAlgId, int pk, int symmKeyId,
			byte[] data) throws BluetoothException {
		if (data == null) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		synchronized (LOCK) {
			byte[] buf = new byte[data.length + 128];
			int[] msgLen = new int[1];
			msgLen[0] = buf.length;
			byte[] algId = new byte[symmAlgId.getBytes().length + 1];
			System.arraycopy(symmAlgId.getBytes(), 0, algId, 0,
					symmAlgId.getBytes().length);
			int ret = EsSlotApiJni.asymDecryptWithoutIndex(
					handle, algId, pk, symmKeyId, data, data.length,
					buf, msgLen);

			if (ret != SUCCESS) {
				Logger.debug(TAG, String.format("asymDecrypt(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			byte[] enMsg = new byte[msgLen[0]];
			System.arraycopy(buf, 0, enMsg, 0, enMsg.length);

			return enMsg;
		}
	}

	/**
	 * Runs without the lock, and the native status is ignored.
	 */
	protected void setPinMode(int pinType, int min, int max) {
		Logger.verbose(TAG, String.format("PinType: %d %d %d", pinType, min, max));
		EsSlotApiJni.setPinMode(handle, pinType, min, max);
	}

	public int getPublicKeyExponent(int id) throws BluetoothException {
		// Returns the second element of readPubKeyProperty, which comes from the native exp
		// output.
		int[] len = readPubKeyProperty(id);

		return len[1];
	}

	public void importSignedKeyPair(String name, int pinSlotId, int appId,
			byte[] dataBytes) throws BluetoothException {
		synchronized (LOCK) {
			int ret = EsSlotApiJni.importKeyPair(handle, name, pinSlotId, appId,
					dataBytes, true);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	public void importKeyPair(String name, int pinSlotId, int appId,
			byte[] dataBytes) throws BluetoothException {
		synchronized (LOCK) {
			int ret = EsSlotApiJni.importKeyPair(handle, name, pinSlotId, appId,
					dataBytes, false);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public byte[] verifySignature(int pinSlotId, byte[] asymCert)
			throws BluetoothException {
		if (asymCert == null) {
			lastError = new BluetoothException(-530567164);
			throw lastError;
		}

		synchronized (LOCK) {
			// The output capacity is the input length plus 512.
			byte[] buf = new byte[asymCert.length + 512];
			int[] msgLen = new int[1];
			msgLen[0] = buf.length;
			int ret = EsSlotApiJni.asymEncrypt(handle, pinSlotId,
					asymCert, asymCert.length, buf, msgLen);
			if (ret != SUCCESS) {
				Logger.debug(TAG, String.format("asymEncrypt(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}
			byte[] enMsg = new byte[msgLen[0]];
			System.arraycopy(buf, 0, enMsg, 0, enMsg.length);

			return enMsg;
		}
	}

	public byte[] generateRandomBytes(int len) throws BluetoothException {
		synchronized (LOCK) {

			// The native side fills the caller-sized array in place. A negative len throws
			// NegativeArraySizeException, and len 0 sends an empty array.
			byte[] indicators = new byte[len];
			Arrays.fill(indicators, (byte) 0);
			int ret = EsSlotApiJni.generateRandomBytes(handle, indicators);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			return indicators;
		}
	}

	public BaseDevice.AuthKey readPublicKey(int indicator) throws BluetoothException {

		int[] alg = new int[1];
		int[] pack = new int[1];
		// Both output buffers hold 512 bytes. They are allocated before locking, and the result
		// object is built after the lock is released.
		byte[] mod = new byte[512];
		int[] length = new int[1];
		length[0] = mod.length;
		byte[] exp = new byte[512];
		int[] length2 = new int[1];
		length2[0] = exp.length;

		synchronized (LOCK) {
			int ret = EsSlotApiJni.readPublicKey(handle, indicator, alg,
					pack, mod, length, exp, length2);

			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}

		BaseDevice.AuthKey info;
		// The native pack flag picks the holder. When it is 1, the modulus and exponent go into a
		// ReadPacket's data and extra; any other value puts them into a WritePacket's header and
		// body.
		if (pack[0] == 1) {

			ReadPacket packet = new ReadPacket();
			info = packet;
			packet.setKind(alg[0]);

			byte[] m = new byte[length[0]];
			System.arraycopy(mod, 0, m, 0, length[0]);
			packet.setData(m);

			byte[] e = new byte[length2[0]];
			System.arraycopy(exp, 0, e, 0, length2[0]);
			packet.setExtra(e);
		} else {
			WritePacket packet = new WritePacket();
			info = packet;
			packet.setKind(alg[0]);

			byte[] m = new byte[length[0]];
			System.arraycopy(mod, 0, m, 0, length[0]);
			packet.setHeader(m);

			byte[] e = new byte[length2[0]];
			System.arraycopy(exp, 0, e, 0, length2[0]);
			packet.setBody(e);
		}

		return info;
	}

	protected int[] readPubKeyProperty(int id) throws BluetoothException {
		// Returns {len, exp} in that order, which getPublicKeyBits and getPublicKeyExponent index
		// as 0 and 1.
		int[] len = new int[1];
		int[] exp = new int[1];

		synchronized (LOCK) {
			int ret = EsSlotApiJni.readPubKeyProperty(handle, id, len, exp);
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}

		int[] sizes = new int[2];
		sizes[0] = len[0];
		sizes[1] = exp[0];

		return sizes;
	}

	/**
	 * Runs without the lock; it is called from the constructor right after the handle is created.
	 */
	protected void setDeviceType(int type) {
		EsSlotApiJni.setDeviceType(handle, type);
		Logger.debug(TAG, "setCommunicatorType: " + type);
	}

	public BluetoothException getLastError() {
		return lastError;
	}

	public void clearCache() {
		synchronized (LOCK) {
			Logger.debug(TAG, "clearCache");
			Logger.logInfo("清理缓存:成功");
			// Clears the native cache under the lock; no status is checked.
			EsSlotApiJni.clearCache(handle);
		}
	}

	protected void setApduSendMode(int type) {
		Logger.verbose(TAG, String.format("apduMode: %d", type));
		EsSlotApiJni.setApduSendMode(handle, type);
	}

	@Override
	public int[] getSlotInfo(int pinSlotId) throws BluetoothException {
		synchronized (LOCK) {
			byte[] info = new byte[3];
			// The retry information comes back as three signed bytes.
			int ret = EsSlotApiJni.getPinRetry(handle, info);
			if (ret != SUCCESS) {
				Logger.error(TAG, String.format("getPinInfo(0x%08x)", ret));
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			int[] intInfo = new int[3];
			// Bytes widen with sign extension, so a returned 0xFF becomes -1.
			intInfo[0] = info[0];
			intInfo[1] = info[1];
			intInfo[2] = info[2];

			Logger.debug(TAG, "getPinRetry: " + intInfo[0] + " " + intInfo[1] + " "
					+ intInfo[2]);

			return intInfo;
		}
	}

	@Override
	public int getStatusCode() throws BluetoothException {
		synchronized (LOCK) {

			int[] status = new int[1];
			// Returns the single int written by getBatteryStatus.
			int ret = EsSlotApiJni.getBatteryStatus(handle, status);

			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}

			return status[0];
		}
	}

	@Override
	public boolean isConnected() {
		synchronized (LOCK) {
			// Issues a cancel and reports connected when it returns SUCCESS or -530485256. The
			// compound test is equivalent to checking for -530485256 alone.
			int ret = EsSlotApiJni.sign2GCancel(handle);
			if (ret != SUCCESS && ret == -530485256) {
				ret = SUCCESS;
			}
			return ret == SUCCESS;
		}
	}

	@Override
	public String getDeviceSerial() throws BluetoothException {
		synchronized (LOCK) {

			// The serial must fit in 65 bytes and is decoded as US-ASCII using the length reported
			// back.
			byte[] id = new byte[65];
			int[] length = new int[1];
			length[0] = id.length;

			int ret = EsSlotApiJni.getMediaId(handle, id, length);

			if (ret != SUCCESS) {
				Logger.error(TAG, String.format("getMediaID(0x%08x)", ret));
				Logger.logInfo("获取设备ID:失败");
				lastError = new BluetoothException(ret);
				// The thrown exception is a separate instance from the one stored in lastError,
				// though both carry ret.
				throw new BluetoothException(ret);
			}
			Logger.logInfo("获取设备ID:成功");

			String sn = null;
			// If decoding fails, null is returned and the log shows "Error".
			try {
				sn = new String(id, 0, length[0], "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Logger.debug(
					TAG,
					String.format("getMediaID(0x%08x): %s", ret, TextUtils
							.isEmpty(sn) ? "Error" : sn));

			return sn;
		}
	}

	@Override
	public void resetDevice() throws BluetoothException {
		synchronized (LOCK) {
			// Runs the native handshake and throws on any nonzero status.
			int ret = EsSlotApiJni.doHandshake(handle);
			Logger.debug(TAG, String.format("doHandshake(0x%08x)", ret));
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}

	@Override
	public void powerOff() throws BluetoothException {
		synchronized (LOCK) {
			// Calls the native readInitInfo routine and throws on any nonzero status.
			int ret = EsSlotApiJni.readInitInfo(handle);
			Logger.debug(TAG, String.format("prepare(0x%08x)", ret));
			if (ret != SUCCESS) {
				lastError = new BluetoothException(ret);
				throw lastError;
			}
		}
	}
}
