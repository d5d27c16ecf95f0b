/*
 * Binds the generic BusinessLogic base to DocTimestampType by supplying newBo; the constructor
 * only forwards context and session to the base.
 */
package seltato;

import welroren.bo.DocTimestampType;

public class DocTimestampTypeFactory extends BusinessLogic<DocTimestampType>{

    public DocTimestampTypeFactory(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected DocTimestampType newBo() {
        return new DocTimestampType();
    }
    
}
