/*
 * Keeps statistics and settings for four game slots and moves them to and from a data stream. The
 * layout is a marker, the version byte, then per slot two pile-stat records, ten top scores and
 * the score, points, wins and games counters, then the settings, then the marker again. load and
 * save must walk the fields in exactly this order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SolitaireGame3
{
    /**
     * Each of the four slots gets its own pile stats, ten top scores and counters. Settings start
     * on and the game slot at 0.
     */
    public SolitaireGame3()
    {
        this.foundations = new PileStats[4];
        this.tableaus = new PileStats[4];
        this.topScores = new int[4][10];
        this.soundEnabled = true;
        this.animationEnabled = true;
        this.autoMove = true;
        this.gameSlot = 0;
        this.hintsEnabled = true;
        this.unlimitedMoves = false;
        this.score = new int[4];
        this.points = new int[4];
        this.wins = new int[4];
        this.games = new int[4];
        for(byte b = 0; b < 4; b++)
        {
            this.foundations[b] = new PileStats();
            this.tableaus[b] = new PileStats();
        }
    }

    public final void load(DataInputStream stream) throws IOException
    {
        // the data is framed by the marker "Solitaire" at both ends
        char[] marker = new char["Solitaire".length()];
        for(int i = 0; i < "Solitaire".length(); i++)
        {
            marker[i] = stream.readChar();
        }
        if(!String.valueOf(marker).equals("Solitaire"))
        {
            throw new IOException();
        }
        // Fields are overwritten as they are read, so an IOException partway leaves this object
        // mixing loaded and earlier values.
        this.version = stream.readByte();
        for(int i = 0; i < 4; i++)
        {
            this.foundations[i].load(stream);
            this.tableaus[i].load(stream);
            for(int j = 0; j < 10; j++)
            {
                this.topScores[i][j] = stream.readInt();
            }
            this.score[i] = stream.readInt();
            this.points[i] = stream.readInt();
            this.wins[i] = stream.readInt();
            this.games[i] = stream.readInt();
        }
        this.soundEnabled = stream.readBoolean();
        this.animationEnabled = stream.readBoolean();
        this.autoMove = stream.readBoolean();
        this.gameSlot = stream.readByte();
        this.hintsEnabled = stream.readBoolean();
        // The closing marker catches a stream cut short or laid out differently, though by this
        // point every field has already been replaced.
        marker = new char["Solitaire".length()];
        for(int i = 0; i < "Solitaire".length(); i++)
        {
            marker[i] = stream.readChar();
        }
        if(!String.valueOf(marker).equals("Solitaire"))
        {
            throw new IOException();
        }
    }

    /**
     * unlimitedMoves is never written, so a load leaves its current value unchanged.
     */
    public final void save(DataOutputStream stream) throws IOException
    {
        for(int i = 0; i < "Solitaire".length(); i++)
        {
            stream.writeChar("Solitaire".charAt(i));
        }
        stream.writeByte(this.version);
        for(int j = 0; j < 4; j++)
        {
            this.foundations[j].save(stream);
            this.tableaus[j].save(stream);
            for(int k = 0; k < 10; k++)
            {
                stream.writeInt(this.topScores[j][k]);
            }
            stream.writeInt(this.score[j]);
            stream.writeInt(this.points[j]);
            stream.writeInt(this.wins[j]);
            stream.writeInt(this.games[j]);
        }
        stream.writeBoolean(this.soundEnabled);
        stream.writeBoolean(this.animationEnabled);
        stream.writeBoolean(this.autoMove);
        stream.writeByte(this.gameSlot);
        stream.writeBoolean(this.hintsEnabled);
        for(int l = 0; l < "Solitaire".length(); l++)
        {
            stream.writeChar("Solitaire".charAt(l));
        }
    }

    /**
     * The amount goes into both points and score, so a negative amount lowers both; games counts
     * every call and wins counts only won ones.
     */
    final void recordMove(int slot, boolean won, int amount)
    {
        this.points[slot] += amount;
        this.score[slot] += amount;
        this.games[slot]++;
        if(won)
        {
            this.wins[slot]++;
        }
    }

    // inserts the value into the descending top list; returns its rank or -1
    final int insertScore(int slot, int value)
    {
        // Walks from the bottom up, shifting each smaller entry down one place until the value's
        // position is found. Example: with scores 100, 90 down to 10 and value 55, entries 50 to
        // 20 shift down, 10 drops off, and 55 lands at index 5, which is returned.
        for(int i = 9; i >= 0; i--)
        {
            // A value at or below the last entry has no place; a value tying an entry goes after
            // it.
            if(this.topScores[slot][i] >= value)
            {
                break;
            }
            if(i > 0 && this.topScores[slot][i - 1] < value)
            {
                this.topScores[slot][i] = this.topScores[slot][i - 1];
            }
            else
            {
                this.topScores[slot][i] = value;
                return i;
            }
        }
        // Only the break leads here, because at index 0 the else branch always returns.
        return -1;
    }

    /**
     * Read and written back unchanged; the constructor leaves it at 0.
     */
    byte version;
    PileStats[] foundations;
    PileStats[] tableaus;
    int[][] topScores;
    boolean soundEnabled;
    boolean animationEnabled;
    boolean autoMove;
    byte gameSlot;
    boolean hintsEnabled;
    boolean unlimitedMoves;
    int[] score;
    int[] points;
    int[] wins;
    int[] games;
}
