/*
 * Manages a key: hardware-backing query, existence check, creation, retrieval and removal, all
 * throwing GuardException.
 */
package unnamed;

import java.security.Key;

public interface KeyHolder {
   boolean isInsideSecureHardware() throws GuardException;

   boolean keyExists() throws GuardException;

   void createKey() throws GuardException;

   Key getKey() throws GuardException;

   void remove() throws GuardException;
}
