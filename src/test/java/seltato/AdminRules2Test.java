/*
 * Tests admin rules against a started test server: a stored inherited setting replacing the
 * default of the same name, group membership built up one group at a time versus replaced by a
 * role update, theme images stored and read back as favicon and login logo, and a request without
 * a body. Each database test opens its own connection from the context and does every write on it.
 * The finally block rolls the connection back and closes it, so no rows outlast the test. The
 * theme tests share themeImage, which stores the image bytes and assigns them to a slot on the
 * caller's connection.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import welroren.bo.OrgInheritConfig;
import welroren.bo.OrgThemeImage;
import welroren.user.bo.UserId;

/** More rules that the admin jobs rest on. */
class AdminRules2Test {

    /**
     * Builds a visible, editable setting of tenant 1000. Two such settings differ only in name and
     * inheritance type, so the merge test can tell from the type which of two settings with the
     * same name survived.
     */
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

        // Both sets hold a UserConfig. The test expects one entry per name, so two entries in all,
        // with UserConfig carrying type 3 from the stored set rather than type 1 from the
        // defaults.
        Map<String, TenantInheritedConfigTO> settings = OrgInheritedConfigTO.create(1000L, 1L, merged).getInheritedConfigs();

        assertEquals(2, settings.size());
        assertEquals(3L, settings.get("UserConfig").getInheritanceType());
    }

    @Test
    void aGroupAddedToAUserJoinsHisGroupsWhileTheUpdateOfHisRolesReplacesThem() throws Exception {
        AppContext context = TestServer.start();
        // Every DAO call below gets this one connection, which is what lets the rollback in
        // finally undo the inserted user and its group links.
        Connection connection = context.openConnection();
        try {
            UserId user = new UserId();
            user.setOrgId(1L);
            user.setUserIdTypeId(17L);
            // The insert is expected to set the id on the passed user object, which the group and
            // role calls below read through getId.
            new UserIdService2(context, null).insert(user, connection);
            UserGroupDao2 groups = new UserGroupDao2(context, null);
            UserRoleDao2 roles = new UserRoleDao2(context, null);
            for (String name : new String[] {"UserAdmin", "ViewAdmin"}) {
                // Each group is looked up by name in organisation 1 and added on its own, so after
                // the loop the user holds both groups.
                roles.addUserGroupToUser(user.getId(), groups.findByName(name, 1L, connection).getUserGroupId(), 1L, connection);
            }
            // The group names come back as an array whose order the test does not rely on, so they
            // are sorted before comparing.
            assertEquals(List.of("UserAdmin", "ViewAdmin"), sorted(groups.getGroupNames(user.getId(), 1L, false, connection)));

            SecSignIdMemberRequest request = new SecSignIdMemberRequest();
            request.setUserIdId(user.getId());
            request.setOrgId(1L);
            request.setUserGroupNames(new String[] {"ViewAdmin"});
            // The request names only ViewAdmin. The test expects the user's groups to become
            // exactly that list, so UserAdmin is dropped rather than kept alongside.
            roles.updateUserRoles(connection, request);
            assertEquals(List.of("ViewAdmin"), sorted(groups.getGroupNames(user.getId(), 1L, false, connection)));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    /**
     * Sorts a copy into a list, so the comparison with List.of ignores the order the DAO returns.
     */
    private static List<String> sorted(String[] names) {
        return Arrays.stream(names).sorted().toList();
    }

    /**
     * The image content stored by the theme tests. The login logo test compares its Base64 form
     * with the data URL entry, so both sides always use the same bytes.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0};

    /** A PNG theme image of organisation 1, set into the slot of the given type, in the open transaction. */
    private static long themeImage(String type, Connection connection) throws Exception {
        // Creates the image for organisation 1 as image/png, then points the slot named by type at
        // it. Both steps run on the caller's connection, so the caller's rollback removes them.
        long image = new OrgThemeImageDao(TestServer.start(), null).createImage("Logo", "image/png", PNG, 1L, connection);
        new OrgConfigDao(TestServer.start(), null).updateImage(image, type, 1L, connection);
        return image;
    }

    @Test
    void theFaviconHasTheTypeOfItsImage() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            themeImage("favicon", connection);
            // The favicon's MIME type is expected to come from the image just stored, read on the
            // same uncommitted connection.
            assertEquals("image/png", new OrgTheme(1L).getFaviconMimeType(connection));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void anImageSetAsTheLoginLogoIsTheThemesLoginLogoAndIsListedAsIt() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            long image = themeImage("loginlogo", connection);
            OrgTheme theme = new OrgTheme(1L);
            // The loginlogo entry of the data URL map is expected to equal the Base64 encoding of
            // the stored bytes.
            assertEquals(Base64Encoder.encode(PNG), theme.getImageDataUrls(connection).get("loginlogo"));
            // Picks the image just created, by its id, out of all theme images of organisation 1.
            // get throws if it is not listed.
            OrgThemeImage stored = theme.getImages(connection).stream().filter(i -> i.getId() == image).findFirst().get();
            // The display map lists under types each slot of the theme config that points at this
            // image, here only loginlogo.
            assertEquals(List.of("loginlogo"), OrgThemeImageDao.toDisplayMap(stored, theme.getConfig(connection)).get("types"));
        } finally {
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }

    @Test
    void aRequestWithoutBodyIsOneWithoutBodyOnceItsBodyIsRead() throws Exception {
        // as the web server reads a request: the header, then the body
        ByteArrayInputStream in = new ByteArrayInputStream("GET /login.html HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        // The constructor reads the header lines from the stream. readBody then finds nothing
        // after the blank line, so the body type must be BODY_NONE.
        HttpRequest3 request = new HttpRequest3(in);
        request.readBody(in);

        assertEquals(HttpRequest3.BODY_NONE, request.getBodyType());
    }
}
