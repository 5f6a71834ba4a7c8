package com.prirera.core.service.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Replacement of the maker's library class com.prirera.core.service.encrypt.EncryptManagerFactory: only the members this service calls.
 * <p>
 * Whatever algorithm name is asked for ("SM2"), this replacement encrypts with AES/ECB/PKCS5Padding under the key of
 * the setting data-center.encrypt.key (UTF-8 bytes, 16/24/32 long): the cipher text is the Base64 of the AES bytes.
 * An empty text stays empty. The key group is not used.
 */
@Component
public class EncryptManagerFactory {

    private static String key = "DataCenter@Key16";

    @Value("${data-center.encrypt.key:DataCenter@Key16}")
    public void setKey(String configuredKey) {
        key = configuredKey;
    }

    public static IEncrypt getEncrypt(String algorithm) {
        return new AesEncrypt(key);
    }

    /**
     * Decryption of the texts of a key group.
     */
    public interface IEncrypt {

        String decrypt(String cipherText, String groupKeyType);
    }

    private static class AesEncrypt implements IEncrypt {

        private final String key;

        AesEncrypt(String key) {
            this.key = key;
        }

        @Override
        public String decrypt(String cipherText, String groupKeyType) {
            if (cipherText == null || cipherText.isEmpty()) {
                return cipherText;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
                return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalArgumentException("The text is not a cipher text of the configured key", e);
            }
        }
    }
}
