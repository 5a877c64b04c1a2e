package unnamed;

import java.security.Key;

public interface KeyHolder {
   boolean isInsideSecureHardware() throws GuardException;

   boolean isValid() throws GuardException;

   void invalidate() throws GuardException;

   Key getKey() throws GuardException;

   void remove() throws GuardException;
}
