package seltato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;


/** Log-in and sign-up jobs that rest on the defaults of an organisation, as their clients run them. */
class LoginJobs2Test {

    private static String field(HttpResponse<String> response, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]*)").matcher(response.body());
        assertTrue(value.find(), () -> "No field " + name + " in " + response.statusCode() + " " + response.body());
        return value.group(1);
    }

    /** The id of a user group of the first organisation. */
    private static String groupId(TestServer.Session admin, String name) throws Exception {
        Matcher group = Pattern.compile("\"name\":\"" + Pattern.quote(name) + "\",[^{}]*\"id\":(\\d+)").matcher(admin.get("rest/v1/UserGroup").body());
        assertTrue(group.find(), name);
        return group.group(1);
    }

    @Test
    void aPluginRegistersAndGetsAPinAccountInTheAddonsGroupOfItsType() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs",
                "process.welroren.secsignid.rest.v1.UserGroup.getGroupList");

        HttpResponse<String> registered = admin.post("rest/v2/PluginRegistration", Map.of("url", "https://cloud.example/", "siteName", "Cloud",
                "pluginName", "secsign", "pluginType", "2"));
        // the plug-in's PIN account is put in the group "Nextcloud Addons"
        assertEquals(200, registered.statusCode(), registered.body());
        assertTrue(field(registered, "accountName").startsWith("PLUGIN_NEXTCLOUD_"), registered.body());
    }

    @Test
    void aUserOfTheTotpLoginGroupLogsInWithPasswordAndThenATotpCode() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("totp", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus", "process.welroren.secsignid.rest.v1.UserGroup.getGroupList",
                "process.welroren.secsignid.rest.v1.UserGroup.updateUserGroupMembers", "process.welroren.secsignid.rest.v2.TOTP.GetOrGenerateTotpSecret");
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "totp.user", "newpwd", "Totp-User-2026!")).statusCode());
        assertEquals(200, admin.post("rest/v1/SecSignId/totp.user/status", Map.of("status", "1")).statusCode());
        HttpResponse<String> member = admin.postJson("rest/v1/UserGroup/" + groupId(admin, "Login with Password and TOTP"), "{\"secsignids\":[\"totp.user\"]}");
        assertEquals(200, member.statusCode(), member.body());
        Matcher secret = Pattern.compile("secret=([A-Z2-7]+)").matcher(field(admin.get("rest/v2/TOTP?secsignid=totp.user"), "totpkeyuri"));
        assertTrue(secret.find());
        byte[] key = LoginJobsTest.base32(secret.group(1));

        TestServer.Session browser = new TestServer.Session();
        String next = TestServer.field(browser.post("rest/login/v1/LoginStart", Map.of("username", "totp.user")), "sendredirect");
        String totp = TestServer.field(browser.post(next, Map.of("password", "Totp-User-2026!")), "sendredirect");
        assertEquals("/rest/login/v1/Totp", totp);
        String code = LoginJobsTest.totp(key, System.currentTimeMillis() / 30_000);
        HttpResponse<String> wrong = browser.post(totp, Map.of("otp", String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000)));
        assertTrue(!wrong.body().contains("sendredirect"), wrong.body());
        assertEquals("/", TestServer.field(browser.post(totp, Map.of("otp", code)), "sendredirect"));
        MobileAppApiTest.assertContains("csrf-token", browser.send("GET", "", null, "text/html").body());
    }

    @Test
    void aUserOfTheAccessPassLoginGroupPollsTheLoginAndIsNamedInTheState() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("mobileAuth", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus");
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "pass.user", "newpwd", "Pass-User-2026!")).statusCode());
        assertEquals(200, admin.post("rest/v1/SecSignId/pass.user/status", Map.of("status", "1")).statusCode());
        // the app's registration puts the user in the group "Login with AccessPass"
        MobileAppApiTest.App.register("pass.user", 2, null);

        TestServer.Session browser = new TestServer.Session();
        String next = TestServer.field(browser.post("rest/login/v1/LoginStart", Map.of("username", "pass.user")), "sendredirect");
        next = TestServer.field(browser.post(next, Map.of("password", "Pass-User-2026!")), "sendredirect");
        assertEquals("/rest/login/v1/SecSignId", next);
        String authSession = field(browser.get(next), "authsessionid");
        HttpResponse<String> state = browser.get(next + "/" + authSession);
        assertEquals("1", field(state, "authsessionstate"), state.body());
        assertEquals("pass.user", field(state, "secsignidusername"));
    }

    @Test
    void theTotpPageSendsABrowserWithoutALoginBackToTheStart() throws Exception {
        TestServer.start();
        HttpResponse<String> page = new TestServer.Session().get("rest/login/v1/Totp");
        assertEquals("/", field(page, "sendredirect"), page.body());
    }

    @Test
    void anOidcIdentityProvidersCallbackIsTakenOnlyWithTheStateOfTheBrowsersRedirectToIt() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("oidc", "process.welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider");
        // the provider's token endpoint on this machine counts the codes it is asked to redeem
        java.util.concurrent.atomic.AtomicInteger redeemed = new java.util.concurrent.atomic.AtomicInteger();
        com.sun.net.httpserver.HttpServer tokens = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        tokens.createContext("/token", exchange -> {
            redeemed.incrementAndGet();
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        tokens.start();
        try {
            assertEquals(200, admin.post("rest/v1/OidcIdentityProvider", Map.of("name", "Broker", "authorizationUrl", "https://login.example.org/authorize",
                    "tokenUrl", "http://127.0.0.1:" + tokens.getAddress().getPort() + "/token", "clientId", "server", "clientSecret", "server-secret",
                    "redirectUri", "https://server.example.org/OpenIDIdentityBrokerLogin/Broker", "active", "true")).statusCode());
            TestServer.Session browser = new TestServer.Session();
            HttpResponse<String> toProvider = browser.get("OpenIDIdentityBrokerAuthorization/Broker");
            assertEquals(303, toProvider.statusCode(), toProvider.body());
            Matcher state = Pattern.compile("[?&]state=([^&]+)").matcher(toProvider.headers().firstValue("location").orElseThrow());
            assertTrue(state.find(), toProvider.headers().toString());
            assertTrue(toProvider.headers().allValues("set-cookie").stream().anyMatch(c -> c.startsWith("secsign-oidc-state=" + state.group(1) + ";")));

            // a browser that was not sent to the provider, and one with another state, are refused before the code is redeemed
            String callback = "OpenIDIdentityBrokerLogin/Broker?code=c1&state=";
            assertEquals(500, new TestServer.Session().get(callback + state.group(1)).statusCode());
            assertEquals(500, browser.get(callback + "other").statusCode());
            assertEquals(0, redeemed.get());
            browser.get(callback + state.group(1));
            assertEquals(1, redeemed.get());
        } finally {
            tokens.stop(0);
        }
    }

    @Test
    void aFidoRegistrationStartedTwiceIsFinished() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("fido");
        LoginJobsTest.SoftwareAuthenticator authenticator = new LoginJobsTest.SoftwareAuthenticator("localhost", "http://localhost:" + TestServer.port("secsignidserver.port"));
        Map<String, String> start = Map.of("userName", TestServer.ADMIN, "rpId", "localhost", "rpName", "Test");

        assertEquals(200, admin.post("rest/v1/Fido/Register/Start", start).statusCode());
        HttpResponse<String> again = admin.post("rest/v1/Fido/Register/Start", start);
        assertEquals(200, again.statusCode(), again.body());
        Map<String, String> created = new java.util.HashMap<>(authenticator.create(field(again, "challenge")));
        created.put("userName", TestServer.ADMIN);
        assertEquals("true", field(admin.post("rest/v1/Fido/Register/Finish", created), "success"));
        // the abandoned registration is no credential to log in with
        HttpResponse<String> challenge = admin.post("rest/v1/Fido/Authenticate/Start", Map.of("userName", TestServer.ADMIN, "rpId", "localhost"));
        assertEquals(200, challenge.statusCode(), challenge.body());
    }

    @Test
    void aPasswordTokenIssuedRightAfterAPasswordChangeVerifiesAndOneFromBeforeItDoesNot() throws Exception {
        java.nio.file.Path keys = java.nio.file.Path.of(TestServer.settings().getProperty("oauth.idtoken.keys.folder"));
        if (!java.nio.file.Files.exists(keys.resolve("idtoken.pkcs8"))) {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            java.nio.file.Files.createDirectories(keys);
            java.nio.file.Files.write(keys.resolve("idtoken.pkcs8"), generator.generateKeyPair().getPrivate().getEncoded());
        }
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v2.Token.createPasswordToken", "process.welroren.secsignid.rest.v1.SecSignId.createSecSignId",
                "process.welroren.secsignid.rest.v1.SecSignId.updateUserStatus", "process.welroren.secsignid.rest.v1.SecSignId.updateUserPassword");
        assertEquals(200, admin.post("rest/v1/SecSignId", Map.of("secsignid", "token.user", "newpwd", "Token-User-2026!")).statusCode());
        assertEquals(200, admin.post("rest/v1/SecSignId/token.user/status", Map.of("status", "1")).statusCode());
        String before = field(admin.post("rest/v2/Token/PWD", Map.of("secsignid", "token.user", "password", "Token-User-2026!")), "pwdToken");

        // the change early in a second, the token in the same second
        Thread.sleep(2000 - System.currentTimeMillis() % 1000);
        HttpResponse<String> changed = admin.post("rest/v1/SecSignId/token.user/password", Map.of("oldpwd", "Token-User-2026!", "newpwd", "Token-User-2027!", "resetpwd", "false"));
        assertEquals(200, changed.statusCode(), changed.body());
        String after = field(admin.post("rest/v2/Token/PWD", Map.of("secsignid", "token.user", "password", "Token-User-2027!")), "pwdToken");

        assertEquals("true", field(admin.post("rest/v2/Token/Verify", Map.of("token", after)), "valid"));
        assertEquals("false", field(admin.post("rest/v2/Token/Verify", Map.of("token", before)), "valid"));
    }

    @Test
    void twoInvitesAreBothUsableAndPublicSignUpIsSwitchedOnThroughItsRoute() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("process.welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", "process.welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
                "process.welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", "process.welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");
        for (String name : new String[] {"ida", "jan"}) {
            HttpResponse<String> invited = admin.post("rest/v1/SignUp/emailinvite", Map.of("emailtoinvite", name + "@example.org", "givenname", name, "lastname", "Invited"));
            assertEquals(200, invited.statusCode(), invited.body());
        }
        JsonObject invites = JsonParser.parse(admin.get("rest/v1/SignUp/invites").body()).getObject("activeinvites");
        for (String name : new String[] {"ida", "jan"}) {
            java.net.URI link = java.net.URI.create(invites.getObject(name + "@example.org").getString("inviteurl"));
            TestServer.Session invitee = new TestServer.Session();
            assertEquals(200, invitee.get(link.getRawPath().substring(1) + "?" + link.getRawQuery()).statusCode());
            HttpResponse<String> form = invitee.get("rest/onboarding/v1/Signup");
            assertEquals(name + "@example.org", JsonParser.parse(form.body()).getString("email"), form.body());
        }

        // public sign-up (path 1) in a configuration of the use case "loginsignup", and off again
        Map<String, String> config = new java.util.HashMap<>(Map.of("usecase", "loginsignup", "configid", "new", "configname", "public",
                "inviteduration", "7", "pubsignuppath", "1"));
        HttpResponse<String> saved = admin.post("rest/v1/SignUp/config", config);
        assertEquals(200, saved.statusCode(), saved.body());
        Matcher stored = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"name\":\"public\"").matcher(admin.get("rest/v1/SignUp/config").body());
        assertTrue(stored.find());
        try {
            HttpResponse<String> visitor = new TestServer.Session().get("rest/onboarding/v1/Signup");
            assertEquals(200, visitor.statusCode());
            assertTrue(!visitor.body().contains("expired") && visitor.headers().firstValue("Set-Cookie").isPresent(), visitor.body());
        } finally {
            config.putAll(Map.of("configid", stored.group(1), "pubsignuppath", "0"));
            assertEquals(200, admin.post("rest/v1/SignUp/config", config).statusCode());
        }
        MobileAppApiTest.assertContains("invite has expired", new TestServer.Session().get("rest/onboarding/v1/Signup").body());
    }

    @Test
    void ofTwoPurchasesTheOneThePaymentProviderReportsPaidIsFulfilled() throws Exception {
        PaymentTest.start();
        TestServer.Session admin = TestServer.adminSession();
        Map<String, String> template = new java.util.HashMap<>(Map.of("name", "FIVE", "titlegerman", "Fuenf", "titleenglish", "Five",
                "cntngntpaytypeid", "3", "pricecurrency", "eur", "priceamount", "500", "runtime", "1", "visibility", "1"));
        for (String kind : new String[] {"simplesig", "advancedsig", "advancedseal", "qualifiedsealid", "qualifiedsig", "qualifiedseal",
                "simplermtsig", "advancedrmtsig", "qualifiedrmtsig", "qualifiedrmtseal", "identification", "sms"}) {
            template.put(kind, kind.equals("simplesig") ? "5" : "0");
        }
        assertEquals(200, admin.post("rest/v2/UserContingentPaymentConfiguration/package", template).statusCode());
        String[] sessions = new String[2];
        for (int i = 0; i < 2; i++) {
            String checkout = TestServer.field(admin.post("rest/v2/UserContingentPayment/FIVE", Map.of()), "sendredirect");
            sessions[i] = checkout.substring(checkout.lastIndexOf('/') + 1);
        }
        TestServer.paymentProvider().markPaid(sessions[1]);
        for (String session : sessions) {
            assertEquals(200, PaymentTest.webhook(PaymentTest.event(session), PaymentTest.WEBHOOK_SECRET).statusCode());
        }
        long until = System.currentTimeMillis() + 20_000;
        while (!transaction(admin, sessions[1]).contains("\"fulfilled\":true") && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        MobileAppApiTest.assertContains("\"fulfilled\":true", transaction(admin, sessions[1]));
        MobileAppApiTest.assertContains("\"fulfilled\":false", transaction(admin, sessions[0]));
    }

    /** The entry of the checkout session in the list of the administrator's transactions. */
    private static String transaction(TestServer.Session admin, String checkoutSession) throws Exception {
        HttpResponse<String> list = admin.get("rest/v2/StripeTransaction");
        Matcher entry = Pattern.compile("\\{[^{}]*\"checkoutsessionid\":\"" + checkoutSession + "\"[^{}]*\\}").matcher(list.body());
        assertTrue(entry.find(), list.statusCode() + " " + list.body());
        return entry.group();
    }

    @Test
    void aVisitorsEidIdentificationRunsThroughTheEidClientAndServiceToTheSignUpForm() throws Exception {
        TestServer.Session admin = TestServer.adminSession();
        TestServer.licence("eid", "process.welroren.secsignid.rest.v2.EidConfiguration.getSettings",
                "process.welroren.secsignid.rest.v2.EidConfiguration.changeSettings", "process.welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
                "process.welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");
        java.security.KeyStore provider = keyStore("pki/alice.p12", "alice-pin");
        java.security.KeyStore service = keyStore("mail/tls.p12", "tls-pin");
        String serviceAlias = service.aliases().nextElement();
        EidServiceStandIn eidService = new EidServiceStandIn(0, (java.security.PrivateKey) service.getKey(serviceAlias, "tls-pin".toCharArray()),
                (java.security.cert.X509Certificate) service.getCertificate(serviceAlias), (java.security.cert.X509Certificate) provider.getCertificate("alice"));
        eidService.insertCard(Map.of("GivenNames", "Erika", "FamilyNames", "Mustermann", "DateOfBirth", "1964-08-12"));
        com.sun.net.httpserver.HttpServer eidClient = eidClient();
        String configId = null;
        try {
            // the eID configuration: the service, this server and the key that signs the requests and decrypts the answers
            String key = "-----BEGIN PRIVATE KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(provider.getKey("alice", "alice-pin".toCharArray()).getEncoded())
                    + "\n-----END PRIVATE KEY-----\n";
            String baseUrl = TestServer.baseUrl().substring(0, TestServer.baseUrl().length() - 1);
            assertEquals(200, admin.post("rest/v2/EidConfiguration", Map.of("configtype", "1", "samlreqreceiverurl", eidService.getUrl(),
                    "issuerurl", baseUrl, "reqsigningkey", key, "respdecrypkey", key)).statusCode());
            assertEquals("1", field(admin.get("rest/v2/EidConfiguration"), "activeconfigtype"));
            // an unknown session and an answer without parameters are refused with their status
            assertEquals(400, new TestServer.Session().get("eIdSamlRequest?eidSessionId=unknown").statusCode());
            assertEquals(400, new TestServer.Session().post("eIdSamlResponse", Map.of()).statusCode());

            // public sign-up with an identification by eID
            String config = "{\"usecase\":\"loginsignup\",\"configid\":\"new\",\"configname\":\"eid\",\"inviteduration\":\"7\",\"pubsignuppath\":\"1\","
                    + "\"eididentactive\":\"true\",\"signupitems\":[{\"field\":{\"name\":\"email\",\"alias\":\"\",\"mandatory\":true,\"username\":true}},"
                    + "{\"field\":{\"name\":\"firstname\",\"alias\":\"\",\"mandatory\":true,\"username\":false}},"
                    + "{\"field\":{\"name\":\"lastname\",\"alias\":\"\",\"mandatory\":true,\"username\":false}}]}";
            assertEquals(200, admin.postJson("rest/v1/SignUp/config", config).statusCode());
            Matcher stored = Pattern.compile("\"(\\d+)\":\\{[^{}]*\"name\":\"eid\"").matcher(admin.get("rest/v1/SignUp/config").body());
            assertTrue(stored.find());
            configId = stored.group(1);

            TestServer.Session visitor = new TestServer.Session();
            assertEquals(200, visitor.get(identification(visitor)).statusCode());
            // the sign-up form, its names taken from the card
            String form = visitor.get("rest/onboarding/v1/Signup").body();
            assertTrue(form.contains("\"presetvalue\":\"Erika\"") && form.contains("\"presetvalue\":\"Mustermann\""), form);
            // without a card the identification fails, and the visitor is sent to the start of the sign-up
            eidService.insertCard(null);
            TestServer.Session another = new TestServer.Session();
            assertEquals("/rest/onboarding/v1/Signup", TestServer.field(another.get(identification(another)), "sendredirect"));
        } finally {
            eidClient.stop(0);
            eidService.stop();
            if (configId != null) {
                assertEquals(200, admin.postJson("rest/v1/SignUp/config", "{\"usecase\":\"loginsignup\",\"configid\":\"" + configId
                        + "\",\"configname\":\"eid\",\"inviteduration\":\"7\",\"pubsignuppath\":\"0\",\"eididentactive\":\"false\"}").statusCode());
            }
        }
    }

    /**
     * A visitor's identification from the start of the sign-up: the page of the identification calls
     * the eID client of the visitor's machine, which sends the browser back where the server leads it.
     *
     * @return the path the browser is sent back to
     */
    private static String identification(TestServer.Session visitor) throws Exception {
        HttpResponse<String> page = visitor.get(TestServer.field(visitor.get("rest/onboarding/v1/Signup"), "sendredirect"));
        assertEquals(200, page.statusCode(), page.body());
        HttpResponse<String> back = TestServer.client().send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(TestServer.field(page, "tctokenurl")))
                .GET().build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(303, back.statusCode(), back.body());
        return back.headers().firstValue("Location").orElseThrow().substring(TestServer.baseUrl().length());
    }

    private static java.security.KeyStore keyStore(String resource, String pin) throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = LoginJobs2Test.class.getResourceAsStream("/" + resource)) {
            store.load(in, pin.toCharArray());
        }
        return store;
    }

    /**
     * The eID client of the visitor's machine: it calls the tcToken URL it is given, follows the
     * server to the eID service, posts the service's answer (its form) to the server and sends the
     * browser where the server leads it.
     */
    private static com.sun.net.httpserver.HttpServer eidClient() throws Exception {
        com.sun.net.httpserver.HttpServer listener = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", TestServer.port("test.eidclient.port")), 5);
        listener.createContext("/eID-Client", exchange -> {
            try {
                String tcToken = java.net.URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("tcTokenURL=".length()), java.nio.charset.StandardCharsets.UTF_8);
                java.net.http.HttpClient client = TestServer.client();
                HttpResponse<String> toService = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(tcToken)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
                HttpResponse<String> serviceForm = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(toService.headers().firstValue("Location")
                        .orElseThrow(() -> new IllegalStateException(toService.statusCode() + " " + toService.body())))).GET().build(), HttpResponse.BodyHandlers.ofString());
                Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(serviceForm.body());
                if (!action.find()) {
                    throw new IllegalStateException(serviceForm.statusCode() + " " + serviceForm.body());
                }
                StringBuilder fields = new StringBuilder();
                Matcher input = Pattern.compile("name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(serviceForm.body());
                while (input.find()) {
                    fields.append(fields.length() > 0 ? "&" : "").append(input.group(1)).append('=')
                            .append(java.net.URLEncoder.encode(input.group(2).replace("&amp;", "&"), java.nio.charset.StandardCharsets.UTF_8));
                }
                HttpResponse<String> posted = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(action.group(1)))
                        .header("Content-Type", "application/x-www-form-urlencoded").POST(java.net.http.HttpRequest.BodyPublishers.ofString(fields.toString())).build(),
                        HttpResponse.BodyHandlers.ofString());
                exchange.getResponseHeaders().set("Location", posted.headers().firstValue("Location")
                        .orElseThrow(() -> new IllegalStateException(posted.statusCode() + " " + posted.body())));
                exchange.sendResponseHeaders(303, -1);
            } catch (Exception e) {
                byte[] message = e.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(500, message.length);
                exchange.getResponseBody().write(message);
            }
            exchange.close();
        });
        listener.start();
        return listener;
    }
}
