package seltato;

/**
 * How a name filter matches SecSign ID uses. DEFAULT: the lower-cased text anywhere in the user
 * name, first name, last name, e-mail address or mobile phone number.
 */
public enum NameMatchMode {
    /**
     * Currently the only mode.
     */
    DEFAULT
}
