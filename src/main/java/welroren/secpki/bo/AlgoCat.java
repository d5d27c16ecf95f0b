/*
 * Carries one named algorithm catalogue: a name, two URL strings and the catalogue bytes, with
 * DateChanged listed among its attributes. It exposes only getters, so this class sets no values
 * itself.
 */
package welroren.secpki.bo;

import seltato.Entity;

public class AlgoCat
extends Entity {
	
	private static final long serialVersionUID = 100001L;

	private String algoCatName;
	private String algoCatNameURL;
	private String algoCatURL;
	/**
	 * getAlgoCat returns this array itself, not a copy, so a caller's writes show in the object.
	 */
	private byte[] algoCat;

	/**
	 * Protected, static and not final, so a subclass can replace the list for every instance;
	 * DateChanged has no matching field in this class.
	 */
	protected static String[] attributeNames = {
		"algoCatName", 
		"algoCatNameURL", 
		"algoCatURL", 
		"DateChanged", 
		"algoCat"
	};

	/**
	 * Returns the current attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public boolean hasStandardAttributes() { 
		return false;
	}

	public String getAlgoCatName() { 
		return algoCatName; 
	}

	public String getAlgoCatNameURL() { 
		return algoCatNameURL; 
	}
	
	public String getAlgoCatURL() { 
		return algoCatURL; 
	}
	
	public byte[] getAlgoCat() { 
		return algoCat; 
	}

	@Override
	public boolean hasIdAttribute() { 
		return false; 
	}

}
