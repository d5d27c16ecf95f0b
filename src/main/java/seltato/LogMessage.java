package seltato;

import java.text.DateFormat;
import java.util.Date;

/** <i>LogMessage</i> hält die Details einer Meldung (Code, Text, Details, Darstellungsattribute).
 *  <br/><br/>
 * Codes von <code>2000</code> bis <code>3999</code> gelten als Fehler, Codes von <code>3000</code> bis <code>3999</code> zusätzlich als Warnung.
 */
public class LogMessage {

    /** Fehlercode. */
    private int code = -1;

    /** Fehler-Unterkategorie. */
    private int subcode = -1;


    /** Fehler-Message. <i>(wird bevorzugt vor dem Code angezeigt)</i>*/
    private String text;

    /** Fehler-Details. */
    private String detail;

    /** Prefix der lokalisierten Meldung. */
    private String prefix;

    /** Fatal. */
    private boolean fatal;

    /** Warning. */
    private boolean warning;

    /** Log-Level. */
    private int level;

    /** Skalierung für Log-Ausgabe. */
    private float scale;

    /** Kurzes Label für Log-Ausgabe. */
    private String shortLabel;

    /** Langes Label für Log-Ausgabe. */
    private String longLabel;

    /** Gesetzte Background-Farbe (als hex). */
    private String backgroundColor;

    /** Gesetzte Foreground-Farbe (als hex). */
    private String foregroundColor;

    
    /** Erzeugt LogMessage <i>message</i> mit <i>details</i>. @param message Fehlertext @param details Fehlerdetails */
    public LogMessage(String message, String details) {
        // Code stays -1 here, so the message counts as neither error nor warning unless flagged
        // with setFatal or setWarning.
        this.text = message;
        this.detail = details;
    }

    /** Erzeugt LogMessage <i>message</i> mit <i>date</i>. @param message Fehlertext @param date Datum */
    public LogMessage(String message, Date date) {
        this.text = message;
        // The date is formatted once, in the default locale's date-time style, and stored only as
        // text.
        this.detail = DateFormat.getDateTimeInstance().format(date);
    }

    /** Erzeugt LogMessage mit <i>code</i> und spezifischen <i>details</i>. @param code Fehlercode @param details Fehlerdetails */
    public LogMessage(int code, String details) {
        this.code = code;
        this.detail = details;
    }

    /** Erzeugt LogMessage mit <i>code</i>. @param code Code */
    public LogMessage(int code) {
        // The cast selects the (int, String) constructor; a bare null would be ambiguous with
        // (int, Date).
        this(code, (String) null);
    }

    /** Erzeugt ein LogMessage mit <i>code</i> und <i>subcode</i>. @param code Fehlercode @param subcode Untertyp des Fehlers */
    public LogMessage(int code, int subcode) {
        this.code = code;
        this.subcode = subcode;
    }

    /** LogMessage mit <i>code</i> und Datum <i>date</i>. @param code Code @param date Datum */
    public LogMessage(int code, Date date) {
        this.code = code;
        this.detail = DateFormat.getDateTimeInstance().format(date);
    }

    /** Lokalisiert den Meldungscode <i>code</i>. @param language Sprache @param code Code @return Repräsentanz */
    private final String localize(String language, int code) {
        // Catalog keys are offset by 60000000. For example, code 2001 looks up 60002001, and the
        // unset code -1 looks up 59999999.
        String message = MessageCatalog.getMessage(language, 60000000 + code);

        // A missing entry yields "undefined". The prefix is prepended only to a found message.
        return (null == message) 
                ? "undefined" 
                : (null == prefix 
                        ? message 
                        : prefix + message
                        );
    }

    /** Liefert die Fehlerbeschreibung. @param language Sprache @return Beschreibung */
    public String getMessage(String language) {
        // Explicit text takes precedence over the localized code.
        if (text != null) {
            return text;
        }
        return localize(language, code);
    }

    /** Liefert die Fehlerdetails. @param language Sprache  @return Fehlerdetails */
    public String getDescription(String language) {

        // A free-text message without detail returns an empty string here, not null.
        if ((text != null) && (detail == null)) {
            return "";
        }

        // A positive subcode is localized through the same catalog and replaces detail. Otherwise
        // detail is returned, which may be null.
        return (subcode > 0) ? localize(language, subcode) : detail;
    }

    /** Leerzeile: Code 14 ohne Text trennt die Abschnitte des Berichts. @return true bei Leerzeile */
    public boolean isEmptyLine() {
        return code == 14 && text == null;
    }

    /** Ueberschrift: Codes 2000 bis 3999. @return true bei Ueberschrift */
    public boolean isHeading() {
        return text == null && code >= 2000 && code < 4000;
    }

