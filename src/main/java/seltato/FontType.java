package seltato;

/**
 * The kinds of PDF fonts, by their Subtype.
 */
public enum FontType {
    TYPE0,
    TYPE1,
    TYPE1C,
    TYPE3,
    TRUETYPE,
    CIDTYPE0,
    CIDTYPE0C,
    CIDTYPE2,
    OPENTYPE
}
