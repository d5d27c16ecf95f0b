/*
 * Data access for sign-up configuration records. Both the class and its constructor are bound to
 * SignUpConfigService through the ServiceBinding annotation.
 */
package seltato;

import welroren.user.bo.SignUpConf;

@ServiceBinding(service = SignUpConfigService.class)
public class SignUpConfDao2 extends BusinessLogic<SignUpConf>
{
    @ServiceBinding(service = SignUpConfigService.class)
    public SignUpConfDao2(AppContext context, SecAppServerThread session)
        {
            super(context, session);
        }

    @Override
    protected SignUpConf newBo() {
        return new SignUpConf();
    }
}
