/*
 * Models ASN.1 object identifiers by their DER content octets and converts between those octets
 * and the dotted text form. The static oid(String) turns dotted text into octets and fills most of
 * the public constants, which are plain byte arrays. of(byte[]) and its many synonyms decode and
 * check such an array, then hand back one shared instance per dotted form from a concurrent map.
 * Equality, hashing and matching all compare content octets, so constants that repeat a value
 * under other names can be used in place of each other. Constants set to null have no octets, and
 * building an object from one throws IllegalArgumentException.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class representing an ASN.1 OBJECT IDENTIFIER (universal tag 6). The constants hold the DER
 * content octets of well-known identifiers; of(byte[]) and its synonyms turn them into shared
 * objects.
 */
public class Asn1ObjectId extends AsnObject implements AsnEncodable, java.io.Serializable {

    // Hash algorithms
    public static final byte[] SHA1 = oid("1.3.14.3.2.26");
    /**
     * Traced through oid(): arcs 2 and 16 combine to 2*40+16 = 96 (0x60), 840 splits into base-128
     * digits 6 and 72 giving 0x86 0x48, and 1, 101, 3, 4, 2, 1 each fit one octet (101 is 0x65),
     * so the array is 60 86 48 01 65 03 04 02 01.
     */
    public static final byte[] SHA256 = oid("2.16.840.1.101.3.4.2.1");
    public static final byte[] SHA384 = oid("2.16.840.1.101.3.4.2.2");
    public static final byte[] SHA512 = oid("2.16.840.1.101.3.4.2.3");
    public static final byte[] SHA3_256 = oid("2.16.840.1.101.3.4.2.8");
    public static final byte[] SHA3_384 = oid("2.16.840.1.101.3.4.2.9");
    public static final byte[] SHA3_512 = oid("2.16.840.1.101.3.4.2.10");

