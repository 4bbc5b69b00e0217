/*
 * Persists two byte records in RMS: a world save holding lives, stage, score, gemCount,
 * upgradeLevel and eight road flags, and a rank record of boolean flags. Both go through one
 * buffer and a pos cursor. A save writes fields from pos 0 and stores the whole buffer as record 1
 * of a freshly recreated store. A load replaces the buffer with record 1 and reads the fields back
 * in the same order, and when a store cannot be opened, defaults are written and kept instead. The
 * constructor loads the world save for slot 0 and the rank record otherwise.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore
{
    private RecordStore store;
    public byte lives;
    public byte stage;
    public int score;
    public byte upgradeLevel;
    public byte gemCount;
    public boolean saved;
    public boolean[] roadDone;
    public boolean[] flags;
    private byte[] buffer;
    private int pos;

    public SaveStore( final int slot )
    {
        // 1024 bytes, far more than the 17 the world layout uses; each save stores the whole
        // buffer.
        this.buffer = new byte[ 1024 ];
        try
        {
            if ( slot == 0 )
            {
                this.loadWorld();
            }
            else
            {
                this.loadRank();
            }
        }
        catch ( Exception ex )
        {
            // A read past the end of a short record, or any other failure while loading either
            // slot, deletes the world store, so the next world load rebuilds it from defaults.
            deleteSaves();
        }
    }

    /**
     * gemCount, upgradeLevel and flags are left as they are.
     */
    public final void resetDefaults()
    {
        this.lives = 0;
        this.stage = 0;
        this.score = 0;
        this.saved = false;
        this.roadDone = new boolean[ 8 ];
    }

    /**
     * Layout is the has-save marker, lives, stage, score (4 bytes, little-endian), gemCount,
     * upgradeLevel and 8 road flags, which is 17 bytes in total. The read order must match saveWorld.
     */
    public final void loadWorld()
    {
        if ( !this.openWorld() )
        {
            return;
        }
        this.saved = this.readBool();
        this.lives = this.readByte();
        this.stage = this.readByte();
        this.score = this.readInt();
        this.gemCount = this.readByte();
        this.upgradeLevel = this.readByte();
        this.roadDone = new boolean[ 8 ];
        for ( int i = 0; i < this.roadDone.length; ++i )
        {
            this.roadDone[ i ] = this.readBool();
        }
    }

    private void loadRank()
    {
        if ( !this.openRank() )
        {
            return;
        }
        // Reads two flags; when the store could not be opened, flags instead keeps the three
        // defaults from resetRank.
        this.flags = new boolean[ 2 ];
        for ( int i = 0; i < this.flags.length; ++i )
        {
            this.flags[ i ] = this.readBool();
        }
    }

    public final void saveWorld()
    {
        // Writing restarts at 0, so a save after a load overwrites the buffer from its start.
        this.pos = 0;
        this.writeBool( this.saved );
        this.writeByte( this.lives );
        this.writeByte( this.stage );
        this.writeInt( this.score );
        this.writeByte( this.gemCount );
        this.writeByte( this.upgradeLevel );
        for ( int i = 0; i < this.roadDone.length; ++i )
        {
            this.writeBool( this.roadDone[ i ] );
        }
        this.storeWorld();
    }

    public final void saveRank()
    {
        this.pos = 0;
        for ( int i = 0; i < this.flags.length; ++i )
        {
            this.writeBool( this.flags[ i ] );
        }
        this.storeRank();
    }

    private void writeByte( final byte b )
    {
        this.buffer[ this.pos++ ] = b;
    }

    private void writeBool( final boolean b )
    {
        this.writeByte( ( byte )( b ? 1 : 0 ) );
    }

    private void writeInt( final int n )
    {
        // Little-endian: 300 (0x12C) is written as 0x2C, 0x01, 0x00, 0x00, and each byte cast
        // keeps the low 8 bits of its shifted value.
        this.writeByte( ( byte )( n & 0xFF ) );
        this.writeByte( ( byte )( ( n & 0xFF00 ) >> 8 ) );
        this.writeByte( ( byte )( ( n & 0xFF0000 ) >> 16 ) );
        this.writeByte( ( byte )( ( n & 0xFFFFFFFF ) >> 24 ) );
    }

    private void storeWorld()
    {
        try
        {
            // Deleting first means the add below becomes record 1 of a new store, the id openWorld
            // reads; when no store exists, the delete throws and the exception is ignored.
            RecordStore.deleteRecordStore( "worldsave011" );
        }
        catch ( Exception ex )
        {
        }
        try
        {
            ( this.store = RecordStore.openRecordStore( "worldsave011", true ) ).addRecord( this.buffer, 0, this.buffer.length );
            this.store.closeRecordStore();
            this.store = null;
        }
        catch ( Exception ex2 )
        {
            System.out.println( "SAVE: " + ex2 );
            this.closeStore();
        }
    }

    private void storeRank()
    {
        try
        {
            RecordStore.deleteRecordStore( "rank12" );
        }
        catch ( Exception ex )
        {
        }
        try
        {
            ( this.store = RecordStore.openRecordStore( "rank12", true ) ).addRecord( this.buffer, 0, this.buffer.length );
            this.store.closeRecordStore();
            this.store = null;
        }
        catch ( Exception ex2 )
        {
            System.out.println( "SAVE: " + ex2 );
            this.closeStore();
        }
    }

    private byte readByte()
    {
        return this.buffer[ this.pos++ ];
    }

    private boolean readBool()
    {
        final byte b = this.readByte();
        // Only a stored 1 reads as true; any other value reads as false.
        return b != 0 && b == 1;
    }

    private int readInt()
    {
        // Each byte is masked because readByte sign-extends, and Java evaluates the operands left
        // to right, so the bytes are read in write order: 0x2C, 0x01, 0, 0 gives 300.
        return ( this.readByte() & 0xFF ) | ( this.readByte() << 8 & 0xFF00 ) | ( this.readByte() << 16 & 0xFF0000 ) | ( this.readByte() << 24 & 0xFFFFFFFF );
    }

    private boolean openWorld()
    {
        try
        {
            this.store = RecordStore.openRecordStore( "worldsave011", false );
            // The buffer is replaced by the record's own array, so its length becomes the stored
            // record's length.
            this.buffer = this.store.getRecord( 1 );
            this.store.closeRecordStore();
            this.store = null;
            this.pos = 0;
            return true;
        }
        catch ( Exception ex )
        {
            // Closed first, or the store could not be deleted before the save below.
            this.closeStore();
            this.resetDefaults();
            this.saveWorld();
            // Reset because saveWorld left pos past the written fields; loadWorld then returns
            // without reading.
            this.pos = 0;
            return false;
        }
    }

    private boolean openRank()
    {
        try
        {
            this.store = RecordStore.openRecordStore( "rank12", false );
            this.buffer = this.store.getRecord( 1 );
            this.store.closeRecordStore();
            this.store = null;
            this.pos = 0;
            return true;
        }
        catch ( Exception ex )
        {
            this.closeStore();
            this.resetRank();
            this.saveRank();
            this.pos = 0;
            return false;
        }
    }

    // A store left open by a failed read or write; none open is ignored.
    private void closeStore()
    {
        try
        {
            this.store.closeRecordStore();
        }
        catch ( Exception ex )
        {
        }
        this.store = null;
    }

    private void resetRank()
    {
        // Three flags, all false; saveRank then stores all three.
        this.flags = new boolean[ 3 ];
        for ( int i = 0; i < this.flags.length; ++i )
        {
            this.flags[ i ] = false;
        }
    }

    private static void deleteSaves()
    {
        try
        {
            RecordStore.deleteRecordStore( "worldsave011" );
        }
        catch ( Exception ex )
        {
        }
        // Printed even when the delete failed, since that exception is swallowed.
        System.out.println( "RMS deleted successfully!" );
    }
}
