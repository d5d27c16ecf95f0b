package seltato;

import welroren.secpki.bo.RemoteSigProv;

/**
 * The class and its constructor both name RemoteSigProvService2 as variant. Change both together.
 */
@ServiceVariant(impl = RemoteSigProvService2.class)
public class RemoteSigProvService extends BusinessLogic<RemoteSigProv> {

    @ServiceVariant(impl = RemoteSigProvService2.class)
    public RemoteSigProvService(AppContext appContext, SecAppServerThread sst) {
        super(appContext, sst);
    }

    @Override
    protected RemoteSigProv newBo() {
        return new RemoteSigProv();
    }

}
