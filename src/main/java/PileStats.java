import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Two counts of a pile: its face-up and face-down cards. The layout reads them from
 * BaseBoard.pileSizes, and the saved data stores two per game slot.
 */
public final class PileStats {
   public byte up;
   public byte down;

   public final void load(DataInputStream stream) throws IOException {
      this.up = stream.readByte();
      this.down = stream.readByte();
   }

   public final void save(DataOutputStream stream) throws IOException {
      stream.writeByte(this.up);
      stream.writeByte(this.down);
   }
}
