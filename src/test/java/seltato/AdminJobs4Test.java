/*
 * Runs further admin jobs over HTTP as the first super administrator, under one shared licence
 * built from OPTIONS and PROCESSES that single tests widen with extra licence calls. Many tests
 * mix REST calls with direct database work through the started AppContext: they insert and commit
 * rows on a connection of their own so the server sees them, then check the outcome through
 * business or data-access classes. The group helper extracts values from bodies with DOTALL
 * regexes, and tenant creates a tenant organisation and reads its id from the organisation list.
 * Two tests call a data-mapping method and the address-to-country lookup directly, without HTTP.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import welroren.bo.Country;
import welroren.bo.CountryWhoIsIP;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.TransRelHstry;
import welroren.user.bo.IdProfileShadow;

/** Admin jobs, each run over HTTP by the logged-in first super administrator. */
class AdminJobs4Test {

    /** The licence options and the licensed processes of these jobs. */
    private static final String[] OPTIONS = {"multipleOrgs"};
    /**
     * Each entry is a class and method under v1. admin() puts the v1 REST process prefix in front
     * of each, so Organization.getOrganizationList becomes that prefix followed by
     * Organization.getOrganizationList.
     */
    private static final String[] PROCESSES = {"SecSignId.createSecSignId", "SecSignId.deleteSecSignId", "SecSignId.getUserList",
            "UserConfiguration.getUserConfiguration", "UserConfiguration.updateUserConfiguration", "Organization.createOrganization",
            "Organization.getOrganizationList", "Organization.deleteOrganization", "TenantUsers.getTenantUsers", "TenantUsers.getTenantUserDetails"};

