/*
 * Checks that copyAll, where a setter is overloaded, sets each attribute through the setter with
 * one argument of its getter's type, so the copied values read back unchanged.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;
import welroren.workflow.bo.WorkflowConf;

class BeanCopyTest {

    @Test
    void copyBoCoreSetsEachAttributeThroughTheOneArgumentSetterOfItsGettersType() {
        // setPassword(String, boolean) beside setPassword(String)
        SoftSignUnit unit = new SoftSignUnit();
        unit.setPassword("secret", true);
        SoftSignUnit unitCopy = BusinessLogic.copyAll(unit, new SoftSignUnit());
        assertEquals("secret", unitCopy.getPassword());
        assertTrue(unitCopy.isPasswordEncrypted());

        // setSignerOrdered(Boolean) beside setSignerOrdered(String) of the String getter
        WorkflowConf conf = new WorkflowConf();
        conf.setSignerOrdered("true");
        assertEquals("true", BusinessLogic.copyAll(conf, new WorkflowConf()).getSignerOrdered());
    }
}
