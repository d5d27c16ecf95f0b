/*
 * Holds the product's release notes as enum constants. Each constant pairs a display name, a
 * version string, a release date and prebuilt list content produced by a HtmlListBuilder chain.
 * The constants are listed newest first, but getLatest chooses by comparing release dates, so it
 * does not depend on declaration order. toMap turns one entry into a string-keyed map of content,
 * name and release date, and the version is not part of that map. All values are fixed when the
 * enum is initialized, so recording a release means adding a constant.
 */
package seltato;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

public enum ReleaseNotes
{
    /**
     * The chain has three addItem calls, followed in turn by two, one and one addChild calls. Its
     * release date is later than every other constant's, so getLatest returns this one.
     */
    SEC_PKI_14_8("SecPKI 14.8",
             "14.8",
             LocalDate.of(2025, 8, 22),
             new HtmlListBuilder().addItem("User Contingents")
                                  .addChild("Support for Stripe Subscriptions")
                                  .addChild("Added user types for contingents")
                                  .addItem("Automatic absence delegation")
                                  .addChild("Users can now configure an absence in which all assigned workflows can be delegated to another user from their address book")
                                  .addItem("Profile visibility")
                                  .addChild("Users can define the visibility of their profile data")
                                  .toString()),

    /**
     * One addItem followed by one addChild; like the constants down to SEC_PKI_14_2, its chain
     * ends in toString().
     */
    SEC_PKI_14_7("SecPKI 14.7",
             "14.7",
             LocalDate.of(2025, 8, 1),
             new HtmlListBuilder().addItem("Contact requests")
                                  .addChild("Contact requests can be send via the address book to other users to get extended data from their profile")
                                  .toString()),

