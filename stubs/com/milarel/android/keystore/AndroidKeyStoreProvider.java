// Stand-in for the device's hardware key store, the "AndroidKeyStore" JCA provider (not the real
// Android Keystore): EC keys made from a KeyGenParameterSpec are ordinary software keys kept in
// memory under their alias, reported by KeyFactory.getKeySpec as a KeyInfo in the trusted
// environment, with a chain of a leaf and its self-signed issuer; the leaf carries the
// attestation extension (1.3.6.1.4.1.11129.2.1.17) holding the spec's challenge.
// The host's part (the start and the tests) calls install(); the app never registers it.
package com.milarel.android.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final String ATTESTATION_EXTENSION = "1.3.6.1.4.1.11129.2.1.17";
    private static final X500Name ISSUER = new X500Name("CN=Stand-in attestation issuer");
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Keys live only in this process's memory and are lost when it ends, unlike the device key
     * store, which keeps them.
     */
    private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static KeyPair issuerKeys;
    private static X509Certificate issuerCertificate;

    private record Entry(PrivateKey key, Certificate[] chain, KeyGenParameterSpec spec) {}

    public AndroidKeyStoreProvider() {
        super(NAME, "1", "Stand-in for the device key store");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyFactory.EC", Factory.class.getName());
    }

    /** Registers the stand-in, replacing one registered by another class loader. */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the key store stand-in");
    }

    private static synchronized Certificate[] chain(PublicKey key, byte[] challenge) throws Exception {
        if (issuerKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            issuerKeys = generator.generateKeyPair();
            // The issuer is a new self-signed key on each run, so the chain never ends at the
            // attestation root that a device's chain reaches.
            issuerCertificate = certificate(ISSUER, issuerKeys.getPublic(), null);
        }
        // KeyDescription: attestation and KeyMint versions and security levels, the challenge, an
        // empty unique id and empty software and hardware authorization lists.
        ASN1Enumerated level = new ASN1Enumerated(1); // TrustedEnvironment
        // Versions are fixed at 300 and both authorization lists stay empty, while a device fills
        // them from the key's properties.
        ASN1Encodable description = new DERSequence(new ASN1Encodable[]{new ASN1Integer(300), level,
            new ASN1Integer(300), level, new DEROctetString(challenge), new DEROctetString(new byte[0]),
            new DERSequence(), new DERSequence()});
        return new Certificate[]{certificate(new X500Name("CN=Android Keystore Key"), key, description), issuerCertificate};
    }

    private static X509Certificate certificate(X500Name subject, PublicKey key, ASN1Encodable attestation) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ISSUER, new BigInteger(63, RANDOM),
            new Date(now - 60_000L), new Date(now + 365L * 86_400_000L), subject, key);
        if (attestation != null) builder.addExtension(new ASN1ObjectIdentifier(ATTESTATION_EXTENSION), false, attestation);
        return new JcaX509CertificateConverter().getCertificate(
            builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) { throw unsupported(); }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(),
                    chain(pair.getPublic(), spec.getAttestationChallenge()), spec));
                return pair;
            } catch (Exception error) {
                throw new ProviderException("key generation failed", error);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Enumeration<String> engineAliases() { return ENTRIES.keys(); }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.chain().clone();
        }

        /**
         * Throws here, while the device key store returns the private key for the alias.
         */
        @Override public Key engineGetKey(String alias, char[] password) { throw unsupported(); }
        @Override public Certificate engineGetCertificate(String alias) { throw unsupported(); }
        @Override public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        @Override public boolean engineContainsAlias(String alias) { throw unsupported(); }
        @Override public int engineSize() { throw unsupported(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }

    public static final class Factory extends KeyFactorySpi {
        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            for (var stored : ENTRIES.entrySet()) {
                KeyGenParameterSpec spec = stored.getValue().spec();
                if (stored.getValue().key() != key || type != KeyInfo.class) continue;
                // Always reports the trusted environment, while a device reports where the key
                // actually lives.
                return type.cast(new KeyInfo(stored.getKey(), true, KeyProperties.ORIGIN_GENERATED,
                    ((ECKey) key).getParams().getCurve().getField().getFieldSize(), spec.getKeyValidityStart(),
                    spec.getKeyValidityForOriginationEnd(), spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                    spec.getEncryptionPaddings(), spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                    spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds(),
                    spec.getUserAuthenticationType(), true, spec.isUserAuthenticationValidWhileOnBody(),
                    spec.isUnlockedDeviceRequired(), spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                    spec.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                    spec.getMaxUsageCount()));
            }
            throw new InvalidKeySpecException("not a KeyInfo request for a key of this store");
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec keySpec) { throw unsupported(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec keySpec) { throw unsupported(); }
        @Override protected Key engineTranslateKey(Key key) { throw unsupported(); }
    }
}
