package seltato;

import welroren.common.GeneralOptions;

/**
 * {@code ServiceContext}
 * This interface gives access to objects of the service context.
 *
 */
public interface ServiceContext {

  /**
   * Gets the resource loader.
   * @return the resource loader
   */
  JarArchive getResourceLoader();

  /**
   * Gets the general options.
   * @return the general options
   */
  GeneralOptions getGeneralOptions();

  /**
   * Gets the callbacks.
   * @return the callbacks
   */
  ButtonFactory getCallbacks();
  /**
   * Same as {@link #getGeneralOptions()}.
   */
  default GeneralOptions getOptions() {
    return getGeneralOptions();
  }

  /**
   * Same as {@link #getCallbacks()}: the factory of the buttons, with the images of the resources.
   */
  default ButtonFactory getButtonFactory() {
    return getCallbacks();
  }

  
}
