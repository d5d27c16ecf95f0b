package seltato;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A display name and an address. Equality depends on the address alone, ignoring case.
 */
public class NameAndAddress {

    private String name;
    private String address;

    /**
     * Construct a new {@code NameAndAddress} instance
     * for the component that represents a user profile (name and address).
     *
     * @param name The name of the user profile.
     * @param address  The e-mail address of the user profile.
     * **/
    public NameAndAddress(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /**
     * Construct a new {@code NameAndAddress} instance
     * for the component that represents a user profile (name and address).
     *
     * @param text The string representation of the user profile. Such as 'John Doe <john.doe@example.com>'.
     * **/
    public NameAndAddress(@NotNull String text) {

        // Unlike the two-argument constructor, this one rejects null with a NullPointerException.
        Objects.requireNonNull(text, "Parameter is null in ImapNameAndAddress constructor.");

        int start, end;
        // For "Name <addr>" the trimmed text before '<' is the name, and the text up to '>' (or to
        // the end if there is none) is the address. Text without '<' is all address, and the name
        // stays null.
        if (0 <= (start = text.indexOf('<'))) {
            this.name = text.substring(0, start).trim();
            this.address = text.substring(start + 1);
            if (0 <= (end = address.indexOf('>')))
                this.address = address.substring(0, end);
        } else this.address = text;
    }

    /**
     * Get the address part of the {@code NameAndAddress} instance.
     *
     * @return the address.
     */
    public String getAddress() {
        return this.address;
    }

    /**
     * Names are ignored. An instance with a null address is never equal to anything, not even
     * itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NameAndAddress)) return false;

        String address = ((NameAndAddress) obj).getAddress();
        if (this.address != null)
            return this.address.equalsIgnoreCase(address);
        else return false;
    }

    /**
     * Hashes the address alone, ignoring case, so that it agrees with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        if (address == null) return 0;
        int h = 0;
        for (int i = 0; i < address.length(); ) {
            int cp = address.codePointAt(i);
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    /**
     * Formats a user profile according to the given flags.
     *
     * @param name The name part of the user profile.
     * @param address  The address part of the user profile.
     * @param encoded boolean flag whether the header string should be MIME encoded.
     * @param charset The character set used to encode the header string.
     *
     * @return The string representation of this user profile.
     *
     */
    public static String formatNameAddress(String name, String address, boolean encoded, String charset) {
        String current;
        if (name != null) {
            String encodedName = name;
            if (encoded) {
                encodedName = HeaderDecoder.encodeHeader(name, charset);
                // The same length means the name was left as it was. If it holds a comma, it is
                // quoted so the comma is not read as a separator between addresses.
                if (name.length() == encodedName.length() && name.indexOf(',') >= 0) {
                    current = name;
                    if (!current.startsWith("\"")) encodedName = "\"" + name + "\"";
                }
            }
            // Output is "name <address>". With no name, only the bare address is returned.
            return encodedName + " <" + address + '>';
        } else return address;
    }

    /**
     * Formats this user profile with the name encoded in the given character set.
     *
     * @param charset The character set used to encode the header string.
     *
     * @return The string representation of this user profile.
     *
     * **/
    public String formatAddress(String charset) {
        return formatWith(true, charset);
    }

    /**
     * Formats this user profile without encoding the name.
     *
     * @return The string representation of this user profile.
     *
     * **/
    @Override
    public String toString() {
        return formatWith(false, null);
    }

    private String formatWith(boolean encoded, String charset) {
        return formatNameAddress(name, address, encoded, charset);
    }

}
