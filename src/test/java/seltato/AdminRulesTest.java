package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import welroren.mobile.bo.ExtLdapDir;

/** The rules that the admin jobs rest on. */
class AdminRulesTest {

    @Test
    void serviceLocatorHandsOutBusinessLogicFromItsRegistry() throws Exception {
        TestServer.start();
        // A request scope is opened first, so the lookup runs as it would within a request.
        SecPkiSessionRegistry.getInstance().initRequestScope();

        // as the user group service asks for it when it checks the access of a user
        assertSame(BusinessLogicRegistry.getInstance(UserGroupDao2.class), ServiceLocator.getInstance(UserGroupDao2.class));
    }

    @Test
    void directoryConnectorUsesTheAccountAndUserBaseOfTheSettings() throws Exception {
        TestServer.start();
        // the values that the directory search form sends
        ExtLdapDir settings = new ExtLdapDir();
        settings.setUrl(TestDirectory.url());
        settings.setLogin(TestDirectory.ADMIN);
        settings.setUserPwd(TestDirectory.PASSWORD);
        settings.setUsersBaseDn(TestDirectory.USERS);

        LdapConnector connector = LdapDirService.toConnector(settings);
        // Each user is mapped to his first "sAMAccountName" value. Sorting makes the directory's
        // order irrelevant.
        List<String> found = connector.searchUsers("A", true).stream()
                .map(user -> user.getAttributes().get("sAMAccountName").get(0)).sorted().collect(Collectors.toList());

        assertEquals(List.of("ada", "alan"), found);
    }
}
