/*
 * Binds the generic BusinessLogic base to DocType: newBo returns a new DocType on each call.
 */
package seltato;

import welroren.bo.DocType;

public class DocTypeFactory extends BusinessLogic<DocType>{

    public DocTypeFactory(AppContext context, SecAppServerThread session) {
        super(context, session);
    }

    @Override
    protected DocType newBo() {
        return new DocType();
    }
    
}
