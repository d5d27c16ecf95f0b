/*
 * Fluent builder that collects CSS custom properties and @font-face entries and renders them as
 * two separate strings. Both strings can optionally be wrapped in style tags. buildCss joins the
 * two strings with a blank line between them.
 */
package seltato;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class CssBuilder {

	/**
	 * Insertion order is kept, so the output follows the order of the add calls. Adding a key
	 * again overwrites its value but keeps its original position.
	 */
	private Map<String, String> properties = new LinkedHashMap<>();
	private List<FontFace<String, String, Integer, String>> fontFaces;
	private String selector;
	private boolean wrapStyleTag;

	public static CssBuilder create() {
		return new CssBuilder();
	}

	public CssBuilder wrapInStyleTag() {
		wrapStyleTag = true;
		return this;
	}

	/**
	 * The scope and name are concatenated with no separator, so "--fs-" plus "h2" gives the key
	 * "--fs-h2".
	 */
	public CssBuilder addScopedProperty(final String scope, final String name, final String value) {
		properties.put(scope + name, value);
		return this;
	}

	public CssBuilder addProperty(final String name, final String value) {
		properties.put(name, value);
		return this;
	}

	public CssBuilder addFontFace(final String family, final String style, final Integer weight, final String src) {
		return addFontFaceVariable(family, style, weight, src, "--font-family");
	}

	/**
	 * Besides recording the font face, this stores the family under the given variable name, for
	 * example "--font-family: Roboto". It must be called before buildRules for that property to
	 * appear in the output.
	 */
	public CssBuilder addFontFaceVariable(final String family, final String style, final Integer weight,
			final String src, final String variable) {
		if (fontFaces == null)
			fontFaces = new LinkedList<>();
		fontFaces.add(FontFace.create(family, style, weight, src));
		return addProperty(variable, family);
	}

	public CssBuilder setSelector(final String selector) {
		this.selector = selector;
		return this;
	}

	/**
	 * Joins the entries with ";\n", so the last property has no trailing semicolon.
	 */
	private final String formatProperties() {
		return properties.entrySet().stream().map(entry -> entry.getKey() + ": " + entry.getValue())
				.collect(Collectors.joining(";\n"));
	}

	/**
	 * A null style is written as "normal" and a null weight as "500". The wrap flag applies here
	 * too, so buildCss with wrapping produces two separate style blocks.
	 */
	private final String formatFontFaces() {
		final var builder = new StringBuilder();

		if (wrapStyleTag)
			builder.append("<style>").append("\n");

		if (fontFaces != null)
			for (final FontFace<String, String, Integer, String> fontFace : fontFaces)
				builder.append("@font-face {\n")
						.append("font-family: \"").append(fontFace.getFamily()).append("\";\n")
						.append("font-style: \"")
						.append(Objects.toString(fontFace.getStyle(), "normal")).append("\";\n")
						.append("font-weight: \"").append(Objects.toString(fontFace.getWeight(), "500")).append("\";\n")
						.append("src: url(").append(fontFace.getSrc()).append(");\n")
						.append("}\n\n");

		if (wrapStyleTag)
			builder.append("</style>").append("\n");

		return builder.toString();
	}

	/**
	 * A selector "root" renders as ":root { ... }". With an empty or absent selector, the bare
	 * property list is returned.
	 */
	public String buildRules() {
		final var builder = new StringBuilder();

		if (wrapStyleTag)
			builder.append("<style>").append("\n");

		if (StringUtils.isNotEmpty(selector))
			builder.append(":").append(selector).append(" {\n").append(formatProperties()).append("\n } \n");
		else
			builder.append(formatProperties());

		if (wrapStyleTag)
			builder.append("</style>").append("\n");

		return builder.toString();
	}

	public String buildFontFaceCss() {
		return formatFontFaces();
	}

	public String buildCss() {
		return buildFontFaceCss() + "\n\n" + buildRules();
	}
}
