package helpers;

/** A subject filter entry; its name is the subject key. */
public class Subject extends NamedEntry {

    /**
     * The id and key are stored as given, and the key is the label.
     */
    public Subject(int id, String name) {
        super(id, name);
    }
}
