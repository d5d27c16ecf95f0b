package seltato;

import welroren.bo.SigImgType;

public class SignatureImageTypeService extends BusinessLogic<SigImgType>
{
	
	/**
	 * Checks if the passed SigImgType denotes a text based signature 
	 * 
	 */
	public static boolean isTextType (int sigImgTypeId)
	{
		// Ids 2 and 4 are text types and 1 and 3 are image types. Any other id is neither, so
		// addSignature validates no content for it.
		return (sigImgTypeId == 2) || (sigImgTypeId == 4);
	}
	
	/**
	 * Checks if the passed SigImgType denotes an image based signature 
	 * 
	 */
	public static boolean isImageType (int sigImgTypeId)
	{
		return (sigImgTypeId == 1) || (sigImgTypeId == 3);
	}
	
	public SignatureImageTypeService(AppContext context, SecAppServerThread session)
	{
		super(context, session);
	}
	
	@Override
	protected SigImgType newBo()
	{
		return new SigImgType();
	}

}
