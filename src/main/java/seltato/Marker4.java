package seltato;

/**
 * Marker interface without any methods.
 */
public interface Marker4
{
}
