/**
 * Mutable pair of shorts; the int constructor narrows by cast, so 70000 is stored as 4464, and the
 * copy constructor copies both fields.
 */
public final class ShortPoint {
   public short first;
   public short second;

   public ShortPoint() {
      this.first = 0;
      this.second = 0;
   }

   public ShortPoint(short first, short second) {
      this.first = first;
      this.second = second;
   }

   public ShortPoint(int first, int second) {
      this.first = (short)first;
      this.second = (short)second;
   }

   public ShortPoint(ShortPoint o) {
      this.first = o.first;
      this.second = o.second;
   }
}
