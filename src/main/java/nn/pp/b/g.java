package nn.pp.b;

/** The text shown for a message; the program ships English only, so it is the message itself. */
public final class g {

    public static String a(String message) {
        return message;
    }
}
