/*
 * Interprets one parsed PDF content-stream command against a renderer state shared by every
 * command on the page. `render` builds a short-lived instance whose `dispatch` switches on the
 * operator code, after checking operand counts. Path operators collect geometry in `state.path`.
 * Painting operators then turn the path into a `Shape` through the current CTM, fill or stroke it
 * on `state.graphics`, and reset the path; `W`/`W*` only mark the path, and `finishPath` installs
 * the clip. Text operators update `state.textState` and draw glyph by glyph, carrying
 * `textAdvance` and `textAdjustment` from one string to the next. When `state.dryRun` is set, most
 * drawing is skipped, but filled and stroked shapes are still registered.
 */
package seltato;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance handles exactly one command; the state it mutates outlives it and is passed from
 * command to command.
 */
public class PdfCommandRenderer {

    /**
     * The command being interpreted; `dispatch` reads its `operator` code and its raw `operands`
     * byte arrays.
     */
    private final PdfCommand command;

    /**
     * Called back for work done outside this class: rendering Form XObjects and pattern forms, and
     * running Type 3 glyph procedures.
     */
    private final PdfRenderer renderer;

    /**
     * Mutable page-level state: path, graphics and text state, the `Graphics2D` target, caches and
     * scratch matrices, shared by all commands.
     */
    private final PdfRendererState state;

    /**
     * Entry point for one command. A `ParseException` here means a wrong operand count or an
     * unknown operator; a malformed number surfaces as the unchecked `NumberFormatException` from
     * `Float.parseFloat`.
     */
    static void render(@NotNull PdfCommand command,
                              @NotNull PdfRendererState state,
                              @NotNull PdfRenderer renderer) throws ParseException {
        new PdfCommandRenderer(command, state, renderer).dispatch();
    }

    /**
     * Each argument is checked with `requireNonNull`, so a null fails fast with a
     * `NullPointerException` carrying the given message.
     */
    private PdfCommandRenderer(@NotNull PdfCommand command, @NotNull PdfRendererState state, @NotNull PdfRenderer renderer) {
        this.command = Objects.requireNonNull(command, "Cannot create PDF command renderer. PDF command is null.");
        this.state = Objects.requireNonNull(state, "Cannot create PDF command renderer. PDF renderer state is null.");
        this.renderer = Objects.requireNonNull(renderer, "Cannot create PDF command renderer. PDF renderer is null.");
    }

