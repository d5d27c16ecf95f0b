package seltato;

/**
 * The names of the owner of a soft key to be created: the name its certificate and key store are
 * given, the owner's first name and the password of the key store.
 */
public class CertNames {

    private final String name;
    private final String firstName;
    private final String password;

    public CertNames(String name, String firstName, String password) {
        // The values are kept as given and are not checked; the password is held as a plain
        // String.
        this.name = name;
        this.firstName = firstName;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getPassword() {
        return password;
    }
}
