/* Stand-in for the platform (not to be had): in-memory, just what the plug-in calls. */
package com.elvevik.api.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.springframework.stereotype.Service;

/** AES-GCM with a key that lives as long as the process. */
@Service
public class EncryptionService {
	private final SecretKey key;

	public EncryptionService() throws GeneralSecurityException {
		var gen = KeyGenerator.getInstance("AES");
		gen.init(256);
		key = gen.generateKey();
	}

	public String encrypt(String text) throws GeneralSecurityException {
		var iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
		var enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + enc.length).put(iv).put(enc).array());
	}

	public String decrypt(String text) throws GeneralSecurityException {
		var data = Base64.getDecoder().decode(text);
		var cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
		return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
	}
}
