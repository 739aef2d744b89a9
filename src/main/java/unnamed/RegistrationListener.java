package unnamed;

// Told by ButtonMenu how the registration menu ended: true when registering succeeded.
public interface RegistrationListener {
    void onRegOver(boolean success);
}
