/*
 * Reads the signing certificates of a package, either from a PackageInfo or from an installed
 * package looked up by name. It turns their X.509 public keys into Base64 or hex strings, or
 * compares them. verifySignature loads the installed package's keys and the certificates on the
 * classes.dex entry of an APK file, then reports whether any certificate key equals any installed
 * key. Exceptions along these paths are caught and turned into null or false.
 */
package com.zalreria.venus.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.zalreria.ksrcb.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkSignureUtils
{
	
	/**
	 * Parses each entry of signatures as an X.509 certificate and keeps its key at the same index.
	 * If any one fails to parse, the whole call returns null instead of a partial array.
	 */
	private static PublicKey[] getPublicKey(PackageInfo sys)
	{
		if (sys == null)
			return null;
		if (sys.signatures == null || sys.signatures.length == 0)
			return null;

		try
		{
			PublicKey[] publicKeyArray = new PublicKey[sys.signatures.length];
			for (int i = 0; i < publicKeyArray.length; i++)
			{
				byte[] signatureArray = sys.signatures[i].toByteArray();// 获得数字签名
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");// 得到证书工厂
				InputStream inputStream = new ByteArrayInputStream(signatureArray);
				X509Certificate cert = (X509Certificate) certFactory.generateCertificate(inputStream);
				publicKeyArray[i] = cert.getPublicKey();
			}
			return publicKeyArray;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static String[] getPublicKeyBase64String(PackageInfo sys)
	{
		PublicKey[] publicKeys = getPublicKey(sys);
		if (publicKeys == null || publicKeys.length == 0)
			return null;
		String result[] = new String[publicKeys.length];
		for (int i = 0; i < result.length; i++)
		{
			// Base64.DEFAULT wraps long output with line breaks, so each string may contain
			// newlines.
			result[i] = Base64.encodeToString(publicKeys[i].getEncoded(), Base64.DEFAULT);
		}
		return result;
	}

	public static String[] getPublicKeyHexString(PackageInfo sys)
	{
		PublicKey[] publicKeys = getPublicKey(sys);
		if (publicKeys == null || publicKeys.length == 0)
			return null;
		String result[] = new String[publicKeys.length];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = StringUtils.Bytes2HexString(publicKeys[i].getEncoded());
		}
		return result;
	}

	private static PublicKey[] getInstalledAppPublicKey(Context context, String pkgName)
	{
		if (context == null)
			return null;
		if (pkgName == null || pkgName.length() == 0)
			return null;
		PackageManager pm = context.getPackageManager();

		PublicKey publicKeys[] = null;

		try
		{
			PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
			// A missing PackageInfo or versionName is treated like an unknown package.
			// NameNotFoundException is swallowed below, so callers get null in that case too.
			if (pkgInfo == null || pkgInfo.versionName == null)
				return null;
			publicKeys = getPublicKey(pkgInfo);
		}
		catch (Exception e)
		{
		}

		return publicKeys;
	}

	private static Certificate[] loadCertificates(JarFile ulf, JarEntry je)
	{
		Certificate[] certs = null;
		if (ulf == null || je == null)
			return null;
		try
		{
			byte[] readBuffer = new byte[1024];
			InputStream is = ulf.getInputStream(je);
			// JarEntry.getCertificates returns null until the entry's data has been read to the
			// end, so the bytes are read and discarded only to trigger verification.
			while (is.read(readBuffer, 0, readBuffer.length) != -1)
			{
			}
			is.close();
			certs = je.getCertificates();
		}
		catch (Exception e)
		{
		}
		return certs;
	}

	public static boolean verifySignature(Context context, String pkgName, String apkFile)
	{
		try
		{
			PublicKey[] installedPublicKeys = getInstalledAppPublicKey(context, pkgName);
			if (installedPublicKeys == null || installedPublicKeys.length == 0)
				return false;

			JarFile jarFile = new JarFile(apkFile);
			// Only the certificates on classes.dex are checked. An APK without that entry gives a
			// null entry, loadCertificates returns null, and the result is false.
			JarEntry entry = jarFile.getJarEntry("classes.dex");
			Certificate[] certs = null;
			certs = loadCertificates(jarFile, entry);
			if (certs == null || certs.length == 0)
				return false;

			boolean pkgSigned = false;
			try
			{
				// The first certificate whose public key equals any installed key sets pkgSigned,
				// and both loops stop.
				for (Certificate cert : certs)
				{
					PublicKey curPubKey = cert.getPublicKey();

					for (int i = 0; i < installedPublicKeys.length; i++)
					{
						if (curPubKey.equals(installedPublicKeys[i]))
						{
							pkgSigned = true;
							break;
						}
					}

					if (pkgSigned)
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				return pkgSigned;
			}

			jarFile.close();

			return pkgSigned;
		}
		catch (Exception e)
		{
			return false;
		}
	}

}
