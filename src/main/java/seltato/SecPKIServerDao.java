package seltato;

import welroren.bo.SecPKIServer;

public class SecPKIServerDao extends BusinessLogic<SecPKIServer> {
    
    public SecPKIServerDao(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    /**
     * Each call returns a fresh, empty SecPKIServer.
     */
    @Override
    protected SecPKIServer newBo() {
        return new SecPKIServer();
    }
}
