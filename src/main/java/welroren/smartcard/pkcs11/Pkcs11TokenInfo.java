/*
 * Value holder for a PKCS#11 token description: every field is set once in the constructor and
 * read through a getter, and there are no setters. The constructor takes the members of
 * CK_TOKEN_INFO in the standard's order, with each CK_VERSION split into a major and a minor int.
 */
package welroren.smartcard.pkcs11;

/**
 * The description of a PKCS#11 token (CK_TOKEN_INFO) as the library reports it for a slot.
 */
public class Pkcs11TokenInfo {

    private String label;
    private String manufacturerID;
    private String model;
    /**
     * Raw serial bytes, unlike the strings above; the array is kept and returned as passed.
     */
    private byte[] serialNumber;
    /**
     * Bit mask of the CKF_ token flags defined by PKCS#11, kept undecoded, so callers test the
     * bits themselves.
     */
    private long flags;
    /**
     * The session, PIN and memory counts are CK_ULONG values stored in signed longs. A value with
     * all bits set, the standard's marker for unavailable information, reads as -1 here if passed
     * on unchanged; 0 in a maximum session count means effectively infinite.
     */
    private long ulMaxSessionCount;
    private long ulSessionCount;
    private long ulMaxRwSessionCount;
    private long ulRwSessionCount;
    /**
     * The PIN length bounds the token reports; for example, 4 and 8 mean the token accepts PINs of
     * four to eight characters.
     */
    private long ulMaxPinLen;
    private long ulMinPinLen;
    /**
     * Total and free memory come in a pair for each kind of memory, so used memory is total minus
     * free; for example, 32768 total and 20480 free means 12288 bytes are used.
     */
    private long ulTotalPublicMemory;
    private long ulFreePublicMemory;
    private long ulTotalPrivateMemory;
    private long ulFreePrivateMemory;
    /**
     * A hardware version 2.1 arrives as major 2 and minor 1.
     */
    private int hardwareVersionMajor;
    private int hardwareVersionMinor;
    private int firmwareVersionMajor;
    private int firmwareVersionMinor;
    /**
     * The token clock as text; PKCS#11 defines it only for tokens that have a clock.
     */
    private String utcTime;

    public Pkcs11TokenInfo(String label, String manufacturerID, String model, byte[] serialNumber, long flags,
            long ulMaxSessionCount, long ulSessionCount, long ulMaxRwSessionCount, long ulRwSessionCount, long ulMaxPinLen,
            long ulMinPinLen, long ulTotalPublicMemory, long ulFreePublicMemory, long ulTotalPrivateMemory, long ulFreePrivateMemory,
            int hardwareVersionMajor, int hardwareVersionMinor, int firmwareVersionMajor, int firmwareVersionMinor, String utcTime) {
        this.label = label;
        this.manufacturerID = manufacturerID;
        this.model = model;
        this.serialNumber = serialNumber;
        this.flags = flags;
        this.ulMaxSessionCount = ulMaxSessionCount;
        this.ulSessionCount = ulSessionCount;
        this.ulMaxRwSessionCount = ulMaxRwSessionCount;
        this.ulRwSessionCount = ulRwSessionCount;
        this.ulMaxPinLen = ulMaxPinLen;
        this.ulMinPinLen = ulMinPinLen;
        this.ulTotalPublicMemory = ulTotalPublicMemory;
        this.ulFreePublicMemory = ulFreePublicMemory;
        this.ulTotalPrivateMemory = ulTotalPrivateMemory;
        this.ulFreePrivateMemory = ulFreePrivateMemory;
        this.hardwareVersionMajor = hardwareVersionMajor;
        this.hardwareVersionMinor = hardwareVersionMinor;
        this.firmwareVersionMajor = firmwareVersionMajor;
        this.firmwareVersionMinor = firmwareVersionMinor;
        this.utcTime = utcTime;
    }

    public String getLabel() {
        return label;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public String getModel() {
        return model;
    }

    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public long getFlags() {
        return flags;
    }

    public long getUlMaxSessionCount() {
        return ulMaxSessionCount;
    }

    public long getUlSessionCount() {
        return ulSessionCount;
    }

    public long getUlMaxRwSessionCount() {
        return ulMaxRwSessionCount;
    }

    public long getUlRwSessionCount() {
        return ulRwSessionCount;
    }

    public long getUlMaxPinLen() {
        return ulMaxPinLen;
    }

    public long getUlMinPinLen() {
        return ulMinPinLen;
    }

    public long getUlTotalPublicMemory() {
        return ulTotalPublicMemory;
    }

    public long getUlFreePublicMemory() {
        return ulFreePublicMemory;
    }

    public long getUlTotalPrivateMemory() {
        return ulTotalPrivateMemory;
    }

    public long getUlFreePrivateMemory() {
        return ulFreePrivateMemory;
    }

    public int getHardwareVersionMajor() {
        return hardwareVersionMajor;
    }

    public int getHardwareVersionMinor() {
        return hardwareVersionMinor;
    }

    public int getFirmwareVersionMajor() {
        return firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
        return firmwareVersionMinor;
    }

    public String getUtcTime() {
        return utcTime;
    }

}
