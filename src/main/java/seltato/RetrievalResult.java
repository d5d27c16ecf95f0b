package seltato;

/**
 * The result of retrieving one archive object in a TR-ESOR ArchiveRetrievalResponse: its result codes, its AOID and the XAIP content.
 */
public class RetrievalResult {

    private final String aoid;
    private final int resultMajor;
    /**
     * Boxed so it can be null, unlike resultMajor.
     */
    private final Integer resultMinor;
    private final String resultMessage;
    /**
     * The XAIP content of the archive object as given to the constructor.
     */
    private final XmlElement content;

    public RetrievalResult(String aoid, int resultMajor, Integer resultMinor, String resultMessage, XmlElement content) {
        this.aoid = aoid;
        this.resultMajor = resultMajor;
        this.resultMinor = resultMinor;
        this.resultMessage = resultMessage;
        this.content = content;
    }

    public String getAoid() {
        return aoid;
    }

    public int getResultMajor() {
        return resultMajor;
    }

    public Integer getResultMinor() {
        return resultMinor;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public XmlElement getContent() {
        return content;
    }
}
