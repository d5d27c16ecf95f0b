/*
 * Adds nothing to SecPkiApiOptions; only package members or subclasses construct it.
 */
package seltato;

import welroren.secpki.api.SecPkiApiOptions;

public class AuthApiOptions extends SecPkiApiOptions{
  
  protected AuthApiOptions() {
    
  }
}
