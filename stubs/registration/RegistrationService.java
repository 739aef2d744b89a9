/*
 * Stand-in for the operator's paid registration service, which cannot be had here. It is kept out
 * of the MIDlet jar and always answers "not registered"; nothing outside the tests changes that.
 */
package registration;

public class RegistrationService {
    private static boolean registered;

    // Asks the service whether this copy is registered.
    public static boolean register() {
        return registered;
    }
}
