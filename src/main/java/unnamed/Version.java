package unnamed;

// The program's version, shown on the About screen as parts[0].parts[1].parts[2].parts[3].
public class Version {
    public static final int[] parts = {1, 0, 0, 0};
}
