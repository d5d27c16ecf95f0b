/*
 * Binds BusinessLogic data access to ContactDirConfig records; both the class and its constructor
 * carry a ServiceBinding annotation naming ContactDirConfigService2.
 */
package seltato;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

@ServiceBinding(service = ContactDirConfigService2.class)
public class ContactDirConfigDao extends BusinessLogic<ContactDirConfig>
{
    @ServiceBinding(service = ContactDirConfigService2.class)
    public ContactDirConfigDao(AppContext context, SecAppServerThread session)
    {
        super(context, session);
    }

    @Override
    @NotNull
    protected ContactDirConfig newBo()
    {
        return new ContactDirConfig();
    }
}
