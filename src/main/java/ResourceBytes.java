/**
 * Text shown by the key-sequence overlay. The game ships none, so it is empty.
 */
final class ResourceBytes {

    static final byte[] data = new byte[0];
}
