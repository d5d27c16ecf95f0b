package seltato;

/**
 * The file a portfolio download delivers: a zip archive of the selected parts of the portfolio,
 * or the one selected file itself.
 */
public class PortfolioDownload extends GeneratedFile {

    public PortfolioDownload(String name, byte[] data) {
        // Holds only the name and the bytes; nothing of the portfolio is kept.
        super(name, data);
    }
}