    /**
     * Three addItem calls, followed by one, two and three addChild calls; the last child names the
     * server configuration menu path where the feature is enabled.
     */
    SEC_PKI_14_6("SecPKI 14.6",
             "14.6",
             LocalDate.of(2025, 7, 9),
             new HtmlListBuilder().addItem("HSM")
                                  .addChild("Support for Utimaco HSMs")
                                  .addItem("Address book")
                                  .addChild("Address book entries can be grouped together")
                                  .addChild("Address book groups can be used as workflow participants")
                                  .addItem("IP Blocker")
                                  .addChild("IPs and ranges can be blocked or allowed")
                                  .addChild("IPs will be temporary blocked if the number of connections exceeds a threshold per time window")
                                  .addChild("Can be enabled under Server Configuration -> IP Blocker Configuration")
                                  .toString()),
    /**
     * One addItem and one addChild; its release date falls before SEC_PKI_14_6's, in line with the
     * newest-first listing.
     */
    SEC_PKI_14_5("SecPKI 14.5",
             "14.5",
             LocalDate.of(2025, 7, 5),
             new HtmlListBuilder().addItem("Address book")
                                  .addChild("Address books can be shared with other users or the own org/tenant")
                                  .toString()),
    /**
     * The first addItem has no addChild after it. The second is followed by three addChild calls,
     * with one addNestedItem after the third child. The third item has one child.
     */
    SEC_PKI_14_4("SecPKI 14.4",
             "14.4",
             LocalDate.of(2025, 5, 28),
             new HtmlListBuilder().addItem("CAdES signature verifying over REST API")
                                  .addItem("Address book")
                                  .addChild("Contacts will be automatically collected in an address book or can be manually added or imported by CSV")
                                  .addChild("Users can create multiple address books")
                                  .addChild("Contacts can be used when adding users or external signers to a workflow")
                                  .addNestedItem("Data of address book entry (i.e. phonenumber, emailadress) is automatically filled into the workflow")
                                  .addItem("Tenants")
                                  .addChild("Tenants can inherit configs from the parent org")
                                  .toString()),
    /**
     * Five addItem calls followed by one, two, one, two and one children. Two child texts are
     * split across source lines with +, and each piece carries the space at its join, so the
     * stored text reads as whole sentences.
     */
    SEC_PKI_14_3("SecPKI 14.3",
             "14.3",
             LocalDate.of(2025, 5, 9),
             new HtmlListBuilder().addItem("Certificate and smartcard management:")
                                  .addChild("New option in certificate profiles to decide whether a certificate user and a Keyward ID shall"
                                          + " be created for generated certificates.")
                                  .addItem("User Contingents:")
                                  .addChild("Adds packages with validity and unlimited values")
                                  .addChild("Tenants can have a contingent")
                                  .addItem("Signature Portal:")
                                  .addChild("Introduction of QR Code Annotation linking to a Document Overview Page")
                                  .addItem("Identity provider:")
                                  .addChild("Support for OAuth PKCE on client and server side.")
                                  .addChild("HTTP requests to the SecPKI server can authenticate with an OAuth bearer token which has been issued by SecPKI before.")
                                  .addItem("E-mail sending:")
                                  .addChild("Support for OAuth authentication at Microsoft Entra ID to use the access token for authentication at"
                                          + " SMTP level instead of username and password.")
                                  .toString()),
    /**
     * Three items. Under the last item, three addNestedItem calls follow the first addChild and
     * one follows the second, and a third addChild closes the list.
     */
    SEC_PKI_14_2("SecPKI 14.2",
             "14.2",
             LocalDate.of(2025, 2, 27),
             new HtmlListBuilder().addItem("Signature Portal:")
                                  .addChild("Support for remote signature providers via the Cloud Signature Consortium API.")
                                  .addItem("User Contingents")
                                  .addChild("Local seals now also count into the contingent of the user")
                                  .addItem("Dashboard:")
                                  .addChild("Introduction of new Notification Center")
                                  .addNestedItem("Informs admins about important updates, alerts, and potential issues")
                                  .addNestedItem("Sends email reminders for specific notifications")
                                  .addNestedItem("Currently available only for admins of the first organization")
                                  .addChild("Support for Stripe as Payment Provider")
                                  .addNestedItem("User Contingent Use Case is supported")
                                  .addChild("Show list of Keyward ID mobile devices and filter by device attributes (server configuration)")
                                  .toString()),
    /**
     * From this constant down, the chain ends in build() instead of toString(), and content stores
     * whatever string the chain returns. Two items: the first has four children, the first and
     * last of which are followed by an addNestedItem.
     */
    SEC_PKI_14_1("SecPKI 14.1",
                 "14.1",
                 LocalDate.of(2024, 11, 6),
                 new HtmlListBuilder().addItem("Signature Portal:")
                                      .addChild("New workflow action type Bulk-Sign to allow sending of one workflow to multiple signers")
                                      .addNestedItem("Signers can be added via CSV file.")
                                      .addChild("Option to link seal certificates to generic user groups")
                                      .addChild("Group templates that allow multiple groups to be addressed at once")
                                      .addChild("A signer pattern can now define if the signer or the workflow starter should choose the alternative access protection and signature approval method.")
                                      .addNestedItem("You can also set that the chosen access protection method should also be set as the signature approval method.")
                                      .addItem("E-mail signature (SMTP proxy):")
                                      .addChild("New option to replace parts of the subject of e-mails to sign.")
                    .build()),
    /**
     * Three items with one child each. The first two child texts are joined from two and three
     * literals with +, and the last child text is identical to SEC_PKI_14_1's last child.
     */
    SEC_PKI_13_17("SecPKI 13.17",
                  "13.17",
                  LocalDate.of(2024, 9, 26),
                  new HtmlListBuilder().addItem("Signature Portal:")
                                       .addChild("Alternative Access Protections for Workflows: You can now set more than one"
                                               + " access protection method in a signer pattern. The signer can then choose the method he wants to use.")
                                       .addItem("Certificate and smartcard management:")
                                       .addChild("Optionally, a Qualified Certificate Statement may be inserted into the generated certificates. In this case"
                                               + " the Keyward ID Server will mark the certificate as intended either for "
                                               + "a person's signature, a legal entity's seal or web site authentication.")
                                       .addItem("E-mail signature (SMTP proxy):")
                                       .addChild("New option to replace parts of the subject of e-mails to sign.")
                    .build()),
    /**
     * One item with four children. The first and third children are each followed by two
     * addNestedItem calls, and one nested text escapes its inner quotes with \".
     */
    SEC_PKI_13_16("SecPKI 13.16",
                  "13.16",
                  LocalDate.of(2024, 8, 18),
                  new HtmlListBuilder().addItem("Signature Portal:")
                                       .addChild("Default Workflow Presets:")
                                       .addNestedItem("Default workflow presets to adjust the UI components on workflow start page can be edited and altered")
                                       .addNestedItem("New default workflow preset for the flow of starting a workflow adhoc")
                                       .addChild("Setting to forbid same signer in a workflow can be adjusted for each workflow action in the workflow settings for allowed actions")
                                       .addChild("New workflow configuration setting to allow similar names when using eID for access protection or signature approval"
                                               + " (This is enabled by default)")
                                       .addNestedItem("If there are more than one firstname or lastname in the eID document the workflow starter can just enter one of them.")
                                       .addNestedItem("The workflow starter can also enter a name where for example \"ss\" is used instead of \"ß\" or"
                                               + " where an acute or circumflex is missing.")
                                       .addChild("Sending email to workflow starter/manager if the names of the eID document don't match the expected names")
                                       .build()),
    /**
     * The oldest entry by release date: one item with three children, and the last child is
     * followed by one addNestedItem whose text is joined from two literals.
     */
    SEC_PKI_13_15("SecPKI 13.15",
                  "13.15",
                  LocalDate.of(2024, 7, 11),
                  new HtmlListBuilder().addItem("Signature Portal:")
                                       .addChild("Participants and form fields assigned to them are now colored the same, so that it is clear which participant has to fill which form fields.")
                                       .addChild("Signer pattern can now add the same action multiple times with other sig approvals e.g. adv. sig with mail otp or sms otp")
                                       .addChild("Added an input for a custom sender for every signature step notification and workflow closure email")
                                       .addNestedItem("This can be turned on and off in the workflow configuration as depending on the configuration of the email service used"
                                               + " for the ID-Server, any changes to the sender can result in the email not being send at all")
                                       .build());