    // RSA keys and PKCS#1 v1.5 signatures (RFC 8017, RFC 5754), RSA with SHA-3 (NIST CSOR), RIPEMD (TeleTrusT)
    public static final byte[] RSA_ENCRYPTION = oid("1.2.840.113549.1.1.1");
    /**
     * RSASSA_PSS and RSA_PSS are separate arrays with equal octets; equals, hashCode, matches and
     * of() all compare contents, so either name yields the same shared object.
     */
    public static final byte[] RSASSA_PSS = oid("1.2.840.113549.1.1.10");
    public static final byte[] RSA_PSS = oid("1.2.840.113549.1.1.10");
    public static final byte[] MGF1 = oid("1.2.840.113549.1.1.8");
    /**
     * Names in each run of lines share the dotted string of that run; what a constant matches is
     * fixed by its string, not by its name.
     */
    public static final byte[] MD2_WITH_RSA = oid("1.2.840.113549.1.1.2");
    public static final byte[] GOST_WITH_RSA = oid("1.2.840.113549.1.1.2");
    public static final byte[] GOST_OID = oid("1.2.840.113549.1.1.2");
    public static final byte[] SIG_GOST_DIGEST = oid("1.2.840.113549.1.1.2");
    public static final byte[] MD4_WITH_RSA = oid("1.2.840.113549.1.1.3");
    public static final byte[] DIGEST2_WITH_RSA = oid("1.2.840.113549.1.1.3");
    public static final byte[] DIGEST2_OID = oid("1.2.840.113549.1.1.3");
    public static final byte[] SIG_DIGEST2 = oid("1.2.840.113549.1.1.3");
    public static final byte[] MD5_WITH_RSA = oid("1.2.840.113549.1.1.4");
    public static final byte[] MD5_OID = oid("1.2.840.113549.1.1.4");
    public static final byte[] SIG_MD5_DIGEST = oid("1.2.840.113549.1.1.4");
    public static final byte[] SHA1_WITH_RSA = oid("1.2.840.113549.1.1.5");
    public static final byte[] SHA1_OID_A = oid("1.2.840.113549.1.1.5");
    public static final byte[] SIG_SHA1_DIGEST = oid("1.2.840.113549.1.1.5");
    /**
     * Arc 113549 takes three base-128 octets (6, 119, 13 become 0x86 0xF7 0x0D), so this
     * identifier encodes as the nine octets 2A 86 48 86 F7 0D 01 01 0B.
     */
    public static final byte[] SHA256_WITH_RSA = oid("1.2.840.113549.1.1.11");
    public static final byte[] SHA256_OID_A = oid("1.2.840.113549.1.1.11");
    public static final byte[] SIG_SHA256_DIGEST = oid("1.2.840.113549.1.1.11");
    public static final byte[] SHA384_WITH_RSA = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA256_2_WITH_RSA = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA256_OID_C = oid("1.2.840.113549.1.1.12");
    public static final byte[] SIG_SHA256_DIGEST2 = oid("1.2.840.113549.1.1.12");
    public static final byte[] SHA512_WITH_RSA = oid("1.2.840.113549.1.1.13");
    public static final byte[] SHA384_OID_A = oid("1.2.840.113549.1.1.13");
    public static final byte[] SIG_SHA384_DIGEST = oid("1.2.840.113549.1.1.13");
    public static final byte[] SHA224_WITH_RSA = oid("1.2.840.113549.1.1.14");
    public static final byte[] SHA224_OID_A = oid("1.2.840.113549.1.1.14");
    public static final byte[] SIG_SHA224_ALGORITHM = oid("1.2.840.113549.1.1.14");
    public static final byte[] SHA3_224_WITH_RSA = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] SHA3224_OID_A = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] SIG_SHA3224_DIGEST = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] SHA3_256_WITH_RSA = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] SHA3256_OID_A = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] SIG_SHA3256_DIGEST = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] SHA3_384_WITH_RSA = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3_256_ALT_WITH_RSA = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3256_OID_C = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SIG_SHA3256_ALT_DIGEST = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] SHA3_512_WITH_RSA = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] SHA1_ALG_WITH_RSA = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] SHA1_OID_C = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] SIG_SHA1_ALGORITHM = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] RIPEMD160_WITH_RSA = oid("1.3.36.3.3.1.2");
    public static final byte[] RIPEMD_WITH_RSA = oid("1.3.36.3.3.1.2");
    public static final byte[] RIPEMD_OID = oid("1.3.36.3.3.1.2");
    public static final byte[] SIG_RIPEMD_DIGEST = oid("1.3.36.3.3.1.2");
    public static final byte[] RIPEMD128_WITH_RSA = oid("1.3.36.3.3.1.3");
    public static final byte[] SHA1_WITH_RSA_OIW = oid("1.3.14.3.2.29");
    /**
     * The numbered RSA_SIGNATURE_ and RSA_PKCS1_ALG_ series mostly repeat identifiers named above,
     * and lookups by content make each such name equal to its descriptive twin.
     */
    public static final byte[] RSA_SIGNATURE_1 = oid("1.2.840.113549.1.1.1");
    public static final byte[] RSA_SIGNATURE_2 = oid("1.2.840.113549.1.1.3");
    public static final byte[] RSA_SIGNATURE_3 = oid("1.2.840.113549.1.1.4");
    public static final byte[] RSA_SIGNATURE_4 = oid("1.2.840.113549.1.1.5");
    public static final byte[] RSA_SIGNATURE_5 = oid("1.2.840.113549.1.1.11");
    public static final byte[] RSA_SIGNATURE_6 = oid("1.2.840.113549.1.1.12");
    public static final byte[] RSA_SIGNATURE_7 = oid("1.2.840.113549.1.1.13");
    public static final byte[] RSA_SIGNATURE_8 = oid("1.2.840.113549.1.1.14");
    /**
     * Arcs 15 and 16 under 1.2.840.113549.1.1 appear only in the numbered series, as
     * RSA_SIGNATURE_9 and _10 here and RSA_PKCS1_ALG_9 and _10 below.
     */
    public static final byte[] RSA_SIGNATURE_9 = oid("1.2.840.113549.1.1.15");
    public static final byte[] RSA_SIGNATURE_10 = oid("1.2.840.113549.1.1.16");
    public static final byte[] RSA_SIGNATURE_11 = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] RSA_SIGNATURE_12 = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] RSA_SIGNATURE_13 = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] RSA_SIGNATURE_14 = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] RSA_SIGNATURE_15 = oid("1.3.36.3.3.1.2");
    public static final byte[] RSA_PKCS1_ALG_1 = oid("1.2.840.113549.1.1.2");
    public static final byte[] RSA_PKCS1_ALG_2 = oid("1.2.840.113549.1.1.3");
    public static final byte[] RSA_PKCS1_ALG_3 = oid("1.2.840.113549.1.1.4");
    public static final byte[] RSA_PKCS1_ALG_4 = oid("1.2.840.113549.1.1.5");
    public static final byte[] RSA_PKCS1_ALG_5 = oid("1.2.840.113549.1.1.11");
    public static final byte[] RSA_PKCS1_ALG_6 = oid("1.2.840.113549.1.1.12");
    public static final byte[] RSA_PKCS1_ALG_7 = oid("1.2.840.113549.1.1.13");
    public static final byte[] RSA_PKCS1_ALG_8 = oid("1.2.840.113549.1.1.14");
    public static final byte[] RSA_PKCS1_ALG_9 = oid("1.2.840.113549.1.1.15");
    public static final byte[] RSA_PKCS1_ALG_10 = oid("1.2.840.113549.1.1.16");
    public static final byte[] RSA_PKCS1_ALG_11 = oid("2.16.840.1.101.3.4.3.13");
    public static final byte[] RSA_PKCS1_ALG_12 = oid("2.16.840.1.101.3.4.3.14");
    public static final byte[] RSA_PKCS1_ALG_13 = oid("2.16.840.1.101.3.4.3.15");
    public static final byte[] RSA_PKCS1_ALG_14 = oid("2.16.840.1.101.3.4.3.16");
    public static final byte[] RSA_PKCS1_ALG_15 = oid("1.3.36.3.3.1.2");

    // EC keys and ECDSA signatures: X9.62 DER encoded (RFC 5758, NIST CSOR) and plain r|s encoded (BSI TR-03111)
    public static final byte[] EC_PUBLIC_KEY = oid("1.2.840.10045.2.1");
    /**
     * Arc 10045 is 78*128 + 61, so this identifier encodes as 2A 86 48 CE 3D 04 01; the names in
     * each run below again share the octets of the first line of the run.
     */
    public static final byte[] ECDSA_WITH_SHA1 = oid("1.2.840.10045.4.1");
    public static final byte[] SHA1_OID_B = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_WITH_SHA224 = oid("1.2.840.10045.4.3.1");
    public static final byte[] SHA224_OID_B = oid("1.2.840.10045.4.3.1");
    public static final byte[] ALT_SIG_SHA224_ALGORITHM = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_WITH_SHA256 = oid("1.2.840.10045.4.3.2");
    public static final byte[] SHA256_OID_B = oid("1.2.840.10045.4.3.2");
    public static final byte[] ALT_SIG_SHA256_DIGEST = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_WITH_SHA384 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_WITH_SHA256_2 = oid("1.2.840.10045.4.3.3");
    public static final byte[] SHA256_OID_D = oid("1.2.840.10045.4.3.3");
    public static final byte[] ALT_SIG_SHA256_DIGEST2 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_WITH_SHA512 = oid("1.2.840.10045.4.3.4");
    public static final byte[] SHA384_OID_B = oid("1.2.840.10045.4.3.4");
    public static final byte[] ALT_SIG_SHA384_DIGEST = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_WITH_SHA3_224 = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] SHA3224_OID_B = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ALT_SIG_SHA3224_DIGEST = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_WITH_SHA3_256 = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] SHA3256_OID_B = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ALT_SIG_SHA3256_DIGEST = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_WITH_SHA3_384 = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_WITH_SHA3_256_ALT = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] SHA3256_OID_D = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ALT_SIG_SHA3256_ALT_DIGEST = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_WITH_SHA3_512 = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] ECDSA_WITH_SHA1_ALG = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] SHA1_OID_D = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] ALT_SIG_SHA1_ALGORITHM = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] EDDSA = oid("1.3.101.112");
    public static final byte[] ECDSA_X962_1 = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_X962_2 = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_X962_3 = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_X962_4 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_X962_5 = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_X962_6 = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_X962_7 = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_X962_8 = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_X962_9 = oid("2.16.840.1.101.3.4.3.12");
    public static final byte[] ECDSA_X962_ALG_1 = oid("1.2.840.10045.4.1");
    public static final byte[] ECDSA_X962_ALG_2 = oid("1.2.840.10045.4.3.1");
    public static final byte[] ECDSA_X962_ALG_3 = oid("1.2.840.10045.4.3.2");
    public static final byte[] ECDSA_X962_ALG_4 = oid("1.2.840.10045.4.3.3");
    public static final byte[] ECDSA_X962_ALG_5 = oid("1.2.840.10045.4.3.4");
    public static final byte[] ECDSA_X962_ALG_6 = oid("2.16.840.1.101.3.4.3.9");
    public static final byte[] ECDSA_X962_ALG_7 = oid("2.16.840.1.101.3.4.3.10");
    public static final byte[] ECDSA_X962_ALG_8 = oid("2.16.840.1.101.3.4.3.11");
    public static final byte[] ECDSA_X962_ALG_9 = oid("2.16.840.1.101.3.4.3.12");
    /**
     * The plain series under 0.4.0.127.0.7.1.1.4.1 steps from arc 6 to arc 8, so from
     * ECDSA_PLAIN_7 on, the number in the name is not the last arc; the named PLAIN_ECDSA_
     * constants show which arc each holds. The first octet here is 0*40+4 = 0x04.
     */
    public static final byte[] ECDSA_PLAIN_1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] ECDSA_PLAIN_2 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] ECDSA_PLAIN_3 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] ECDSA_PLAIN_4 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] ECDSA_PLAIN_5 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] ECDSA_PLAIN_6 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] ECDSA_PLAIN_7 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] ECDSA_PLAIN_8 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] ECDSA_PLAIN_9 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] ECDSA_PLAIN_10 = oid("0.4.0.127.0.7.1.1.4.1.11");
    public static final byte[] ECDSA_PLAIN_ALG_1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] ECDSA_PLAIN_ALG_2 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] ECDSA_PLAIN_ALG_3 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] ECDSA_PLAIN_ALG_4 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] ECDSA_PLAIN_ALG_5 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] ECDSA_PLAIN_ALG_6 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] ECDSA_PLAIN_ALG_7 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] ECDSA_PLAIN_ALG_8 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] ECDSA_PLAIN_ALG_9 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] ECDSA_PLAIN_ALG_10 = oid("0.4.0.127.0.7.1.1.4.1.11");
    /**
     * PLAIN_ECDSA_ and PLAIN_ECDSA_WITH_ repeat the values of the two numbered plain series one
     * for one, so the four entries ending in the same arc can replace each other.
     */
    public static final byte[] PLAIN_ECDSA_SHA1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] PLAIN_ECDSA_SHA224 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] PLAIN_ECDSA_SHA256 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] PLAIN_ECDSA_SHA384 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] PLAIN_ECDSA_SHA512 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] PLAIN_ECDSA_RIPEMD160 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] PLAIN_ECDSA_SHA3_224 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] PLAIN_ECDSA_SHA3_256 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] PLAIN_ECDSA_SHA3_384 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] PLAIN_ECDSA_SHA3_512 = oid("0.4.0.127.0.7.1.1.4.1.11");
    public static final byte[] PLAIN_ECDSA_WITH_SHA1 = oid("0.4.0.127.0.7.1.1.4.1.1");
    public static final byte[] PLAIN_ECDSA_WITH_SHA224 = oid("0.4.0.127.0.7.1.1.4.1.2");
    public static final byte[] PLAIN_ECDSA_WITH_SHA256 = oid("0.4.0.127.0.7.1.1.4.1.3");
    public static final byte[] PLAIN_ECDSA_WITH_SHA384 = oid("0.4.0.127.0.7.1.1.4.1.4");
    public static final byte[] PLAIN_ECDSA_WITH_SHA512 = oid("0.4.0.127.0.7.1.1.4.1.5");
    public static final byte[] PLAIN_ECDSA_WITH_RIPEMD160 = oid("0.4.0.127.0.7.1.1.4.1.6");
    public static final byte[] PLAIN_ECDSA_WITH_SHA3_224 = oid("0.4.0.127.0.7.1.1.4.1.8");
    public static final byte[] PLAIN_ECDSA_WITH_SHA3_256 = oid("0.4.0.127.0.7.1.1.4.1.9");
    public static final byte[] PLAIN_ECDSA_WITH_SHA3_384 = oid("0.4.0.127.0.7.1.1.4.1.10");
    public static final byte[] PLAIN_ECDSA_WITH_SHA3_512 = oid("0.4.0.127.0.7.1.1.4.1.11");

    // Name and subject directory attributes (X.520, RFC 4519, RFC 3739) and other names
    public static final byte[] COMMON_NAME = oid("2.5.4.3");
    public static final byte[] SURNAME = oid("2.5.4.4");
    public static final byte[] SERIAL_NUMBER = oid("2.5.4.5");
    public static final byte[] COUNTRY = oid("2.5.4.6");
    public static final byte[] LOCALITY = oid("2.5.4.7");
    public static final byte[] STATE = oid("2.5.4.8");
    public static final byte[] STREET = oid("2.5.4.9");
    public static final byte[] ORGANIZATION = oid("2.5.4.10");
    public static final byte[] ORGANIZATIONAL_UNIT = oid("2.5.4.11");
    public static final byte[] TITLE = oid("2.5.4.12");
    public static final byte[] DESCRIPTION = oid("2.5.4.13");
    public static final byte[] BUSINESS_CATEGORY = oid("2.5.4.15");
    public static final byte[] GIVEN_NAME = oid("2.5.4.42");
    public static final byte[] PSEUDONYM = oid("2.5.4.65");
    public static final byte[] OID_ROLE_SYNTAX = oid("2.5.4.72");
    /**
     * Arc 2342 takes two octets and arc 19200300, with a bit length of 25, takes four; both
     * identifiers in this pair have short names, UID and DC.
     */
    public static final byte[] USER_ID = oid("0.9.2342.19200300.100.1.1");
    public static final byte[] DOMAIN_COMPONENT = oid("0.9.2342.19200300.100.1.25");
    public static final byte[] DATE_OF_BIRTH = oid("1.3.6.1.5.5.7.9.1");
    public static final byte[] PLACE_OF_BIRTH = oid("1.3.6.1.5.5.7.9.2");
    public static final byte[] GENDER = oid("1.3.6.1.5.5.7.9.3");
    public static final byte[] COUNTRY_OF_CITIZENSHIP = oid("1.3.6.1.5.5.7.9.4");
    public static final byte[] PERMANENT_IDENTIFIER = oid("1.3.6.1.5.5.7.8.3");
    public static final byte[] MS_UPN = oid("1.3.6.1.4.1.311.20.2.3");
    public static final byte[] MS_CLIENT_ID = oid("1.3.6.1.4.1.311.21.20");
    public static final byte[] MS_CSP_PROVIDER = oid("1.3.6.1.4.1.311.13.2.2");
    public static final byte[] MS_OS_VERSION = oid("1.3.6.1.4.1.311.13.2.3");

    // Certificate and CRL extensions (RFC 5280 and others)
    public static final byte[] SUBJECT_DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
    public static final byte[] OID_SUBJECT_DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
    public static final byte[] OID_PERSONAL_ATTRIBUTES = oid("2.5.29.9");
    public static final byte[] SUBJECT_KEY_IDENTIFIER = oid("2.5.29.14");
    public static final byte[] KEY_USAGE = oid("2.5.29.15");
    public static final byte[] KEY_USAGE_OID = oid("2.5.29.15");
    public static final byte[] OID_KEY_USAGE = oid("2.5.29.15");
    public static final byte[] OID_PRIVATE_KEY_USAGE_PERIOD = oid("2.5.29.16");
    public static final byte[] SUBJECT_ALT_NAME = oid("2.5.29.17");
    public static final byte[] SUBJECT_ALT_NAME_OID = oid("2.5.29.17");
    public static final byte[] OID_SUBJECT_ALT_NAME = oid("2.5.29.17");
    public static final byte[] STATEMENT_SET = oid("2.5.29.17");
    public static final byte[] OID_STATEMENT_SET = oid("2.5.29.17");
    public static final byte[] ISSUER_ALT_NAME = oid("2.5.29.18");
    public static final byte[] OID_ISSUER_ALT_NAME = oid("2.5.29.18");
    public static final byte[] BASIC_CONSTRAINTS = oid("2.5.29.19");
    public static final byte[] BASIC_CONSTRAINTS_EXT = oid("2.5.29.19");
    public static final byte[] BASIC_CONSTRAINTS_OID = oid("2.5.29.19");
    public static final byte[] OID_BASIC_CONSTRAINTS = oid("2.5.29.19");
    public static final byte[] OID_BASIC_CONSTRAINTS_EXT = oid("2.5.29.10");
    public static final byte[] OID_BASIC_CONSTRAINTS_EXT_LEGACY = oid("2.5.29.10");
    public static final byte[] CRL_NUMBER = oid("2.5.29.20");
    public static final byte[] OID_CRL_NUMBER = oid("2.5.29.20");
    public static final byte[] CRL_REASON = oid("2.5.29.21");
    public static final byte[] REASON_CODE = oid("2.5.29.21");
    public static final byte[] ISSUING_DISTRIBUTION_POINT = oid("2.5.29.28");
    public static final byte[] OID_ISSUING_DISTRIBUTION_POINT = oid("2.5.29.28");
    public static final byte[] CERTIFICATE_ISSUER = oid("2.5.29.29");
    public static final byte[] CRL_CERT_ISSUER = oid("2.5.29.29");
    public static final byte[] CRL_ISSUER = oid("2.5.29.29");
    public static final byte[] OID_CRL_ISSUER = oid("2.5.29.29");
    public static final byte[] OID_NAME_CONSTRAINTS = oid("2.5.29.30");
    public static final byte[] CRL_DISTRIBUTION_POINTS = oid("2.5.29.31");
    /** The extension of CrlDistPointsExtension (the text of the value only): not fixed; 2.5.29.31 is read as CRLDistributionPoints. */
    public static final byte[] CRL_DIST_POINTS = null;
    /**
     * Like CRL_DIST_POINTS this is null: handing it to of() or the byte array constructor throws
     * IllegalArgumentException.
     */
    public static final byte[] OID_CRL_DIST_POINTS = null;
    public static final byte[] OID_CRL_DISTRIBUTION_POINTS = oid("2.5.29.31");
    public static final byte[] CERTIFICATE_POLICIES = oid("2.5.29.32");
    public static final byte[] CERT_POLICIES = oid("2.5.29.32");
    public static final byte[] OID_CERTIFICATE_POLICIES = oid("2.5.29.32");
    /** The extension of CertificatePoliciesExtension (tagged general names, no policy information): not fixed. */
    public static final byte[] OID_CERTIFICATE_POLICIES_2 = null;
    public static final byte[] OID_CERT_POLICIES_ALT = oid("2.5.29.32");
    public static final byte[] ANY_POLICY = oid("2.5.29.32.0");
    public static final byte[] POLICY_MAPPINGS = oid("2.5.29.33");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] OID_AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] OID_AUTHORITY_KEY_IDENTIFIER_2 = oid("2.5.29.1");
    public static final byte[] POLICY_CONSTRAINTS = oid("2.5.29.36");
    public static final byte[] OID_POLICY_CONSTRAINTS = oid("2.5.29.36");
    public static final byte[] EXT_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] EXT_KEY_USAGE_OID = oid("2.5.29.37");
    public static final byte[] OID_EXTENDED_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] OID_EXTENDED_KEY_USAGE_2 = oid("2.5.29.37");
    public static final byte[] ANY_EXTENDED_KEY_USAGE = oid("2.5.29.37.0");
    public static final byte[] OID_ANY_EXTENDED_KEY_USAGE = oid("2.5.29.37.0");
    public static final byte[] OID_FRESHEST_CRL = oid("2.5.29.46");
    public static final byte[] INHIBIT_ANY_POLICY = oid("2.5.29.54");
    public static final byte[] OID_INHIBIT_ANY_POLICY = oid("2.5.29.54");
    public static final byte[] OID_INHIBIT_ANY_POLICY_2 = oid("2.5.29.54");
    /**
     * Identifiers under 1.3.6.1.5.5.7 start with 2B 06 01 05 05 07, since 1*40+3 = 43 = 0x2B.
     */
    public static final byte[] AUTHORITY_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    public static final byte[] OID_AUTHORITY_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    public static final byte[] QC_STATEMENTS = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] QC_STATEMENTS_OID = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] OID_QC_STATEMENTS = oid("1.3.6.1.5.5.7.1.3");
    /**
     * LIABILITY_LIMIT_VALUE holds the same octets as QC_STATEMENTS.
     */
    public static final byte[] LIABILITY_LIMIT_VALUE = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] ACME_IDENTIFIER = oid("1.3.6.1.5.5.7.1.31");
    public static final byte[] OID_ACME_IDENTIFIER = oid("1.3.6.1.5.5.7.1.31");
    /**
     * Arc 113730 is 6*16384 + 120*128 + 66, so it takes the three octets 0x86 0xF8 0x42.
     */
    public static final byte[] NETSCAPE_CERT_TYPE = oid("2.16.840.1.113730.1.1");
    public static final byte[] OID_NETSCAPE_CERT_TYPE = oid("2.16.840.1.113730.1.1");
    public static final byte[] OID_ENTRUST_VERSION_INFO = oid("1.2.840.113533.7.65.0");

    // Common PKI (ISIS-MTT) attributes and extensions
    public static final byte[] OID_PROCURATION = oid("1.3.36.8.3.2");
    public static final byte[] PROCURATION = oid("1.3.36.8.3.2");
    public static final byte[] ADMISSION = oid("1.3.36.8.3.3");
    public static final byte[] ADMISSIONS = oid("1.3.36.8.3.3");
    public static final byte[] OID_ADMISSIONS = oid("1.3.36.8.3.3");
    public static final byte[] OID_MONETARY_VALUE = oid("1.3.36.8.3.4");
    /**
     * LIABILITY_FLAG shares 1.3.36.8.3.4 with OID_MONETARY_VALUE, and LIABILITY_RESTRICTION below
     * shares 1.3.36.8.3.8 with RESTRICTION.
     */
    public static final byte[] LIABILITY_FLAG = oid("1.3.36.8.3.4");
    public static final byte[] OID_DECLARATION_OF_MAJORITY = oid("1.3.36.8.3.5");
    public static final byte[] RESTRICTION = oid("1.3.36.8.3.8");
    public static final byte[] LIABILITY_RESTRICTION = oid("1.3.36.8.3.8");
    public static final byte[] OID_RETRIEVE_IF_ALLOWED = oid("1.3.36.8.3.9");
    public static final byte[] RETRIEVE_IF_ALLOWED_OID = oid("1.3.36.8.3.9");
    public static final byte[] OID_ISIS_REQ_CERT = oid("1.3.36.8.3.10");
    public static final byte[] ISIS_REQ_CERT_OID = oid("1.3.36.8.3.10");
    public static final byte[] OID_CERTIFICATE_HASH_INFO = oid("1.3.36.8.3.13");
    public static final byte[] CERTIFICATE_HASH_INFO = oid("1.3.36.8.3.13");
    /**
     * Arc 8301 is 64*128 + 109, giving 0xC0 0x6D; VALIDITY_MODEL_CHAIN appends arc 1 to
     * OID_VALIDITY_MODEL.
     */
    public static final byte[] OID_VALIDITY_MODEL = oid("1.3.6.1.4.1.8301.3.5");
    public static final byte[] VALIDITY_MODEL_CHAIN = oid("1.3.6.1.4.1.8301.3.5.1");

    // Qualified certificate statements (ETSI EN 319 412-5)
    public static final byte[] QC_TYPE_ID = oid("0.4.0.1862.1.6");
    public static final byte[] ELECTRONIC_SIGNATURES = oid("0.4.0.1862.1.6.1");
    public static final byte[] ELECTRONIC_SEALS = oid("0.4.0.1862.1.6.2");
    public static final byte[] WEBSITE_AUTHENTICATION = oid("0.4.0.1862.1.6.3");
    public static final byte[] LEGISLATION_ID = oid("0.4.0.1862.1.7");

    // Extended key usages
    public static final byte[] SERVER_AUTH = oid("1.3.6.1.5.5.7.3.1");
    public static final byte[] OID_SERVER_AUTH = oid("1.3.6.1.5.5.7.3.1");
    public static final byte[] CLIENT_AUTH = oid("1.3.6.1.5.5.7.3.2");
    public static final byte[] OID_CLIENT_AUTH = oid("1.3.6.1.5.5.7.3.2");
    public static final byte[] CODE_SIGNING = oid("1.3.6.1.5.5.7.3.3");
    public static final byte[] OID_CODE_SIGNING = oid("1.3.6.1.5.5.7.3.3");
    public static final byte[] EMAIL_PROTECTION = oid("1.3.6.1.5.5.7.3.4");
    public static final byte[] OID_EMAIL_PROTECTION = oid("1.3.6.1.5.5.7.3.4");
    public static final byte[] OID_IPSEC_END_SYSTEM = oid("1.3.6.1.5.5.7.3.5");
    public static final byte[] OID_IPSEC_TUNNEL = oid("1.3.6.1.5.5.7.3.6");
    public static final byte[] OID_IPSEC_USER = oid("1.3.6.1.5.5.7.3.7");
    public static final byte[] TIME_STAMPING = oid("1.3.6.1.5.5.7.3.8");
    public static final byte[] OID_TIME_STAMPING = oid("1.3.6.1.5.5.7.3.8");
    public static final byte[] OCSP_SIGNING = oid("1.3.6.1.5.5.7.3.9");
    public static final byte[] OID_OCSP_SIGNING = oid("1.3.6.1.5.5.7.3.9");
    /**
     * The last arc 36 still fits one octet (0x24), as any arc below 128 does.
     */
    public static final byte[] DOCUMENT_SIGNING = oid("1.3.6.1.5.5.7.3.36");
    public static final byte[] IPSEC_IKE = oid("1.3.6.1.5.5.7.3.17");
    public static final byte[] KDC_AUTH = oid("1.3.6.1.5.2.3.5");
    public static final byte[] OID_SERVER_GATED_CRYPTO = oid("1.3.6.1.4.1.311.10.3.3");
    public static final byte[] SMARTCARD_LOGON = oid("1.3.6.1.4.1.311.20.2.2");
    /**
     * Arc 2231 is 17*128 + 55, giving the two octets 0x91 0x37.
     */
    public static final byte[] TRUST_LIST_SIGNING = oid("0.4.0.2231.3.0");

    // Access methods and OCSP (RFC 5280, RFC 6960, RFC 5940, RFC 4211)
    public static final byte[] AD_OCSP = oid("1.3.6.1.5.5.7.48.1");
    public static final byte[] AD_CA_ISSUERS = oid("1.3.6.1.5.5.7.48.2");
    public static final byte[] AD_TIMESTAMPING = oid("1.3.6.1.5.5.7.48.3");
    public static final byte[] AD_DVCS = oid("1.3.6.1.5.5.7.48.4");
    public static final byte[] AD_CA_REPOSITORY = oid("1.3.6.1.5.5.7.48.5");
    public static final byte[] OCSP_BASIC = oid("1.3.6.1.5.5.7.48.1.1");
    public static final byte[] BASIC_OCSP_RESPONSE = oid("1.3.6.1.5.5.7.48.1.1");
    public static final byte[] OCSP_NONCE = oid("1.3.6.1.5.5.7.48.1.2");
    /** The extension AnyValue stands for: the nonce of OCSP requests and responses (OcspRequest, OcspResponse#getNonce). */
    public static final byte[] ANY_VALUE_OID = OCSP_NONCE;
    /**
     * OID_ANY_VALUE and ANY_VALUE_OID refer to the very array of OCSP_NONCE, not a copy, so the
     * three names share one byte array.
     */
    public static final byte[] OID_ANY_VALUE = OCSP_NONCE;
    public static final byte[] OCSP_RESPONSE_OID = oid("1.3.6.1.5.5.7.48.1.4");
    public static final byte[] OID_OCSP_RESPONSE_TYPES = oid("1.3.6.1.5.5.7.48.1.4");
    public static final byte[] NULL_EXT_OID = oid("1.3.6.1.5.5.7.48.1.5");
    public static final byte[] OID_NULL_EXT = oid("1.3.6.1.5.5.7.48.1.5");
    public static final byte[] ARCHIVE_CUTOFF = oid("1.3.6.1.5.5.7.48.1.6");
    public static final byte[] ARCHIVE_CUTOFF_OID = oid("1.3.6.1.5.5.7.48.1.6");
    public static final byte[] OID_ARCHIVE_CUTOFF = oid("1.3.6.1.5.5.7.48.1.6");
    public static final byte[] OID_SERVICE_LOCATOR = oid("1.3.6.1.5.5.7.48.1.7");
    /**
     * OCSP_RESPONSE holds 1.3.6.1.5.5.7.16.2, a different identifier from OCSP_RESPONSE_OID and
     * OID_OCSP_RESPONSE_TYPES.
     */
    public static final byte[] OCSP_RESPONSE = oid("1.3.6.1.5.5.7.16.2");
    public static final byte[] REG_TOKEN = oid("1.3.6.1.5.5.7.5.1.1");

    // CMS content types and attributes (RFC 5652, RFC 2985, RFC 5126, ETSI EN 319 122)
    public static final byte[] DATA = oid("1.2.840.113549.1.7.1");
    public static final byte[] DATA_OID = oid("1.2.840.113549.1.7.1");
    public static final byte[] ID_DATA = oid("1.2.840.113549.1.7.1");
    public static final byte[] ID_SIGNED_DATA = oid("1.2.840.113549.1.7.2");
    public static final byte[] SIGNED_DATA_OID = oid("1.2.840.113549.1.7.2");
    public static final byte[] ENVELOPED_DATA = oid("1.2.840.113549.1.7.3");
    public static final byte[] ENVELOPED_DATA_OID = oid("1.2.840.113549.1.7.3");
    public static final byte[] ENCRYPTED_DATA_OID = oid("1.2.840.113549.1.7.6");
    public static final byte[] ID_CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
    public static final byte[] ID_MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
    public static final byte[] ID_SIGNING_TIME = oid("1.2.840.113549.1.9.5");
    public static final byte[] ATTR_COUNTER_SIGNATURES = oid("1.2.840.113549.1.9.6");
    public static final byte[] EXTENSION_REQUEST = oid("1.2.840.113549.1.9.14");
    public static final byte[] SMIME_CAPABILITIES = oid("1.2.840.113549.1.9.15");
    public static final byte[] FRIENDLY_NAME = oid("1.2.840.113549.1.9.20");
    public static final byte[] TST_INFO = oid("1.2.840.113549.1.9.16.1.4");
    public static final byte[] ATTR_CONTENT_HINT = oid("1.2.840.113549.1.9.16.2.4");
    public static final byte[] ENCRYPTION_KEY_PREFERENCE = oid("1.2.840.113549.1.9.16.2.11");
    public static final byte[] ATTR_SIGNING_CERT = oid("1.2.840.113549.1.9.16.2.12");
    /**
     * ID_AA_SIGNATURE_TIME_STAMP and ATTR_SIG_TIMESTAMP, like the ID_AA_SIG_POLICY_ID and
     * ATTR_SIGNATURE_POLICY pair below, hold equal octets.
     */
    public static final byte[] ID_AA_SIGNATURE_TIME_STAMP = oid("1.2.840.113549.1.9.16.2.14");
    public static final byte[] ATTR_SIG_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.14");
    public static final byte[] ID_AA_SIG_POLICY_ID = oid("1.2.840.113549.1.9.16.2.15");
    public static final byte[] ATTR_SIGNATURE_POLICY = oid("1.2.840.113549.1.9.16.2.15");
    public static final byte[] ATTR_COMMITMENT = oid("1.2.840.113549.1.9.16.2.16");
    public static final byte[] ATTR_SIGNER_ATTRS = oid("1.2.840.113549.1.9.16.2.18");
    public static final byte[] SIGNER_ATTRIBUTES = oid("1.2.840.113549.1.9.16.2.18");
    public static final byte[] ATTR_CONTENT_TIMESTAMP = oid("1.2.840.113549.1.9.16.2.20");
    public static final byte[] REVOCATION_VALUES = oid("1.2.840.113549.1.9.16.2.24");
    /**
     * ArchiveTimeStampV3Attribute passes this constant to of() as its attribute type.
     */
    public static final byte[] ATTR_ARCHIVE_V3 = oid("0.4.0.1733.2.4");
    /**
     * ATTR_REVOCATION holds 1.2.840.113583.1.1.8, a different identifier from REVOCATION_VALUES
     * and ATTR_LTES, which share 1.2.840.113549.1.9.16.2.24.
     */
    public static final byte[] ATTR_REVOCATION = oid("1.2.840.113583.1.1.8");
    /** id-aa-ets-revocationValues (RFC 5126): the CRLs and OCSP responses of a long term signature. */
    public static final byte[] ATTR_LTES = oid("1.2.840.113549.1.9.16.2.24");

    // Content and key encryption (NIST CSOR, RFC 8018, RFC 5753)
    public static final byte[] AES_128_CBC = oid("2.16.840.1.101.3.4.1.2");
    public static final byte[] AES128_CBC_OID = oid("2.16.840.1.101.3.4.1.2");
    public static final byte[] AES_128_WRAP = oid("2.16.840.1.101.3.4.1.5");
    public static final byte[] AES_192_CBC = oid("2.16.840.1.101.3.4.1.22");
    public static final byte[] AES192_CBC_OID = oid("2.16.840.1.101.3.4.1.22");
    public static final byte[] AES_192_WRAP = oid("2.16.840.1.101.3.4.1.25");
    public static final byte[] AES_256_CBC = oid("2.16.840.1.101.3.4.1.42");
    public static final byte[] AES256_CBC_OID = oid("2.16.840.1.101.3.4.1.42");
    public static final byte[] AES_256_WRAP = oid("2.16.840.1.101.3.4.1.45");
    public static final byte[] TRIPLE_DES_CBC = oid("1.2.840.113549.3.7");
    public static final byte[] DES_CBC_OID = oid("1.3.14.3.2.7");
    public static final byte[] RC2_CBC_OID = oid("1.2.840.113549.3.2");
    public static final byte[] PBKDF2_OID = oid("1.2.840.113549.1.5.12");
    public static final byte[] PBES2_OID = oid("1.2.840.113549.1.5.13");
    /**
     * Arc 132 is one group of 128 plus 4, so it takes the two octets 0x81 0x04.
     */
    public static final byte[] KEY_AGREE_ALG = oid("1.3.132.1.11.1");
    /** The digest of RsaPadding.encodeDigestInfo(digest): SHA-256, the digest of the certificates the program signs. */
    public static final byte[] DIGEST_INFO_ALGORITHM = SHA256;
    /** attributeCertificateAttribute (X.509): each value one attribute certificate. */
    public static final byte[] ATTR_CERTIFICATE = oid("2.5.4.58");

    // Identifiers whose value is not fixed by a public standard (vendor, deployment or
    // profile specific): null until configured, they match no object identifier.
    public static final byte[] AD_TRANSACTION_COORDINATOR = null;
    /**
     * Passing any of the null constants in this block to of(), a synonym of it or the byte array
     * constructor throws IllegalArgumentException, so callers must check for null before building
     * an object.
     */
    public static final byte[] ATTRIBUTE_CERTIFICATE = null;
    public static final byte[] ATTRIBUTE_TYPE = null;
    /**
     * ATTR_ATS_HASH_A and ATTR_ATS_HASH_B are set and hold different identifiers, so a check
     * against one does not accept the other.
     */
    public static final byte[] ATTR_ATS_HASH_A = oid("0.4.0.19122.1.5");
    public static final byte[] ATTR_ATS_HASH_B = oid("0.4.0.1733.2.5");
    public static final byte[] ATTR_ENCODED_TIME_A = null;
    public static final byte[] ATTR_ENCODED_TIME_B = null;
    public static final byte[] ATTR_PRODUCT = null;
    public static final byte[] AUTHORITY_REVOCATION_PASSWORD = null;
    public static final byte[] CZECH_IK_MPSV_ID = null;
    public static final byte[] DEFAULT_DIGEST_ALGORITHM = null;
    /** The digest of new archive time stamps (RFC 4998 names SHA-256 for evidence records): id-sha256. */
    public static final byte[] DEFAULT_DIGEST_OID = oid("2.16.840.1.101.3.4.2.1");
    /** The digest a signer's S/MIME capabilities name (RFC 8551): id-sha256. */
    public static final byte[] DIGEST_CAPABILITY = oid("2.16.840.1.101.3.4.2.1");
    public static final byte[] EMPTY_EXT_OID = null;
    public static final byte[] GENERAL_INFO = null;
    public static final byte[] INSERT_POSITION_OID = null;
    public static final byte[] ISSUER_DN_OTHER_NAME = null;
    public static final byte[] LEGACY_OID_A = null;
    public static final byte[] LEGACY_OID_B = null;
    public static final byte[] LEGACY_OID_C = null;
    public static final byte[] OBJECT_DIGEST = null;
    public static final byte[] OID_AUTHORITY_INFO_ACCESS_LEGACY = null;
    public static final byte[] OID_AUTHORITY_REVOCATION_PASSWORD = null;
    public static final byte[] OID_DATE_VALUE = null;
    public static final byte[] OID_DELEGATING_VALUE = null;
    public static final byte[] OID_DELEGATING_VALUE_LEGACY = null;
    public static final byte[] OID_EMPTY = null;
    public static final byte[] OID_INDEX_PAIR = null;
    public static final byte[] OID_INTEGER_VALUE = null;
    public static final byte[] OID_LEGISLATION_COUNTRIES = null;
    public static final byte[] OID_MONETARY_VALUE_LEGACY = null;
    public static final byte[] OID_OBJECT_DIGEST = null;
    public static final byte[] OID_QC_TYPES = null;
    public static final byte[] OID_RAW_VALUE = null;
    public static final byte[] OID_REGISTRATION_NUMBER = null;
    public static final byte[] OID_REGISTRATION_NUMBER_LEGACY = null;
    public static final byte[] OID_REVOCATION_PASSWORD = null;
    public static final byte[] OID_STRING_VALUE = null;
    public static final byte[] OID_STRING_VALUE_EXT = null;
    public static final byte[] OID_TEXT_EXTENSION_ONE = null;
    public static final byte[] OID_TEXT_EXTENSION_TWO = null;
    public static final byte[] OID_TIME_STATEMENT = null;
    public static final byte[] OID_TIME_VALUE = null;
    public static final byte[] OID_TIMING_POLICY = null;
    public static final byte[] OID_UNKNOWN_EXT = null;
    public static final byte[] OID_UNRECOGNIZED_A = null;
    public static final byte[] OID_UNRECOGNIZED_B = null;
    public static final byte[] OID_UNRECOGNIZED_C = null;
    public static final byte[] OPAQUE_DATA_OID = null;
    public static final byte[] PACE_OID = null;
    public static final byte[] PACE_PROTOCOL = null;
    public static final byte[] PERSONAL_DATA = null;
    public static final byte[] PKCS12_PBE_OID = null;
    public static final byte[] PRODUCT_NAME_OID = null;
    public static final byte[] PRODUCT_OID = null;
    public static final byte[] PRODUCT_VERSION_OID = null;
    /**
     * QC_STATEMENTS_LEGACY is set, with the octets of QC_STATEMENTS.
     */
    public static final byte[] QC_STATEMENTS_LEGACY = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] REGISTRATION_NUMBER = null;
    public static final byte[] REGISTRATION_NUMBER_OID = null;
    public static final byte[] REVOCATION_PASSWORD = null;
    public static final byte[] RSA_SIGNATURE = null;
    public static final byte[] SHA1_WITH_RSA_ALT = null;
    public static final byte[] SIGNATURE_ALGORITHM = null;
    /** The signature algorithm a signer's S/MIME capabilities name (RFC 8551): sha256WithRSAEncryption. */
    public static final byte[] SIGNATURE_CAPABILITY = oid("1.2.840.113549.1.1.11");
    public static final byte[] SIGNATURE_OID = null;
    public static final byte[] SIGN_ALG = null;
    public static final byte[] SPECIAL_TYPE_OID_1 = null;
    public static final byte[] SPECIAL_TYPE_OID_2 = null;
    public static final byte[] SPECIAL_TYPE_OID_3 = null;
    public static final byte[] SWISS_ZEFIX_ID = null;
    public static final byte[] TEXT_EXTENSION_ONE = null;
    public static final byte[] TEXT_EXTENSION_TWO = null;
    public static final byte[] TIMESTAMP_POLICY = null;
    public static final byte[] TIME_STATEMENT = null;
    public static final byte[] TIMING_POLICY = null;
    public static final byte[] WRAPPED_ITEM_OID = null;

    /** Shared objects of the identifiers asked for by of(byte[]), by dotted form. */
    private static final Map<String, Asn1ObjectId> INTERNED = new ConcurrentHashMap<>();

    /** Short names of name attributes and elliptic curves. */
    private static final Map<String, String> SHORT_NAMES = new HashMap<>();

    static {
        // Pairs of dotted form and short name, read two at a time by the loop below; an odd count
        // would index past the end and make class initialization fail.
        String[] names = {
            "2.5.4.3", "CN", "2.5.4.4", "SURNAME", "2.5.4.5", "SERIALNUMBER", "2.5.4.6", "C",
            "2.5.4.7", "L", "2.5.4.8", "ST", "2.5.4.9", "STREET", "2.5.4.10", "O", "2.5.4.11", "OU",
            "2.5.4.12", "T", "2.5.4.13", "DESCRIPTION", "2.5.4.15", "BUSINESSCATEGORY",
            "2.5.4.17", "POSTALCODE", "2.5.4.42", "GIVENNAME", "2.5.4.43", "INITIALS",
            "2.5.4.46", "DNQUALIFIER", "2.5.4.65", "PSEUDONYM", "2.5.4.97", "ORGANIZATIONIDENTIFIER",
            "0.9.2342.19200300.100.1.1", "UID", "0.9.2342.19200300.100.1.25", "DC",
            "1.2.840.113549.1.9.1", "E",
            "1.2.840.10045.3.1.1", "secp192r1", "1.3.132.0.33", "secp224r1",
            "1.2.840.10045.3.1.7", "secp256r1", "1.3.132.0.34", "secp384r1",
            "1.3.132.0.35", "secp521r1", "1.3.132.0.10", "secp256k1",
            "1.3.36.3.3.2.8.1.1.5", "brainpoolP224r1", "1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1",
            "1.3.36.3.3.2.8.1.1.9", "brainpoolP320r1", "1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1",
            "1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1",
        };
        // SHORT_NAMES is filled only here, during class initialization, and afterwards only read
        // by getShortName().
        for (int i = 0; i < names.length; i += 2) {
            SHORT_NAMES.put(names[i], names[i + 1]);
        }
    }

    /** The dotted form, computed on first use. */
    private transient String identifier;

    /**
     * Constructs an object identifier from the content octets of its DER encoding.
     *
     * @throws IllegalArgumentException if the octets are no valid identifier
     */
    public Asn1ObjectId(byte[] bytes) {
        // Null constants passed in end here, with the same message of() gives.
        if (null == bytes) {
            throw new IllegalArgumentException("No value is known for this object identifier.");
        }
        // Decoding before storing checks the octets: an empty array, a last octet with bit 8 set
        // or an arc beginning with 0x80 throws before any content is set.
        this.identifier = toDotted(bytes);
        // The clone keeps this object apart from the caller's array, which may be one of the
        // public constant arrays.
        this.setContent(bytes.clone());
    }

    /**
     * Constructs an object identifier from its dotted form, such as "2.5.29.15".
     *
     * @throws IllegalArgumentException if the string is no valid identifier
     */
    public Asn1ObjectId(String dotted) {
        this.setContent(oid(dotted));
        this.identifier = toDotted(this.content);
    }

    /**
     * Encodes a dotted identifier as DER content octets.
     *
     * @throws IllegalArgumentException if the string is no valid identifier
     */
    public static byte[] oid(String dotted) {
        String[] parts = dotted.trim().split("\\.");
        // A single arc cannot form the combined first value, so "2" alone is rejected.
        if (parts.length < 2) {
            throw new IllegalArgumentException("Object identifier needs two arcs at least: " + dotted);
        }
        BigInteger[] arcs = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Empty parts, as in "1..2" or ".1.2", and parts with signs or other non-digit
            // characters are rejected here before BigInteger sees them.
            if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit)) {
                throw new IllegalArgumentException("Invalid arc '" + parts[i]
                        + "' in object identifier " + dotted);
            }
            // BigInteger keeps arcs beyond the long range exact, and writeArc encodes any size.
            arcs[i] = new BigInteger(parts[i]);
        }
        // intValue() is read before the range check, but that check tests the full BigInteger, so
        // a huge first arc is still rejected.
        int first = arcs[0].intValue();
        // The first arc must be 0, 1 or 2, and under 0 or 1 the second must be at most 39, because
        // both share one value, 40 times the first plus the second; under 2 the second arc is
        // unbounded, e.g. "2.100" gives 180.
        if (arcs[0].compareTo(BigInteger.valueOf(2)) > 0
                || (first < 2 && arcs[1].compareTo(BigInteger.valueOf(39)) > 0)) {
            throw new IllegalArgumentException("Invalid first arcs in object identifier " + dotted);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeArc(out, BigInteger.valueOf(40L * first).add(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            writeArc(out, arcs[i]);
        }
        return out.toByteArray();
    }

    /** Writes one arc in base 128, bit 8 set on all but the last octet. */
    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        // Seven bits per octet: an arc with bit length 10, such as 840, needs (10+6)/7 = 2 octets,
        // and arc 0, with bit length 0, still gets one octet through the max with 1.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            // Walking the groups from most to least significant writes big-endian base 128; 840
            // gives 6 then 72.
            int b = arc.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    /**
     * Decodes DER content octets to the dotted form.
     *
     * @throws IllegalArgumentException if the octets are no valid identifier
     */
    private static String toDotted(byte[] bytes) {
        // An empty array names no arcs, so of() and the constructor reject it.
        if (bytes.length == 0) {
            throw new IllegalArgumentException("Empty object identifier.");
        }
        // If the last octet still has bit 8 set, the final arc never ends and the array is cut
        // short.
        if ((bytes[bytes.length - 1] & 0x80) != 0) {
            throw new IllegalArgumentException("Truncated object identifier.");
        }
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean firstArc = true;
        boolean arcStart = true;
        for (byte b : bytes) {
            // DER needs each arc in the fewest octets; an arc beginning with 0x80 would carry a
            // leading zero group, so it is refused.
            if (arcStart && (b & 0xff) == 0x80) {
                throw new IllegalArgumentException("Object identifier arc with leading zero octet.");
            }
            // Each octet adds its low seven bits to the arc being built, most significant group
            // first.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            // A clear bit 8 ends the current arc, and the next octet starts a new one.
            arcStart = (b & 0x80) == 0;
            if (arcStart) {
                if (firstArc) {
                    // The first decoded value holds two arcs: below 40 the first is 0, from 40 to
                    // 79 it is 1, and from 80 on it is always 2 with the rest as second arc; e.g.
                    // 42 gives 1.2, 85 gives 2.5 and 180 gives 2.100.
                    int first = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
                    firstArc = false;
                } else {
                    sb.append('.').append(arc);
                }
                // Resetting makes the next arc start from zero.
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    /**
     * Get the shared object of the identifier given by its DER content octets, such as one of
     * the constants.
     *
     * @throws IllegalArgumentException if the octets are null or no valid identifier
     */
    public static Asn1ObjectId of(byte[] bytes) {
        if (null == bytes) {
            throw new IllegalArgumentException("No value is known for this object identifier.");
        }
        Asn1ObjectId id = new Asn1ObjectId(bytes);
        // putIfAbsent is atomic on the concurrent map: the first object stored for a dotted form
        // wins, and each later call with equal octets, from any thread, returns that one while its
        // own new object is dropped.
        Asn1ObjectId shared = INTERNED.putIfAbsent(id.identifier, id);
        return null == shared ? id : shared;
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId intern(byte[] bytes) {
        // Each synonym from here to fromBytes passes its argument to of() unchanged, so all return
        // the same shared objects and throw the same exceptions.
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId valueOf(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId getInstance(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId fromIdentifier(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId create(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId copyOf(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId toExtensionOid(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId get(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId forConstant(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId forId(byte[] bytes) {
        return of(bytes);
    }

    /** Same as of(byte[]). */
    public static Asn1ObjectId fromBytes(byte[] bytes) {
        return of(bytes);
    }

    /**
     * Get the shared object of the identifier given in dotted form.
     *
     * @throws IllegalArgumentException if the string is no valid identifier
     */
    public static Asn1ObjectId fromString(String dotted) {
        return of(oid(dotted));
    }

    /**
     * Whether this is the identifier with the given DER content octets (false for null).
     */
    public boolean matches(byte[] bytes) {
        // Compares content octets only, so a full encoding with tag and length does not match;
        // equalsOid accepts both.
        return null != bytes && Arrays.equals(this.content, bytes);
    }

    /** Same as matches(byte[]). */
    public boolean isEqualTo(byte[] bytes) {
        return matches(bytes);
    }

    /** Same as matches(byte[]). */
    public boolean contentEquals(byte[] bytes) {
        return matches(bytes);
    }

    /**
     * Get the dotted form, such as "2.5.29.15"
     */
    public String getIdentifier() {
        // identifier is transient, so after deserialization it is null and is decoded again here
        // from content on the first call.
        if (null == this.identifier) {
            this.identifier = toDotted(this.content);
        }
        return this.identifier;
    }

    /** Same as getIdentifier(). */
    public String toOidString() {
        return getIdentifier();
    }

    /** Same as getIdentifier(). */
    public String getId() {
        return getIdentifier();
    }

    /** Same as getIdentifier(). */
    public String getValue() {
        return getIdentifier();
    }

    /** Same as getIdentifier(). */
    public String toDottedString() {
        return getIdentifier();
    }

    /** Same as getIdentifier(). */
    public String getAlgorithm() {
        return getIdentifier();
    }

    /**
     * Get the DER content octets
     */
    public byte[] getOidValue() {
        // Returns a copy, so callers may change it without touching this object.
        return this.content.clone();
    }

    /**
     * The DER content octets; reading them cannot fail here.
     */
    @Override
    public byte[] getContent() {
        // Returns the object's own array, not a copy; writing to it changes what equals, hashCode
        // and encodeTo see, so callers must not write to it and should use getOidValue() for a
        // copy they can change.
        return this.content;
    }

    /** Same as getOidValue(). */
    public byte[] getOid() {
        return getOidValue();
    }

    /**
     * Whether this is the identifier with the given DER content octets or whole DER encoding.
     */
    public boolean equalsOid(byte[] bytes) {
        // The fallback compares with getEncoded(), the whole encoding; for KEY_USAGE that is 06 03
        // 55 1D 0F, while matches alone accepts only 55 1D 0F.
        return matches(bytes) || Arrays.equals(this.getEncoded(), bytes);
    }

    /**
     * Get the short name of a name attribute ("CN", "O", ...) or the name of an elliptic curve
     * ("secp256r1", "brainpoolP256r1", ...), else the dotted form.
     */
    public String getShortName() {
        String name = SHORT_NAMES.get(getIdentifier());
        return null == name ? getIdentifier() : name;
    }

    /**
     * Get the length of the content
     * 
     * @return the length of the content
     */
    public long getContentLength() {
        // Counts content octets only, without tag and length.
        return this.content.length;
    }

    /**
     * Get the encoded byte's length
     * 
     * @return the encoded byte's length
     */
    public long getEncodedLength() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            long cL = this.getContentLength();
            // The header goes to a scratch stream only to learn its size, which is added to the
            // content length; for 3 content octets DER adds one tag and one length octet, giving
            // 5.
            return cL + Asn1Parser.writeTagAndLength(baos, 6, false, false, cL);
        } catch (IOException e) {
            // An in-memory stream does not fail on write, so the checked IOException is turned
            // into an Error instead of being declared.
            throw new Error("IOException baosO: " + e.getMessage(), e);
        }
    }

    public void encodeTo(OutputStream out) throws IOException {
        // Writes the header for universal tag 6 with the content length, then the content octets,
        // giving the full encoding that getEncodedLength() measures.
        Asn1Parser.writeTagAndLength(out, 6, false, false, this.getContentLength());
        out.write(this.content);
    }

    @Override
    public boolean equals(Object o) {
        // Compares content octets, so two objects made apart from equal arrays are equal even if
        // only one came from of().
        return o instanceof Asn1ObjectId && Arrays.equals(((Asn1ObjectId) o).content, this.content);
    }

    @Override
    public int hashCode() {
        // Hashes the same content octets equals compares, so the two agree for hash keys.
        return Arrays.hashCode(this.content);
    }

    @Override
    public String toIndentedString(String indent, boolean omitIndent) {
        // Renders only the dotted form, with indent put before it when omitIndent is true.
        return (omitIndent ? indent : "") + getIdentifier();
    }
}
