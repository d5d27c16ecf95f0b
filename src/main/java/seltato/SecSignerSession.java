package seltato;

/*
 * Marker interface extending the configuration constants.
 */
public interface SecSignerSession extends ConfigConstants {

}
