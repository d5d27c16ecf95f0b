/*
 * Supplies empty HashCount objects through newBo; it declares no constructor taking context and
 * session.
 */
package seltato;

import welroren.secpki.bo.HashCount;

public class HashCountDao extends BusinessLogic<HashCount> {
    @Override
    protected HashCount newBo() {
        return new HashCount();
    }
}
