package seltato;

import java.awt.Color;
import java.awt.Font;

/**
 * The interface for providing data to be rendered.
 *
 */
public interface TextGridSource
{

    /**
     * Indexed [row][column]. The other arrays must have at least the same shape.
     */
    String[][] getTexts();

    Font[][] getFonts();

    Color[][] getTextColors();

    Color[][] getBackgroundColors();

}
