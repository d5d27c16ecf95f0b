/*
 * Builds a SecSignIdApiTask from a label, two numeric strings and eight method names: two
 * SecSignId user reads plus six SPSignatureImage list, detail, update and delete operations.
 */
package seltato;

public class UserSignatureImageEditorProfile extends SecSignIdApiTask {

  public UserSignatureImageEditorProfile() {
    // Unlike UserAdminProfile, nothing is prepended from requiredMethods, so this constructor
    // passes only these eight names.
    super("User Signature Image Editor", "70004782", "70004521",
    "welroren.secsignid.rest.v1.SecSignId.getUserList",
    "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
    "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage"
    );
  }

}
