/*
 * Abstract ScreenRegistry subtype adding no members; ProcessManager extends it directly.
 */
package seltato;

public abstract class BasePage extends ScreenRegistry {
  
}
