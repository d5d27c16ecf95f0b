/*
 * Properties subclass that adds nothing beyond a public no-argument constructor.
 */
package seltato;

import java.util.Properties;

public class ConfigProperties
	extends Properties
{
	public ConfigProperties () {}

} // ConfigProperties
