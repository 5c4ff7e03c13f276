/**
 * Text shown by the key-sequence overlay. The first commit does not hold it, so it is empty.
 */
final class ResourceBytes {

    static final byte[] data = new byte[0];
}
