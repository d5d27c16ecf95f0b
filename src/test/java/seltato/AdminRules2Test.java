package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.bo.OrgInheritConfig;

/** More rules that the admin jobs rest on. */
class AdminRules2Test {

    private static OrgInheritConfig setting(String name, long inheritanceType) {
        OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(1000L);
        config.setConfigName(name);
        config.setInheritanceType(inheritanceType);
        config.setVisible(Boolean.TRUE);
        config.setEditable(Boolean.TRUE);
        return config;
    }

    @Test
    void aStoredInheritedSettingTakesThePlaceOfTheDefaultOfItsName() throws Exception {
        TestServer.start();
        // as the inherit service merges the stored settings of a tenant with the defaults
        Set<OrgInheritConfig> merged = CollectionUtils.union(Set.of(setting("UserConfig", 3)),
                Set.of(setting("UserConfig", 1), setting("WorkflowConfig", 1)));

        Map<String, TenantInheritedConfigTO> settings = OrgInheritedConfigTO.create(1000L, 1L, merged).getInheritedConfigs();

        assertEquals(2, settings.size());
        assertEquals(3L, settings.get("UserConfig").getInheritanceType());
    }
}
