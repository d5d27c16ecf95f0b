package welroren.bo;

import seltato.Entity;
import seltato.LookupException;

/**
 * A text that has a translation per language (see {@link SecTranslation}); the row itself only gives
 * the id that the translations share.
 */
public class Text extends Entity {

	private static final long serialVersionUID = 20250801001L;

	/**
	 * Empty, so there are no attributes of its own; translations share only this row's id.
	 */
	private static final String[] attributeNames = {

	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LookupException {
	}
}
