/*
 * Plays one MIDI track at a time from the /mid/ resources through a single static MMAPI Player.
 * playTrack records the requested track and loop flag, then, if music is enabled, closes the old
 * player and starts a new one at the current volume. setVolume adjusts the level by a step, turns
 * music off below 20, and restarts lastTrack when the level rises from 0.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    public static boolean enabled;
    private static String[] trackNames;
    private static Player player;
    public static int currentTrack;
    public static boolean loop;
    public static int volume;
    public static byte lastTrack;

    /**
     * The argument is a step added to the stored level, which is then clamped to 0..100. From 0, a
     * step of 20 gives 20, enables music and replays lastTrack. From 10, the same step gives 30
     * and re-enables music without restarting it, since a resume only follows a level of exactly
     * 0.
     */
    public static void setVolume( int volume )
    {
        boolean resume = false;
        if ( volume > 0 && MusicPlayer.volume == 0 )
        {
            resume = true;
        }
        if ( GameCanvas.prevState == 5 )
        {
            resume = false;
        }
        MusicPlayer.volume += volume;
        MusicPlayer.volume = Math.max( MusicPlayer.volume, 0 );
        MusicPlayer.volume = Math.min( MusicPlayer.volume, 100 );
        if ( MusicPlayer.volume < 20 )
        {
            MusicPlayer.enabled = false;
            stopMusic();
        }
        else
        {
            MusicPlayer.enabled = true;
            if ( resume )
            {
                playTrack( MusicPlayer.lastTrack, true );
            }
            if ( MusicPlayer.player != null )
            {
                ( ( VolumeControl )MusicPlayer.player.getControl( "VolumeControl" ) ).setLevel( MusicPlayer.volume );
            }
        }
    }

    /**
     * Stops, deallocates and closes in that order; a null player is ignored.
     */
    private static void closePlayer( final Player player ) throws Exception
    {
        if ( player == null )
        {
            return;
        }
        player.stop();
        player.deallocate();
        player.close();
    }

    public static void playTrack( final int currentTrack, final boolean loop )
    {
        // An out-of-range index is ignored without touching currentTrack; a valid one is recorded
        // even when music is disabled.
        if ( currentTrack < 0 || currentTrack >= MusicPlayer.trackNames.length )
        {
            return;
        }
        MusicPlayer.currentTrack = currentTrack;
        MusicPlayer.loop = loop;
        if ( !MusicPlayer.enabled )
        {
            return;
        }
        try
        {
            closePlayer( MusicPlayer.player );
            // Cleared before the new player is created, so if creation fails no closed player is
            // kept.
            MusicPlayer.player = null;
            MusicPlayer.player = Manager.createPlayer( "a".getClass().getResourceAsStream( "/mid/" + MusicPlayer.trackNames[ currentTrack ] ), "audio/midi" );
            // Realized before getControl, since controls such as VolumeControl are only available
            // once the player is realized; a loop count of -1 repeats the track indefinitely.
            MusicPlayer.player.realize();
            if ( loop )
            {
                MusicPlayer.player.setLoopCount( -1 );
            }
            ( ( VolumeControl )MusicPlayer.player.getControl( "VolumeControl" ) ).setLevel( MusicPlayer.volume );
            MusicPlayer.player.prefetch();
            MusicPlayer.player.start();
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public static void stopMusic()
    {
        try
        {
            closePlayer( MusicPlayer.player );
            MusicPlayer.player = null;
        }
        catch ( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    static
    {
        MusicPlayer.enabled = true;
        MusicPlayer.trackNames = new String[] { "open.mid", "game.mid", "moto.mid", "win.mid", "lose.mid", "logosound.mid" };
        MusicPlayer.player = null;
        MusicPlayer.currentTrack = -1;
        MusicPlayer.loop = false;
        MusicPlayer.volume = 80;
    }
}
