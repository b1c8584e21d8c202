package com.zallador.is.dynamicvariables;

import com.wm.security.PasswordMgr;
import com.wm.util.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted values are "{AES}" and the Base64 of a 16-byte IV followed by the AES-256-CBC
 * (PKCS#5 padding) ciphertext of the UTF-8 text. The key is the SHA-256 digest of the passphrase
 * in the JVM property dynamicvariables.key, else in the environment variable DYNAMICVARIABLES_KEY.
 */
public class DynamicVariablesEncryptor
{
	public static final String PREFIX = "{AES}"; //$NON-NLS-1$
	public static final String KEY_SETTING = "dynamicvariables.key"; //$NON-NLS-1$

	private static final DynamicVariablesEncryptor INSTANCE = new DynamicVariablesEncryptor();

	public static DynamicVariablesEncryptor instance()
	{
		return INSTANCE;
	}

	public boolean isEncrypted(String value)
	{
		return value != null && value.startsWith(PREFIX);
	}

	public String decryptData(String value) throws DynamicVariablesException
	{
		String passphrase = Config.getProperty(System.getenv("DYNAMICVARIABLES_KEY"), KEY_SETTING); //$NON-NLS-1$
		if (passphrase == null)
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(5, new Object[] {KEY_SETTING}));
		try
		{
			byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
			byte[] key = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding"); //$NON-NLS-1$
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16)); //$NON-NLS-1$
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(2, new Object[] {e}));
		}
	}

	/** The value with its references replaced, then decrypted if it is encrypted. */
	public String resolve(String value) throws DynamicVariablesException
	{
		String v = DynamicVariablesHelper.replaceDynamicVariable(value);
		return isEncrypted(v) ? decryptData(v) : v;
	}

	/**
	 * Stores the password, resolved as above, in the server's password store under the handle. A
	 * null password removes the handle.
	 */
	public void updatePasswordInPassMan(String handle, String password) throws DynamicVariablesException, IOException
	{
		if (handle == null || handle.isEmpty())
			throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(11, null));
		PasswordMgr.storePassword(handle, resolve(password));
	}
}
