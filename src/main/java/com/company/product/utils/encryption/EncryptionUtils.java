package com.company.product.utils.encryption;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Password-based decryption with an algorithm of the Bouncy Castle provider, which this class
 * registers.
 */
public class EncryptionUtils {
    public static final int ITERATION_COUNT = 1000;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Any failure, an unknown algorithm or a wrong password included, becomes EncryptionException.
     */
    public static byte[] decrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            Cipher cipher = Cipher.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new PBEKeySpec(password.toCharArray())),
                    new PBEParameterSpec(salt, ITERATION_COUNT));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new EncryptionException(e);
        }
    }
}
