/*
 * Checks that EncryptionUtils.decrypt reverses password-based encryption done directly through the
 * JCE with the Bouncy Castle provider, the database salt and EncryptionUtils.ITERATION_COUNT. A
 * wrong password or an unknown algorithm name must raise EncryptionException instead.
 */
package com.company.product.utils.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.company.product.PlatformConstants;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {
    @Test
    void decryptsWhatTheNamedCipherEncrypted() throws Exception {
        byte[] plain = PlatformConstants.DATABASE_ENCRYPTION_TEST_VALUE.getBytes(StandardCharsets.UTF_8);
        String algorithm = PlatformConstants.DATABASE_ENCRYPTION_CIPHER;
        // The provider is handed to each getInstance call instead of being registered globally.
        BouncyCastleProvider provider = new BouncyCastleProvider();
        Cipher cipher = Cipher.getInstance(algorithm, provider);
        // The key comes from the password "secret"; decrypt must use the same salt and iteration
        // count, or it cannot recover the plain bytes.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(algorithm, provider).generateSecret(new PBEKeySpec("secret".toCharArray())),
                new PBEParameterSpec(PlatformConstants.DATABASE_ENCRYPTION_SALT, EncryptionUtils.ITERATION_COUNT));
        byte[] encrypted = cipher.doFinal(plain);

        assertArrayEquals(plain, EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, algorithm, "secret"));
        // Both failures must come out as EncryptionException, not as raw JCE exceptions.
        assertThrows(EncryptionException.class, () -> EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, algorithm, "wrong"));
        assertThrows(EncryptionException.class, () -> EncryptionUtils.decrypt(encrypted, PlatformConstants.DATABASE_ENCRYPTION_SALT, "Unknown", "secret"));
    }
}