    /**
     * Count checks run before any operand is read, so indexed `get` calls inside a case stay in
     * range. The `k`, `K`, `SC/SCN` and `sc/scn` cases check only an upper bound, and the `ID`,
     * `BDC` and `BMC` cases do no check at all.
     */
    private void dispatch() throws ParseException {
        List<byte[]> operands = command.operands;
        int params = command.getOperandCount();
        // Multi-character operators are packed into one int with earlier characters shifted left
        // by 8 bits each, e.g. `re` = ('r' << 8) | 'e' = 114 * 256 + 101 = 29285.
        switch (command.operator) {
            // The boolean passed as `stroke` only decides whether the path is closed first: `b`
            // and `b*` pass `true`, `B` and `B*` pass `false`. All four fill and stroke through
            // paint mode 2.
            case 'b':
                fillAndStroke(false, true);
                break;
            case 'B':
                fillAndStroke(false, false);
                break;
            case ('b' << 8) | '*':
                fillAndStroke(true, true);
                break;
            case ('B' << 8) | '*':
                fillAndStroke(true, false);
                break;
            case 'c':
                // The error offset is always 0 for count errors, while the default branch uses -1
                // for an unknown operator.
                if (params != 6) {
                    throw new ParseException("Found " + params + " params for c " + operands, 0);
                }
                curveTo(
                        parseFloatOperand(operands.get(0)),
                        parseFloatOperand(operands.get(1)),
                        parseFloatOperand(operands.get(2)),
                        parseFloatOperand(operands.get(3)),
                        parseFloatOperand(operands.get(4)),
                        parseFloatOperand(operands.get(5)));
                break;
            case 'd':
                setDash();
                break;
            case 'g':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for g " + operands, 0);
                }
                setGray(parseFloatOperand(operands.get(0)), false);
                break;
            case 'G':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for G " + operands, 0);
                }
                setGray(parseFloatOperand(operands.get(0)), true);
                break;
            // `d0` and `d1` operands are parsed only so that a malformed number raises an
            // exception; the values are discarded.
            case ('d' << 8) | '0':
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for d1 " + operands, 0);
                }
                parseFloatOperand(operands.get(0));
                parseFloatOperand(operands.get(1));
                setCharWidth();
                break;
            case ('d' << 8) | '1':
                if (params != 6) {
                    throw new ParseException("Found " + params + " params for d1 " + operands, 0);
                }
                parseFloatOperand(operands.get(0));
                parseFloatOperand(operands.get(1));
                parseFloatOperand(operands.get(2));
                parseFloatOperand(operands.get(3));
                parseFloatOperand(operands.get(4));
                parseFloatOperand(operands.get(5));
                setCacheDevice();
                break;
            // `F` falls through to `f`, so both fill with the nonzero winding rule.
            case 'F':
            case 'f':
                fill(false);
                break;
            case ('f' << 8) | '*':
                fill(true);
                break;
            case 'h':
                closePath();
                break;
            case 'i':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for i " + operands, 0);
                }
                parseFloatOperand(operands.get(0));
                setFlatness();
                break;
            case 'j':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for j " + operands, 0);
                }
                // Line join and line cap take integer operands read with `PdfInteger.parseDigits`
                // rather than as floats.
                setLineJoin(PdfInteger.parseDigits(operands.get(0)));
                break;
            case 'J':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for J " + operands, 0);
                }
                setLineCap(PdfInteger.parseDigits(operands.get(0)));
                break;
            // Fewer than four operands is accepted here; `setFillCmyk` leaves the missing trailing
            // components at 1.
            case 'k':
                if (params > 4) {
                    throw new ParseException("Found " + params + " params for k " + operands, 0);
                }
                setFillCmyk(operands);
                break;
            case 'K':
                if (params > 4) {
                    throw new ParseException("Found " + params + " params for K " + operands, 0);
                }
                setStrokeCmyk(operands);
                break;
            case 'l':
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for l " + operands, 0);
                }
                lineTo(
                        parseFloatOperand(operands.get(0)),
                        parseFloatOperand(operands.get(1)));
                break;
            case ('m'):
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for m " + operands, 0);
                }
                moveTo(
                        parseFloatOperand(operands.get(0)),
                        parseFloatOperand(operands.get(1)));
                break;
            case 'M':
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for M " + operands, 0);
                }
                setMiterLimit(parseFloatOperand(operands.get(0)));
                break;
            case ('n'):
                endPath();
                break;
            case ('q'):
                save();
                break;
            case ('Q'):
                restore();
                break;
            // Negative components are shifted up by 1, e.g. -0.25 becomes 0.75. A value below -1
            // still stays negative, and `java.awt.Color` rejects it with an
            // `IllegalArgumentException`.
            case (('r' << 8) | 'g'):
                if (params != 3) {
                    throw new ParseException("Found " + params + " params for rg " + operands, 0);
                }
                float red = parseFloatOperand(operands.get(0));
                float green = parseFloatOperand(operands.get(1));
                float blue = parseFloatOperand(operands.get(2));
                setFillRgb(
                        red < 0 ? 1.0f + red : red,
                        green < 0 ? 1 + green : green,
                        blue < 0 ? 1 + blue : blue);
                break;
            case (('r' << 8) | 'e'):
                if (params != 4) {
                    throw new ParseException("Found " + params + " params for re " + operands, 0);
                }
                rectangle(operands);
                break;
            case ('s'):
                closeAndStroke();
                break;
            case ('S'):
                strokePath();
                break;
            // These operators are accepted but have no effect on the state.
            case (('B' << 8) | 'I'):
            case (('B' << 8) | 'X'):
            case (('D' << 8) | 'P'):
            case (('E' << 8) | 'I'):
            case (('E' << 8) | 'X'):
            case (('M' << 8) | 'P'):
            case (('r' << 8) | 'i'):
                break;
            // `BDC` and `BMC` share a handler; with `BMC` the list holds just the tag, so only the
            // tag is pushed.
            case ((('B' << 16) | ('D' << 8)) | 'C'):
            case ((('B' << 16) | ('M' << 8)) | 'C'):
                beginMarkedContent(operands);
                break;
            case ((('E' << 16) | ('M' << 8)) | 'C'):
                endMarkedContent();
                break;
            case (('E' << 8) | 'T'):
                endText();
                break;
            case (('B' << 8) | 'T'):
                beginText();
                break;
            // The whole inline image (its key/value pairs and its data) arrives as a single
            // operand byte array.
            case (('I' << 8) | 'D'):
                inlineImage(operands.get(0));
                break;
            case ((('C') << 8) | 'S'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for CS " + operands, 0);
                }
                // `substring(1)` drops the leading name slash, e.g. "/DeviceRGB" becomes
                // "DeviceRGB"; an empty operand would make `substring` throw.
                setColorSpace(bytesToString(operands.get(0)).substring(1), true);
                break;
            case ((('c') << 8) | 's'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for cs " + operands, 0);
                }
                setColorSpace(bytesToString(operands.get(0)).substring(1), false);
                break;
            case (('R' << 8) | 'G'):
                if (params != 3) {
                    throw new ParseException("Found " + params + " params for RG " + operands, 0);
                }
                setStrokeRgb(parseFloatOperand(operands.get(0)),
                        parseFloatOperand(operands.get(1)),
                        parseFloatOperand(operands.get(2)));
                break;
            // Up to five operands are allowed: colour components, optionally followed by a pattern
            // name.
            case ((('S' << 16) | ('C' << 8)) | 'N'):
            case (('S' << 8) | 'C'):
                if (params > 5) {
                    throw new ParseException("Found " + params + " params for SC/SCN " + operands, 0);
                }
                setColor(operands, true);
                break;
            case ((('s' << 8) | 'c') << 8) | 'n':// scn
            case (('s' << 8) | 'c'): // sc
                if (params > 5) {
                    throw new ParseException("Found " + params + " params for sc/scn " + operands, 0);
                }
                setColor(operands, false);
                break;
            case (('s' << 8) | 'h'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for sh " + operands, 0);
                }
                // The name keeps its slash here; `paintShading` strips it. Any exception while
                // painting the shading is swallowed so the stream continues.
                String patternName = bytesToString(operands.get(0));
                try {
                    paintShading(patternName);
                } catch (Exception e) {
                }
                break;
            case (('T' << 8) | 'J'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for TJ " + operands, 0);
                }
                showTextArray(operands.get(0));
                break;
            case (('T' << 8) | 'j'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Tj " + operands, 0);
                }
                showText(operands.get(0));
                break;
            // `TL` stores the leading used by `T*`, `'` and `"`.
            case (('T' << 8) | 'L'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Ts " + operands, 0);
                }
                setLeading(parseFloatOperand(operands.get(0)));
                break;
            case (('T' << 8) | 'd'):
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for Td " + operands, 0);
                }
                moveText(parseFloatOperand(operands.get(0)), parseFloatOperand(operands.get(1)));
                break;
            case (('T' << 8) | 'D'):
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for TD " + operands, 0);
                }
                moveTextSetLeading(parseFloatOperand(operands.get(0)), parseFloatOperand(operands.get(1)));
                break;
            case (('T' << 8) | 'c'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Tc " + operands, 0);
                }
                setCharSpacing(parseFloatOperand(operands.get(0)));
                break;
            case (('T' << 8) | 'f'):
                if (params != 2) {
                    throw new ParseException("Found " + params + " params for Tf " + operands, 0);
                }
                setFont(operands);
                break;
            case (('T' << 8) | 'm'):
                if (params != 6) {
                    throw new ParseException("Found " + params + " params for Tm " + operands, 0);
                }
                setTextMatrix(operands);
                break;
            case (('T' << 8) | 'r'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Tr " + operands, 0);
                }
                setTextRenderingMode(operands);
                break;
            case (('T' << 8) | 's'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Ts " + operands, 0);
                }
                setTextRise(parseFloatOperand(operands.get(0)));
                break;
            case (('T' << 8) | 'w'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Tw " + operands, 0);
                }
                setWordSpacing(parseFloatOperand(operands.get(0)));
                break;
            case (('T' << 8) | 'z'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Tz " + operands, 0);
                }
                setHorizontalScaling(parseFloatOperand(operands.get(0)));
                break;
            case (('T' << 8) | '*'):
                nextLine();
                break;
            case (('v')):
                if (params != 4) {
                    throw new ParseException("Found " + params + " params for v " + operands, 0);
                }
                curveToV(parseFloatOperand(operands.get(0)), parseFloatOperand(operands.get(1)), parseFloatOperand(operands.get(2)), parseFloatOperand(operands.get(3)));
                break;
            case (('w')):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for w " + operands, 0);
                }
                setLineWidth(parseFloatOperand(operands.get(0)));
                break;
            case (('W')):
                clip();
                break;
            case (('W' << 8) | '*'):
                clipEvenOdd();
                break;
            case (('y')):
                if (params != 4) {
                    throw new ParseException("Found " + params + " params for y " + operands, 0);
                }
                curveToY(parseFloatOperand(operands.get(0)), parseFloatOperand(operands.get(1)), parseFloatOperand(operands.get(2)), parseFloatOperand(operands.get(3)));
                break;
            // `'` is `T*` followed by `Tj` on the one string operand.
            case (('\'')):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for quote " + operands, 0);
                }
                nextLine();
                showText(operands.get(0));
                break;
            // `"` sets word spacing, then character spacing, before moving to the next line, so
            // the new spacing already applies to the string shown.
            case (('"')):
                if (params != 3) {
                    throw new ParseException("Found " + params + " params for DQuote " + operands, 0);
                }
                float wordSpace = parseFloatOperand(operands.get(0));
                float charSpace = parseFloatOperand(operands.get(1));
                setWordSpacing(wordSpace);
                setCharSpacing(charSpace);
                nextLine();
                showText(operands.get(2));
                break;

            // `cm` concatenates onto the CTM rather than replacing it.
            case (('c') << 8 | 'm'):
                if (params != 6) {
                    throw new ParseException("Found " + params + " params for cm " + operands, 0);
                }
                modifyCtm(operands);
                break;
            case (('g' << 8) | 's'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for gs " + operands, 0);
                }
                // As with `sh`, failures while applying the graphics-state dictionary are
                // swallowed here as well as inside `setExtGState`.
                String key = bytesToString(operands.get(0));
                try {
                    setExtGState(key);
                } catch (Exception e) {
                }
                break;
            case (('D' << 8) | 'o'):
                if (params != 1) {
                    throw new ParseException("Found " + params + " params for Do " + operands, 0);
                }
                drawXObject(operands);
                break;
            // Unknown operators abort with an exception, unlike the silently ignored list above.
            default:
                throw new ParseException("unknown operand: " + command.getOperatorName() + " : " + operands, -1);
        }
    }

    private void save() {
        saveState(state);
    }

    /**
     * The static forms let code that holds only a `PdfRendererState` run the same save, restore,
     * pop, clip and CTM logic without a command instance.
     */
    static void saveState(PdfRendererState state) {
        state.saveGraphicsState();
    }

    private void restore() {
        restoreState(state);
    }

    static void restoreState(PdfRendererState state) {
        state.restoreGraphicsState();
    }

    /**
     * `BT` resets both the text matrix and the line matrix to the 3x3 identity and registers the
     * current clip area with the state.
     */
    private void beginText() {
        state.textState.setTextMatrix(PdfMatrix.identity(3));
        state.textState.resetTextLineMatrix();
        state.registerShape(state.graphicsState.getClip());
    }

    private void endText() {
        // nothing to do at the end of a text object
    }

    /**
     * A command with no operands is ignored. For `/OC` the tag and every following operand go onto
     * the optional-content stack, e.g. `/OC /MC0` pushes "/OC" then "/MC0".
     */
    private void beginMarkedContent(List<byte[]> operands) {
        if (operands.isEmpty()) return;

        String tag = new String(operands.get(0), StandardCharsets.UTF_8);
        state.markedContentTags.push(tag);
        // Only `markedContentTags` is popped by `EMC`; entries pushed onto `optionalContentTags`
        // here are not removed by this class.
        if (tag.equals("/OC")) {
            state.optionalContentTags.push(tag);
            for (int i = 1; i < operands.size(); i++) {
                state.optionalContentTags.push(new String(operands.get(i), StandardCharsets.UTF_8));
            }
        }
    }

    private void endMarkedContent() {
        popMarkedContent(state);
    }

    /**
     * Any exception from `pop`, such as one on an empty stack, is swallowed, so an unbalanced
     * `EMC` has no effect.
     */
    static void popMarkedContent(PdfRendererState state) {
        try {
            state.markedContentTags.pop();
        } catch (Exception e) {
        }
    }

    /**
     * Paints the named shading into the current clip shape, or into the current path when no clip
     * shape has been stored.
     */
    private void paintShading(String pattern) {
        if (pattern.startsWith("/")) pattern = pattern.substring(1);

        Shading ps = state.resources.getShading(pattern);

        if (ps == null)
            return; // should maybe warn...

        Shape s;
        // `clipShape` is set only by `finishPath`, so after a clip has been installed, `sh` paints
        // into that clip instead of any path being built.
        if (state.clipShape != null) {
            s = state.clipShape;
        } else {
            // The current path is closed before conversion, and it is not reset afterwards.
            state.path.closePath();
            s = state.path.createShape(state.graphicsState.getCtm().values, false);

        }


        if (s == null)
            return;

        // A shape whose integer bounds are at most one pixel wide is replaced by its `Rectangle2D`
        // bounds. The same substitution is made in `strokePath`.
        if (s.getBounds().getWidth() <= 1) {
            s = s.getBounds2D();
        }

        // The previous paint is restored after the fill, so the shading does not leak into later
        // fills that read `getPaint`.
        Paint p = state.graphics.getPaint();

        Paint sp = ps.createPaint();
        state.graphics.setPaint(sp);
        if (!state.dryRun) {
            state.graphics.fill(s);
        }
        state.graphics.setPaint(p);

    }

    private void closePath() {
        state.path.closePath();
    }

    /**
     * `s` is `h` followed by `S`: the subpath is closed before the stroke shape is built.
     */
    private void closeAndStroke() {
        closePath();
        strokePath();
    }

    /**
     * The pending clip flag is passed into `createShape`. Paint mode 1 means stroke only;
     * `paintShape` reads 0 as fill and 2 as fill plus stroke.
     */
    private void strokePath() {
        Shape s = state.path.createShape(state.graphicsState.getCtm().values, state.path.isClip());
        if (s != null) {
            if (s.getBounds().getWidth() <= 1) {
                s = s.getBounds2D();
            }
            try {
                if (!state.dryRun) {
                    paintShape(s, 1);
                }
                // Registration happens even in dry run, so shapes are collected without drawing.
                state.registerShape(s);
            } catch (ParseException e) {
                Logger.logException(e);
            }
        }

        // The path is reset even when no shape could be built, so the next path starts empty.
        state.path.reset();
    }

    /**
     * Components are written from the last operand backwards into a 4-slot array preset to 1, e.g.
     * two operands 0.2 0.3 give {0.2, 0.3, 1, 1}. More than four operands would overflow the
     * array, which `dispatch` prevents.
     */
    private void setFillCmyk(List<byte[]> operands) {
        float[] colorVal = new float[]{1, 1, 1, 1};
        for (int i = operands.size() - 1; i >= 0; i--)
            colorVal[i] = parseFloatOperand(operands.get(i));
        // Sets colour-space type 2 together with the components; the RGB and gray setters use
        // types 1 and 3.
        state.graphicsState.setFillColorSpaceType(2);
        state.graphicsState.setFillColorComponents(colorVal);
    }

    private void setStrokeCmyk(List<byte[]> operands) {
        float[] colorVal = new float[]{1, 1, 1, 1};
        for (int i = operands.size() - 1; i >= 0; i--)
            colorVal[i] = parseFloatOperand(operands.get(i));
        state.graphicsState.setStrokeColorSpaceType(2);
        state.graphicsState.setStrokeColorComponents(colorVal);
    }

    /**
     * Requires at least one operand, since `get(0)` on an empty list throws. A lone name only
     * selects a pattern; otherwise numbers set the colour components.
     */
    private void setColor(List<byte[]> operands, boolean stroke) {
        byte[] first = operands.get(0);
        // A single name operand such as "/P0" selects a pattern and sets no components.
        if (operands.size() == 1 && first.length > 0 && first[0] == '/') {
            setShadingColorSpace(first, stroke);
        } else {
            byte[] last = operands.get(operands.size() - 1);
            if (last.length > 0 && last[0] == '/') {
                setShadingColorSpace(last, stroke);
                // remove name
                operands = new ArrayList(operands);
                operands.remove(operands.size() - 1);
            }

            float[] colorVal = new float[operands.size()];
            try {
                // In dry run the components are not parsed or stored at all. A bad number is
                // logged, and the components from earlier commands are kept.
                if (!state.dryRun) {
                    for (int i = 0; i < operands.size(); i++) {
                        colorVal[i] = parseFloatOperand(operands.get(i));
                    }
                    if (stroke) {
                        state.graphicsState.setStrokeColorComponents(colorVal);
                    } else {
                        state.graphicsState.setFillColorComponents(colorVal);
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
                Logger.logWarning("wrong value for parsing float in SCN: " + operands);
            }
        }
    }

    /**
     * Records the pattern name only when the current fill or stroke colour space is type 11; for
     * any other type it logs a warning and records nothing.
     */
    private boolean setShadingColorSpace(byte[] first, boolean stroke) {

        // Decodes the bytes after the leading slash, e.g. "/P0" gives "P0".
        String csName = new String(first, 1, first.length - 1, StandardCharsets.UTF_8);
        PdfColorSpace s;
        if (stroke) {
            s = state.graphicsState.getStrokeColorSpace();
        } else {
            s = state.graphicsState.getFillColorSpace();
        }

        if (s.getType() == 11) {
            if (stroke) {
                state.graphicsState.setStrokePattern(csName);
            } else {
                state.graphicsState.setFillPattern(csName);
            }
            return true;
        } else {
            Logger.logWarning("unsupported colorspace Shading: " + csName);
            return false;
        }
    }


    private void lineTo(float x, float y) {
        state.path.lineTo(x, y);
    }

    private void moveTo(float x, float y) {
        state.path.moveTo(x, y);
    }

    /**
     * The four values go through the shared `rectangleValues` buffer before being handed to the
     * path.
     */
    private void rectangle(List<byte[]> operands) {
        for (int i = 0; i < 4; i++) {
            state.rectangleValues[i] = parseFloatOperand(operands.get(i));
        }

        state.path.rectangle(state.rectangleValues[0], state.rectangleValues[1], state.rectangleValues[2], state.rectangleValues[3]);
    }

    private void endPath() {
        finishPath(state);
    }

    /**
     * Installs a clip marked by `W`/`W*`, then discards the path. When no clip is pending, `n`
     * only resets the path.
     */
    static void finishPath(PdfRendererState state) {
        if (state.path.isClip()) {
            state.path.closePath();
            state.path.setClip(false); // setting is only valid for the following operator
            Shape s = state.path.createShape(state.graphicsState.getCtm().values, false);
            state.graphicsState.setClip(new Area(s));
            // The clip version combines the page's state id and offset, letting other code tell
            // which clip is in force.
            state.graphicsState.setClipVersion(state.page.getStateId() + state.page.getStateOffset());
            Stroke clippingStroke = state.graphicsState.getStroke();
            state.graphics.setStroke(clippingStroke);
            state.registerShape(state.graphicsState.getClip());
            // Stored for `paintShading`, which fills this shape in place of the path.
            state.clipShape = s;
        }
        state.path.reset();
    }

    /**
     * Truncates to int, e.g. a miter limit of 1.5 is stored as 1.
     */
    private void setMiterLimit(float val) {
        state.graphicsState.setMiterLimit((int) val);
    }

    /**
     * Drops the slash from the name operand and looks the XObject up in the current resources; a
     * missing entry ends quietly in `renderXObject`.
     */
    private void drawXObject(List<byte[]> operands) throws ParseException {
        String name = bytesToString(operands.get(0)).substring(1);
        PdfReference o = state.resources.getXObject(name);
        renderXObject(name, o);
    }

    /**
     * Only dictionaries with a `Subtype` of `Image` or `Form` are drawn. Images must also be
     * streams, and anything else is logged or ignored.
     */
    private void renderXObject(String name, PdfReference o) throws ParseException {
        if (o == null) return;
        PdfObject res = state.resolve(o);

        if (res instanceof PdfDictionary) {
            PdfDictionary xobj = (PdfDictionary) res;
            PdfName subType = (PdfName) xobj.get("Subtype");
            if (subType == null) {
                Logger.logWarning("Subtype is null. Cannot render xobject for Do command.");
                return;
            }
            // Any exception in the image path is logged, not rethrown, so one broken image does
            // not stop the page.
            if (subType.getValue().equals("Image")) {
                if (xobj.isStream()) {
                    try {
                        // In dry run, images are neither decoded nor drawn.
                        if (state.dryRun) return;
                        // The cache key joins object number and resource name, e.g. object 12
                        // under `/Im1` gives "obj_12_Im1", so the same stream under another name
                        // is cached separately.
                        String key = "obj_" + xobj.getObjectNumber() + "_" + name;
                        // Keys that failed before are skipped without another decode attempt.
                        if (!state.failedImages.contains(key)) {
                            KeyValuePair r = state.imageCache.get(key);
                            if (r == null) {
                                r = KeyValuePair.empty();
                            }
                            long t = System.currentTimeMillis();
                            // A cache entry pairs the image with its bitonal flag; a hit skips
                            // decoding entirely.
                            boolean hit = r.getFirst() != null;
                            BufferedImage i = (BufferedImage) r.getFirst();
                            Boolean bitonal = (Boolean) r.getSecond();
                            if (i == null) {
                                Logger.logVerbose("Creating image for Do command /" + name + " and filter " + xobj.get("Filter") + '.');
                                if (xobj.getStreamBytes() != null) {
                                    long s = System.currentTimeMillis();
                                    // `createImage` is attempted only when the stream has bytes;
                                    // otherwise the image stays null and the key is marked as
                                    // failed below.
                                    i = PdfRenderer.createImage(xobj, false, null, state);
                                    if (i != null) {
                                        Logger.logVerbose("Created image (" + i.getWidth() + "x" + i.getHeight() + ") in " + (System.currentTimeMillis() - s) + "ms");
                                        // Bitonal is judged on the decoded image (1 bit per
                                        // pixel), before any conversion to the screen colour
                                        // model.
                                        bitonal = i.getColorModel().getPixelSize() == 1;
                                        // Conversion and caching happen only when image caching is
                                        // enabled in the graphics state; otherwise the image is
                                        // decoded again on the next `Do`.
                                        if (!state.graphicsState.isImageCachingDisabled()) {
                                            GraphicsConfiguration graphicsConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment()
                                                    .getDefaultScreenDevice().getDefaultConfiguration();
                                            // convert to the screen's color model
                                            if (!i.getColorModel().equals(graphicsConfiguration.getColorModel())) {
                                                BufferedImage bimg = graphicsConfiguration.createCompatibleImage(
                                                        i.getWidth(), i.getHeight(), Transparency.TRANSLUCENT);
                                                Graphics g = bimg.getGraphics();
                                                g.drawImage(i, 0, 0, null);
                                                g.dispose();
                                                i = bimg;
                                            }
                                            // The converted image is what gets cached and drawn,
                                            // together with the bitonal flag taken from the
                                            // original.
                                            state.imageCache.put(key, KeyValuePair.of(i, bitonal));
                                        }
                                    }
                                }
                            }
                            if (i != null) {
                                if (!hit) {
                                    Logger.logVerbose("Requested image '" + key + "' rendered new in " + (System.currentTimeMillis() - t) + "ms.");
                                }
                                PdfMatrix ctm = state.graphicsState.getCtm();

                                // The image position is taken from the translation row of the CTM.
                                state.graphicsState.setImageX(ctm.values[2][0]);
                                state.graphicsState.setImageY(ctm.values[2][1]);
                                PdfRenderer.drawImage(i, xobj, SoapRequestUtils.isExactlyTrue(bitonal), state);
                                // `flush` frees cached resources of the image after drawing; the
                                // `BufferedImage` itself can still be drawn later from the cache.
                                i.flush();
                            } else {
                                Logger.logWarning("Could not create image for pdf renderer: Do=" + name + " Dict=" + xobj);
                                // Recording the failure stops later `Do` calls with the same key
                                // from trying again.
                                state.failedImages.add(key);
                            }
                        }
                    } catch (ImagingOpException e) {
                        Logger.logException(e, "error during image rendering Do=" + name);
                    } catch (Exception e) {
                        Logger.logException(e, "error during image rendering Do=" + name);
                    }
                }
            } else if (subType.getValue().equals("Form")) {
                // Forms are rendered through the renderer with the same shared state, and are
                // skipped in dry run.
                if (!state.dryRun) renderer.renderForm(xobj, state);
            } else {
                Logger.logWarning("Cannot render xobject for Do command because subtype '" + subType + " is unknown.");
            }
        }
    }

    private void modifyCtm(List<byte[]> operands) {
        for (int i = 0; i < 6; i++) {
            state.matrixValues[i] = parseFloatOperand(operands.get(i));
        }
        concatenateMatrix(state.matrixValues);
    }

    private void concatenateMatrix(float[] entry) {
        concatenateMatrixTo(entry, state);
    }

    /**
     * Builds a 3x3 matrix with the translation in the bottom row and premultiplies it onto the
     * CTM. For example, `cm 1 0 0 1 10 20` on an identity CTM gives a bottom row of {10, 20, 1}.
     */
    static void concatenateMatrixTo(float[] entry, PdfRendererState state) {
        double[][] newCTM = {{entry[0], entry[1], 0},
                {entry[2], entry[3], 0},
                {entry[4], entry[5], 1}};

        PdfMatrix ctm = state.graphicsState.getCtm();
        // The new matrix comes first in the product, so the operand transform is applied before
        // the existing CTM, as PDF's row-vector convention needs.
        PdfMatrix newMatrix = new PdfMatrix(PdfMatrix.multiplyArrays(newCTM, ctm.values));

        state.graphicsState.setCtm(newMatrix);
    }

    /**
     * A colour space defined in the resources takes precedence over the four device or pattern
     * names. Unknown names fall back to DeviceRGB with a warning.
     */
    private void setColorSpace(String name, boolean stroke) {
        PdfColorSpace cs;
        if (state.resources.getColorSpace(name) != null) {
            cs = state.resources.getColorSpace(name);
        } else {
            switch (name) {
                case "DeviceRGB":
                case "DeviceGray":
                case "DeviceCMYK":
                case "Pattern":
                    cs = PdfColorSpace.forName(name);
                    break;
                default:
                    Logger.logWarning("Unknown pdf colorspace '" + name + "'. Using default 'DeviceRGB'");
                    cs = PdfColorSpace.forName("DeviceRGB");
            }
        }
        if (stroke) {
            state.graphicsState.setStrokeColorSpace(cs);
        } else {
            state.graphicsState.setFillColorSpace(cs);
        }
    }

    private void curveTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        state.path.curveTo(x1, y1, x2, y2, x3, y3);
    }

    private void curveToY(float x2, float y2, float x3, float y3) {
        state.path.curveToY(x2, y2, x3, y3);
    }

    private void curveToV(float x1, float y1, float x2, float y2) {
        state.path.curveToV(x1, y1, x2, y2);
    }

    /**
     * `java.awt.Color` rejects gray values outside 0..1 with an `IllegalArgumentException`, which
     * propagates out of `dispatch`.
     */
    private void setGray(float val, boolean stroke) {
        if (stroke) {
            state.graphicsState.setStrokeColorSpaceType(3);
            state.graphicsState.setStrokeColor(new Color(val, val, val));
        } else {
            state.graphicsState.setFillColorSpaceType(3);
            state.graphicsState.setFillColor(new Color(val, val, val));
        }
    }

    /**
     * Reads `ExtGState` from the page resources, not from `state.resources`. Missing or
     * non-dictionary entries leave the graphics state unchanged.
     */
    private void setExtGState(String key) throws ParseException {
        PdfObject o = state.page.getResources().lookup("ExtGState");
        if (o != null && o instanceof PdfDictionary) {
            if (key.startsWith("/")) key = key.substring(1);
            PdfObject states = ((PdfDictionary) o).lookup(key);
            if (states instanceof PdfDictionary) {
                try {
                    state.graphicsState.applyExtGState((PdfDictionary) states);
                } catch (Exception e) {
                    // und weiter, no error!
                }
            }
        }
    }

    private void setDash() {
        // dash patterns are not applied
    }

    private void setCharWidth() {
        // glyph width operator is not applied
    }

    private void setCacheDevice() {
        // glyph width and bounding box operator is not applied
    }

    /**
     * Paint mode 2 fills then strokes the same shape, using the requested winding rule.
     */
    private void fillAndStroke(boolean evenOdd, boolean stroke) {
        state.path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        if (stroke) {
            state.path.closePath();
        }
        // The pending clip flag from `W`/`W*` is passed in, but only `finishPath` clears it.
        Shape s = state.path.createShape(state.graphicsState.getCtm().values, state.path.isClip());
        if (s != null) {
            try {
                if (!state.dryRun) {
                    paintShape(s, 2);
                }
                state.registerShape(s);

            } catch (ParseException e) {
                Logger.logException(e);
            }
        }

        state.path.reset();
    }

    private void setLineWidth(float val) {
        state.graphicsState.setLineWidth(val);
    }

    private void clip() {
        applyClip(state);
    }

    /**
     * `W` and `W*` only set the winding rule and mark the path. The clip is built later, when `n`
     * reaches `finishPath`.
     */
    static void applyClip(PdfRendererState state) {
        state.path.setWindingRule(Path2D.WIND_NON_ZERO);
        state.path.setClip(true);
    }

    private void clipEvenOdd() {
        state.path.setWindingRule(Path2D.WIND_EVEN_ODD);
        state.path.setClip(true);
    }

    private void setFlatness() {
        // flatness tolerance is not applied
    }

    /**
     * Tokenizes the dictionary part of an inline image, reads the keys it knows, decodes the data
     * with the given filters and draws the result.
     */
    private void inlineImage(byte[] data) {
        if (data == null)
            return;
        List<String> tokens = new ArrayList<>();
        byte[] imageData = null;
        byte b;
        // Whitespace between tokens is skipped; names, bracketed arrays and bare values each
        // become one string token.
        for (int i = 0; i < data.length; i++) {
            b = data[i];
            if (ByteClassifier.isWhitespace(b))
                continue;

            // A name runs until whitespace, '<', '[' or the next '/', so adjacent names like
            // "/F/AHx" still split into two tokens.
            if (b == '/') {
                StringBuilder token = new StringBuilder();
                token.append((char) b);
                i++;
                while (i < data.length && !ByteClassifier.isWhitespace(data[i]) && data[i] != '<' && data[i] != '[' && data[i] != '/') {
                    token.append((char) data[i]);
                    i++;
                }
                i--;
                String t = token.toString();
                tokens.add(t);
                // Image data begin
                if (t.equals("ID")) {
                    tokens.add(new String(data, i + 1, data.length - i - 1, StandardCharsets.UTF_8));
                    break;
                }
            } else if (b == '[') {
                StringBuilder token = new StringBuilder();
                token.append((char) b);
                i++;
                while (i < data.length && data[i] != ']') {
                    token.append((char) data[i]);
                    i++;
                }
                if (i < data.length) {
                    token.append((char) data[i]);
                }
                tokens.add(token.toString());
            } else if (b != ' ') {
                StringBuilder token = new StringBuilder();
                token.append((char) b);
                i++;
                while (i < data.length && !ByteClassifier.isWhitespace(data[i]) && data[i] != '>' && data[i] != '[' && data[i] != '/') {
                    token.append((char) data[i]);
                    i++;
                }
                i--;
                String t = token.toString();
                tokens.add(t);

                // Image data begin
                if (t.equals("ID")) {
                    // One separator byte after `ID` is skipped, so for "ID\nXYZ" the image data is
                    // "XYZ".
                    i++;
                    imageData = Arrays.copyOfRange(data, Math.min(i + 1, data.length), data.length);
                    break;
                }
            }
        }

        // Now we have all tokens and image data; time to analyse data;
        PdfDictionary dict = new PdfDictionary(null);

        String filter = null;
        int w = 0, h = 0, bpc = 1, predictor = 0, colors = 0, columns = 0, k = 0;
        int[] decode = null;
        boolean imageMask = false;
        boolean coded = false;
        byte[] paletteData = null;

        // Each known key consumes the next token as its value. A value that fails to parse leaves
        // the default from above (width 0, height 0, bpc 1).
        for (int i = 0; i < tokens.size(); i++) {
            switch (tokens.get(i)) {
                case "/W":
                case "/Width":
                    try {
                        i++;
                        w = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    break;
                // The decode array is split on CR, LF and space; '[' is skipped and ']' ends the
                // scan. For example "[1 0]" gives {1, 0}, while non-integers such as "1.0" make
                // `parseInt` throw and leave `decode` null.
                case "/Decode":
                case "/D":
                    i++;
                    if (i >= tokens.size()) {
                        break;
                    }
                    String decodeData = tokens.get(i);
                    try {
                        List<String> ds = new ArrayList<>();
                        byte[] db = decodeData.getBytes(StandardCharsets.UTF_8);
                        StringBuilder d = new StringBuilder();
                        for (int j = 0; j < db.length; j++) {
                            switch (db[j]) {
                                case 13:
                                case 10:
                                case 32: // white space
                                    if (d.length() > 0) ds.add(d.toString());
                                    d.delete(0, d.length());
                                    break;
                                case 91: // '['
                                    break;
                                case 93: // ']'
                                    if (d.length() > 0) ds.add(d.toString());
                                    j = db.length + 1;
                                    break;

                                default:
                                    d.append((char) db[j]);

                            }
                        }
                        decode = ds.stream().mapToInt(Integer::parseInt).toArray();
                    } catch (Exception e) {
                        Logger.logException(e, "cannot parse /Decode array");
                    }
                    break;
                case "/H":
                case "/Height":
                    try {
                        i++;
                        h = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    break;
                case "/K":
                    try {
                        i++;
                        k = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    // `K`, `Predictor`, `Colors` and `Columns` are put into the filter dictionary
                    // even when their value failed to parse, in which case the entry holds 0.
                    dict.put("K", new PdfInteger(k));
                    break;
                case "/BPC":
                case "/BitsPerComponent":
                    try {
                        i++;
                        bpc = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    // A 1-bit depth marks the image for the two-colour palette below, unless a
                    // filter later overrides `coded`.
                    coded = bpc == 1;
                    dict.put("BitsPerComponent", new PdfInteger(bpc));
                    break;
                case "/CS":
                    i++;
                    if (i >= tokens.size()) {
                        break;
                    }
                    String cs = tokens.get(i);
                    // Only an indexed colour-space array (starting with "/I") is used. The hex
                    // text between the first '<' and the last '>' becomes the palette, and every
                    // other colour space is ignored.
                    if (cs.startsWith("[") && cs.length() > 1) {
                        cs = cs.substring(1, cs.length() - 1);
                        try {
                            if (cs.startsWith("/I")) {
                                cs = cs.substring(cs.indexOf('<') + 1, cs.lastIndexOf('>'));
                                paletteData = HexUtil.fromHex(cs);
                            }
                        } catch (Exception e) {
                            Logger.logWarning("cant parse colorspace array for inline graphic:" + e.getMessage());
                        }
                    }
                    break;
                case "/DP":
                    // `/DP` is not parsed; it only ensures a default of 8 bits per component in
                    // the filter dictionary.
                    if (!dict.containsKey("BitsPerComponent")) {
                        dict.put("BitsPerComponent", PdfInteger.EIGHT);
                    }
                    // dp requires BPC, Number and/or Color, but we skip it
                    break;
                case "/F":
                    i++;
                    if (i < tokens.size()) {
                        filter = (tokens.get(i)).trim();
                    }
                    break;
                case "/Predictor":
                    try {
                        i++;
                        predictor = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    dict.put("Predictor", new PdfInteger(predictor));
                    break;
                case "/Colors":
                    try {
                        i++;
                        colors = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    dict.put("Colors", new PdfInteger(colors));
                    break;
                case "/Columns":
                    try {
                        i++;
                        columns = Integer.parseInt(tokens.get(i));
                    } catch (Exception e) {
                    }
                    dict.put("Columns", new PdfInteger(columns));
                    break;
                case "/IM":
                case "/ImageMask":
                    try {
                        i++;
                        // `Boolean.valueOf` is true only for "true" in any case, so any other
                        // value leaves the image as a non-mask.
                        imageMask = Boolean.valueOf(tokens.get(i));
                    } catch (Exception e) {
                    }
                    break;
                default:
            }
        }
        // An empty dictionary is passed to the decoder as null, and then width and height are not
        // added to it either.
        if (dict.isEmpty())
            dict = null;

        if (filter != null && !filter.isEmpty()) {
            try {
                String[] ca;
                // A bracketed filter list is parsed as a PDF array, and each element gets a
                // leading slash so it compares like a single filter name.
                if (filter.charAt(0) == '[') {
                    PdfArray f = PdfArray.parse(filter.getBytes(StandardCharsets.UTF_8));
                    int size = f.size();
                    ca = new String[size];
                    for (int i = 0; i < size; i++) {
                        ca[i] = "/" + f.get(i).toString();
                    }
                } else {
                    ca = new String[]{filter};
                }

                // Width and height are added only now, after all tokens have been read, so they
                // reflect the final parsed values.
                if (dict != null) {
                    dict.put("Width", new PdfInteger(w));
                    dict.put("Height", new PdfInteger(h));
                }

                for (String f : ca) {
                    imageData = FilterDecoder.decode(imageData, f, dict);
                    // Filters are applied in order, and `coded` ends up set by the last one:
                    // "/CCF" makes it true, any other filter makes it false even at 1 bit per
                    // component.
                    coded = f.equals("/CCF");
                }
            } catch (Exception e) {
                Logger.logWarning("Could not decode inline image data using filter '" + filter + "' : "
                        + e.getClass().getName() + " " + e.getMessage());
                imageData = null;
            }
        }

        boolean inverseColor = false;

        // For an image mask, a decode array starting with 1 marks the mask as inverted.
        if (imageMask && decode != null && decode.length > 0)
            inverseColor = decode[0] == 1;
        // A two-entry RGB palette (6 bytes) is built for bilevel data with no palette of its own.
        // One entry is the current paint colour and the other is white.
        if (paletteData == null && coded) {
            paletteData = new byte[6];

            Color pc;
            // Text rendering mode 1 takes the stroke colour; every other mode takes the fill
            // colour.
            if (state.graphicsState.getTextRenderingMode() == 1) {
                pc = state.graphicsState.getStrokeColor();
            } else {
                pc = state.graphicsState.getFillColor();
            }

            if (inverseColor)// painting image with stencil mask and inverse color is the same as creating two-parted palette data
            {
                paletteData[0] = (byte) 255;
                paletteData[1] = (byte) 255;
                paletteData[2] = (byte) 255;

                paletteData[3] = (byte) pc.getRed();
                paletteData[4] = (byte) pc.getGreen();
                paletteData[5] = (byte) pc.getBlue();
                inverseColor = false;
            } else {
                paletteData[0] = (byte) pc.getRed();
                paletteData[1] = (byte) pc.getGreen();
                paletteData[2] = (byte) pc.getBlue();

                paletteData[3] = (byte) 255;
                paletteData[4] = (byte) 255;
                paletteData[5] = (byte) 255;
            }
        }

        // Width and height may still be 0 and `imageData` may be null here; `createInlineImage`
        // receives them as they are, and a null result means nothing is drawn.
        BufferedImage img = PdfRenderer.createInlineImage(w, h, bpc, imageData, null, paletteData, inverseColor, state);

        if (img != null) {
            // Inline images have no dictionary object, so null is passed, and the bitonal flag
            // comes from the pixel size.
            PdfRenderer.drawImage(img, null, img.getColorModel().getPixelSize() == 1, state);
            img.flush();
        }
    }

    private void setLineJoin(int val) {
        state.graphicsState.setLineJoin(val);
    }

    private void setLineCap(int val) {
        state.graphicsState.setLineCap(val);
    }

    /**
     * Always closes the open subpath before filling, then resets the path. Paint mode 0 fills
     * only.
     */
    private void fill(boolean evenOdd) {
        state.path.setWindingRule(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        state.path.closePath();

        Shape s = state.path.createShape(state.graphicsState.getCtm().values, state.path.isClip());
        if (s != null) {
            try {
                if (!state.dryRun) {
                    paintShape(s, 0);
                }
                state.registerShape(s);

            } catch (ParseException e) {
                Logger.logException(e);
            }
        }
        state.path.reset();
    }

    private void setCharSpacing(float val) {
        state.textState.setCharSpacing(val);
    }

    private void setWordSpacing(float val) {
        state.textState.setWordSpacing(val);
    }

    /**
     * The mode is read as an integer; elsewhere mode 1 means stroked outlines and mode 3
     * suppresses text drawing.
     */
    private void setTextRenderingMode(List<byte[]> operands) {
        int parseInt = PdfInteger.parseDigits(operands.get(0));
        state.graphicsState.setTextRenderingMode(parseInt);
    }

    /**
     * Moves down by the current leading, e.g. a leading of 14 calls `moveText(0, -14)`.
     */
    private void nextLine() {
        moveText(0, -state.textState.getLeading());
    }

    /**
     * The percentage operand becomes a factor, e.g. `Tz 50` stores 0.5.
     */
    private void setHorizontalScaling(float val) {
        state.textState.setHorizontalScaling(val / 100.0f);
    }

    private void setTextRise(float offset) {
        state.textState.setRise(offset);
    }

    /**
     * The font name loses its slash. A font size that fails to parse falls back to 12 with a
     * warning, instead of aborting the command.
     */
    private void setFont(List<byte[]> operands) {
        String key = bytesToString(operands.get(0)).substring(1);
        float val = 12;
        try {
            val = parseFloatOperand(operands.get(1));
        } catch (NumberFormatException e) {
            Logger.logWarning("error reading fontsize (Tf) for " + key + " : " + e.getMessage());
        }

        PdfFont replacedFont = state.resources.getFont(key);
        state.textState.setFont(replacedFont);
        state.textState.setFontSize(val);
    }

    /**
     * `Tm` replaces the text matrix rather than concatenating onto it, then resets the line matrix
     * and clears any pending glyph advance and `TJ` adjustment.
     */
    private void setTextMatrix(List<byte[]> operands) {
        for (int i = 0; i < 6; i++) {
            state.matrixValues[i] = parseFloatOperand(operands.get(i));
        }
        double[][] m = {
                {state.matrixValues[0], state.matrixValues[1], 0},
                {state.matrixValues[2], state.matrixValues[3], 0},
                {state.matrixValues[4], state.matrixValues[5], 1}};
        PdfMatrix tm = new PdfMatrix(m);

        state.textState.setTextMatrix(tm);
        state.textState.resetTextLineMatrix();
        state.textAdvance = 0;
        state.textAdjustment = 0;
    }

    /**
     * `Tj` reuses the `TJ` tokenizer, which handles a bare string the same way as one array
     * element.
     */
    private void showText(byte[] bytes) throws ParseException {
        showTextArray(bytes);
    }

    private enum TokenType {
        HEX_STRING,
        LITERAL_STRING,
        NUMBER,
        DEFAULT;
    }

    /**
     * Whitespace is skipped and '<' and '(' start strings. Any other byte, brackets included, is
     * handed to `readNumber`.
     */
    private static TokenType classifyToken(byte b) {
        if (ByteClassifier.isWhitespace(b)) {
            return TokenType.DEFAULT;
        }
        if (b == '<') {
            return TokenType.HEX_STRING;
        }
        if (b == '(') {
            return TokenType.LITERAL_STRING;
        }
        return TokenType.NUMBER;
    }

    /**
     * Walks the operand once, buffering each string into `textBuffer` and drawing it straight
     * away. Numbers build up into `textAdjustment` until the next string is shown.
     */
    private void showTextArray(byte[] stringInTJ) throws ParseException {
        if (state.graphicsState.getTextRenderingMode() == 3) {// nothing visible gets rendered in invisible mode
            return;
        }

        // The text collector gets the raw operand bytes decoded as UTF-8, including delimiters and
        // adjustment numbers.
        if (state.textCollector != null) {
            state.addText(new String(stringInTJ, StandardCharsets.UTF_8), state.textState.getFont());
        }

        // Only the scale and rise entries of `textStateMatrix` are written. For example, size 12
        // at 50% scaling with rise 2 gives [0][0]=6, [1][1]=12 and [2][1]=2.
        state.textStateMatrix[0][0] = state.textState.getFontSize() * state.textState.getHorizontalScaling();
        state.textStateMatrix[1][1] = state.textState.getFontSize();
        state.textStateMatrix[2][1] = state.textState.getRise();

        for (int i = 0; i < stringInTJ.length; ) {
            byte b = stringInTJ[i];
            TokenType t = classifyToken(b);
            switch (t) {
                case HEX_STRING:
                    i = readHexString(stringInTJ, i + 1);
                    showGlyphs(PdfStringKind.HEXADECIMAL_STRING, i);
                    break;
                // Number tokens only adjust position; nothing is drawn until the next string.
                case NUMBER:
                    i = readNumber(stringInTJ, i);
                    break;
                case LITERAL_STRING:
                    i = readLiteralString(stringInTJ, i + 1);
                    showGlyphs(PdfStringKind.LITERAL_STRING, i);
                    break;
                case DEFAULT:
                    i++;
            }
        }

    }

    /**
     * Draws the glyphs now held in `textBuffer`, then empties the buffer so the next string starts
     * fresh. The index `i` is the position just past the string within the `TJ` operand.
     */
    private void showGlyphs(PdfStringKind pdfStringKind, int i) throws ParseException {
        CountingByteStream s = new CountingByteStream(new ByteArrayInputStream(state.textBuffer.toByteArray()));
        state.textBuffer.reset();
        // The pending `TJ` number is turned into text-space units and subtracted, e.g. an
        // adjustment of 250 at size 10 and scaling 1 subtracts 2.5 from the advance.
        state.textAdvance = -(state.textState.getHorizontalScaling() * state.textAdjustment * state.textState.getFontSize()) / 1000 + state.textAdvance;
        state.textAdjustment = 0;
        Stroke os = state.graphics.getStroke();
        Composite op = state.graphics.getComposite();

        // Paint, stroke and alpha are set once for the whole string. Stroke and composite are
        // restored at the end; the paint is not.
        if (!(state.dryRun)) {
            float opacity;
            if (state.graphicsState.getTextRenderingMode() == 1) {
                state.graphics.setPaint(state.graphicsState.getStrokeColor());
                opacity = state.graphicsState.getStrokeAlpha();
            } else {
                state.graphics.setPaint(state.graphicsState.getFillColor());
                opacity = state.graphicsState.getFillAlpha();
            }
            state.graphics.setStroke(state.graphicsState.getStroke());
            if (opacity != 1) {
                state.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
            }
        }

        // Each glyph first moves the text matrix by the advance of the previous glyph, and the
        // advance of the last glyph stays in `textAdvance` for the next string.
        PdfFont replacedFont = state.textState.getFont();
        while (true) {

            CharPosition c = nextGlyph(pdfStringKind, s, replacedFont);
            if (c == null)
                break;

            updateTextPosition(state.textAdvance, 0);
            double[][] CTM = currentTextTransform();

            float w = replacedFont.getWidth(c.getCode());
            // Word spacing applies only to code 32. The new advance is (width * size + char
            // spacing + word spacing) * scaling, e.g. width 0.5, size 12, no spacing, scaling 1
            // gives 6.
            float spacing = (c.getCode() == 32) ? state.textState.getWordSpacing() : 0;
            /* update  Text Matrix */
            state.textAdvance = ((w * state.textState.getFontSize() + state.textState.getCharSpacing() + spacing) * state.textState.getHorizontalScaling());

            // The graphics transform is saved and restored around each glyph, because
            // `renderGlyph` composes the glyph transform onto it.
            AffineTransform oldAt = state.graphics.getTransform();
            renderGlyph(i, replacedFont, CTM, c, s, w);
            state.graphics.setTransform(oldAt);

        }
        state.graphics.setStroke(os);
        state.graphics.setComposite(op);
    }

    /**
     * Reads the next glyph, may read a second glyph if this is necessary for CJK with UCS-2 encoding and H or V encoding. Can deal with eof
     *
     * @return the glyph, or null at the end of the string
     */
    @Nullable
    private CharPosition nextGlyph(PdfStringKind pdfStringKind, CountingByteStream s, PdfFont replacedFont) throws ParseException {
        CharPosition cmapped = readToken(s, pdfStringKind);

        if (cmapped.getCode() < 0) {
            return null;
        }

        // For two-byte UCS-2 fonts, two tokens form one code, e.g. 0x4E then 0x2D gives 0x4E2D,
        // and their lengths are added.
        if (replacedFont.isUcs2() && replacedFont.isTwoByteEncoding()) {
            CharPosition second = readToken(s, pdfStringKind);
            if (second.getCode() < 0) {
                throw new ParseException("Second UCS-2 byte missing in PDF Tj: " + HexUtil.toHex(state.textBuffer.toByteArray()), 0);
            }
            cmapped.setCode(cmapped.getCode() << 8 | second.getCode());
            cmapped.setLength(cmapped.getLength() + second.getLength());
        }
        return cmapped;
    }

    /**
     * Type 3 glyphs are painted from a cached shape or produced by running their character
     * procedure; other fonts fill or outline a glyph area. Both paths report mapped Unicode text
     * to the collector.
     */
    private void renderGlyph(int i, PdfFont replacedFont, double[][] CTM, CharPosition c, CountingByteStream s, float w) throws ParseException {
        if (replacedFont.getFontType() == FontType.TYPE3) {
            // `AffineTransform` takes m00, m10, m01, m11, m02, m12, so each row of the row-vector
            // matrix supplies one column here.
            AffineTransform ctm = new AffineTransform(
                    CTM[0][0],
                    CTM[0][1],
                    CTM[1][0],
                    CTM[1][1],
                    CTM[2][0],
                    CTM[2][1]
            );

            // Only font matrix entries 0 and 3 (the x and y scale) are applied; skew and offset
            // entries are not.
            ctm.scale(replacedFont.getFontMatrixValue(0), replacedFont.getFontMatrixValue(3));
            state.graphics.transform(ctm);

            Shape glyph = replacedFont.getGlyphShape(c.getCode());

            if (glyph != null) {
                if (!state.dryRun) {
                    paintShape(glyph, 0);
                }
                if (state.textCollector != null) {
                    String str = replacedFont.getUnicodeText(c.getCode());
                    if (str != null) {
                        c.setOffset(i - s.available() - c.getLength());
                        c.setText(str);
                        c.setMapped(true);
                        state.addGlyph(glyph, c);
                    }
                }
            } else {
                // On a shape-cache miss, the procedure runs under a saved graphics state. Whatever
                // path it leaves becomes the cached shape for this code, and that cached shape is
                // what gets painted next time.
                byte[] charProc = replacedFont.getCharProc(c.getCode());
                if (charProc != null) {
                    // Saving before and restoring after keeps the procedure's colour, CTM and path
                    // changes from leaking into the surrounding text.
                    state.saveGraphicsState();
                    List operands = ListUtils.parseCommands(charProc);
                    renderer.renderCommands(operands, state);
                    ListUtils.recycle(operands);
                    glyph = state.path.getShape();
                    replacedFont.putGlyphShape(c.getCode(), glyph);
                    state.restoreGraphicsState();
                } else {
                    Logger.logError("Found type3 font which does not have any character procedures.");
                }
            }
        } else {
            // Transforms are composed onto `state.graphics`, and the glyph area is drawn in glyph
            // space under them.
            Area glyph = replacedFont.getGlyphArea(c.getCode());
            if (replacedFont.hasFontMatrix() && !replacedFont.isFontMatrixInverted()) {
                // FIXME: check if the matrix of the Font is correct??? It is more complicated when the FontMatrix
                // values itself must be inverted...
                AffineTransform ctm = new AffineTransform(
                        CTM[0][0],
                        CTM[0][1],
                        CTM[1][0],
                        CTM[1][1],
                        CTM[2][0],
                        CTM[2][1]
                );

                ctm.scale(replacedFont.getFontMatrixValue(0), replacedFont.getFontMatrixValue(3));
                state.graphics.transform(ctm);
            } else {
                // Negating the second row flips the y axis for glyph areas that have no usable
                // font matrix.
                AffineTransform ctm = new AffineTransform(
                        CTM[0][0],
                        CTM[0][1],
                        // Invert y Axis for the following elements!!
                        -CTM[1][0],
                        -CTM[1][1],
                        CTM[2][0],
                        CTM[2][1]
                );

                if (!glyph.isEmpty()) {

                    // A glyph whose bounds are wider than its advance is squeezed horizontally.
                    // For example, advance 0.5 against a width of 0.6 scales x by about 0.83; a
                    // zero ratio is skipped.
                    double pdfW = w;
                    double fw = glyph.getBounds2D().getWidth();

                    // shrink glyphs that are wider than their advance width
                    double fs = pdfW / fw;
                    if (fs < 1 && fs != 0) {
                        AffineTransform scale = AffineTransform.getScaleInstance(fs, 1);
                        glyph.transform(scale);
                    }
                }
                state.graphics.transform(ctm);
            }

            // Text rendering mode 1 draws outlines; every other mode that reaches here is filled.
            if (!state.dryRun) {
                if (state.graphicsState.getTextRenderingMode() == 1) {
                    state.graphics.draw(glyph);
                } else {
                    state.graphics.fill(glyph);
                }
            }

            if (state.textCollector != null) {
                String str = replacedFont.getUnicodeText(c.getCode());
                if (str != null) {
                    // The offset is derived from the index past the string, the bytes still unread
                    // in the glyph stream and the glyph's byte length.
                    c.setOffset(i - s.available() - c.getLength());
                    c.setText(str);
                    c.setMapped(true);
                    state.addGlyph(glyph, c);
                }
            }
        }
    }

    /**
     * Writes only the translation row of the shared `translationMatrix` and premultiplies it onto
     * the text matrix, so the move happens in text space.
     */
    private void updateTextPosition(double x, double y) {
        state.translationMatrix[2][0] = x;
        state.translationMatrix[2][1] = y;

        PdfMatrix tlm = new PdfMatrix(state.translationMatrix);
        state.textState.setTextMatrix(PdfMatrix.multiply(tlm, state.textState.getTextMatrix()));
    }

    /**
     * Glyph space to device: the state matrix (size, scaling, rise) times the text matrix times
     * the CTM, in that order.
     */
    private double[][] currentTextTransform() {
        return PdfMatrix.multiplyAll(new double[][][]{state.textStateMatrix, state.textState.getTextMatrix().values, state.graphicsState.getCtm().values});
    }

    /**
     * Starts just after the opening '('. Balanced inner parentheses are kept, and the returned
     * index points past the matching ')', or to the end of the data if it is unterminated.
     */
    private int readLiteralString(byte[] data, int i) {
        int open = 0;
        while (i < data.length) {
            byte b = data[i++];
            switch (b) {
                case '(':
                    open++;
                    state.textBuffer.write(b);
                    break;
                case ')':
                    if (open != 0) {
                        state.textBuffer.write(b);
                        open--;
                        break;
                    } else {
                        return i;
                    }
                // Escape sequences are copied raw, backslash included, for the string kind's token
                // reader to decode. A backslash too close to the end is logged and dropped.
                case '\\':
                    if (i + 1 < data.length) {
                        state.textBuffer.write(b);
                        b = data[i++];
                        state.textBuffer.write(b);
                    } else {
                        Logger.logWarning("Malformed TJ parameter");
                    }
                    break;
                default:
                    state.textBuffer.write(b);
                    break;
            }
        }
        return i;
    }

    /**
     * Copies every byte up to '>', whitespace included, and returns the index after '>'.
     */
    private int readHexString(byte[] data, int i) {
        while (i < data.length) {
            byte b = data[i++];
            if (b == '>') {
                return i;
            }
            state.textBuffer.write(b);
        }
        return i;
    }

    /**
     * Separate numbers add up, e.g. "-250 -50" between two strings gives -300. An unparsable token
     * is logged and resets the sum to 0.
     */
    private int readNumber(byte[] data, int i) {
        int o = i + 1;
        while (o < data.length && ByteClassifier.isNumberPart(data[o])) {
            o++;
        }
        try {
            state.textAdjustment += Double.parseDouble(new String(Arrays.copyOfRange(data, i, o)));
        } catch (NumberFormatException e) {
            Logger.logWarning("Could not parse text position adjustment in PDF Tj: " + new String(Arrays.copyOfRange(data, i, o)) + '"');
            state.textAdjustment = 0d;
        }
        return o;
    }

    /**
     * Paint mode 0 fills, 1 strokes and 2 does both. Composite and paint are restored afterwards,
     * except on the pattern branch, which returns before changing either.
     */
    private void paintShape(Shape s, int paintMode) throws ParseException {
        Composite saved = state.graphics.getComposite();
        Paint savedPaint = state.graphics.getPaint();
        // FIXME: correct handling of pattern color spaces...

        if (paintMode != 1 && state.graphicsState.getFillColorSpace().getType() == 11) {

            // A fill colour space of type 11 hands the work to the pattern: the pattern dictionary
            // is rendered as a form and nothing is stroked, even in mode 2. A missing name,
            // dictionary or Resources entry draws nothing.
            String patternName = state.graphicsState.getFillPatternName();
            if (patternName == null) {
                Logger.logWarning("No non stroking pattern name was set.");
                return;
            }
            PdfDictionary p = state.resources
                    .getPattern(patternName);
            if (p == null) {
                Logger.logWarning("No non stroking pattern dict was found for pattern name "
                        + patternName);
                return;
            }

            PdfDictionary resources = (PdfDictionary) p
                    .lookup("Resources");
            if (resources == null) {
                Logger.logWarning("Resources of pattern /" + patternName + " is null.");
                return;
            }
            renderer.renderForm(p, state);
            return;

        } else {
            // The fill uses the fill colour, with an alpha composite only when the fill alpha
            // differs from 1.
            if (paintMode == 0 || paintMode == 2) {
                Color c = state.graphicsState.getFillColor();
                state.graphics.setPaint(c);
                float opacity = state.graphicsState.getFillAlpha();

                if (opacity != 1) {
                    state.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                }
                if (!state.dryRun) {
                    state.graphics.fill(s);
                }
            }

            // Stroking uses the graphics-state stroke and colour; the previous `Graphics2D` stroke
            // is put back afterwards.
            if (paintMode == 1 || paintMode == 2) {
                Stroke oldStroke = state.graphics.getStroke();
                Stroke ps = state.graphicsState.getStroke();
                Color pc = state.graphicsState.getStrokeColor();
                state.graphics.setStroke(ps);
                state.graphics.setPaint(pc);
                // kind of a workaround: The renderer cant see pixels which get painted with zero width
                if (ps instanceof BasicStroke) {
                    if (((BasicStroke) ps).getLineWidth() == 0) {
                        int ec = ((BasicStroke) ps).getEndCap();
                        int lj = ((BasicStroke) ps).getLineJoin();
                        float ml = ((BasicStroke) ps).getMiterLimit();
                        float[] da = ((BasicStroke) ps).getDashArray();
                        float df = ((BasicStroke) ps).getDashPhase();
                        // The replacement keeps cap, join, miter limit and dash settings and
                        // changes only the width, to 1.
                        BasicStroke newStroke = new BasicStroke(1, ec, lj, ml, da, df);
                        state.graphics.setStroke(newStroke);
                    }
                }
                float opacity = state.graphicsState.getStrokeAlpha();
                if (opacity != 1) {
                    state.graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
                }

                if (!state.dryRun) {
                    state.graphics.draw(s);
                }
                state.graphics.setStroke(oldStroke);
            }
        }
        state.graphics.setComposite(saved);
        state.graphics.setPaint(savedPaint);
    }

    /**
     * All names and numbers in operands are decoded as UTF-8.
     */
    private static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Parses the given bytes to a float.
     */
    private static float parseFloatOperand(byte[] bytes) {
        // A malformed number throws the unchecked `NumberFormatException` to the caller.
        return Float.parseFloat(bytesToString(bytes));
    }

    /**
     * An exhausted stream yields code -1, which `nextGlyph` treats as the end of the string. A
     * read failure is logged and returns `CharPosition.INVALID`.
     */
    private static CharPosition readToken(CountingByteStream s, PdfStringKind pdfStringKind) {
        if (s.available() == 0) return new CharPosition(-1, 1);
        try {
            return pdfStringKind.readToken(s);
        } catch (TokenReadException e) {
            Logger.logException(e);
        }
        return CharPosition.INVALID;
    }

    /**
     * Despite their names, the two parameters are the x and y translation for `Td`, applied
     * against the line matrix, e.g. `Td 0 -14` moves one line down by 14 units.
     */
    private void moveText(float wordSpace, float charSpace) {
        state.translationMatrix[2][0] = wordSpace;
        state.translationMatrix[2][1] = charSpace;
        PdfMatrix lmatrix = state.textState.getTextLineMatrix();

        // The start of the current line is the base, so any glyph advances made since the last
        // line move do not affect the new position.
        PdfMatrix trm = PdfMatrix.multiply(new PdfMatrix(state.translationMatrix), lmatrix);

        state.textState.setTextMatrix(trm);
        state.textState.resetTextLineMatrix();
        state.textAdvance = 0;
        state.textAdjustment = 0;
    }

    /**
     * The leading becomes the negated y offset, e.g. `TD 0 -14` sets a leading of 14, so later
     * `T*` moves by -14 as well.
     */
    private void moveTextSetLeading(float wordSpace, float charSpace) {
        setLeading(-charSpace);
        moveText(wordSpace, charSpace);
    }

    private void setLeading(float f) {
        state.textState.setLeading(f);
    }

    /**
     * Sets colour-space type 1 together with the colour; components outside 0..1 make
     * `java.awt.Color` throw.
     */
    private void setFillRgb(float r, float g, float b) {
        state.graphicsState.setFillColorSpaceType(1);
        state.graphicsState.setFillColor(new Color(r, g, b));
    }

    private void setStrokeRgb(float r, float g, float b) {
        state.graphicsState.setStrokeColorSpaceType(1);
        state.graphicsState.setStrokeColor(new Color(r, g, b));
    }

}