    /** Zusammenfassung: Codes 1000 bis 1999 und die Hauptueberschrift ab 3000. @return true bei Zusammenfassung */
    public boolean isSummary() {
        return text == null && ((code >= 1000 && code < 2000) || (code >= 3000 && code < 4000));
    }

    /** Liefert die Fehlerdetails. @return Fehlerdetails */
    public String getDetail() {
        return detail;
    }

    /** Liefert den Fehlercode. @return Fehlercode */
    public int getCode() {
        return code;
    }

    /** Prüft auf den Code 14. @return Code 14 ? true : false */
    public boolean isLimitCode() {
        return (code == 14);
    }

    /** Liefert <i>isError</i> = {<i>true</i>, <i>false</i>}. @return Error ? true : false @see #setFatal(boolean) */
    public boolean isError() {
        // Every warning, whether by flag or by code 3000 to 3999, also counts as an error.
        return (fatal || warning || (code >= 2000 && code < 4000));
    }

    /** Setzt den Fatal-Status. @param fatal Fatal ? true : false */
    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }

    /** @return isWarning ? true : false @see #setWarning(boolean) */
    public boolean isWarning() {
        // Warning codes 3000 to 3999 are a subset of the error range 2000 to 3999.
        return (warning || (code >= 3000 && code < 4000));
    }

    /** Setzt Warning-Status. @param warning Warning ? true : false */
    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    /** Liefert das Log-Level. @return Level */
    public int getLevel() {
        return level;
    }

    /** Setzt das Log-Level. @param level Level */
    public void setLevel(int level) {
        this.level = level;
    }

    /** Liefert die Log-Scale. @return Scale */
    public float getScale() {
        return scale;
    }

    /** Setzt die Log-Scale.
     *  @param scale Scale */
    public void setScale(float scale) {
        this.scale = scale;
    }
    
    /** Setzt die Labels. @param label Labels */
    public void setLabels(String label) {
        setShortLabel(label);
        setLongLabel(label);
    }

    /** Liefert kurzes Label. @return Short Label */
    public String getShortLabel() {
        return shortLabel;
    }
    
    /** Setzt kurzes Label. @param label Short Label */
    public void setShortLabel(String label) {
        shortLabel = label;
    }
        
    /** Liefert langes Label. @return Long Label */
    public String getLongLabel() {
        return longLabel;
    }
    
    /** Setzt langes Label. @param label Long Label */
    public void setLongLabel(String label) {
        longLabel = label;
    }
        
    
    /** Setzt Farben. @param color Farben */
    public void setColors(String color) {
        setBackgroundColor(color);
        setForegroundColor(color);
    }
    
    /** Liefert Hintergrundfarbe. @return Hintergrundfarbe */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /** Setzt die Hintergrundfarbe.
     *  @param color Hintergrundfarbe  */
    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    /** Liefert Hintergrundfarbe. @return Hintergrundfarbe nach Fehlercode */
    public String getDefaultBackgroundColor() {
        // An explicitly set color wins. Free-text messages are white, and everything else is
        // chosen by code band in steps of 1000. Codes 2000 to 3999 share one color, and -1 or
        // codes from 7000 up give "ffffff". Values are six hex digits without '#'.
        if (backgroundColor != null) {
            return backgroundColor;
        }
        if (text != null) {
            return "ffffff";
        }
        if (code < 1000) {
            return "ffffff";

        }
        if (code < 2000) {
            return "eaefff";
        }            
        if (code < 3000) {
            return "bec7ff";
        }            
        if (code < 4000) {
            return "bec7ff";
        }            
        if (code < 5000) {
            return "c8fdcd";
        }            
        if (code < 6000) {
            return "dce455";
        }            
        if (code < 7000) {
            return "ffafaf";
        }            
        return "ffffff";
    }

    /** Liefert Vordergrundfarbe. @return Vordergrundfarbe nach Fehlercode */
    public String getDefaultForegroundColor() {

        if (foregroundColor != null) {
            return foregroundColor;
        }

        // Free-text messages get "ffffff" as foreground too, the same as their default background.
        if (text != null) {
            return "ffffff";
        }

        // Every code below 5000, including the unset -1, shares one foreground color.
        if (code < 5000) {
            return "eaefff";
        }
                    
        if (code < 6000) {
            return "dce455";
        }            
        if (code < 7000) {
            return "ffafaf";
        }            
        return "ffffff";
    }
    
    /** Setzt die Vordergrundfarben. @param color Vordergrundfarben */
    public void setForegroundColor(String color) {
        this.foregroundColor = color;
    }

    /** Liefert LogMessage als String. @return LogMessage code(text: detail) */
    @Override
    public String toString() {
        // Unset fields print as "null". For example, a code-only message 12 gives "12(null:
        // null)".
        return code + "(" + text + ": " + detail + ")";
    }
}