    private static TestServer.Session admin() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        // The licence is the single option followed by the ten prefixed process rights, all passed
        // as one array.
        TestServer.licence(Stream.concat(Arrays.stream(OPTIONS), Arrays.stream(PROCESSES).map(p -> "process.welroren.secsignid.rest.v1." + p))
                .toArray(String[]::new));
        return admin;
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.request().method() + " " + response.uri() + ": " + response.body());
        return response;
    }

    /** The first group of the first match of the pattern in the answer. */
    private static String group(HttpResponse<String> response, String regex) {
        // DOTALL lets . run across line breaks. Only the first match is used, and a missing match
        // fails the test with the body as the message.
        Matcher value = Pattern.compile(regex, Pattern.DOTALL).matcher(response.body());
        assertTrue(value.find(), response.body());
        return value.group(1);
    }

    @Test
    void aSecSignIdIsLockedWithItsAuthenticationHistoryDeletedAndAnotherDeleted() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "erin")));
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "fred")));
        // [^}]* keeps the search inside the user's own entry, which the list keys by the ID name,
        // so the captured useridid belongs to that user.
        long userIdId = Long.parseLong(group(ok(admin.get("rest/v1/SecSignId")), "\"erin\":\\{[^}]*\"useridid\":(\\d+)"));
        // a record of an authentication session of erin's
        AppContext context = TestServer.start();
        TransRelHstryBl history = new TransRelHstryBl(context, null);
        TransRelHstry transaction = new TransRelHstry();
        transaction.setTransactionId("tx-erin");
        transaction.setUserIdId(userIdId);
        transaction.setPinUserIdId(1L);
        transaction.setOrgId(1L);
        Connection connection = context.openConnection();
        try {
            // The history row is inserted and committed before any request, so the deletion below
            // can find it.
            history.insert(transaction, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        // the organisation locks a deleted SecSign ID and deletes its history
        ok(admin.post("rest/v1/UserConfiguration", Map.of("secsigniddeltypeid", "3", "delblcksecshistory", "true")));
        assertTrue(ok(admin.get("rest/v1/UserConfiguration")).body().contains("\"delblcksecshistory\":true"));
        ok(admin.send("PUT", "rest/v1/SecSignId/erin", null));
        // After the deleting PUT, statustypeid 2 marks the ID as kept but locked; (?s) lets .*
        // span line breaks.
        assertTrue(ok(admin.get("rest/v1/SecSignId")).body().matches("(?s).*\"erin\":.*\"statustypeid\":2.*"));
        TransRelHstry ofErin = new TransRelHstry();
        ofErin.setUserIdId(userIdId);
        // A fresh connection is opened because the first one was closed. The example holding only
        // the user id matches every history row of that user, and none may be left.
        connection = context.openConnection();
        try {
            assertEquals(0, history.findByExample(ofErin, connection).size());
        } finally {
            context.closeConnection(connection);
        }

        // the organisation deletes a deleted SecSign ID
        ok(admin.post("rest/v1/UserConfiguration", Map.of("secsigniddeltypeid", "2")));
        ok(admin.send("PUT", "rest/v1/SecSignId/fred", null));
        assertTrue(!ok(admin.get("rest/v1/SecSignId")).body().contains("\"fred\""));
    }

    @Test
    void aUsersContactIsDeleted() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "ida")));
        long ida = Long.parseLong(group(ok(admin.get("rest/v1/SecSignId")), "\"ida\":\\{[^}]*\"useridid\":(\\d+)"));
        AppContext context = TestServer.start();
        ContactBl contacts = new ContactBl(context, null);
        welroren.bo.Contact contact = new welroren.bo.Contact();
        Connection connection = context.openConnection();
        try {
            // The contact is attached to the person behind the user ID, looked up on the same
            // connection.
            contact.setPersonId(new UserIdService2(context, null).getUserId(ida, connection).getPersonId());
            contact.setStreet("Main Street");
            contacts.insertContact(contact, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        // The deletion right is licensed only now, after the contact row exists.
        TestServer.licence("process.welroren.secsignid.rest.v1.User.deleteUserContact");
        // The URL uses the id the contact object holds after insertion. A PUT with no body removes
        // that contact of that user.
        ok(admin.send("PUT", "rest/v1/User/" + ida + "/contact/" + contact.getId(), null));
        connection = context.openConnection();
        try {
            // Counting by the same contact example must now give zero.
            assertEquals(0, contacts.countContacts(contact, connection));
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void aTenantUsersDetailsListItsGroups() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/Organization/Tenant", Map.of("shortname", "tenantd", "name", "Tenant D", "baseurl", "https://tenantd.example.org",
                "secsignid", "tenantd-admin", "email", "admin@tenantd.example.org", "firstname", "Tea", "lastname", "Dee")));
        String tenant = group(ok(admin.get("rest/v1/Organization")), "\"id\":(\\d+),\\s*\"shortname\":\"tenantd\"");
        // The lazy (.*?) stops at the first form after the groups block, so only the group list is
        // captured.
        String groups = group(ok(admin.send("GET", "rest/v1/TenantUsers/" + tenant + "/SecSignId/tenantd-admin", null, "text/html")),
                "<div id=\"groups\">(.*?)<form");
        // The tenant's admin must be listed in the Tenant Administrator group with a link to that
        // group. No % may remain from an unfilled placeholder.
        assertTrue(groups.matches("(?s).*<a href=\"/rest/v1/UserGroup/\\d+\">Tenant Administrator</a>.*") && !groups.contains("%"), groups);
    }

    /** A new tenant organisation of the given short name, and its id. */
    private static long tenant(TestServer.Session admin, String shortname) throws Exception {
        ok(admin.post("rest/v1/Organization/Tenant", Map.of("shortname", shortname, "name", "Tenant " + shortname, "baseurl", "https://" + shortname
                + ".example.org", "secsignid", shortname + "-admin", "email", "admin@" + shortname + ".example.org", "firstname", "Tea", "lastname", "Dee")));
        // The regex needs the id to come directly before the short name in the list's JSON. The
        // short name goes into the pattern unquoted, so callers pass names without regex
        // metacharacters.
        return Long.parseLong(group(ok(admin.get("rest/v1/Organization")), "\"id\":(\\d+),\\s*\"shortname\":\"" + shortname + "\""));
    }

    @Test
    void aTenantIsDeleted() throws Exception {
        TestServer.Session admin = admin();
        long tenant = tenant(admin, "tenantx");
        // A PUT with no body on the organisation deletes it; its short name must then be missing
        // from the list.
        ok(admin.send("PUT", "rest/v1/Organization/" + tenant, null));
        String orgs = ok(admin.get("rest/v1/Organization")).body();
        assertTrue(!orgs.contains("\"shortname\":\"tenantx\""), orgs);
    }

    @Test
    void theThemeFontOfAnotherOrganisationIsNotRenamed() throws Exception {
        TestServer.Session admin = admin();
        long tenant = tenant(admin, "tenantf");
        AppContext context = TestServer.start();
        OrgThemeFontDao fonts = new OrgThemeFontDao(context, null);
        long font;
        Connection connection = context.openConnection();
        try {
            // The font is stored under the tenant's organisation rather than the admin's own, and
            // committed so the request sees it.
            font = fonts.createThemeFont("Serif", "Serif", new byte[] {1}, "truetype", tenant, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        // Renaming another organisation's font is refused with 403, and the stored name read back
        // stays null.
        assertEquals(403, admin.post("rest/custom/v1/LogoFont/" + font, Map.of("name", "Headings")).statusCode());
        assertEquals(null, fonts.getById(font).getName());
    }

    @Test
    void theThemeFontOfTheOwnOrganisationIsRenamed() throws Exception {
        TestServer.Session admin = admin();
        AppContext context = TestServer.start();
        OrgThemeFontDao fonts = new OrgThemeFontDao(context, null);
        long font;
        Connection connection = context.openConnection();
        try {
            // Organisation 1 is the one whose font the admin may rename, in contrast with the
            // tenant font of the test above.
            font = fonts.createThemeFont("Sans", "Sans", new byte[] {1}, "truetype", 1L, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        ok(admin.post("rest/custom/v1/LogoFont/" + font, Map.of("name", "Headings")));
        assertEquals("Headings", fonts.getById(font).getName());
    }

    @Test
    void sealsAreLinkedToAGroupOfTheOwnOrganisationByWhoMayUpdateGroups() throws Exception {
        TestServer.Session admin = admin();
        long tenant = tenant(admin, "tenants");
        String rest = "process.welroren.secsignid.rest.v1.";
        String[] rights = {rest + "SoftSignUnit.uploadSoftSignUnit", rest + "GenericUserGroup.getGenericUserGroupList"};
        PkiJobsTest.licenceWithTrustCentre(rights);
        PkiJobsTest.trustTestCa(admin);
        // The unit id may come quoted or bare; the optional quote and the whitespace in the regex
        // accept both forms.
        String unit = group(ok(admin.postFile("rest/v1/SoftSignUnit", Map.of("pin", "alice-pin"), "cert", PkiJobsTest.resource("alice.p12"))),
                "\"softsignunitid\"\\s*:\\s*\"?(\\d+)");
        // The ViewAdmin group found through the admin's own group list stands for a group of the
        // own organisation.
        long own = Long.parseLong(group(ok(admin.get("rest/v1/GenericUserGroup")), "\"id\":(\\d+),\\s*\"genusergroupname\":\"ViewAdmin\""));
        AppContext context = TestServer.start();
        SoftSignUserGrpDao links = new SoftSignUserGrpDao(context, null);
        long other;
        Connection connection = context.openConnection();
        try {
            // The first generic group of the tenant stands for a group of another organisation.
            other = new GenericUserGroupBo(context, null).findByOrgId(tenant, connection).get(0).getId();
        } finally {
            context.closeConnection(connection);
        }
        // A JSON template without its group id and closing brace: %s takes true or false for
        // linked, and each call appends the group id and }.
        String link = "{\"updateLinkedSeals\":\"true\",\"linkedSeals\":{\"" + unit + "\":{\"linked\":%s,\"main\":true}},\"usergroupID\":";

        // without the right to update groups, and then with it for a group of the tenant
        assertEquals(403, admin.postJson("rest/v1/UserGroup", link.formatted(true) + own + "}").statusCode());
        // The licence is set again with the earlier two rights plus updateUserGroup.
        PkiJobsTest.licenceWithTrustCentre(Stream.concat(Arrays.stream(rights), Stream.of(rest + "UserGroup.updateUserGroup")).toArray(String[]::new));
        // Even with the right, a group of the tenant is refused; only the own group is accepted.
        assertEquals(403, admin.postJson("rest/v1/UserGroup", link.formatted(true) + other + "}").statusCode());
        ok(admin.postJson("rest/v1/UserGroup", link.formatted(true) + own + "}"));
        connection = context.openConnection();
        try {
            // There must be exactly one link row for the own group and none for the tenant's
            // group.
            assertEquals(1, links.findByGroupId(own, connection).size());
            assertEquals(0, links.findByGroupId(other, connection).size());
        } finally {
            context.closeConnection(connection);
        }
        // and unlinked again, as alice's key is no seal that the group's details could show
        ok(admin.postJson("rest/v1/UserGroup", link.formatted(false) + own + "}"));
    }

    @Test
    void anInvitedUsersMailLinkOpensHisContingentPage() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("userContingent", "signing", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v2.UserContingent.createUserContingent", "process.welroren.secsignid.rest.v2.UserContingent.getUserContingent",
                "process.welroren.secsignid.rest.v2.UserContingent.updateUserContingent", "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
        for (String name : new String[] {"inv.boss", "inv.member"}) {
            ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", name, "newpwd", "Inv-Pass-123!")));
            ok(admin.post("rest/v1/SecSignId/" + name + "/status", Map.of("status", "1")));
        }
        // The map is a mutable copy, since an entry is added for each contingent kind.
        Map<String, String> contingent = new java.util.HashMap<>(Map.of("username", "inv.boss", "name", "Ten signatures"));
        for (String kind : new String[] {"SimpleSig", "AdvancedSig", "AdvancedSeal", "QualifiedSealId", "QualifiedSig", "QualifiedSeal",
                "SimpleRmtSig", "AdvancedRmtSig", "QualifiedRmtSig", "QualifiedRmtSeal", "Identification", "Sms"}) {
            // Each kind adds a count under its name with a lower-case first letter and an
            // unlimited flag under ul plus the name. SimpleSig becomes simpleSig=10 and
            // ulSimpleSig=false; every other kind gets 0 and false.
            contingent.put(Character.toLowerCase(kind.charAt(0)) + kind.substring(1), kind.equals("SimpleSig") ? "10" : "0");
            contingent.put("ul" + kind, "false");
        }
        ok(admin.post("rest/v2/UserContingentAssignment/Create", contingent));
        String administration = group(ok(admin.send("GET", "rest/v2/UserContingentAssignment?username=inv.boss", null, "text/html")),
                "(<div id=\"user-contingent-admin-details\".*?<table)");
        // The assignment's admin block must carry the user name and no leftover %word%
        // placeholder.
        assertTrue(administration.contains("data-username=\"inv.boss\"") && !administration.matches("(?s).*%\\w+%.*"), administration);
        // the default e-mail groups, as a start with this licence makes them
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            // Run on the test's own connection and committed, so the invitation mail below has its
            // e-mail groups.
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        // Requesting the contingent page with emailaddresstoinvite makes the server send the
        // invitation mail.
        ok(ContingentTest.login("inv.boss", "Inv-Pass-123!").get("rest/v2/UserContingent?emailaddresstoinvite=inv.member@example.org"));
        MailSink.Mail mail = TestServer.mailSink().await(m -> m.to().contains("inv.member@example.org"));
        // The mail body is quoted-printable. Dropping soft line breaks (= at a line end) and
        // turning =3D back into = restores the link before the pattern looks for the invite path.
        Matcher link = Pattern.compile("/(rest/v2/UserContingent\\?invitecode=\\w+)").matcher(mail.data().replace("=\r\n", "").replace("=3D", "="));
        assertTrue(link.find(), mail.data());
        // The captured path has no leading slash, like the other relative paths the session takes.
        // The invitee's page must show the pending invitation from the inviter.
        HttpResponse<String> page = ContingentTest.login("inv.member", "Inv-Pass-123!").send("GET", link.group(1), null, "text/html");
        assertTrue(ok(page).body().contains("<div id=\"user-contingent-invitation-pending\" data-username=\"inv.boss\">"), page.body());
    }

    @Test
    void theMailServerDialogOfTheSmtpPageStoresTheMailServer() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("process.welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
                "process.welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration");
        // The form's action path is read from the page, so the test posts to the same place the
        // dialog does.
        String action = group(ok(admin.send("GET", "rest/v1/SmtpConfiguration", null, "text/html")), "<form id=\"adminconfig\" method=\"post\" action=\"/([^\"]+)\"");
        ok(admin.post(action, Map.of("host", "mail.example.org", "port", "2525", "useAuthentication", "true", "authUser", "mailer",
                "authPassword", "Mail-Secret-1", "fromAddress", "server@example.org")));
        String stored = ok(admin.get(action)).body();
        // The port comes back as a JSON number and the user name under a lower-case key.
        assertTrue(stored.contains("\"host\":\"mail.example.org\"") && stored.contains("\"port\":2525") && stored.contains("\"authuser\":\"mailer\""), stored);
    }

    @Test
    void aContactDirectoryGroupIsRenamedByItsId() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/ContactDirectory", Map.of("name", "Suppliers")));
        // The directory list reports a directory's id under requestid and its name under status.
        String directory = group(ok(admin.get("rest/v1/ContactDirectory")), "\"requestid\":(\\d+),\\s*\"status\":\"Suppliers\"");
        ok(admin.post("rest/v1/ContactDirGroup", Map.of("toid", directory, "label", "Buyers")));
        String groups = "rest/v1/ContactDirGroup/ContactDirectory/" + directory;
        // The groups answer is keyed by group id; the key of the entry labelled Buyers is
        // captured.
        String id = group(ok(admin.get(groups)), "\"(\\d+)\":\\{[^}]*\"label\":\"Buyers\"");
        // the group's id (fromId) given: the group is updated, not made anew
        ok(admin.post("rest/v1/ContactDirGroup", Map.of("fromid", id, "label", "Purchasers")));
        String renamed = ok(admin.get(groups)).body();
        // The whole body must be a single object with that one id key, so the rename did not add a
        // second group.
        assertTrue(renamed.matches("(?s)\\{\\s*\"" + id + "\":\\{[^}]*\"label\":\"Purchasers\"[^}]*\\}\\s*\\}\\s*"), renamed);
    }

    @Test
    void aContactDirectoryGroupInWhichAllMustSignIsListedSo() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/ContactDirectory", Map.of("name", "Board")));
        String directory = group(ok(admin.get("rest/v1/ContactDirectory")), "\"requestid\":(\\d+),\\s*\"status\":\"Board\"");
        ok(admin.post("rest/v1/ContactDirGroup", Map.of("toid", directory, "label", "Directors", "flag", "true")));
        String groups = ok(admin.get("rest/v1/ContactDirGroup/ContactDirectory/" + directory)).body();
        // The posted flag string "true" must come back as a JSON boolean.
        assertTrue(groups.contains("\"label\":\"Directors\"") && groups.contains("\"flag\":true"), groups);
    }

    @Test
    void theContactDirectorySettingsAreStoredForTheOrganisation() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("process.welroren.secsignid.rest.v1.ContactDirConfig.getConfig", "process.welroren.secsignid.rest.v1.ContactDirConfig.updateConfig");
        ok(admin.post("rest/v1/ContactDirConfig", Map.of("allowOrgShare", "true")));
        String stored = ok(admin.get("rest/v1/ContactDirConfig")).body();
        // (?s) lets .* cross line breaks; the setting must read back as boolean true.
        assertTrue(stored.matches("(?s).*\"alloworgshare\":true.*"), stored);
    }

    @Test
    void aProfileChangeIsConfirmedBesideAPendingMobileNumberChangeOfTheSameUser() throws Exception {
        TestServer.Session admin = admin();
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "gina")));
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "hank")));
        HttpResponse<String> list = ok(admin.get("rest/v1/SecSignId"));
        long gina = Long.parseLong(group(list, "\"gina\":\\{[^}]*\"useridid\":(\\d+)"));
        long hank = Long.parseLong(group(list, "\"hank\":\\{[^}]*\"useridid\":(\\d+)"));
        // two changes of gina's profile by hank wait for a second administrator: her last name and her mobile number
        AppContext context = TestServer.start();
        IdProfileShadowDao shadows = new IdProfileShadowDao(context, null);
        Connection connection = context.openConnection();
        try {
            // The name change is a shadow copied from the current profile, so only the last name
            // differs from the stored one.
            IdProfileShadow name = shadows.createShadowFromProfile(new IdProfileDao(context, null).getIdProfileByUserId(gina, connection));
            name.setLastName("Gardner");
            name.setShadowActionType(ActionType.UPDATE);
            // The mobile change is a bare shadow holding just the user and the new number.
            IdProfileShadow mobile = new IdProfileShadow();
            mobile.setUserIdId(gina);
            mobile.setMobilPhoneNr("+491701234567");
            mobile.setShadowActionType(ActionType.UPDATE_MOBILE_PHONE_NUMBER);
            for (IdProfileShadow shadow : new IdProfileShadow[] {name, mobile}) {
                // Both shadows are created by the second user, in organisation 1, and dated now
                // before insertion.
                shadow.setShadowCreatedBy(hank);
                shadow.setShadowOrgId(1L);
                shadow.setShadowDateCreated(new java.util.Date());
                shadows.insert(shadow, connection);
            }
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        TestServer.licence("process.welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData");
        // Confirming with an empty form applies the pending profile change for that user.
        ok(admin.post("rest/v1/ConfirmationItem/idprofile/" + gina, Map.of()));
        connection = context.openConnection();
        try {
            assertEquals("Gardner", new IdProfileDao(context, null).getIdProfileByUserId(gina, connection).getLastName());
            // No shadow of that user in organisation 1 may remain, the mobile one included.
            assertEquals(0, shadows.findShadows(gina, 1L, connection).size());
        } finally {
            context.closeConnection(connection);
        }
    }

    @Test
    void aGroupMadeFromAMapKeepsItsValuesWhicheverAbsentNameIsSetLast() throws Exception {
        Map<String, Object> posted = Map.of("fromid", "7", "toid", "5", "label", "Buyers");
        // A mutable copy of the three posted values goes in, and fromMap fills the new transfer
        // object from it.
        SignerListTO group = TransferObject.fromMap(new java.util.HashMap<>(posted), new SignerListTO());
        // fromMap hands every name the map lacks null, in no fixed order: here each of them after the given ones
        for (Map.Entry<String, java.lang.reflect.Method> setter : BeanAccessors.setters(group).entrySet()) {
            if (!posted.containsKey(setter.getKey())) {
                // The (Object) cast passes one null argument rather than a null varargs array.
                // Every setter whose key is not one of the three posted names is called this way.
                setter.getValue().invoke(group, (Object) null);
            }
        }
        // None of those null calls may clear the posted values; the strings 7 and 5 must come back
        // as the longs 7 and 5.
        assertEquals(7L, group.getFromId());
        assertEquals(5L, group.getToId());
        assertEquals("Buyers", group.getLabel());
    }

    @Test
    void aServerSessionsDetailsShowItsDates() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("process.welroren.secsignid.rest.v1.ServerSession.getServerSessionList",
                "process.welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails");
        // The session id is a word string, not a number. The entry chosen is the admin's dashboard
        // session, picked by its type name.
        String id = group(ok(admin.get("rest/v1/ServerSession")), "\"id\":\"(\\w+)\",[^}]*\"typename\":\"SecSign ID Dashboard Session\"");
        String list = ok(admin.send("GET", "rest/v1/ServerSession", null, "text/html")).body();
        assertTrue(list.contains("<div id=\"serversession-details\" data-id=\"" + id + "\""), list);
        String details = ok(admin.send("GET", "rest/v1/ServerSession/" + id, null, "text/html")).body();
        // The creation date must be rendered as two digits, two digits, four digits, then a time
        // of hours, minutes and seconds.
        assertTrue(details.matches("(?s).*<span id=\"datecreated\">\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d</span>.*"), details);
    }

    @Test
    void aSessionShowsTheCountryOfItsAddressRange() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("process.welroren.secsignid.rest.v1.ServerSession.getServerSessionList");
        // no range: no country and no error
        assertTrue(ok(admin.get("rest/v1/ServerSession")).body().contains("\"country\":\"somewhere\""));
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            Country country = new Country();
            country.setId(276L);
            country.setName("Loopland");
            new CountryBl(context, null).insertNewBo(country, connection);
            CountryWhoIsIP range = new CountryWhoIsIP();
            range.setId(1L);
            // The range 0x7F000000 to 0x7FFFFFFF covers every IPv4 address whose first octet is
            // 127. Once it is committed, the admin's session must show this range's country.
            range.setStartIpNum(0x7F000000L);
            range.setEndIpNum(0x7FFFFFFFL);
            range.setCountryId(country.getId());
            range.setActive(1L);
            range.setEnabled(1L);
            new CountryWhoIsIpBl(context, null).insertNewBo(range, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }
        assertTrue(ok(admin.get("rest/v1/ServerSession")).body().contains("\"country\":\"Loopland\""));
    }

    @Test
    void aManagerWhoInvitesFromHisManagePageSeesThatPageAgain() throws Exception {
        TestServer.Session admin = admin();
        TestServer.licence("userContingent", "signing", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v2.UserContingent.createUserContingent", "process.welroren.secsignid.rest.v2.UserContingent.getUserContingent",
                "process.welroren.secsignid.rest.v2.UserContingent.updateUserContingent", "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
        ok(admin.post("rest/v1/SecSignId", Map.of("secsignid", "man.boss", "newpwd", "Man-Pass-123!")));
        ok(admin.post("rest/v1/SecSignId/man.boss/status", Map.of("status", "1")));
        Map<String, String> contingent = new java.util.HashMap<>(Map.of("username", "man.boss", "name", "Ten signatures"));
        for (String kind : new String[] {"SimpleSig", "AdvancedSig", "AdvancedSeal", "QualifiedSealId", "QualifiedSig", "QualifiedSeal",
                "SimpleRmtSig", "AdvancedRmtSig", "QualifiedRmtSig", "QualifiedRmtSeal", "Identification", "Sms"}) {
            contingent.put(Character.toLowerCase(kind.charAt(0)) + kind.substring(1), kind.equals("SimpleSig") ? "10" : "0");
            contingent.put("ul" + kind, "false");
        }
        // The contingent is assigned with the same kind fields as in the invitation test above.
        ok(admin.post("rest/v2/UserContingentAssignment/Create", contingent));
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            DefaultEmailGroup.checkAllEmailPatterns(context, connection);
            context.commit(connection);
        } finally {
            context.closeConnection(connection);
        }

        // Inviting from the manage page must answer with the manage page again, not the plain
        // contingent page.
        HttpResponse<String> page = ContingentTest.login("man.boss", "Man-Pass-123!")
                .send("GET", "rest/v2/UserContingent/Manage?emailaddresstoinvite=man.member@example.org", null, "text/html");
        assertTrue(ok(page).body().contains("<div id=\"user-contingent-manage\" data-username=\"man.boss\""), page.body());
        // The invitation mail must still be sent; await returns only once a mail to the invitee
        // arrives.
        TestServer.mailSink().await(m -> m.to().contains("man.member@example.org"));
    }

    @Test
    void anAddressWithAFirstOctetOf128OrMoreFindsTheCountryOfItsRange() throws Exception {
        AppContext context = TestServer.start();
        Connection connection = context.openConnection();
        try {
            Country country = new Country();
            country.setId(840L);
            country.setName("Highland");
            new CountryBl(context, null).insertNewBo(country, connection);
            CountryWhoIsIP range = new CountryWhoIsIP();
            range.setId(2L);
            range.setStartIpNum(0xC0000200L);
            range.setEndIpNum(0xC00002FFL);
            range.setCountryId(country.getId());
            range.setActive(1L);
            range.setEnabled(1L);
            new CountryWhoIsIpBl(context, null).insertNewBo(range, connection);
            assertEquals(840, new CountryWhoIsIpBl(context, null).findCountryIdByAddress(java.net.InetAddress.getByName("192.0.2.7"), connection));
        } finally {
            // The work is rolled back rather than committed, so the country and range existed only
            // on this connection; the lookup above ran on that same connection and saw them.
            context.rollback(connection, null, null);
            context.closeConnection(connection);
        }
    }
}
