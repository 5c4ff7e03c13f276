/**
 * A move of count cards from pile from to pile to. A negative count moves |count| cards one by one
 * face up; from == to turns the top card over. record marks a move the player made.
 */
public final class Move {
   public byte from;
   public byte to;
   public byte count;
   public boolean record;

   public Move() {
      this.from = -1;
      this.to = -1;
   }

   public Move(byte from, byte to, byte count, boolean record) {
      this.from = from;
      this.to = to;
      this.count = count;
      this.record = record;
   }
}