    /**
     * These fields are package-private, so classes in seltato can read them directly as well as
     * through the getters.
     */
    final String name;
    /**
     * Short version text, available through getVersion and direct package access but left out of
     * toMap.
     */
    final String version;
    /**
     * The only value getLatest compares; toMap emits it through LocalDate.toString, which gives
     * ISO-8601 yyyy-MM-dd text.
     */
    final LocalDate releaseDate;
    /**
     * Finished list text from the builder chain, returned unchanged by getContent and toMap.
     */
    final String content;

    ReleaseNotes(String name, String version, LocalDate releaseDate, String content)
    {
        this.name = name;
        this.version = version;
        this.releaseDate = releaseDate;
        this.content = content;
    }

    /**
     * Streams all constants and keeps the one with the greatest releaseDate, so a constant added
     * at any position becomes the latest only if its date is the newest. orElseThrow could fire
     * only for an enum without constants, which this enum never is.
     */
    public static ReleaseNotes getLatest()
    {
        return Stream.of(ReleaseNotes.values())
                     .max(Comparator.comparing(ReleaseNotes::getReleaseDate))
                     .orElseThrow(NoSuchElementException::new);
    }

    public String getName()
    {
        return name;
    }

    public String getContent()
    {
        return content;
    }

    /**
     * Builds a new HashMap on each call, with the keys content, name and release_date, so a caller
     * that changes the map does not touch the constant. The date is converted to ISO text, for
     * example in yyyy-MM-dd form.
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = new HashMap<>();
        map.put("content", this.getContent());
        map.put("name", this.getName());
        map.put("release_date", this.getReleaseDate().toString());
        return map;
    }

    /**
     * getLatest's comparator reads the date through this accessor by method reference.
     */
    public LocalDate getReleaseDate()
    {
        return releaseDate;
    }

    public String getVersion()
    {
        return version;
    }
}
