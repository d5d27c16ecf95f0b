/*
 * A language record with an English name, a German name and a two-character code, all three
 * required by validate. Both names are limited to 255 characters. The code passes with zero, one
 * or two characters, since only null and lengths above 2 are rejected.
 */
package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

public class Language extends Entity {
	private static final long serialVersionUID = 20191112001L;

	private String englishName;
	private String germanName;
	private String languageCode2;
	
	private static final String[] attributeNames = { "englishName", "germanName", "languageCode2"};

    @Override
    public String[] defAttributes() { return attributeNames; }

	@Override
	public void validate() throws LookupException {
		String value = getEnglishName();
		if (value == null) {
			throw new LookupException(this, "englishName", BoErrorType.REQUIRED);
		} else if (value.length() > 255) {
			throw new LookupException(this, "englishName", BoErrorType.TOO_LONG);
		}

		value = getGermanName();
		if (value == null) {
			throw new LookupException(this, "germanName", BoErrorType.REQUIRED);
		} else if (value.length() > 255) {
			throw new LookupException(this, "germanName", BoErrorType.TOO_LONG);
		}

		// The code is checked last, so a record with several faults reports a name first.
		value = getLanguageCode2();
		if (value == null) {
			throw new LookupException(this, "languageCode2", BoErrorType.REQUIRED);
		} else if (value.length() > 2) {
			throw new LookupException(this, "languageCode2", BoErrorType.TOO_LONG);
		}
	}
	
	public String getEnglishName() { return englishName; }
	public String getGermanName() { return germanName; }
	public String getLanguageCode2() { return languageCode2; }	
	public void setLanguageCode2(String languageCode2) { this.languageCode2 = languageCode2; }		
	public void setEnglishName(String englishName) { this.englishName = englishName; }
	public void setGermanName(String germanName) { this.germanName = germanName; }
}
